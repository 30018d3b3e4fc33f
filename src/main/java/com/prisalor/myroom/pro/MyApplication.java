/*
 * Holds the single in-memory room model that the rest of the app shares: a list of wall locations,
 * separate floor and ceiling entries, the camera pose, selection indices, an undo buffer and a
 * floor contour. The instance is published through a static field set in onCreate and reached
 * through getInstance. Projects are stored under a per-project directory as a binary
 * ObjectOutputStream archive, and SaveData, loadData, loadSample and LoadTemplate must all agree
 * on its field order. A separate small file remembers the last project name. Area, perimeter and
 * wall-surface figures are derived from the walls and contour, and the network methods post
 * multipart requests to one server URL on the calling thread.
 */
package com.prisalor.myroom.pro;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.prisalor.myroom.pro.Viewer3D.GLCamera;
import com.prisalor.myroom.pro.Viewer3D.Room;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.FloatBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Android creates this Application subclass once per process, so its fields act as process-wide
 * state for every activity that calls getInstance.
 */
public class MyApplication extends Application {
	/**
	 * Assigned in onCreate, so getInstance returns null if it is called before the application has
	 * been created.
	 */
	private static MyApplication singleton;
	private static final String TAG = "MyRoom";
	public static final String AUTHENTICATION = "Authentication";
	
	/**
	 * Sentinel wall indices for the floor and ceiling. getWallLocationAt maps them to the floor
	 * and ceiling entries instead of the wall list, and SaveData passes them as those entries'
	 * index. They must stay above any real wall index, or that wall could no longer be reached
	 * through getWallLocationAt.
	 */
	public static final int m_iFloor = 400;
	public static final int m_iCeiling = 500;
	public static final String PREFS_NAME = "MyPrefsFile";
	public static final String DONT_LOAD_PROJECT_AGAIN = "Don't Load Project";

	public static final int REQUEST_SAVE = 0;
	public static final int REQUEST_LOAD = 1;
	public static final int REQUEST_PICK_CONTACT = 2;
	public static final int REQUEST_VIEW_CONTACT = 3;
	public static final int SHARE_ACTIVITY = 4;

	private boolean _sample;
	private WallLocation m_floorLocation;
	private WallLocation m_ceilingLocation;
	/**
	 * Forms the middle segment of every ArchiveDir path. It must hold the intended project before
	 * any save, load or path method runs. ClearModel resets it to null.
	 */
	public String g_projectName;
	private String cameraImages;
	
	/**
	 * File name of the archive inside ArchiveDir. The same name is used inside the bundled sample
	 * asset folder.
	 */
	private static String archiveFileName = "MyRoomData.dat";
	
	/**
	 * Cleared after a successful save, load or sample load. LoadTemplate sets it because a
	 * template has not been saved yet.
	 */
	private boolean m_modified = false;

	
	public GLCamera mCamera;
	
	public float [][] m_ray;
	public FloatBuffer m_rayVertexBuffer;
	public ExternObject _selectedObject = null;
	public static boolean gConnected = false;
	public static String myURL = "http://api.server.example/5il/api.php";
	public static ArrayList<String> myContactList = new ArrayList<String> ();
	
	/**
	 * Outline polygon used by the area, perimeter and exterior-wall tests. m_isContour records
	 * whether the last CalcContour call succeeded and is reset on clear and on load.
	 */
	Contour mContour = new Contour();
	private boolean m_isContour = false;
	public ArrayList<ProjectListItem> myProjectList = new ArrayList<ProjectListItem> ();
	private ProgressDialog m_progressDialog;
	
	public int lastCanvasColor = Color.WHITE;

	
	/**
	 * Undo history. Each load method clears it, so undo never reaches past a freshly loaded model.
	 */
	UndoBuffer m_undo = new UndoBuffer();

	public static MyApplication getInstance() {
		return singleton;
	}
	
	/**
	 * Publishes this instance through the static singleton field before any activity can ask for
	 * it.
	 */
	public void onCreate() {
		super.onCreate();
		singleton = this;
	}
	
		
	
	public int wallNumberLimit = 30;
	
	/**
	 * Four segments of a 4 by 8 rectangle centred at the origin, with x from -2 to 2 and y from -4
	 * to 4. Each segment ends where the next one starts, closing the loop. calcBoundingBox over
	 * these walls gives RectF(-2, -4, 2, 4).
	 */
	PointF[][] emptyWalls = {{new PointF( 2, -4), new PointF(-2, -4)} ,{new PointF(-2, -4), new PointF(-2,4)},
										{new PointF(-2, 4), new PointF(2,4)},{new PointF(2,4), new PointF(2, -4)}};		
	
	private Bitmap m_defWallBitmap; // Fallback texture when a wall has none
	/**
	 * Drawable resource used for the cached default bitmap and for every default texture that
	 * InitEmptyRoom assigns.
	 */
	private int defWallBitmapID = R.drawable.background_wall;

	/**
	 * -1 means no selection. getWallLocationAt(-1) returns null, so lookups through the selection
	 * yield nothing rather than a wall.
	 */
	private int m_iSelectedWall = -1;
	private int m_iSelectedPlane = -1;
	public Room m_Room = null;
	private Vector<WallLocation> m_WallLocations = new Vector<WallLocation>(); 
	/**
	 * Camera x, y, z. Plan coordinates map as 3D x = plan x and 3D z = -plan y; adjustCameraPos,
	 * changePlanCameraPos and get2DCameraPosition all rely on this. The load methods force y back
	 * to 1.5.
	 */
	private float[] m_cameraPosition = {0.0f, 1.5f, 1.0f};
	/**
	 * Default view direction looks along negative z.
	 */
	private float[] m_cameraViewDir = {0.0f, 0.0f, -1.0f};
	private float m_rotateX;
	private float m_rotateY;
	
	private boolean m_flagSampleProject = false;

	
	/**
	 * Loads the default wall bitmap only once, then resolves the MyRoom directory and creates it.
	 * When external storage is unavailable, getRootDir casts the context to Activity, so callers
	 * must pass an Activity in that case.
	 */
	public void Init(Context context) {
		Log.d(TAG, "Init");
		if(m_defWallBitmap==null) {
			m_defWallBitmap = Utils.getBitmapByResourceID(context, defWallBitmapID);
		}

		cameraImages = MyRoomDir(context);
		makeDir(cameraImages);
		_selectedObject = null;
	}
	
	public String getCameraImagesPath() {
		return cameraImages;
	}
		
	/**
	 * Returns true if the directory already exists or mkdirs created it, including any missing
	 * parents. It returns false only when creation fails.
	 */
	public boolean makeDir(String dir) {
		File f = new File(dir);
		if(!f.exists()) {
			boolean res = f.mkdirs();
			if(!res) {
				Log.d(TAG, "MyApplication mkdir failed: "+dir);
				return false;
			}
		}
		return true;
	}
	/**
	 * The walls must be rebuilt before calcBoundingBox runs, because the floor and ceiling
	 * rectangles come from the walls' extents; an empty list would make that box null. With the
	 * default walls the box is (-2, -4, 2, 4), and adjustCameraPos then moves the camera to x = 0,
	 * z = 0.
	 */
	public void InitEmptyRoom(Context context) {
		m_WallLocations.clear();

		int nWalls = emptyWalls.length;
		for(int iWall=0; iWall<nWalls; iWall++) {
			WallLocation wl = new WallLocation(context, emptyWalls[iWall], Settings.getHeight(context));
			// The wall and each of its side planes get the same default drawable. Each plane
			// receives its own new TextureContent, so changing one plane's texture does not touch
			// the other.
			wl.putTextureDrawableId(context, defWallBitmapID);
			Plane[] planes = wl.getPlanes();
			TextureContent leftTextureContent = new TextureContent();
			leftTextureContent.putDrawableId(defWallBitmapID, TextureContent.BmpType.DRAWABLE);
			planes[WallLocation.iLeftPlane].setTextureContent(leftTextureContent);
			
			TextureContent rightTextureContent = new TextureContent();
			rightTextureContent.putDrawableId(defWallBitmapID, TextureContent.BmpType.DRAWABLE);
			planes[WallLocation.iRightPlane].setTextureContent(rightTextureContent);
			
			m_WallLocations.add(wl);
		}
		RectF boundBox = calcBoundingBox();
		m_floorLocation = new WallLocation(context, m_iFloor, boundBox);
		m_floorLocation.putTextureDrawableId(context, defWallBitmapID);
		
		m_ceilingLocation = new WallLocation(context, m_iCeiling, boundBox);
		m_ceilingLocation.putTextureDrawableId(context, defWallBitmapID);
		 
		adjustCameraPos();
	}
	
