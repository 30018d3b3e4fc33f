/*
 * Static helpers for the room viewer. They unproject screen points and cast rays onto the floor or
 * ceiling, do 2D geometry on plan points and wall segments, load, mirror, rotate and capture
 * bitmaps from the framebuffer, and copy, delete and zip files. FloorIntersect(rLine, to_center)
 * and CeilingIntersect both call PlaneIntersect, then test the hit against the bounding box from
 * MyApplication. gluUnProject keeps all of its intermediates in one static array, the only mutable
 * state held by the class. Vectors are plain float arrays in x, y, z order; results are either
 * returned new or written into arrays the caller owns.
 */
package com.prisalor.myroom.pro;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.Matrix;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.prisalor.myroom.pro.Viewer3D.Door;
import com.prisalor.myroom.pro.Viewer3D.MatrixGrabber;
import com.prisalor.objloader.Number3d;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Random;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.microedition.khronos.opengles.GL10;

public class Utils {

	private static final String TAG = "MyRoom";

	/**
	 * Offsets into the one shared scratch array: the 4x4 inverse at 0, the product matrix at 16,
	 * the input vector at 32 and the output vector at 36, 40 floats in all.
	 */
	private static final int _temp_m = 0;

	private static final int _temp_A = _temp_m + 16;

	private static final int _temp_in = _temp_A + 16;

	private static final int _temp_out = _temp_in + 4;

	/**
	 * Shared by every call to gluUnProject, so the method must only run on one thread at a time or
	 * the intermediate values of two calls would mix.
	 */
	private static final float[] _tempGluUnProjectData = new float[_temp_out + 4];

	/**
	 * Map window coordinates (winx,winy,winz) to object coordinates.
	 */
	public static int gluUnProject(float winx, float winy, float winz,
			float[] model, int m_offset, float[] proj, int p_offset,
			int[] view, int v_offset, float[] obj, int o_offset) {

		// Transformation matrices
		float[] m = _tempGluUnProjectData;
		// All four names alias the same buffer, and the _temp_ offsets keep their regions apart,
		// so multiplyMM, invertM and multiplyMV work without allocating.
		float[] A = _tempGluUnProjectData;
		float[] in = _tempGluUnProjectData;
		float[] out = _tempGluUnProjectData;

		// Map window coordinates to the range -1..1
		in[_temp_in + 0] = 2.0f * (winx - view[v_offset + 0]) / view[v_offset + 2] - 1.0f;
		// Window x and y become normalized device coordinates through the viewport (x, y, width,
		// height). With viewport 0,0,480,800, winx 240 gives 0 and winy 800 gives 1. Depth 0..1
		// maps to -1..1, and w is 1.
		in[_temp_in + 1] = 2.0f * (winy - view[v_offset + 1]) / view[v_offset + 3] - 1.0f;
		in[_temp_in + 2] = 2.0f * winz - 1.0f;
		in[_temp_in + 3] = 1.0f;

		/* Calculate and apply inverse of (proj X model) matrix */
		
		Matrix.multiplyMM(A, _temp_A, proj, p_offset, model, m_offset);
		// Inverting proj*model takes clip space back to object space in a single multiply.
		Matrix.invertM(m, _temp_m, A, _temp_A);
		Matrix.multiplyMV(out, _temp_out, m, _temp_m, in, _temp_in);

		// A zero w cannot be divided out, so GL_FALSE is returned and obj is left untouched.
		if (out[_temp_out + 3] == 0.0f)
			return GL10.GL_FALSE;

		// Dividing by w undoes the perspective divide.
		obj[o_offset + 0] = out[_temp_out + 0] / out[_temp_out + 3];
		obj[o_offset + 1] = out[_temp_out + 1] / out[_temp_out + 3];
		obj[o_offset + 2] = out[_temp_out + 2] / out[_temp_out + 3];

		return GL10.GL_TRUE;
	}

	/**
	 * Draws one segment from pTo to pFrom with the current GL color and matrices, so it must run
	 * on the GL thread. The vertex array state is enabled for the draw and disabled afterward,
	 * whatever it was before.
	 */
	public static void Line(GL10 gl, float[] pFrom, float[] pTo)
	{
		float vertices[][] = new float[2][3];
		vertices[0] = new float[3];
		int i;
		for (i=0; i<3; i++)
		{
			vertices[0][i] = pFrom[i];
		}

		vertices[1] = new float[3];
		for (i=0; i<3; i++)
		{
			vertices[1][i] = pTo[i];
		}

		// Six floats of 4 bytes each; GL reads client vertex arrays from direct buffers in native
		// byte order.
		ByteBuffer vbb = ByteBuffer.allocateDirect(4 * 6);
		vbb.order(ByteOrder.nativeOrder());
		FloatBuffer verticesBuffer = vbb.asFloatBuffer();
		for(int j=0; j < 2; j++)
		{
			for(i=0; i < 3; i++)
			{
				verticesBuffer.put(vertices[j][i]);
			}
		}
		// Rewinds the buffer so glVertexPointer starts at the first vertex.
		verticesBuffer.position(0);

		gl.glEnableClientState (GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, verticesBuffer);

		gl.glDrawArrays (GL10.GL_LINES, 0, 2);

		gl.glDisableClientState (GL10.GL_VERTEX_ARRAY);
	}

