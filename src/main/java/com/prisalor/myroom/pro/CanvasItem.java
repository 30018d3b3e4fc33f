/*
 * An image placed on a canvas, keeping a bitmap, its placement rectangle and blur and tile flags,
 * and able to draw, outline and persist itself. The bitmap is either passed in directly or loaded
 * lazily by loadBitmap on the first draw, from an asset path, a file path or a drawable resource,
 * then rotated if a rotation was given. writeToParcel and the Parcel constructor, and SaveData and
 * LoadData, each form a pair whose field order must stay identical on both sides. Recycle frees
 * only bitmaps that came from a file path or a resource.
 */
package com.prisalor.myroom.pro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class CanvasItem implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = "MyRoom";
	
	public static final Parcelable.Creator<CanvasItem> CREATOR = new Parcelable.Creator<CanvasItem>() {
	    public CanvasItem createFromParcel(Parcel in) {
	        return new CanvasItem(in); 
	    }

	    public CanvasItem[] newArray(int size) {
	        return new CanvasItem[size];
	    }
	};
	
	Bitmap mBitmap;
	float mLeft;
	float mTop;
	/**
	 * Zero width or height means not yet sized: loadBitmap fits the bitmap to the draw size and
	 * draw falls back to the canvas size.
	 */
	float mWidth;
	float mHeight;
	Rect mSrc; //select part of bmp
	Rect mDst; //where draw bitmap on canvas
	/**
	 * Area set by setDrawSize that loadBitmap fits unsized bitmaps into; zero until set.
	 */
	private int m_widthDraw;
	private int m_heightDraw;
	Paint m_paint;
	public boolean m_isBlur;
	float blur_radius;
	/**
	 * Built once with radius 8; setBlur only swaps it in or out of m_paint.
	 */
	BlurMaskFilter m_blurMaskFilter;
	public boolean m_tile;
	private int m_resId;
	private TextureContent.BmpType m_bmpType; 
	private String m_bmpPath;
	/**
	 * Passed to Utils.RotateBitmap after a lazy load; zero skips rotation.
	 */
	private float m_rotate;

	/**
	 * Blank item for LoadData to fill, with no bitmap and no source type.
	 */
	public CanvasItem()
	{
		mLeft = 0;
		mTop = 0;
		mWidth = 0;
		mHeight = 0;
		mSrc = new Rect();
		mDst = new Rect();
		m_paint = new Paint();
		m_isBlur = false;
        blur_radius = 8;
        m_blurMaskFilter = new BlurMaskFilter(blur_radius, BlurMaskFilter.Blur.NORMAL);
		m_tile = false;
	}
	
	public CanvasItem(
		int resId)
	{
		mLeft = 0;
		mTop = 0;
		mWidth = 0;
		mHeight = 0;
		mSrc = new Rect();
		mDst = new Rect();
		m_paint = new Paint();
		m_isBlur = false;
        blur_radius = 8;
        m_blurMaskFilter = new BlurMaskFilter(blur_radius, BlurMaskFilter.Blur.NORMAL);
		m_tile = false;
		
		m_resId = resId;
		m_bmpType = TextureContent.BmpType.DRAWABLE;
	}
	
	/**
	 * The bitmap must not be null since its size is read here; both rectangles cover the whole
	 * bitmap. The source type stays null, so Recycle never frees this bitmap.
	 */
	public CanvasItem(
		Bitmap bitmap,
		float curX, 
		float curY,
		float curW, 
		float curH)
	{
		mLeft = 0;
		mTop = 0;
		mWidth = 0;
		mHeight = 0;
		mSrc = new Rect();
		mDst = new Rect();
		m_paint = new Paint();
		m_isBlur = false;
        blur_radius = 8;
        m_blurMaskFilter = new BlurMaskFilter(blur_radius, BlurMaskFilter.Blur.NORMAL);
		m_tile = false;

		mBitmap = bitmap;
		mLeft = curX;
		mTop = curY;
		mWidth = curW;
		mHeight = curH;
		mSrc.left = 0;
		mSrc.top = 0;
		mSrc.right = mBitmap.getWidth();
		mSrc.bottom = mBitmap.getHeight();
		mDst.left = mSrc.left;
		mDst.top = mSrc.top;
		mDst.right = mSrc.right;
		mDst.bottom = mSrc.bottom;
		m_paint.setAntiAlias(true);
		m_paint.setDither(true); 
		m_paint.setFilterBitmap(true);
		m_paint.setMaskFilter(null);
	}

	
	/**
	 * Reads fields in the order writeToParcel writes them, the leading flag telling whether a
	 * bitmap follows. Rectangles, source type, path, resource id and rotation are not carried.
	 */
	public CanvasItem(
		Parcel in)
	{
		mLeft = 0;
		mTop = 0;
		mWidth = 0;
		mHeight = 0;
		mSrc = new Rect();
		mDst = new Rect();
		m_paint = new Paint();
		m_isBlur = false;
        blur_radius = 8;
        m_blurMaskFilter = new BlurMaskFilter(blur_radius, BlurMaskFilter.Blur.NORMAL);
		m_tile = false;

		int bmpFlag = in.readInt();
		if (bmpFlag == 1)
			mBitmap = in.readParcelable(Bitmap.class.getClassLoader());
		mLeft = in.readFloat();
		mTop = in.readFloat();
		mWidth = in.readFloat();
		mHeight = in.readFloat();
		int blur = in.readInt();
		int tile = in.readInt();
		setBlur(blur == 1);
		setTile(tile == 1);
	}

	/**
	 * Shares the other item's bitmap object rather than copying its pixels, so recycling one
	 * recycles it for both. Rectangle left and top are reset to zero.
	 */
	public CanvasItem(
		CanvasItem other)
	{
		mLeft = 0;
		mTop = 0;
		mWidth = 0;
		mHeight = 0;
		mSrc = new Rect();
		mDst = new Rect();
		m_paint = new Paint();
		m_isBlur = false;
        blur_radius = 8;
        m_blurMaskFilter = new BlurMaskFilter(blur_radius, BlurMaskFilter.Blur.NORMAL);
		m_tile = false;

		mBitmap = other.mBitmap;
		mLeft = other.mLeft;
		mTop = other.mTop;
		mWidth = other.mWidth;
		mHeight = other.mHeight;
		mSrc.left = 0;
		mSrc.top = 0;
		mSrc.right = other.mSrc.right;
		mSrc.bottom = other.mSrc.bottom;
		mDst.left = mSrc.left;
		mDst.top = mSrc.top;
		mDst.right = mSrc.right;
		mDst.bottom = mSrc.bottom;
		m_paint.setAntiAlias(true);
		m_paint.setDither(true); 
		m_paint.setFilterBitmap(true);
		m_paint.setMaskFilter(null);
		m_tile = other.m_tile;
		// Goes through setBlur so the paint's mask filter matches the flag.
		setBlur(other.m_isBlur);
		m_bmpPath = other.m_bmpPath;
		m_resId = other.m_resId;
		m_bmpType = other.m_bmpType;
		m_rotate = other.m_rotate;
	}

	
	/**
	 * No bitmap yet; loadBitmap reads it from the path by type on first draw.
	 */
	public CanvasItem(
		String bmpPath,
		TextureContent.BmpType bmpType,
		float rotate)
	{
		mLeft = 0;
		mTop = 0;
		mWidth = 0;
		mHeight = 0;
		mSrc = new Rect();
		mDst = new Rect();
		m_paint = new Paint();
		m_isBlur = false;
        blur_radius = 8;
        m_blurMaskFilter = new BlurMaskFilter(blur_radius, BlurMaskFilter.Blur.NORMAL);
		m_tile = false;

		m_bmpPath = bmpPath;
		m_bmpType = bmpType;
		m_rotate = rotate;
	}

	public int 
	resId()
	{
		return m_resId;
	}
	
	public TextureContent.BmpType
	bmpType()
	{
		return m_bmpType;
	}

	public void
	bmpType(TextureContent.BmpType bmpType)
	{
		m_bmpType = bmpType;
	}

	public String
	bmpPath()
	{
		return m_bmpPath;
	}
	
	public void
	setBlur(boolean blur)
	{
		if (blur) {
			m_paint.setMaskFilter(m_blurMaskFilter);
			m_isBlur = true;
		}
		else {
			m_paint.setMaskFilter(null);
			m_isBlur = false;
		}
	}

	public void
	setTile(boolean tile)
	{
		m_tile = tile;
	}

	public void
	setDrawSize(
		int widthDraw,
		int heightDraw)
	{
		m_widthDraw = widthDraw;
		m_heightDraw = heightDraw;
	}

	private void
	loadBitmap(Context context)
	{
		// Reloads only when there is no bitmap or it was recycled, so a file or resource image
		// freed by Recycle comes back on the next draw.
		if ((mBitmap == null) || mBitmap.isRecycled()) {
			if (m_bmpType == TextureContent.BmpType.ASSETS) {
		    	try {
		        	InputStream is = context.getAssets().open(m_bmpPath);
		        	mBitmap = Utils.readBitmap(is);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (m_bmpType == TextureContent.BmpType.SDCARD) {
	        	mBitmap = Utils.decodeFile(m_bmpPath);
			}
			if (m_bmpType == TextureContent.BmpType.DRAWABLE) {
		    	mBitmap = Utils.getBitmapByResourceID(context, m_resId);
			}
	    	if ((mBitmap != null) && (m_rotate != 0)) {
		    	// The unrotated bitmap is recycled once the rotated copy exists.
		    	Bitmap rotBmp = Utils.RotateBitmap(context, mBitmap, m_rotate);
		    	mBitmap.recycle();
		    	mBitmap = rotBmp;
		    }
		}
		
    	if (mBitmap != null) {
	    	// Fits keeping aspect ratio and centres in the draw area. Example: draw area 800x600
	    	// and bitmap 400x400 give sx 2, sy 1.5, scale 1.5, size 600x600, centre 400,300, so
	    	// left 100 and top 0. The centre uses integer halving, so a width of 801 gives 400.
	    	if (mWidth == 0 || mHeight == 0) {
				int bmpWidth = mBitmap.getWidth();
				int bmpHeight = mBitmap.getHeight();
				float sx = (float)m_widthDraw / (float)bmpWidth;
				float sy = (float)m_heightDraw / (float)bmpHeight;
				float scale = Math.min(sx, sy);
				mWidth = bmpWidth * scale;
				mHeight = bmpHeight * scale;
				float cx = m_widthDraw / 2;
				float cy = m_heightDraw / 2;
				mLeft = cx - mWidth / 2;
				mTop = cy - mHeight / 2;
	    	}

	    	// Source always covers the whole bitmap; draw overwrites mDst before use.
	    	mSrc.left = 0;
			mSrc.top = 0;
			mSrc.right = mBitmap.getWidth();
			mSrc.bottom = mBitmap.getHeight();
			mDst.left = mSrc.left;
			mDst.top = mSrc.top;
			mDst.right = mSrc.right;
			mDst.bottom = mSrc.bottom;
		}
	}
	
	public void
	draw(
		Canvas myCanvas,
		Activity context)
	{
		loadBitmap(context);
    	if (mBitmap != null && !mBitmap.isRecycled()) {
			int widthCanvas = myCanvas.getWidth();
			int heightCanvas = myCanvas.getHeight();
			// A size still zero, as when no draw size was set and the fit scale came out zero,
			// stretches to the full canvas.
			if (mWidth == 0)
				mWidth = widthCanvas;
			if (mHeight == 0)
				mHeight = heightCanvas;
			// Position and size are truncated to ints for the destination rectangle.
			mDst.left = (int) mLeft ;
			mDst.right = (int) (mDst.left + mWidth);
			mDst.top = (int) mTop ;
			mDst.bottom = (int) (mTop + mHeight);
			if (!m_tile) {
				myCanvas.drawBitmap(mBitmap, mSrc, mDst, m_paint);
			}
			else {
				// Tiles from the canvas origin in columns of mWidth and rows of mHeight, ignoring
				// mLeft and mTop; the last tile each way may cross the edge. Example: canvas 500
				// wide and width 200 give columns at 0, 200 and 400, the last spanning 400 to 600.
				for (int left = 0; left < widthCanvas; ) {
					for (int top = 0; top < heightCanvas; ) {
						mDst.left = left;
						mDst.right = (int) mWidth + left;
						mDst.top = top;
						mDst.bottom = (int) mHeight + top;
						myCanvas.drawBitmap(mBitmap, mSrc, mDst, m_paint);
						top += (int) mHeight;
					}
					left += (int) mWidth;
				}
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(
		Parcel dest,
		int flags)
	{
		// Order must match the Parcel constructor: flag, bitmap if present, four floats, blur,
		// then tile.
		if (mBitmap != null)
			dest.writeInt(1);
		else
			dest.writeInt(0);
		if (mBitmap != null)
			dest.writeParcelable(mBitmap, flags);
		dest.writeFloat(mLeft);
		dest.writeFloat(mTop);
		dest.writeFloat(mWidth);
		dest.writeFloat(mHeight);
		dest.writeInt(m_isBlur ? 1 : 0);
		dest.writeInt(m_tile ? 1 : 0);
	}

    public void
	Highlight(
		CanvasView v,
		Canvas canvas,
		CanvasView.DRAG_MODE dragMode)
	{
		// Corners inset one pixel, in order top-left, bottom-left, bottom-right, top-right.
		PointF []pt = new PointF[4];
		for (int i = 0; i < 4; i++) {
			pt[i] = new PointF();
		}
		pt[0].x = mLeft + 1;
		pt[0].y = mTop + 1;
		pt[1].x = pt[0].x;
		pt[1].y = mTop + mHeight - 1;
		pt[2].x = mLeft + mWidth - 1;
		pt[2].y = pt[1].y;
		pt[3].x = pt[2].x;
		pt[3].y = pt[0].y;
		Line [] lines = {
			new Line(pt[0], pt[1]),
			new Line(pt[1], pt[2]),
			new Line(pt[2], pt[3]),
			new Line(pt[3], pt[0]) };
		Paint[] paints = new Paint[4];
		for (int i = 0; i < 4; i++) {
			paints[i] = new Paint();
			paints[i].setColor(Color.YELLOW);
			paints[i].setStrokeWidth(4);
		}
		// The edge being dragged is drawn magenta, the rest yellow with stroke width 4.
		if (dragMode == CanvasView.DRAG_MODE.LEFT) {
			paints[0].setColor(Color.MAGENTA);
		}
		else if (dragMode == CanvasView.DRAG_MODE.BOTTOM) {
			paints[1].setColor(Color.MAGENTA);
		}
		else if (dragMode == CanvasView.DRAG_MODE.RIGHT) {
			paints[2].setColor(Color.MAGENTA);
		}
		else if (dragMode == CanvasView.DRAG_MODE.TOP) {
			paints[3].setColor(Color.MAGENTA);
		}
		for (int i = 0; i < 4; i++) {
			lines[i].Draw(canvas, paints[i]);
		}
	}

	public void
	SaveData(
		Context context,
		ObjectOutputStream out,
		int iWall,
		int iPlane,
		int iItem,
		int arcVersion)
		throws IOException
	{
		Log.d(TAG, "CanvasItem.SaveData");
		// A flag of 0 ends the record, so an item without a bitmap writes a single int.
		if (mBitmap != null)
			out.writeInt(1);
		else
			out.writeInt(0);
		if (mBitmap != null) {
			out.writeFloat(mLeft);
			out.writeFloat(mTop);
			out.writeFloat(mWidth);
			out.writeFloat(mHeight);
			out.writeInt(mSrc.left);
			out.writeInt(mSrc.top);
			out.writeInt(mSrc.right);
			out.writeInt(mSrc.bottom);
			out.writeInt(mDst.left);
			out.writeInt(mDst.top);
			out.writeInt(mDst.right);
			out.writeInt(mDst.bottom);
			int isBlur = m_isBlur ? 1 : 0;
			out.writeInt(isBlur);
			int isTile = m_tile ? 1 : 0;
			out.writeInt(isTile);
			// LoadData reads and discards this slot, so it must stay in the format.
			out.writeInt(0); //reserved
			MyApplication app = MyApplication.getInstance();
			// Pixels go to a separate file named from wall, plane and item index; a write failure
			// is only logged and the stream record stays complete.
			String path = app.getCanvasBitmapPath(context, iWall, iPlane, iItem);
			
			try {
				Utils.writeBitmap(mBitmap, path, null);
				Log.d(TAG, "CanvasItem.writeBitmap " + path + " SUCCEEDED");
			} catch (IOException e) {
				Log.d(TAG, "CanvasItem.writeBitmap " + path + " FAILED");
			}
		}
	}
	
	public boolean
	LoadData(
		Context context,
		ObjectInputStream in,
		int iWall,
		int iPlane,
		int iItem,
		int arcVersion)
	{
		Log.d(TAG, "CanvasItem.LoadData");
		try {
			// Reads in SaveData's order; a flag other than 1 returns false and the caller drops
			// the item.
			int haveBitmap = in.readInt();
			if (haveBitmap == 1) {
				mLeft = in.readFloat();
				mTop = in.readFloat();
				mWidth = in.readFloat();
				mHeight = in.readFloat();
				mSrc.left = in.readInt();
				mSrc.top = in.readInt();
				mSrc.right = in.readInt();
				mSrc.bottom = in.readInt();
				mDst.left = in.readInt();
				mDst.top = in.readInt();
				mDst.right = in.readInt();
				mDst.bottom = in.readInt();
				int isBlur = in.readInt();
				setBlur(isBlur == 1);
				int isTile = in.readInt();
				setTile(isTile == 1);
				in.readInt(); //reserved
				// Archive versions below 5 restore geometry and flags but no bitmap.
				if (arcVersion >= 5) {
					MyApplication app = MyApplication.getInstance();
					String path = app.getCanvasBitmapPath(context, iWall, iPlane, iItem);
					// Recycles any bitmap already held before replacing it with the one read from
					// the item's file.
					if (mBitmap != null) {
						mBitmap.recycle();
						mBitmap = null;
					}
					mBitmap = Utils.readBitmap(path);
					Log.d(TAG, "CanvasItem.readBitmap " + path + " SUCCEEDED");
				}
				return true;
			}
		} catch (Exception e) {
			// Any exception while reading lands here and the item is reported as not loaded.
			Log.d(TAG, "CanvasItem.LoadData failed");
		}
		return false;
	}

	public void
	Recycle()
	{
		if (mBitmap != null && !mBitmap.isRecycled()) {
			// Only file-path and resource bitmaps are recycled; asset, caller-supplied and
			// typeless items keep theirs. Recycled ones are reloaded by loadBitmap on the next
			// draw.
			if ((m_bmpType == TextureContent.BmpType.SDCARD) ||
				(m_bmpType == TextureContent.BmpType.DRAWABLE)) {
				mBitmap.recycle();
				mBitmap = null;
			}
		}
		Log.d("Test", "CanvasItem.Recycle: m_bmpType = " + m_bmpType +
			", m_resId = " + m_resId + ", m_bmpPath = " + m_bmpPath);
	}	

}