	/**
	 * Creates the root and archive directories as a side effect and ignores makeDir failures. For
	 * iWall 2 and iPlane 1 it returns ".../data/TextureContent_2_1.jpg". An iPlane of -1 means the
	 * whole wall and gives "TextureContent_2.jpg".
	 */
	public String getTextureContentPath(Context context, int iWall, int iPlane) {
		String rootDir = MyRoomDir(context);
		makeDir(rootDir);
		String archiveDir = ArchiveDir(context);
		makeDir(archiveDir);
		String bmpPath;
		if(iPlane!=-1) {
			bmpPath = archiveDir+File.separator+"TextureContent_"+iWall+"_"+iPlane+".jpg"; 
		}
		else {
			bmpPath = archiveDir+File.separator+"TextureContent_"+iWall+".jpg"; 
		}
		return bmpPath;
	}
	
	public int getNumWalls() {
		return m_WallLocations.size();
	}
	
	/**
	 * Returns null when there are no walls. Otherwise min and max are seeded from the first wall's
	 * first point rather than from zero, so a room entirely at positive coordinates does not get
	 * stretched to the origin. Both endpoints of each wall are scanned, and the RectF top holds
	 * the smallest y.
	 */
	public RectF calcBoundingBox() {
		if(m_WallLocations.isEmpty()) {
			return null;
		}
		WallLocation wl = m_WallLocations.get(0);
		float maxX = wl.m_points[0].x;
		float minX = maxX;
		float maxY = wl.m_points[0].y;
		float minY = maxY;
		
		int N  = m_WallLocations.size();
		for(int i=0; i<N; i++) {
			WallLocation  wl1 = m_WallLocations.get(i);
			for(int j=0; j<2; j++) {
				minX = Math.min(minX, wl1.m_points[j].x);
				minY = Math.min(minY, wl1.m_points[j].y);
				maxX = Math.max(maxX,  wl1.m_points[j].x);
				maxY = Math.max(maxY,  wl1.m_points[j].y);
			}
		}
		return new RectF(minX, minY, maxX, maxY);
	}

	/**
	 * Centres the camera over the plan. A box of (0, 0, 6, 4) has centre (3, 2), giving camera x =
	 * 3 and z = -2 with y unchanged. A null box leaves the camera where it was.
	 */
	public void adjustCameraPos() {
		RectF rect = calcBoundingBox();
		if(rect!=null) {
			float centerX = (rect.left + rect.right)/2;
			float centerY = (rect.top + rect.bottom)/2;
			m_cameraPosition[0] = centerX;
			m_cameraPosition[2] = -centerY;
		}
	}
	/**
	 * Converts a plan point to camera coordinates: plan (1, 3) becomes x = 1 and z = -3. Height is
	 * left untouched.
	 */
	public void changePlanCameraPos(float[] cameraPos) {
		m_cameraPosition[0] = cameraPos[0];
		m_cameraPosition[2] = -cameraPos[1];
		
	}
	/**
	 * -1 returns null, m_iFloor and m_iCeiling return the floor and ceiling entries, and any other
	 * value indexes the wall vector. Vector.get throws ArrayIndexOutOfBoundsException for an index
	 * out of range.
	 */
	public WallLocation getWallLocationAt(int iWall) {
		WallLocation wl;
		if(iWall==-1) {
			return null;
		}
		else if(iWall==m_iFloor) {
			return m_floorLocation;
		}
		else if(iWall==m_iCeiling) {
			return m_ceilingLocation;
		}
		else {
			wl = m_WallLocations.get(iWall);
			return wl;
		}
	}
	/**
	 * Calls Clear on every wall, the floor and the ceiling, then drops the walls from the list.
	 * The floor and ceiling references are kept. It also resets selection, project name, contour
	 * and the extern-object container. The undo buffer and the camera are not touched here.
	 */
	public void ClearModel(Context context) {
		if(m_WallLocations!=null) {
			for(int i=0; i<m_WallLocations.size(); i++) {
				WallLocation wl = m_WallLocations.get(i);
				wl.Clear(context);
			}
			m_WallLocations.clear();
		}
		if(m_floorLocation!=null) {
			m_floorLocation.Clear(context);
		}
		if(m_ceilingLocation!=null) {
			m_ceilingLocation.Clear(context);
		}
		setSelectedWallIndex(-1);
		g_projectName = null;
		
		mContour.clear();
		m_isContour = false;
		
		clearExternObjects();
	}
	
	/**
	 * Each wall is wrapped in new WallLocation(wl), so the stored list holds different objects
	 * from the caller's vector.
	 */
	public void UpdateWallLocations(Vector<WallLocation> walls) {
		m_WallLocations.clear();
		for(int i=0; i<walls.size(); i++) {
			WallLocation wl = walls.get(i);
			m_WallLocations.add(new WallLocation(wl));
		}
	}
	
	public void setSelectedWallIndex(int m_iSelectedWall) {
		this.m_iSelectedWall = m_iSelectedWall;
	}
	public int getSelectedWallIndex() {
		return m_iSelectedWall;
	}
	public void setSelectedPlaneIndex(int iPlane) {
		m_iSelectedPlane = iPlane;
	}
	public int getSelectedPlaneIndex() {
		return m_iSelectedPlane;
	}
	
	/**
	 * Reloads the resource if the cached bitmap was never loaded or has since been recycled.
	 * Callers therefore never get a recycled bitmap from this method.
	 */
	public Bitmap getDefaultBitmap(Context context) {
		if(m_defWallBitmap==null || m_defWallBitmap.isRecycled()) {
			m_defWallBitmap = Utils.getBitmapByResourceID(context, defWallBitmapID);
		}
		return m_defWallBitmap;
	}
		
	public WallLocation getFloor() { 
		return m_floorLocation;
	}
	
	public WallLocation getCeiling() { 
		return m_ceilingLocation;
	}
	
	/**
	 * Creates the floor on first use. After that only the rectangle is replaced, keeping the
	 * existing texture and other state. The RectF is stored by reference.
	 */
	public void UpdateFloor(Context context, RectF rect) {
		if(m_floorLocation==null) {
			m_floorLocation = new WallLocation(context, m_iFloor, rect);
		}
		else {
			m_floorLocation.m_rect = rect;	
		}
	}
	
	public void UpdateCeiling(Context context, RectF rect) {
		if(m_ceilingLocation==null) {
			m_ceilingLocation = new WallLocation(context, m_iCeiling, rect);
		}
		else {
			m_ceilingLocation.m_rect = rect;	
		}
	}

