/*
 * Drives a file browser screen that lists either a folder on disk or a folder inside an opened
 * archive, and routes taps, long presses, menu picks and returned activity results to file and
 * archive actions. Listings are built on one background HandlerThread and handed back through a
 * main-thread Handler, so listing jobs run one at a time in the order they were posted. The mode
 * is shared state: insideArchive, archive and currentArcPath describe an open archive, mDirectory
 * the disk folder, and each path that leaves an archive closes it and resets those fields. Context
 * menus carry the chosen FileInfoEx list back to onIconContextItemSelected, which dispatches on
 * the item id.
 */
package com.seldarex.winrar.rar.zip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.seldarex.unarchiver.P7Zip;
import com.seldarex.winrar.rar.zip.adapter.FileManagerAdapter;
import com.seldarex.winrar.rar.zip.adapter.FileManagerGridAdapter;
import com.seldarex.winrar.rar.zip.adapter.FileManagerListAdapter;
import com.seldarex.winrar.rar.zip.bookmark.BookmarkHelper;
import com.seldarex.winrar.rar.zip.bookmark.BookmarksActivity;
import com.seldarex.winrar.rar.zip.dialog.CopyMoveDialog;
import com.seldarex.winrar.rar.zip.dialog.CreateArchiveDialog;
import com.seldarex.winrar.rar.zip.dialog.CreateNewDialog;
import com.seldarex.winrar.rar.zip.dialog.DeleteDialog;
import com.seldarex.winrar.rar.zip.dialog.DetailsDialog;
import com.seldarex.winrar.rar.zip.dialog.RenameDialog;
import com.seldarex.winrar.rar.zip.entity.FileInfoEx;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One instance is the click, long-click, icon-menu and view-click listener for its own views, so
 * all user input arrives through the methods below.
 */
