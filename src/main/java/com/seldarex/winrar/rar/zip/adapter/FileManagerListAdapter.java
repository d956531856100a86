/*
 * Builds one list row for each entry in filteredList. It works like the grid adapter, adding a
 * size label that is shown only for files. It reuses recycled rows through a ViewHolder tag,
 * highlights checked entries, and chooses between a drawn icon, a resource icon and a
 * ThumbnailLoader thumbnail based on archive context and settings.
 */
package com.seldarex.winrar.rar.zip.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldarex.winrar.rar.zip.FileManagerFragment;
import com.seldarex.winrar.rar.zip.R;
import com.seldarex.winrar.rar.zip.SettingsActivity;
import com.seldarex.winrar.rar.zip.Utils;
import com.seldarex.winrar.rar.zip.entity.FileInfoEx;

public class FileManagerListAdapter extends FileManagerAdapter {
	


	public FileManagerListAdapter(Context context, SherlockFragment fragment) {
		super(context, fragment);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi=convertView;
        ViewHolder holder;

        if(convertView==null){
        	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.archive_browser_item, parent, false);
            
            holder = new ViewHolder();
        	holder.imageView = (ImageView)vi.findViewById(R.id.file_picker_image);
        	holder.fileNameText = (TextView)vi.findViewById(R.id.file_picker_text);
        	holder.fileSizeText = (TextView)vi.findViewById(R.id.file_picker_size);
        	
            vi.setTag(holder);
        } else {
        	holder = (ViewHolder) vi.getTag();
        }
        
        FileInfoEx object = filteredList.get(position);

        // The background is set in both cases because recycled rows keep the previous entry's
        // color.
        if (object.checked){
        	vi.setBackgroundColor(selectorColor);
        } else {
        	vi.setBackgroundColor(Color.TRANSPARENT);
        }

		if (position == 0 && object.fileName.equals("|^")){
			// The size label is hidden here and shown again in the file branch, because a recycled
			// row may have shown either.
			holder.fileSizeText.setVisibility(View.GONE);
			holder.fileNameText.setText("..");
			holder.imageView.setImageResource(R.drawable.up);
		} else {
			holder.fileNameText.setText(object.fileName);
			if (!object.dir){
				boolean insideArchive = false;

				if (fragment instanceof FileManagerFragment){
					insideArchive = ((FileManagerFragment)fragment).isInsideArchive();
				}

				// Files inside an archive, or all files when the thumbnail setting is off, get
				// static icons rather than loaded thumbnails.
				if (insideArchive || !SettingsActivity.isLoadThumbnail(mContext)){

					 //create watermark for unknown file
					int resId = object.getIconForFile();
					// The extension is drawn on the blank icon only when it has 1 to 5 characters.
					// A 6-character extension keeps the plain icon.
					if (resId == R.drawable.icon_empty && object.getExtension().length() <= 5 && object.getExtension().length() > 0){

						Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_empty);
						Bitmap bmp2 = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
						Canvas cnv = new Canvas(bmp2);
						cnv.drawBitmap(bmp,0,0,null);
						// The baseline is one text height above the bottom edge. At density 2 on a
						// 96px icon that is y=78 and x=12.
						cnv.drawText(object.getExtension(),extLeftPadding,bmp.getHeight()-textPaint.getTextSize(),textPaint);

						holder.imageView.setImageBitmap(bmp2);

					} else if (resId == R.drawable.icon_archive){
						Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_archive);
						Bitmap bmp2 = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
						Canvas cnv = new Canvas(bmp2);
						cnv.drawBitmap(bmp,0,0,null);

						// The archive label is lifted by the padding too, using the 10dp paint,
						// for example y=96-20-12=64.
						cnv.drawText(object.getExtension(),extLeftPadding,bmp.getHeight()-textPaint2.getTextSize()-extLeftPadding,textPaint2);

						holder.imageView.setImageBitmap(bmp2);
					} else {
						holder.imageView.setImageResource(resId);
					}
				} else {
					tl.loadImage(object, holder.imageView);
				}

				holder.fileSizeText.setVisibility(View.VISIBLE);
				// Directories skip this branch and hide the label, so sizes appear only for files.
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
	}
}