	/**
	 * Returns null for index -1, because getWallLocationAt gives no wall for it.
	 */
	public Vector<CanvasItem> getCanvasItems(int iWall) {
		Vector<CanvasItem> canvasItems = null;
		WallLocation wl = getWallLocationAt(iWall);
		if(wl!=null) {
			canvasItems = wl.getCanvasItems();
		}
		return canvasItems;
	}
	/**
	 * No null check here, so the index must name an existing wall, floor or ceiling; -1 would fail
	 * on the null wall.
	 */
	public void putTexture(Context context, Bitmap bitmap, int iWall) {
		WallLocation wl = getWallLocationAt(iWall);
		wl.putTexture(context, bitmap, iWall);
	}
	public void putCanvasItems(Vector<CanvasItem> canvasItems, int iWall) {
		WallLocation wl = getWallLocationAt(iWall);
		wl.putCanvasItems(canvasItems);
	}

	public TextureContent getTextureContent(Context context, int iWall) {
		WallLocation wl = getWallLocationAt(iWall);
		if(wl!=null) {
			return wl.getTextureContent();
		}
		else 
			return null;
	}
	/**
	 * Falls back to the shared default bitmap when the index has no wall or the wall returns no
	 * texture. The result is therefore non-null as long as the default resource loads.
	 */
	public Bitmap getTexture(Context context, int iWall) {
		Bitmap bitmap = null;
		WallLocation wl = getWallLocationAt(iWall);
		if(wl!=null) {
			bitmap = wl.getTexture(context);
		}
		if(bitmap==null)
			return getDefaultBitmap(context);
		else
			return bitmap; 
	}


	public void putUndo(Undo undo) {
		m_undo.Put(undo);
	}
	
	public Undo getUndo() {
		return m_undo.Get(); 
	}

	public void clearUndo() {
		m_undo.Clear();
	}
	
	public boolean isUndoExists() {
		return !m_undo.isEmpty();
	}
	
	/**
	 * Copies the first three elements of each array, so both must hold at least three values. The
	 * stored camera arrays keep their identity.
	 */
	public void putCamera(float[] position, float[] viewDir, float rotateX, float rotateY) {
		for(int i=0; i<3; i++) {
			m_cameraPosition[i] = position[i];
			m_cameraViewDir[i] = viewDir[i];
		}
		m_rotateX = rotateX;
		m_rotateY = rotateY;
	}
	
	/**
	 * Fills the caller's arrays in place. position and viewDir need three slots and rotate needs
	 * two.
	 */
	public void getCamera(float[] position, float[] viewDir, float[] rotate) {
		for(int i=0; i<3; i++) {
			position[i] = m_cameraPosition[i];
			viewDir[i] = m_cameraViewDir[i]; 
		}
		rotate[0] = m_rotateX;
		rotate[1] = m_rotateY;
	}
	
	/**
	 * Inverse of changePlanCameraPos. Camera (3, 1.5, -2) gives plan position (3, 2).
	 */
	public void get2DCameraPosition(float[] pos) {
		pos[0] = m_cameraPosition[0];
		pos[1] = -m_cameraPosition[2];
	}

	/**
	 * Computes the 2D cross product of (eye - point1) and (point2 - point1) to tell which side of
	 * the wall line the eye lies on. For a wall from (0,0) to (1,0) with the eye at (0,1), the
	 * product is 0*0 - 1*1 = -1, so it returns -1; with the eye at (0,-1) it returns 1. An eye
	 * exactly on the line also returns 1.
	 */
	public int CalcWallDirection(PointF point1, PointF point2, PointF eye) {
		float[] v1 = new float[2];
		float[] v2 = new float[2];
		
		v1[0] = eye.x - point1.x;
		v1[1] = eye.y - point1.y;
		v2[0] = point2.x - point1.x;
		v2[1] = point2.y - point1.y;
		
		return ((v1[0]*v2[1] - v1[1]*v2[0])<0.f)? -1: 1;
	}
	
	
	/**
	 * Works in two independent steps. First the last-project-name file is written, and a failure
	 * there is only logged. Then the archive is written: version, wall count, each wall, a floor
	 * flag plus data, a ceiling flag plus data, eight camera floats, and the extern-object
	 * container. Every loader reads fields in exactly this order.
	 */
	public boolean SaveData(Activity context) {
		int arcVersion = getArcVersion();
		try {
			// remember the last project name
			String rootDir = MyRoomDir(context);
			makeDir(rootDir);
			String rootFile = rootDir+File.separator+"LastProjectName"+".dat";
			FileOutputStream fos = new FileOutputStream(rootFile);
			BufferedOutputStream bos= new BufferedOutputStream(fos);
			ObjectOutputStream out = new ObjectOutputStream(bos);
			
			// A leading 0 or 1 flag tells getLastProjectName whether a UTF name follows.
			if(g_projectName == null) {
				out.writeInt(0);
			}
			else {
				out.writeInt(1);
				out.writeUTF(g_projectName);
			}
			
			out.flush();
			out.close();	
		} catch (IOException e) {
			Log.d(TAG, "MyApplication.SaveData IOException "+e.toString()+"\n"+e.getStackTrace());
		}
		
		try {
			String archiveDir = ArchiveDir(context);
			// Without the archive directory no file can be opened there, so the save stops with
			// false before anything is written.
			if(!makeDir(archiveDir)) {
				return false;
			}
			String arcFile = archiveDir+File.separator+archiveFileName;
			Log.d(TAG, "MyApplication.SaveData arcFile="+arcFile);
			FileOutputStream fos;
			fos = new FileOutputStream(arcFile);
			BufferedOutputStream bos= new BufferedOutputStream(fos);
			ObjectOutputStream out = new ObjectOutputStream(bos);
			int nWalls = m_WallLocations.size();
			
			// The version comes first so that readers can decide which optional blocks follow.
			out.writeInt(arcVersion);
			out.writeInt(nWalls);
			for(int i=0; i<nWalls; i++) {
				WallLocation wl = m_WallLocations.get(i);
				// Each wall writes itself to the shared stream and is given its position in the
				// list as its index.
				wl.SaveData(context, out, i, arcVersion);
			}
			
			// The 0/1 presence flags let the loaders skip a missing floor or ceiling without
			// desynchronising the stream.
			if(m_floorLocation!=null) {
				out.writeInt(1);
				m_floorLocation.SaveData(context, out, m_iFloor, arcVersion);
			}
			else {
				out.writeInt(0);
			}
			if(m_ceilingLocation!=null) {
				out.writeInt(1);
				m_ceilingLocation.SaveData(context, out, m_iCeiling, arcVersion);
			}
			else {
				out.writeInt(0);
			}
			
			
			// save camera data:
			if(arcVersion>1) {
				for(int i=0; i<3; i++) {
					out.writeFloat(m_cameraPosition[i]);
				}
				for(int i=0; i<3; i++) {
					out.writeFloat(m_cameraViewDir[i]);
				}
				out.writeFloat(m_rotateX);
				out.writeFloat(m_rotateY);
			}
			ContainerExternObjects container = ContainerExternObjects.getInstance();
			container.SaveData(context, arcVersion, out);
			
			out.flush();
			out.close();
			
			// Cleared only after the whole archive has been flushed and closed. An IOException
			// leaves the model marked as modified.
			m_modified = false;
			
			return true;
		} catch (IOException e) {
			Log.d(TAG, "MyApplication.SaveData IOException "+e.toString()+"\n"+e.getStackTrace());
			return false;
		}
	
	}
	
	/**
	 * Version stamped into new archives. Loaders read camera data only above 1 and extern objects
	 * only above 11, so any format change must raise this number and add a matching branch in the
	 * loaders.
	 */
	public int getArcVersion() {
		return 13;
	}

