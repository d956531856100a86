package com.seldarex.winrar.rar.zip;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Launcher screen: hosts the file manager fragment and hands it the keys and intents it acts on.
 */
public class FileManagerActivity extends SherlockFragmentActivity {

	/**
	 * A recreated activity finds its restored fragment by this tag, so changing the tag would
	 * stack a second copy on top.
	 */
	private static final String FILE_MANAGER_FRAGMENT_TAG = "FileManagerFragment";

	private FileManagerFragment fileManagerFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a recreation the fragment manager has already restored the fragment, so a second
		// copy is added only when none is found by tag.
		fileManagerFragment = (FileManagerFragment) getSupportFragmentManager().findFragmentByTag(FILE_MANAGER_FRAGMENT_TAG);
		if (fileManagerFragment == null) {
			fileManagerFragment = new FileManagerFragment();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// The fragment fills the window through android.R.id.content, because the activity
			// sets no layout of its own.
			transaction.add(android.R.id.content, fileManagerFragment, FILE_MANAGER_FRAGMENT_TAG);
			transaction.commit();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The fragment decides what Back does; when it declines, the activity handles the key.
		if (fileManagerFragment.onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Shortcuts reach a running screen here, because they are sent with CLEAR_TOP|SINGLE_TOP.
		setIntent(intent);
		// The field is always set here, because onNewIntent reaches only an instance whose
		// onCreate has already run.
		fileManagerFragment.processIntent(intent);
	}
}