	/**
	 * Returns a new unit vector and leaves pV unchanged. pV must be non-zero, since a length of 0
	 * makes each component NaN or infinite.
	 */
	public static float[] Normalize(float[] pV)
	{
		float L = (float) Math.sqrt(pV[0]*pV[0] + pV[1]*pV[1] + pV[2]*pV[2]);
		float[] pN = new float[3];
		for (int i=0; i<3; i++)
			pN[i] = pV[i] / L;
		return pN;
	}
	
	public static float getAngle2D(float[] pV1, float[] pV2)
	{
		// Counterclockwise angle from pV1 to pV2 in degrees, from 0 up to but not including 360.
		// Example: pV1 (1,0) and pV2 (0,-1) give -π/2, which is lifted to 3π/2, so 270.
		float a = (float) (Math.atan2(pV2[1], pV2[0])-Math.atan2(pV1[1], pV1[0]));
		if(a < 0) a = (float) (Math.PI*2 + a);
		return (float) (a*180 / Math.PI);
	}

	public static float[] Normalize2D(float[] pV)
	{
		float L = FloatMath.sqrt(pV[0]*pV[0] + pV[1]*pV[1]);
		return new float[]{pV[0] / L, pV[1] / L};
	}
	
	/**
	 * Writes pV1 × pV2 into pOut. pOut must not be either input, because the later lines read
	 * components that the earlier lines would already have overwritten.
	 */
	public static void CrossProd(float[] pV1, float[] pV2, float[] pOut)
	{
		pOut[0] = pV1[1]*pV2[2]-pV1[2]*pV2[1];
		pOut[1] = pV1[2]*pV2[0]-pV1[0]*pV2[2];
		pOut[2] = pV1[0]*pV2[1]-pV1[1]*pV2[0];
	}

	public static float DotProd(float[] pV1, float[] pV2)
	{
		return pV1[0]*pV2[0] + pV1[1]*pV2[1] + pV1[2]*pV2[2];
	}
	
	/**
	 * Unsigned angle between _v1 and _v2 in degrees, 0 to 180; perp receives _v1 × normalized _v2.
	 * perp_dot lies in the plane of the two vectors, at right angles to _v1 on _v2's side, so its
	 * dot with _v2 is never negative. atan2 then takes that sine-like part and the cosine-like dot
	 * product.
	 */
	public static void GetAngle(float[] _v1, /*In*/float[] _v2, /*In*/float[]angle /*Out*/, float[] perp /*Out*/)
	{
		float v2[] = Normalize( _v2 );

		CrossProd( _v1, v2, perp );

		float perp_dot[] = new float[3];
		CrossProd( perp, _v1, perp_dot );

		angle[0] = (float) (Math.atan2( DotProd( perp_dot, _v2 ), DotProd( _v1, _v2 ) ));
		angle[0] = angle[0] * 180.0f / (float)Math.PI;
	}

	/**
	 * Intersects the infinite lines through the two point pairs, using only x and y. u[0] is the
	 * position along line1 and v[0] along line2, with 0 and 1 at each line's end points, so a
	 * segment test checks both against 0..1. Example: (0,0)-(2,0) and (1,-1)-(1,1) give det -4, u
	 * and v 0.5, and pt (1,0).
	 */
	public static boolean LineIntersection(float[][] line1, float[][] line2, float[] u, float[] v, PointF pt)
	{
		final float x1 = line1[0][0];
		final float y1 = line1[0][1];
		final float x2 = line1[1][0];
		final float y2 = line1[1][1];
		

		final float x3 = line2[0][0];
		final float y3 = line2[0][1];
		final float x4 = line2[1][0];
		final float y4 = line2[1][1];
		

		final float det=(x2-x1)*(y3-y4)-(y2-y1)*(x3-x4);
		
		// A zero determinant means the lines are parallel or coincident; u, v and pt are then left
		// unchanged.
		if (det==0)
			return false;

		u[0] = (x3-x1)*(y3-y4) - (y3-y1)*(x3-x4);
		v[0] = (x2-x1)*(y3-y1) - (y2-y1)*(x3-x1);

		u[0] /= det;
		v[0] /= det;

		pt.x = x1 + u[0] * (x2 - x1);
		pt.y = y1 + u[0] * (y2 - y1);

		return true;
	}

	/**
	 * Smears the highest set bit of x-1 into every lower bit, then adds 1. Example: 5 becomes 4,
	 * then 7, then 8, while 8 stays 8. 0 gives 0, and values above 2^30 wrap to a negative result.
	 */
	static int roundUpToNextPowerOfTwo(int x) {
		x--;
		x |= x >> 1;
		x |= x >> 2;
		x |= x >> 4;
		x |= x >> 8;
		x |= x >> 16;
		return x + 1;
	}