	/**
	 * Clears the extern container before anything else and reads from ArchiveDir, so g_projectName
	 * must already name the project. A missing file returns false with the walls intact. After the
	 * stream opens, the walls are cleared, so a zero wall count returns false with an empty model.
	 */
	public boolean loadData(Activity context) {
		try {
			FileInputStream fis;
	
			ContainerExternObjects container = ContainerExternObjects.getInstance();
			container.clear();
			
			String archiveDir = ArchiveDir(context);
			String arcFile = archiveDir+File.separator+archiveFileName;
			File file = new File(arcFile);
			if(!file.exists()) {
				Log.d(TAG, "MyApplication.LoadData arcFile does not exist "+arcFile);
				return false;
			}
			fis = new FileInputStream(arcFile);
			BufferedInputStream bis= new BufferedInputStream(fis);
			ObjectInputStream in = new ObjectInputStream(bis);
			m_WallLocations.clear();
		
			int arcVersion = in.readInt();
			int nWalls = in.readInt();
			if(nWalls==0) {
				in.close();
				return false;
			}
			for(int i=0; i<nWalls; i++) {
				WallLocation  wl = new WallLocation(context);
				wl.LoadData(context, in, arcVersion);
				m_WallLocations.add(wl);
			}
			
			// load the floor
			RectF boundBox = MyApplication.getInstance().calcBoundingBox();
			m_floorLocation = new WallLocation(context, m_iFloor, boundBox);
			m_ceilingLocation = new WallLocation(context, m_iCeiling, boundBox);
			
			int floor = in.readInt();
			if(floor==1) {
				m_floorLocation.LoadData(context, in, arcVersion);
			}
			// load ceiling:
			int ceiling = in.readInt();
			if(ceiling==1) {
				m_ceilingLocation.LoadData(context, in, arcVersion);
			}
			
			// load camera
			if(arcVersion>1) {
				for(int i=0; i<3; i++) {
					m_cameraPosition[i] = in.readFloat();
				}
				// The stored height is overwritten with the default 1.5, keeping eye height fixed
				// whatever the archive holds.
				m_cameraPosition[1] = 1.5f;
				for(int i=0; i<3; i++) {
					m_cameraViewDir[i] = in.readFloat();
				}
				m_rotateX = in.readFloat();
				m_rotateY = in.readFloat();
			}
	
			// Archives of version 11 or below carry no extern-object block. The container stays
			// empty from the clear at the start.
			if(arcVersion>11) {
				container.LoadData(context, arcVersion, in);
			}
			in.close();
			
			m_isContour = false;
			clearUndo();
			
			long availMem = Utils.availMem(this);
			Log.d(TAG, "After LoadData available memory: "+availMem);
			
			// saving the last project name:
			String rootDir = MyRoomDir(context);
			makeDir(rootDir);
			String rootFile = rootDir+File.separator+"LastProjectName"+".dat";
			FileOutputStream fos;
			fos = new FileOutputStream(rootFile);
			BufferedOutputStream bos= new BufferedOutputStream(fos);
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeInt(1);
			out.writeUTF(g_projectName);
			out.flush();
			out.close();	
			m_modified = false;
			
			return true;
		} catch (IOException e) {
			Log.d(TAG, "MyApplication.LoadData IOException "+e.toString()+"\n"+e.getStackTrace());
		}
		
		return false;
	}
	
	public void setModified(boolean modified ) {
		m_modified = modified;
	}
	
	public boolean isModified() {
		return m_modified;
	}

	/**
	 * Same field order as loadData, but read from the bundled asset sample/data/<archive name> and
	 * decoded with WallLocation.loadSample. ClearModel runs first, then the name is set to
	 * "Sample", so any path built later points at a Sample project directory.
	 */
	public boolean loadSample(Activity context) {
		try {
			ClearModel(context);
	
			ContainerExternObjects container = ContainerExternObjects.getInstance();
			
			g_projectName = "Sample";
			String arcFile = "sample"+File.separator+"data"+File.separator+archiveFileName;
			
			AssetManager assetManager = this.getAssets();
			InputStream is = assetManager.open(arcFile);
			BufferedInputStream bis= new BufferedInputStream(is);
			ObjectInputStream in = new ObjectInputStream(bis);
			m_WallLocations.clear();
		
			int arcVersion = in.readInt();
			int nWalls = in.readInt();
			// A zero wall count returns false with the model already cleared.
			if(nWalls==0) {
				return false;
			}
			for(int i=0; i<nWalls; i++) {
				WallLocation  wl = new WallLocation(context);
				wl.loadSample(context, in, arcVersion);
				m_WallLocations.add(wl);
			}
			
			// load the floor
			RectF boundBox = MyApplication.getInstance().calcBoundingBox();
			m_floorLocation = new WallLocation(context, m_iFloor, boundBox);
			m_ceilingLocation = new WallLocation(context, m_iCeiling, boundBox);
			
			int floor = in.readInt();
			if(floor==1) {
				m_floorLocation.loadSample(context, in, arcVersion);
			}
			// load ceiling:
			int ceiling = in.readInt();
			if(ceiling==1) {
				m_ceilingLocation.loadSample(context, in, arcVersion);
			}
			
			// load camera
			if(arcVersion>1) {
				for(int i=0; i<3; i++) {
					m_cameraPosition[i] = in.readFloat();
				}
				m_cameraPosition[1] = 1.5f;
				for(int i=0; i<3; i++) {
					m_cameraViewDir[i] = in.readFloat();
				}
				m_rotateX = in.readFloat();
				m_rotateY = in.readFloat();
			}
	
			if(arcVersion>11) {
				// The sample archive's extern objects are read into the shared container only when
				// its version is above 11.
				container.LoadData(context, arcVersion, in);
			}
			
			in.close();
			
			m_isContour = false;
			clearUndo();
			
			long availMem = Utils.availMem(this);
			Log.d(TAG, "After Load Sample available memory: "+availMem);
			
			// saving the last project name:
			String rootDir = MyRoomDir(context);
			makeDir(rootDir);
			String rootFile = rootDir+File.separator+"LastProjectName"+".dat";
			FileOutputStream fos;
			fos = new FileOutputStream(rootFile);
			BufferedOutputStream bos= new BufferedOutputStream(fos);
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeInt(1);
			out.writeUTF(g_projectName);
			out.flush();
			out.close();	
			m_modified = false;
			
			return true;
		} catch (IOException e) {
			Log.d(TAG, "MyApplication.LoadData IOException "+e.toString()+"\n"+e.getStackTrace());
		}
		
		return false;
	}
	
	/**
	 * Reads an asset under templates/. Walls are decoded with loadSample but the floor and ceiling
	 * with LoadData, and no camera or extern-object block is read. ClearModel leaves g_projectName
	 * null and nothing here sets it, so a name must be assigned before any ArchiveDir-based save.
	 */
	public boolean LoadTemplate(Activity context, TemplatesGallery.TemplateItem item) {
		String fileName = item.m_fileName;
		
		try {
			MyApplication app = MyApplication.getInstance();

			// ClearModel is given the application itself as its context rather than the activity.
			app.ClearModel(this);

			AssetManager assetManager = this.getAssets();
			InputStream is = assetManager.open("templates"+File.separator+fileName);
			
			BufferedInputStream bis= new BufferedInputStream(is);
			ObjectInputStream in = new ObjectInputStream(bis);
		
			int arcVersion = in.readInt();
			int nWalls = in.readInt();
	
			for(int i=0; i<nWalls; i++) {
				WallLocation  wl = new WallLocation(context);
				wl.loadSample(context, in, arcVersion);
				m_WallLocations.add(wl);
			}
			
			// load the floor
			RectF boundBox = MyApplication.getInstance().calcBoundingBox();
			m_floorLocation = new WallLocation(context, m_iFloor, boundBox);
			m_ceilingLocation = new WallLocation(context, m_iCeiling, boundBox);
			
			int floor = in.readInt();
			if(floor==1) {
				m_floorLocation.LoadData(context, in, arcVersion);
			}
			// load ceiling:
			int ceiling = in.readInt();
			if(ceiling==1) {
				m_ceilingLocation.LoadData(context, in, arcVersion);
			}
			
			in.close();
			
			m_isContour = false;
			clearUndo();
			
			// Marked modified because the template exists only in memory until it is saved.
			m_modified = true;
			
			return true;
		} catch (IOException e) {
			Log.d(TAG, "MyApplication.LoadData IOException "+e.toString()+"\n"+e.getStackTrace());
		}
		
		return false;
	}
	
