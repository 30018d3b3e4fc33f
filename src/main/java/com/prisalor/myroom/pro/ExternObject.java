/*
 * Wraps one placeable 3D model: it keeps catalog data (name, description, icon bitmaps, URLs), a
 * transform, and the geometry that Parser builds into an Object3dContainer. Parse loads the mesh
 * from an app raw resource, or for remote objects from a directory supplied by MyApplication, and
 * then calcBoundBox fits an axis-aligned box to the parsed vertices. Each draw copies the
 * transform into the container, renders it, and stores the inverse of the object's local matrix.
 * TestRayIntersect later uses that matrix to test a picking ray against the box in model space.
 * SaveData and LoadData write and read the same field sequence, and LoadData ends by calling
 * Parse.
 */
package com.prisalor.myroom.pro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;

import com.prisalor.myroom.pro.Viewer3D.MatrixGrabber;
import com.prisalor.objloader.Number3d;
import com.prisalor.objloader.Object3dContainer;
import com.prisalor.objloader.ParseObjectData;
import com.prisalor.objloader.Parser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class ExternObject {
	
	private Activity _context;
	private Object3dContainer _o = null;
	private Parser _parser;
	
	private String _objName;
	private String _rawResourceName;
	private String _iconDrawableName;
	private Bitmap _largeIcon;
	private Bitmap _smallIcon;
	
	private int _id;
	private String _description;
	private String _smallIconUrl;
	private String _largeIconUrl;
	
	private String _objUrl;
	
	/**
	 * File paths are used for the icons of remote objects, and resource ids for local ones; an id
	 * of 0 means no drawable was found.
	 */
	public String m_largeIconPath;
	public String m_smallIconPath;
	public int m_smallIconResId;
	public int m_largeIconResId;
	
	MyApplication myApp = MyApplication.getInstance();
	private String TAG = "MyRoom";
	
	private float _x = 0.0f;
	private float _y = 0.0f;
	private float _z = 0.0f;
	private float _rotX = 0.0f;
	private float _rotY = 0.0f;
	private float _rotZ = 0.0f;
	/**
	 * The same value is applied to all three axes in update and is also passed to the parser; the
	 * one-argument constructor leaves it at 0.
	 */
	private float _scale = 0.0f;
	private Activity _activity;
	
	/**
	 * These are model-space extents filled by calcBoundBox; they are drawn when the object is
	 * selected and used by TestRayIntersect.
	 */
	private BoundBox _boundBox = new BoundBox();
	/**
	 * Inverse of the object's own transform, refreshed on every draw, so ray tests depend on at
	 * least one draw having happened first.
	 */
	private float [] _inverseLocalMatrix = new float[16];
	private boolean _selected = false;
	/**
	 * Chooses the geometry and icon source and the serialized fields: id and URLs when true, raw
	 * resource and icon drawable names when false.
	 */
	private boolean _remoteObject = false;
	
	public Plan _plan = new Plan();
		
	public ExternObject(Activity context)
	{
		_activity = context;
	}
	
	/**
	 * Resolves the small icon id from the drawable name; getIdentifier yields 0 when no such
	 * drawable exists, and loadImages then loads no small icon.
	 */
	public ExternObject(Activity context, String objName, int largeIconResId, String rawResourceName, String iconDrawableName, float scale)
	{
		_objName = objName;
		m_largeIconResId = largeIconResId;
		_rawResourceName = rawResourceName;
		_iconDrawableName = iconDrawableName;
		m_smallIconResId = context.getResources().getIdentifier(_iconDrawableName, "drawable", context.getPackageName());
		_scale = scale;
	}
	
	/**
	 * Copies catalog data and icon settings but not position, rotation, selection or geometry, so
	 * the copy sits at the origin and draws nothing until Parse runs. Bitmaps are shared by
	 * reference, so recycleImages on either object recycles them for both.
	 */
	public ExternObject(ExternObject source)
	{	
		_rawResourceName = source._rawResourceName;
		_objName = source._objName;
		_iconDrawableName = source._iconDrawableName;
		
		_largeIcon = source._largeIcon;
		_smallIcon = source._smallIcon;
		
		_id = source._id;
		_description = source._description;
		
		_smallIconUrl = source._smallIconUrl;
		_largeIconUrl = source._largeIconUrl;
		
		_objUrl = source._objUrl;
		
		_remoteObject = source._remoteObject;
		_scale = source._scale;
		m_smallIconPath = source.m_smallIconPath;
		m_largeIconPath = source.m_largeIconPath;
		m_smallIconResId = source.m_smallIconResId;
		m_largeIconResId = source.m_largeIconResId;
	}
	
	public void remoteObject(boolean val)
	{
		_remoteObject = val;
	}
	
	public boolean remoteObject()
	{
		return _remoteObject;
	}
	
	public void objName(String objName)
	{
		_objName = objName;
	}
	
	public void id(int id)
	{
		_id = id;
	}
	
	public int id()
	{
		return _id;
	}
	
	public void description(String desc)
	{
		_description = desc;
	}
	
	public void smallIconUrl(String smallIconUrl)
	{
		_smallIconUrl = smallIconUrl;
	}
	
	public String smallIconUrl()
	{
		return _smallIconUrl;
	}
	
	public void largeIconUrl(String largeIconUrl)
	{
		_largeIconUrl = largeIconUrl;
	}
	
	public String largeIconUrl()
	{
		return _largeIconUrl;
	}
	
	public void objUrl(String objUrl)
	{
		_objUrl = objUrl;
	}
	
	public String objUrl()
	{
		return _objUrl;
	}
	
	public Bitmap largeIcon()
	{
		return _largeIcon;
	}
	
	public void largeIcon(Bitmap bmp)
	{
		_largeIcon = bmp;
	}
	
	public Bitmap smallIcon()
	{
		return _smallIcon;
	}
	
	public void smallIcon(Bitmap iconImage)
	{
		_smallIcon = iconImage;
	}
	
	public String objName()
	{
		return _objName;
	}
		
	protected class BoundBox
	{
		float minX, minY, minZ;
		float maxX, maxY, maxZ;
	}
	
	protected class Line
	{
		PointF startPoint = new PointF();
		PointF endPoint = new PointF();
	}
	
	class Plan
	{
		PointF lt = new PointF();
		PointF rb = new PointF();
		PointF center = new PointF();
	}
	
	/**
	 * Draws nothing unless Parse has succeeded. update must run before calcLocalMatrix so that the
	 * stored inverse reflects the current transform.
	 */
	public void draw(GL10 gl)
	{
		if(_o == null)
			return;
				
		update();
		calcLocalMatrix(gl);
		
		_o.draw( gl );
		if(_selected)
		{
			drawBoundBox(gl);
		}
	}
	
	private void calcLocalMatrix(GL10 gl)
	{
		// Pushing, loading identity and popping keeps the caller's camera matrix out of the
		// grabbed matrix and leaves the caller's stack as it was.
		gl.glPushMatrix();

		gl.glLoadIdentity();
		_o.Transform(gl);
		
		MatrixGrabber mg = new MatrixGrabber();
		mg.getCurrentModelView(gl);
		Utils.InverseMatrix(mg.mModelView, _inverseLocalMatrix);
		
		gl.glPopMatrix();
	}
	
	private void drawBoundBox(GL10 gl)
	{		
		// Corners of the box in model space, with the near face at maxZ and the far face at minZ;
		// the faces table below indexes these eight rows.
		float box[][] = 
			{ 
        	{ _boundBox.minX, _boundBox.minY, _boundBox.maxZ }, // 0 nbl
        	{ _boundBox.maxX, _boundBox.minY, _boundBox.maxZ }, // 1 nbr
        	{ _boundBox.maxX, _boundBox.maxY, _boundBox.maxZ }, // 2 ntr
        	{ _boundBox.minX, _boundBox.maxY, _boundBox.maxZ }, // 3 ntl
        	{ _boundBox.minX, _boundBox.minY, _boundBox.minZ }, // 4 fbl
        	{ _boundBox.minX, _boundBox.maxY, _boundBox.minZ }, // 5 ftl
            { _boundBox.maxX, _boundBox.maxY, _boundBox.minZ }, // 6 ftr
        	{ _boundBox.maxX, _boundBox.minY, _boundBox.minZ }  // 7 fbr
        	};
 
		// Eight corners of three 4-byte floats take 96 bytes; GL reads direct buffers, which need
		// native byte order.
		ByteBuffer vbb = ByteBuffer.allocateDirect(box.length * 3 * 4);
		vbb.order(ByteOrder.nativeOrder());
		
		FloatBuffer vertexBuffer = vbb.asFloatBuffer();
		for (int i = 0; i < box.length; i++)
		{
			for (int j = 0; j < 3; j++)
				vertexBuffer.put(box[i][j]);
		}
		vertexBuffer.position(0);
				 
		// Twelve triangles, two per side, wound counter-clockwise to match the glFrontFace call
		// below.
		short[][] faces = 
			{ 
        	{ 0, 1, 3 }, // near
        	{ 3, 1, 2 }, 
        	{ 0, 3, 4 }, // left
        	{ 4, 3, 5 }, 
        	{ 4, 5, 7 }, // far
        	{ 7, 5, 6 }, 
        	{ 1, 7, 2 },  // right
        	{ 2, 7, 6 }, 
        	{ 3, 2, 5 }, // top
        	{ 5, 2, 6 }, 
        	{ 0, 4, 1 }, // bottom
        	{ 1, 4, 7 } 
        	};
 
		// 36 short indices at 2 bytes each take 72 bytes.
		ByteBuffer ibb = ByteBuffer.allocateDirect(faces.length * 3 * 2);
		ibb.order(ByteOrder.nativeOrder());
	 
		ShortBuffer indexBuffer = ibb.asShortBuffer();
		for (int i = 0; i < faces.length; i++)
		{
			for (int j = 0; j < 3; j++)
				indexBuffer.put(faces[i][j]);
		}
		indexBuffer.position(0);
		
		gl.glFrontFace(GL10.GL_CCW);
		gl.glPushMatrix();	
		// Applying the object's transform makes the model-space box follow the object's position,
		// rotation and scale.
		_o.Transform(gl);
		
		gl.glEnable(GL10.GL_ALPHA_TEST);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		
		// Red at 20 percent opacity is blended over the model, so the model stays visible through
		// the box.
		gl.glColor4f(1.0f, 0.0f, 0.0f, 0.2f);
		gl.glDrawElements(GL10.GL_TRIANGLES, faces.length * 3, GL10.GL_UNSIGNED_SHORT, indexBuffer);
		
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		
		gl.glDisable(GL10.GL_BLEND);
		gl.glDisable(GL10.GL_ALPHA_TEST);
		
		gl.glPopMatrix();
	}
	
	public String rawResourceName()
	{
		return _rawResourceName;
	}
	
	public void rawResourceName(String rawResourceName)
	{
		_rawResourceName = rawResourceName;
	}
		
	public void scale(float scale)
	{
		_scale = scale;
	}
	
	public void position(float x, float y, float z)
	{
		_x = x;
		_y = y;
		_z = z;
	}
	
	public void rotation(float x, float y, float z)
	{
		_rotX = x;
		_rotY = y;
		_rotZ = z;
	}
	
	public Number3d position()
	{
		return new Number3d(_x,_y,_z);
	}
	
	public Number3d rotation()
	{
		return new Number3d(_rotX,_rotY,_rotZ);
	}
	
	private void update()
	{	
		if(_o == null)
			return;
		_o.position().x = _x;
		_o.position().y = _y;
		_o.position().z = _z;
		_o.rotation().x = _rotX;
		_o.rotation().y = _rotY;
		_o.rotation().z = _rotZ;
		
		// One scale value goes to every axis, so the model always scales uniformly.
		_o.scale().x = _o.scale().y = _o.scale().z = _scale;
	}
	
	/**
	 * The order written here is the archive format that LoadData reads back field by field, so
	 * adding or reordering a field needs the matching change there. Only the description has a
	 * null fallback; writeUTF throws NullPointerException on null, so the name and the
	 * branch-specific strings must be set.
	 */
	public void SaveData(Activity context, int version, ObjectOutputStream objectOutputStream)
			throws IOException 
	{
		objectOutputStream.writeUTF(_objName);
		if (_description != null)
			objectOutputStream.writeUTF(_description);
		else
			objectOutputStream.writeUTF("");
			
		objectOutputStream.writeBoolean(_remoteObject);
		
		if (_remoteObject)
		{
			objectOutputStream.writeInt(_id);
			objectOutputStream.writeUTF(_objUrl);
			objectOutputStream.writeUTF(_smallIconUrl);
			objectOutputStream.writeUTF(_largeIconUrl);
		}
				
		if(!_remoteObject)
			objectOutputStream.writeUTF(_rawResourceName);
		
		objectOutputStream.writeFloat(_x);
		objectOutputStream.writeFloat(_y);
		objectOutputStream.writeFloat(_z);
		objectOutputStream.writeFloat(_rotX);
		objectOutputStream.writeFloat(_rotY);
		objectOutputStream.writeFloat(_rotZ);
		objectOutputStream.writeFloat(_scale);
		
		if(!_remoteObject)
			objectOutputStream.writeUTF(_iconDrawableName);		
	}
	
	/**
	 * Returns true only when the geometry parses. An OutOfMemoryError during parsing is caught and
	 * reported as false, and the fields already read stay set.
	 */
	public boolean LoadData(Activity context, int version, ObjectInputStream objectInputStream) throws IOException
	{
		boolean res = false;
		
		_objName = objectInputStream.readUTF();
		_description = objectInputStream.readUTF();
		
		_remoteObject = objectInputStream.readBoolean();
		if (_remoteObject)		
		{
			_id = objectInputStream.readInt();
			_objUrl = objectInputStream.readUTF();

			_smallIconUrl = objectInputStream.readUTF();
			_largeIconUrl = objectInputStream.readUTF();
			
			// Runs after the URLs are read and before the transform is read from the stream.
			myApp.importExternObject(context, this);
		}
		
		if (!_remoteObject)
		{
			_rawResourceName = objectInputStream.readUTF();
			Log.d(TAG, "ExternObject _rawResourceName = in.readUTF(): " + _rawResourceName);
			
			// Older archives stored a path; keep only the resource name
			if(version <= 13)
			{
				int pos;
				// Example: a stored value of "models/chair" becomes "chair", while a name without
				// a slash is kept as is.
				if((pos = _rawResourceName.lastIndexOf('/')) > -1)
				{
					_rawResourceName = _rawResourceName.substring(pos + 1);
					Log.d(TAG, "ExternObject rawResourceName.substring: " + _rawResourceName);
				}
			}
		}
		
		_x = objectInputStream.readFloat();
		_y = objectInputStream.readFloat();
		_z = objectInputStream.readFloat();
		_rotX = objectInputStream.readFloat();
		_rotY = objectInputStream.readFloat();
		_rotZ = objectInputStream.readFloat();
		_scale = objectInputStream.readFloat();
		
		if(!_remoteObject)
		{
			String iconDrawableName = objectInputStream.readUTF();
			// Also resolves the small icon resource id from this name.
			iconDrawableName(context, iconDrawableName);
		}
			
		try
		{
			if(Parse(context)) 
				res = true;
		}
		catch (OutOfMemoryError e)
		{
			Log.d(TAG, "ExternObject.LoadData OutOfMemory");
			e.printStackTrace();
		}
		
		return res;
	}

	/**
	 * On a parse failure it returns false with _parser already replaced but _o left as before, so
	 * calcBoundBox is skipped and any earlier geometry remains.
	 */
	public boolean Parse(Activity context)
	{
		if(!_remoteObject)
		{
			// Example: a package name p and a resource name chair give "p:raw/chair".
			String resourceId = context.getPackageName() + ":raw/" + _rawResourceName;
			Log.d(TAG, "Extern Object Parse: resourceId = " + resourceId);
			_parser = new Parser(context.getResources(), resourceId);
		}
		else
		{
			String path = myApp.getDirExternObjects(context, _id);
			_parser = new Parser(path);
		}
		if(!_parser.parse(context, _scale))
			return false;

		_o = _parser.buildObjectContainer();

		calcBoundBox();
		
		return true;
	}

	public String iconDrawableName()
	{
		return _iconDrawableName;
	}

	public void iconDrawableName(Context context, String iconDrawableName)
	{
		_iconDrawableName = iconDrawableName;
		m_smallIconResId = context.getResources().getIdentifier(_iconDrawableName, "drawable", context.getPackageName());
	}

	public void loadTexture(Context context, GL10 gl)
	{
		if(_o != null)
			_o.loadTexture( context, gl );
	}
	
	/**
	 * Needs a successful Parse first, because it reads the parser's vertices and writes the center
	 * into the container. Starting min at Float.MAX_VALUE and max at -Float.MAX_VALUE lets the
	 * first vertex set both bounds; with no vertices each center coordinate comes out as 0.
	 */
	public void calcBoundBox()
	{	
		_boundBox.minX = _boundBox.minY = _boundBox.minZ = Float.MAX_VALUE;
		_boundBox.maxX = _boundBox.maxY = _boundBox.maxZ = -Float.MAX_VALUE;
		
		Number3d c = new Number3d(0,0,0);
		
		ArrayList<ParseObjectData> parseObjects = _parser.getParseObjects();
		
		for(int i = 0; i < parseObjects.size(); ++i)
		{
			ParseObjectData o = parseObjects.get(i);
		
			for(int j = 0; j < o.vertices().size(); ++j)
			{
				float x = o.vertices().get(j).x;
				float y = o.vertices().get(j).y;			
				float z = o.vertices().get(j).z;			
				
				_boundBox.minX = Math.min(_boundBox.minX, x);
				_boundBox.minY = Math.min(_boundBox.minY, y);
				_boundBox.minZ = Math.min(_boundBox.minZ, z);
				
				_boundBox.maxX = Math.max(_boundBox.maxX, x);
				_boundBox.maxY = Math.max(_boundBox.maxY, y);
				_boundBox.maxZ = Math.max(_boundBox.maxZ, z);
			}
		}
		
		// The center is the midpoint of each extent; for example, x from -1 to 3 gives 1.
		c.x = (_boundBox.minX + _boundBox.maxX) * 0.5f;
		c.y = (_boundBox.minY + _boundBox.maxY) * 0.5f;
		c.z = (_boundBox.minZ + _boundBox.maxZ) * 0.5f;
		_o.center(c);
	}
	
	public BoundBox boundBox()
	{
		return _boundBox;
	}
	
	public Number3d center()
	{
		return _o.center();
	}
	
	/**
	 * Six faces are tried in a fixed order (minX, maxX, maxZ, minZ, maxY, minY), and the first hit
	 * that lies within the other two extents is returned, which is not necessarily the nearest. t
	 * is not limited to 0..1, so a hit may lie outside the segment. point is written for every
	 * face tried, so after false it holds the last candidate.
	 */
	public boolean TestRayIntersect(Activity context, float [][] ray, float [] distObject, Number3d point)
	{
		// The start is taken from ray[0] and the end from ray[1], each with w = 1 so that the
		// inverse matrix applies its translation.
		float [] st = new float[4];
		for(int i = 0; i < 3; ++i)
			st[i] = ray[0][i];
		st[3] = 1.0f;	
	
		float [] ed = new float[4];
		for(int i = 0; i < 3; ++i)
			ed[i] = ray[1][i];
		ed[3] = 1.0f;
		
		// Bring the ray into the object's local space
		st = Utils.TransformPoint(_inverseLocalMatrix, st);
		ed = Utils.TransformPoint(_inverseLocalMatrix, ed);

		float x0 = st[0];
		float y0 = st[1];
		float z0 = st[2];

		float x1 = ed[0];
		float y1 = ed[1];
		float z1 = ed[2];

		float t;
		float x, y, z;

		// The 0.0001 guard skips a face pair whose axis the ray barely moves along, which avoids
		// dividing by almost zero. Example: start (-5,0,0), end (5,0,0) and a box from -1 to 1
		// give t = 4/10 = 0.4 and a hit at (-1,0,0).
		if (Math.abs(x1 - x0) > 0.0001)
		{
			t = (_boundBox.minX - x0) / (x1 - x0);
			y = y0 + (y1 - y0) * t;
			z = z0 + (z1 - z0) * t;
			
			point.x = _boundBox.minX;
			point.y = y;
			point.z = z;
			
			if (y >= _boundBox.minY && y <= _boundBox.maxY &&
				z >= _boundBox.minZ && z <= _boundBox.maxZ)
			{
				// On every face, the distance is Utils.getLength of only the x and z offsets from
				// the local start point; the y offset is not passed.
				distObject[0] = Utils.getLength(_boundBox.minX - x0, z - z0);
				return true;
			}
		}

		if (Math.abs(x1 - x0) > 0.0001)
		{
			t = (_boundBox.maxX - x0) / (x1 - x0);
			y = y0 + (y1 - y0) * t;
			z = z0 + (z1 - z0) * t;
			
			point.x = _boundBox.maxX;
			point.y = y;
			point.z = z;
			
			if (y >= _boundBox.minY && y <= _boundBox.maxY &&
				z >= _boundBox.minZ && z <= _boundBox.maxZ)
			{
				distObject[0] = Utils.getLength(_boundBox.maxX - x0, z - z0);
				return true;
			}
		}

		if (Math.abs(z1 - z0) > 0.0001)
		{
			t = (_boundBox.maxZ - z0) / (z1 - z0);
			x = x0 + (x1 - x0) * t;
			y = y0 + (y1 - y0) * t;
			
			point.x = x;
			point.y = y;
			point.z = _boundBox.maxZ;
			
			if (y >= _boundBox.minY && y <= _boundBox.maxY &&
				x >= _boundBox.minX && x <= _boundBox.maxX)
			{
				distObject[0] = Utils.getLength(x - x0, _boundBox.maxZ - z0);
				return true;
			}
		}

		if (Math.abs(z1 - z0) > 0.0001)
		{
			t = (_boundBox.minZ - z0) / (z1 - z0);
			x = x0 + (x1 - x0) * t;
			y = y0 + (y1 - y0) * t;
			
			point.x = x;
			point.y = y;
			point.z = _boundBox.minZ;
			
			if (y >= _boundBox.minY && y <= _boundBox.maxY &&
				x >= _boundBox.minX && x <= _boundBox.maxX)
			{
				distObject[0] = Utils.getLength(x - x0, _boundBox.minZ - z0);
				return true;
			}
		}

		if (Math.abs(y1 - y0) > 0.0001)
		{
			t = (_boundBox.maxY - y0) / (y1 - y0);
			x = x0 + (x1 - x0) * t;
			z = z0 + (z1 - z0) * t;
			
			point.x = x;
			point.y = _boundBox.maxY;
			point.z = z;
			
			if (z >= _boundBox.minZ && z <= _boundBox.maxZ &&
				x >= _boundBox.minX && x <= _boundBox.maxX)
			{
				distObject[0] = Utils.getLength(x - x0, z - z0);
				return true;
			}
		}

		if (Math.abs(y1 - y0) > 0.0001)
		{
			t = (_boundBox.minY - y0) / (y1 - y0);
			x = x0 + (x1 - x0) * t;
			z = z0 + (z1 - z0) * t;
			
			point.x = x;
			point.y = _boundBox.minY;
			point.z = z;
			
			if (z >= _boundBox.minZ && z <= _boundBox.maxZ &&
				x >= _boundBox.minX && x <= _boundBox.maxX)
			{
				distObject[0] = Utils.getLength(x - x0, z - z0);
				return true;
			}
		}
		
		return false;
	}
	
	public void selected(boolean val)
	{
		_selected = val;
	}
	
	public boolean selected()
	{
		return _selected;
	}
	
	/**
	 * Only the stored Y rotation changes, and it reaches the model at the next draw.
	 */
	public void addRotation(float degreeY)
	{
		_rotY += degreeY;
	}

	/**
	 * The offset is added to the stored position and takes effect at the next draw.
	 */
	public void PanObject(Activity activity, Number3d vector)
	{
		_x += vector.x;
		_y += vector.y;
		_z += vector.z;
	}
	
    /**
     * Fills only missing icons: remote objects read them from the stored paths and local ones
     * decode the resource ids. A null path or an id of 0 leaves the icon null.
     */
    public void loadImages(Activity context)
    {
    	Log.d(TAG, "ExternObject.loadImages: _objName = " + _objName);
    	
    	if(_smallIcon == null)
    	{
    		if (remoteObject())
			{
    			if(m_smallIconPath != null)
    			{
    				_smallIcon = Utils.readBitmap(m_smallIconPath);
    				Log.d(TAG, "m_smallIconPath = " + m_smallIconPath);
	    		}
			}
			else if(m_smallIconResId > 0)
			{
				_smallIcon = Utils.getBitmapByResourceID(context, m_smallIconResId);
				Log.d(TAG, "m_smallIconResId = " + m_smallIconResId);
			}
    	}
    	
    	if(_largeIcon == null)
    	{
    		if (remoteObject())
			{
    			if(m_largeIconPath != null)
    			{
    				_largeIcon = Utils.readBitmap(m_largeIconPath);
    				Log.d(TAG, "m_largeIconPath = " + m_largeIconPath);
    			}
			}
			else if(m_largeIconResId > 0)
			{
				_largeIcon = Utils.getBitmapByResourceID(context, m_largeIconResId);
				Log.d(TAG, "m_largeIconResId = " + m_largeIconResId);
			}
    	}
    }
    
    /**
     * Recycling frees the bitmap pixels, and the fields are nulled so that a later loadImages call
     * decodes them again.
     */
    public void recycleImages()
    {
    	Log.d(TAG, "recycleImages: _objName = " + _objName);
    	if(_smallIcon != null)
    	{
    		_smallIcon.recycle();
    		_smallIcon = null;
    	}
    	
    	if(_largeIcon != null)
    	{
    		_largeIcon.recycle();
    		_largeIcon = null;
    	}
    }
}
