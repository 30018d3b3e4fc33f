/*
 * Models one wall built from two endpoints, with height, thickness, material, colour, a texture,
 * canvas content and door positions. Five Plane objects are rebuilt from the endpoints and
 * thickness by CreatePlanes, setThickness and the loaders. Doors are stored in m_door and passed
 * to the left and right planes, and their distances from the first endpoint go into a parallel
 * list. SaveData writes a fixed field order that LoadData and loadSample read back. For the floor
 * and ceiling indices it uses the wall's own texture and canvas; for every other index it uses the
 * left and right planes' data.
 */
package com.prisalor.myroom.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.FloatMath;

import com.prisalor.myroom.pro.TextureContent.BmpType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class WallLocation {
    
	private final String TAG = "MyRoom";
	
	/**
	 * Holds two endpoints in every constructor that sets it. Both entries are null after Clear
	 * until they are set again.
	 */
	public PointF [] m_points;
	RectF m_rect;
	int m_color = 0;
	TextureContent	m_texture;		// inner texture -bitmap
	CanvasContent m_canvas;         
	private float  m_height;        // wall height
	private float  m_thick;         // wall thickness
	
	private int    m_material;      // regular, gypsum, ...
	/**
	 * setDoor and deleteDoor keep m_door and m_doorDist in step by index. LoadData and loadSample
	 * refill only m_door.
	 */
	private Vector <PointF> m_door = new Vector<PointF>();
	private Vector <Float> m_doorDist = new Vector<Float>();
	MyApplication app;
	
	/**
	 * Indices into mPlanes; they must match the order of the array below.
	 */
	public static int iLeftPlane = 0;
	public static int iRightPlane = 1;
	public static int iFrontPlane = 2;
	public static int iBackPlane = 3;
	public static int iTopPlane = 4;
	
	/**
	 * Values for m_material.
	 */
	public static int iRegular = 0;
	public static int iGypsum = 1;
	
	/**
	 * All five planes are rebuilt together, but only the left and right planes receive doors and
	 * are saved or loaded per wall.
	 */
	private Plane []mPlanes = new Plane[] {
			new LeftPlane(),
			new RightPlane(),
			new FrontPlane(),
			new BackPlane(),
			new TopPlane(),// CEILING
	};
	
	/**
	 * Set for every instance, unlike app, which only the bounding-box constructor sets.
	 */
	MyApplication myApp = MyApplication.getInstance();
	

	/**
	 * The endpoint array is allocated but its entries stay null and no planes are built. Points
	 * must be set and CreatePlanes called before the geometry is used.
	 */
	public WallLocation(Context context) {
		m_points = new PointF[2];
		m_rect = new RectF();
		m_height = Settings.getHeight(context);
		m_thick = Settings.getThickness(context);
		m_material = iRegular;
		m_texture = new TextureContent();
		m_canvas = new CanvasContent();
	}
	/**
	 * Sets only app, a copy of boundBox, the texture and the canvas. m_points stays null, and
	 * height and thickness stay 0.
	 */
	public WallLocation(Context context, int wallIndex, RectF boundBox) {
		app = MyApplication.getInstance();
		m_rect = new RectF(boundBox);
		m_texture = new TextureContent();
		m_canvas = new CanvasContent();
	}
	
	/**
	 * Stores the caller's PointF objects rather than copies, so later changes to those points show
	 * in this wall. The planes are built from them here.
	 */
	public WallLocation(Context context, PointF[] points, float height) {
		m_points = new PointF[2];
		for (int i = 0; i < 2; i++) {
			m_points[i] = points[i];
		}
		m_rect = new RectF();
		m_height = height;
		m_thick = Settings.getThickness(context);
		m_material = iRegular;
		CreatePlanes(context);
		m_texture = new TextureContent();
		m_canvas = new CanvasContent();
	}
	
	/**
	 * Copies the endpoints, rect and doors by value, but shares the texture and canvas objects
	 * with wc.
	 */
	public WallLocation(WallLocation wc) {
		m_color = wc.m_color;
		int nEdges = wc.m_points.length;
		m_points = new PointF[nEdges];
		for (int i = 0; i < nEdges; i++) {
			m_points[i] = new PointF(wc.m_points[i].x, wc.m_points[i].y);
		}
		m_rect = new RectF(wc.m_rect);
		m_texture = wc.m_texture;
		m_canvas = wc.m_canvas;
		m_height = wc.m_height;
        m_thick = wc.m_thick;
		m_material = wc.m_material;
		
		m_door = new Vector<PointF>();
        m_doorDist = new Vector<Float>();
        
		// The copy gets planes of its own, built on its points, with the original planes' texture,
		// canvas, colour and doors.
		CreatePlanes(null);
		for (int i = 0; i < mPlanes.length; i++) {
			mPlanes[i].setTextureContent(wc.mPlanes[i].getTextureContent());
			mPlanes[i].setCanvasContent(wc.mPlanes[i].getCanvasContent());
			mPlanes[i].setColor(wc.mPlanes[i].getColor());
		}
		int nDoor = wc.m_door.size();
		for (int i = 0; i < nDoor; i++) {
			PointF myPt = new PointF();
			PointF pt = wc.m_door.get(i);
			myPt.x = pt.x;
			myPt.y = pt.y;
			m_door.add(myPt);
			// The same copied PointF goes into m_door and to both side planes.
			mPlanes[iLeftPlane].setDoor(myPt);
			mPlanes[iRightPlane].setDoor(myPt);
			
			// The distance is recomputed from this copy's first endpoint rather than copied from
			// wc.
			float doorDist = Utils.getDistance(m_points[0], myPt);
			m_doorDist.add(doorDist);
		}
		m_texture = wc.m_texture;
		m_canvas = wc.m_canvas;
	}
	
	/**
	 * Rebuilds all five planes with the new thickness and passes ctx on to Plane.Create.
	 */
	public void setThickness(Context ctx, float thick) {
		m_thick = thick;
		for (Plane aPlane: mPlanes) {
			aPlane.Create(ctx, m_points, thick);
		}
	}
	
	public float getThickness() {
		return m_thick;
	}
	
	public void setMaterial(int material) {
		m_material = material;
	}
	
	public int getMaterial() {
		return m_material;
	}
	
	/**
	 * Must run after m_points and m_thick are set; the copy constructor passes a null context
	 * here.
	 */
	public void CreatePlanes(Context ctx) {
		for (Plane aPlane: mPlanes) {
			aPlane.Create(ctx, m_points, m_thick);
		}
	}
	
	/**
	 * The straight-line length between the endpoints. For example, (0,0) to (3,4) gives 5.
	 */
	public float getWidth() {
		float dx = m_points[1].x - m_points[0].x;
		float dy = m_points[1].y - m_points[0].y;
		return FloatMath.sqrt(dx*dx + dy*dy);
	}

	
    /**
     * Stores the caller's RectF by reference, so later edits to rect change this wall's rect.
     */
    public void UpdateRect(RectF rect) {
    	m_rect = rect;
    }
    
    public RectF getRect() {
    	return m_rect;
    }
	
	public Bitmap getTexture(Context context) {
		return m_texture != null ? m_texture.getBitmap(context) : null;
	}
	
	/**
	 * Writes the bitmap to the path the application gives for iWall and -1, then points the
	 * texture at that file. An IOException is only printed, and the texture keeps its previous
	 * source.
	 */
	public void putTexture(Context context, Bitmap bitmap, int iWall) {
		String bmpPath = myApp.getTextureContentPath(context, iWall, -1);		
		try {
			Utils.writeBitmap(bitmap, bmpPath, null);
			if (m_texture == null) {
				m_texture = new TextureContent();
			}
			m_texture.putBmpPath(bmpPath, BmpType.SDCARD);
		}		
	    catch (IOException e) {
	    	e.printStackTrace();	    	
	    }	  		
	}
	
	public void putTextureDrawableId(Context context, int resId) {
		if (m_texture == null) {
			m_texture = new TextureContent();
		}
		m_texture.putDrawableId(resId, BmpType.DRAWABLE);
	}
	
	public TextureContent getTextureContent() {
		return m_texture;
	}
	
	public CanvasContent getCanvasContent() {
		return m_canvas;
	}

	public Vector<CanvasItem> getCanvasItems() {
		return m_canvas != null ? m_canvas.getCanvasItems() : null;
	}
	
	/**
	 * Replaces the items of the existing canvas in place, so a copy made with the copy
	 * constructor, which shares this CanvasContent, sees the change. A new CanvasContent is
	 * created only when none exists.
	 */
	public void putCanvasItems(Vector<CanvasItem> canvasItems) {
		if (m_canvas != null) {
			m_canvas.setCanvasItems(canvasItems);
		}
		else {
		    m_canvas = new CanvasContent(canvasItems);
		}
	}
	
	public void setCanvasContent(CanvasContent canvasContent) {
		m_canvas = canvasContent;
	}
	
	public int getColor() {
		return m_color;
	}
	
	public void setColor(int color) {
		m_color = color;
	}

	public float getHeight() {
		return m_height;
	}
	public void setHeight(float height) {
		m_height = height;
	}

	/**
	 * Calls ZeroTextureContent on every plane.
	 */
	public void ZeroPlanesTexture() {
		for (int iPlane = 0; iPlane < mPlanes.length; iPlane++) {
			Plane plane = mPlanes[iPlane];
            plane.ZeroTextureContent();
		}
	}
	
	/**
	 * Resets the endpoints to two nulls, clears the rect and empties the doors and distances. The
	 * texture and canvas are cleared and then replaced with fresh objects, and the plane textures
	 * are zeroed. Height, thickness, colour and material keep their values.
	 */
	public void Clear(Context context) {		
    	m_points = new PointF[2];
    	
    	m_rect = new RectF();
		
    	if (m_texture != null)
		    m_texture.Clear();
    	m_texture = new TextureContent();
		
		if (m_canvas != null)
		    m_canvas.Clear();
		m_canvas = new CanvasContent();
		
		m_door.clear();
		m_door = new Vector<PointF>();
		
		m_doorDist.clear();
		m_doorDist = new Vector<Float>();
		
		ZeroPlanesTexture();
	}
	
	
	/**
	 * Writes, in this order: the index, the point count and points, the rect, colour, height,
	 * thickness, material, the door count and doors. It ends with either the left and right
	 * planes' data or, for floor and ceiling, the texture and the canvas item count. LoadData and
	 * loadSample read back this exact order.
	 */
	public void SaveData(Context context, ObjectOutputStream out, int iWall, int arcVersion) throws IOException {
        	
        	out.writeInt(iWall);
        	
        	
    		int nPoints = 0;
        	// Floor and ceiling store no endpoints, so their point count is written as 0.
        	if ((m_points != null) && (iWall != MyApplication.m_iFloor) && (iWall != MyApplication.m_iCeiling)) {
        	    nPoints = m_points.length;
        	}
        	
        	out.writeInt(nPoints);
        	for (int i = 0; i < nPoints; i++) {
        		out.writeFloat(m_points[i].x);
        		out.writeFloat(m_points[i].y);
        	}
        	
        	out.writeFloat(m_rect.left);
        	out.writeFloat(m_rect.top);
        	out.writeFloat(m_rect.right);
        	out.writeFloat(m_rect.bottom);
        
        	out.writeInt(m_color);
        	out.writeFloat(m_height);
            out.writeFloat(m_thick);
        	
            out.writeInt(m_material);
        	
        	int nDoor = m_door.size();
        	out.writeInt(nDoor);
        	for (int i = 0; i < nDoor; i++) {
        		PointF pt = m_door.get(i);
        		out.writeFloat(pt.x);
        		out.writeFloat(pt.y);
        	}
        
            
          
        	if ((iWall != MyApplication.m_iFloor) && (iWall != MyApplication.m_iCeiling)) {
        		mPlanes[iLeftPlane].SaveData(context, out, iWall, iLeftPlane, arcVersion);
        		mPlanes[iRightPlane].SaveData(context, out, iWall, iRightPlane, arcVersion);
        	}
        	else { // background, floor
        		m_texture.SaveData(context, out, iWall, -1, arcVersion);
        		
        		// canvas
        		if (m_canvas == null) {
        			out.writeInt(0);
        		}
        		else {
        		    // Only the number of canvas items is written, not the items. On load, a
        		    // positive count makes the loader rebuild one item from the texture.
        		    out.writeInt(m_canvas.m_VecCanvasItems.size());
        		}
        	}
	}
	
	/**
	 * Reads the SaveData layout for bundled samples. It differs from LoadData only in reading the
	 * floor or ceiling texture bitmap from assets instead of from a file path.
	 */
	public void loadSample(Context ctx, ObjectInputStream in, int arcVersion) throws IOException {
		
    	int iWall;
    	iWall = in.readInt();
    	
    	
    	int nPoints = in.readInt();
    	for (int i = 0; i < nPoints; i++) {
    		float x, y;
    		x = in.readFloat();
    		y = in.readFloat();
    		
    		// Writes into the existing array, which must already exist; a count above its length
    		// throws ArrayIndexOutOfBoundsException.
    		m_points[i] = new PointF(x, y);
    	}
    	
    	m_rect.left = in.readFloat();
    	m_rect.top = in.readFloat();
    	m_rect.right = in.readFloat();
    	m_rect.bottom = in.readFloat();
    	
    	m_color = in.readInt();
    	// Archives newer than version 8 still store a colour, but it is discarded and set to 0.
    	if (arcVersion > 8)
    		m_color = 0;
    	m_height = in.readFloat();
        // Before version 11 the thickness was stored as an int and divided by 1000, so 250 becomes
        // 0.25; later versions store a float.
        if (arcVersion < 11) {
        	m_thick = in.readInt();
        	m_thick = m_thick / 1000;
        }
        else {
        	m_thick = in.readFloat();
        }
    	
        m_material = in.readInt();
    	
    	int nDoor = in.readInt();
    	
    	// Doors are replaced only when the stream holds some; with a count of 0 the current doors
    	// stay.
    	if (nDoor > 0) m_door.clear();
    	
    	for (int i = 0; i < nDoor; i++) {
    		float x, y;
    		x = in.readFloat();
    		y = in.readFloat();
    		
    		PointF doorPos = new PointF(x, y);
    		m_door.add(doorPos);
    	}
    	
    	if ((iWall != MyApplication.m_iFloor) && (iWall != MyApplication.m_iCeiling)) {
    		// The planes are rebuilt from the loaded points and thickness before their own data is
    		// read into them.
    		for (Plane aPlane: mPlanes) {
    			aPlane.Create(ctx, m_points, m_thick);
    		}
    		mPlanes[iLeftPlane].loadSample(ctx, in, iWall, arcVersion);
    		mPlanes[iRightPlane].loadSample(ctx, in, iWall, arcVersion);
    	}
    	else { // background, floor
        	m_texture.loadSample(ctx, in, iWall, -1, arcVersion);
        	
        	// Archives up to version 8 have no canvas count and are treated as holding one item.
        	int canvasContentItems = 1;
        	if (arcVersion > 8)
            	canvasContentItems = in.readInt();
        	
            if (canvasContentItems > 0) {
            	String textureBmpPath = m_texture.getBmpPath();
            	if (textureBmpPath != null) {
            		// read bitmap from assets
                    Bitmap textureBmp = Utils.readAssetsBitmap(ctx, textureBmpPath);
                    
                    if (textureBmp != null) {   
                    	// The texture is rotated by -90 degrees, written to the canvas bitmap path
                    	// and added as a canvas item read from that file. Both bitmaps are then
                    	// recycled, since only the saved file is kept.
                    	Bitmap rotBmp = Utils.RotateBitmap(ctx, textureBmp, -90.0f);
                    	String canvasBmpPath = myApp.getCanvasBitmapPath(ctx, iWall, -1, 0);
                    	Utils.writeBitmap(rotBmp, canvasBmpPath, null);
                    	m_canvas.CreateItem(canvasBmpPath, BmpType.SDCARD, 0.0f);
                    	
                    	textureBmp.recycle();
                    	rotBmp.recycle();
                    }
                       	       
            	}
            }  
    	}
    	
    	// Clears the side planes' doors and sends every loaded door to them again, so the planes
    	// match m_door; m_doorDist is not refilled here.
    	int nDoors = m_door.size();
    	mPlanes[iLeftPlane].clearDoors();
    	mPlanes[iRightPlane].clearDoors();
    	for (int iDoor = 0; iDoor < nDoors; iDoor++) {
    		PointF pos = m_door.get(iDoor);
    		mPlanes[iLeftPlane].setDoor(pos);
    		mPlanes[iRightPlane].setDoor(pos);
    	}	        
	}
	
	/**
	 * Follows the same layout and steps as loadSample, except that the floor or ceiling texture
	 * bitmap is read from the file path the texture holds.
	 */
	public void LoadData(Context ctx, ObjectInputStream in, int arcVersion) throws IOException {

    	int iWall;
    	iWall = in.readInt();
    	
    	int nPoints = in.readInt();
    	for (int i = 0; i < nPoints; i++) {
    		float x, y;
    		x = in.readFloat();
    		y = in.readFloat();
    		
    		m_points[i] = new PointF(x, y);
    	}
    	
    	m_rect.left = in.readFloat();
    	m_rect.top = in.readFloat();
    	m_rect.right = in.readFloat();
    	m_rect.bottom = in.readFloat();
    	
    	m_color = in.readInt();
    	if (arcVersion > 8)
    		m_color = 0;
    	
    	m_height = in.readFloat();
        if (arcVersion < 11) {
        	m_thick = in.readInt();
        	m_thick = m_thick / 1000;
        }
        else {
        	m_thick = in.readFloat();
        }
    	
        m_material = in.readInt();
    	
    	int nDoor = in.readInt();
    	
    	if (nDoor > 0) m_door.clear();
    	
    	for (int i = 0; i < nDoor; i++) {
    		float x, y;
    		x = in.readFloat();
    		y = in.readFloat();
    		
    		PointF doorPos = new PointF(x, y);
    		m_door.add(doorPos);
    	}
    	
    	if ((iWall != MyApplication.m_iFloor) && (iWall != MyApplication.m_iCeiling)) {
    		for (Plane aPlane: mPlanes) {
    			aPlane.Create(ctx, m_points, m_thick);
    		}
    		mPlanes[iLeftPlane].LoadData(ctx, in, iWall, arcVersion);
    		mPlanes[iRightPlane].LoadData(ctx, in, iWall, arcVersion);
    	}
    	else { // background, floor
        	m_texture.LoadData(ctx, in, iWall, -1, arcVersion);
        	
        	int canvasContentItems = 1;
        	if (arcVersion > 8)
            	canvasContentItems = in.readInt();
        	
            if (canvasContentItems > 0) {
            	String textureBmpPath = m_texture.getBmpPath();
            	if (textureBmpPath != null) {
            		// read bitmap from file
                    Bitmap textureBmp = Utils.readBitmap(textureBmpPath);
                    
                    if (textureBmp != null) {   
                    	// rotate bitmap to portrait mode
                    	Bitmap rotBmp = Utils.RotateBitmap(ctx, textureBmp, -90.0f);
                    	String canvasBmpPath = myApp.getCanvasBitmapPath(ctx, iWall, -1, 0);
                    	Utils.writeBitmap(rotBmp, canvasBmpPath, null);
                    	m_canvas.CreateItem(canvasBmpPath, BmpType.SDCARD, 0.0f);
                    	
                    	textureBmp.recycle();
                    	rotBmp.recycle();
                    }                   	       
            	}
            }
    	}
    	
    	int nDoors = m_door.size();
    	mPlanes[iLeftPlane].clearDoors();
    	mPlanes[iRightPlane].clearDoors();
    	for (int iDoor = 0; iDoor < nDoors; iDoor++) {
    		PointF pos = m_door.get(iDoor);
    		mPlanes[iLeftPlane].setDoor(pos);
    		mPlanes[iRightPlane].setDoor(pos);
    	} 		        
	}
	
	/**
	 * The distance is measured from m_points[0], so the endpoints must be set first. The same pos
	 * object is stored in m_door and passed to both side planes.
	 */
	public void setDoor(PointF pos) {
		
		// add door pos
		m_door.add(pos);
		// calc distance
		float doorDist = Utils.getDistance(m_points[0], pos);
		m_doorDist.add(doorDist);
		
		mPlanes[iLeftPlane].setDoor(pos);
		mPlanes[iRightPlane].setDoor(pos);
	}
	
	public Vector<PointF> getDoor() {
		return m_door;
	}
	
	/**
	 * Removes the i-th door and its distance. The index must be in range for both lists, and the
	 * planes are not updated here.
	 */
	public void deleteDoor(int i) {
		m_door.remove(i);
		m_doorDist.remove(i);
	}
	
	/**
	 * Makes a single canvas item that covers the whole bitmap, so a 640x480 bitmap gives an item
	 * from (0,0) with size 640x480, and stores it through putCanvasItems.
	 */
	public void putDefaultCanvas(Bitmap bitmap) {
    	int curW = bitmap.getWidth();
    	int curH = bitmap.getHeight();
    	
    	CanvasItem canvasItem = new CanvasItem(bitmap, 0, 0, curW, curH);
		Vector <CanvasItem> canvasItems = new Vector <CanvasItem>(); 
    	canvasItems.add(canvasItem);
    	putCanvasItems(canvasItems);
	}
	
	/**
	 * Returns the live array, so callers change these planes directly.
	 */
	public Plane [] getPlanes() {
		return mPlanes;
	}
	
	
	/**
	 * clearDoorDist and addDoorDist let callers rebuild the distance list, for example after a
	 * load, which fills only m_door.
	 */
	public void clearDoorDist() {
		m_doorDist.clear();
	}
	
	public void addDoorDist(float doorDist) {
		m_doorDist.add(doorDist);
	}
	
	public Vector<Float> getDoorDist() {
		return m_doorDist;
	}
}
