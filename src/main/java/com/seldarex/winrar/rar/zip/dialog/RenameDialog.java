/*
 * Renames one file within its own parent directory. The edit box starts with the current name and
 * has the part before the extension selected. OK does nothing on empty text, and just closes when
 * the name is unchanged. If the target name is taken it shows an error and stays open. Otherwise
 * it calls File.renameTo, toasts the outcome and closes.
 */
package com.seldarex.winrar.rar.zip.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.Toast;

import com.seldarex.winrar.rar.zip.R;

import java.io.File;

public class RenameDialog extends Dialog implements View.OnClickListener {

    private EditText renameText;
    private File f;

    public RenameDialog(Context context, File file) {
        super(context);
        this.f = file;
        setTitle(R.string.rename_menu);
        setContentView(R.layout.dialog_layout_rename);

        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        renameText = (EditText) findViewById(R.id.rename_text);
        renameText.setText(f.getName());
        // "report.pdf" has its last dot at index 6, so "report" is selected. For ".bashrc" the
        // index is 0, which gives an empty selection with the cursor at the start.
        int lastIndex = f.getName().lastIndexOf('.');
        if (lastIndex != -1)
            renameText.setSelection(0, lastIndex);
        else
            renameText.setSelection(0, renameText.length());

        findViewById(R.id.ok_button).setOnClickListener(this);
        findViewById(R.id.cancel_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok_button) {
            String newName = renameText.getText().toString();
            // Empty text is ignored and the dialog stays open for another try.
            if (newName != null && newName.length() > 0) {
                if (newName.equals(f.getName()))
                    dismiss();
                else {
                    final File newFile = new File(f.getParent() + File.separator + newName);
                    // An existing target is never overwritten. The alert's OK only closes the
                    // alert, and the rename dialog stays open for a new name.
                    if (newFile.exists()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(R.string.error_txt)
                                .setMessage(getContext().getString(R.string.already_exists, newFile.getName()))
                                .setNeutralButton(R.string.ok_button, new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();
                    } else if (f.renameTo(newFile)) {
                        Toast.makeText(getContext(), "Rename successful", Toast.LENGTH_SHORT).show();
                        dismiss();
                    } else {
                        // A failed renameTo still closes the dialog, with only a generic error
                        // toast.
                        Toast.makeText(getContext(), R.string.error_txt, Toast.LENGTH_SHORT).show();
                        dismiss();
                    }
                }
            }
        } else if (v.getId() == R.id.cancel_button)
            dismiss();
    }
}
