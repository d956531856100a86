/*
 * Provides a file search screen whose form collects a name fragment, case and subfolder options
 * and optional size bounds, then swaps itself for a results list. A click on the search button
 * hides the form, reads the filters into fields and starts a SearchAsyncTask that walks the
 * directory named on the radio button, collects matches, sorts them with FileComparator and hands
 * them to the list adapter. The back key and the action bar home item share processBack: while
 * results are showing it cancels the task and restores the form, otherwise it finishes the
 * activity. Tapping a result returns directories and archives to the calling activity as a result
 * intent, and opens any other file with an external viewer.
 */
package com.seldarex.winrar.rar.zip;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.seldarex.winrar.rar.zip.adapter.FileManagerAdapter;
import com.seldarex.winrar.rar.zip.adapter.FileManagerListAdapter;
import com.seldarex.winrar.rar.zip.entity.FileInfoEx;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchFragment extends SherlockFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private EditText searchTxt;
    private ImageButton searchButton;
    private RadioButton searchDir;
    private CheckBox searchSubdir;
    private CheckBox includeSubdir;
    private CheckBox caseInsensetive;
    private Spinner sizeGreaterSpinner;
    private Spinner sizeSmallerSpinner;
    private EditText sizeGreater;
    private EditText sizeSmaller;
    private ProgressBar searchProgress;
    private ScrollView searchScroll;
    private SearchAsyncTask searchTask;
    private ListView listView;
    private FileManagerAdapter mAdapter;

    private String currentDir;
    private String searchText;
    private boolean isCaseSensetive;
    private long sizeGreat;
    private long sizeSmall;
    private boolean isSearchSubfolder;
    private boolean isIncludeSubdir;
    private long newerDate;
    private long olderDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so this fragment receives onOptionsItemSelected, where the action bar home item
        // is routed to processBack.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_layout, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchTxt = (EditText) getView().findViewById(R.id.search_txt);
        searchButton = (ImageButton) getView().findViewById(R.id.search_button);
        searchButton.setOnClickListener(this);
        searchDir = (RadioButton) getView().findViewById(R.id.search_dir);
        // The launching intent's "current_dir" extra becomes the radio button label, and
        // advancedSearch later reads that label back as the search root.
        currentDir = getActivity().getIntent().getStringExtra("current_dir");
        searchDir.setText(currentDir);
        searchSubdir = (CheckBox) getView().findViewById(R.id.search_subdir);
        includeSubdir = (CheckBox) getView().findViewById(R.id.include_subdir);
        caseInsensetive = (CheckBox) getView().findViewById(R.id.case_insensitive);
        sizeGreater = (EditText) getView().findViewById(R.id.size_greater);
        sizeGreaterSpinner = (Spinner) getView().findViewById(R.id.size_greater_spinner);
        sizeSmaller = (EditText) getView().findViewById(R.id.size_smaller);
        sizeSmallerSpinner = (Spinner) getView().findViewById(R.id.size_smaller_spinner);
        searchProgress = (ProgressBar) getView().findViewById(R.id.listing_progress);
        searchScroll = (ScrollView) getView().findViewById(R.id.search_scroll);
        
        listView = (ListView) getView().findViewById(R.id.list_file_list);
        mAdapter = new FileManagerListAdapter(getActivity(), this);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        if(SettingsActivity.isUseFastScroll(getActivity())){
            listView.setFastScrollEnabled(true);
        }
        
        // When the adapter already holds items, the results list is shown in place of the form.
        if(mAdapter.getCount() > 0){
            searchScroll.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the back key is consumed: it runs processBack and returns true, while every other key
     * returns false so the caller can handle it.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handledKeyCode;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                processBack();
                handledKeyCode = true;
                break;
            default:
                handledKeyCode = false;
        }

        return handledKeyCode;
    }
    
    /**
     * A GONE form means results are on screen. cancel(false) does not interrupt the worker; the
     * recursive search stops at its next isCancelled check, and onPostExecute is then skipped, so
     * the cleared adapter is not refilled.
     */
    private void processBack() {
        if(searchScroll.getVisibility() == View.GONE){
            if(searchTask != null){
                searchTask.cancel(false);
            }
            searchScroll.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            mAdapter.clear();
        } else {
            getActivity().finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            processBack();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }
    
    

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_button:
                // The form is swapped for the list before the search starts, so an empty query
                // leaves an empty list on screen, since advancedSearch then does nothing.
                searchScroll.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                advancedSearch();
                break;
            default:
                break;
        }
    }

    /**
     * Copies every form value into fields before starting the task, because the background search
     * reads these fields rather than the widgets, with one exception in search().
     */
    private void advancedSearch() {
        if (searchTxt.getText().toString().length() > 0) {
            File file = new File(searchDir.getText().toString());
            searchText = searchTxt.getText().toString();
            // The checkbox means case-insensitive, so the flag is inverted; lowercasing the query
            // here pairs with lowercasing each name in search().
            isCaseSensetive = !caseInsensetive.isChecked();
            if (!isCaseSensetive) {
                searchText = searchText.toLowerCase();
            }

            // -1 means no lower bound. The spinner position picks the unit (0 bytes, 1 KB, 2 MB, 3
            // GB): "5" with position 2 gives 5 * 1048576 = 5242880 bytes. Text that fails to
            // parse, such as "12a", resets the bound to -1.
            sizeGreat = -1;
            if (sizeGreater.getText().toString().length() > 0) {
                try {
                    sizeGreat = Long.parseLong(sizeGreater.getText().toString());
                    int pos = sizeGreaterSpinner.getSelectedItemPosition();
                    if (pos == 1) {
                        sizeGreat *= 1024;
                    } else if (pos == 2) {
                        sizeGreat *= (1024 * 1024);
                    } else if (pos == 3) {
                        sizeGreat *= (1024 * 1024 * 1024);
                    }
                } catch (Exception ex) {
                    sizeGreat = -1;
                    ex.printStackTrace();
                }
            }

            // Same scheme as the lower bound: -1 means no upper limit, and the spinner position
            // scales the parsed number.
            sizeSmall = -1;
            if (sizeSmaller.getText().toString().length() > 0) {
                try {
                    sizeSmall = Long.parseLong(sizeSmaller.getText().toString());
                    int pos = sizeSmallerSpinner.getSelectedItemPosition();
                    if (pos == 1) {
                        sizeSmall *= 1024;
                    } else if (pos == 2) {
                        sizeSmall *= (1024 * 1024);
                    } else if (pos == 3) {
                        sizeSmall *= (1024 * 1024 * 1024);
                    }
                } catch (Exception ex) {
                    sizeSmall = -1;
                    ex.printStackTrace();
                }
            }

            // isSearchSubfolder controls recursion and isIncludeSubdir controls whether directory
            // names can match.
            isSearchSubfolder = searchSubdir.isChecked();
            isIncludeSubdir = includeSubdir.isChecked();

            // A fresh task for each search, since an AsyncTask can run only once; the field keeps
            // it reachable so processBack can cancel it.
            searchTask = new SearchAsyncTask();
            searchTask.execute(file);
        }
    }


    
    /**
     * doInBackground fills this task's own searchResult on the worker thread, and onPostExecute
     * passes the finished list to the adapter on the UI thread. Nothing is published per item.
     */
    private class SearchAsyncTask extends AsyncTask<File, FileInfoEx, Boolean>{
         private List<FileInfoEx> searchResult = new ArrayList<FileInfoEx>();
        @Override
        protected void onPreExecute() {
            searchProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled(Boolean result) {
            searchProgress.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs only when the task was not cancelled; a cancelled task goes to onCancelled
            // instead and leaves the adapter untouched.
            mAdapter.setFileList(searchResult);
            searchProgress.setVisibility(View.GONE);
        }
        @Override
        protected Boolean doInBackground(File... params) {
  
            search(params[0]);
            
            // Sorting happens in the background so the UI thread receives a list that is already
            // ordered.
            Collections.sort(searchResult, new FileComparator(getActivity()));

            return true;
        }
        
        /**
         * Recursive depth-first walk. listFiles returns null for unreadable paths or
         * non-directories, and those are silently skipped. Directories are matched by name only
         * when isIncludeSubdir is set, and size bounds never apply to them. Recursion depends only
         * on isSearchSubfolder, not on whether the directory matched.
         */
        private void search(File file) {
            if (isCancelled()) {
                return;
            }

            File[] fl = file.listFiles();
            if (fl != null) {
                for (File f : fl) {
                    if (f.isDirectory()) {
                        if (isIncludeSubdir) {
                           String fileName = f.getName();
                            // Case handling here reads the checkbox directly, where the query used
                            // the isCaseSensetive field computed from the same box.
                            if (caseInsensetive.isChecked()) {
                                fileName = fileName.toLowerCase();
                            }
                            if(fileName.contains(searchText)) {
                                searchResult.add(new FileInfoEx(f));
                            }
                        }
                        if (isSearchSubfolder) {
                            search(f);
                        }
                    } else if (f.isFile()) {
                        String fileName = f.getName();
                        if (caseInsensetive.isChecked()) {
                            fileName = fileName.toLowerCase();
                        }
                        if (fileName.contains(searchText)) {

                            // Both bounds are inclusive. With sizeGreat 1000, a 1000-byte file is
                            // kept and a 999-byte file is skipped. Because the test is "> 0", a
                            // bound entered as 0 behaves like no bound.
                            if (sizeGreat > 0 && f.length() < sizeGreat) {
                                continue;
                            }

                            if (sizeSmall > 0 && f.length() > sizeSmall) {
                                continue;
                            }
                            searchResult.add(new FileInfoEx(f));
                        }
                    }
                }
            }
        }
    }

    private void openFileWithExternal(FileInfoEx fex) {
        File newFile = fex.file;
        String type = Utils.getMimeTypeForFile(fex);

        if (type == null) {
            type = "*/*";
        }
        
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.fromFile(newFile);
        intent.setDataAndType(data, type);

        try {
            startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(getActivity(), "No activity found", Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }
    }

    /**
     * Directories and archives are not opened here. Their file URI goes back to the calling
     * activity under the OPEN_FOLDER action with RESULT_OK, and this screen closes.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileInfoEx fex = (FileInfoEx) mAdapter.getItem(position);

        if (fex.dir || fex.isArchive()) {
            Intent intent = new Intent("com.seldarex.winrar.rar.zip.OPEN_FOLDER");
            Uri uri = Uri.fromFile(fex.file);
            intent.setData(uri);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        } else {
            openFileWithExternal(fex);
        }
    }
}
