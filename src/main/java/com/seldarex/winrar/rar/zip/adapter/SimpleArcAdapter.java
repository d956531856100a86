package com.seldarex.winrar.rar.zip.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Spinner adapter of plain strings; every change notifies the spinner.
 */
public class SimpleArcAdapter extends ArrayAdapter<String> {

	public SimpleArcAdapter(Context context) {
		// A list of its own, so that clear and add can change it.
		super(context, android.R.layout.simple_spinner_item, new ArrayList<String>());
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	public void addAll(int arrayId) {
		// Appends the string array resource to the entries already listed, without clearing them
		// first.
		addAll(getContext().getResources().getStringArray(arrayId));
	}

	/**
	 * Returns the position of the item, or -1 when it is not in the list.
	 */
	public int hasItem(String item) {
		return getPosition(item);
	}
}
