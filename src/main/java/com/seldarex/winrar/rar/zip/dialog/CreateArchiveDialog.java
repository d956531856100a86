/*
 * Collects archive settings from a form and turns them into 7-Zip command-line switches, then
 * starts compression of the chosen files into the destination folder. Picking an archive type in
 * the type spinner drives changeByArchiveType, which rewrites the file extension and enables,
 * disables or refills the other controls. getArcCreateOptions later reads only the controls left
 * enabled, so the enabled state set by the type handler decides which switches are emitted. A
 * second dialog for a custom volume size adds its value to the split-size list and selects it.
 */
package com.seldarex.winrar.rar.zip.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.seldarex.unarchiver.P7Zip;
import com.seldarex.winrar.rar.zip.FileManagerFragment;
import com.seldarex.winrar.rar.zip.R;
import com.seldarex.winrar.rar.zip.adapter.SimpleArcAdapter;
import com.seldarex.winrar.rar.zip.entity.FileInfoEx;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CreateArchiveDialog extends Dialog
		implements AdapterView.OnItemSelectedListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Custom volume-size dialog, built anew each time split-size position 5 is picked; volSize and
	 * volMet point at its views and are null until the first time it is shown.
	 */
	Dialog volumeDialog;
	private Button okButton, cancelButton;
	private EditText archiveName, archivePassword, volSize;
	private Spinner archiveType, archiveCompressLevel, archiveEncryptMethod, archiveSplitSize;
	private SimpleArcAdapter arcTypeAdapter, arcCompressLevelAdapter, arcEncryptMethodAdapter, arcSplitSizeAdapter;
	private CheckBox createSolid, enablePassword;
	private Spinner volMet;
	/**
	 * Folder that receives the archive; it is also passed as the 7-Zip output and working
	 * directory.
	 */
	private File dest;
	/**
	 * Default base name used until the user types one; setArcName replaces it with the field text
	 * once that text is non-empty.
	 */
	private String arcName;
	/**
	 * Absolute paths of the selected entries, handed to compressArchive in the same order as the
	 * input list.
	 */
	private String[] fList;
	private Context context;
	private FileManagerFragment fragment;

	/**
	 * Example of the default name: a single entry "notes.txt" gives "notes.7z"; several entries
	 * inside folder "docs" give "docs.7z".
	 */
	public CreateArchiveDialog(Context context, FileManagerFragment fragment, File destination, List<FileInfoEx> fexList) {
		super(context);

		this.context = context;
		this.fragment = fragment;
		this.dest = destination;

		if (fexList.size() == 1) {
			arcName = fexList.get(0).getNameWithoutExt() + ".7z";
		} else {
			arcName = dest.getName() + ".7z";
		}

		this.fList = new String[fexList.size()];
		for (int i = 0; i < fexList.size(); i++) {
			fList[i] = fexList.get(i).file.getAbsolutePath();
		}

		this.setTitle("Select archive options");

		this.setContentView(R.layout.dialog_create_archive);
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// Back presses do not close the form, so only the OK and Cancel buttons end it.
		this.setCancelable(false);

		okButton = (Button) findViewById(R.id.dialogButtonOK);
		okButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.dialogButtonCancel);
		cancelButton.setOnClickListener(this);

		archiveName = (EditText) findViewById(R.id.archive_name);

		archivePassword = (EditText) findViewById(R.id.arc_password);
		// The password field and encryption method stay disabled until the password checkbox is
		// ticked, through onCheckedChanged.
		archivePassword.setEnabled(false);

		archiveType = (Spinner) findViewById(R.id.archive_type);
		arcTypeAdapter = new SimpleArcAdapter(context);
		archiveType.setAdapter(arcTypeAdapter);
		archiveType.setOnItemSelectedListener(this);

		createSolid = (CheckBox) findViewById(R.id.create_solid);

		enablePassword = (CheckBox) findViewById(R.id.enable_password);
		enablePassword.setOnCheckedChangeListener(this);

		archiveCompressLevel = (Spinner) findViewById(R.id.compress_level);
		arcCompressLevelAdapter = new SimpleArcAdapter(context);
		archiveCompressLevel.setAdapter(arcCompressLevelAdapter);
		archiveCompressLevel.setOnItemSelectedListener(this);

		archiveEncryptMethod = (Spinner) findViewById(R.id.encrypt_method);
		arcEncryptMethodAdapter = new SimpleArcAdapter(context);
		archiveEncryptMethod.setAdapter(arcEncryptMethodAdapter);
		archiveEncryptMethod.setOnItemSelectedListener(this);
		archiveEncryptMethod.setEnabled(false);

		archiveSplitSize = (Spinner) findViewById(R.id.split_size);
		arcSplitSizeAdapter = new SimpleArcAdapter(context);
		archiveSplitSize.setAdapter(arcSplitSizeAdapter);
		arcSplitSizeAdapter.addAll(R.array.create_archive_split_size);
		archiveSplitSize.setOnItemSelectedListener(this);

		// GZip, BZip2 and XZ compress only one stream, so they are offered only when a single
		// entry is selected; the order here must match the ext and typeSwitches tables.
		if (fexList.size() == 1) {
			arcTypeAdapter.clear();
			arcTypeAdapter.addAll(new String[] { "7z", "Zip", "Tar", "GZip", "BZip2", "XZ" });
		} else {
			arcTypeAdapter.clear();
			arcTypeAdapter.addAll(new String[] { "7z", "Zip", "Tar" });
		}
		
		// Sets up the controls and the name extension for type 0 (7z) before any user selection.
		changeByArchiveType(0);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		switch (parent.getId()) {
		case R.id.archive_type:
			changeByArchiveType(position);
			break;

		case R.id.split_size:
			// Position 5 of the split-size list opens the custom volume-size dialog;
			// getArcCreateOptions also skips it when building the -v switch.
			if (position == 5) {
				showOtherSplitSizeDialog();
			}
			break;
		}
	}

	private void showOtherSplitSizeDialog() {
		this.volumeDialog = new Dialog(context);

		this.volumeDialog.setTitle("Select volume size");

		this.volumeDialog.setContentView(R.layout.dialog_volume_select);
		this.volumeDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		this.volumeDialog.setCancelable(false);

		this.volSize = (EditText) volumeDialog.findViewById(R.id.volume_size);

		this.volMet = (Spinner) volumeDialog.findViewById(R.id.volume_met);
		// Index 2 is the unit that the OK handler maps to "MB" through its B/KB/MB/GB table.
		this.volMet.setSelection(2);

		Button bt = (Button) this.volumeDialog.findViewById(R.id.ok_button);
		bt.setOnClickListener(this);

		Button cl = (Button) this.volumeDialog.findViewById(R.id.cancel_button);
		cl.setOnClickListener(this);

		this.volumeDialog.show();
	}

	/**
	 * Indices follow the type list built in the constructor: 0 7z, 1 Zip, 2 Tar, 3 GZip, 4 BZip2,
	 * 5 XZ. Disabling a control here also drops its switch, because getArcCreateOptions checks
	 * isEnabled.
	 */
	private void changeByArchiveType(int position) {
		setArcName(position);
		
		switch (position) {
		case 0:
			createSolid.setEnabled(true);

			enablePassword.setEnabled(true);

			archiveCompressLevel.setEnabled(true);
			// Each type that allows a level refills this list with its own labels, whose positions
			// must line up with the matching -mx table in getArcCreateOptions.
			arcCompressLevelAdapter.clear();
			arcCompressLevelAdapter.addAll(new String[] { "Store (No Compression)", "Fastest", "Fast", "Normal",
					"Maximum", "Ultra" });
			archiveCompressLevel.setSelection(2);

			arcEncryptMethodAdapter.clear();
			arcEncryptMethodAdapter.addAll(new String[] { "Data (AES-256)", "Data & Filenames (AES-256)" });

			archiveSplitSize.setEnabled(true);
			break;

		case 1:
			createSolid.setEnabled(false);

			enablePassword.setEnabled(true);

			archiveCompressLevel.setEnabled(true);
			arcCompressLevelAdapter.clear();
			arcCompressLevelAdapter.addAll(new String[] { "Store (No Compression)", "Fastest", "Fast", "Normal",
					"Maximum", "Ultra" });
			archiveCompressLevel.setSelection(3);

			arcEncryptMethodAdapter.clear();
			arcEncryptMethodAdapter.addAll(new String[] { "Data (ZipCrypto)", "Data (AES-256)" });

			archiveSplitSize.setEnabled(true);
			break;

		case 2:
			createSolid.setEnabled(false);

			// Unchecking fires onCheckedChanged, which also disables the password field and method
			// spinner.
			enablePassword.setChecked(false);
			enablePassword.setEnabled(false);

			// The level list is not refilled here; Tar adds no -mx switch, because the spinner is
			// disabled.
			archiveCompressLevel.setEnabled(false);

			archiveEncryptMethod.setEnabled(false);

			archivePassword.setEnabled(false);

			archiveSplitSize.setEnabled(true);
			break;

		case 3:
			enablePassword.setChecked(false);
			enablePassword.setEnabled(false);

			createSolid.setEnabled(false);

			archiveCompressLevel.setEnabled(true);
			arcCompressLevelAdapter.clear();
			arcCompressLevelAdapter.addAll(new String[] { "Fastest", "Normal", "Maximum", "Ultra" });
			archiveCompressLevel.setSelection(1);

			archiveEncryptMethod.setEnabled(false);

			archivePassword.setEnabled(false);

			archiveSplitSize.setEnabled(true);
			break;

		case 4:
			enablePassword.setChecked(false);
			enablePassword.setEnabled(false);

			createSolid.setEnabled(false);

			archiveCompressLevel.setEnabled(true);
			arcCompressLevelAdapter.clear();
			arcCompressLevelAdapter.addAll(new String[] { "Fastest", "Fast", "Normal", "Maximum", "Ultra" });
			archiveCompressLevel.setSelection(2);

			archiveEncryptMethod.setEnabled(false);

			archivePassword.setEnabled(false);

			archiveSplitSize.setEnabled(true);
			break;

		case 5:
			enablePassword.setChecked(false);
			enablePassword.setEnabled(false);

			createSolid.setEnabled(false);

			archiveCompressLevel.setEnabled(true);
			arcCompressLevelAdapter.clear();
			arcCompressLevelAdapter.addAll(new String[] { "Fastest", "Fast", "Normal", "Maximum", "Ultra" });
			archiveCompressLevel.setSelection(1);

			archiveEncryptMethod.setEnabled(false);

			archivePassword.setEnabled(false);

			archiveSplitSize.setEnabled(true);
			break;
		}
	}
	
	/**
	 * Strips everything from the last dot and appends the extension for the type index. Example:
	 * "photos.zip" with type 0 becomes "photos.7z"; "a.tar.gz" with type 3 becomes "a.tar.gz"
	 * again, since only ".gz" is stripped.
	 */
	private void setArcName(int type) {
		String dispName;
		String[] ext;
		
		if (archiveName.getText().toString().length() > 0) {
			this.arcName = archiveName.getText().toString();
		}
		
		int ind = this.arcName.lastIndexOf('.');
		if (ind != -1) {
			dispName = arcName.substring(0, ind);
		} else {
			dispName = arcName;
		}
		ext = new String[] { ".7z", ".zip", ".tar", ".gz", ".bz2", ".xz" };
		
		archiveName.setText(dispName + ext[type]);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	/**
	 * Builds the switch list in a fixed order: output and working dir, type, solid, password and
	 * encryption, level, volume size.
	 */
	public String[] getArcCreateOptions() {
		ArrayList<String> options = new ArrayList<>();
		//output dir
		options.add("-o" + dest.getAbsolutePath());
		//working dir
		options.add("-w" + dest.getAbsolutePath());
		//type
		String[] typeSwitches = new String[] { "-t7z", "-tzip", "-ttar", "-tgzip", "-tbzip2", "-txz"};
		// The typeSwitches table is indexed by the type spinner position, so its order must match
		// the type list and the ext table.
		options.add(typeSwitches[archiveType.getSelectedItemPosition()]);
		//solid mode
		if (createSolid.isEnabled() && createSolid.isChecked()) {
			options.add("-ms=on");
		} else if (createSolid.isEnabled()) {
			options.add("-ms=off");
		}
		//password
		if (enablePassword.isEnabled() && enablePassword.isChecked()) {
			// An empty password adds no -p switch, so the archive is created unencrypted even with
			// the box ticked.
			if (archivePassword.isEnabled() && archivePassword.getText().toString().length() > 0) {
				options.add("-p" + archivePassword.getText().toString());
				if (archiveType.getSelectedItemPosition() == 0) {
					// For 7z, method 1 ("Data & Filenames") also turns on header encryption;
					// method 0 encrypts data only and needs no extra switch.
					if (archiveEncryptMethod.getSelectedItemPosition() == 1) {
						options.add("-mhe=on");
					}
				} else if (archiveType.getSelectedItemPosition() == 1) {
					if (archiveEncryptMethod.getSelectedItemPosition() == 0) {
						options.add("-mem=ZipCrypto");
					} else if (archiveEncryptMethod.getSelectedItemPosition() == 1) {
						options.add("-mem=AES256");
					}
				}
			}
		}
		//compress level
		if (archiveCompressLevel.isEnabled()) {
			// Example: 7z with "Normal" at position 3 gives "-mx5"; GZip with "Normal" at position
			// 1 gives "-mx5" from its shorter table.
			int pos = archiveType.getSelectedItemPosition();
			if (pos == 0 || pos == 1) {
				String[] sw = new String[] {"-mx0", "-mx1", "-mx3", "-mx5", "-mx7", "-mx9"};
				options.add(sw[archiveCompressLevel.getSelectedItemPosition()]);
			} else if (pos == 3) {
				String[] sw = new String[] {"-mx1", "-mx5", "-mx7", "-mx9"};
				options.add(sw[archiveCompressLevel.getSelectedItemPosition()]);
			} else if (pos == 4 || pos == 5) {
				String[] sw = new String[] {"-mx1", "-mx3", "-mx5", "-mx7", "-mx9"};
				options.add(sw[archiveCompressLevel.getSelectedItemPosition()]);
			}
		}
		
		//split size
		if (archiveSplitSize.isEnabled()) {
			int pos = archiveSplitSize.getSelectedItemPosition();
			// Position 0 and position 5 add no volume switch. Example: item "10MB" is lowercased
			// to "10mb", and dropping the last character gives "-v10m".
			if (pos != 0 && pos != 5) {
				String selVol = arcSplitSizeAdapter.getItem(pos);
				selVol = selVol.toLowerCase();
				options.add("-v" + selVol.substring(0, selVol.length()-1));
			}
		}
		
		
		String[] ret = new String[options.size()];
		return options.toArray(ret);
	}
	
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialogButtonOK:
			String[] switches = getArcCreateOptions();
			
			try {
				// The archive path uses the name field as it stands, so any text the user typed
				// replaces the computed name.
				P7Zip temp = new P7Zip(context, fragment, dest.getAbsolutePath() + File.separator + archiveName.getText().toString());
				temp.compressArchive(fList, switches);
				
			} catch (IOException e) {
				// A failed start is only logged; the form is still dismissed below.
				e.printStackTrace();
			}
			
			dismiss();
			break;

		case R.id.dialogButtonCancel:
			dismiss();
			break;

		// OK button of the volume dialog, which shares this listener with the main form.
		case R.id.ok_button:
			if (volumeDialog != null && volSize != null && volMet != null) {
				if (volSize.getText().toString().length() <= 0) {
					// Empty size text leaves the volume dialog open, since the break skips its
					// dismiss.
					break;
				}
				String[] volItemMet = new String[] { "B", "KB", "MB", "GB" };
				// Example: "700" with unit index 1 gives "700KB", which becomes "-v700k" in
				// getArcCreateOptions.
				String volItem = volSize.getText().toString() + volItemMet[volMet.getSelectedItemPosition()];
				// An entry that is already in the list is reused instead of added twice; after an
				// add the position is looked up again to select it.
				int pos = arcSplitSizeAdapter.hasItem(volItem);
				if (pos == -1) {
					arcSplitSizeAdapter.add(volItem);
					pos = arcSplitSizeAdapter.hasItem(volItem);
				}
				if (pos != -1) {
					archiveSplitSize.setSelection(pos);
				}
			} else {
				//select default of split size
				archiveSplitSize.setSelection(0);
			}

			volumeDialog.dismiss();
			break;

		case R.id.cancel_button:
			if (volumeDialog != null) {
				volumeDialog.dismiss();
				// Resets the split size to position 0 so position 5 does not stay selected and add
				// no volume.
				archiveSplitSize.setSelection(0);
			}
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton parent, boolean checked) {
		// Only enablePassword registers this listener, so it reads that checkbox and ignores the
		// parameter.
		if (enablePassword.isChecked()) {
			archivePassword.setEnabled(true);
			archiveEncryptMethod.setEnabled(true);
		} else {
			archivePassword.setEnabled(false);
			archiveEncryptMethod.setEnabled(false);
		}
	}
}