	/**
	 * Sets g_projectName only when the file exists and its flag is 1. A missing file or a flag of
	 * 0 leaves the current name unchanged.
	 */
	public void getLastProjectName(Context context) {
		try {
			FileInputStream fis;
			String rootDir = MyRoomDir(context);
			String rootFile = rootDir+File.separator+"LastProjectName"+".dat";
			File file = new File(rootFile);
			if(!file.exists()) {
				Log.d(TAG, "MyApplication.LoadData rootFile does not exist "+rootFile);
				return;
			}
			fis = new FileInputStream(rootFile);
			BufferedInputStream bis= new BufferedInputStream(fis);
			ObjectInputStream in = new ObjectInputStream(bis);
			int nProjects= in.readInt();
			if(nProjects==1) {
				g_projectName = in.readUTF();
			}
			in.close();
			
		} catch (IOException e) {
			Log.d(TAG, "MyApplication.LoadData IOException "+e.toString()+"\n"+e.getStackTrace());
		}
	}
	

	/**
	 * Each subdirectory of the MyRoom folder counts as a project. The ExternObjects folder, which
	 * getDirExternObjects uses for downloads, is skipped. An absent root gives an empty vector.
	 */
	public Vector<String> getLocalProjectNames(Context context) {
		String rootDir = MyRoomDir(context);
		Vector<String> v = new Vector<String>();
		File f = new File(rootDir);
		if(f.exists()) {
			String [] s = f.list();
			for(int i=0; i<s.length; i++) {
				String externObjFolder = "ExternObjects";
				if(s[i].equals(externObjFolder)) {
					continue;
				}
				File f1 = new File(rootDir+File.separator+s[i]);
				if(f1.isDirectory()) {
					v.add(f1.getName());
				}
			}
			return v;
		}
		else {
			return v;
		}
	}
		
	/**
	 * For iWall 1 and item 3 it returns "CanvasItem_1_3.jpg" when iPlane is -1, or
	 * "CanvasItem_1_0_3.jpg" for plane 0. It creates the archive directory as a side effect.
	 */
	public String getCanvasBitmapPath(Context context, int iWall, int iPlane, int iItem) {
		String path;
		String archiveDir = ArchiveDir(context);
		makeDir(archiveDir);
		if(iPlane == -1) {
			path = archiveDir+File.separator+"CanvasItem_"+iWall+"_"+iItem+".jpg";
		}
		else {
			path = archiveDir+File.separator+"CanvasItem_"+iWall+"_"+iPlane+"_"+iItem+".jpg";
		}
		return path;
	}
	
	/**
	 * Builds "CanvasGraffiti_<wall>.jpg" for a whole wall (iPlane -1), or
	 * "CanvasGraffiti_<wall>_<plane>.jpg" otherwise.
	 */
	public String getCanvasGraffitiPath(Context context, int iWall, int iPlane) {
		String path;
		String archiveDir = ArchiveDir(context);
		makeDir(archiveDir);
		if(iPlane == -1) {
			path = archiveDir+File.separator+"CanvasGraffiti_"+iWall+".jpg";
		}
		else {
			path = archiveDir+File.separator+"CanvasGraffiti_"+iWall+"_"+iPlane+".jpg";
		}
		return path;
	}

	/**
	 * Stores whether contour calculation succeeded. calcAreaBrutto returns 0 until this has
	 * produced true.
	 */
	public void CalcContour() {
		m_isContour = mContour.CalcContour();
	}
	
	public boolean isContour()
	{
		return m_isContour;
	}
	
	/**
	 * Splits other segments where myLine crosses them. Lines are matched by endpoint object
	 * identity, not by value. The returned t1 and t2 are treated as fractions along myLine and
	 * otherLine. A split needs t1 within myLine including its ends and t2 strictly inside
	 * otherLine, with 0.001 tolerance.
	 */
	public void TestIntersections( Pair<PointF, PointF> myLine, Vector<Pair<PointF, PointF>> allLines) {
		int nLines = allLines.size();
		float[] t1 = new float[1];
		float[] t2 = new float[1];
		for(int i=0; i<nLines; i++) {
			Pair<PointF, PointF> otherLine = allLines.get(i);
			// Identity comparison skips the line being tested even when it also appears in
			// allLines.
			if(otherLine.first == myLine.first && otherLine.second == myLine.second) {
				continue;
			}
			PointF point = new PointF();
			
			t1[0] = -1;
			t2[0] = -1;
			float [][] l1 = {{myLine.first.x, myLine.first.y},
					{myLine.second.x, myLine.second.y}};
			float [][] l2 = {{otherLine.first.x, otherLine.first.y},
					{otherLine.second.x,otherLine.second.y}};
			if(Utils.LineIntersection(l1, l2, t1,t2, point)) { 
				float eps = 0.001f;
				// For myLine (0,0)-(0,2) and otherLine (-1,1)-(1,1), the crossing is (0,1) with t2
				// at 0.5. The segment (-1,1)-(0,1) is appended and otherLine becomes (0,1)-(1,1).
				if(t1[0]>-eps && t1[0]<1+eps && t2[0]>eps && t2[0]<1-eps) {
					// divide otherLine into two parts
					PointF v1 = new PointF(otherLine.first.x, otherLine.first.y);
					PointF v2 = new PointF(point.x, point.y);
					Pair<PointF, PointF> cut1 = new Pair<PointF, PointF>(v1, v2);
					allLines.add(cut1);
					// Moves the existing PointF object itself, so anything else holding that same
					// object sees the new coordinates.
					otherLine.first.x = point.x;
					otherLine.first.y = point.y;
				}
			}
			// Re-read so that the pieces appended during this loop are also tested in later
			// iterations.
			nLines = allLines.size();
		}
	}

	public PointF[][] triaContour() {
		return mContour.triaContour();
	}
	
	/**
	 * Creates a single-level folder named packageName under the root directory and returns a File
	 * for image.tmp inside it. The file itself is not created here.
	 */
	public File getTempFile(Context context, String packageName) {
		File path = new File(MyApplication.getInstance().getRootDir(context), packageName);
		if (!path.exists()) {
			path.mkdir();
		}
		return new File(path, "image.tmp");
	}
		
	public String MyRoomDir(Context context) {
		return getRootDir(context)+"/MyRoom";
	}
	
	public String ScreenShotRootDir(Context context) {
		String dir = getRootDir(context)+"/BuildApp";
		makeDir(dir);
		return dir;	
	}
	
	/**
	 * For a project named Kitchen this gives <root>/MyRoom/Kitchen/data. Every archive, texture
	 * and canvas path hangs off it.
	 */
	public String ArchiveDir(Context context) {
		return MyRoomDir(context)+File.separator+g_projectName+File.separator+"data";
	}
	
