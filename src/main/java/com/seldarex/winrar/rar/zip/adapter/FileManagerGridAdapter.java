/*
 * Builds one grid cell for each entry in filteredList. It reuses recycled cells through a
 * ViewHolder stored in the view tag and highlights checked entries with the selector color. It
 * then picks an image: an up arrow with ".." for a "|^" entry at position 0, a folder for
 * directories, and for files either an icon drawn in code or a thumbnail from ThumbnailLoader.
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
import com.seldarex.winrar.rar.zip.entity.FileInfoEx;

public class FileManagerGridAdapter extends FileManagerAdapter {
	
	public FileManagerGridAdapter(Context context, SherlockFragment fragment) {
		super(context, fragment);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;
        ViewHolder holder;
        // Inflation and view lookups happen only for new cells; recycled cells reuse their stored
        // holder.
        if(convertView==null){
        	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.archive_browser_item_grid, parent, false);
            
            holder = new ViewHolder();
        	holder.imageView = (ImageView)vi.findViewById(R.id.file_picker_image);
        	holder.fileNameText = (TextView)vi.findViewById(R.id.file_picker_text);
        	
            vi.setTag(holder);
        } else {
        	holder = (ViewHolder) vi.getTag();
        }
        
        FileInfoEx object = filteredList.get(position);
        
        // Both branches set the background because a recycled cell keeps the color of the entry it
        // showed before.
        if (object.checked){
        	vi.setBackgroundColor(selectorColor);
        } else {
        	vi.setBackgroundColor(Color.TRANSPARENT);
        }

		// The entry must be at position 0 and be named "|^"; anywhere else it is drawn as an
		// ordinary file.
		if (position == 0 && object.fileName.equals("|^")){
			holder.fileNameText.setText("..");
			holder.imageView.setImageResource(R.drawable.up);
		} else {
			holder.fileNameText.setText(object.fileName);
			if (!object.dir){
				boolean insideArchive = false;

				if (fragment instanceof FileManagerFragment){
					insideArchive = ((FileManagerFragment)fragment).isInsideArchive();
				}

				// Inside an archive, or when the thumbnail setting is off, a static icon is drawn
				// instead of loading a thumbnail.
				if (insideArchive || !SettingsActivity.isLoadThumbnail(mContext)){

					//create watermark for unknown file
					int resId = object.getIconForFile();
					// The extension is stamped only if it is 1 to 5 characters long. For
					// "data.xyz" the text "xyz" is drawn, while a longer extension, or none, falls
					// through to the plain resource.
					if (resId == R.drawable.icon_empty && object.getExtension().length() <= 5 && object.getExtension().length() > 0){
						Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_empty);
						// The decoded resource is drawn onto a new ARGB_8888 bitmap so the Canvas
						// has a bitmap it can write on.
						Bitmap bmp2 = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
						Canvas cnv = new Canvas(bmp2);
						cnv.drawBitmap(bmp,0,0,null);
						// The text baseline sits one text height above the bottom. With a 96px
						// icon at density 2 it is drawn at x=12, y=96-18=78.
						cnv.drawText(object.getExtension(),extLeftPadding,bmp.getHeight()-textPaint.getTextSize(),textPaint);

						holder.imageView.setImageBitmap(bmp2);

					} else if (resId == R.drawable.icon_archive){
						Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_archive);
						Bitmap bmp2 = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
						Canvas cnv = new Canvas(bmp2);
						cnv.drawBitmap(bmp,0,0,null);
						
						// The archive label uses the larger paint and is raised by the padding as
						// well, so with a 96px icon at density 2 it sits at y=96-20-12=64.
						cnv.drawText(object.getExtension(),extLeftPadding,bmp.getHeight()-textPaint2.getTextSize()-extLeftPadding,textPaint2);

						holder.imageView.setImageBitmap(bmp2);
					} else {
						holder.imageView.setImageResource(resId);
					}
				} else {
					// load the thumbnail of the file
					tl.loadImage(object, holder.imageView);
				}

			} else {
				holder.imageView.setImageResource(R.drawable.folder);
			}
		}

		return vi;
	}
	
	private class ViewHolder {
		public ImageView imageView;
		public TextView fileNameText;
	}

}
