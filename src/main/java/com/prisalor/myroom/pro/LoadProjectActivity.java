/*
 * Lists saved projects in two tabs, local folders (m_iTab 0) and server projects (m_iTab 1), and
 * loads or deletes the chosen one. populateProjects() clears the selection and refills the shared
 * ListView for the current tab. The remote list is fetched on a worker thread into sb, parsed by
 * handlerSelectRemoteProject into the static m_remoteProjects, and reused while m_once is 1.
 * Loading, downloading and deleting run on worker threads behind a ProgressDialog, and Handlers
 * created on the main thread bring the results back to the UI. onPause() stores m_once and m_iTab
 * in the launching Intent so that onResume() can restore the tab.
 */
package com.prisalor.myroom.pro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoadProjectActivity extends Activity implements View.OnClickListener {

	static final String TAG = "ProjectList";
	LoadProjectAdapter m_adapter;
	String m_projectName, m_owner, m_url, m_permissionId;
	/**
	 * m_once becomes 1 once the remote list has been fetched and parsed, so tab switches reuse
	 * m_remoteProjects; a delete resets it to 0 to force a refetch.
	 */
	int m_iTab, m_once; // 0 - local; 1 - remote
	ProgressDialog m_progressDialog;
	Activity m_context;
	Button tab1, tab2;
	/**
	 * Static, so the fetched list outlives this activity instance and is shared across instances.
	 */
	static Vector<ProjectListItem> m_remoteProjects = new Vector<ProjectListItem>();
	MyApplication myApp;
	private TextToSpeech tts;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		Log.d(TAG, "onCreate");

		setContentView(R.layout.project_list);
		
		m_once = 0;
		m_iTab = 0;
		
	    myApp = MyApplication.getInstance();

		m_context = this;

		// make tabs
	 	tab1 = (Button)findViewById(R.id.tab1);
	 	tab2 = (Button)findViewById(R.id.tab2);
	 	

		tab1.setOnClickListener(this);
		tab2.setOnClickListener(this);
		// The local tab starts selected, so its button is disabled; populateProjects() keeps this
		// pairing for each tab.
		tab1.setEnabled(false);
		tab2.setEnabled(true);

		
		populateProjects();
		
		Button btnLoad = (Button)findViewById(R.id.btnOK);
		btnLoad.setOnClickListener(this);

		Button btnDelete = (Button)findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(this);
		
	}

	
	 @Override
	 public void onClick(View v) {
		ListView listView = (ListView) findViewById(R.id.listView);
		 // Every click first empties the list, including Load and Delete; the tab and button
		 // branches then refill it.
		 listView.setAdapter(null);
		 
		    switch (v.getId()) {
		      case R.id.tab1:
		        m_iTab = 0;
		        populateProjects();
		        break;
		      case R.id.tab2:
		    	m_iTab = 1;
		        populateProjects();
		        break;
		      case R.id.btnOK:
		    	onBtnOK();  
		    	break;
		      case R.id.btnDelete:
		    	onBtnDelete();
		        break;
		      default:
		        break;
		    }		
	}
	 
	 private void onBtnDelete() {
			
			// On the remote tab the selection lives in the adapter, so it is read back here; on
			// the local tab the item click listener has already set m_projectName.
			if (m_iTab == 1)
			{
				if (m_adapter != null)
				{
					m_projectName = m_adapter.getProjectName();
					m_owner = m_adapter.getOwner();
					m_url = m_adapter.getUrl();
					m_permissionId = m_adapter.getPermissionId();
				}
			}
			
			if (m_projectName != null)
			{
				if (m_iTab == 0)
				{
					// A local project is its folder under MyRoomDir, removed together with
					// everything inside it.
					String path = myApp.MyRoomDir(this) + "/" + m_projectName;
		        	
					File dir = new File(path);
		            
		            
		            final boolean bOk = Utils.DeleteRecursive(dir);
		            
		            final String s = bOk ? (m_projectName + " has deleted successfully") : "deleting has failed";
		            
		            // The toast is posted to the main thread's queue, so it appears after
		            // populateProjects() has refilled the list.
		            Handler mHandler = new Handler();
		                  
		            mHandler.post(new Runnable() {
		                  @Override
		                  public void run() {
		                        Toast.makeText(m_context, s, Toast.LENGTH_SHORT).show();
		                  }
		            });
		            
		            populateProjects();
					
				}
				else  // delete from the server
				{
					deletePermission();
				}
			}
			else
				populateProjects();
	}
	 
	private void deletePermission()
	{
	    m_progressDialog = ProgressDialog.show(this, "Please wait", "Deleting...");

	    new Thread(new Runnable() {
		    @Override
		    public void run() {
		    	
		    	// Runs off the main thread; the result travels back as msg.what, 1 for success and
		    	// 0 for failure.
		    	boolean res = myApp.deletePermission(m_permissionId);

		    	Message msg = new Message();
		    	if (res)
		    		msg.what = 1;
		    	else
		    		msg.what = 0;
		    	
		    	handlerDeletePermission.sendMessage(msg);
		    }
		}).start();
	}
	
	private Handler handlerDeletePermission = new Handler() {
	    @Override
	    public void handleMessage(Message msg)
	    {
	    	try
	    	{
	    		// If the dialog was already dismissed in onPause(), m_progressDialog is null.
	    		if (m_progressDialog != null && m_progressDialog.isShowing())
	    			m_progressDialog.dismiss();
	    		
	    		String txt;
	    		if (msg.what == 1)
	    			txt = "Deleting succeeded";
	    		else
	    			txt = "Deleting failed";
	    		
	    		Toast.makeText(m_context, txt, Toast.LENGTH_SHORT).show();

	    		// Clearing m_once makes populateProjects() fetch the server list again, so the
	    		// deleted entry disappears.
	    		m_once = 0;
				populateProjects();
	    	}
	    	catch (Exception  e)
	    	{}
	    }
	};	
	 
	 private void populateProjects() {
			switch (m_iTab)
			{
				case 0:
				{
					// The selection is cleared on every refresh, so on the local tab Load or
					// Delete needs a fresh pick.
					m_projectName = null;
					m_owner = null;
					m_url = null;
					tab1.setEnabled(false);
					tab2.setEnabled(true);
					String[] values = selectLocalProject();
					populateLocalListView(values);
					break;
				}
				
				case 1:
				{
					m_projectName = null;
					m_owner = null;
					m_url = null;
					tab1.setEnabled(true);
					tab2.setEnabled(false);
					selectRemoteProject();
					break;
				}
			}
	}
	
	 private String[] selectLocalProject() 
	 {
   		// Names come back in the order that the item click listener later relies on when it maps a
   		// position to a name.
   		Vector<String> projects = myApp.getLocalProjectNames(this);
   		
   		int N = projects.size();
   	    String[] values = new String[N];
   		 
   		 for (int i=0; i<N; ++i)
   		 {
   			values[i] = projects.get(i);
   		 }
   		 
   		 return values;
	}

	private void selectRemoteProject()
	{
		if (m_once == 0)
		{
			(new Thread(new Runnable() {
			    @Override
			    public void run() {

			    	// Shown through runOnUiThread because this code runs on the worker; that post
			    	// reaches the main queue before the handler message sent below, so the dialog
			    	// exists before it is dismissed.
			    	m_context.runOnUiThread(new Runnable() {
						   public void run() {
								m_progressDialog = ProgressDialog.show(m_context, "", m_context.getString(R.string.ConnectionToServer));
						   } });
			 		
					Authentication auth = new Authentication();
				    auth.getAuthentication(m_context);
		    	
			    	// On success the server's JSON text is left in sb for the handler to parse; -1
			    	// signals no connection or a failed fetch. An earlier reply is dropped first.
			    	sb.setLength(0);
			    	if (myApp.isConnected(m_context) && myApp.getProjectNamesFromServer(sb))
			    		handlerSelectRemoteProject.sendEmptyMessage(0);
			    	else
			    		handlerSelectRemoteProject.sendEmptyMessage(-1);	
			    }
			}
			)).start();
		}
		else
		{
			populateRemoteListView();
		}
	}
	
	private StringBuilder sb = new StringBuilder(); 
	private Handler handlerSelectRemoteProject = new Handler() {
	    @Override
	    public void handleMessage(Message msg)
	    {
	        // handleMessage already runs on the main thread, so this runnable runs at once.
	        m_context.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	        		if ((m_progressDialog != null) && m_progressDialog.isShowing())
	    			{
	    				m_progressDialog.dismiss();
	    				m_progressDialog = null;
	    			}
	    	
	            }
	        });
	        
		    if (msg.what == 0)
		    {
		    	// The old list is cleared before parsing; a JSONException from bad JSON or a
		    	// missing key stops parsing, leaves m_once at 0 and shows no list, so the next
		    	// visit fetches again.
		    	m_remoteProjects.clear();
		    	
		    	// Expects a JSON array of objects, each with the string fields project_name,
		    	// owner, url and permission_id.
		    	String str = sb.toString();
		
		        try {
		            // Create a JSON JSONTokener from the input string
		            JSONTokener tokener = new JSONTokener(str);
		
		            // Create a JSONArray from the JSONTokener
		            JSONArray jsonArray = new JSONArray(tokener);
		            
		            int N = jsonArray.length();
		            for (int i=0; i<N; i++)
		            {
		            	JSONObject o = jsonArray.getJSONObject(i);
		    			String project_name = o.getString("project_name");
		    			String owner = o.getString("owner");
		    			String url = o.getString("url");
		    			String permission_id = o.getString("permission_id");
		    			
		    			ProjectListItem item = new ProjectListItem(project_name, owner, url, permission_id);
		    			m_remoteProjects.add(item);
		            }
		            
					populateRemoteListView();
					m_once = 1;
		        } catch (JSONException e)
	            {
	                 e.printStackTrace();
	            }
		    }
		    else
		    {
		    	// With no connection or a failed fetch, the list is emptied and m_once stays 0, so
		    	// the next tab visit retries.
		    	m_remoteProjects.clear();
		    	ListView listView = (ListView) findViewById(R.id.listView);
		    	listView.setAdapter(null);
		    }
	    }   
	};
	
	private void populateRemoteListView() {

		int N = m_remoteProjects.size();
		ProjectListItem[] values = new ProjectListItem[N];
	   	 
		 for (int i=0; i<N; ++i)
		 {
			 values[i] = m_remoteProjects.get(i);
		 }
		 
		 ListView listView = (ListView) findViewById(R.id.listView);
		 // A new adapter is built each time; onBtnOK() and onBtnDelete() read the remote selection
		 // from it.
		 m_adapter = new LoadProjectAdapter(this, R.layout.project_list_row, values);
		 listView.setAdapter(m_adapter);
		 listView.setItemsCanFocus(true);
	}

	protected void populateLocalListView(final String[] values) {

			ArrayAdapter<String> listViewAdapter = new ArrayAdapter<String>(m_context, android.R.layout.simple_list_item_single_choice, values);
		
			ListView listView = (ListView) findViewById(R.id.listView);
			listView.setItemsCanFocus(false);
		    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		    // Assign adapter to ListView
		    listView.setAdapter(listViewAdapter);
		    
		    // ListView Item Click Listener selecting a local project
		    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// The names are read again and indexed by position, which assumes the folder
					// list has not changed since the adapter was built.
					Vector<String> projects = myApp.getLocalProjectNames(LoadProjectActivity.this);
					m_projectName = projects.get(position); 
					
					// Clearing m_url marks a local pick, which onBtnOK() loads without
					// downloading.
					m_owner = null;
					m_url = null;
				}

		    });
	}
	
    @Override
	public void onBackPressed() 
	{
		try
		{
			if ((m_progressDialog != null) && m_progressDialog.isShowing())
			{
				m_progressDialog.dismiss();
				m_progressDialog = null;
			}
		}
		catch (Exception  e)
		{}
		
		super.onBackPressed();
	}
  
	private void onBtnOK()
	{
		if (m_iTab == 1)
		{
			if (m_adapter != null)
			{
				m_projectName = m_adapter.getProjectName();
				m_owner = m_adapter.getOwner();
				m_url = m_adapter.getUrl();
				m_permissionId = m_adapter.getPermissionId();
			}
		}
		
		if (m_projectName != null)
		{
	 		myApp.g_projectName = m_projectName;
	 		
	 		// A non-null m_url comes only from the remote adapter, so this branch downloads the
	 		// project before loading it.
	 		if (m_url != null)
	 		{
	 			m_progressDialog = ProgressDialog.show(m_context, m_projectName, "Downloading from server..." );

				Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg)
						{
							try
							{
								if (m_progressDialog != null)
								{
									m_progressDialog.dismiss();
									m_progressDialog = null;
								}
							} catch (Exception e)
							{
							}

							// Runs on the main thread after the worker ends and returns RESULT_OK
							// to the caller.
							setResult(RESULT_OK);
							finish();
						}
					};
				
	 			final String url = m_url;
	 			final Activity me = m_context;
	 		    
	 		     Thread thread = new Thread(new Runnable() {
	 		        @Override
	 		          public void run() {

	 		        	
	 		        	// On a failed import loadData is skipped, but the handler still closes the
	 		        	// dialog and finishes.
	 		        	if (myApp.importProjectFromServer(me, url))
	 					{
		 					// Switch the dialog message to loading
							me.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// onPause() may already have closed the dialog.
												if (m_progressDialog != null)
													m_progressDialog.setMessage("Loading...");
											}
							});
	 						myApp.loadData(me);
	 					}
	 		        	handler.sendEmptyMessage(0);
	 		          }
	 		      });
	 		      thread.start();
	 		}
	 		else
	 		{
	 			m_progressDialog = ProgressDialog.show(m_context, m_projectName, "Loading...");

				Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg)
						{
							try
							{
								if (m_progressDialog != null)
								{
									m_progressDialog.dismiss();
									m_progressDialog = null;
								}
							} catch (Exception e)
							{
							}
							
							setResult(RESULT_OK);
							finish();
						}
					};

	 			// thread for loading data
	 		     Thread thread = new Thread(new Runnable() {
	 		        @Override
	 		          public void run() {
	 		        	myApp.loadData(m_context);
	 		        	handler.sendEmptyMessage(0);
	 		          }
	 		      });
	 		      thread.start();
	 		}
		}
		
		// Runs right after the worker starts, clearing the selection while loading continues in
		// the background.
		populateProjects();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	  
	  // Only the tab index is kept here; m_once travels through the Intent extras in onPause()
	  // instead.
	  outState.putInt("m_iTab", m_iTab);
	}
	
	  @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		m_iTab = savedInstanceState.getInt("m_iTab");
	}
	
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		
		// Extras written to this activity's own Intent are read back in onResume().
		Intent iDetails = getIntent();
		Bundle b = new Bundle();
		b.putInt("m_once", m_once);
		b.putInt("m_iTab", m_iTab);
		iDetails.putExtras(b);
		
		if (m_progressDialog != null)
		{
			m_progressDialog.dismiss();
			m_progressDialog = null;
		}
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		
		Intent iDetails = getIntent();
		Bundle b = iDetails.getExtras();
		
		// If the Intent carries no extras, the listing from onCreate() stands; otherwise the saved
		// tab is rebuilt, and the cached remote list is reused when m_once is 1.
		if (b != null)
		{
			m_once = b.getInt("m_once");
			m_iTab = b.getInt("m_iTab");
			
			populateProjects();
		}
		
		super.onResume();
	}
}