	/**
	 * Uses external storage only when testExternalStorage reports it mounted and writable.
	 * Otherwise it shows a toast on the UI thread and falls back to the app's internal files
	 * directory. That fallback casts the context to Activity, so a plain Context there throws
	 * ClassCastException.
	 */
	public String getRootDir(final Context context) {
		String s;

		if(testExternalStorage()) {
			s = Environment.getExternalStorageDirectory().toString();
		}
		else {
			final Activity activity = (Activity)context;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, R.string.sdcard_unmounted, Toast.LENGTH_SHORT).show();
				}
			});
			s = MyApplication.getInstance().getFilesDir().toString();
	    }
		return s;
	}
	
	/**
	 * Read-only media counts as unavailable, so only MEDIA_MOUNTED returns true.
	 */
	public boolean testExternalStorage() {
		String state;
		boolean mExternalStorageAvailable = false;
	    boolean mExternalStorageWriteable = false;

	    state = Environment.getExternalStorageState();

	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        mExternalStorageAvailable = mExternalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        mExternalStorageAvailable = true;
	        mExternalStorageWriteable = false;
	    } else {
	        mExternalStorageAvailable = mExternalStorageWriteable = false;
	    }
	    return mExternalStorageAvailable && mExternalStorageWriteable;
	}
	
	/**
	 * Sums triangle areas from the contour triangulation. With no contour or a null triangulation
	 * it returns 0. In feet mode each coordinate is divided by METERS_PER_FEET before the area is
	 * taken, so the area shrinks by that factor squared.
	 */
	public float calcAreaBrutto(Context context) {
		float sumArea = 0;

		if(isContour()) {
			PointF[][] arrTria = triaContour();
			if(arrTria!=null) {
				sumArea = 0;
			    String units = Settings.getUnits(context);
				PointF [] tria = new PointF[3];
				for(int i=0; i<arrTria.length; i++) {
					for(int j=0; j<3; j++) {
						PointF pt = new PointF();
						pt.x = arrTria[i][j].x;
						pt.y = arrTria[i][j].y;
						if(units.equals("feet")) { 
							pt.x/=Settings.METERS_PER_FEET;  
							pt.y/=Settings.METERS_PER_FEET;
						}
						tria[j] = pt;
					}
					float s = Utils.calcTriangleArea(tria);
					sumArea += s;
				}
			}
		}

		return sumArea;
	}
	
	/**
	 * Only consecutive points are summed, so the segment from the last point back to the first
	 * counts only if the contour repeats its start. Points (0,0), (3,0), (3,4) give 3 + 4 = 7. The
	 * feet conversion is applied once to the total, and an empty contour gives 0.
	 */
	public float calcPerimeter(Context context) {
		if(mContour.size()!=0) {
			float sum = 0.f;
		    String units = Settings.getUnits(context);
			PointF prev = mContour.get(0);
			for(int i=1; i<mContour.size(); i++) {
				PointF point = mContour.get(i);
				float len = Utils.getDistance(prev, point);
				sum += len;
				prev = point;
			}
			if(units.equals("feet")) {
				sum/=Settings.METERS_PER_FEET;
			}
			return sum;
		}
		return 0.f;
	}
	
	/**
	 * Net area is the gross contour area minus the floor footprint of the interior walls, both in
	 * the same units.
	 */
	public float calcAreaNetto(Context context) {
		float areaBrutto = calcAreaBrutto(context);
		float areaInteriorWalls = calcAreaInteriorWalls(context);
		return areaBrutto - areaInteriorWalls;
	}

	
	/**
	 * Adds length times thickness for each wall that is not on the contour. A 4 by 0.2 wall adds
	 * 0.8. In feet mode both factors are converted before multiplying.
	 */
	public float calcAreaInteriorWalls(Context context) {
		String units = Settings.getUnits(context);
		int nWalls = m_WallLocations.size();
		float interiorArea = 0.f;
		for(int i=0; i<nWalls; i++) {
			WallLocation wl = m_WallLocations.get(i);
			if(isExteriorWall(wl)) {
				continue;
			}
			float L = wl.getWidth();
			float T = wl.getThickness();
			if(units.equals("feet")) { 
				L/=Settings.METERS_PER_FEET;
				T/=Settings.METERS_PER_FEET;
			}
			interiorArea += L*T;
		}
		return interiorArea;
	}
	
	/**
	 * A wall is exterior when it matches some consecutive pair of contour points under
	 * Utils.testEqualLines. With fewer than two contour points the loop never runs and every wall
	 * counts as interior.
	 */
	public boolean isExteriorWall(WallLocation w) {
		PointF[] line1 = w.m_points;
		PointF[] line2 = new PointF[2];
		int nContour = mContour.size();
		for(int j=0; j<nContour-1; j++){
			PointF ptFrom = mContour.get(j);
			PointF ptTo =  mContour.get(j+1);
			line2[0] = ptFrom;
			line2[1] = ptTo;
			if(Utils.testEqualLines(line1, line2)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Adds into the fields of details and never resets them, so the caller must pass zeroed
	 * totals. A regular exterior wall adds its area once to the exterior and once to the interior
	 * totals. A regular interior wall adds both faces to the interior total. Gypsum walls go to
	 * the dry-wall totals, and doors are counted for every wall.
	 */
	public void calcWallSurfaces(Context context, WallDetails details) {
		String units = Settings.getUnits(context);
		Vector<Pair<WallLocation, Integer>> wallsData = new Vector<Pair<WallLocation, Integer>>();
		int nWalls = m_WallLocations.size();
		for(int i=0; i<nWalls; i++) {
			WallLocation w = m_WallLocations.get(i);
			Pair<WallLocation, Integer> aPair;
			if(isExteriorWall(w)) {
				aPair = Pair.create(w, 1);
			}
			else {
				aPair = Pair.create(w, 0);
			}
			wallsData.add(aPair);
		}
		int N = wallsData.size();
		for(int i=0; i<N; i++) {
			Pair<WallLocation, Integer> aPair = wallsData.get(i);
			WallLocation w = aPair.first;
			int mat = w.getMaterial();
			float L = Utils.getDistance(w.m_points[0], w.m_points[1]);
			float H = w.getHeight();
					
			if(units.equals("feet")) { 
				L/=Settings.METERS_PER_FEET;  
				H/=Settings.METERS_PER_FEET;
			}
			// Area is length times height. For a 4 by 2.5 wall the area is 10, so a regular
			// interior wall adds 20 to surfaceInteriorWalls.
			float area = L*H;
			int exterior = aPair.second;
			if(mat==WallLocation.iRegular) {
				if(exterior==1) {
					details.surfaceExteriorWalls += area;
					details.surfaceInteriorWalls += area;
				}
				else {
					details.surfaceInteriorWalls += 2*area;
				}
				details.numOtherWalls++; 
			}
			else if(mat==WallLocation.iGypsum) {
				details.areaDryWalls += area;
				details.numDryWalls++;
			}
			details.numDoors += w.getDoor().size();
		}
	}


	/**
	 * Zips the current archive directory into <root>/export.zip and uploads it. A failed zip
	 * returns false without any network call. The same zip path is reused on each export.
	 */
	public boolean exportProjectToServer(Context context, String email) {
		String inDir = MyApplication.getInstance().ArchiveDir(context);
		String zipFileName = "export";
		
		String zipFilePath = getRootDir(context)+"/"+zipFileName+".zip";
		boolean res;
		if(Utils.packZipFile(inDir, zipFilePath)) {
			res = exportFileToServer(zipFilePath, email); 
		}
		else {
			res = false;
		}
		return res;
	}
	
	/**
	 * Downloads to <root>/<project>.zip, then unpacks into ArchiveDir, creating it first. A failed
	 * download returns false without unpacking.
	 */
	public boolean importProjectFromServer(Context context, String url) {
		String zipFile =getRootDir(context)+"/"+g_projectName+".zip";
		boolean res;
		if(importFileFromURL(context, url, zipFile)) {
			String outDir = ArchiveDir(context);
			makeDir(outDir);
			res = Utils.unpackZipFile(outDir, zipFile);
		}
		else {
			res = false;
		}
		return res;
	}
	/**
	 * Saves the URL's last path segment under the MyRoom folder, so ".../a/b/model.zip" becomes
	 * MyRoom/model.zip. The path is returned whether or not the download succeeded.
	 */
	public String importFileFromURL(Context context, String url) {
		int slash = url.lastIndexOf('/');
		String fileName=url;
		if(slash!=-1) {
			fileName = url.substring(slash+1);
		}
		String path =MyRoomDir(context)+"/"+fileName;
		importFileFromURL(context, url, path);
		return path;
	}
	
	/**
	 * Refuses text content types and unknown lengths (-1), then buffers exactly contentLength
	 * bytes in memory before writing the file. Every failure, including the thrown checks, is
	 * caught, logged and returned as false.
	 */
	public boolean importFileFromURL(Context context, String url, String filePath) {
		try {
			URL u = new URL(url);
			URLConnection uc = u.openConnection();
			if(uc==null) { // failed to connect 
				throw new IOException("uc = null");
			}
			String contentType = uc.getContentType();
			Log.d(TAG, "importFileFromURL: contentType = "+contentType);
			if(contentType==null) { // url is not found
				throw new IOException("contentType = null");
			}
			int contentLength = uc.getContentLength();
			if (contentType.startsWith("text/") || contentLength == -1) {
				throw new IOException("This is not a binary file.");
			}
			InputStream raw = uc.getInputStream();
			if(raw==null) {
				throw new IOException("raw = null");
			}
			InputStream in = new BufferedInputStream(raw);
			byte[] data = new byte[contentLength];
			int bytesRead = 0;
			int offset = 0;
			// read may return fewer bytes than asked, so the loop keeps filling from the current
			// offset until the declared length is reached or the stream ends.
			while (offset < contentLength) {
				bytesRead = in.read(data, offset, data.length - offset);
				if (bytesRead == -1) {
					break;
				}
				offset += bytesRead;
			}
			in.close();

			// A stream that ended early is turned into a failure, so a truncated file is never
			// written.
			if(offset != contentLength) {
				throw new IOException("Only read " + offset + " bytes; Expected " + contentLength + " bytes");
			}
			FileOutputStream out=new FileOutputStream(filePath);
		    out.write(data);
		    out.flush();
		    out.close();
		    return true;
		} catch (Exception e) {
			Log.d(TAG, "importFileFromURL failed: URL="+url+"\n"+e.toString());
		}
		return false;
	}
	/**
	 * Uploads the zip with 3000 ms connect and socket timeouts. The device id, email, UTF-8
	 * project name and file are sent as multipart parts. Only the first response line is parsed as
	 * JSON, and success means its "response" field equals "yes", ignoring case. Any exception,
	 * including missing JSON fields, gives false.
	 */
	private boolean exportFileToServer(String zipFile, String email) {
		String json = null;
		boolean res;
        try {
            HttpClient httpClient = new DefaultHttpClient();
            int timeoutConnection = 3000;
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT) 
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 3000;
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeoutSocket);

            HttpPost postRequest = new HttpPost(myURL);
            httpClient.getParams().setParameter("http.socket.timeout", timeoutSocket);

			File file = new File(zipFile);
			FileBody bin = new FileBody(file);
			String imei = getIMEI();
	    	MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	    	reqEntity.addPart("action", new StringBody("sendmodel"));
	    	reqEntity.addPart("imei", new StringBody(imei));
	        reqEntity.addPart("email", new StringBody(email));
            reqEntity.addPart("modelname", new StringBody(MyApplication.getInstance().g_projectName, Charset.forName("UTF-8")));
	        reqEntity.addPart("file_post", bin);
    		postRequest.setEntity(reqEntity);
 
            HttpResponse response = httpClient.execute(postRequest);
 
            // read the response
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            json = reader.readLine(); 
            JSONTokener tokener = new JSONTokener(json);
            JSONObject o = new JSONObject(tokener);
            String strResponse = o.getString("response");
            res = strResponse.equalsIgnoreCase("yes");
            if(!res) {
             	Log.d(TAG, "exportFileToServer failed: zipFile="+zipFile+ ", email="+email+", response: "+json);
            	
            }
 
        } catch (Exception e) {
            e.printStackTrace();
        	Log.d(TAG, "exportFileToServer exception: "+e.getMessage()+", response="+json);
            res = false;
        }
        return res;
    }

	/**
	 * Appends only the first response line plus a newline to res. It returns true whenever the
	 * request completes, whatever the server answered, so the caller must parse the content
	 * itself.
	 */
	public boolean getProjectNamesFromServer(StringBuilder res) {
		boolean ret = true;
		try
        {
            String imei = getIMEI();
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost postRequest = new HttpPost( myURL);
            
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            reqEntity.addPart("action", new StringBody("loadmodels"));
            reqEntity.addPart("imei", new StringBody(imei));
            
            postRequest.setEntity(reqEntity);
 
            HttpResponse response = httpClient.execute(postRequest);

            // read the response
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
 
            String line = reader.readLine();
            res.append(line).append("\n");
        } catch(Exception e) {
            e.printStackTrace();
            ret = false;
        }
        
        return ret;
	}

	/**
	 * The telephony device id is sent as the user key in every server request.
	 */
	public String getIMEI() {
		 TelephonyManager telephonyManager = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
         return telephonyManager.getDeviceId();
	}
	
	/**
	 * On a reply other than "yes", the server's "msg" text is appended to error. Exceptions give
	 * false with error left as it was.
	 */
	public boolean signUp(String imei, String email, StringBuilder error) {
		boolean res;
		try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost postRequest = new HttpPost( myURL);
            
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            reqEntity.addPart("action", new StringBody("signup"));
            reqEntity.addPart("imei", new StringBody(imei));
            reqEntity.addPart("email", new StringBody(email));
            postRequest.setEntity(reqEntity);
 
            HttpResponse response = httpClient.execute(postRequest);
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            String json = reader.readLine();
 
            JSONTokener tokener = new JSONTokener(json);
            JSONObject o = new JSONObject(tokener);
            String strResponse = o.getString("response");
            if(strResponse.equalsIgnoreCase("yes")) {
            	res = true;
            }
            else {
            	String strError = o.getString("msg");
            	error.append(strError);
            	res = false;
            }
 
		} catch(Exception e) {
			e.printStackTrace();
			res = false;
		}
		return res;
	}
		
	
	/**
	 * Any active network counts as connected. When there is none, a long toast is posted on the
	 * activity's UI thread.
	 */
	public boolean isConnected(final Activity context) {
		
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		boolean res = activeNetInfo!=null;
		 
		if(!res) {	
			context.runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	Toast.makeText(context, R.string.NetworkConnectionFailed, Toast.LENGTH_LONG).show();
		        }
		    });
		}
		return res;
	}
	
	/**
	 * Unlike the other requests, exceptions propagate to the caller instead of becoming false.
	 */
	public boolean isUserExist() throws Exception {
		 String imei = getIMEI();
		 HttpClient httpClient = new DefaultHttpClient();
         HttpPost postRequest = new HttpPost(myURL);
         
         MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
         reqEntity.addPart("action", new StringBody("isexist"));
         reqEntity.addPart("imei", new StringBody(imei));
         
         postRequest.setEntity(reqEntity);
         HttpResponse httpResponse;
		 httpResponse = httpClient.execute(postRequest);
		 // read the response
        BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
        
        String json = reader.readLine();
        JSONTokener tokener = new JSONTokener(json);
        JSONObject o = new JSONObject(tokener);
        String response = o.getString("response");
        return response.equalsIgnoreCase("yes");
	}
	
	public boolean deletePermission(String permissionId) {
		boolean res;
		try {
            String imei = getIMEI();
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost postRequest = new HttpPost( myURL);
            
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            reqEntity.addPart("action", new StringBody("deletepermission"));
            reqEntity.addPart("imei", new StringBody(imei));
            reqEntity.addPart("permission_id", new StringBody(permissionId));
            postRequest.setEntity(reqEntity);
 
            HttpResponse response = httpClient.execute(postRequest);
 
            // read the response
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
 
            String json = reader.readLine();
 
            JSONTokener tokener = new JSONTokener(json);
            JSONObject o = new JSONObject(tokener);
            String strResponse = o.getString("response");
            res = strResponse.equalsIgnoreCase("yes");
 
		} catch(Exception e) {
			e.printStackTrace();
			res = false;
		} 
		
		return res;
	}

	public void clearExternObjects() {
		ContainerExternObjects cont = ContainerExternObjects.getInstance();
		cont.clear();
	}


	/**
	 * On a "yes" reply, the raw "array" string from the JSON is appended to sb for the caller to
	 * parse.
	 */
	public boolean getRemoteTextures(int category, StringBuilder sb) {
		boolean res;
		try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost postRequest = new HttpPost( myURL);
            
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            reqEntity.addPart("action", new StringBody("get_textures_by_category"));
            reqEntity.addPart("imei", new StringBody(getIMEI()));
            reqEntity.addPart("category_id", new StringBody(Integer.toString(category)));
            postRequest.setEntity(reqEntity);
            HttpResponse response = httpClient.execute(postRequest);
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            String json = reader.readLine();

            JSONTokener tokener = new JSONTokener(json);
            JSONObject o = new JSONObject(tokener);
            String strResponse = o.getString("response");
            if(strResponse.equalsIgnoreCase("yes")) {
            	String strArray = o.getString("array");
               	sb.append(strArray);
            	res = true;
             }
            else {
            	res = false;
             }
           } 
		catch(Exception e) {
			e.printStackTrace();
			res = false;
		}
		return res;
	}
	


	
	/**
	 * Sends the notification and ignores the response. Failures are only printed.
	 */
	public void UseTextureNotify(int id) {
		try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost postRequest = new HttpPost( myURL);
            
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            reqEntity.addPart("action", new StringBody("use_notify"));
            reqEntity.addPart("imei", new StringBody(getIMEI()));
            reqEntity.addPart("type", new StringBody("textures"));
            reqEntity.addPart("id", new StringBody(Integer.toString(id)));
            postRequest.setEntity(reqEntity);
            
            httpClient.execute(postRequest);

           } 
		catch(Exception e) {
			e.printStackTrace();
		}
	}


		/**
		 * The object id is embedded in the type text: id 7 is sent as "3d_objects_id_7".
		 */
		public void UseNotifyExternObj(int id) {
			try {
	            HttpClient httpClient = new DefaultHttpClient();
	            HttpPost postRequest = new HttpPost( myURL);
	            
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	            reqEntity.addPart("action", new StringBody("use_notify"));
	            reqEntity.addPart("imei", new StringBody(getIMEI()));
	            reqEntity.addPart("type",new StringBody("3d_objects_id_"+id));
               
                postRequest.setEntity(reqEntity);
	            
	            httpClient.execute(postRequest);

	           } 
			catch(Exception e) {
				e.printStackTrace();
			}
		}


	public boolean PointIntersectsContour(PointF pt, float d) {
		return mContour.PointIntersectsEdge(pt, d);
	}

	/**
	 * On a "yes" reply, the "array" string is appended to sb. Any other answer or an exception
	 * leaves sb as it was and returns false.
	 */
	public boolean getRemoteExternObjects(StringBuilder sb, int category) {
		boolean res = false;
		try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost postRequest = new HttpPost( myURL);
            
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            reqEntity.addPart("action", new StringBody("get_3d_objects_list"));
            reqEntity.addPart("imei", new StringBody(getIMEI()));
            reqEntity.addPart("category_id", new StringBody(Integer.toString(category)));
            postRequest.setEntity(reqEntity);
            HttpResponse response = httpClient.execute(postRequest);
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            String json = reader.readLine();

            JSONTokener tokener = new JSONTokener(json);
            JSONObject o = new JSONObject(tokener);
            String strResponse = o.getString("response");
            if(strResponse.equalsIgnoreCase("yes")) {
            	String strArray = o.getString("array");
               	sb.append(strArray);
            	res = true;
             }
           } 
		catch(Exception e) {
			e.printStackTrace();
		}
		return res;
	}



	
	/**
	 * Downloads go to MyRoom/ExternObjects/<id>, the same folder name that getLocalProjectNames
	 * skips.
	 */
	public String getDirExternObjects(Context context, int id) {
		String folderName = "ExternObjects";
		return MyRoomDir(context)+"/"+folderName+"/"+id;
	}

	/**
	 * An object counts as loaded when its folder holds at least one .obj file. A missing folder or
	 * an empty listing gives false.
	 */
	public boolean isExternObjectLoaded(Context context, int id) {
		boolean res = false;
		String objDir = getDirExternObjects(context, id);
		File dir = new File(objDir);
		if(dir.exists()) {
			File [] arr = dir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".obj");
				}
			}); 
			if(arr!=null && arr.length!=0) {
				res = true;
			}
		} 
		return res;
	}
	
	/**
	 * Downloads the zip named by the URL's last segment into the MyRoom folder, unpacks it into
	 * the object's folder and deletes the zip. It then points both icon paths into that folder and
	 * downloads the icons, whose results are ignored. All of this runs on the calling thread.
	 */
	public void importExternObject(Context context, ExternObject o) {
		String objUrl  = o.objUrl();
		int slash = objUrl.lastIndexOf('/');
		String fileName=objUrl;
		if(slash!=-1) {
			fileName = objUrl.substring(slash+1);
		}
		String zipFile =MyRoomDir(context)+"/"+fileName;
		// A failed download leaves the object unloaded, so Parse reports the failure.
		if (!importFileFromURL(context, objUrl, zipFile))
			return;
		
		String objDir = getDirExternObjects(context, o.id());
		makeDir(objDir);
		Utils.unpackZipFile(objDir, zipFile);
		File  f = new File(zipFile);
		f.delete();
		o.m_smallIconPath = objDir+"/smallIcon.png";
		o.m_largeIconPath = objDir+"/largeIcon.png";
		importFileFromURL(context, o.smallIconUrl(), o.m_smallIconPath);
		importFileFromURL(context, o.largeIconUrl(), o.m_largeIconPath);
		
		UseNotifyExternObj(o.id());
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the application,
	 * normally the main thread, so the dismiss runs there.
	 */
	private Handler handlerSendModel = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(m_progressDialog!=null) { 
				if(m_progressDialog.isShowing()) {
					m_progressDialog.dismiss();
				}
			}
		}
		
	};
	
	/**
	 * Shows the progress dialog, exports on a new thread, then posts a result toast and dismisses
	 * the dialog through the handler. m_progressDialog is shared, so a second call replaces the
	 * reference the handler will dismiss.
	 */
	public void SendModel(final Activity context, final String email) {
		m_progressDialog = ProgressDialog.show(context, "", "Sending "+g_projectName+ "...");
		

		Thread t = new Thread(new Runnable() {
            @Override
			public void run() {
            	final boolean res = exportProjectToServer(context, email);
            	
            	context.runOnUiThread(new Runnable() {
					public void run() {
						String text;
		            	if(res) {
		            		text = "Model has been sent successfully";
		            	}
		            	else {
		            		text = "Sending has failed";
		            	}
		            	Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		            	handlerSendModel.sendEmptyMessage(0);
					}
            	});
            }
        });
		t.start();
	}
}