	public static Bitmap getBitmapByResourceID(Context context, int resID)
	{
		// Returns null when the resource cannot be decoded; the stream is closed in either case.
		InputStream in = context.getResources().openRawResource(resID);
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public static double log_base(double aNumber,int aBase)
	{
		return Math.log(aNumber)/Math.log(aBase);
	}
	
	/**
	 * @param distanceToEdge - [out]
	 */
	public static boolean isEdgeTouched(PointF [] pPoints, float x, float y, float[] distanceToEdge)
	{
		// Tests whether (x, y) lies within 20 units of the line through pPoints[0] and pPoints[1].
		// u is the foot of the perpendicular as a fraction of the segment, and up to 10% past
		// either end still counts. distanceToEdge[0] keeps Float.MAX_VALUE unless the method
		// returns true. Example: ends (0,0),(100,0) and touch (105,10) give u 1.05 and distance
		// 10, so true.
		distanceToEdge[0]=Float.MAX_VALUE;
		float EPSILON= 20.0f;

		float x1=pPoints[0].x; 
		float y1=pPoints[0].y; 
		float x2=pPoints[1].x; 
		float y2=pPoints[1].y;
		float x3=x;
		float y3=y;

		float px = x2-x1;
		float py = y2-y1;

		// When both points coincide this is 0, making u NaN or infinite; that fails the range
		// test, so the result is false.
		float lengthSquared = px*px + py*py;

		float u =  ((x3 - x1) * (x2 - x1) + (y3 - y1) * (y2 - y1)) / lengthSquared;

		float tmpX =  x1 + (x2 - x1) * u;
		float tmpY =  y1 + (y2 - y1) * u;

		if (u > -0.1 && u < 1.1) {
			float d = getDistance(new PointF(x, y), new PointF(tmpX, tmpY));
			if(d < EPSILON) {
				distanceToEdge[0] = d;
				return true;
			}
		}
		return false;
	}

	/**
	 * Orthogonal projection of pt onto the infinite line through segm. u is not clamped, so the
	 * result may lie past either end. Example: segm (0,0)-(4,0) and pt (6,3) give u 24/16 = 1.5,
	 * so (6,0).
	 */
	public static PointF projPointToLine(PointF[] segm, PointF pt)
	{
		float x1=segm[0].x; float y1=segm[0].y; float x2=segm[1].x; float y2=segm[1].y;
		float x3=pt.x; float y3=pt.y;

		float px = x2-x1;
		float py = y2-y1;

		float lengthSquared = px*px + py*py;

		float u =  ((x3 - x1) * (x2 - x1) + (y3 - y1) * (y2 - y1)) / lengthSquared;

		PointF pr = new PointF();
		pr.x =  x1 + (x2 - x1) * u;
		pr.y =  y1 + (y2 - y1) * u;

		return pr;
	}

	/**
	 * 
	 * @param p1
	 * @param p2
	 * @param p
	 * @return true - when point "p" is on a segment ("p1","p2")
	 */
	public static  boolean isPointOnSegment(PointF p1, PointF p2, PointF p) {
		// Vertical and horizontal segments are handled apart because the general case would divide
		// by a zero difference. In those cases p must match the shared coordinate exactly, with no
		// tolerance. If p1 equals p2, the division gives NaN or infinity and the result is false.
		boolean bRet = false;

		if(p1.x == p2.x) {
			if(p.x == p2.x) {
				// ty should be in range 0 <=t <=1
				float ty = (p.y - p1.y) / (p2.y - p1.y);
				if(ty >= 0 && ty <= 1) bRet = true;
			}
		} else if(p1.y == p2.y) {
			if(p.y == p2.y) {
				// tx should be in range 0 <=t <=1
				float tx = (p.x - p1.x) / (p2.x - p1.x);
				if(tx >= 0 && tx <= 1) bRet = true;
			}
		} else {
			// Fraction of the way from p1 to p2 along each axis. For p1 (0,0), p2 (4,2) and p
			// (2,1), both are 0.5, so the result is true.
			float tx = (p.x - p1.x) / (p2.x - p1.x);
			float ty = (p.y - p1.y) / (p2.y - p1.y);
			// For a point on the segment tx equals ty; a difference within rounding is accepted,
			// and only tx is checked against the segment range.
			if(Math.abs(tx - ty) > 0.001f) {
			} else if(tx <0 || tx > 1) {
			} else bRet = true;
		}

		return bRet;
	}

	/**
	 * Each point in m_doors is a door center, and its ends lie at ±dir·w/2. t is positive only
	 * when p's coordinate on the chosen axis lies strictly between the two ends, since numerator
	 * and denominator then share a sign; the other coordinate is not compared. Example: center
	 * (100,0), dir (1,0) and w 80 give ends 60 and 140. p.x 100 gives 40/40, true; p.x 150 gives
	 * 90/-10. The first matching door ends the loop.
	 */
	public static  boolean pointInsideOfDoor(Context ctx, PointF p, Door aDoor)
	{
		boolean bRet = false;
		Vector<PointF> pp = aDoor.m_doors;

		float w = Settings.getDoorWidth(ctx);
		for(int ixdoor = 0; ixdoor < pp.size(); ixdoor++) {
			PointF point1 = pp.get(ixdoor);
			PointF dir = aDoor.m_direction;
			float x1 = point1.x - dir.x * w / 2;
			float y1 = point1.y - dir.y * w / 2;
		    float x2 = point1.x + dir.x * w / 2;
		    float y2 = point1.y + dir.y * w / 2;
		    float t = 0;
		    // The ratio is taken along the axis the door runs on most, so a door on a vertical wall
		    // uses y.
		    if(Math.abs(dir.x) > Math.abs(dir.y) && x2 != p.x) {
		    	t = (p.x  - x1) / (x2 - p.x);
		    } else if(y2 != p.y) {
		    	t = (p.y  - y1) / (y2 - p.y);
		    }
		    if(t > 0) {
		    	bRet = true;
		    	break;
		    }
		}
		return bRet;
	}

	/**
	 * Expands a quad's four corners into six vertices forming triangles (0,1,2) and (2,3,0).
	 * dstCoord needs six rows of at least three floats, and only x, y and z are copied.
	 */
	public static void GLQuad(float[][] srcCoord, float[][] dstCoord) {
		{
			for (int c=0; c<3; c++)
			{
				dstCoord[0][c] = srcCoord[0][c];
				dstCoord[1][c] = srcCoord[1][c];
				dstCoord[2][c] = srcCoord[2][c];
			}
			for (int c=0; c<3; c++)
				dstCoord[3][c] = srcCoord[2][c];

			for (int c=0; c<3; c++)
				dstCoord[4][c] = srcCoord[3][c];

			for (int c=0; c<3; c++)
				dstCoord[5][c] = srcCoord[0][c];
		}
	}

	public static float getLength(float dx, float dy) {
		return FloatMath.sqrt(dx * dx + dy * dy);
	}

	public static float getLength(float dx, float dy, float dz) {
		return FloatMath.sqrt(dx * dx + dy * dy + dz * dz);
	}

	public static float getDistance(Number3d p1, Number3d p2)
	{
		Number3d p = Number3d.subtract(p1, p2);
        return p.length();
	}

	/**
	 * Flips the bitmap left to right with an x scale of -1. On OutOfMemoryError the input bitmap
	 * is returned unchanged and a toast is posted to the UI thread, which is why an Activity is
	 * required.
	 */
	public static Bitmap MirrorBitmap(Bitmap inBmp, final Activity context)
	{
		Bitmap outBmp = inBmp;

		android.graphics.Matrix matrixMirrorY = new android.graphics.Matrix();
		matrixMirrorY.setValues(new float[] { -1, 0, 0, 0, 1, 0, 0, 0, 1 });

		int bmpWidth = outBmp.getWidth();
		int bmpHeight = outBmp.getHeight();

		android.graphics.Matrix matrix = new android.graphics.Matrix();
		matrix.postConcat(matrixMirrorY); // mirror!

		try {
			outBmp = Bitmap.createBitmap(outBmp, 0, 0, bmpWidth, bmpHeight, matrix, true);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "MirrorBitmap: OutOfMemoryError " + e);
			
			context.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(context, R.string.outOfMemory, Toast.LENGTH_SHORT).show();
				}
			});
		}

		return outBmp;
	}

	private static final Bitmap.CompressFormat defCompressFormat = Bitmap.CompressFormat.PNG;    
	
	/**
	 * A null format falls back to PNG. The stream is closed in finally, so a failing compress
	 * still releases the file, and the IOException reaches the caller.
	 */
	public static void writeBitmap(Bitmap aBitmap, String path, Bitmap.CompressFormat format)
		throws IOException
	{
		FileOutputStream out = new FileOutputStream(path);
		try {
			aBitmap.compress(format == null ? defCompressFormat : format, 100, out);
			out.flush();
		} finally {
			out.close();
		}
	}
	
	public static Bitmap readBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}
	
	/**
	 * Returns null if the asset cannot be opened or read; the error is only printed.
	 */
	public static Bitmap readAssetsBitmap(Context ctx, String path)
	{
		Bitmap bmp = null;
		try {
			AssetManager assetManager = ctx.getAssets();
		    InputStream inputStream = assetManager.open(path);
			bmp = readBitmap(inputStream);
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		return bmp;
	}
	
	
	/**
	 * Reads the file twice: the first pass gets only the dimensions, the second decodes with the
	 * chosen sample size, so the full-size image is never held in memory. Returns null on any
	 * IOException, including a missing file.
	 */
	public static Bitmap decodeFile(String path) {
		try
	    {
	        //decode image size
	        BitmapFactory.Options o=new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        FileInputStream in = new FileInputStream(path);
	        BitmapFactory.decodeStream(in,null,o);
	        in.close();
	        //Find the correct scale value. It should be the power of 2.
	        final int REQUIRED_SIZE= 256;
	    	int width_tmp=o.outWidth, height_tmp=o.outHeight;
	        int scale=1;
	        if (height_tmp>REQUIRED_SIZE || width_tmp>REQUIRED_SIZE) {
	        	final double factor = 0.5;
	            // Computes log2(longer side / 256) and rounds it, so the longer side ends up near
	            // 256. Example: 1000 px gives 1.97, exponent 2, scale 4, about 250 px; 700 px
	            // gives 1.45, scale 2, 350 px. Images of 256 or less keep scale 1.
	            final double tmp = Math.log(REQUIRED_SIZE/(double)Math.max(height_tmp, width_tmp))/Math.log(factor);
	            final int exponent = (int) Math.round(tmp);
	            scale = (int) Math.pow(2, exponent);
	        }
	        //decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize = scale;

	        in = new FileInputStream(path);
	        Bitmap bmp = BitmapFactory.decodeStream(in, null, o2);
	        in.close();
	        return bmp;
	    } catch (IOException e) {}
	    return null;
	}

	public static Bitmap readBitmap(InputStream inputStream) throws FileNotFoundException {
		return BitmapFactory.decodeStream(inputStream);
	}
	
	/**
	 * Removes everything inside dirName but keeps the directory itself. The result of each
	 * DeleteRecursive call is ignored, and the loop goes on after a failure.
	 */
	public static void DeleteContentOfDirectory(String dirName)
	{
		File dir = new File(dirName);
		if(dir.exists() && dir.isDirectory()) {
			// clean content of directory
			for (File childFile : dir.listFiles()) {
				DeleteRecursive(childFile);
			}
		}
	}
	
	/**
	 * Удаляет все сначала файлы, а потом директории
	 */
	public static boolean DeleteRecursive(File fileOrDirectory)
	{
	    // Children are deleted first because File.delete removes only empty directories. The first
	    // failure stops the walk and returns false, leaving the remaining entries in place.
	    if (fileOrDirectory.isDirectory()) {
	        for (File child : fileOrDirectory.listFiles())
	            if(!DeleteRecursive(child)) return false;
	    }
	    return fileOrDirectory.delete();
	}
	
	/** Show an event in the LogCat view, for debugging */
	public static void dumpEvent(MotionEvent event) {
	   // Labels indexed by the masked action code, from 0 for DOWN through 6 for POINTER_UP.
	   String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" ,
	      "POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
	   StringBuilder sb = new StringBuilder();
	   int action = event.getAction();
	   int actionCode = action & MotionEvent.ACTION_MASK;
	   sb.append("event ACTION_" ).append(names[actionCode]);
	   if (actionCode == MotionEvent.ACTION_POINTER_DOWN
	         || actionCode == MotionEvent.ACTION_POINTER_UP) {
	      // For pointer down and up, the bits above ACTION_POINTER_ID_SHIFT tell which pointer
	      // changed.
	      sb.append("(pid " ).append(
	      action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
	      sb.append(")" );
	   }
	   sb.append("[" );
	   // The log line looks like event ACTION_MOVE[#0(pid 0)=120,340;#1(pid 1)=300,400].
	   for (int i = 0; i < event.getPointerCount(); i++) {
	      sb.append("#" ).append(i);
	      sb.append("(pid " ).append(event.getPointerId(i));
	      sb.append(")=" ).append((int) event.getX(i));
	      sb.append("," ).append((int) event.getY(i));
	      if (i + 1 < event.getPointerCount())
	         sb.append(";" );
	   }
	   sb.append("]" );
	   Log.d(TAG, sb.toString());
	}

	/**
	 * Casts rLine against the floor plane y = 0 and succeeds only if the hit, in plan coordinates,
	 * falls inside the bounding box from MyApplication. to_center[0] gets the horizontal distance
	 * from rLine[0] to the hit, or Float.MAX_VALUE when the plane lies behind the ray. The
	 * distance is kept when the box is null or the hit is outside it.
	 */
	public static boolean FloorIntersect(float[][] rLine, /*out*/float[] to_center)
	{
		final float cEPSILON=0.0f;

		PointF endPt = new PointF();

		boolean fbRet = PlaneIntersect(rLine, cEPSILON, to_center, endPt);
		if(!fbRet)  { to_center[0] = Float.MAX_VALUE; return false; } // no plane intersect

		MyApplication object_app = MyApplication.getInstance();

		RectF alim = object_app.calcBoundingBox();

		if (alim==null)
			return false;
		return alim.contains(endPt.x, endPt.y);
	}

	/**
	 * Same test as FloorIntersect, but against the ceiling plane at the room height from Settings.
	 */
	public static boolean CeilingIntersect(Context ctx, float[][] rLine, /*out*/float[] to_center)
	{
		MyApplication object_app = MyApplication.getInstance();

		final float cRoomHeight = Settings.getHeight(ctx);

		PointF endPt = new PointF();

		boolean fbRet = PlaneIntersect(rLine, cRoomHeight, to_center, endPt);
		if(!fbRet)  { to_center[0] = Float.MAX_VALUE; return false; } // no plane intersect

		RectF alim = object_app.calcBoundingBox();
		if (alim==null)
			return false;
		return alim.contains(endPt.x, endPt.y);
	}

	/**
	 * Point where the line through rLine crosses y = 0, or null when the line is within 0.0001 of
	 * horizontal. No direction test is made, so the point may lie behind rLine[0]. Example:
	 * (0,2,0) to (1,1,-1) gives t 2 and the point (2,0,-2).
	 */
	public static Number3d FloorIntersect(float[][] rLine)
	{
		Number3d      num = null;
		float p1x = rLine[0][0];
		float p1y = rLine[0][1];
		float p1z = rLine[0][2];
		float p2x = rLine[1][0];
		float p2y = rLine[1][1];
		float p2z = rLine[1][2];
		
		if (Math.abs(p2y-p1y) > 0.0001)
		{
			float t = -p1y/(p2y-p1y);
			float x = p1x + t * (p2x-p1x);
			float z = p1z + t * (p2z-p1z);
			float y = 0.0f;
			
			num = new Number3d(x, y, z);
		}
		
		return num;
	}

	/**
	 * Example: a ray from (0,10,0) towards (1,9,-2) with fYConst 0 gives t 10 and a hit at
	 * (10,0,-20). to_center becomes about 22.36 and endPt (10,20).
	 */
	private static boolean PlaneIntersect(float[][] rLine, float fYConst, /*out*/float[] to_center, /*out*/PointF endPt)
	{
		float p1x = rLine[0][0];
		float p1y = rLine[0][1];
		float p1z = rLine[0][2];
		float p2x = rLine[1][0];
		float p2y = rLine[1][1];
		float p2z = rLine[1][2];

		// parametric plane equation: y = fYConst
		float y = fYConst;
		float x = p1x + (y - p1y) * (p2x - p1x) / (p2y - p1y);
		float z = p1z + (y - p1y) * (p2z - p1z) / (p2y - p1y);

		// calculate 't' value along the ray; it is the same for x, y and z
		float tx = (y - p1y) / (p2y - p1y); 

		// A negative tx means the plane lies behind rLine[0] in the ray direction.
		if (tx < 0) return false; // if side of intersection is negative, don't create node

		// find the distance to this point
		float dist = getLength(x - p1x, z - p1z);

		to_center[0] = dist;
		endPt.x = x;
		// Plan coordinates use -z as y, so that is the frame the bounding box is compared in.
		endPt.y = -z;

		return true;
	}	

	public static float getDistance(PointF pt1, PointF pt2)
	{
		float dx = pt2.x - pt1.x;
		float dy = pt2.y - pt1.y;

		return FloatMath.sqrt(dx * dx + dy * dy);
	}

	/**
	 * nextInt(254)+1 gives 1..254, so the channel value lies between 1/255 and 254/255 and is
	 * never exactly 0 or 1.
	 */
	public static float getRandomColor()
	{
		int top_color=254;
		Random rand = new Random();
		int number = rand.nextInt(top_color) + 1;
		
		return number / 255.0f;
	}
	
	/**
	 * A null bitmap is replaced by the application's default bitmap, and the rotation is about the
	 * image center.
	 */
	public static Bitmap RotateBitmap(Context ctx, Bitmap srcBmp, float angle)
	{
		if(srcBmp == null) {
			MyApplication myApp = MyApplication.getInstance();
			srcBmp = myApp.getDefaultBitmap(ctx);
		}
		int width = srcBmp.getWidth();
		int height = srcBmp.getHeight();
		float px = (float)width/2;
		float py = (float)height/2;
		android.graphics.Matrix m = new android.graphics.Matrix();
		m.postRotate(angle, px, py);

		return Bitmap.createBitmap(srcBmp, 0, 0, width, height, m, true);
	}

	/** 
	 * @param tria - vertexes of a triangle
	 * @return area of a triagle
	 */
	public static float calcTriangleArea(PointF[] tria) {
		// Signed area from the 2D cross product: positive when the vertices run counterclockwise
		// with y up, negative when they run clockwise. Example: (0,0),(2,0),(0,2) gives 2, and
		// swapping the last two vertices gives -2.
		PointF p0 = tria[0];
		PointF p1 = tria[1];
		PointF p2 = tria[2];
		return 0.5f*((p1.x - p0.x)*(p2.y - p0.y)-(p1.y - p0.y)*(p2.x - p0.x));
	}

	/**
	 * Lines are equal when the coefficients of their equations
	 * A*x + B*y + C = 0 are proportional.
	 */
	public static boolean testEqualLines(final PointF[] l1, final PointF[] l2) {
		// A is dy and B is -dx of each line, and C makes the first point satisfy the equation.
		// Example: (0,1)-(1,2) gives 1,-1,1 and (1,2)-(3,4) gives 2,-2,2; all three ratios are 2,
		// so the lines are equal. The 0.001 tolerance is absolute on the ratios.
		boolean testRes=true;
		float A1, B1, C1;
		float A2, B2, C2;

		A1 = l1[1].y - l1[0].y;
		B1 = l1[0].x - l1[1].x;
		C1 = -(l1[0].x * A1 + l1[0].y * B1);

		A2 = l2[1].y - l2[0].y;
		B2 = l2[0].x - l2[1].x;
		C2 = -(l2[0].x * A2 + l2[0].y * B2);

		final float prec=0.001f;
		// Horizontal and vertical lines are handled apart because the ratio test below would
		// divide by a near-zero A1 or B1. Here the endpoints are compared pairwise and in order
		// rather than the equations.
		if (Math.abs(A1) < prec) {
			if (Math.abs(A2) < prec) {
				if ((Math.abs(l1[0].y - l2[0].y) < prec)
						&& (Math.abs(l1[1].y - l2[1].y) < prec)) {
				} else {
					testRes = false;
				}
			} else {
				testRes = false;
			}
		} else if (Math.abs(B1) < prec) {
			if (Math.abs(B2) < prec) {
				if ((Math.abs(l1[0].x - l2[0].x) < prec)
						&& (Math.abs(l1[1].x - l2[1].x) < prec)) {
				} else {
					testRes = false;
				}
			} else {
				testRes = false;
			}
		} else {
			float a = A2 / A1;
			float b = B2 / B1;
			// A line through the origin has C1 = 0; it matches when C2 is zero too.
			float c = (Math.abs(C1) < prec) ? (Math.abs(C2) < prec ? b : Float.NaN) : C2 / C1;

			if ((Math.abs(a - b) < prec) && ((Math.abs(b - c) < prec))) {
			} else {
				testRes = false;
			}
		}
		return testRes;
	}

	/**
	 * Reads a w×h block of the current GL framebuffer into an ARGB_8888 bitmap, so it must run on
	 * the GL thread.
	 */
	public static Bitmap SavePixels(int x, int y, int w, int h, GL10 pGL)
	{    
		int b[] = new int[w*h];
		int bt[] = new int[w*h];
		IntBuffer ib = IntBuffer.wrap(b);
		ib.position(0);
		pGL.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

		// GL rows start at the bottom, so row i is written to row h-1-i to turn the image upright;
		// k always equals i.
		for (int i = 0, k = 0; i < h; i++, k++)
		{
			for (int j = 0; j < w; j++)
			{
				int pix = b[i * w + j];
				int pb = (pix >> 16) & 0xff;
				int pr = (pix << 16) & 0x00ff0000;
				// Keeps alpha and green and swaps the low and high color bytes. RGBA bytes read as
				// a little-endian int form 0xAABBGGRR, and Bitmap wants 0xAARRGGBB. Example: red
				// 0xFF0000FF becomes 0xFFFF0000.
				int pix1 = (pix & 0xff00ff00) | pr | pb;
				bt[(h - k - 1) * w + j] = pix1;
			}
		}
		return Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
	}
	
	public static boolean AssetsFileExists(Context ctx, String path)
	{
		boolean exists = false;

		try {
			// Opening and closing the asset is the existence test; any IOException, not only a
			// missing file, gives false.
			ctx.getAssets().open(path).close();
			exists = true;
		} catch (IOException e) {
			exists = false;
			e.printStackTrace();
		}
		return exists;
	}

	/**
	 * Multiplies a column-major 4x4 matrix, the OpenGL layout with translation in m[12..14], by a
	 * 4-vector and returns a new array.
	 */
	public static float[] TransformPoint(float m[/*16*/], float v[/*4*/])
	{
		float Result[/*4*/] = new float[4];
		Result[0] = m[0] * v[0] + m[4] * v[1] + m[8]  * v[2] + m[12] * v[3];
		Result[1] = m[1] * v[0] + m[5] * v[1] + m[9]  * v[2] + m[13] * v[3];
		Result[2] = m[2] * v[0] + m[6] * v[1] + m[10] * v[2] + m[14] * v[3];
		Result[3] = m[3] * v[0] + m[7] * v[1] + m[11] * v[2] + m[15] * v[3];
		return Result;
	}

	/**
	 * Inverts a rigid transform by transposing the 3x3 part and turning the translation into -Rᵀt.
	 * The result is a true inverse only when the upper 3x3 is a pure rotation without scale, and
	 * the bottom row is taken as 0,0,0,1. dst must be a different array from m. Example: identity
	 * with m[12] = 5 gives dst[12] = -5.
	 */
	public static void InverseMatrix(float m[]/*[16]*/, float dst[]/*[16]*/)
	{
		dst[ 0] = m[0]; dst[ 1] = m[4]; dst[ 2] = m[ 8]; dst[ 3] = 0;
		dst[ 4] = m[1]; dst[ 5] = m[5]; dst[ 6] = m[ 9]; dst[ 7] = 0;
		dst[ 8] = m[2]; dst[ 9] = m[6]; dst[10] = m[10]; dst[11] = 0;
		
		dst[12] = dst[0] * -m[12] + dst[4] * -m[13] + dst[ 8] * -m[14];
		dst[13] = dst[1] * -m[12] + dst[5] * -m[13] + dst[ 9] * -m[14];
		dst[14] = dst[2] * -m[12] + dst[6] * -m[13] + dst[10] * -m[14];
		dst[15] = 1.0f;
	}

	public static void getModelMatrix(GL10 gl, float mat[])
	{
		MatrixGrabber mg = new MatrixGrabber();
		mg.getCurrentModelView(gl);
		for(int i = 0; i < 16; i++) {
			mat[i] = mg.mModelView[i];
		}
	}

	/**
	 * Zips the top-level entries of inDir into outFile, each under its bare name. Returns false
	 * without creating outFile when inDir is missing, and false after any exception. A
	 * subdirectory in inDir makes FileInputStream throw, so that case also ends with false.
	 */
	public static boolean packZipFile(String inDir, String outFile) {
		boolean packed = false;
		
		File f = new File(inDir);
		if(!f.exists()) return packed;
		// split dir to file names
		String[] fileNames = f.list();
		try {  
		   int BUFFER = 2048;
	       FileOutputStream dest = new FileOutputStream(outFile);
	       ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
	       byte data[] = new byte[BUFFER];
	       for(int i = 0; i < fileNames.length; i++) {
	    	   String name = fileNames[i];
	    	   String fullPath = inDir + "/" + name; 
	    	   FileInputStream fi = new FileInputStream(fullPath);
	    	   BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
	    	   ZipEntry entry = new ZipEntry(name);
	    	   out.putNextEntry(entry);
	    	   int count;
			   while((count = origin.read(data, 0, BUFFER)) != -1) {
			      out.write(data, 0, count);
			   }
				origin.close();
	       }
		   // Closing the zip stream writes the central directory; only then is the archive
		   // complete and packed set.
		   out.close(); 
		   packed = true;
		} catch (Exception e) {  
		      e.printStackTrace();  
	    }
		return packed;
	}

	/**
	 * Extracts each entry flat into outDir under its stored name, so outDir and any folders named
	 * in entries must already exist. A rejected entry or a read failure returns false, and files
	 * already written stay in place.
	 */
	public static boolean unpackZipFile(String outDir, String inFile)
	{
		boolean bRet = false;
		InputStream is;
		ZipInputStream zis;
		try 
		{
			is = new FileInputStream(inFile);
			zis = new ZipInputStream(new BufferedInputStream(is));          
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int count;

			while ((ze = zis.getNextEntry()) != null) 
			{
				ByteArrayOutputStream baos = null;
				String fileName = ze.getName();
				// Each entry name is checked before a file is opened, so names such as ../x cannot
				// write outside outDir.
				File outFile = resolveZipEntry(outDir, fileName);
				FileOutputStream fout = new FileOutputStream(outFile);
				// read to buff
				while ((count = zis.read(buffer)) != -1) 
				{
					// write to new baos
					if (baos == null) {
						baos = new ByteArrayOutputStream();
					}
					baos.write(buffer, 0, count);
					byte[] bytes = baos.toByteArray();
					fout.write(bytes);
					baos.reset();
				} // while
				
				fout.close();
				zis.closeEntry();
			} // while (ze = zis.getNextEntry()) 

			zis.close();
			bRet = true;
		} 
		catch (IOException e) {            
			e.printStackTrace();
		}
		return bRet;
	}

	/**
	 * Both paths are made canonical, which resolves .. and links, before the prefix test. The
	 * trailing separator stops a sibling such as /out2 from passing as inside /out. Example:
	 * outDir /data/out with entry ../x resolves to /data/x, which throws.
	 */
	private static File resolveZipEntry(String outDir, String entryName) throws IOException {
		String basePath = new File(outDir + "/").getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		File target = new File(outDir + "/" + entryName);
		if (!target.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Zip entry is outside of target directory: " + entryName);
		}
		return target;
	}

	/**
	 * Takes ownership of both streams and closes them after a normal copy.
	 */
	public static void copyFile(FileInputStream in, FileOutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int bytesRead;
		while ((bytesRead = in.read(buffer)) != -1) {
			out.write(buffer, 0, bytesRead);
		}
		in.close();
		out.close();
	}

	/**
	 * Copies only the entries directly in inDir into outDir, which must exist. A missing inDir
	 * returns silently, and the first failure propagates to the caller.
	 */
	public static void copyDirs(String inDir, String outDir) throws IOException {
		File f = new File(inDir);
		if(!f.exists()) return;
		// split dir to file names
		String[] fileNames = f.list();
		for(int i = 0; i < fileNames.length; i++) {
			String name = fileNames[i];
			String path = inDir + "/" + name; 
			FileInputStream is = new FileInputStream(path);
			String newName = outDir + "/" + name;
			FileOutputStream out = new FileOutputStream(newName);
			copyFile(is, out);
		}
	}

	/**
	 * Rotates a point on a 2-d plane
	 * @param pt - [in, out]
	 * @param angle - [in]
	 */
	public static void rotate2d(PointF pt, float angle) {
		// Rotates counterclockwise about the origin when y points up, with the angle in degrees;
		// (1,0) by 90 becomes about (0,1). Both results are computed before pt is written because
		// newY needs the original x.
		float arad = (float) Math.PI * angle / 180.0f;
		float newX = pt.x * (float) Math.cos(arad) - pt.y * (float) Math.sin(arad);
		float newY = pt.x * (float) Math.sin(arad) + pt.y * (float) Math.cos(arad);
		pt.x = newX;
		pt.y = newY;
	}
	
	/**
	 * Returns the corners in the order left-top, right-top, right-bottom, left-bottom. Each corner
	 * is shifted so centerRotation is the origin, rotated by rotate2d and shifted back.
	 */
	public static PointF[] rotateRect(
			float left, float top, float right, float bottom, 
			float rotation, PointF centerRotation) {
        final float centerX = centerRotation.x;
        final float centerY = centerRotation.y;
		PointF pts[] = new PointF[4];
		pts[0] = new PointF(left, top);
		pts[1] = new PointF(right, top);
		pts[2] = new PointF(right, bottom);
		pts[3] = new PointF(left, bottom);
		for(int ix = 0; ix < 4; ix++) {
			pts[ix].x -= centerX; 
			pts[ix].y -= centerY; 
			// rotate each point
			rotate2d(pts[ix], rotation);
			pts[ix].x += centerX; 
			pts[ix].y += centerY; 
		}
		return pts;
	}

	/**
	 * @return available memory in megabytes
	 */
	public static long availMem(Context cont)
    {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) cont.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Integer division by 2^20 truncates: 157286400 bytes gives 150.
        return mi.availMem / 1048576L;
    }

	/**
	 * Posts the toast to the UI thread, so any thread may call this.
	 */
	public static void showToast(final Activity activity, final int textId) {
        activity.runOnUiThread(new Runnable() { 
                public void run() { 
                        Toast.makeText(activity, textId, Toast.LENGTH_SHORT).show(); 
                } 
        }); 
	}
}
