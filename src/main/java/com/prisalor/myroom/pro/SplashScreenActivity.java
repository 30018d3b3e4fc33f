/*
 * Runs the app's startup sequence as a chain of steps. A license check runs on a worker thread. A
 * prompt then offers to load the last project or a sample. Finally either the 3D exterior view
 * opens or a new project starts. Worker threads and the license callback move the sequence on by
 * posting a message code to m_handler, which runs each step on the UI thread because it is created
 * there along with the activity. The one m_progressDlg is shown before each background job and
 * dismissed by the handler step that follows it.
 */
package com.prisalor.myroom.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings.Secure;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.prisalor.myroom.pro.Viewer3D.GLExteriorActivity;

public class SplashScreenActivity extends Activity {

	private static final int CHECK_TTS = 0;
	
	private static final long SPLASHTIME = 1000L;
    // Replace this with your base-64-encoded public key from the Android Market
    private static final String BASE64_PUBLIC_KEY =
           "YOUR_BASE64_PUBLIC_KEY";

    // Generate your own 20 random bytes, and put them here.
    private static final byte[] SALT = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Set in onCreate and used by the anonymous listeners, threads and the callback class as the
     * activity; null before onCreate runs.
     */
    Activity m_context;
    
    private LicenseCheckerCallback mLicenseCheckerCallback;

    /**
     * Kept so onDestroy can release the checker; it is assigned on the licensing thread, so it is
     * still null if the activity is destroyed before that thread constructs it.
     */
    private LicenseChecker mChecker;
	
    MyApplication myApp = MyApplication.getInstance();
    
    /**
     * May be replaced by a new dialog in the load prompts and OpenGLExteriorActivity, or set to
     * null in dontAllow, hence the null checks before every dismiss.
     */
    ProgressDialog m_progressDlg;

    TextToSpeech m_tts;
    
	final String TAG = "MyRoom";

