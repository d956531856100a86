/*
 * Builds picker rows with a checkbox for each entry, taken by position from fileList. One listener
 * is attached per inflated row. It finds its entry through the checkbox tag, which every bind
 * resets to the current entry, so a recycled checkbox writes to the entry it now shows. Each
 * checkbox change stores the new state in that entry's checked flag. It then sets the choice mode
 * to multiple if hasItem finds any checked entry in filteredList, or to single if none is checked.
 * A "|^" entry at position 0 is drawn as ".." with its checkbox hidden.
 */
package com.seldarex.winrar.rar.zip.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldarex.winrar.rar.zip.FileManagerFragment;
import com.seldarex.winrar.rar.zip.R;
import com.seldarex.winrar.rar.zip.SettingsActivity;
import com.seldarex.winrar.rar.zip.Utils;
import com.seldarex.winrar.rar.zip.entity.FileInfoEx;

public class FilePickerAdapter extends FileManagerAdapter {


	public FilePickerAdapter(Context context, SherlockFragment fragment) {
		super(context, fragment);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;
        ViewHolder holder;
        if(convertView==null){
        	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.archive_picker_layout, parent, false);
            
            holder = new ViewHolder();
        	holder.imageView = (ImageView)vi.findViewById(R.id.file_picker_image);
        	holder.fileNameText = (TextView)vi.findViewById(R.id.file_picker_text);
        	holder.fileSizeText = (TextView)vi.findViewById(R.id.file_picker_size);
        	holder.chkBox = (CheckBox)vi.findViewById(R.id.browser_file_selected);
        	final ViewHolder holder1 = holder;
        	// The listener is attached once at inflation, so it reads the entry from the tag
        	// rather than capturing the position.
        	holder.chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        		
        		@Override
        		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        			FileInfoEx ckItem = (FileInfoEx)holder1.chkBox.getTag();
        			ckItem.checked = buttonView.isChecked();
					// The mode is recomputed after every change, so unchecking the last checked
					// entry returns it to single choice.
					if (hasItem()){
						setChoiceMode(CHOICE_MODE_MULTIPLE);
					} else {
						setChoiceMode(CHOICE_MODE_SINGLE);
					}
        		}
        	});
            vi.setTag(holder);
            // The tag must be set before setChecked below, because that call can fire the
            // listener, which writes to whatever entry the tag holds.
            holder.chkBox.setTag(fileList.get(position));
        } else {
        	holder = (ViewHolder) vi.getTag();
        	holder.chkBox.setTag(fileList.get(position));
        }
        
        FileInfoEx object = fileList.get(position);
		if (position == 0 && object.fileName.equals("|^")){
			// The checkbox is hidden and setChecked is not called, so binding this row never fires
			// the listener.
			holder.chkBox.setVisibility(View.GONE);
			holder.fileSizeText.setVisibility(View.GONE);
			holder.fileNameText.setText("..");
			holder.imageView.setImageResource(R.drawable.up);
		} else {
			holder.chkBox.setVisibility(View.VISIBLE);
			// This can trigger onCheckedChanged for the newly tagged entry. That rewrites the same
			// flag value and recomputes the choice mode.
			holder.chkBox.setChecked(object.checked);
			holder.fileNameText.setText(object.fileName);
			if (!object.dir){
				boolean insideArchive = false;

				if (fragment instanceof FileManagerFragment){
					insideArchive = ((FileManagerFragment)fragment).isInsideArchive();
				}

				// Inside an archive, or with the thumbnail setting off, the row gets a static icon
				// instead of a loaded thumbnail.
				if (insideArchive || !SettingsActivity.isLoadThumbnail(mContext)){

					//create watermark for unknown file
					int resId = object.getIconForFile();
					// Only extensions of 1 to 5 characters are stamped onto the blank icon, at one
					// text height above the bottom.
					if (resId == R.drawable.icon_empty && object.getExtension().length() <= 5 && object.getExtension().length() > 0){

						Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_empty);
						Bitmap bmp2 = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
						Canvas cnv = new Canvas(bmp2);
						cnv.drawBitmap(bmp,0,0,null);
						cnv.drawText(object.getExtension(),extLeftPadding,bmp.getHeight()-textPaint.getTextSize(),textPaint);

						holder.imageView.setImageBitmap(bmp2);

					} else if (resId == R.drawable.icon_archive){
						Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_archive);
						Bitmap bmp2 = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
						Canvas cnv = new Canvas(bmp2);
						cnv.drawBitmap(bmp,0,0,null);

						// The archive label uses the 10dp paint and is raised by the padding as
						// well as by its text size.
						cnv.drawText(object.getExtension(),extLeftPadding,bmp.getHeight()-textPaint2.getTextSize()-extLeftPadding,textPaint2);

						holder.imageView.setImageBitmap(bmp2);
					} else {
						holder.imageView.setImageResource(resId);
					}
				} else {
					tl.loadImage(object, holder.imageView);
				}
				// The size label is made visible again because this recycled row may have hidden
				// it before.
				holder.fileSizeText.setVisibility(View.VISIBLE);
				holder.fileSizeText.setText(Utils.readableFileSize(object.size));
			} else {
				holder.imageView.setImageResource(R.drawable.folder);
				holder.fileSizeText.setVisibility(View.GONE);
			}
		}
		return vi;
	}

	private class ViewHolder {
		public ImageView imageView;
		public TextView fileNameText;
		public TextView fileSizeText;
		public CheckBox chkBox;
	}
}
