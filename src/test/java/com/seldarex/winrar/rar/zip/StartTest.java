package com.seldarex.winrar.rar.zip;

import org.junit.Test;

import java.io.File;

/**
 * The start: launches FileManagerActivity as the launcher does and prints the listing it shows.
 */
public class StartTest extends AppTestCase {

	@Test
	public void launcherShowsHomeFolder() throws Exception {
		new File(home, "Photos").mkdirs();
		file("b.txt", "");
		file("a.txt", "");
		start();
		// b.txt is created first but still listed after a.txt, with the folder ahead of both.
		waitRows("|^", "Photos", "a.txt", "b.txt");
		System.out.println("Listing of " + home + ": " + rows());
	}
}
