/*
 * Shows a live camera preview with an overlaid shutter button. The picture is saved as a JPEG and
 * its path is handed back to the calling activity. The button calls takePicture on the preview's
 * camera. jpegCallback then writes the bytes to a timestamped file, asks the media scanner to
 * index it, returns the path under the extra "path" with RESULT_OK and finishes. If writing fails,
 * the stack trace is printed, no result is set and the activity stays open.
 */
package com.prisalor.myroom.pro;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraAPI extends Activity {

    CameraPreview preview;
    ImageButton shuttBtn; 
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_api);

        preview = new  CameraPreview(this);
        ((FrameLayout) findViewById(R.id.preview)).addView(preview);
        
        // Add a listener to the Capture button
        shuttBtn = new ImageButton(this);
        shuttBtn.setId(R.id.camera_shutt_btn);
        shuttBtn.setImageResource(R.drawable.ic_menu_camera);
        FrameLayout.LayoutParams shuttBtnLayout = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, 
                LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL       
        );
        // addContentView places the button on top of the camera_api layout, on the right edge and
        // centred vertically.
        addContentView(shuttBtn, shuttBtnLayout);
        // Only the JPEG callback is supplied; the shutter and raw callbacks are null.
        shuttBtn.setOnClickListener( 
                new View.OnClickListener() {
                    @Override
                	public void onClick(View v) {
                        // get an image from the camera
                        preview.camera.takePicture(null, null, jpegCallback);
                    }
                }
        );
    }
    
    PictureCallback jpegCallback = new PictureCallback() {
    	 
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
             
        	MyApplication app = MyApplication.getInstance();
        	String dest = app.getCameraImagesPath();
        	// The file name is the current time in milliseconds. For example, a path "/pics" at
        	// 1234 ms gives "/pics/1234.jpg", so two shots in the same millisecond would share a
        	// name.
        	dest = String.format("%s/%d.jpg", dest, System.currentTimeMillis());
            FileOutputStream outStream = null;
            try{
                // Throws FileNotFoundException when the target directory does not exist or cannot
                // be written.
                outStream = new FileOutputStream(dest);
                outStream.write(data);
                outStream.close();
                // The media scanner is asked to pick up the new file.
                MediaScannerConnection.scanFile(CameraAPI.this, new String[] { dest }, null, null);
                Intent intentName = new Intent();
                Bundle b = new Bundle();
                // The caller reads the saved file's location from the extra "path", stored as a
                // CharSequence.
                b.putCharSequence("path", dest);
                intentName.putExtras(b);
                setResult( RESULT_OK, intentName );
                finish();
                
                
            } catch (FileNotFoundException e){
                e.printStackTrace();
            } catch (IOException e){
                e.printStackTrace();
            }
        }
    };
}
