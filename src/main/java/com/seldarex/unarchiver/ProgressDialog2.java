/*
 * Shows a modal progress dialog for an archive job (compress, update, delete or extract) and links
 * the thread doing the work to the UI thread. The worker calls updateStatusInfo to report progress
 * and to learn whether the user paused or stopped the job. It also calls the blocking callbacks
 * getPassword and existsCallback, which post a dialog to the UI thread and then sleep-poll a
 * volatile field until a button handler writes the answer. taskCompleted or archiveError switches
 * the dialog to its finished state, and any dismissal makes the fragment reload its file list.
 * Errors collect in a second list dialog, created on the first error.
 */
package com.seldarex.unarchiver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seldarex.winrar.rar.zip.FileManagerFragment;
import com.seldarex.winrar.rar.zip.R;
import com.seldarex.winrar.rar.zip.SettingsActivity;
import com.seldarex.winrar.rar.zip.Utils;
import com.seldarex.winrar.rar.zip.entity.FileInfoEx;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements OnDismissListener so that every way of closing the progress dialog ends in the same
 * list reload.
 */
public class ProgressDialog2 implements OnDismissListener
{

	private ProgressBar progressBar;
	private Dialog progressDialog;
	private Dialog errorDialog;
	private TextView totalErrorTV;
	private Button okButton;
	private Button pauseButton;
	private Button cancelButton;
	private TextView fileNameTV;
	private TextView totalProgressTV;
	private FileManagerFragment fragment;

	private String title;
	/**
	 * Volatile because the click handlers write it on the UI thread while the worker reads it in
	 * updateStatusInfo.
	 */
	private volatile boolean paused;
	/**
	 * Once true it is never reset, so every later updateStatusInfo call returns 2.
	 */
	private volatile boolean stopped;
	private boolean autoClose;
	private long startTime;
	/**
	 * -1 means no answer yet; the OK button sets the spinner position plus one and the Cancel
	 * button sets 6.
	 */
	private volatile int userChoice;
	/**
	 * null means the password dialog is still open; an empty string means Cancel was pressed or no
	 * text was entered.
	 */
	private volatile String archivePassword;
	/**
	 * A name taken relative to the temp directory, opened after completion when autoClose is set.
	 */
	private String openFileName;
	private Context context;
	/**
	 * Counts every error reported, including those reported before the error dialog exists.
	 */
	private int totalErrorCount;
	private ListView currentErrorLV;
	private ArrayAdapter<String> currentErrorAdapter;
	private int operation;

	private long _range;

	Object lock = new Object();
	
	/**
	 * Set Progress Dialog for operation NEW, ADD FILES, DELETE FILES or EXTRACT
	 * @param _context
	 * @param _fragment
	 * @param _operation 0 for NEW, 1 for ADD FILES, 2 for DELETE FILES and 3 for EXTRACT
	 * @param _hidefilename true to hide the file name text
	 */
	public ProgressDialog2( Context _context, FileManagerFragment _fragment, int _operation, boolean _hidefilename )
	{
		context = _context;

		fragment = _fragment;
		
    // create the dialog
    progressDialog = new Dialog(context);

		operation = _operation;

		// An operation code not listed below leaves title null.
		switch(operation)
		{
		case P7Zip.UPDATE_OPTION_ADD: // compress
			title = "Compressing...";
			break;
			
		case P7Zip.UPDATE_OPTION_UPDATE: // add files
			title = "Updating...";
			break;
			
		case P7Zip.UPDATE_OPTION_DELETE: // delete files
			title = "Deleting...";
			break;
			
		case P7Zip.UPDATE_OPTION_EXTRACT: // extract
			title = "Extracting...";
			break;
		}
		
		// Defaults to the normal finish; setAutoClose switches taskCompleted to opening the result
		// file instead.
		autoClose = false;
    		
    progressDialog.setTitle(title);

    progressDialog.setContentView(R.layout.common_progress_layout);

    progressDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT); // set height and width
    // Not cancelable, so only the OK button or code can close the dialog.
    progressDialog.setCancelable(false); // set cancellable
    progressDialog.setCanceledOnTouchOutside(false); // set outside touch

    // Registers onDismiss, so the fragment reloads after OK, after auto-close and after an error
    // close.
    progressDialog.setOnDismissListener(this);
    
		paused = false;
		stopped = false;
		userChoice = -1;
		
		this.initUI(_hidefilename);
		
