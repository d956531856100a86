/*
 * Keeps a master list of FileInfoEx entries plus the filtered list that rows are drawn from, and
 * tracks selection through each entry's checked flag. Every change to the master list
 * (setFileList, addFile, removeItem, clear) re-runs FileSearchFilter with the last filter text.
 * publishResults then replaces filteredList and refreshes the view, so counts, rows and all
 * selection methods act on filteredList. The filter's matching runs on its own worker thread,
 * which is why the mutators lock the adapter. Subclasses only supply getView, and they use the
 * paints, padding, thumbnail loader and selector color set up in the constructor.
 */
package com.seldarex.winrar.rar.zip.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldarex.winrar.rar.zip.ThumbnailLoader;
import com.seldarex.winrar.rar.zip.entity.FileInfoEx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class FileManagerAdapter extends BaseAdapter implements Filterable {
	/**
	 * The adapter only stores the mode; FilePickerAdapter switches it, and CHOICE_MODE_SINGLE is
	 * the starting value.
	 */
	public static final int CHOICE_MODE_MULTIPLE = 2;
	public static final int CHOICE_MODE_SINGLE = 1;

	protected Activity mContext;
	protected List<FileInfoEx> fileList;
	/**
	 * This is replaced wholesale by publishResults, so it can trail fileList until the filter
	 * finishes.
	 */
	protected List<FileInfoEx> filteredList;
	protected SherlockFragment fragment;
	protected ThumbnailLoader tl;
	// text on icon
	protected TextPaint textPaint;
	protected TextPaint textPaint2;
	protected int choiceMode;
	protected float extLeftPadding;
	/**
	 * Screen density. At a density of 2.0 the paints get 18px and 20px text and extLeftPadding
	 * becomes 12px.
	 */
	private float multiplier;
	
	protected int selectorColor;

	/**
	 * A null or empty value means no filtering, and it is reapplied after every list change.
	 */
	private String filterTxt;
	private FileSearchFilter filter;

	public FileManagerAdapter(Context context, SherlockFragment fragment){
		// The cast throws ClassCastException unless the context is an Activity.
		this.mContext = (Activity) context;
		this.fragment = fragment;
		fileList = new ArrayList<FileInfoEx>();
		filteredList = new ArrayList<FileInfoEx>();
		tl = ThumbnailLoader.getInstance(context);
		multiplier = context.getResources().getDisplayMetrics().density;

		textPaint = new TextPaint();
		textPaint.setTextSize(9*multiplier);
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

		textPaint2 = new TextPaint();
		textPaint2.setTextSize(10*multiplier);
		textPaint2.setAntiAlias(true);
		textPaint2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));


		choiceMode = CHOICE_MODE_SINGLE;

		extLeftPadding = 6*multiplier;
		
		filterTxt = null;
		selectorColor = context.getResources().getColor(android.R.color.holo_blue_dark);
	}

	public void setFilterTxt(String txt){
		filterTxt = txt;
		// Filtering finishes later, so getCount may still report the old list right after this
		// returns.
		getFilter().filter(filterTxt);
	}

	/**
	 * Only visible entries count, so a checked entry that the current filter hides is ignored.
	 */
	public boolean hasItem(){
		for (FileInfoEx e : filteredList){
			if (e.checked){
				return true;
			}
		}
		return false;
	}

	public synchronized void clear(){
		fileList.clear();
		getFilter().filter(filterTxt);
	}

	public synchronized void removeItem(FileInfoEx fex){
		fileList.remove(fex);
		getFilter().filter(filterTxt);
	}

	@Override
	public int getCount() {
		return filteredList.size();
	}

	@Override
	public Object getItem(int position) {
		return filteredList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions in filteredList, so they change whenever the filter text changes.
		return position;
	}

	public synchronized void setFileList(List<FileInfoEx> allFiles){
		// The caller's list is kept, not copied, so later edits the caller makes to it reach the
		// adapter.
		fileList = allFiles;
		getFilter().filter(filterTxt);
	}

	public synchronized void addFile(FileInfoEx fex){
		fileList.add(fex);
		getFilter().filter(filterTxt);
	}

	/**
	 * Positions index filteredList, and a position outside it throws IndexOutOfBoundsException.
	 */
	public void togglePosition(int position){
		filteredList.get(position).checked = !filteredList.get(position).checked;
		notifyDataSetChanged();
	}

	public void checkePosition(int position){
		filteredList.get(position).checked = true;
		notifyDataSetChanged();
	}

	public void unCheckePosition(int position){
		filteredList.get(position).checked = false;
		notifyDataSetChanged();
	}

	public boolean isPositionChecked(int position){
		return filteredList.get(position).checked;
	}

	public void clearSelection(){
		// Unlike invertSelection and selectAll, this also clears the "|^" entry.
		for (FileInfoEx nf : filteredList){
			nf.checked = false;
		}
		notifyDataSetChanged();
	}

	public void invertSelection(){
		for (FileInfoEx nf : filteredList){
			if (!nf.fileName.equals("|^")){
				nf.checked = !nf.checked;
			}
		}
		notifyDataSetChanged();
	}

	public void selectAll(){
		for (FileInfoEx nf : filteredList){
			if (!nf.fileName.equals("|^")){
				nf.checked = true;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns the File of each checked visible entry, in display order.
	 */
	public List<File> getSelectedItems(){
		List<File> ret = new ArrayList<File>();
		for (FileInfoEx nf : filteredList){
			if (nf.checked){
				ret.add(nf.file);
			}
		}
		return ret;
	}

	public int getSelectedItemsCount(){
		int count = 0;
		for (FileInfoEx nf : filteredList){
			if (nf.checked){
				count++;
			}
		}
		return count;
	}

	public List<FileInfoEx> getSelectedItemsInfo(){
		List<FileInfoEx> ret = new ArrayList<FileInfoEx>();
		for (FileInfoEx nf : filteredList){
			if (nf.checked){
				ret.add(nf);
			}
		}
		return ret;
	}

	public int getChoiceMode(){
		return choiceMode;
	}

	public void setChoiceMode(int mode){
		choiceMode = mode;
	}
	
	@Override
	public Filter getFilter() {
		// The filter is created lazily and reused, so every call filters through the same
		// instance.
		if (filter == null){
			filter = new FileSearchFilter();
		}
		return filter;
	}

	private class FileSearchFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults ret = new FilterResults();
			// With no filter text the result is fileList itself. filteredList then shares that
			// object, and add, remove and clear show up in it at once.
			ret.values = fileList;
			ret.count = fileList.size();
			if (constraint != null && constraint.toString().length() > 0){
				// Both sides are upper-cased, so "zip" matches "Photos.ZIP".
				String cs = constraint.toString().toUpperCase();
				ArrayList<FileInfoEx> filt = new ArrayList<FileInfoEx>();
				// This runs on the filter's own thread, so it walks a copy taken under the lock
				// that addFile, removeItem, clear and setFileList hold on the UI thread.
				List<FileInfoEx> all;
				synchronized (FileManagerAdapter.this) {
					all = new ArrayList<FileInfoEx>(fileList);
				}
				for (FileInfoEx info : all){
					// The "|^" row is always kept, once, so the parent row stays reachable while
					// filtering.
					if (info.fileName.equals("|^")){
						filt.add(info);
					} else if (info.fileName.toUpperCase().contains(cs)){
						filt.add(info);
					}
				}
				ret.values = filt;
				ret.count = filt.size();
			}
			return ret;
		} 

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// This runs on the UI thread, so swapping the list and notifying stay on the thread
			// that draws the rows.
			filteredList = (List<FileInfoEx>)results.values;
			notifyDataSetChanged();
		}
	}
}