public class FileManagerFragment extends SherlockFragment implements
		AdapterView.OnItemClickListener, IconContextMenu.IconContextItemSelectedListener,
		AdapterView.OnItemLongClickListener, View.OnClickListener {

	/**
	 * Used only from the work thread, inside bookmarkThisFile.
	 */
	private BookmarkHelper			bookmarkHelper;

	/**
	 * Empty list created in onCreate. It is given to each new adapter and to the adapter each time
	 * an archive is left, until the next disk listing replaces it.
	 */
	private List<FileInfoEx>		mFiles;
	/**
	 * Entries of the current archive folder. The work thread writes them and the main thread then
	 * hands them to the adapter; index 0 is always the parent marker.
	 */
	private List<FileInfoEx>		mArcFiles;
	private FileManagerAdapter		mAdapter;
	/**
	 * Folder on disk being shown. While an archive is open it stays at the folder that holds the
	 * archive, which the path label and the -w switches use.
	 */
	protected File					mDirectory;
	/**
	 * Items picked with Copy or Cut. Each clipboard is replaced by a fresh list on those actions
	 * and both are cleared after a paste; a non-empty one makes Paste appear.
	 */
	private List<FileInfoEx>		copyClipBoard;
	private List<FileInfoEx>		moveClipBoard;

	protected boolean				mShowHiddenFiles	= false;
	/**
	 * Archive being browsed; reloadList closes it and sets it to null once insideArchive is false.
	 */
	private P7Zip					archive;
	/**
	 * Folder path inside the archive, empty at its root, with segments joined by File.separator;
	 * entering docs and then img gives "docs/img".
	 */
	private String					currentArcPath;

	protected String[]				acceptedFileExtensions;
	private GridView				gridView;
	private ListView				listView;
	private Handler					mainHandler;
	private HandlerThread			workThread;
	private Handler					workHandler;

	private LinearLayout			searchBox;
	private EditText				searchText;
	/**
	 * Volatile because the work thread reads it in refreshArchiveFileList to skip a listing that
	 * was queued before the archive was left.
	 */
	private volatile boolean		insideArchive;
	/**
	 * Set by the first Back press at the top folder. Any click, long press or menu rebuild clears
	 * it, so only two Back presses in a row let the key through.
	 */
	private boolean					confirmExit;
	private ImageView				searchClear;
	private Button					cancelSearch;
	private ProgressBar				listingProgress;
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them.
	 */
	public static final int			REQUEST_PICK_EXTRACT_DIR			= 1;
	public static final int			REQUEST_PICK_EXTRACT_DIR_FROM_INSIDE	= 2;
	public static final int			REQUEST_PICK_ARCHIVE_ADD			= 3;
	public static final int			REQUEST_SEARCH						= 10;
	public static final int			REQUEST_BOOKMARK					= 11;
	/**
	 * Scroll state of the list view, saved before a disk refresh and restored after it: pos is the
	 * first visible row and savedListTop is that row's pixel offset from the top.
	 */
	private int						savedListTop						= 0;
	private int						pos									= 0;
	private TextView				currentPath;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_file_manager, container,
				false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pretend there is no hardware menu key so the overflow menu is shown
		try {
			// If the field is missing or cannot be written, the exception is swallowed below and
			// onCreate goes on with the menu key setting unchanged.
			ViewConfiguration config = ViewConfiguration.get(getActivity());
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
		}
		// Starts outside any archive, with empty clipboards and lists, at the home path from
		// settings; the first listing happens later through reloadList in onResume.
		insideArchive = false;
		archive = null;
		currentArcPath = "";
		bookmarkHelper = new BookmarkHelper(getActivity());
		confirmExit = false;
		copyClipBoard = new ArrayList<FileInfoEx>();
		moveClipBoard = new ArrayList<FileInfoEx>();
		mFiles = new ArrayList<FileInfoEx>();
		mDirectory = new File(SettingsActivity.getHomePath(getActivity()));

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up here because getView() only returns the layout once onCreateView has
		// run.
		searchBox = (LinearLayout) getView().findViewById(R.id.search_box);
		searchText = (EditText) getView().findViewById(R.id.search_text);
		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Shows the clear icon only while there is text and pushes every change to the
				// adapter's filter, so filtering follows each keystroke.
				if (s.length() == 0) {
					searchClear.setVisibility(View.GONE);
				} else {
					searchClear.setVisibility(View.VISIBLE);
				}
				mAdapter.setFilterTxt(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		cancelSearch = (Button) getView().findViewById(R.id.hide_search_box);
		cancelSearch.setOnClickListener(this);
		searchClear = (ImageView) getView().findViewById(R.id.search_clear);
		searchClear.setOnClickListener(this);
		currentPath = (TextView) getView().findViewById(R.id.current_dir);
		listView = (ListView) getView().findViewById(R.id.list_file_list);
		listingProgress = (ProgressBar) getView().findViewById(
				R.id.listing_progress);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		// Created on the main thread, so runnables posted to it from the work thread run on the UI
		// thread.
		mainHandler = new Handler();
		acceptedFileExtensions = new String[0];
		gridView = (GridView) getView().findViewById(R.id.grid_file_list);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		// The adapter must exist before processIntent runs, because that path can call
		// refreshFilesList, which reads mAdapter and the views.
		setAppropriateAdapter();
		Intent intent = getActivity().getIntent();
		// Handles the Intent that started the activity, such as a file opened from another app or
		// a shortcut.
		processIntent(intent);
		setHasOptionsMenu(true);
		((SherlockFragmentActivity) getActivity()).getSupportActionBar()
				.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Handles a VIEW or OPEN_FOLDER Intent. For VIEW, a file URI offers the archive menu for its
	 * path, while a content URI is first resolved to a local file by ContentHandlerTask.
	 * OPEN_FOLDER, the action that createShortcut puts in its shortcuts, leaves any open archive.
	 * It then shows a folder, offers the archive menu for an archive file, or opens any other file
	 * externally; a path that does not exist does nothing.
	 */
	public void processIntent(Intent intent) {

		String action = intent.getAction();

		if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = intent.getData();
			if (uri != null) {
				String scheme = uri.getScheme();
				if (scheme.equals("file")) {
					String selectedPath = uri.getPath();
					openContextForArchive(selectedPath, false);
				} else if (scheme.equals("content")) {
					// Content URIs have no file path, so the bytes are resolved to a local file on
					// a background task before the archive menu can be offered.
					new ContentHandlerTask().execute(uri);
				}
			}
		} else if (action.equals("com.seldarex.winrar.rar.zip.OPEN_FOLDER")) {
			Uri uri = intent.getData();
			if (uri != null && uri.getScheme().equals("file")) {
				// Closes an open archive first so the state matches the disk folder about to be
				// shown.
				if (insideArchive) {
					insideArchive = false;
					if (archive != null)
						archive.close();
					currentArcPath = "";
				}
				File f = new File(uri.getPath());
				if (f.exists() && f.isDirectory()) {
					mDirectory = new File(uri.getPath());
					reloadList();
				} else if (f.exists()) {
					FileInfoEx fex = new FileInfoEx(f);
					if (fex.isArchive()) {
						openContextForArchive(f.getAbsolutePath(), false);
					} else {
						openFileWithExternal(fex);
					}
				}
			}
		}
	}

	/**
	 * Builds a fresh list or grid adapter according to the settings and attaches it to the
	 * matching view, then detaches and hides the other view, so only one view is live. It is
	 * called from onActivityCreated and from onResume, so a layout or fast-scroll change made in
	 * settings applies on return; the new adapter starts with mFiles until the listing arrives.
	 */
	private void setAppropriateAdapter() {
		if (SettingsActivity.isUsingListAdapter(getActivity())) {
			mAdapter = new FileManagerListAdapter(getActivity(), this);
			listView.setAdapter(mAdapter);
			gridView.setAdapter(null);
			gridView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			if (SettingsActivity.isUseFastScroll(getActivity())) {
				listView.setFastScrollEnabled(true);
			} else {
				listView.setFastScrollEnabled(false);
			}
		} else {
			mAdapter = new FileManagerGridAdapter(getActivity(), this);
			gridView.setAdapter(mAdapter);
			listView.setAdapter(null);
			listView.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			if (SettingsActivity.isUseFastScroll(getActivity())) {
				gridView.setFastScrollEnabled(true);
			} else {
				gridView.setFastScrollEnabled(false);
			}
		}
		mAdapter.setFileList(mFiles);

	}

	/**
	 * Leaves any open archive, moves the disk view to the file's parent folder and lists that
	 * folder, then wraps the file alone in a one-item list. With directOpen false it offers the
	 * context_new_niafiac_menu for that item; with true it opens the file as an archive at once.
	 */
	public void openContextForArchive(String selectedPath, boolean directOpen) {
		if (insideArchive) {
			if (archive != null)
				archive.close();
			insideArchive = false;
			currentArcPath = "";
		}
		File selectedFile = new File(selectedPath);
		mDirectory = selectedFile.getParentFile();
		refreshFilesList();
		List<FileInfoEx> fexList = new ArrayList<FileInfoEx>();
		// Built by hand with the same fields refreshFilesList fills, so the menu handlers treat it
		// like a listed entry.
		FileInfoEx newFile = new FileInfoEx();
		newFile.checked = false;
		newFile.dir = false;
		newFile.file = selectedFile;
		newFile.fileName = selectedFile.getName();
		newFile.lastModified = selectedFile.lastModified();
		newFile.size = selectedFile.length();
		fexList.add(newFile);
		if (!directOpen)
			configureContextMenu(R.menu.context_new_niafiac_menu, fexList);
		else
			openArchive(selectedFile);
	}

	private void setPublicFolderPath() {
		File downloadFolder = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File picturesFolder = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File musicFolder = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		File movieFolder = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
	}

	/**
	 * Rebuilds the adapter and reloads whichever listing the current mode needs, so settings
	 * changes and files changed elsewhere show up on return.
	 */
	@Override
	public void onResume() {
		setAppropriateAdapter();
		reloadList();
		super.onResume();
	}

	/**
	 * Lists mDirectory on the work thread and publishes the result on the main thread. It is
	 * synchronized on the fragment, as is the archive listing job, so this setup does not
	 * interleave with a running archive listing. The HandlerThread is made on the first call, so
	 * refreshArchiveFileList and bookmarkThisFile depend on this method having run once.
	 */
	public synchronized void refreshFilesList() {

		if (workThread == null) {
			workThread = new HandlerThread("handlerThread");
			workThread.start();
			workHandler = new Handler(workThread.getLooper());
		}

		// Any refresh drops multi selection, because the checked positions would not match the new
		// rows. It also rebuilds the menu so the selection item changes its icon.
		if (mAdapter.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
			mAdapter.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			getActivity().supportInvalidateOptionsMenu();
		}

		// Scroll position is saved only for the list view; the grid's position is not restored.
		if (mAdapter instanceof FileManagerListAdapter) {
			pos = listView.getFirstVisiblePosition();
			View firstVisibleView = listView.getChildAt(0);
			savedListTop = (firstVisibleView == null) ? 0 : firstVisibleView
					.getTop();
		}
		currentPath.setText(mDirectory.getAbsolutePath());

		listingProgress.setVisibility(View.VISIBLE);

		workHandler.post(new Runnable() {
			@Override
			public void run() {
				// Skips the job when the fragment is detached, because getActivity() is needed for
				// the settings and for sorting.
				if (getActivity() != null) {
					final ArrayList<FileInfoEx> temp = new ArrayList<FileInfoEx>();
					// listFiles returns null for an unreadable folder or a non-folder; the listing
					// then holds at most the parent entry.
					final File[] files = mDirectory.listFiles();
					if (files != null && files.length > 0) {
						for (File f : files) {
							// Hidden entries are kept only when the show-hidden setting is on; the
							// setting is read again for each file.
							if (!f.isHidden()
									|| SettingsActivity
											.isShowHiddenFiles(getActivity())) {
								FileInfoEx nf = new FileInfoEx();
								nf.fileName = f.getName();
								nf.dir = f.isDirectory();
								nf.lastModified = f.lastModified();
								nf.size = f.length();
								nf.checked = false;
								nf.file = f;
								temp.add(nf);
							}
						}

						Collections.sort(temp, new FileComparator(getActivity()));
					}
					// "|^" marks the entry that leads to the parent directory
					if (mDirectory.getParent() != null) {
						FileInfoEx parentDir = new FileInfoEx();
						parentDir.fileName = "|^";
						parentDir.file = null;
						temp.add(0, parentDir);
					}
					// Views may only be touched on the main thread, so the finished list is posted
					// back. The fragment is checked again because it may have been detached in the
					// meantime.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (getActivity() != null) {
								mAdapter.setFileList(temp);
								mAdapter.notifyDataSetChanged();
								listingProgress.setVisibility(View.GONE);
								if (mAdapter instanceof FileManagerListAdapter) {
									// Restores the saved first row and its offset; pos 12 with
									// savedListTop -30 puts row 12 thirty pixels above the top
									// edge, as it was before.
									listView.setSelectionFromTop(pos,
											savedListTop);
								}
								getActivity().supportInvalidateOptionsMenu();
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
		if (workThread != null)
			workThread.getLooper().quit();
		final File tempDir = new File(Utils.getTempPath(getActivity()));
		if (tempDir.exists())
			new Thread(new Runnable() {

				@Override
				public void run() {
					FileUtils.deleteQuietly(tempDir);
				}
			}).start();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Rebuilding the menu also cancels a pending Back-to-exit confirmation.
		confirmExit = false;
		((SherlockFragmentActivity) getActivity()).getSupportMenuInflater()
				.inflate(R.menu.activity_file_manager, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Paste appears only when either clipboard holds items. Inside an archive the create item
		// becomes Add Files, which onOptionsItemSelected routes to addFilesToArchive.
		MenuItem pasteItem = menu.findItem(R.id.menu_paste);
		if (copyClipBoard.size() == 0 && moveClipBoard.size() == 0) {
			pasteItem.setVisible(false);
		} else {
			pasteItem.setVisible(true);
		}
		MenuItem createItem = menu.findItem(R.id.menu_new_folder);
		if (insideArchive) {
			createItem.setTitle("Add Files");
		} else {
			createItem.setTitle(R.string.menu_create_new);
		}
		MenuItem multiItem = menu.findItem(R.id.menu_selection);
		// In single mode the selection submenu is emptied, so tapping the item only switches to
		// multi selection in onOptionsItemSelected.
		if (mAdapter.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
			multiItem.setIcon(R.drawable.ic_menu_selectall_holo_dark);
			multiItem.getSubMenu().clear();
		} else {
			multiItem.setIcon(R.drawable.ic_menu_selectall_holo);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Home leaves any open archive and jumps to the home folder from settings. The archive
			// is closed and set to null before reloadList, so reloadList lists the disk.
			case android.R.id.home:
				if (insideArchive) {
					insideArchive = false;
					archive.close();
					archive = null;
					currentArcPath = "";
					mAdapter.setFileList(mFiles);
				}
				mDirectory = new File(SettingsActivity.getHomePath(getActivity()));
				reloadList();
				return true;
			case R.id.menu_search:
				Intent i = new Intent(getActivity(), SearchActivity.class);
				i.putExtra("current_dir", mDirectory.getAbsolutePath());
				startActivityForResult(i, REQUEST_SEARCH);
				break;
			case R.id.menu_selection:
				if (mAdapter.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
					mAdapter.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
					Toast.makeText(getActivity(), "Multi selection on",
							Toast.LENGTH_LONG).show();
					getActivity().supportInvalidateOptionsMenu();
				}
				return true;

			case R.id.menu_single_selection:
				mAdapter.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				mAdapter.clearSelection();
				getActivity().supportInvalidateOptionsMenu();
				return true;

			case R.id.menu_select_all:
				mAdapter.selectAll();
				return true;
			case R.id.menu_deselect_all:
				mAdapter.clearSelection();
				return true;

			case R.id.menu_inverse_selection:
				mAdapter.invertSelection();
				return true;
			case R.id.menu_new_folder:
				if (!insideArchive)
					showNewFolderDialog();
				else
					addFilesToArchive();
				return true;
			case R.id.menu_refresh:
				reloadList();
				return true;
			// copyMoveFiles hands the clipboard list to a CopyMoveDialog, and both clipboards are
			// cleared afterwards, so each paste uses up the clipboard.
			case R.id.menu_paste:
				copyMoveFiles(mDirectory);
				copyClipBoard.clear();
				moveClipBoard.clear();
				return true;
			case R.id.menu_bookmarks:
				Intent intent = new Intent(getActivity(), BookmarksActivity.class);
				startActivityForResult(intent, REQUEST_BOOKMARK);
				break;
			case R.id.menu_settings:
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			default:
				return false;
		}
		return false;
	}

	/**
	 * Opens the file picker at the home folder. The chosen paths come back in onActivityResult
	 * under REQUEST_PICK_ARCHIVE_ADD and are added to the open archive there.
	 */
	private void addFilesToArchive() {
		if (insideArchive) {
			Intent intent = new Intent(getActivity(), FilePickerActivity.class);
			intent.putExtra("file_path", SettingsActivity.getHomePath(getActivity()));
			intent.putExtra("activity_title", "Select files");
			startActivityForResult(intent, REQUEST_PICK_ARCHIVE_ADD);
		}
	}

	/**
	 * Offers selection commands as a single-choice dialog whose item indexes must match the string
	 * arrays. In multi mode, index 0 returns to single mode, 1 selects all, 2 clears and 3
	 * inverts. In single mode only index 0, which turns on multi selection, does anything.
	 */
	private void showSelectionChoice() {
		AlertDialog.Builder selectionDialog = new AlertDialog.Builder(
				getActivity());
		selectionDialog.setTitle(R.string.menu_selection);
		if (mAdapter.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
			selectionDialog.setSingleChoiceItems(R.array.selection_choice_single,
					0, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							switch (which) {
								case 0:
									mAdapter.clearSelection();
									mAdapter.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
									break;
								case 1:
									mAdapter.selectAll();
									break;
								case 2:
									mAdapter.clearSelection();
									break;
								case 3:
									mAdapter.invertSelection();
									break;
							}
						}
					});
		} else {
			selectionDialog.setSingleChoiceItems(R.array.selection_choice_multi, 0,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							switch (which) {
								case 0:
									mAdapter.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
									break;
							}
						}
					});
		}
		selectionDialog.show();
	}

	/**
	 * Refreshes the current view. Outside an archive it lists the disk and closes any leftover
	 * archive. Inside an archive it calls clearEntries and lists the current archive folder again;
	 * if no archive object is left, it drops back to the disk listing.
	 */
	public void reloadList() {
		if (!insideArchive) {
			refreshFilesList();
			if (archive != null) {
				archive.close();
				archive = null;
			}
		} else {
			if (archive != null) {
				archive.clearEntries();
				refreshArchiveFileList();
			} else {
				insideArchive = false;
				refreshFilesList();
			}
		}
	}

	private void showBookmarksActivity() {
	}

	/**
	 * Asks which kind of item to create and passes the chosen index to CreateNewDialog for
	 * mDirectory. The folder is listed again once that dialog closes, whether or not anything was
	 * created.
	 */
	private void showNewFolderDialog() {
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.menu_create_new)
				.setSingleChoiceItems(R.array.create_new_choice, 0,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								CreateNewDialog cnd = new CreateNewDialog(getActivity(), mDirectory,
										which);
								cnd.setOnDismissListener(new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										refreshFilesList();

									}
								});
								cnd.show();
							}
						}).show();
	}

	/**
	 * Turns the selected entries into absolute paths and the switch list into an array, then
	 * builds a P7Zip for arcPath and calls compressArchive. An IOException is only printed, so
	 * this method shows the user no error.
	 */
	public void compressFile(String arcPath, List<FileInfoEx> fexList,
			List<String> switchList) {
		String[] incList = new String[fexList.size()];
		for (int i = 0; i < fexList.size(); i++) {
			incList[i] = fexList.get(i).file.getAbsolutePath();
		}
		String[] switches = new String[switchList.size()];
		for (int i = 0; i < switchList.size(); i++) {
			switches[i] = switchList.get(i);
		}
		try {
			P7Zip temp = new P7Zip(getActivity(), this, arcPath);
			temp.compressArchive(incList, switches);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets insideArchive before building the P7Zip, so the listing job that refreshArchiveFileList
	 * posts sees it as true. On an IOException the flag is reset and the disk listing stays.
	 */
	private void openArchive(File f) {
		insideArchive = true;
		try {
			archive = new P7Zip(getActivity(), this, f);
			refreshArchiveFileList();
		} catch (IOException e) {
			insideArchive = false;
			e.printStackTrace();
		}
	}

	/**
	 * Extracts the whole archive with a single -o switch, using destPath when it is given and
	 * otherwise the P7Zip's getDestFolder(). Any exception is printed and swallowed.
	 */
	private void extractFile(File f, String destPath) {
		try {
			P7Zip temp = new P7Zip(getActivity(), this, f);
			String[] switches = {(destPath == null ? ("-o" + temp.getDestFolder())
					: ("-o" + destPath))};
			temp.extractAll(null, switches);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Lists the folder again when the rename dialog closes, whether it renamed the file or was
	 * cancelled.
	 */
	private void renameFile(File f) {
		RenameDialog rd = new RenameDialog(getActivity(), f);
		rd.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				refreshFilesList();
			}
		});
		rd.show();
	}

	/**
	 * Copy is chosen when both clipboards hold items; the last argument is true only for the move
	 * clipboard.
	 */
	private void copyMoveFiles(File dest) {
		if (copyClipBoard.size() > 0) {
			CopyMoveDialog cmd = new CopyMoveDialog(getActivity(), this,
					copyClipBoard, dest, false);
		} else if (moveClipBoard.size() > 0) {
			CopyMoveDialog cmd = new CopyMoveDialog(getActivity(), this,
					moveClipBoard, dest, true);
		}
	}

	/**
	 * Passes only the File of each entry to DeleteDialog.
	 */
	private void deleteFile(List<FileInfoEx> fexList) {
		List<File> fl = new ArrayList<File>();
		for (FileInfoEx fex : fexList) {
			fl.add(fex.file);
		}
		new DeleteDialog(getActivity(), this, fl);
	}

	/**
	 * Handles Back and returns true when it consumed the key. Inside an archive it climbs one
	 * archive folder, or at the archive root closes the archive and lists the disk. On disk it
	 * climbs one folder unless it is already at the home path or a root. There, the first press
	 * shows a toast and sets confirmExit, and a second press returns false so the key is left
	 * unhandled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (insideArchive) {
				if (currentArcPath.length() != 0) {
					// Strips the last segment: "docs/img" becomes "docs", and "docs", which has no
					// slash, becomes the root "".
					int lastInd = currentArcPath.lastIndexOf('/');
					if (lastInd != -1) {
						currentArcPath = currentArcPath.substring(0, lastInd);
					} else {
						currentArcPath = "";
					}
					refreshArchiveFileList();
				} else {
					// Leaving the archive resets the adapter to mFiles before relisting, so the
					// archive rows are not shown while the disk listing loads.
					insideArchive = false;
					archive.close();
					mAdapter.setFileList(mFiles);
					refreshFilesList();
				}
				return true;
			} else {
				if (mDirectory.getParentFile() != null) {
					// Back stops at the home folder by comparing absolute paths as strings, so a
					// folder outside home keeps climbing up to the root.
					if (!mDirectory.getAbsolutePath().equals(
							SettingsActivity.getHomePath(getActivity()))) {
						mDirectory = mDirectory.getParentFile();
						refreshFilesList();
						return true;
					}
				}
				if (!confirmExit) {
					Toast.makeText(getActivity(), "Press BACK again to exit.",
							Toast.LENGTH_SHORT).show();
					confirmExit = true;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Lists currentArcPath inside the open archive on the work thread and posts the sorted entries
	 * to the adapter. Like refreshFilesList, it drops multi selection first. It relies on the
	 * workHandler created by an earlier refreshFilesList call.
	 */
	private void refreshArchiveFileList() {
		if (mAdapter.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
			mAdapter.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			getActivity().supportInvalidateOptionsMenu();
		}
		// The label joins the disk folder, the archive's getOnlyName() and the inner path, so at
		// the archive root it ends with a separator.
		currentPath.setText(mDirectory.getAbsolutePath() + File.separator
				+ archive.getOnlyName() + File.separator + currentArcPath);
		workHandler.post(new Runnable() {

			@Override
			public void run() {
				synchronized (FileManagerFragment.this) {
					// Home, Back or a shortcut may have left and closed the archive while this
					// waited in the queue; then there is nothing to list.
					if (!insideArchive)
						return;
					mArcFiles = archive.entries(currentArcPath);
					Collections.sort(mArcFiles, new FileComparator(getActivity()));
					// The parent entry is added even at the archive root, because clicking it
					// there leaves the archive.
					FileInfoEx parentDir = new FileInfoEx();
					parentDir.fileName = "|^";
					parentDir.file = null;
					mArcFiles.add(0, parentDir);
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							mAdapter.setFileList(mArcFiles);
							mAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		});
		getActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * Prefixes each selected name with the current inner folder so the archive gets full entry
	 * paths: at docs, a.txt becomes docs/a.txt, and at the root it stays a.txt. Does nothing
	 * outside an archive.
	 */
	private void extractSelectedFromArchive(List<FileInfoEx> selected,
			List<String> swList) {
		if (insideArchive) {
			String[] selectedStr = new String[selected.size()];
			String prefix = currentArcPath;
			if (prefix.length() != 0)
				prefix += File.separator;
			for (int i = 0; i < selected.size(); i++) {
				selectedStr[i] = prefix + selected.get(i).fileName;
			}
			String[] switches = new String[swList.size()];
			for (int i = 0; i < swList.size(); i++) {
				switches[i] = swList.get(i);
			}
			archive.extractAll(selectedStr, switches);
		}
	}

	/**
	 * Single-name form, used when the picker returns selected_file_path; it follows the same
	 * prefix rule.
	 */
	private void extractSelectedFromArchive(String selected,
			List<String> swList) {
		if (insideArchive) {
			String[] selectedStr = new String[1];
			String prefix = currentArcPath;
			if (prefix.length() != 0)
				prefix += File.separator;
			selectedStr[0] = prefix + selected;
			String[] switches = new String[swList.size()];
			for (int i = 0; i < swList.size(); i++) {
				switches[i] = swList.get(i);
			}
			archive.extractAll(selectedStr, switches);
		}
	}

	/**
	 * Builds the path the same way but calls extractSingle; it is used to open one entry after
	 * extracting it to the temp folder.
	 */
	private void extractSingleFromArchive(String selected, List<String> swList) {
		if (insideArchive) {
			String[] selectedStr = new String[1];
			String prefix = currentArcPath;
			if (prefix.length() != 0)
				prefix += File.separator;
			selectedStr[0] = prefix + selected;
			String[] switches = new String[swList.size()];
			for (int i = 0; i < swList.size(); i++) {
				switches[i] = swList.get(i);
			}
			archive.extractSingle(selectedStr, switches);
		}
	}

	/**
	 * Builds full entry paths the same way and passes them to the archive's deleteSelected.
	 */
	private void deleteSelectedFromArchive(List<FileInfoEx> selected,
			List<String> swList) {
		if (insideArchive) {
			String[] selectedStr = new String[selected.size()];
			String prefix = currentArcPath;
			if (prefix.length() != 0)
				prefix += File.separator;
			for (int i = 0; i < selected.size(); i++) {
				selectedStr[i] = prefix + selected.get(i).fileName;
			}
			String[] switches = new String[swList.size()];
			for (int i = 0; i < swList.size(); i++) {
				switches[i] = swList.get(i);
			}
			archive.deleteSelected(selectedStr, switches);
		}
	}

	private void openFileWithExternal(FileInfoEx fex) {
		File newFile = fex.file;

		if (fex.isArchive()) {
			openArchive(newFile);
		} else {
			String type = Utils.getMimeTypeForFile(fex);
			if (type == null)
				type = "*/*";
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri data = Uri.fromFile(newFile);
			intent.setDataAndType(data, type);
			try {
				startActivity(intent);
			} catch (Exception ex) {
				Toast.makeText(getActivity(), "No activity found", Toast.LENGTH_SHORT)
						.show();
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Broadcasts the launcher install-shortcut Intent. The shortcut carries an OPEN_FOLDER Intent
	 * with the entry's file URI, which processIntent handles. Folders get the folder icon and
	 * files get the icon from getIconForFile().
	 */
	private void createShortcut(FileInfoEx fex) {
		Intent shortcutintent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		shortcutintent.putExtra("duplicate", false);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, fex.fileName);
		Parcelable icon = Intent.ShortcutIconResource.fromContext(
				getActivity().getApplicationContext(),
				fex.dir ? R.drawable.folder : fex.getIconForFile());
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		Intent itl = new Intent("com.seldarex.winrar.rar.zip.OPEN_FOLDER");
		itl.setData(Uri.fromFile(fex.file));
		itl.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, itl);
		getActivity().sendBroadcast(shortcutintent);
		Toast.makeText(getActivity(), "Shortcut created", Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Checks for and adds the bookmark on the work thread, then shows the result toast on the main
	 * thread; an entry already bookmarked is not added a second time.
	 */
	private void bookmarkThisFile(final FileInfoEx fex) {
		workHandler.post(new Runnable() {

			@Override
			public void run() {
				final String message;
				if (bookmarkHelper.isBookmark(fex)) {
					message = "This " + (fex.dir ? "folder" : "file")
							+ " is already bookmarked";
				} else {
					bookmarkHelper.addBookmark(fex);
					message = "Bookmark added";
				}
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT)
								.show();
					}
				});
			}
		});
	}

	@Override
	public void onIconContextItemSelected(MenuItem item, Object info) {
		@SuppressWarnings("unchecked")
		final List<FileInfoEx> fexList = (List<FileInfoEx>) info;
		int count = fexList.size();
		if (fexList != null) {
			switch (item.getItemId()) {
				case R.id.menu_bookmark:
					if (count == 1) {
						FileInfoEx fex = fexList.get(0);
						bookmarkThisFile(fex);
					}
					break;
				case R.id.menu_details:
					showDetailsDialog(fexList);
					break;
				case R.id.menu_compress:
					// Compress and extract open a second menu for the same entries instead of
					// acting at once.
					configureContextMenu(R.menu.context_mnia_menu, fexList);
					break;
				case R.id.menu_compress_to:
					CreateArchiveDialog cad = new CreateArchiveDialog(getActivity(),
							this, mDirectory, fexList);
					cad.show();
					break;
				case R.id.menu_delete:
					deleteFile(fexList);
					break;
				case R.id.menu_extract:
					configureContextMenu(R.menu.context_new_niafiacd_menu,
							fexList);
					break;
				case R.id.menu_create_shortcut:
					if (count == 1) {
						createShortcut(fexList.get(0));
					}
					break;
				case R.id.menu_open:
					if (count == 1) {
						FileInfoEx fex = fexList.get(0);
						// Open on a folder navigates into it instead of launching another app.
						if (fex.file.isFile()) {
							openFileWithExternal(fex);
						} else {
							mDirectory = fex.file;
							refreshFilesList();
						}
					}
					break;

				case R.id.menu_send:
					if (count == 1) {
						FileInfoEx fex = fexList.get(0);
						sendFile(fex);
					} else if (count > 1) {
						sendMultipleFile(fexList);
					}
					break;
				case R.id.menu_rename:
					if (count == 1) {
						renameFile(fexList.get(0).file);
					}
					break;
				case R.id.menu_cut:
					// Copied into a new list so later changes to the list passed in do not alter
					// the clipboard; the selection is then cleared.
					moveClipBoard = new ArrayList<FileInfoEx>(fexList);
					mAdapter.clearSelection();
					Toast.makeText(getActivity(),
							getString(R.string.clipboard_message, count),
							Toast.LENGTH_LONG).show();
					break;
				case R.id.menu_copy:
					copyClipBoard = new ArrayList<FileInfoEx>(fexList);
					mAdapter.clearSelection();
					Toast.makeText(getActivity(),
							getString(R.string.clipboard_message, count),
							Toast.LENGTH_LONG).show();
					break;
				case R.id.menu_paste:
					copyMoveFiles(mDirectory);
					copyClipBoard.clear();
					moveClipBoard.clear();
					break;
				case R.id.menu_compress_to_zip:
					// One entry photo.jpg in /sdcard gives /sdcard/photo.zip; several entries use
					// the folder's own name, giving /sdcard/sdcard.zip.
					String archiveName = getDesiredArchiveName(fexList);
					archiveName = mDirectory.getAbsolutePath() + File.separator
							+ archiveName + ".zip";
					List<String> swList = new ArrayList<String>();
					swList.add("-tzip");
					swList.add("-w" + mDirectory.getAbsolutePath());
					// The last switch is the compression level string stored in settings.
					swList.add(SettingsActivity.getDefaultCompressLevel(getActivity()));
					compressFile(archiveName, fexList, swList);
					break;
				case R.id.menu_compress_to_7z:
					String archiveName7z = getDesiredArchiveName(fexList);
					archiveName7z = mDirectory.getAbsolutePath() + File.separator
							+ archiveName7z + ".7z";
					List<String> swList7z = new ArrayList<String>();
					swList7z.add("-t7z");
					swList7z.add("-w" + mDirectory.getAbsolutePath());
					swList7z.add(SettingsActivity.getDefaultCompressLevel(getActivity()));
					compressFile(archiveName7z, fexList, swList7z);
					break;
				case R.id.menu_open_archive:
					if (count == 1) {
						FileInfoEx fex = fexList.get(0);
						openArchive(fex.file);
					}
					break;
				case R.id.menu_extract_here:
					if (count == 1) {
						FileInfoEx fex = fexList.get(0);
						extractFile(fex.file, null);
					}
					break;
				case R.id.menu_extract_to_folder:
					if (count == 1) {
						FileInfoEx fex = fexList.get(0);
						// mDirectory joined to the name without its extension: book.zip in
						// /sdcard/Download extracts into /sdcard/Download/book.
						String arcPath = mDirectory + File.separator
								+ fex.getNameWithoutExt();
						extractFile(fex.file, arcPath);
					}
					break;
				case R.id.menu_extract_to:
					if (count == 1) {
						// onActivityResult reads arc_src_path back from the result, together with
						// the chosen folder, and passes both to extractFile.
						String arcPath = fexList.get(0).file.getAbsolutePath();
						Intent intent = new Intent(getActivity(),
								FilePickerActivity.class);
						intent.putExtra("file_path",
								SettingsActivity.getHomePath(getActivity()));
						intent.putExtra("pick_directory", 1);
						intent.putExtra("pick_type", 1);
						intent.putExtra("arc_src_path", arcPath);
						startActivityForResult(intent, REQUEST_PICK_EXTRACT_DIR);
					}
					break;
				case R.id.menu_open_from_archive:
					if (insideArchive) {
						List<String> swList1 = new ArrayList<String>();
						// Extracts the single entry into the temp folder, which onDestroy deletes.
						swList1.add("-o" + Utils.getTempPath(getActivity()));
						swList1.add("-aoa");
						String filePath = fexList.get(0).fileName;
						if (filePath != null) {
							extractSingleFromArchive(filePath, swList1);
						}
					}
					break;
				case R.id.menu_extract_from_archive:
					if (insideArchive) {
						String arcPath = archive.getName();
						Intent intent = new Intent(getActivity(),
								FilePickerActivity.class);
						intent.putExtra("file_path",
								SettingsActivity.getHomePath(getActivity()));
						intent.putExtra("pick_directory", 1);
						intent.putExtra("arc_src_path", arcPath);
						intent.putExtra("pick_type", 1);
						// selected_file_path is set only for a single entry; without it,
						// onActivityResult falls back to the adapter's current selection.
						if (count == 1) {
							intent.putExtra("selected_file_path",
									fexList.get(0).fileName);
						}
						startActivityForResult(intent,
								REQUEST_PICK_EXTRACT_DIR_FROM_INSIDE);

					}
					break;

				case R.id.menu_delete_from_archive:
					new AlertDialog.Builder(getActivity())
							.setTitle("Confirm action")
							.setMessage(
									"Do you really want to delete file(s) from archive?")
							.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											// Deletion runs only after Yes; No closes the dialog
											// with no action.
											List<String> swList1 = new ArrayList<String>();
											swList1.add("-w"
													+ mDirectory.getAbsolutePath());
											deleteSelectedFromArchive(fexList, swList1);
										}
									}).setNegativeButton("No", null).show();
					break;
			}
		}

		getActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * Details are shown only when exactly one entry is given.
	 */
	private void showDetailsDialog(List<FileInfoEx> fexList) {
		if (fexList.size() == 1) {
			DetailsDialog dd = new DetailsDialog(getActivity(), fexList.get(0));
			dd.show();
		}
	}

	private void sendFile(FileInfoEx fex) {
		Intent i = new Intent();
		i.setAction(Intent.ACTION_SEND);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setType("*/*");
		i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fex.file));
		i = Intent.createChooser(i, getString(R.string.send_menu));
		try {
			startActivity(i);
		} catch (ActivityNotFoundException ane) {
			Toast.makeText(getActivity(), "Sending failed", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Works like sendFile but uses ACTION_SEND_MULTIPLE with a list of file URIs.
	 */
	private void sendMultipleFile(List<FileInfoEx> fexList) {
		ArrayList<Uri> sendUri = new ArrayList<Uri>();
		for (FileInfoEx fex : fexList) {
			sendUri.add(Uri.fromFile(fex.file));
		}
		Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setType("*/*");
		i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sendUri);
		i = Intent.createChooser(i, getString(R.string.send_menu));
		try {
			startActivity(i);
		} catch (ActivityNotFoundException ane) {
			Toast.makeText(getActivity(), "Sending failed", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Default base name for new archives and extract folders: the single entry's name without its
	 * extension, otherwise the current folder's name.
	 */
	public String getDesiredArchiveName(List<FileInfoEx> fexList) {
		return (fexList.size() == 1) ? fexList.get(0).getNameWithoutExt()
				: mDirectory.getName();
	}

	/**
	 * A long press opens a context menu and always consumes the event. Row 0 under a parent folder
	 * is the parent entry and gets no menu. In multi mode the menu covers every selected entry; in
	 * single mode it covers just that row, with the menu chosen by folder, file or inside-archive.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v,
			int position, long id) {
		confirmExit = false;
		if (mDirectory.getParent() != null && position == 0) {
			return true;
		} else {
			if (mAdapter.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
				mAdapter.checkePosition(position);
				List<FileInfoEx> fexList = mAdapter.getSelectedItemsInfo();
				if (!fexList.isEmpty()) {
					if (!insideArchive) {
						configureContextMenu(R.menu.context_new_mnialc_menu,
								fexList);
					} else {
						configureContextMenu(R.menu.context_new_iaffilc_menu,
								fexList);
					}
				}
			} else {
				List<FileInfoEx> fexList = new ArrayList<FileInfoEx>();
				FileInfoEx fex = (FileInfoEx) mAdapter.getItem(position);
				fexList.add(fex);
				if (!insideArchive) {
					if (fex.dir) {
						configureContextMenu(R.menu.context_new_niaflc_menu,
								fexList);
					} else {
						configureContextMenu(R.menu.context_new_niafilc_menu,
								fexList);
					}
				} else {
					configureContextMenu(R.menu.context_new_iaffilc_menu,
							fexList);
				}
			}
		}
		return true;
	}

	/**
	 * Row 0 under a parent folder climbs one level, on disk or inside the archive, and leaves the
	 * archive when at its root. In multi mode other rows toggle their selection. In single mode
	 * folders are entered, disk archives and archive entries get a menu, and other disk files open
	 * externally.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		confirmExit = false;
		if (position == 0 && mDirectory.getParent() != null) {
			if (!insideArchive) {
				mDirectory = mDirectory.getParentFile();
				refreshFilesList();
			} else {
				if (currentArcPath.length() != 0) {
					int lastInd = currentArcPath.lastIndexOf('/');
					if (lastInd != -1) {
						currentArcPath = currentArcPath.substring(0, lastInd);
					} else {
						currentArcPath = "";
					}
					refreshArchiveFileList();
				} else {
					insideArchive = false;
					archive.close();
					mAdapter.setFileList(mFiles);
					refreshFilesList();
				}
			}
		} else {
			if (mAdapter.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
				mAdapter.togglePosition(position);
			} else {
				List<FileInfoEx> fexList = new ArrayList<FileInfoEx>();
				FileInfoEx newFile = (FileInfoEx) mAdapter.getItem(position);
				fexList.add(newFile);
				if (!insideArchive) {
					if (!newFile.dir) {
						if (newFile.isArchive()) {
							configureContextMenu(R.menu.context_new_niafiac_menu,
									fexList);
						} else {
							openFileWithExternal(newFile);
						}
					} else {
						mDirectory = newFile.file;
						refreshFilesList();
					}
				} else {
					if (newFile.dir) {
						// From the root, entering docs gives docs; entering img after that gives
						// docs/img.
						if (currentArcPath.length() != 0)
							currentArcPath += File.separator + newFile.fileName;
						else {
							currentArcPath += newFile.fileName;
						}
						refreshArchiveFileList();
					} else {
						configureContextMenu(R.menu.context_new_iaffilc_menu,
								fexList);
					}
				}
			}
		}
	}

	/**
	 * Builds and shows an IconContextMenu from resId with fexList as its info and this fragment as
	 * listener, so the choice comes back to onIconContextItemSelected. Items that name a target
	 * get the default archive name in their titles.
	 */
	private void configureContextMenu(int resId, List<FileInfoEx> fexList) {
		IconContextMenu icm = new IconContextMenu(getActivity(), resId);
		icm.setInfo(fexList);
		icm.setTitle(R.string.select_option);
		icm.setOnIconContextItemSelectedListener(this);
		String archiveName = getDesiredArchiveName(fexList);
		MenuItem item = icm.getMenu().findItem(R.id.menu_compress_to_7z);
		if (item != null) {
			item.setTitle(getString(R.string.compress_to_7z_menu, archiveName));
		}
		item = icm.getMenu().findItem(R.id.menu_compress_to_zip);
		if (item != null) {
			item.setTitle(getString(R.string.compress_to_zip_menu, archiveName));
		}
		item = icm.getMenu().findItem(R.id.menu_extract_to_folder);
		if (item != null) {
			item.setTitle(getString(R.string.extract_to_folder_menu, archiveName));
		}
		// Open from archive is kept only for exactly one non-folder entry, because it extracts and
		// opens a single file.
		if (insideArchive) {
			if (icm.getMenu().findItem(R.id.menu_open_from_archive) != null
					&& (fexList.size() != 1 || fexList.get(0).dir)) {
				icm.getMenu().removeItem(R.id.menu_open_from_archive);
			}
		}
		// Paste is removed when neither clipboard holds anything.
		if (copyClipBoard.size() == 0 && moveClipBoard.size() == 0) {
			if (icm.getMenu().findItem(R.id.menu_paste) != null) {
				icm.getMenu().removeItem(R.id.menu_paste);
			}
		}
		icm.show();
	}

	/**
	 * Results other than RESULT_OK, such as a cancelled picker, are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case REQUEST_PICK_EXTRACT_DIR:
					String selectedPath = data.getStringExtra("file_path");
					String arcPath = data.getStringExtra("arc_src_path");
					extractFile(new File(arcPath), selectedPath);
					break;
				case REQUEST_PICK_EXTRACT_DIR_FROM_INSIDE:
					selectedPath = data.getStringExtra("file_path");
					arcPath = data.getStringExtra("arc_src_path");
					String selectedFilePath = null;
					if (data.hasExtra("selected_file_path")) {
						selectedFilePath = data.getStringExtra("selected_file_path");
					}
					// The archive may have been left while the picker was open; in that case
					// nothing is extracted.
					if (insideArchive) {
						List<String> swList = new ArrayList<String>();
						swList.add("-o" + selectedPath);
						if (selectedFilePath != null) {
							extractSelectedFromArchive(selectedFilePath, swList);
						} else {
							List<FileInfoEx> fexList = mAdapter.getSelectedItemsInfo();
							extractSelectedFromArchive(fexList, swList);
						}
					}
					break;
				case REQUEST_PICK_ARCHIVE_ADD:
					if (insideArchive) {
						ArrayList<String> selectedItems = data.getStringArrayListExtra("selected_files");
						String[] strList = selectedItems.toArray(new String[selectedItems.size()]);
						// The picked files are added to the open archive with -w set to the disk
						// folder.
						String[] swList = {"-w" + mDirectory.getAbsolutePath()};
						archive.compressArchive(strList, swList);
					}
					break;
				case REQUEST_SEARCH:
				// The returned Intent is handled like an incoming one, so navigation follows its
				// action and data.
				case REQUEST_BOOKMARK:
					processIntent(data);
					break;
			}
		}
	}

	public boolean isInsideArchive() {
		return insideArchive;
	}

	/**
	 * Clearing the text also clears the filter through the TextWatcher. Hiding the box passes null
	 * to the filter as well and then hides the box.
	 */
	@Override
	public void onClick(View v) {
		confirmExit = false;
		switch (v.getId()) {
			case R.id.search_clear:
				searchText.setText("");
				break;
			case R.id.hide_search_box:
				searchText.setText("");
				mAdapter.setFilterTxt(null);
				searchBox.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Turns a content URI into a local file off the main thread while a modal progress dialog is
	 * shown, then offers the archive menu for that file. doInBackground returns true with
	 * localFile set, or false on any error, which leads to an error toast.
	 */
	private class ContentHandlerTask extends AsyncTask<Uri, String, Boolean> {

		ProgressDialog	pd;
		File			localFile;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(getActivity());
			pd.setIndeterminate(true);
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Boolean doInBackground(Uri... params) {
			Uri uri = params[0];
			// For downloads, try to find the matching file in the public downloads folder first
			if (uri.toString().contains("content://downloads/all_downloads")) {
				try {
					File downloadDir = Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					ParcelFileDescriptor fileDesc = getActivity()
							.getContentResolver().openFileDescriptor(uri, "r");
					// Only files whose length equals the content's size are compared with
					// Utils.contentEquals; the first equal one is used instead of making a copy.
					long fileSize = fileDesc.getStatSize();
					fileDesc.close();
					File[] downFiles = downloadDir.listFiles();
					if (downFiles != null && downFiles.length > 0)
						for (File file : downFiles) {
							if (file.length() == fileSize) {
								InputStream is = getActivity().getContentResolver()
										.openInputStream(uri);
								FileInputStream fis = new FileInputStream(file);
								boolean same = Utils.contentEquals(is, fis);
								is.close();
								fis.close();
								if (same) {
									localFile = file;
									return true;
								}
							}
						}
				} catch (Exception e) {
					// Any failure here returns false without trying the copy below; finding no
					// match falls through to the copy.
					e.printStackTrace();
					return false;
				}
			}
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				// The copy gets a timestamped name in the temp folder so repeated opens get
				// separate files. The folder is created if it is missing and is deleted in
				// onDestroy.
				localFile = new File(Utils.getTempPath(getActivity()) + "temp_"
						+ System.currentTimeMillis());
				if (!localFile.getParentFile().exists()) {
					localFile.getParentFile().mkdirs();
				}
				is = getActivity().getContentResolver()
						.openInputStream(uri);
				fos = new FileOutputStream(localFile);
				byte[] buffer = new byte[4096];
				// Copies in 4096-byte chunks until read returns -1 at the end of the stream.
				for (int read = is.read(buffer); read != -1; read = is.read(buffer)) {
					fos.write(buffer, 0, read);
				}
				fos.flush();
				fos.close();
				is.close();
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
				// On failure both streams are closed quietly; either one may still be null.
				IOUtils.closeQuietly(fos);
				IOUtils.closeQuietly(is);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			pd.dismiss();
			if (result) {
				try {
					String fileName = localFile.getAbsolutePath();
					// The file is offered through the archive menu, which also moves the disk view
					// to its folder.
					openContextForArchive(fileName, false);
				} catch (Exception ex) {
					Toast.makeText(getActivity(), R.string.error_txt,
							Toast.LENGTH_SHORT).show();
					ex.printStackTrace();
				}
			} else {
				Toast.makeText(getActivity(), R.string.error_txt,
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Accepts every directory, and a file only when its name ends with one of the extensions; a
	 * null or empty list rejects all files. With {".zip"}, a.zip passes and a.rar does not, and
	 * the match is case-sensitive.
	 */
	private class ExtensionFilenameFilter implements FilenameFilter {
		private String[]	mExtensions;

		public ExtensionFilenameFilter(String[] extensions) {
			super();
			mExtensions = extensions;
		}

		@Override
		public boolean accept(File dir, String filename) {
			boolean result = true;
			if (!(new File(dir, filename)).isDirectory()) {
				if (mExtensions != null && mExtensions.length > 0) {
					result = false;
					for (int i = 0; i < mExtensions.length; i++) {
						if (filename.endsWith(mExtensions[i])) {
							result = true;
							break;
						}
					}
				} else {
					result = false;
				}
			}
			return result;
		}
	}

}
