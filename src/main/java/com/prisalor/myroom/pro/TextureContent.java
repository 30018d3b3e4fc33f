/*
 * Holds the image for one wall or wall plane. The image is either a bitmap put in directly or a
 * source from which getBitmap builds it on demand: an asset path, a file path or a drawable ID,
 * chosen by m_bmpType. SaveData writes a 1 or 0 flag to the stream and, for 1, the image as a
 * separate file. LoadData and loadSample read that same flag and, for 1, only record where the
 * image is, so decoding waits for the next getBitmap. Save and load calls must run in the same
 * order per wall and plane to keep the stream aligned.
 */
package com.prisalor.myroom.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class TextureContent{
	Bitmap m_bitmap = null;
	private final String TAG = "MyRoom";
	MyApplication app = MyApplication.getInstance();
	private String m_bmpPath;
	private int m_resId;
	BmpType m_bmpType = BmpType.NONE;
	
	enum BmpType{
		NONE,
		ASSETS,
		SDCARD,
		DRAWABLE,
		CAMERA_PICTURE
	}

	public TextureContent() {
		m_bmpType = BmpType.NONE;
	}
	
	/**
	 * NONE and CAMERA_PICTURE match no branch and give null; an asset that fails to open is
	 * printed and also gives null.
	 */
	private Bitmap createBitmap(Context context){
		Bitmap bitmap = null;
		
		if(m_bmpType == BmpType.ASSETS){
			try {
				InputStream is = context.getAssets().open(m_bmpPath);
				bitmap = Utils.readBitmap(is);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if(m_bmpType == BmpType.SDCARD){
			bitmap = Utils.readBitmap(m_bmpPath); 
		}
		
		if(m_bmpType == BmpType.DRAWABLE){
			bitmap = Utils.getBitmapByResourceID(context, m_resId);
		}
		return bitmap;
	}
	
	public Bitmap getBitmap(Context context){
		// A recycled bitmap, for example after Clear, is rebuilt from its source rather than
		// returned.
		if(m_bitmap == null || m_bitmap.isRecycled())
			m_bitmap = createBitmap(context);
		return m_bitmap;
	}
	
	public void putBitmap(Bitmap bitmap){
		m_bitmap = bitmap;
	}

	public void SaveData(Context context, ObjectOutputStream out, int iWall, int iPlane, int arcVersion) throws IOException {

		String arcFile = app.getTextureContentPath(context, iWall, iPlane);
		
		// A cached bitmap is written as it is and kept.
		if(m_bitmap != null && !m_bitmap.isRecycled()){
			out.writeInt(1);
			Utils.writeBitmap(m_bitmap, arcFile, null);
		}
		else{
			if(m_bmpType == BmpType.ASSETS
					|| m_bmpType == BmpType.SDCARD
					|| m_bmpType == BmpType.DRAWABLE){
				// With no cached bitmap, a temporary one is decoded only to be written, then
				// recycled because nothing keeps it.
				Bitmap bitmap = createBitmap(context);
				if(bitmap == null)
					out.writeInt(0);
				else{
					out.writeInt(1);
					Utils.writeBitmap(bitmap, arcFile, null);
					bitmap.recycle();
				}
			}
			else{
				// Flag 0 means no image file is written, and the matching load leaves the source
				// unset.
				out.writeInt(0);
			}
		}
	}

	public void LoadData(Context context, ObjectInputStream in, int iWall, int iPlane, int arcVersion) throws IOException {
		
		String archiveDir = app.ArchiveDir(context);
		
		int readTextureContent = in.readInt();
		if( readTextureContent == 1){
			
			String arcFile; 
			
			// iPlane -1 means the whole wall: wall 3 reads TextureContent_3.jpg, while wall 3,
			// plane 1 reads TextureContent_3_1.jpg.
			if(iPlane == -1)			
				arcFile = archiveDir + File.separator + "TextureContent_" + iWall + ".jpg";
			else
				arcFile = archiveDir + File.separator + "TextureContent_" + iWall + "_" + iPlane + ".jpg";
			
			File file = new File(arcFile);
			// A missing file only logs, leaving the type and path as they were, so getBitmap uses
			// the previous source or none.
			if(!file.exists()){
				Log.d(TAG, "TextureContent.LoadData file does not exist "+arcFile);
			}
			else{
				m_bmpPath = arcFile;
				m_bmpType = BmpType.SDCARD;
			}
		}
	}

	public void loadSample(Context context, ObjectInputStream in, int iWall, int iPlane, int arcVersion) throws IOException {
		
		int isTextureContentRead = in.readInt();
		if( isTextureContentRead == 1){
			
			String arcFile; 
			// Same naming as LoadData, but the path is relative inside the app's assets, so the
			// type becomes ASSETS.
			if(iPlane == -1)
				arcFile = "sample/data/TextureContent_" + iWall + ".jpg";
			else
				arcFile = "sample/data/TextureContent_" + iWall + "_" + iPlane + ".jpg";
			
			m_bmpPath = arcFile;
			m_bmpType = BmpType.ASSETS;
		}
	}
	
	public String getBmpPath(){
		return m_bmpPath;
	}
	
	public BmpType getBmpType(){
		return m_bmpType;
	}
	
	public void putBmpPath(String bmpPath, BmpType bmpType){
		m_bmpPath = bmpPath;
		m_bmpType = bmpType;
	}
	
	/**
	 * Recycles but keeps the reference, so the next getBitmap rebuilds from the stored source.
	 */
	public void Clear(){
		if(m_bitmap != null && !m_bitmap.isRecycled())
			m_bitmap.recycle();
	}
	
	/**
	 * Changes only the ID and type; m_bmpPath keeps its old value.
	 */
	public void putDrawableId(int resId, BmpType bmpType){
		m_resId = resId;
		m_bmpType = bmpType;
	}
	
	public int getResId(){
		return m_resId;
	}
}