	/**
	 * Message codes: 0 starts licensing, 1 means the license was granted, 2 shows the load prompt,
	 * 3 opens the exterior view, 4 starts a new project, and any other code finishes the activity.
	 */
	private Handler m_handler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what == 0)
				LicensingThread();
			else if(msg.what == 1){
				if(m_progressDlg != null)
					m_progressDlg.dismiss();
				// A granted license chains straight on to code 2, so the load prompt follows
				// without a further post from a thread.
				sendEmptyMessage(2);
			}
			else if(msg.what == 2){
				if(m_progressDlg != null)
					m_progressDlg.dismiss();
				LoadingThread();
			}
			else if(msg.what == 3){
				if(m_progressDlg != null)
					m_progressDlg.dismiss();
				OpenGLExteriorActivity();
			}
			else if(msg.what == 4){
				// g_projectName may still hold the name found by the check in LoadingThread, so it
				// is cleared before a new project starts.
				myApp.g_projectName = null;
				new NewProject(m_context).run();
			}
			else
				finish();
		}
	};

	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        m_context = this;

        // Window features must be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        m_progressDlg = new ProgressDialog(this);

        setContentView(R.layout.splash_screen);
        
        long avail_mem = Utils.availMem(this);
        Log.d(TAG, "SplashScreen.OnCreate available memory: " + avail_mem);
        
        // Posting code 0 instead of calling LicensingThread directly lets onCreate return first,
        // so the layout is in place before the progress dialog appears.
        m_handler.sendEmptyMessage(0);
    }

    /**
     * Builds EmailContacts from the shared contact list off the UI thread, then posts code 2,
     * which dismisses this progress dialog and shows the load prompt.
     */
    protected void ContactsThread(){
    	m_progressDlg.setMessage("Please wait...");
    	m_progressDlg.show();
        final Activity activity = this;
    	Thread timerThread = new Thread(new Runnable(){
			@Override
			public void run() {
				new EmailContacts(activity, MyApplication.myContactList);
				m_handler.sendEmptyMessage(2);
			}});
			timerThread.start();
    }
    
    /**
     * Shows progress, then builds and starts the checker on a worker thread; the outcome arrives
     * later in MyLicenseCheckerCallback, which posts the next code.
     */
    private void LicensingThread(){
    	m_progressDlg.setMessage("Checking license...");
    	m_progressDlg.show();
    	Thread licensingThread = new Thread(new Runnable(){
			@Override
			public void run() {
		        String deviceId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);

		        // Construct the LicenseCheckerCallback. The library calls this when done.
		        mLicenseCheckerCallback = new MyLicenseCheckerCallback();

		        // Construct the LicenseChecker with a Policy.
		        mChecker = new LicenseChecker(
		        		m_context, new ServerManagedPolicy(m_context,
		        		        new AESObfuscator(SALT, getPackageName(), deviceId)),
		                BASE64_PUBLIC_KEY  // Your public licensing key.
		                );
		        // Only starts the check; allow, dontAllow or applicationError is called when it
		        // completes.
		        mChecker.checkAccess(mLicenseCheckerCallback);
			}});
    	licensingThread.start();
    }
    
    /**
     * Both branches build the same non-cancelable Yes/No prompt and differ only in message,
     * progress text and load call. Yes loads on a worker thread and then posts code 3. No posts
     * code 4.
     */
    protected void LoadingThread(){
    	
    	myApp.getLastProjectName(this);
    	
    	if(myApp.g_projectName != null){//the last project found - want to load it ?
    		
	        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
	        // Without this, back could close the prompt with no answer, and no message would ever
	        // be posted to continue the startup.
	        builder.setCancelable(false);
	        builder.setMessage(R.string.Do_You_Want_To_Load_Last_Project);
	        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	       			dialog.dismiss();
	       			// A fresh dialog replaces the earlier one, which code 2 has already dismissed.
	       			m_progressDlg = new ProgressDialog(m_context);
	       	        m_progressDlg.setMessage("Loading model...");
	       	        m_progressDlg.show();
	    	    	Thread timerThread = new Thread(new Runnable(){
	    				@Override
	    				public void run() {
	    					//load project here
	    					myApp.loadData(m_context);
	    			        try {
	    						// Adds a one-second pause after loading before code 3 dismisses
	    						// the dialog; an interrupt only prints the trace and still posts
	    						// code 3.
	    						Thread.sleep(1000);
	    					} catch (InterruptedException e) {
	    						e.printStackTrace();
	    					}
	    					m_handler.sendEmptyMessage(3);
	    				}});
	    					timerThread.start();
	           }
	        });
	        builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   dialog.dismiss();
	        	   m_handler.sendEmptyMessage(4);
	           }
	        });
	        AlertDialog alert = builder.create();
	        alert.show();
    	}
    	else{//no project found - want to load sample ?
	        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
	        builder.setCancelable(false);
	        builder.setMessage(R.string.Do_You_Want_To_Load_Sample);
	        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	       			dialog.dismiss();
	       			m_progressDlg = new ProgressDialog(m_context);
	       	        m_progressDlg.setMessage("Loading sample ...");
	       	        m_progressDlg.show();
	    	    	Thread timerThread = new Thread(new Runnable(){
	    				@Override
	    				public void run() {
	    					myApp.loadSample(m_context);
	    			        try {
	    						Thread.sleep(1000);
	    					} catch (InterruptedException e) {
	    						e.printStackTrace();
	    					}
	    					m_handler.sendEmptyMessage(3);
	    				}});
	    					timerThread.start();
	           }
	        });
	        builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   dialog.dismiss();
	        	   m_handler.sendEmptyMessage(4);
	           }
	        });
	        AlertDialog alert = builder.create();
	        alert.show();
    	}
    }

    /**
     * Shared texture and object data are cleared before the exterior view starts; the activation
     * dialog shown here is dismissed in onDestroy.
     */
    protected void OpenGLExteriorActivity(){

    	m_progressDlg = new ProgressDialog(this);
        m_progressDlg.setMessage("Activation...");
        m_progressDlg.show();
        
        TextureGridData textureGridData = TextureGridData.getInstance();
        textureGridData.clear();

        ExternObjectsData objectsData = ExternObjectsData.getInstance();
        objectsData.clear();
        
    	// finish only marks the activity as finishing, so startActivity still runs, and the splash
    	// leaves the back stack, so back from the exterior view does not return here.
    	finish();
        //Open OpenGL Exterior Activity
        Intent i = new Intent(m_context, GLExteriorActivity.class);
        startActivity(i);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mChecker != null) {
            mChecker.onDestroy();
        }
        if(m_progressDlg != null)
        	m_progressDlg.dismiss();
    }

    /**
     * Posts the toast to the UI thread because callers such as applicationError are not guaranteed
     * to run on it.
     */
    public void displayResult(final String result) {
		final String text = result;
 		runOnUiThread(new Runnable() {
		    public void run() {
		    	Toast.makeText(m_context, text, Toast.LENGTH_SHORT).show();
		    }
		 });
    }

    /**
     * The id is ignored; dontAllow's showDialog(0) is the caller. Buy finishes this activity and
     * opens this package's store page; quit only finishes.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // We have only one dialog.
        return new AlertDialog.Builder(this)
                .setTitle(R.string.unlicensed_dialog_title)
                .setMessage(R.string.unlicensed_dialog_body)
                .setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "http://market.android.com/details?id=" + getPackageName()));
                        finish();
                        startActivity(marketIntent);
                    }
                })
                .setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();
    }

    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        /**
         * Code 1 continues to the load prompt; nothing is posted once the activity is finishing.
         */
        public void allow(int policyReason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // Should allow user access.
            m_handler.sendEmptyMessage(1);
        }

        public void dontAllow(int policyReason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // Should not allow access: show a dialog that takes the user to Market.
            if(m_progressDlg != null){
            	m_progressDlg.dismiss();
            	m_progressDlg = null;
            }
	   	    // showDialog must run on the UI thread, and this callback is not guaranteed to run
	   	    // there.
	   	    runOnUiThread(new Runnable() {
    		    public void run() {
    		    	showDialog(0);
    		    }
    		 });
        }

        public void applicationError(int errorCode) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // The license checker library was set up or called incorrectly.
            String [] errorText = {"ERROR_INVALID_PACKAGE_NAME","ERROR_NON_MATCHING_UID","ERROR_NOT_MARKET_MANAGED"
            		,"ERROR_CHECK_IN_PROGRESS", "ERROR_INVALID_PUBLIC_KEY","ERROR_MISSING_PERMISSION"}; 
            // Codes start at 1: code 1 maps to errorText[0] and code 6 to errorText[5].
            String smth = errorText[errorCode-1];
            displayResult(smth);
            // Code 5 has no case in the handler, so it reaches the final else and finishes the
            // activity.
            m_handler.sendEmptyMessage(5);
        }
    }
}
