/*
 * Checks whether this device's IMEI is already registered on the server and, if it is not, opens a
 * sign-up dialog that asks for an e-mail address. getAuthentication first tests connectivity. It
 * then calls isExist, a blocking multipart POST whose JSON answer decides whether signUpDlg is
 * shown. Every UI step is posted through runOnUiThread, so the method works when called from a
 * worker thread. The activity and the dialog are kept in fields because the listeners and
 * Runnables created later read them.
 */
package com.prisalor.myroom.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Authentication {
    final static String TAG  = "MyRoom";
    static MyApplication myApp = MyApplication.getInstance();
    /**
     * The activity from the latest getAuthentication call. Every later toast, dialog and spinner
     * uses it, so a second call replaces the context that earlier listeners see.
     */
    Activity        m_context;
    /**
     * Non-null only while the sign-up dialog is up. Both cancel and the sign-up result dismiss it
     * and set it to null, and each checks for null first so the second of the two does nothing.
     */
    Dialog          m_dialog;
	
	public void getAuthentication(Activity context){
		// When not connected, the only outcome is the authentication-failed toast; no request is
		// sent.
		boolean nRes = myApp.isConnected(context);
		m_context = context;
		if ( nRes ){
			String myImei = myApp.getIMEI();
			try {
				// A failed request, stream read or JSON parse lands in the catch below. A
				// registered IMEI produces no visible result at all.
				boolean isExist = isExist( MyApplication.myURL, myImei );
				if ( !isExist ){
					// The dialog touches views, so it is built on the UI thread rather than the
					// calling thread.
					context.runOnUiThread(new Runnable() {
    					public void run() {
    						signUpDlg(m_context);
    					}
    				});
				}
			}catch ( Exception e ){
				Log.d(TAG, "Check isExist failed "
						+ e.toString());
				m_context.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(m_context, "Connection failed", Toast.LENGTH_SHORT).show();
					}
				});
			} 
		}else{
			context.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(m_context, R.string.authentication_has_failed, Toast.LENGTH_SHORT).show();
				}
			});
		}	
	}
	
	private  void signUpDlg( Activity context ) {
		LayoutInflater factory = LayoutInflater.from(context);
		final View dlgLayout = factory.inflate(R.layout.sign_up_layout, null);
		
		final AutoCompleteTextView txtEmail = (AutoCompleteTextView) dlgLayout.findViewById(R.id.txtEmail);
		final  InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// On the keyboard's Done action this hides the keyboard and sets the suggestion drop-down
		// height to 0, so no list stays open over the dialog.
		txtEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {        
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_DONE ){
	            	imm.hideSoftInputFromWindow(txtEmail.getWindowToken(), 0);
	            	txtEmail.setDropDownHeight(0);
	            	String s = txtEmail.getText().toString();
	            	txtEmail.setText(s);
	            	handled = true;
	            }
	            return handled;
	        }
	    });
		// emails and the list handed to EmailContacts are the same object. Whatever that
		// constructor adds is therefore read by size() just below.
		ArrayList<String> emails = MyApplication.myContactList;
		if (emails.isEmpty())
			new EmailContacts( context, MyApplication.myContactList );
		int nSize = emails.size();
		// The suggestions are copied into an array for the adapter. An empty list gives an empty
		// adapter and no suggestions.
		final String[]arr = new String[nSize];
		for ( int i = 0; i < nSize; i++ ){
			arr[i] = emails.get(i);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String> ( context,
				android.R.layout.simple_list_item_1,
				arr);
		txtEmail.setAdapter(adapter);
		
    	// The dialog is built from m_context; when reached from getAuthentication, this is the
    	// same activity as the context parameter.
    	m_dialog = new Dialog (m_context);
    	m_dialog.setCancelable(true);
    	m_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	DialogInterface.OnCancelListener onCancel = new  DialogInterface.OnCancelListener () {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (( m_dialog != null ) && ( m_dialog.isShowing() )){
					m_dialog.dismiss();
					m_dialog = null;
				}
			}
		};
		m_dialog.setContentView(dlgLayout);
		m_dialog.setOnCancelListener(onCancel);
    	m_dialog.show();
    	Button btnOK = (Button) dlgLayout.findViewById(R.id.btnOK);
    
    	btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick( View v ) {
    			// Both values are read on the UI thread before the worker starts, because the text
    			// view must not be read from another thread.
    			final String email = txtEmail.getText().toString();
    			final String myImei = myApp.getIMEI();
    			final StringBuilder error = new StringBuilder();
    			m_context.setProgressBarIndeterminateVisibility(true);
    			// signUp runs on a worker thread, so the spinner set just above shows meanwhile.
    			// The error text comes back through the StringBuilder.
    			new Thread(new Runnable() {
    				public void run() {
    			// signUp blocks this worker thread. It fills error, and the UI Runnable below
    			// reads error only after signUp has returned.
    			final boolean res = myApp.signUp( myImei, email, error );
    				m_context.runOnUiThread(new Runnable() {
    					public void run() {
    						// The user may have cancelled the dialog while signUp was running, in
    						// which case m_dialog is already null.
    						if (( m_dialog != null ) && ( m_dialog.isShowing() )){
    							m_dialog.dismiss();
    							m_dialog = null;
    						}
    						m_context.setProgressBarIndeterminateVisibility(false);
    						// On failure, the toast shows whatever text signUp appended to error,
    						// which may be empty.
    						if (res){
    	    				    Toast.makeText(m_context, R.string.signUp_has_succeeded, Toast.LENGTH_LONG).show();
    						}
    						else
    							Toast.makeText(m_context, error.toString(), Toast.LENGTH_LONG).show();
    					}
    				});
    				}
    			}).start();
    			}
    		});		
	}
	
	// Asks the server whether this IMEI is already registered
	private boolean isExist ( String url, String imei) throws Exception{
        // Each check uses a new client and sends two form fields: action=isexist and the IMEI.
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost postRequest = new HttpPost(url);
        MultipartEntity reqEntity = new MultipartEntity(
                HttpMultipartMode.BROWSER_COMPATIBLE);
        reqEntity.addPart("action", new StringBody("isexist"));
        reqEntity.addPart("imei", new StringBody(imei));
        postRequest.setEntity(reqEntity);
        HttpResponse httpResponse = httpClient.execute(postRequest);
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                httpResponse.getEntity().getContent(), "UTF-8"));
        // Only the first line of the body is parsed. It must hold a JSON object with a string
        // field named response.
        String jsonReturn = reader.readLine();
        JSONTokener jsonTokener = new JSONTokener(jsonReturn);
        JSONObject jsonObject = new JSONObject(jsonTokener);
        // A missing response field throws JSONException, which the caller reports as a connection
        // failure.
        String s = jsonObject.getString("response");
        // Any case of "yes" counts as registered; any other value returns false and leads to the
        // sign-up dialog.
        return s.equalsIgnoreCase("yes");
	}
}
