/*
 * Dialog that asks for a name and creates either an empty folder or an empty file with it inside a
 * given directory, chosen by the which flag passed in.
 */
package com.seldarex.winrar.rar.zip.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.seldarex.winrar.rar.zip.R;

import java.io.File;
import java.io.IOException;

public class CreateNewDialog extends Dialog implements View.OnClickListener {

	public static final int CREATE_CHOICE_FOLDER = 0;
	public static final int CREATE_CHOICE_FILE = 1;
	
	private Button dialogButton, cancelButton;
	private EditText newName;
	private File mDirectory;
	private Context context;
	/**
	 * CREATE_CHOICE_FOLDER makes a folder; any other value makes a file.
	 */
	private int which;

	public CreateNewDialog(Context context, File directory, int which) {
		super(context);
		
		this.context = context;
		this.mDirectory = directory;
		this.which = which;

        setTitle("Enter " + (which == CREATE_CHOICE_FOLDER ? "folder" : "file") +  " name");

        setContentView(R.layout.dialog_create_new);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        
        // Unlike the archive form, back presses close this dialog without creating anything.
        setCancelable(true);
        
		newName = (EditText) findViewById(R.id.new_name_text);
		
		newName.setHint("Enter " + (which == CREATE_CHOICE_FOLDER ? "folder" : "file") +  " name");
		
        dialogButton = (Button) findViewById(R.id.dialogButtonOK);
        dialogButton.setOnClickListener(this);
        
        cancelButton = (Button) findViewById(R.id.dialogButtonCancel);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialogButtonOK:
            	String newNameText = this.newName.getText().toString();
                // An empty name resolves to the directory itself, because File drops the trailing
                // separator, so it is caught by the exists check.
                File newFile = new File(mDirectory.getAbsolutePath() + File.separator + newNameText);
                // An existing name shows an error alert and breaks before dismiss, so the user can
                // edit the name and try again.
                if (newFile.exists()) {
                	new AlertDialog.Builder(this.context)
                    .setTitle(R.string.error_txt)
                    .setMessage(getContext().getString(R.string.already_exists, newNameText))
                    .setNeutralButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { 
                        	// nothing
                        }
                     })
                     .show();
                	
                	break;
                }
                if (this.which == CREATE_CHOICE_FOLDER) {
                	// A folder that could not be made, e.g. "x/y" where x does not exist, shows the
                	// error text instead.
                	if (newFile.mkdir()) {
                		Toast.makeText(this.getContext(), "Folder created successfully", Toast.LENGTH_LONG).show();
                	} else {
                		Toast.makeText(context, R.string.error_txt, Toast.LENGTH_SHORT).show();
                	}
                } else {
                	try {
						// The boolean result is not checked, so the success message appears
						// whenever no IOException is thrown.
						newFile.createNewFile();
						Toast.makeText(this.getContext(), "File created successfully", Toast.LENGTH_LONG).show();
					} catch (IOException e) {
						Toast.makeText(context, R.string.error_txt, Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
                }
                // Reached after both the success and the failure toast, so the dialog closes
                // either way.
                dismiss();
                break;

            case R.id.dialogButtonCancel:
                dismiss();
                break;
        }
    }
}
