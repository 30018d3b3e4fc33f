/*
 * Keeps one face of a wall segment, with its geometry, texture, canvas and color, and reads and
 * writes that state in one fixed stream order. Create works out a unit normal and half the
 * thickness from a two-point segment, and subclasses use these to offset their points and doors.
 * SaveData writes the plane index, the color, a texture flag with the texture's data, and then a
 * canvas flag. LoadData and loadSample read the same order back, and when a texture is present
 * they copy its bitmap into a canvas item file at index 0.
 */
package com.prisalor.myroom.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.FloatMath;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public abstract class Plane {
	/**
	 * Viewpoint created empty by Create and placed by subclasses.
	 */
	protected PointF m_eye;
	protected Vector<PointF> mDoors = new Vector<PointF>();
	/**
	 * Unit normal of the segment passed to Create, and half of the thickness given to it.
	 */
	protected float Nx, Ny, m_thick;
	protected CanvasContent mCanvasContent;
	protected TextureContent mTextureContent;
	/**
	 * Offset edge endpoints; this base class never sets them, only subclass Create does.
	 */
	protected PointF[] mPoints;
	private int mColor;
	MyApplication myApp = MyApplication.getInstance();
	
	public void setTextureContent (TextureContent textureContent) {
		mTextureContent = textureContent;
	}
	
	public void setCanvasContent (CanvasContent canvasContent) {
		mCanvasContent = canvasContent;
	}
	
	public PointF[] getPoints() {
		return mPoints;
	}
	
	public TextureContent getTextureContent() {
		return mTextureContent;
	}
	
	public CanvasContent getCanvasContent() {
		return mCanvasContent;
	}

	public PointF getEye() {
		return m_eye;
	}

	/**
	 * Does nothing in the base class; RightPlane overrides it to store door points offset along
	 * the normal.
	 */
	public void setDoor(PointF door) {}

	public Vector<PointF> getDoors() {
		return mDoors;
	}

	public void Create(Context context, PointF[] points, float thick) {
		// For example, a segment from (0,0) to (10,0) with thick 20 gives m_thick 10, dx -10, dy
		// 0, length 10, so Nx 0 and Ny -1; a zero-length segment gives 0/0 and NaN components.
		m_thick = thick/2;
		float dy =  (points[1].y - points[0].y);
		float dx = -(points[1].x - points[0].x);
		Nx = dy / FloatMath.sqrt(dx*dx + dy*dy);
		Ny = dx / FloatMath.sqrt(dx*dx + dy*dy);
		m_eye = new PointF();
	}
	
	public void clearDoors() {
		mDoors.clear();
	}
	
	public Bitmap getTextureBitmap(Context context) {
		Bitmap bmp;
		// Falls back to the application's default bitmap when no texture has been assigned.
		if (mTextureContent != null)
			bmp = mTextureContent.getBitmap(context);
		else 
			bmp = myApp.getDefaultBitmap(context);
		return bmp;
	}
	
	public void putDefaultCanvas(Bitmap src){
		int curW = src.getWidth();
		int curH = src.getHeight();
		
		// Replaces every existing canvas item with one item that covers the whole bitmap from the
		// origin, and creates the CanvasContent if there is none yet.
		CanvasItem canvasItem = new CanvasItem(src, 0, 0, curW, curH); // The only item on Plane
		Vector<CanvasItem> vecCanvasItems = new Vector<CanvasItem> ();
		vecCanvasItems.add(canvasItem);
		
		if (mCanvasContent == null) {
			mCanvasContent = new CanvasContent(vecCanvasItems);
		} else {
			mCanvasContent.setCanvasItems(vecCanvasItems);
		}
	}

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public void SaveData(Context context, ObjectOutputStream out, int iWall, int iPlane, int arcVersion) throws IOException {
		out.writeInt(iPlane);
		out.writeInt(mColor);
		// Flags are 0 or 1 ints, so that readers know whether texture data follows.
		if (mTextureContent == null) {
			out.writeInt(0); // No texture
		} else {
			out.writeInt(1); // Texture exists
			mTextureContent.SaveData(context, out, iWall, iPlane, arcVersion);
		}
		if (mCanvasContent == null) {
			out.writeInt(0); // No canvas
		} else if (!mCanvasContent.m_VecCanvasItems.isEmpty() || mCanvasContent.mFingerPainter.mBitmap != null) {
			out.writeInt(1); // Canvas exists
		} else {
			out.writeInt(0); // No canvas
		}
	}

	public void LoadData(Context context, ObjectInputStream in, int iWall, int arcVersion) throws IOException {
		// The plane index is read from the stream rather than passed in, and it is used to locate
		// this plane's texture and canvas files.
		int iPlane = in.readInt();
		mColor = in.readInt();
		// For archives with version above 8 the stored color is read so the stream position
		// advances, then discarded as 0.
		if (arcVersion > 8) mColor = 0;
		int iTex = in.readInt();
		if(iTex == 1) {
			if (mTextureContent == null) {
				mTextureContent = new TextureContent();
			}
			mTextureContent.LoadData(context, in, iWall, iPlane, arcVersion);
		}

		// Here used to create CanvasContent using Texture from mTextureContent, so that, Canvas will be the same as the Texture
		if (mCanvasContent == null) {
			mCanvasContent = new CanvasContent();
		}

		int m_NumCanvas = 1;
		// Older archives store no canvas count and are treated as having one canvas; newer ones
		// read the flag SaveData wrote after the texture data.
		if (arcVersion > 8) m_NumCanvas = in.readInt();	// From new version in this position number of canvases is saved
		if (m_NumCanvas > 0 && mTextureContent != null) {
			String path = mTextureContent.getBmpPath();
			if (path != null) {
				// The texture bitmap on storage is copied to the canvas file for item 0, so the
				// canvas starts out identical to the texture.
				Bitmap bmp = Utils.readBitmap(path);
				path = myApp.getCanvasBitmapPath(context, iWall, iPlane, 0);
				Utils.writeBitmap(bmp, path, null);
				bmp.recycle();
				mCanvasContent.CreateItem(path, TextureContent.BmpType.SDCARD, 0);
			}
		}
	}

	public void loadSample(Context context, ObjectInputStream in, int iWall, int arcVersion) throws IOException {
		int iPlane = in.readInt();
		mColor = in.readInt();
		if (arcVersion > 8) mColor = 0;
		int iTex = in.readInt();
		if (iTex == 1) {
			if (mTextureContent == null) {
				mTextureContent = new TextureContent();
			}
			mTextureContent.loadSample(context, in, iWall, iPlane, arcVersion);
		}

		// Here used to create CanvasContent using Texture from mTextureContent, so that, Canvas will be the same as the Texture
		if (mCanvasContent == null) {
			mCanvasContent = new CanvasContent();
		}

		int m_NumCanvas = 1;
		if (arcVersion > 8) m_NumCanvas = in.readInt(); // From new version in this position number of canvases is saved
		if (m_NumCanvas > 0 && mTextureContent != null) {
			String path = mTextureContent.getBmpPath();
			// Same sequence as LoadData, but the texture is read from the app assets, and the copy
			// is skipped when that bitmap is null rather than when its path is null.
			Bitmap bmp = Utils.readAssetsBitmap(context, path);
			if (bmp != null) {
				path = myApp.getCanvasBitmapPath(context, iWall, iPlane, 0);
				Utils.writeBitmap(bmp, path, null);
				bmp.recycle();
				mCanvasContent.CreateItem(path, TextureContent.BmpType.SDCARD, 0);
			}
		}
	}

	public void ZeroTextureContent () {
		mTextureContent = null;
	}

	public void putTexture(Context context, Bitmap bmp, int iWall, int iPlane) {
		String path = myApp.getTextureContentPath(context, iWall, iPlane);
		try {
			// If writing throws, the texture content keeps its previous path and the exception is
			// only printed.
			Utils.writeBitmap(bmp, path, null);
			if (mTextureContent == null) {
				mTextureContent = new TextureContent();
			} 
			mTextureContent.putBmpPath(path, TextureContent.BmpType.SDCARD);
		} catch (IOException e) {
			e.printStackTrace();
		}  
	}
}
