/*
 * One texture choice, from either a drawable resource or an image file, plus its bitmap. The
 * bitmap is decoded on demand and freed explicitly. loadImage does nothing while a bitmap is held.
 * recycleImage clears it, so a later loadImage decodes again.
 */
package com.prisalor.myroom.pro;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

public class TexturesGridItem {
	
	int id;
	int category_id;
	String name;
	String description;
	String url;
	String imagePath;
	int resId;
	
	Bitmap 	image;
	
	public void loadImage(Activity activity) {
		if(image == null){
			// A positive resId takes precedence over imagePath. Built-in items set resId, and
			// remote items leave it at 0. If neither is set, image stays null.
			if(resId > 0){
				Log.d("MyRoom", "TexturesGridItem.loadImage: name = " + name + ", resId = " + resId);
				image = Utils.getBitmapByResourceID(activity, resId);
			}
			else if(imagePath != null ){
				Log.d("MyRoom", "TexturesGridItem.loadImage: name = " + name + ", imagePath = " + imagePath);
				image = Utils.readBitmap(imagePath);
			}
			long availMem = Utils.availMem(activity);
			Log.d("MyRoom", "loadImage available memory: " + availMem);
		}
	}
	
	/**
	 * A recycled bitmap must not be drawn, so the field is cleared as well. A second call finds
	 * image null and only logs.
	 */
	public void recycleImage(){
		Log.d("MyRoom", "TexturesGridItem.recycleImage: name = " + name + 
				", resId = " + resId + ", imagePath = " + imagePath);
		if ( image != null)
			image.recycle();
		image = null;
	}

}
