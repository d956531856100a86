/*
 * Browses one folder at a time. onCreate reads the start folder and the mode from the intent, and
 * refreshFilesList lists mDirectory into the adapter. onItemClick moves mDirectory and lists
 * again. onClick builds the result from mDirectory or from the adapter's checked rows, then
 * finishes. mDirectory is the state these steps share, and the pick mode is fixed once onCreate
 * has run.
 */
package com.seldarex.winrar.rar.zip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.seldarex.winrar.rar.zip.adapter.FilePickerAdapter;
import com.seldarex.winrar.rar.zip.entity.FileInfoEx;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks a folder (extra "pick_directory" = 1) or checked files, and hands the choice back together
 * with the "arc_src_path" and "selected_file_path" extras it was started with.
 */
public class FilePickerActivity extends SherlockActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private File mDirectory;
	private FilePickerAdapter mAdapter;
	private TextView currentPath;
	private boolean pickDirectory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_picker);
		Intent intent = getIntent();
		if (intent.hasExtra("activity_title")) {
			setTitle(intent.getStringExtra("activity_title"));
		}
		// Any other value, including a missing extra read as 0, means files are picked.
		pickDirectory = intent.getIntExtra("pick_directory", 0) == 1;
		String path = intent.getStringExtra("file_path");
		// Without a file_path extra, browsing starts at the home path from the settings.
		mDirectory = new File(path != null ? path : SettingsActivity.getHomePath(this));

		currentPath = (TextView) findViewById(R.id.current_dir);
		ListView listView = (ListView) findViewById(R.id.list_file_list);
		mAdapter = new FilePickerAdapter(this, null);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		findViewById(R.id.dialogButtonOK).setOnClickListener(this);
		findViewById(R.id.dialogButtonCancel).setOnClickListener(this);
		refreshFilesList();
	}

	private void refreshFilesList() {
		currentPath.setText(mDirectory.getAbsolutePath());
		List<FileInfoEx> files = new ArrayList<FileInfoEx>();
		// listFiles gives null when the folder cannot be read, and the list then holds at most the
		// parent row.
		File[] list = mDirectory.listFiles();
		if (list != null) {
			for (File f : list) {
				// Hidden entries are kept only while the show-hidden setting is on; the setting is
				// read again for each entry.
				if (!f.isHidden() || SettingsActivity.isShowHiddenFiles(this)) {
					files.add(new FileInfoEx(f));
				}
			}
			Collections.sort(files, new FileComparator(this));
		}
		// "|^" leads to the parent folder and stays first, as in the file manager.
		if (mDirectory.getParent() != null) {
			FileInfoEx parentDir = new FileInfoEx();
			parentDir.fileName = "|^";
			files.add(0, parentDir);
		}
		mAdapter.setFileList(files);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileInfoEx fex = (FileInfoEx) mAdapter.getItem(position);
		// The parent row only ever sits at position 0, so a real entry named "|^" further down is
		// not taken for it.
		if (position == 0 && fex.fileName.equals("|^")) {
			mDirectory = mDirectory.getParentFile();
			refreshFilesList();
		} else if (fex.dir) {
			mDirectory = fex.file;
			refreshFilesList();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.dialogButtonOK) {
			Intent data = new Intent();
			if (pickDirectory) {
				// In folder mode the result is the folder being shown, whatever rows are checked.
				data.putExtra("file_path", mDirectory.getAbsolutePath());
			} else {
				ArrayList<String> selected = new ArrayList<String>();
				for (FileInfoEx fex : mAdapter.getSelectedItemsInfo()) {
					selected.add(fex.file.getAbsolutePath());
				}
				data.putStringArrayListExtra("selected_files", selected);
			}
			// The caller's arc_src_path goes back as it came, null when it was never set;
			// selected_file_path goes back only when the caller set it.
			data.putExtra("arc_src_path", getIntent().getStringExtra("arc_src_path"));
			if (getIntent().hasExtra("selected_file_path")) {
				data.putExtra("selected_file_path", getIntent().getStringExtra("selected_file_path"));
			}
			setResult(RESULT_OK, data);
		} else {
			// Any other button ends with RESULT_CANCELED and no data.
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
