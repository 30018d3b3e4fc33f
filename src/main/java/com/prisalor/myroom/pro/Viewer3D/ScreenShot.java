/*
 * Shows a bitmap in a title-less, cancelable dialog with Share and Save buttons. Share runs on the
 * UI thread: it writes the bitmap as a PNG into the archive directory and opens a send chooser
 * pointing at that file. Save shows a progress dialog, then writes a timestamped PNG on a worker
 * thread. The worker reports back through a Handler with a numeric code, and the Handler dismisses
 * the progress dialog and shows a toast. Both buttons read the same m_bmp, and the Save path
 * shares m_progressDialog between the click, the worker and the Handler.
 */
package com.prisalor.myroom.pro.Viewer3D;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.prisalor.myroom.pro.MyApplication;
import com.prisalor.myroom.pro.R;
import com.prisalor.myroom.pro.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScreenShot {
    	
	Activity m_context;
	Bitmap m_bmp;
	ProgressDialog m_progressDialog;
	
	MyApplication myApp = MyApplication.getInstance();

	public ScreenShot(Bitmap bmp, Activity context) {
		m_context = context;
		m_bmp = bmp;
        // The layout is inflated on the calling thread so its views can be looked up and given
        // listeners at once, while only showing the dialog is posted to the UI thread.
        final View v = LayoutInflater.from(m_context).inflate(R.layout.screenshot_layout, null);
        ImageView imgView = (ImageView)v.findViewById(R.id.imageView);
        imgView.setImageBitmap(bmp);
        
		context.runOnUiThread(new Runnable() {
		    public void run() {
		    	Dialog dlg = new Dialog(m_context);
				dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    	
				dlg.setContentView(v);
				dlg.setCancelable(true);
				dlg.show();
		     }
		});
        
		Button btnShare = (Button) v.findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String rootDir = myApp.ArchiveDir(m_context);
					if (!myApp.makeDir(rootDir))
						Toast.makeText(m_context, R.string.makeDirsFailed, Toast.LENGTH_SHORT).show();
					else {
						// The file name is fixed, so each share overwrites the file from the
						// previous share.
						String fullPath = rootDir + "/" + "screenshot.png";
						try {
							// Any exception from writing aborts the share with a toast, so the
							// chooser is never opened for a file that failed to write.
							Utils.writeBitmap(m_bmp, fullPath, CompressFormat.PNG); 
						} catch (Exception e) {
							Toast.makeText(m_context, R.string.writeBitmapFailed, Toast.LENGTH_SHORT).show();
							e.printStackTrace();
							return;
						}
						
					    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					    // The stream extra is a file Uri to the PNG just written, which the
					    // receiving app reads.
					    Uri screenshotUri = Uri.fromFile(new File(fullPath));

					    sharingIntent.setType("image/png");
					    sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
					    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Screenshot " + myApp.g_projectName);
					    String sharingIntentTitle = m_context.getString(R.string.sharingIntentTitle);
					    m_context.startActivity(Intent.createChooser(sharingIntent, sharingIntentTitle));
					}
				}
		});
			
		Button saveBtn = (Button) v.findViewById(R.id.btnSave);
		saveBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Created inside onClick, so on the UI thread; handleMessage therefore runs
					// where toasts and dialog dismissal are allowed. Codes: 0 saved, 1 directory
					// could not be made, any other value write failed.
					@SuppressLint("HandlerLeak") final Handler handler = new Handler() {
					      @Override
					      public void handleMessage(Message msg) {
					    	  if (m_progressDialog.isShowing())
					    		  m_progressDialog.dismiss();
					    	  
					    	  if (msg.what == 0) {
					    		  Toast.makeText(m_context, "Saved", Toast.LENGTH_SHORT).show();
					    	  }
					    	  else if (msg.what == 1)
					    		  Toast.makeText(m_context, R.string.makeDirsFailed, Toast.LENGTH_SHORT).show();
					    	  else
					    		  Toast.makeText(m_context, R.string.cannotSaveScreenshot, Toast.LENGTH_SHORT).show();
					      }
					};
					
					// Assigned before the worker starts, so the handler always sees the dialog of
					// this click when it checks isShowing.
					m_progressDialog = ProgressDialog.show(m_context, "", "Wait...");
    			    
					new Thread(new Runnable(){
						public void run(){
							String rootDir = myApp.ScreenShotRootDir(m_context);
							if (!myApp.makeDir(rootDir)) {
								handler.sendEmptyMessage(1);
							}
							else {
								// Dots instead of colons in the time part keep the name free of
								// colons; one file per second per project name.
								SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH.mm.ss");
								String dateStr = sdf.format(new Date());
							
								// With project name Kitchen this gives rootDir + "/Kitchen " + the
								// timestamp + ".png".
								String fullPath = rootDir + "/" + myApp.g_projectName + " " + dateStr + ".png";
							
								try {
									Utils.writeBitmap(m_bmp, fullPath, CompressFormat.PNG); 
								} catch (IOException e) {
									e.printStackTrace();
									handler.sendEmptyMessage(2);
									return;
								}

								File file = new File(fullPath);
								Uri contentUri = Uri.fromFile(file);
								// Asks the media scanner to index the new file so it shows up in
								// gallery apps.
								Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
								intent.setData(contentUri);
								m_context.sendBroadcast(intent);

								// Sent only after the write and scan request succeed; earlier
								// failures return with code 1 or 2.
								handler.sendEmptyMessage(0);
							}
						}
					}).start(); 
				}
		});
		
	}	
}
