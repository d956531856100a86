package com.seldarex.winrar.rar.zip.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.seldarex.winrar.rar.zip.R;
import com.seldarex.winrar.rar.zip.entity.ArchiveDetails;

/**
 * @brief Dialog that displays the details of an archive.
 */
public class ArchiveDetailDialog extends Dialog {

    /**
     * @param context The value of context will be set
     * @param details The archive details to display
     */
    public ArchiveDetailDialog(Context context, ArchiveDetails details) {
    		// The layout must be set before findViewById can find the text view and button.
    		super(context);
        setContentView(R.layout.archive_detail_layout);
        TextView tv = (TextView) findViewById(R.id.archive_datail_tv);
        // Shows the whole archive description as one block of text from ArchiveDetails.toString().
        tv.setText(details.toString());
        // The OK button only dismisses the dialog, with no other effect.
        findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArchiveDetailDialog.this.dismiss();
			}
		});
    }
    
  
}
