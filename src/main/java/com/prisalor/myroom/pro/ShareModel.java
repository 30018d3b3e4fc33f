/*
 * Drives the share flow as a chain of numbered messages on one Handler. Each step does its UI work
 * on the handler's thread, hands slow work to a new thread, and that thread posts the next step
 * number. Construction starts at step 1, which asks for a project name if none is set; step 2
 * saves the model, step 3 checks connectivity and whether the user exists, and step 4 opens
 * ShareActivity for a result. If the user does not exist, a sign-up dialog takes over and posts
 * step 4 after a successful sign-up.
 */
package com.prisalor.myroom.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ShareModel  {

	/**
	 * Holds the sign-up dialog while it is open; it is reset to null when the dialog is dismissed,
	 * whether by cancel or after sign-up.
	 */
	Dialog m_dialog;
	
	MyApplication myApp = MyApplication.getInstance();

	String TAG = "MyRoom";
	private Activity m_context;
	private ProgressDialog m_progressDlg;

	
	public ShareModel(Activity context) {
		m_context = context;
		
		// m_handler is already set here, because field initializers run before the constructor
		// body even though the field is declared below.
		m_handler.sendEmptyMessage(1);
	}
	
	/**
	 * Created without a Looper, so it binds to the Looper of the thread that constructs
	 * ShareModel; that thread must have one, and every case runs on it.
	 */
	private Handler m_handler = new Handler() {
		public void handleMessage(Message msg) {
			// Each step first dismisses the previous step's progress dialog, so only the current
			// step's dialog is shown.
			if (m_progressDlg != null && m_progressDlg.isShowing())
				m_progressDlg.dismiss();
			
			switch (msg.what) {
			// Fetches contacts into the shared list on a worker thread only when the list is
			// empty, then goes on to step 1 in either case.
			case 0:
				// Check if we need to fetch contacts
				if (!MyApplication.myContactList.isEmpty()) {
					sendEmptyMessage(1);
					break;
				}
				
				m_progressDlg = ProgressDialog.show(m_context, "", "Fetching contacts...");
				
				new Thread(new Runnable() {
					public void run() {
						new EmailContacts(m_context, MyApplication.myContactList);
						sendEmptyMessage(1);
					}
				}).start();

				break;
			case 1:
				// Cancelling the name dialog does nothing further, so the chain stops there and no
				// save happens.
				if (myApp.g_projectName == null) {
					// Open dialog to enter new Name
					LayoutInflater factory = LayoutInflater.from(m_context);  
					final View textEntryView =  factory.inflate(R.layout.project_name_dlg, null);		   
				  
					final EditText editText  = (EditText) textEntryView.findViewById(R.id.project_name_edit);
					AlertDialog.Builder alert_dialog = new AlertDialog.Builder(m_context);
					alert_dialog.setView(textEntryView);
		   
					alert_dialog.setMessage(R.string.SaveProject);
					alert_dialog.setCancelable(true);
					// Set confirm button
					alert_dialog.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){

							// Any text, including an empty string, becomes the project name.
							String name = editText.getText().toString();
						
						    // Save current File
						    myApp.g_projectName = name;
						    sendEmptyMessage(2);
						}
					});

					// Set cancel listener
					alert_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface arg0) {
							
						}
					});
					alert_dialog.show();
				} else {
					sendEmptyMessage(2);
				}
				break;
				
			case 2:
				m_progressDlg = ProgressDialog.show(m_context, "", "Saving model...");
				new Thread(new Runnable() {
					public void run() {
					// Save current File
					myApp.SaveData(m_context);
					sendEmptyMessage(3);
					}
				}).start();
				break;
				
			case 3:
				// This dialog stays up until authentication or the sign-up flow dismisses it.
				m_progressDlg = ProgressDialog.show(m_context, "", "Authentication...");
				new Thread(new Runnable() {
					public void run() {
						authentication(m_context);
					}
				}).start();

				break;
			case 4:
				Intent intent = new Intent(m_context, ShareActivity.class);
				// The caller's onActivityResult gets the email chosen in ShareActivity.
				m_context.startActivityForResult(intent, MyApplication.SHARE_ACTIVITY);
				break;
			}
		}
	};

	/**
	 * Runs on a worker thread, so each Toast and the sign-up dialog go through runOnUiThread. If
	 * there is no connection, or isUserExist throws any exception, a Toast is shown and the chain
	 * ends.
	 */
	private void authentication(Activity context) {
		// Check connection
		boolean connected = myApp.isConnected(context);
		
		if (connected) {
			try {
				boolean isExist = myApp.isUserExist();
				
				if (isExist) {
					if (m_progressDlg != null)
						m_progressDlg.dismiss();
					m_handler.sendEmptyMessage(4);
				} else {
					// The progress dialog stays up behind the sign-up dialog until that dialog is
					// cancelled or sign-up finishes.
					m_context.runOnUiThread(new Runnable() {
						public void run() {
							signUpDlg(m_context);
						}
					});
				}
			} catch (Exception e) {
				if (m_progressDlg != null)
					m_progressDlg.dismiss();
				
				Log.d(TAG, "Check isExist failed " + e.toString());
				m_context.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(m_context, "Connection failed", Toast.LENGTH_SHORT).show();
					}
				});
			}

		} else {
			if (m_progressDlg != null)
				m_progressDlg.dismiss();
			m_context.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(m_context, R.string.authentication_has_failed, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	private void signUpDlg(Activity context) {
		
		LayoutInflater factory = LayoutInflater.from(context);  
		View signUpLayout =  factory.inflate(R.layout.sign_up_layout, null);		   
		
		final AutoCompleteTextView txtEmail = (AutoCompleteTextView)signUpLayout.findViewById(R.id.txtEmail);
		final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		txtEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					imm.hideSoftInputFromWindow(txtEmail.getWindowToken(), 0);
					txtEmail.setDropDownHeight(0);
					String text =  txtEmail.getText().toString();
					txtEmail.setText(text);
					result = true;
				}
				
				return (result);
			}
		});
		
		// Suggestions come from a snapshot of the shared contact list taken when the dialog opens.
		ArrayList<String> emails = MyApplication.myContactList;

		int nSize = emails.size();
		String stringsArr[] = new String[nSize];
		for (int i=0; i < nSize; i++) {
			stringsArr[i] = emails.get(i);
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1, stringsArr);
		txtEmail.setAdapter(adapter);
	
		m_dialog = new Dialog(m_context);
		m_dialog.setCancelable(true);
		m_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_dialog.setContentView(signUpLayout);
		// Cancelling closes both the sign-up dialog and the progress dialog, which ends the chain.
		m_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (m_dialog != null && m_dialog.isShowing()) {
					m_dialog.dismiss();
					m_dialog = null;
				}
				if (m_progressDlg != null)
					m_progressDlg.dismiss();
			}
		});
		m_dialog.show();

		Button btnOK = (Button)signUpLayout.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				final String email = txtEmail.getText().toString();
					
				final String myImei = myApp.getIMEI();
				// signUp receives this builder, and its text is shown as the Toast when sign-up
				// fails.
				final StringBuilder error = new StringBuilder();
				m_context.setProgressBarIndeterminateVisibility(true);
				// signUp runs on a worker thread, so the UI stays responsive until it returns.
				new Thread(new Runnable() {
					public void run() {
				final boolean res = myApp.signUp(myImei, email, error);

				m_context.runOnUiThread(new Runnable() {
										
					public void run() {
						if (m_dialog != null && m_dialog.isShowing()) {
							m_dialog.dismiss();
							m_dialog = null;
						}
						m_context.setProgressBarIndeterminateVisibility(false);
				        if (res) {
				        	int resId = R.string.signUp_has_succeeded;
				        	
						    Toast.makeText(m_context, resId, Toast.LENGTH_LONG).show();
				        } else {
			        	    Toast.makeText(m_context, error.toString(), Toast.LENGTH_LONG).show();
				        }
					}
				});
				
				// Runs on the worker thread right after posting the UI update, without waiting for
				// that Runnable to run.
				if (m_progressDlg != null)
					m_progressDlg.dismiss();
				
				// if user was signed up, open the share screen
		        if (res) {
		        	// Step 4 is posted only on success; on failure the error Toast ends the flow.
		        	m_handler.sendEmptyMessage(4);
		        }
					}
				}).start();
			}
		});	
		
	}

	/**
	 * Only dismisses a showing progress dialog; worker threads already started keep running and
	 * can still post later steps.
	 */
	public void onPause () {
		Log.d("ShareModel", "onPause");
		if (m_progressDlg != null && m_progressDlg.isShowing())
			m_progressDlg.dismiss();
	}
}