		// Taken just before showing; taskCompleted subtracts it to report the elapsed time.
		startTime = System.currentTimeMillis();
		progressDialog.show();

	}
	
	private void initUI(boolean _hidefilename)
	{
		// get progress bar control
		progressBar = (ProgressBar) progressDialog.findViewById(R.id.total_progress);
		// get file name text view
		fileNameTV = (TextView) progressDialog.findViewById(R.id.common_progress_file);
		fileNameTV.setText("Starting...");
		
		// hide file name if required
		if(_hidefilename)
			fileNameTV.setVisibility(View.GONE);
		
		// total progress
		totalProgressTV = (TextView) progressDialog.findViewById(R.id.total_progress_text);
		
		// get OK button control
		okButton = (Button) progressDialog.findViewById(R.id.dialogButtonOK);
		
		// The hint shows only when the auto-close setting is off and the "auto_close_show_hint"
		// preference is true, which is its default.
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
        progressDialog.dismiss(); // dismiss the dialog
        
        // check if setting enabled
        if( (!SettingsActivity.isAutoCloseDialogs(context)) && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_close_show_hint", true) )
        	Utils.showDialogToUser(context); // show hint
			}
		});
		
		// get pause button
		pauseButton = (Button) progressDialog.findViewById(R.id.dialogButtonPause);
		
		// Keeps the button label in step with the current paused flag.
		if(paused)
			pauseButton.setText(context.getString(R.string.continue_button)); // set continue button
		else
			pauseButton.setText(context.getString(R.string.pause_button)); // set pause button
		
		pauseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// Only the flag flips here; the worker notices it at its next updateStatusInfo
				// call, which then returns 1.
				paused = !paused;
				
				// check paused
				if(paused)
				{
					pauseButton.setText(context.getString(R.string.continue_button)); // set continue button					
        	progressDialog.setTitle(title + " (Paused)");
        	
				}
				else
				{
					pauseButton.setText(context.getString(R.string.pause_button)); // set pause button
					progressDialog.setTitle(title);					
				}
			}
		});
		
		// get cancel button
		cancelButton = (Button) progressDialog.findViewById(R.id.dialogButtonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// Disabled after one press because stopping takes effect only when the worker next
				// polls.
				cancelButton.setText("Stopping...");
				cancelButton.setEnabled(false);
				
				stopped = true;				
			}
		});
	}
	
	public void setAutoClose( boolean _flag )
	{
		autoClose = _flag;
	}
	
	/**
	 * Runs the finish on the UI thread because the worker calls this method.
	 */
	public void taskCompleted()
	{
    ((Activity) context).runOnUiThread(new Runnable()
    {
      public void run()
      {
      	pauseButton.setVisibility(View.INVISIBLE);
      	fileNameTV.setTextColor(Color.GREEN);
      	String opCompletedTime = "Operation completed successfully in - " + Utils.millisToString(System.currentTimeMillis() - startTime);
      	fileNameTV.setText( opCompletedTime );
      	progressBar.setProgress(100);
      	totalProgressTV.setText("100%");      	
      	cancelButton.setVisibility(View.GONE);
      	okButton.setVisibility(View.VISIBLE);
      	
      	// With the auto-close setting on, and outside open mode, the dialog closes and a toast
      	// carries the elapsed time instead.
      	if( (!autoClose) && SettingsActivity.isAutoCloseDialogs(context) )
      	{
      		progressDialog.dismiss();
      		Toast.makeText(context, opCompletedTime, Toast.LENGTH_LONG).show();
      	}
      	
      	if(autoClose)
      	{
      		progressDialog.dismiss();
      		
      		// Builds the result path, e.g. temp "/tmp/x" and openFileName "a.txt" give
      		// "/tmp/x/a.txt"; the separator check stops a doubled slash.
      		String temp = Utils.getTempPath(context);
      		
      		// check if ends with slash
      		if ( ! temp.endsWith(File.separator) )
      			temp = temp + File.separator;
      		
      		temp = temp + openFileName;
					
      		// An archive reopens inside the fragment; any other file goes to an external viewer
      		// through ACTION_VIEW.
      		if( new FileInfoEx(  new File(temp) ).isArchive() )
      			fragment.openContextForArchive(temp, true);
      		else
      		{
      			File file = new File(temp);

      			if (file.exists()) 
      			{
      				String extension = Utils.getMimeTypeForFile(new FileInfoEx(file));
      				
      			  if (extension == null )
      			  	extension = "*/*";     

      			  Intent intent = new Intent(Intent.ACTION_VIEW);

      			  Uri data = Uri.fromFile(file);
      			   
      			  intent.setDataAndType(data, extension);  
      			  // startActivity throws when no activity can handle the intent, so the failure
      			  // becomes a toast.
      			  try
      			  {
      			  	context.startActivity(intent);
      			  }
      			  catch(Exception e)
							{
      			  	Toast.makeText(context, "No activity found", Toast.LENGTH_SHORT).show();
      			  	e.printStackTrace();
							}
      			}
      			else
      				Toast.makeText(context, context.getString(R.string.error_txt), Toast.LENGTH_SHORT).show();
      		}
      	}
      }
    });
	}
	
	/**
	 * Shows the same finished state as success but in red; only the auto-close setting decides
	 * dismissal, and the autoClose flag is not consulted.
	 */
	public void archiveError(final String error_msg)
	{
    ((Activity) context).runOnUiThread(new Runnable()
    {
      public void run()
      {
      	pauseButton.setVisibility(View.INVISIBLE);
      	fileNameTV.setTextColor(Color.RED);
      	fileNameTV.setText(error_msg);
      	progressBar.setProgress(100);
      	totalProgressTV.setText("100%");
      	cancelButton.setVisibility(View.GONE);
      	okButton.setVisibility(View.VISIBLE);
      	
      	if( SettingsActivity.isAutoCloseDialogs(context) )
      	{
      		progressDialog.dismiss();
      		Toast.makeText(context, error_msg, Toast.LENGTH_LONG).show();
      	}
      }
    });
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) 
	{
		fragment.reloadList();
	}
	
  public void showErrorDialog( final String errText )
  {
  	// Incremented before the post, so the total shown counts every error reported up to that
  	// point.
  	totalErrorCount++;
  	
    ((Activity) context).runOnUiThread(new Runnable()
    {
      public void run()
      {
      	// The dialog is built on the first error; showTotalErrorDialog assigns errorDialog
      	// synchronously, so the next line finds it set.
      	if(errorDialog == null)
      	{
      		showTotalErrorDialog();
      	}
      	
      	// Shows it again if the user closed it; the same adapter is reused, so earlier errors stay
      	// in the list.
      	if(!errorDialog.isShowing())
      		errorDialog.show();
      	
      	// add the error to the list
        if(currentErrorLV != null && currentErrorAdapter != null)
        {
        	currentErrorAdapter.add(errText);
        	currentErrorAdapter.notifyDataSetChanged();
        	
        }
        
        // update total
        if(totalErrorTV != null)
        {
        	totalErrorTV.setText("Total Error : "+totalErrorCount);
        }
      }
    });
  }

  public void showTotalErrorDialog()
  {
  	// Builds the dialog but does not show it; a second call would replace the dialog and its
  	// adapter and drop the listed errors.
  	errorDialog = new Dialog(context);
  	errorDialog.setTitle(R.string.error_txt);
  	
    // set the custom dialog components - text, image and button
    errorDialog.setContentView(R.layout.error_dialog_layout);

    errorDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT); // set height and width
    // Cancelable, unlike the progress dialog, so the error list can be closed while the job runs
    // on.
    errorDialog.setCancelable(true); // set cancellable
    
    currentErrorLV = (ListView) errorDialog.findViewById(R.id.current_error);
    currentErrorAdapter = new ArrayAdapter<String>(context, R.layout.error_item_layout);
    currentErrorLV.setAdapter(currentErrorAdapter);
    
    totalErrorTV = (TextView) errorDialog.findViewById(R.id.total_error);
    
		Button errorCancelButton = (Button) errorDialog.findViewById(R.id.dialogButtonCancel);
    
		errorCancelButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				errorDialog.dismiss();
			}
		});
  }

	/**
	 * Blocks the worker until the user answers; synchronized so that concurrent callers on this
	 * object wait their turn.
	 */
	public synchronized String getPassword()
	{
    ((Activity) context).runOnUiThread(new Runnable()
    {
      public void run()
      {
      	showGetPasswordDialog();
      }
    });
    
    String ret = null;
    
    // wait until the user answers the password dialog
    while(true)
    {
    	// Polls every THREAD_SLEEP_TIME; an interrupt is only printed, so the wait ends on an
    	// answer alone.
    	try {
				Thread.sleep(P7Zip.THREAD_SLEEP_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	
    	if(archivePassword != null)
    	{
    		// Cancel and an empty OK both give null.
    		if(archivePassword.length() > 0)
    			ret = new String(archivePassword);
    		else
    			ret = null;
    		
    		// Cleared so the next call waits for a fresh answer and not this one.
    		archivePassword = null;
    		break;
    	}
    }
    
		return ret;
	}

	/**
	 * Posted by getPassword to the UI thread; its buttons hand the result back through
	 * archivePassword.
	 */
	public void showGetPasswordDialog()
	{
  	final Dialog dialog = new Dialog(context);
    dialog.setTitle(R.string.enter_password_txt);
    
    // set the custom dialog components - text, image and button
    dialog.setContentView(R.layout.password_dialog_layout);

    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT); // set height and width
    dialog.setCancelable(false); // set cancellable
    
    final EditText passText = (EditText) dialog.findViewById(R.id.password_text);
    CheckBox showPass = (CheckBox) dialog.findViewById(R.id.show_password);
     
    showPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				 // Checked shows the text as typed; unchecked masks it as a password.
				 if( isChecked )
					 passText.setInputType(InputType.TYPE_CLASS_TEXT);
				 else
					 passText.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
			}
		});
    
		Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
    
		dialogButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Writing the field ends the polling loop in getPassword.
				archivePassword = passText.getText().toString(); // set the password
				dialog.dismiss(); // dismiss the dialog
			}
		});
		
		Button cancelButton = (Button) dialog.findViewById(R.id.dialogButtonCancel);
    
		cancelButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				archivePassword = ""; // cancel
				dialog.dismiss();
			}
		});
		
    dialog.show();
	}

  /**
   * Returns 0 while running, 1 while paused and 2 once stopped, and stop wins over pause. The UI
   * is updated only while running, e.g. progress 42 sets the bar to 42 and the text to "42%"; a
   * null fileName keeps the name already shown.
   */
  public int updateStatusInfo(final int progress, final String fileName)
  {
  	int ret = 0; // running
  	
		// check if operation cancelled
		if( stopped )
		{
			ret = 2;
		}
		// check if operation is paused
		else if(paused)
		{
			ret = 1;
		}
  	else
  	{
	    ((Activity) context).runOnUiThread(new Runnable()
	    {
	      public void run()
	      {	      	      	
	        if(fileName != null)
	        {
	          // update file name
	        	fileNameTV.setText(fileName);
	        }
	
	        progressBar.setProgress( progress );
	        
	        totalProgressTV.setText(progress +"%");

	      }
	    });
  	}
  	
  	return ret;
  }
  
  /**
   * Each element is cast to String and reported through showErrorDialog, one UI post per error.
   */
  public void totalErrorCB(ArrayList errors)
  {  	
  	for(int i=0; i< errors.size(); i++)
  		showErrorDialog((String) errors.get(i));
  }

  /**
   * Blocks like getPassword; it returns the 1-based spinner choice or 6 for cancel, and resets the
   * field to -1 for the next file.
   */
  public int existsCallback(final String fileName)
  {
    ((Activity) context).runOnUiThread(new Runnable()
    {
      public void run()
      {
      	showFileExistsDialog(fileName);
      }
    });
    
    // wait until the user makes a choice
    while(true)
    {
    	try {
				Thread.sleep(P7Zip.THREAD_SLEEP_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	
    	if(userChoice != -1)
    		break;
    }
    
    int ret = userChoice;
    userChoice = -1;
		return ret;
  }

  public void showFileExistsDialog(final String fileName)
  {
  	// Reset before the dialog appears, so only a button press in this dialog can release
  	// existsCallback.
  	userChoice = -1; // no choice made yet
  	 
  	final Dialog dialog = new Dialog(context);
    dialog.setTitle(R.string.file_exists_txt);
    
    // set the custom dialog components - text, image and button
    dialog.setContentView(R.layout.file_exists_layout);

    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT); // set height and width
    dialog.setCancelable(false); // set cancellable
    dialog.setCanceledOnTouchOutside(false); // set outside touch

    ((TextView) dialog.findViewById(R.id.file_exists_text)).setText( String.format("%s already exists. Overwrite it?", fileName));
    
    final Spinner existsSpinner = (Spinner) dialog.findViewById(R.id.exists_choise);
    
    Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
    dialogButton.setOnClickListener(new View.OnClickListener() 
     {
	     public void onClick(View v)
	     {
	        // Plus one so that the first spinner item gives 1 and never the -1 value that means no
	        // answer.
	        userChoice = existsSpinner.getSelectedItemPosition() + 1; // set the user choice
	        dialog.dismiss(); // dismiss the dialog
	     }
    });
    
	Button cancelButton = (Button) dialog.findViewById(R.id.dialogButtonCancel);
    
	cancelButton.setOnClickListener(new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			// 6 tells the worker to cancel the whole job, not just this file.
			userChoice = 6; // cancel job
			dialog.dismiss();
		}
	});

	dialog.show();
  }

	/**
	 * Read only by taskCompleted in auto-close mode, which appends it to the temp directory path.
	 */
	public void setOpenFileName(String openFileName) 
	{
		this.openFileName = openFileName;
	}
}
