/*
 * Lists bookmarks from BookmarkHelper and lets the user open or delete them. Database work runs on
 * a worker HandlerThread made on the first refresh. Each result is posted back through
 * mainHandler, which is bound to the main thread, before the adapter or toasts are touched.
 * Folders and archives are returned to the calling activity as an OPEN_FOLDER result that also
 * finishes it, and other files go to an external viewer. A bookmark whose file is gone triggers a
 * prompt to remove it.
 */
package com.seldarex.winrar.rar.zip.bookmark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldarex.winrar.rar.zip.FileComparator;
import com.seldarex.winrar.rar.zip.R;
import com.seldarex.winrar.rar.zip.Utils;
import com.seldarex.winrar.rar.zip.adapter.FileManagerAdapter;
import com.seldarex.winrar.rar.zip.adapter.FileManagerListAdapter;
import com.seldarex.winrar.rar.zip.entity.FileInfoEx;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class BookmarksFragment extends SherlockFragment implements AdapterView.OnItemClickListener {

	private ListView bookmarkList;
	private ProgressBar progressBar;
	private Handler workHandler;
	private HandlerThread workThread;
	private Handler mainHandler;
	private FileManagerAdapter mAdapter;
	/**
	 * Written on the worker thread and handed to the adapter on the main thread.
	 */
	private List<FileInfoEx> bookmarks;
	private BookmarkHelper bookmarkHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bookmarkHelper = new BookmarkHelper(getActivity());
		setHasOptionsMenu(true);
		// Created here, before onViewCreated starts the first query, so that callbacks from the
		// worker thread run on the main thread.
		mainHandler = new Handler();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_bookmarks, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bookmarkList = (ListView) getView().findViewById(R.id.list_bookmark_list);
		progressBar = (ProgressBar) getView().findViewById(R.id.listing_progress);
		mAdapter = new FileManagerListAdapter(getActivity(), this);
		bookmarkList.setAdapter(mAdapter);
		registerForContextMenu(bookmarkList);
		bookmarkList.setOnItemClickListener(this);
		
		refreshBookmarks();
	}
	
	private void refreshBookmarks(){
		// The worker thread is started once and reused by later refreshes and by deleteBookmark,
		// which relies on onViewCreated having called this first.
		if(workThread == null){
			workThread = new HandlerThread("handlerThread");
			workThread.start();
			workHandler = new Handler(workThread.getLooper());
		}
		
		progressBar.setVisibility(View.VISIBLE);
		
		workHandler.post(new Runnable() {
			
				@Override
				public void run() {
					// A fragment already detached has no activity for the comparator, so the load
					// is skipped.
					if(getActivity() != null){
						bookmarks = bookmarkHelper.getAllBookmarks();
						Collections.sort(bookmarks, new FileComparator(getActivity()));
						
						mainHandler.post(new Runnable() {
							
							@Override
							public void run() {
								// Checked again because the fragment may detach while the query
								// runs.
								if(getActivity() != null){
									mAdapter.setFileList(bookmarks);
									mAdapter.notifyDataSetChanged();
									progressBar.setVisibility(View.GONE);
								}
							}
						});
					}
				}
			});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(workThread != null){
			// Quitting the looper ends the worker thread; queued tasks that have not started are
			// dropped.
			workThread.getLooper().quit();
		}
	}
	
	private void openFileWithExternal(FileInfoEx fex) {
		File newFile = fex.file;
		String type = Utils.getMimeTypeForFile(fex);
		
		if(type == null)
			type = "*/*"; //fallback type if mime type not found for particular file
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri data = Uri.fromFile(newFile);
	
		intent.setDataAndType(data, type);
		
		try {
			// When no installed app handles the type, startActivity throws
			// ActivityNotFoundException, caught here and shown as a toast.
			startActivity(intent);
		} catch (Exception ex) {
			Toast.makeText(getActivity(), "No activity found", Toast.LENGTH_SHORT).show();
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the adapter's current list, which the sort in refreshBookmarks ordered.
		FileInfoEx fex = (FileInfoEx) mAdapter.getItem(position);
		openBookmark(fex);
	}
	
	private void openBookmark(final FileInfoEx fex){
		if(fex.file.exists()){
			// Folders and archives are browsed inside the app, so the caller receives the path as
			// an OPEN_FOLDER intent with RESULT_OK and this screen closes.
			if(fex.dir || fex.isArchive()){
				Intent i = new Intent("com.seldarex.winrar.rar.zip.OPEN_FOLDER");
				Uri uri = Uri.fromFile(fex.file);
				i.setData(uri);
				getActivity().setResult(Activity.RESULT_OK, i);
				getActivity().finish();
			}
			else
				openFileWithExternal(fex);
		}
		else{//file deleted
			// The file is checked at open time, so a bookmark stays listed after its target is
			// removed until the user accepts this prompt.
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.error_txt)
			.setMessage("The "+(fex.dir ? "folder" : "file" )+" does not exists. Do you want to remove the bookmark?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteBookmark(fex);
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing
				}
			})
			.show();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getActivity().getMenuInflater().inflate(R.menu.bookmark_context, menu);
		menu.setHeaderTitle(R.string.select_option);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// info.position is the long-pressed row, read from the same adapter as onItemClick.
		FileInfoEx selectedInfo = (FileInfoEx) mAdapter.getItem(info.position);
		
		switch (item.getItemId()) {
			case R.id.menu_open:{
				openBookmark(selectedInfo);
				break;
			}
			
			case R.id.menu_delete:{
				deleteBookmark(selectedInfo);
				break;
			}
			
			default:{
				result = super.onContextItemSelected(item);
				break;
			}
		}
		
		return result;
	}
	
	private void deleteBookmark(final FileInfoEx fex){
		// Runs on the worker thread like the load, so deletes and refreshes are queued in order.
		workHandler.post(new Runnable() {
			
			@Override
			public void run() {
				bookmarkHelper.deleteBookmark(fex);
				// Success is judged by re-querying the path afterwards rather than by a row count;
				// a path that was never stored also reports success.
				final boolean result = !bookmarkHelper.isBookmark(fex);
				
				// The list and the toasts must be changed on the main thread.
				mainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// As in refreshBookmarks, a fragment detached meanwhile is left untouched.
						if(getActivity() == null)
							return;
						if(result) {
							// Removes just this item from the adapter instead of reloading the
							// whole list.
							mAdapter.removeItem(fex);
							Toast.makeText(getActivity(), "Bookmark deleted", Toast.LENGTH_SHORT).show();
						} else
							Toast.makeText(getActivity(), "Operation failed", Toast.LENGTH_SHORT).show();
					}
				}); 
			}
		});
	}
}
