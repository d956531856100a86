/*
 * Hosts BookmarksFragment as the whole content view and closes when the action bar's up arrow is
 * tapped.
 */
package com.seldarex.winrar.rar.zip.bookmark;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

public class BookmarksActivity extends SherlockFragmentActivity {
	
	private static final String BOOKMARK_FRAGMENT_TAG = "BookmarksFragment";
	
	private BookmarksFragment bookmarksFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the fragment manager already holds the fragment under this tag; reusing
		// it avoids stacking a second copy over android.R.id.content.
		bookmarksFragment = (BookmarksFragment) getSupportFragmentManager().findFragmentByTag(BOOKMARK_FRAGMENT_TAG);
		if(bookmarksFragment == null){
			bookmarksFragment = new BookmarksFragment();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(android.R.id.content, bookmarksFragment, BOOKMARK_FRAGMENT_TAG);
			transaction.commit();
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
	    switch (item.getItemId()) {
	        case android.R.id.home: {
	        	// Up ends the activity rather than navigating to a parent.
	        	finish();
	        	break;
	        }
	        
	        default:{
	        	result = super.onOptionsItemSelected(item);
	        	break;
	        }
	    }

	    return result;
	}
}
