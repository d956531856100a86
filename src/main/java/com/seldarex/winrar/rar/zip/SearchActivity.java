package com.seldarex.winrar.rar.zip;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Hosts the search fragment, which returns a folder or archive to the caller as its result.
 */
public class SearchActivity extends SherlockFragmentActivity {

	private static final String SEARCH_FRAGMENT_TAG = "SearchFragment";

	private SearchFragment searchFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored fragment is reused after recreation, as in FileManagerActivity.
		searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag(SEARCH_FRAGMENT_TAG);
		if (searchFragment == null) {
			searchFragment = new SearchFragment();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(android.R.id.content, searchFragment, SEARCH_FRAGMENT_TAG);
			transaction.commit();
		}
		// Shows the Up arrow in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the fragment first: it leaves the results before it leaves the screen.
		if (searchFragment.onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
