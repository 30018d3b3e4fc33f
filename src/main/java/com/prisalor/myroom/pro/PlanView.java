/*
 * Shows and edits a top-down room plan on a touch view, where the user can draw walls, drag
 * vertices and edges, place doors, and move or rotate placed 3D objects. Init copies the
 * application's walls with x and y swapped, and UpdateRoom swaps them back and writes them into
 * the application model. modelToView and viewToModel are exact inverses over scale, zoom, pan and
 * offset, and every hit test and snap goes through them. onTouch routes each event first to the
 * gesture detector, then to the object handler, then to draw mode or the select/edit/door/pan
 * state machine. The mode flags are static, and showTip turns m_drawState into a status-bar hint
 * and a dimension panel layout.
 */
package com.prisalor.myroom.pro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.prisalor.objloader.Number3d;

import java.util.Locale;
import java.util.Vector;

public class PlanView extends View implements View.OnTouchListener, View.OnLongClickListener, IUndo {
	/**
	 * Pan in view pixels. modelToView also subtracts pan inside the zoom centre, so on screen the
	 * plan moves by pan times zoom, not by pan alone.
	 */
	static float m_panX = 0;
	static float m_panY = 0;
	/**
	 * Zoom factor applied around a fixed centre on top of m_scale. Fit resets it to 1, pinch keeps
	 * it between 0.25 and 4, and ZoomIn/ZoomOut multiply it without bounds.
	 */
	static float m_zoom;
	/**
	 * Pixels per model unit, set by Fit so the bounding box fills the view between the margins. It
	 * starts at m_factor.
	 */
	private static float m_scale;
	/**
	 * The mode flags are static, so every instance shares them and they outlive a recreated view.
	 * SaveContext/RestoreContext and onResume push them back to the activity's toggle buttons.
	 */
	private static boolean m_moveBtn = false;
	private static boolean m_magnetBtn = false;
	private static boolean m_editBtn = false;
	private static boolean m_doorBtn = false;
	/**
	 * True only between an ACTION_DOWN that picked an edge in edit mode and the next ACTION_UP.
	 * While set, ACTION_MOVE drags the edge.
	 */
	private static boolean m_dragEdge = false;
	private static boolean m_dragVertex = false;
	private static boolean m_drawBtn = false;
	
	private static final String TAG = "MyRoom";
	private static boolean m_zoomMode = false;
	float x, y;
	float m_dragX, m_dragY;
	float m_startX, m_startY, m_centerX, m_centerY;
	float m_width, m_height;
	private float oldDist = 0;
	private float newDist = 0;
	MyApplication app;
	PlanActivity m_context;
	Paint bluePaint = new Paint(); 
	Paint cyanPaint = new Paint(); 
	Paint highPaint = new Paint(); 
	Paint yellowPaint = new Paint(); 
	Paint whitePaint = new Paint(); 
	Paint redPaint = new Paint(); 
	/**
	 * Bounding box of all wall endpoints in model coordinates. modelToView subtracts m_minPoint,
	 * so the box's corner lands at the view offset when pan is 0.
	 */
	PointF m_minPoint = new PointF(Float.MAX_VALUE, Float.MAX_VALUE);
	PointF m_maxPoint = new PointF(-Float.MAX_VALUE, -Float.MAX_VALUE);
	/**
	 * Index of the selected wall in m_walls, or -1. onDraw highlights it, and delete, long-click
	 * and the dimension handlers act on it.
	 */
	private int m_iEdge = -1;
	/**
	 * Which endpoint (0 or 1) of the selected wall is selected, or -1 when the whole edge is
	 * selected or nothing is.
	 */
	private int m_iVertex = -1;
	/**
	 * Margins in pixels kept free around the fitted plan. Fit never lets the offsets go below the
	 * left and top margins.
	 */
	int m_marginLeft = 70, m_marginRight = 40, m_marginTop = 35, m_marginBottom = 100;
	int m_offsetX = m_marginLeft, m_offsetY = m_marginTop;
	Paint m_paint = new Paint();
	Rect m_rectBitmap;
	/**
	 * Current hint state for showTip: -1 none, 0 first point, 1 distance, 2 length, 3 angle and
	 * length, 4 door, 5 edit, 6 zoom/pan.
	 */
	private static int m_drawState = -1;
	/**
	 * True while the rubber band's anchor sits on an existing edge, not on a vertex. The reference
	 * direction then runs from the wall's point 0 to point 1, and the dimension panel edits a
	 * distance along that wall.
	 */
	private static boolean m_createAnchor = false;
	/**
	 * Draw, magnet and edit flags saved when move mode is switched on, and restored when it is
	 * switched off.
	 */
	private boolean[] m_states = new boolean[3];
	private int m_prevDrawState = -1;
	/**
	 * Default pixels per model unit. Fit also falls back to it on an axis where the bounding box
	 * has zero extent.
	 */
	float m_factor = 30;
	/**
	 * References to the actual PointF objects inside walls that share the picked vertex. Moving
	 * them in DragVertex moves every wall meeting at that corner together.
	 */
	Vector<PointF> m_draggingVertices = new Vector<PointF>();
	/**
	 * Wall indices that go with m_draggingVertices. A wall appears twice if both its endpoints
	 * match the picked vertex.
	 */
	Vector<Integer> m_draggingWalls = new Vector<Integer>();
	RubberBandPainter m_rubberPainter;
	// external objects
	static int NONE = 0;
	/**
	 * Object touch modes for m_touchExternObj: one finger rotates the selected object, and a
	 * second finger switches to panning it.
	 */
	static int PAN_EXTERN_OBJ = 1;
	static int ROTATE_EXTERN_OBJ = 2;
	/**
	 * Gallery object waiting to be placed. The next single tap drops it at the tapped plan
	 * position and clears this field.
	 */
	private ExternObject m_newExternObject = null;
	/**
	 * Index into ContainerExternObjects of the selected placed object, or -1. onDoubleTap sets it,
	 * and a yellow outline marks it in draw3dObjects.
	 */
	private int m_selectedExternIdx = -1;
	private boolean m_moveExternObj = false;
	private float m_objX;
	private float m_objY;
	private int m_touchExternObj = NONE;
	/**
	 * Rotation added per pixel of horizontal drag: 180/320 = 0.5625. For example, a 100 px drag
	 * adds 56.25.
	 */
	private final float TOUCH_SCALE_FACTOR = 180.0f / 320;

	/**
	 * Working copy of the walls in swapped (plan) coordinates. Hit tests, drawing and undo all
	 * operate on it, and the application model is touched only by Init and UpdateRoom.
	 */
	Vector<WallLocation> m_walls;
	MyGrid m_grid;
	Bitmap m_doorBmp;
	View m_propView;
	GestureDetector mGestureDetector;
	
	/**
	 * Init needs m_context and app, so both are assigned before Init runs. m_scale starts at
	 * m_factor until onSizeChanged calls Fit. The cast means this view must be inflated inside a
	 * PlanActivity.
	 */
	public PlanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.d(TAG, "PlanView.constructor");
		m_context = (PlanActivity)context;
		m_rubberPainter = new RubberBandPainter(context, this, 2.0f);
		app = MyApplication.getInstance();
		
		bluePaint.setColor(Color.BLUE);
		bluePaint.setStrokeWidth(2);
		bluePaint.setAntiAlias(true);
		
		cyanPaint.setColor(Color.CYAN);
		cyanPaint.setStrokeWidth(2);
		cyanPaint.setAntiAlias(true);
		
		highPaint.setColor(Color.MAGENTA);
		highPaint.setStrokeWidth(2);
		highPaint.setAntiAlias(true);
		
		yellowPaint.setColor(Color.YELLOW);
		yellowPaint.setStrokeWidth(2);
		yellowPaint.setAntiAlias(true);
		
		whitePaint.setColor(Color.WHITE);
		whitePaint.setStrokeWidth(2);
		whitePaint.setAntiAlias(true);
		
		redPaint.setColor(Color.RED);
		redPaint.setStrokeWidth(2);
		redPaint.setAntiAlias(true);

		m_walls = new Vector<WallLocation>();
		Init();
		m_zoom = 1;
		m_scale = m_factor;
		
		setFocusableInTouchMode(true);
		setOnTouchListener(this);
		setOnLongClickListener(this);

		m_paint.setAntiAlias(true);
		m_paint.setDither(true);
		m_paint.setFilterBitmap(true);
		
		m_grid = new MyGrid(m_context, this);
		m_doorBmp = Utils.getBitmapByResourceID(getContext(), R.drawable.door);
		mGestureDetector = new GestureDetector(getContext(), new MyGestureListener(this));
	}
	
	public float getScale() {
		return m_scale;
	}
	
	public boolean isDraw() {
		return m_drawBtn;
	}
	
	public boolean isDoor() {
		return m_doorBtn;
	}
	
	public void resetDoorBtn() {
		m_doorBtn = false;
		m_context.toggleDoorBtn(false);
	}
	
	public boolean moveBtn() {
		return m_moveBtn;
	}
	
	/**
	 * Scans both endpoints of every wall. With no walls, the box stays at the float extremes and
	 * is then collapsed to all zeros, which is the state isBoundingBoxEmpty tests for. Door
	 * positions and placed objects do not count toward the box.
	 */
	private void calcBoundingBox() {
		m_minPoint.y = Float.MAX_VALUE;
		m_minPoint.x = Float.MAX_VALUE;
		m_maxPoint.y = -Float.MAX_VALUE;
		m_maxPoint.x = -Float.MAX_VALUE;
		for (int iEdge = 0, nLines = m_walls.size(); iEdge < nLines; iEdge++) {
			WallLocation wl = m_walls.get(iEdge);
			for (int iVertex = 0; iVertex < 2; iVertex++) {
				m_minPoint.x = Math.min(m_minPoint.x, wl.m_points[iVertex].x);
				m_minPoint.y = Math.min(m_minPoint.y, wl.m_points[iVertex].y);
				m_maxPoint.x = Math.max(m_maxPoint.x, wl.m_points[iVertex].x);
				m_maxPoint.y = Math.max(m_maxPoint.y, wl.m_points[iVertex].y);
			}	
		}
		if (m_minPoint.x == Float.MAX_VALUE) {
			m_minPoint.x = m_minPoint.y = 0;
			m_maxPoint.x = m_maxPoint.y = 0;
		}
	}

	private boolean isBoundingBoxEmpty() {
		return m_minPoint.x == 0 && m_minPoint.y == 0 && m_maxPoint.x == 0 && m_maxPoint.y == 0;
	}
	
	/**
	 * Reads the display size (not the view size) for the zoom centre, then rebuilds m_walls as
	 * copies of the application's walls with x and y swapped. Door points are swapped too, and
	 * each door's distance from the wall's point 0 is recorded so DragVertex can keep doors at the
	 * same spot along a moved wall. It also clears the mode flags and object selection, and
	 * recomputes every placed object's plan rectangle.
	 */
	public void Init() {
		m_width = m_context.getWindowManager().getDefaultDisplay().getWidth();
		m_height = m_context.getWindowManager().getDefaultDisplay().getHeight();
		m_centerX = m_width/2;
		m_centerY = m_height/2;
		m_walls.clear();
		Log.d(TAG, "PlanView.Init");
		// copy original coordinates
		for (int iWall = 0, nWalls = app.getNumWalls(); iWall < nWalls; iWall++) {
			WallLocation wl = app.getWallLocationAt(iWall);
			WallLocation my = new WallLocation(wl);
			// update coordinates to inverse
			for (int iVertex = 0; iVertex < 2; iVertex++) {
				float t = my.m_points[iVertex].x;
				my.m_points[iVertex].x = my.m_points[iVertex].y;
				my.m_points[iVertex].y = t;
			}
			m_walls.add(my);
			// Distances are cleared before being re-added, so calling Init again does not stack
			// duplicates onto the wall's distance list.
			my.clearDoorDist();
			Vector<PointF> door = my.getDoor();
			for (int iDoor = 0; iDoor < door.size(); iDoor++) {
				PointF p = door.get(iDoor);
				// inverse
				float t = p.x; p.x = p.y; p.y = t;
				float doorDist = Utils.getDistance(my.m_points[0], p);
				my.addDoorDist(doorDist);
			}
		}
		calcBoundingBox();
		clearFlags();
		m_newExternObject = null;
		m_selectedExternIdx = -1;
		ContainerExternObjects container = ContainerExternObjects.getInstance();
		for (int i = 0; i < container.size(); i++) {
			ExternObject obj = container.get(i);
			UpdateObjectPlan(obj);
		}
	}

	@Override
	protected void onSizeChanged(int newW, int newH, int oldW, int oldH) {
		// The new size is not read here. Fit refits using the display size that Init captured.
		Fit(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int nWalls = m_walls.size();
		float r = 8;
		PointF[] viewPoint = new PointF[2];
		// create the bitmap
		int canvasWidth = canvas.getWidth();
		int canvasHeight = canvas.getHeight();
	    Bitmap canvasBmp;
	    try {
			canvasBmp = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
	    } catch (OutOfMemoryError e) {
	    	Toast.makeText(m_context, "Sorry: out of memory", Toast.LENGTH_SHORT).show();
	    	return;
	    }
	    Canvas myCanvas = new Canvas(canvasBmp);
	    
		// draw grid
		m_grid.Draw(myCanvas);
		
		for (int iWall = 0; iWall < nWalls; iWall++) {
			WallLocation wl = m_walls.get(iWall);
			// The loop variable is named iEdge, but it walks the wall's two endpoints.
			for (int iEdge = 0; iEdge < 2; iEdge++) viewPoint[iEdge] = modelToView(wl.m_points[iEdge]);
			float startX = viewPoint[0].x;
			float startY = viewPoint[0].y;
			float stopX = viewPoint[1].x;
			float stopY = viewPoint[1].y;
			// For the selected wall, an anchor further than 1e-3 from point 0 splits the
			// highlight. The part from point 0 to the anchor is magenta and the full wall is drawn
			// cyan underneath. In door mode the first door is the anchor.
			if (m_iEdge == iWall) {
				PointF anchor;
				if (m_doorBtn && !wl.getDoor().isEmpty())
					anchor = wl.getDoor().get(0);
				else
					anchor = m_rubberPainter.getAnchor();
				if (anchor != null && Utils.getDistance(anchor, wl.m_points[0]) > 1e-3f) {
					PointF point = modelToView(anchor);
					myCanvas.drawLine(startX, startY, stopX, stopY, cyanPaint);
					myCanvas.drawLine(startX, startY, point.x, point.y, highPaint);
				} else
					myCanvas.drawLine(startX, startY, stopX, stopY, highPaint);
			} else
				myCanvas.drawLine(startX, startY, stopX, stopY, cyanPaint);
			// The selected vertex is matched by its view position, so every wall sharing that
			// corner shows it magenta, not only the selected wall.
			if (m_iEdge != -1 && m_iVertex != -1) {
				WallLocation selEdge = m_walls.get(m_iEdge);
				PointF point = modelToView(selEdge.m_points[m_iVertex]);
				if (point.x == startX && point.y == startY) {
					myCanvas.drawCircle(startX, startY, r, highPaint);
					myCanvas.drawCircle(stopX, stopY, r, bluePaint);
				}
				else if (point.x == stopX && point.y == stopY) {
					myCanvas.drawCircle(startX, startY, r, bluePaint);
					myCanvas.drawCircle(stopX, stopY, r, highPaint);
				} else {
					myCanvas.drawCircle(startX, startY, r, bluePaint);
					myCanvas.drawCircle(stopX, stopY, r, bluePaint);
				}
			} else {
				myCanvas.drawCircle(startX, startY, r, bluePaint);
				myCanvas.drawCircle(stopX, stopY, r, bluePaint);
			}
			Vector<PointF> door = wl.getDoor();
			for (int iDoor = 0; iDoor < door.size(); iDoor++) {
				PointF pos = door.get(iDoor);
				PointF viewDoor = modelToView(pos);
				// The door icon is drawn with its top-left 16 px left of and above the door point.
				myCanvas.drawBitmap(m_doorBmp, viewDoor.x - 16, viewDoor.y - 16, null);
			}
		}
		m_rubberPainter.onDraw(myCanvas);
		draw3dObjects(myCanvas);
		
		// blit the main bitmap to the screen
		canvas.drawBitmap(canvasBmp, 0, 0, m_paint);
		canvasBmp.recycle();
	}

	/**
	 * Each object is drawn as its small icon, scaled to its plan rectangle in view pixels and
	 * centred on its plan centre. It is outlined by that rectangle rotated by minus its y rotation
	 * around the centre. Width and height are swapped so width is the longer side. Scaling is
	 * skipped below 3 px per side. A NullPointerException anywhere stops drawing the remaining
	 * objects for this frame.
	 */
	private void draw3dObjects(Canvas myCanvas) {
		try {
			ContainerExternObjects container = ContainerExternObjects.getInstance();
			for (int iObject = 0; iObject < container.size(); iObject++) {
				ExternObject obj = container.get(iObject);
				obj.loadImages(m_context);
				PointF lt = modelToView(obj._plan.lt);
				PointF rb = modelToView(obj._plan.rb);
				float w = rb.x - lt.x;
				float h = rb.y - lt.y;
				if (h > w) {
					// swap
					float t = w;
					w = h;
					h = t;
				}
				Bitmap bmp = obj.smallIcon();
				float angle = -obj.rotation().y;
				PointF centerRotation = modelToView(obj._plan.center);
				if (w > 2 && h > 2)
					bmp = Bitmap.createScaledBitmap(bmp, (int)w, (int)h, false);
				myCanvas.drawBitmap(bmp, centerRotation.x - w / 2, centerRotation.y - h / 2, m_paint);
				// find rotation
				PointF[] pts = Utils.rotateRect(lt.x, lt.y, rb.x, rb.y, angle, centerRotation);
				if (iObject == m_selectedExternIdx) {
					drawRect(myCanvas, pts, yellowPaint);
				} else {
					drawRect(myCanvas, pts, whitePaint);
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			return;
		}
	}

	private void drawRect(Canvas myCanvas, PointF[] pts, Paint paint) {
		myCanvas.drawLine(pts[0].x, pts[0].y, pts[1].x, pts[1].y, paint);
		myCanvas.drawLine(pts[1].x, pts[1].y, pts[2].x, pts[2].y, paint);
		myCanvas.drawLine(pts[2].x, pts[2].y, pts[3].x, pts[3].y, paint);
		myCanvas.drawLine(pts[3].x, pts[3].y, pts[0].x, pts[0].y, paint);
	}

	/**
	 * Subtract the box corner, multiply by m_scale, zoom about (cx, cy), then add pan and offset.
	 * For example, with box corner (0,0), scale 30, zoom 1, pan 0 and offset (70,35), model (2,1)
	 * maps to (130,65). Because cx contains -pan, the result equals (xs - K + pan)*zoom + K +
	 * offset, with K = centre - offset - right margin.
	 */
	public PointF modelToView(PointF src) {
		float x = src.x, y = src.y;
		float cx = m_centerX - m_panX - m_offsetX - m_marginRight;
		float cy = m_centerY - m_panY - m_offsetY - m_marginBottom;
		x -= m_minPoint.x;
		y -= m_minPoint.y;
		x *= m_scale;
		y *= m_scale;
		x -= cx;
		y -= cy;
		x *= m_zoom;
		y *= m_zoom;
		x += cx;
		y += cy;
		x += m_panX;
		y += m_panY;
		x += m_offsetX;
		y += m_offsetY;
		return new PointF(x, y);
	}

	/**
	 * Undoes modelToView step by step in reverse order with the same cx and cy. A round trip
	 * returns the input, up to float rounding, as long as zoom and scale are non-zero.
	 */
	public PointF viewToModel(PointF src) {
		float x = src.x, y = src.y;
		float cx = m_centerX - m_panX - m_offsetX - m_marginRight;
		float cy = m_centerY - m_panY - m_offsetY - m_marginBottom;
		x -= m_offsetX;
		y -= m_offsetY;
		x -= m_panX;
		y -= m_panY;
		x -= cx;
		y -= cy;
		x /= m_zoom;
		y /= m_zoom;
		x += cx;
		y += cy;
		x /= m_scale;
		y /= m_scale;
		x += m_minPoint.x;
		y += m_minPoint.y;
		return new PointF(x, y);
	}

	/**
	 * Same as modelToView but without subtracting the bounding-box corner. It takes coordinates
	 * already measured from that corner, which is what the grid uses.
	 */
	public PointF gridToView(PointF src) {
		float x = src.x, y = src.y;
		float cx = m_centerX - m_panX - m_offsetX - m_marginRight;
		float cy = m_centerY - m_panY - m_offsetY - m_marginBottom;
		x *= m_scale;
		y *= m_scale;
		x -= cx;
		y -= cy;
		x *= m_zoom;
		y *= m_zoom;
		x += cx;
		y += cy;
		x += m_offsetX;
		y += m_offsetY;
		x += m_panX;
		y += m_panY;
		return new PointF(x, y);
	}

	/**
	 * Finds a wall endpoint within 20 px of the view point (x, y). The break leaves only the inner
	 * loop, so with several hits result ends up naming the last matching wall in the list. The
	 * second pass looks up result[0] in m_walls and collects every endpoint exactly equal to that
	 * vertex for dragging. Both drag lists are cleared even when nothing is hit.
	 */
	public boolean VertexHitTest(float x, float y, Vector<WallLocation> walls, int result[]) {
		m_draggingVertices.clear();
		m_draggingWalls.clear();
		float d, dx, dy;
		float r = 20;
		int nLines = walls.size();
		boolean found = false;
		for (int iEdge = 0; iEdge < nLines; iEdge++) {
			WallLocation wl = walls.get(iEdge);
			for (int iStart = 0; iStart < 2; iStart++) {
				PointF start = modelToView(wl.m_points[iStart]);
				dx = x - start.x;
				dy = y - start.y;
				d = (float) Math.sqrt(dx * dx + dy * dy);
				if (d < r) {
					result[0] = iEdge;
					result[1] = iStart;
					found = true;
					break;
				}
			}
		}
		if (found) {
			int iEdge = result[0];
			int iStart = result[1];
			WallLocation selEdge = m_walls.get(iEdge);
			PointF vert = selEdge.m_points[iStart];
			for (int iSearch = 0; iSearch < m_walls.size(); iSearch++) {
				WallLocation wl = m_walls.get(iSearch);
				for (int iStart2 = 0; iStart2 < 2; iStart2++) {
					if (vert.x == wl.m_points[iStart2].x && vert.y == wl.m_points[iStart2].y) {
						m_draggingVertices.add(wl.m_points[iStart2]);
						m_draggingWalls.add(iSearch);
					}
				}
			}
			return true;
		}
		else
			return false;
	}

	/**
	 * Looks for the first wall lying on the same infinite line as the rubber segment v1→v2, within
	 * 1e-3. It handles horizontal lines (A≈0), vertical lines (B≈0) and sloped lines (comparing
	 * slope and intercept) separately. Note that the horizontal and vertical branches also require
	 * v1 and v2 to match that wall's endpoints' coordinates.
	 */
	public boolean IsRubberLineOnEdge(PointF v1, PointF v2) {
		float eps = 1e-3f;
		float mA, mB, mC;
		mA = v2.y - v1.y;
		mB = v2.x - v1.x;
		mC = -(v1.x * mA - v1.y * mB);
		PointF p1, p2;
		float A, B, C;
		int nLines = m_walls.size();
		int iLine = 0;
		for ( ; iLine < nLines; iLine++) {
			WallLocation wl = m_walls.get(iLine);
			PointF[] points = wl.m_points;
			p1 = points[0];
			p2 = points[1];
			A = p2.y - p1.y;
			B = p2.x - p1.x;
			C = -(p1.x * A - p1.y * B);
			if (Math.abs(mA) < eps) {
				if (Math.abs(A) < eps && Math.abs(v1.y - p1.y) < eps && Math.abs(v2.y - p2.y) < eps)
					break;
			} else
			if (Math.abs(mB) < eps) {
				if (Math.abs(B) < eps && Math.abs(v1.x - p1.x) < eps && Math.abs(v2.x - p2.x) < eps)
					break;
			} else {
				float a1 = -mA / mB;
				float a2 = -A / B;
				float b1 = mC / mB;
				float b2 = C / B;
				if (Math.abs(a1 - a2) < eps && Math.abs(b1 - b2) < eps)
					break;
			}
		}
		if (iLine < nLines) {
			WallLocation wl = m_walls.get(iLine);
			PointF[] points = wl.m_points;
			p1 = points[0];
			p2 = points[1];
			float d1 = Utils.getDistance(p1, v2); 
			float d2 = Utils.getDistance(p2, v2); 
			float d = Utils.getDistance(p1, p2);
			// v2 is taken as inside the wall only when the two distances to the endpoints add up
			// exactly to the wall's length.
			boolean v2_inside = (d1 + d2 == d);
			// PointF v1 is edge
			if (v1.x == p1.x && v1.y == p1.y || 
				v1.x == p2.x && v1.y == p2.y) {
				if (v2_inside) {
					m_iEdge = iLine;
					m_iVertex = -1;
					return true;
				}
			} else {
				// v2 nearest to the p1
				if (v2_inside) {
					if (d1 < d2) {
						v2.x = p1.x;
						v2.y = p1.y;
					} else {
						v2.x = p2.x;
						v2.y = p2.y;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the wall whose distance from Utils.isEdgeTouched is smallest, or -1 when no wall is
	 * touched or the list is empty. Distances are measured in view pixels, because endpoints are
	 * converted with modelToView first.
	 */
	public int EdgeHitTest(float x, float y, Vector<WallLocation> walls) {
		int nLines = walls.size();
		PointF[] pts = new PointF[2];
		float[] dist = new float[1];
		float[] distances = new float[nLines];
		for (int i = 0; i < nLines; i++) {
			WallLocation wl = walls.get(i);
			for (int k = 0; k < 2; k++)
				pts[k] = modelToView(wl.m_points[k]);
			if (Utils.isEdgeTouched(pts, x, y, dist))
				distances[i] = dist[0];
			else
				distances[i] = Float.MAX_VALUE;
		}
		float minDist = Float.MAX_VALUE;
		int minInd = -1;
		for (int i = 0; i < nLines; i++) {
			float d = distances[i];
			if (d < minDist) {
				minDist = d;
				minInd = i;
			}
		}
		if (minDist == Float.MAX_VALUE) minInd = -1;
		return minInd;
	}

	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		m_context.hideMainToolBar();
		if (mGestureDetector.onTouchEvent(event))
			return true;
		if (touchExternObjects(event))
			return true;
		// While a placed object is selected, the wall selection and its dimension panel are
		// dropped, so only one kind of item is selected at a time.
		if (m_selectedExternIdx != -1) {
			// unselect internal object
			m_iEdge = -1;
			// hide the dimension view
			m_context.hideDimView();
		}
		if (m_drawBtn && !m_moveBtn && !m_moveExternObj) {
			PointF touch = new PointF();
			touch.x = event.getX();
			touch.y = event.getY();
			if (m_magnetBtn) {
				if (!magnetVertexToVertex(touch, -1))
					if (!magnetVertexToEdge(touch, -1))
						magnetVertexToGrid(touch);
			} else
				magnetVertexToGrid(touch);
			m_rubberPainter.onTouch(event, touch);
			invalidate();
		} else {
			// on touch screen handler
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				m_startX = event.getX();
				m_startY = event.getY();
				if (!m_moveExternObj) {
					m_context.enableDimView(false);
					m_dragX = m_startX;
					m_dragY = m_startY;
					// Hit testing prefers a vertex over an edge. In edit mode either one arms the
					// matching drag flag and saves an undo snapshot before any movement. Tapping
					// empty space clears the selection only outside edit and draw modes.
					if (!m_zoomMode && !m_moveBtn) {
						int[] result = new int[2];
						if (VertexHitTest(m_startX, m_startY, m_walls, result)) {
							m_iEdge = result[0];
							m_iVertex = result[1];
							m_dragEdge = false;
							if (m_editBtn && !m_moveBtn) {
								m_dragVertex = true;
								putUndo();
							}
						} else {
							int nearestEdge = EdgeHitTest(m_startX, m_startY, m_walls);
							if (nearestEdge != -1) {
								m_selectedExternIdx = -1;
								m_iEdge = nearestEdge;
								m_iVertex = -1;
								if (m_editBtn && !m_moveBtn) {
									m_dragEdge = true;
									putUndo();
								}
								m_dragVertex = false;
								WallLocation wl = m_walls.get(m_iEdge);
								showLength(wl);
							} else if (!m_editBtn && !m_drawBtn) {
								m_iEdge = -1; m_iVertex = -1;
								m_context.hideDimView();
							}
						}
						// Door mode: a tap on a wall removes every door on it within 1 model unit
						// of the tap. If none was removed, it projects the tap onto the wall and
						// adds a door there, selects the wall with vertex 0, and opens the
						// distance panel. A tap off all walls removes matching doors on any wall.
						if (m_doorBtn && !m_moveBtn) {
							// put door
							PointF doorPos = new PointF(m_startX, m_startY);
							doorPos = viewToModel(doorPos);
							boolean newDoor = true;
							int ind = EdgeHitTest(m_startX, m_startY, m_walls);
							if (ind != -1) {
								WallLocation wl = m_walls.get(ind);
								Vector<PointF> oldDoors = wl.getDoor();
								// search for deleting door
								for (int i = oldDoors.size() - 1; i >= 0; i--) {
									PointF oldPos = oldDoors.get(i);
									float dx = doorPos.x - oldPos.x;
									float dy = doorPos.y - oldPos.y;
									float distance = (float)Math.sqrt(dx * dx + dy * dy);
									if (distance < 1) {
										newDoor = false; // delete door
										wl.deleteDoor(i);
									}
								}
								if (newDoor) {
									PointF doorProj = Utils.projPointToLine(wl.m_points, doorPos);
									putUndo();
									wl.setDoor(doorProj);
									m_iEdge = ind;
									m_iVertex = 0;
									float doorDist = Utils.getDistance(wl.m_points[0], doorProj);
									m_context.showDimView(doorDist, 0);
									m_drawState = 1;
									showTip();
								}
							} else {
								// search for deleting door
								for (int iLine = 0; iLine < m_walls.size(); iLine++) {
									WallLocation wl = m_walls.get(iLine);
									Vector<PointF> oldDoors = wl.getDoor();
									for (int i = oldDoors.size() - 1; i >= 0; i--) {
										PointF oldPos = oldDoors.get(i);
										float dx = doorPos.x - oldPos.x;
										float dy = doorPos.y - oldPos.y;
										float distance = (float)Math.sqrt(dx * dx + dy * dy);
										if (distance < 1) {
											wl.deleteDoor(i);
										}
									}
								}
							}
						}
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				if (m_moveBtn) {
					oldDist = spacing(event);
					// Pinch zoom starts only when the two fingers are more than 10 px apart, so
					// that a ratio with a near-zero old distance is not taken later.
					if (oldDist > 10f) {
						m_zoomMode = true;
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				m_zoomMode = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float newX = event.getX();
				float newY = event.getY();
				float deltaX, deltaY;
				if (m_moveBtn) {
					if (m_zoomMode) {
						newDist = spacing(event);
						if (newDist > 10f) {
							// The zoom follows the ratio of finger spacings. For example, zoom 1
							// with spacing 100 then 120 gives 1.2. Growth is refused at 4 or more
							// and shrinking at 0.25 or less. oldDist is updated after each step,
							// so the ratios chain.
							if (newDist > oldDist) {
								float zoom = m_zoom * newDist / oldDist;
								if (zoom < 4)
									m_zoom = zoom;
							}
							if (oldDist > newDist) {
								float zoom = m_zoom * newDist / oldDist;
								if (zoom > 0.25)
									m_zoom = zoom;
							}
							oldDist = newDist;
						}
					} else {
						deltaX = newX - m_startX;
						deltaY = newY - m_startY;
						// Dividing by zoom cancels the zoom factor that modelToView applies to
						// pan, so the plan stays under the finger.
						m_panX += deltaX / m_zoom;
						m_panY += deltaY / m_zoom;
						m_startX = newX;
						m_startY = newY;
					}
				} else {
					if (m_editBtn && m_dragEdge && m_iEdge != -1) {
						// The drag delta is the snapped finger position minus the last raw finger
						// position. m_dragX/Y store the raw position, so snapping does not build
						// up across moves.
						PointF viewPt = new PointF(event.getX(), event.getY());
						magnetVertexToGrid(viewPt);
						deltaX = viewPt.x - m_dragX;
						deltaY = viewPt.y - m_dragY;
						DragEdge(deltaX, deltaY);
						m_dragX = event.getX();
						m_dragY = event.getY();
					} else
						if (m_editBtn && m_dragVertex && m_iVertex != -1) {
							PointF viewPt = new PointF(event.getX(), event.getY());
							magnetVertexToGrid(viewPt);
							deltaX = viewPt.x - m_dragX;
							deltaY = viewPt.y - m_dragY;
							DragVertex(deltaX, deltaY);
							m_dragX = event.getX();
							m_dragY = event.getY();
						}
				}
				break;
			case MotionEvent.ACTION_UP:
				// A drag ends with the touch, so the next one starts from its own hit test.
				m_dragEdge = false;
				m_dragVertex = false;
				break;
			}
			// Redraws after every event, and enables delete whenever a wall or a placed object is
			// selected.
			invalidate();
			if (!(m_iEdge == -1 && m_selectedExternIdx == -1))
				m_context.toggleDeleteBtn(true);
			else
				m_context.toggleDeleteBtn(false);
		}
		return false;
	}

	/**
	 * Returns true when it consumed the event. A pending gallery object is placed on the first
	 * single tap, with plan (x, y) turned into world (y, 0, -x), which undoes UpdateObjectPlan's
	 * mapping. While moving a selected object, a first finger starts rotation, a second finger
	 * switches to panning, and lifting either finger ends the gesture.
	 */
	private boolean touchExternObjects(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			m_objX = event.getX();
			m_objY = event.getY();
			// find the scene object from the gallery list
			if (m_newExternObject != null && !m_moveBtn) {
				PointF viewPt = new PointF(event.getX(), event.getY());
				PointF modelPt = viewToModel(viewPt);
				float x = modelPt.y; // inverted again!
				float z = modelPt.x; // inverted again!
				m_newExternObject.position(x, 0, -z);
				UpdateObjectPlan(m_newExternObject);
				ContainerExternObjects container = ContainerExternObjects.getInstance();
				container.add(m_newExternObject);
				m_newExternObject = null;
				return true;
			} else
				if (m_moveExternObj && m_selectedExternIdx != -1 && !m_moveBtn) {
					if (m_touchExternObj == NONE) {
						m_touchExternObj = ROTATE_EXTERN_OBJ;
					}
				}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (m_moveExternObj && m_selectedExternIdx != -1 && !m_moveBtn) {
				m_touchExternObj = PAN_EXTERN_OBJ;
				return true;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			if (m_moveExternObj && m_selectedExternIdx != -1 && !m_moveBtn) {
				m_touchExternObj = NONE;
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (m_moveExternObj && m_selectedExternIdx != -1 && !m_moveBtn) {
				if (m_touchExternObj == ROTATE_EXTERN_OBJ) {
					ContainerExternObjects container = ContainerExternObjects.getInstance();
					ExternObject obj = container.get(m_selectedExternIdx);
					float deltaX = event.getX() - m_objX;
					float deltaY = event.getY() - m_objY;
					// Only drags that are more horizontal than vertical rotate. The reference
					// point advances only then, so small vertical jitter keeps building up until a
					// horizontal move wins.
					if (Math.abs(deltaX) > Math.abs(deltaY)) {
						float angle = TOUCH_SCALE_FACTOR * deltaX;
						obj.addRotation(angle);
						m_objX = event.getX();
						m_objY = event.getY();
					}
					invalidate();
					return true;
				} else
				if (m_touchExternObj == PAN_EXTERN_OBJ) {
					ContainerExternObjects container = ContainerExternObjects.getInstance();
					ExternObject obj = container.get(m_selectedExternIdx);
					float deltaX = event.getX() - m_objX;
					float deltaY = event.getY() - m_objY;
					// Converts the finger movement from pixels to model units. Screen x follows
					// plan x (world -z) and screen y follows plan y (world x), so deltaY goes to
					// world x and deltaX to -z.
					deltaX /= m_scale * m_zoom;
					deltaY /= m_scale * m_zoom;
					Number3d objPos = obj.position();
					float x = objPos.x;
					float y = -objPos.z;
					x += deltaY;
					y += deltaX;
					obj.position(x, 0, -y);
					UpdateObjectPlan(obj);
					m_objX = event.getX();
					m_objY = event.getY();
					invalidate();
					return true;
				}
			}
			break;
		}
		return false;
	}

	/**
	 * Fills the object's plan rectangle from its world bounding box offset by its position, using
	 * plan x = -z and plan y = x. Negating z swaps which of minZ and maxZ gives the left edge, so
	 * lt stays the smaller corner on both axes.
	 */
	private void UpdateObjectPlan(ExternObject obj) {
		// update plan position
		ExternObject.BoundBox bb = obj.boundBox();
		float minX = bb.minX + obj.position().x;
		float maxX = bb.maxX + obj.position().x;
		float minZ = bb.minZ + obj.position().z;
		float maxZ = bb.maxZ + obj.position().z;
		// plan coordinates are inverted
		obj._plan.lt.x = -maxZ;
		obj._plan.lt.y = minX;
		obj._plan.rb.x = -minZ;
		obj._plan.rb.y = maxX;
		obj._plan.center.x = -(obj.position().z + obj.center().z);
		obj._plan.center.y = obj.position().x + obj.center().x;
	}

	/**
	 * Tests the touch in model coordinates against each object's axis-aligned plan rectangle.
	 * Rotation is ignored and the first object in container order wins.
	 */
	private int externObjHitTest(float x, float y) {
		PointF touch = new PointF(x, y);
		PointF modelTouch = viewToModel(touch);
		ContainerExternObjects container = ContainerExternObjects.getInstance();
		for (int i = 0; i < container.size(); i++) {
			ExternObject obj = container.get(i);
			RectF rect = new RectF(obj._plan.lt.x, obj._plan.lt.y, obj._plan.rb.x, obj._plan.rb.y);
			if (rect.contains(modelTouch.x, modelTouch.y)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Length is in model units straight from the wall's endpoints. The panel is set to show only
	 * the length field.
	 */
	private void showLength(WallLocation wl) {
		float dx = wl.m_points[1].x - wl.m_points[0].x;
		float dy = wl.m_points[1].y - wl.m_points[0].y;
		float len = (float)Math.sqrt(dx * dx + dy * dy); 
		m_context.showDimView(len, 0);
		m_context.setVisibleDimView(true, false, false, getContext().getString(R.string.length));
	}

	/**
	 * Converts both view points to model coordinates and rejects a wall shorter than 0.01 model
	 * units by resetting the rubber band and selection. Otherwise it saves an undo snapshot before
	 * appending, so undo restores the list without the new wall. The new wall is selected at
	 * vertex 1, its end, unless isClose clears the selection.
	 */
	public boolean createEdge(Context context, PointF p1, PointF p2, boolean isClose) {
		MyApplication myApp = MyApplication.getInstance();
		if (m_walls.size() == myApp.wallNumberLimit)
			Toast.makeText(context, R.string.wallNumberLimit, Toast.LENGTH_LONG).show();
		float r = 1e-2f;
		PointF mP1 = viewToModel(p1);
		PointF mP2 = viewToModel(p2);
		float dx = mP1.x - mP2.x;
		float dy = mP1.y - mP2.y;
		float d = (float)Math.sqrt(dx * dx + dy * dy);
		if (d < r) {
			m_rubberPainter.reset();
			m_iEdge = -1;
			m_iVertex = -1;
			return false;
		}
		PointF points[] = { new PointF(mP1.x, mP1.y), new PointF(mP2.x, mP2.y) };
		WallLocation wl = new WallLocation(context, points, Settings.getHeight(context));
		m_iEdge = m_walls.size();
		m_iVertex = 1;
		putUndo();
		m_walls.add(wl);
		if (isClose) {
			m_iEdge = -1;
			m_iVertex = -1;
		}
		return true;
	}

	/**
	 * Moves each shared vertex by the view delta, snaps it, and converts it back to model
	 * coordinates. Then it repositions doors on the affected walls at their recorded distance from
	 * point 0, along the wall's new direction. A wall shrunk to zero length would make L zero
	 * here.
	 */
	private void DragVertex(float deltaX, float deltaY) {
		float newX1, newY1;
		for (int iEdge = 0; iEdge < m_draggingVertices.size(); iEdge++) {
			PointF modelPos = m_draggingVertices.get(iEdge);
			PointF viewPos = modelToView(modelPos);
			newX1 = viewPos.x + deltaX;
			newY1 = viewPos.y + deltaY;
			viewPos.x = newX1; viewPos.y = newY1;
			magnetVertexToGrid(viewPos);
			PointF v = viewToModel(viewPos);
			modelPos.x = v.x;
			modelPos.y = v.y;
		}
		for (int iDragWall = 0; iDragWall < m_draggingWalls.size(); iDragWall++) {
			int nearestWall = m_draggingWalls.get(iDragWall);
			WallLocation wl = m_walls.get(nearestWall);
			Vector<PointF> doors = wl.getDoor();
			Vector<Float> doorDistVec = wl.getDoorDist();
			if (!doors.isEmpty()) {
				float Ax = wl.m_points[1].x - wl.m_points[0].x;
				float Ay = wl.m_points[1].y - wl.m_points[0].y;
				float L = Utils.getDistance(wl.m_points[0], wl.m_points[1]);
				Ax /= L; Ay /= L;
				for (int iDoor = 0, nDoors = doors.size(); iDoor < nDoors; iDoor++) {
					PointF doorPos = doors.get(iDoor);
					float doorDist = doorDistVec.get(iDoor);
					doorPos.x = wl.m_points[0].x + Ax * doorDist;
					doorPos.y = wl.m_points[0].y + Ay * doorDist;
				}
			}
		}
		invalidate();
	}

	/**
	 * The cell result is discarded, so any effect comes from what the grid's HitTest does with the
	 * point passed in.
	 */
	private void magnetVertexToGrid(PointF vertex) {
		int[] cell = new int[2];
		m_grid.HitTest(vertex, cell);
	}
	
	/**
	 * Snaps a view point onto the nearest wall endpoint within 20 px, skipping wall iSelEdge (-1
	 * skips none). It returns false and leaves the point alone when no endpoint is close. As a
	 * side effect, VertexHitTest refills the vertex-drag lists.
	 */
	private boolean magnetVertexToVertex(PointF vertex, int iSelEdge) {
		Vector<WallLocation> walls = new Vector<WallLocation>();
		for (int i = 0; i < m_walls.size(); i++) {
			if (i != iSelEdge) {
				WallLocation wl = m_walls.get(i);
				walls.add(wl);
			}
		}
		int[] result = new int[2];
		if (VertexHitTest(vertex.x, vertex.y, walls, result)) {
			WallLocation wl = walls.get(result[0]);
			PointF vModel = wl.m_points[result[1]];
			PointF vView = modelToView(vModel);
			vertex.x = vView.x; vertex.y = vView.y; 
			return true;
		} else
			return false;
	}

	/**
	 * Snaps a view point onto its projection on the closest touched wall. The projection happens
	 * in model coordinates and is converted back to the view, because projPointToLine takes the
	 * wall's model endpoints.
	 */
	private boolean magnetVertexToEdge(PointF vertex, int iSelEdge) {
		Vector<WallLocation> walls = new Vector<WallLocation>();
		for (int i = 0; i < m_walls.size(); i++) {
			if (i != iSelEdge) {
				WallLocation wl = m_walls.get(i);
				walls.add(wl);
			}
		}
		int iNearestEdge = EdgeHitTest(vertex.x, vertex.y, walls);
		if (iNearestEdge != -1) {
			WallLocation wl = walls.get(iNearestEdge);
			PointF[] pts = wl.m_points;
			PointF modelPt = viewToModel(vertex);
			PointF projModel = Utils.projPointToLine(pts, modelPt);
			PointF projView = modelToView(projModel);
			vertex.x = projView.x;
			vertex.y = projView.y;
			return true;
		} else
			return false;
	}

	/**
	 * Moves the selected wall by a snapped view delta and carries along every wall endpoint lying
	 * on it, plus its doors. An axis-aligned wall translates them by the start point's shift. A
	 * sloped wall maps each point per axis from the old span to the new one. The wall's own
	 * endpoints are written last so they end exactly at the snapped positions.
	 */
	private void DragEdge(float dx, float dy) {
		if (m_iEdge == -1)
			return;
		WallLocation selEdge = m_walls.get(m_iEdge);
		PointF start1 = new PointF(selEdge.m_points[0].x, selEdge.m_points[0].y);
		PointF stop1 = new PointF(selEdge.m_points[1].x, selEdge.m_points[1].y);
		// search for vertices lying on the selected edge
		Vector<PointF> points = new Vector<PointF>();
		for (int index = 0, nWalls = m_walls.size(); index < nWalls; index++) {
			WallLocation wl = m_walls.get(index);
			PointF pts[] = wl.m_points;
			for (int iPoint = 0; iPoint < 2; iPoint++) {
				PointF pt = pts[iPoint];
				if (Utils.isPointOnSegment(start1, stop1, pt))
					points.add(pt);
			}
		}
		// add door too
		for (int i = 0; i < selEdge.getDoor().size(); i++) {
			PointF pt = selEdge.getDoor().get(i);
			points.add(pt);
		}
		PointF startView1 = modelToView(start1);
		PointF stopView1 = modelToView(stop1);
		PointF startView2 = new PointF(startView1.x + dx, startView1.y + dy);
		PointF stopView2 = new PointF(stopView1.x + dx, stopView1.y + dy);
		magnetVertexToGrid(startView2);
		magnetVertexToGrid(stopView2);
		PointF start2 = viewToModel(startView2);
		PointF stop2 = viewToModel(stopView2);
		// modify vertices position:
		for (int i = 0; i < points.size(); i++) {
			PointF pt = points.get(i);
			if (start1.x == stop1.x || start1.y == stop1.y) {
				pt.x += start2.x - start1.x;
				// For example, a wall from (0,0) to (4,0) dragged to start at (0,1) moves a door
				// at (2,0) to (2,1).
				pt.y += start2.y - start1.y;
			} else {
				pt.x = start2.x + (pt.x - start1.x) * (stop2.x - start2.x) / (stop1.x - start1.x);
				pt.y = start2.y + (pt.y - start1.y) * (stop2.y - start2.y) / (stop1.y - start1.y);
			}
		}
		selEdge.m_points[0].x = start2.x; selEdge.m_points[0].y = start2.y;
		selEdge.m_points[1].x = stop2.x; selEdge.m_points[1].y = stop2.y;
		invalidate();
	}
	
	/**
	 * Writes the local walls back to the application model. It swaps x and y back in place,
	 * rebuilds the contour (or the floor and ceiling from the bounding box when there is no
	 * contour), and then reloads through Init, which swaps the coordinates again. The model's
	 * walls are copies, which build their own planes and door cut-outs.
	 */
	public void UpdateRoom() {
		// Walls are swapped back in place, so m_walls is in the application's frame until Init
		// rebuilds it at the end. Nothing may read m_walls in between.
		Log.d(TAG, "UpdateRoom");
		// copy modified coordinates to app object
		Vector<WallLocation> out = new Vector<WallLocation>();
		for (int iWall = 0, nWalls = m_walls.size(); iWall < nWalls; iWall++) {
			WallLocation wl = m_walls.get(iWall);
			// update coordinates to inverse
			for (int iVertex = 0; iVertex < 2; iVertex++) {
				float t = wl.m_points[iVertex].x;
				wl.m_points[iVertex].x = wl.m_points[iVertex].y;
				wl.m_points[iVertex].y = t;
			}
			out.add(wl);
			Vector<PointF> door = wl.getDoor();
			for (int iDoor = 0; iDoor < door.size(); iDoor++) {
				PointF p = door.get(iDoor);
				// inverse
				float t = p.x; p.x = p.y; p.y = t;
			}
		}
		app.UpdateWallLocations(out);
		app.CalcContour();
		// update floor and ceiling if there is no contour
		if (!app.isContour()) {
			RectF rect = app.calcBoundingBox();
			// Floor and ceiling are rebuilt only for a box with non-zero area. A plan with all
			// walls on one line keeps its old floor.
			if (rect != null && rect.width() * rect.height() != 0) {
				app.UpdateFloor(m_context, rect);
				app.UpdateCeiling(m_context, rect);
			}
		}

		// Init recopies the walls from the application. The view's list then holds fresh swapped
		// copies, not the objects just passed to UpdateWallLocations.
		Init();
		app.setModified(true);
	}

	/**
	 * Clears the undo history and the application model, resets the modes, and refits. With no
	 * walls, Fit returns early and keeps the previous scale. The hint then asks for the first
	 * point.
	 */
	public void newPlan() {
		clearUndo();
		m_walls.clear();
		app.ClearModel(m_context);
		
		clearFlags();
		m_rubberPainter.reset();
		m_iEdge = -1;
		m_iVertex = -1;
		Fit(true);
		m_drawState = 0;
		showTip();
		invalidate();
	}

	/**
	 * Resets the five static mode flags and mirrors each one onto the activity's toggle buttons,
	 * so the UI and the view agree.
	 */
	private void clearFlags() {
		m_drawBtn = false;
		m_magnetBtn = false;
		m_editBtn = false;
		m_moveBtn = false;
		m_doorBtn = false;
		m_context.togglePaintBtn(m_drawBtn);
		m_context.toggleMagnetBtn(m_magnetBtn);
		m_context.toggleEditBtn(m_editBtn);
		m_context.toggleMoveBtn(m_moveBtn);
		m_context.toggleDoorBtn(m_doorBtn);
	}

	/**
	 * Sets draw mode without updating the activity's button or the hint, unlike onDrawBtn.
	 */
	public void EnablePaint(boolean isEnable) {
		m_drawBtn = isEnable;
		invalidate();
	}

	public void ZoomIn() {
		m_zoom *= 1.1f;
		invalidate();
	}

	public void ZoomOut() {
		m_zoom *= 0.9f;
		invalidate();
	}

	/**
	 * Only the mode flags and hint state are saved. Walls, selection, pan and zoom are not part of
	 * the bundle.
	 */
	public void SaveContext(Bundle outState) {
		Log.d(TAG, "PlanView.SaveContext");
		outState.putBoolean("m_drawBtn", m_drawBtn);
		outState.putBoolean("m_doorBtn", m_doorBtn);
		outState.putBoolean("m_editBtn", m_editBtn);
		outState.putBoolean("m_moveBtn", m_moveBtn);
		outState.putBoolean("m_magnetBtn", m_magnetBtn);
		outState.putInt("m_drawState", m_drawState);
	}

	public void RestoreContext(Bundle savedInstanceState) {
		Log.d(TAG, "PlanView.RestoreContext");
		m_drawBtn = savedInstanceState.getBoolean("m_drawBtn");
		m_doorBtn = savedInstanceState.getBoolean("m_doorBtn");
		m_editBtn = savedInstanceState.getBoolean("m_editBtn");
		m_moveBtn = savedInstanceState.getBoolean("m_moveBtn");
		m_magnetBtn = savedInstanceState.getBoolean("m_magnetBtn");
		m_drawState = savedInstanceState.getInt("m_drawState");
		m_context.togglePaintBtn(m_drawBtn);
		m_context.toggleDoorBtn(m_doorBtn);
		m_context.toggleEditBtn(m_editBtn);
		m_context.toggleMoveBtn(m_moveBtn);
		m_context.toggleMagnetBtn(m_magnetBtn);
		showTip();
	}

	/**
	 * Chooses the scale so the bounding box fits inside the margins on both axes, then resets zoom
	 * and pan and centres the plan, keeping at least the left and top margins. For example, a
	 * width of 800, margins 70+40 and a box 10 wide give 69 px per unit. The centred offset
	 * (800-690)/2 = 55 is raised to 70. An empty box keeps the current view.
	 */
	public void Fit(boolean calcBB) {
		float scaleX = m_factor, scaleY = m_factor, wModel, hModel;
		if (calcBB) calcBoundingBox();
		if (isBoundingBoxEmpty()) return;
		if (m_maxPoint.x != m_minPoint.x)
			scaleX = (m_width - m_marginLeft - m_marginRight) / (m_maxPoint.x - m_minPoint.x);
		if (m_maxPoint.y != m_minPoint.y)
			scaleY = (m_height - m_marginTop - m_marginBottom) / (m_maxPoint.y - m_minPoint.y);
		m_scale = Math.min(scaleX, scaleY);
		m_zoom = 1;
		m_panX = 0;
		m_panY = 0;
		wModel = (m_maxPoint.x - m_minPoint.x) * m_scale;
		int offsetX = (int)(m_width - wModel) / 2;
		m_offsetX = Math.max(offsetX, m_marginLeft);
		hModel = (m_maxPoint.y - m_minPoint.y) * m_scale;
		int offsetY = (int)(m_height - hModel) / 2;
		m_offsetY = Math.max(offsetY, m_marginTop);
		invalidate();
	}

	/**
	 * A selected placed object takes priority: it is deleted and nothing else happens. Otherwise
	 * the selected wall is removed after an undo snapshot. With neither selected, nothing happens.
	 */
	public void onBtnDelete() {
		if (m_selectedExternIdx != -1) {
			setMoveExternObj(false);
			PlanView.this.deleteSelectedExternObj();
			m_selectedExternIdx = -1;
			m_context.toggleDeleteBtn(false);
			return;
		}
		if (m_iEdge == -1)
			return;
		putUndo();
		m_walls.remove(m_iEdge);
		m_iEdge = -1;
		m_rubberPainter.reset();
		invalidate();
		m_context.toggleDeleteBtn(false);
	}

	//////////////////////// Undo ////////////////////////
	private void clearUndo() {
		app.clearUndo();
		m_context.setEnableUndoBtn(false);
	}
	
	void putUndo() {
		app.putUndo(new PlanViewUndo(m_walls, this));
		m_context.setEnableUndoBtn(true);
	}
	
	@Override
	public void UndoExecute(Undo obj) {
		PlanViewUndo myUndo = (PlanViewUndo)obj;
		// copy the saved objects
		m_walls.clear();
		for (int i = 0, nWalls = myUndo.m_walls.size(); i < nWalls; i++) {
			WallLocation wl = myUndo.m_walls.get(i);
			m_walls.add(new WallLocation(wl));
		}
		
		m_iEdge = -1; m_iVertex = -1;
		m_rubberPainter.reset();
		if (m_drawBtn)
			m_drawState = 0;
		else
			m_drawState = -1;
		showTip();
	}
	
	/**
	 * Only refreshes the undo button from the application's stack and clears the selection. The
	 * walls themselves are restored through UndoExecute.
	 */
	public void OnUndoBtn() {
		m_context.setEnableUndoBtn(app.isUndoExists());
		
		m_iEdge = -1;
		m_rubberPainter.reset();
		invalidate();
	}
	
	public void onMagnet() {
		m_magnetBtn = !m_magnetBtn;
		m_context.toggleMagnetBtn(m_magnetBtn);
	}

	/**
	 * Turning door mode on turns off draw, edit and move and shows the door hint. Turning it off
	 * only clears the hint. Magnet is left as it is.
	 */
	public void onDoor() {
		m_doorBtn = !m_doorBtn;
		if (m_doorBtn) {
			m_drawBtn = false;
			m_editBtn = false;
			m_moveBtn = false;
			m_drawState = 4;
			showTip(); // place door on line
		} else {
			m_drawState = -1;
			showTip();
		}
		m_context.toggleEditBtn(m_editBtn);
		m_context.togglePaintBtn(m_drawBtn);
		m_context.toggleDoorBtn(m_doorBtn);
		m_context.toggleMoveBtn(m_moveBtn);
	}

	@Override
	public boolean onLongClick(View v) {
		if (m_moveExternObj)
			return false;
		if (m_editBtn)
			return false;
		if (m_drawBtn)
			return false;
		if (m_moveBtn)
			return false;
		if (m_iEdge == -1)
			return false;
		WallLocation wl = m_walls.get(m_iEdge);
		String units = Settings.getUnits(getContext());
		float height = wl.getHeight();
		float thick = wl.getThickness();
		int material = wl.getMaterial();
		if (units.equals("feet")) {
			// convert to feet
			height /= Settings.METERS_PER_FEET;
			thick /= Settings.METERS_PER_FEET;
		} 
		// Written in the form Float.parseFloat reads back on OK, whatever the locale.
		String sHeight = String.format(Locale.US, "%.2f", height);
		String sThick = String.format(Locale.US, "%.2f", thick);

		LayoutInflater factory = LayoutInflater.from(getContext());
		m_propView = factory.inflate(R.layout.wall_properties, null);

		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setTitle(R.string.wall_properties);
		alert.setView(m_propView);
		TextView lblHeight = (TextView)m_propView.findViewById( R.id.wall_height_lbl );
		if (units.equals("meters"))
			lblHeight.setText(R.string.wall_height);
		else
			lblHeight.setText(R.string.wall_height_feet);
		TextView lblThick = (TextView)m_propView.findViewById( R.id.wall_thick_lbl );
		if (units.equals("meters"))
			lblThick.setText(R.string.wall_thickness);
		else
			lblThick.setText(R.string.wall_thickness_feet);
		final EditText txtHeight = (EditText)m_propView.findViewById( R.id.wall_height );
		txtHeight.setText(sHeight);
		final EditText txtThick = (EditText)m_propView.findViewById( R.id.wall_thickness );
		txtThick.setText(sThick);
		
		final Spinner spinner = (Spinner) m_propView.findViewById(R.id.wall_types_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.wall_types_array, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(adapter);
	    spinner.setSelection(material);
	    
		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			// Height is applied before thickness is parsed. An invalid thickness therefore keeps
			// the new height but skips both the thickness and the material.
			public void onClick(DialogInterface dialog, int whichButton) {
				String sHeight = txtHeight.getText().toString();
				float height;
				try {
					height = Float.parseFloat(sHeight);
				} catch (NumberFormatException nfe) {
					for (int i = 0; i < 2; i++)
						Toast.makeText(getContext(), "Invalid height value: " + sHeight, Toast.LENGTH_LONG).show();
					return;
				}
				PlanView.this.setWallHeight(height);
				String sThick = txtThick.getText().toString();
				float thick;
				try {
					thick = Float.parseFloat(sThick);
				} catch (NumberFormatException nfe) {
					for (int i = 0; i < 2; i++)
						Toast.makeText(getContext(), "Invalid thick value: " + sThick, Toast.LENGTH_LONG).show();
					return;
				}
				PlanView.this.setWallThick(thick);
				// The spinner's item id is used as the material index. This matches the position
				// passed to setSelection when the dialog opened.
				int material = (int)spinner.getSelectedItemId();
				PlanView.this.setWallMaterial(material);
			}
		});

		alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});
	
		alert.show();
		return true;
	}

	/**
	 * These setters act on the wall selected when they run, not the one selected when the dialog
	 * opened.
	 */
	protected void setWallMaterial(int material) {
		if (m_iEdge != -1) {
			WallLocation wl = m_walls.get(m_iEdge);
			wl.setMaterial(material);
		}
	}

	/**
	 * Converts feet input back to stored units by multiplying by METERS_PER_FEET, undoing the
	 * division in onLongClick.
	 */
	public void setWallHeight(float height) {
		if (m_iEdge != -1) {
			WallLocation wl = m_walls.get(m_iEdge);
			String units = Settings.getUnits(getContext());
			if (units.equals("feet")) {
				// convert to meters
				height *= Settings.METERS_PER_FEET;
			} 
			wl.setHeight(height);
		}
	}

	public void setWallThick(float thick) {
		if (m_iEdge != -1) {
			WallLocation wl = m_walls.get(m_iEdge);
			String units = Settings.getUnits(getContext());
			if (units.equals("feet")) {
				// convert to meters
				thick *= Settings.METERS_PER_FEET;
			} 
			wl.setThickness(getContext(), thick);
		}
	}

	/**
	 * Grid scale doubles or halves within 0.25 to 4, giving the steps 0.25, 0.5, 1, 2 and 4. A
	 * step past either end is ignored.
	 */
	public void ZoomGridIn() {
		float newScale = m_grid.getScale() * 2;
		if (newScale > 4.0f)
			return;
		m_grid.setScale(newScale);
		m_context.UpdateGridControl(newScale);
		invalidate();
	}

	public void ZoomGridOut() {
		float newScale = m_grid.getScale() * 0.5f;
		if (newScale < 0.25f)
			return;
		m_grid.setScale(newScale);
		m_context.UpdateGridControl(newScale);
		
		invalidate();
	}

	/**
	 * Toggles draw mode. Turning it on turns off edit, move, door and magnet. Either way the
	 * selection and rubber band are reset, and the hint goes to the first-point step or none.
	 */
	public void onDrawBtn() {
		m_drawBtn = !m_drawBtn;
		if (m_drawBtn) {
			m_editBtn = false;
			m_moveBtn = false;
			m_doorBtn = false;
			m_magnetBtn = false;
		}
		m_iEdge = -1;
		m_iVertex = -1;
		m_rubberPainter.reset();
		if (m_drawBtn)
			m_drawState = 0;
		else
			m_drawState = -1;
		m_context.togglePaintBtn(m_drawBtn);
		m_context.toggleEditBtn(m_editBtn);
		m_context.toggleMoveBtn(m_moveBtn);
		m_context.toggleMagnetBtn(m_magnetBtn);
		m_context.toggleDoorBtn(m_doorBtn);
		showTip();
		invalidate();
	}

	/**
	 * Every state sets the status-bar text. States 1 to 3 open and enable the dimension panel with
	 * different fields visible, and the others hide it. An unknown state shows an empty tip but
	 * leaves the panel as it was.
	 */
	private void showTip() {
		String tip = "";
		switch (m_drawState) {
		case -1:
			tip = "";
			m_context.hideDimView();
			break;
		case 0:
			tip = getContext().getString(R.string.tap_first_point_to_draw_new_line);
			m_context.hideDimView();
			break;
		case 1:
			if (!m_doorBtn)
				tip = getContext().getString(R.string.change_distance); // enter length of anchor from reference point
			else
				tip = getContext().getString(R.string.change_door_distance);
			m_context.setVisibleDimView(true, false, true, getContext().getString(R.string.distance));
			m_context.enableDimView(true);
			break;
		case 2:
			tip = getContext().getString(R.string.enter_length_of_new_line); // enter length of new line
			m_context.setVisibleDimView(true, false, false, getContext().getString(R.string.length));
			m_context.enableDimView(true);
			break;
		case 3:
			tip = getContext().getString(R.string.change_angle_or_length); // change angle or length
			m_context.setVisibleDimView(true, true, true, getContext().getString(R.string.length));
			m_context.enableDimView(true);
			break;
		case 4:
			tip = getContext().getString(R.string.place_door_on_line);
			m_context.hideDimView();
			break;
		case 5:
			tip = getContext().getString(R.string.select_point_or_line_and_drag_to_modify);
			m_context.hideDimView();
			break;
		case 6:
			tip = getContext().getString(R.string.zoom_pan);
			m_context.hideDimView();
			break;
		}
		m_context.showSBText(tip);
	}

	/**
	 * Turning edit off falls back to the pan hint while move mode is still on.
	 */
	public void onEdit() {
		m_editBtn = !m_editBtn;
		if (m_editBtn) {
			m_drawBtn = false;
			m_moveBtn = false;
			m_rubberPainter.reset();
			m_drawState = 5;
		} else {
			if (m_moveBtn)
				m_drawState = 6;
			else
				m_drawState = -1;
		}
		showTip();
		m_context.togglePaintBtn(m_drawBtn);
		m_context.toggleEditBtn(m_editBtn);
		m_context.toggleMoveBtn(m_moveBtn);
		invalidate();
	}

	/**
	 * Move mode saves draw, magnet and edit plus the hint state, turns them off, and restores all
	 * four when it is switched off. A mode changed while move is on is overwritten on exit.
	 */
	public void onMoveBtnClick() {
		m_moveBtn = !m_moveBtn;
		if (m_moveBtn) {
			m_states[0] = m_drawBtn;
			m_states[1] = m_magnetBtn;
			m_states[2] = m_editBtn;
			m_prevDrawState = m_drawState;
			m_drawState = 6;
			m_drawBtn = false;
			m_magnetBtn = false;
			m_editBtn = false;
		} else {
			m_drawBtn = m_states[0];
			m_magnetBtn = m_states[1];
			m_editBtn = m_states[2];
			m_drawState = m_prevDrawState;
		}
		showTip();
		m_context.toggleMoveBtn(m_moveBtn);
		m_context.togglePaintBtn(m_drawBtn);
		m_context.toggleMagnetBtn(m_magnetBtn);
		m_context.toggleEditBtn(m_editBtn);
	}

	/**
	 * Distance between the first two pointers. It needs at least two pointers down, which the
	 * pointer-down and pinch paths provide.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean onKey = false;
		super.onKeyDown(keyCode, event);
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			ZoomIn();
			onKey = true;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			ZoomOut();
			onKey = true;
			break;
		}
		return onKey;
	}

	/**
	 * Selects the placed object under the double tap and enables moving it. A miss clears moving,
	 * but the returned flag is all the caller learns.
	 */
	public boolean onDoubleTap(float[] tap) {
		m_selectedExternIdx = externObjHitTest(tap[0], tap[1]);
		if (m_selectedExternIdx != -1) {
			m_moveExternObj = true;
			return true;
		} else {
			m_moveExternObj = false;
			return false;
		}
	}

	/**
	 * UpdateRoom writes the walls back and computes the contour before the contour screen opens.
	 */
	public void Contour() {
		UpdateRoom();
		app.CalcContour();
		// show the 2D contour
		final Intent myIntent = new Intent(m_context, ContourActivity.class);
		m_context.startActivity(myIntent);
	}

	private float calcLength(PointF v1, PointF v2) {
		float dx = v2.x - v1.x;
		float dy = v2.y - v1.y;
		return FloatMath.sqrt(dx * dx + dy * dy);
	}
	
	/**
	 * Called when the rubber band's first point is fixed. It saves an undo snapshot and, if walls
	 * exist, hit tests the anchor. An edge hit sets anchor-on-edge mode with point 0 as reference
	 * and opens the distance panel (state 1). A vertex hit selects that vertex and leaves
	 * m_createAnchor as it was. Otherwise, or with no anchor-on-edge, the length panel opens
	 * (state 2).
	 */
	public void onCreateAnchor(PointF anchor) {
		putUndo();
		float L;
		int nLines = m_walls.size();
		PointF viewAnchor = modelToView(anchor);
		if (nLines > 0) {
			int[] result = new int[2];
			if (VertexHitTest(viewAnchor.x, viewAnchor.y, m_walls, result)) {
				m_iEdge = result[0];
				m_iVertex = result[1];
			} else if ((m_iEdge = EdgeHitTest(viewAnchor.x, viewAnchor.y, m_walls)) != -1) {
				m_iVertex = 0;
				m_createAnchor = true;
			} else {
				m_createAnchor = false;
			}
		}
		if (m_createAnchor && !m_walls.isEmpty()) {
			WallLocation wl = m_walls.get(m_iEdge);
			PointF refVertex = wl.m_points[0];
			L = Utils.getDistance(anchor, refVertex);
			m_context.showDimView(L, 0);
			m_drawState = 1;
			showTip();
		} else {
			m_context.showDimView(0, 0);
			m_drawState = 2;
			showTip();
		}
	}
	
	/**
	 * Reports the rubber line's length and its angle to the reference wall for the dimension
	 * panel. The reference runs p0→p1 along the wall when anchored on an edge, and otherwise into
	 * the selected vertex. The difference is normalised to -180..180. For example, a reference
	 * along +x and a rubber line along +y give -90.
	 */
	public void onCreateRubberLine(PointF v1, PointF v2) {
		float L = calcLength(v1, v2);
		float angle1 = 0;
		int nLines = m_walls.size();
		if (nLines > 0) {
			PointF p0, p1;
			PointF[] points;
			int[] result = new int[2];
			PointF point = modelToView(v1);
			if (VertexHitTest(point.x, point.y, m_walls, result)) {
				m_iEdge = result[0];
				m_iVertex = result[1];
			}
			// Without a selected wall the panel is not updated.
			if (m_iEdge == -1)
				return;
			// calculate the reference angle
			points = m_walls.get(m_iEdge).m_points;
			if (m_createAnchor) {
				p0 = points[0];
				p1 = points[1];
			} else {
				if (m_iVertex == 0) {
					p0 = points[1];
					p1 = points[0];
				} else {
					p0 = points[0];
					p1 = points[1];
				}
			}
			angle1 = (float)Math.atan2(p1.y - p0.y, p1.x - p0.x);
		}
		float angle2 = (float)Math.atan2(v2.y - v1.y, v2.x - v1.x);
		float degree = (float)((angle1 - angle2) * (180.0 / Math.PI));
		if (degree > 180)
			degree -= 360;
		if (degree < -180)
			degree += 360;
		m_context.showDimView(L, degree);
	}

	public void onDimensionsChanged(float length, float angle) {
		// The angle is negated, which reverses onCreateRubberLine's (reference - rubber) sign.
		// Typed values then put the vertex where that panel reading came from.
		float rangle = -(float)(angle / 180.0 * Math.PI);
		PointF[] pts;
		PointF p0, p1, refVertex;
		PointF A = new PointF();
		float dx, dy, L;
		if (m_iEdge != -1) {
			pts = m_walls.get(m_iEdge).m_points;
			if (m_iVertex != -1)
				refVertex = pts[m_iVertex];
			else
				refVertex = m_rubberPainter.getFirstVertex();
			if (refVertex == null)
				return;
			if (m_createAnchor) {
				p0 = pts[0];
				p1 = pts[1];
			} else {
				if (m_iVertex == 0) {
					p0 = pts[1];
					p1 = pts[0];
				} else {
					p0 = pts[0];
					p1 = pts[1];
				}
			}
			dx = p1.x - p0.x;
			dy = p1.y - p0.y;
			L = (float)Math.sqrt(dx * dx + dy * dy);
			A.x = dx / L;
			A.y = dy / L;
		} else {
			refVertex = m_rubberPainter.getFirstVertex();
			if (refVertex == null)
				return;
			A.x = 1; A.y = 0;
		}
		// Goes length units along the reference direction from refVertex, then rotates about
		// refVertex. For example, ref (0,0), direction (1,0), length 3 and angle 90 give rangle
		// -π/2, so p2 = (0,-3).
		PointF p2 = new PointF(refVertex.x + A.x * length, refVertex.y + A.y * length);
		float X = p2.x - refVertex.x;
		float Y = p2.y - refVertex.y;
		p2.x = refVertex.x + (float)Math.cos(rangle) * X - (float)Math.sin(rangle) * Y;
		p2.y = refVertex.y + (float)Math.sin(rangle) * X + (float)Math.cos(rangle) * Y;
		// check for fit screen
		calcBoundingBox();
		if (isBoundingBoxEmpty()) {
			m_minPoint.x = refVertex.x;
			m_minPoint.y = refVertex.y;
			m_maxPoint.x = refVertex.x;
			m_maxPoint.y = refVertex.y;
		}
		// A vertex outside the current box grows the box and refits without recomputing it, so the
		// new point stays on screen.
		if (p2.x > m_maxPoint.x || p2.y > m_maxPoint.y || p2.x < m_minPoint.x || p2.y < m_minPoint.y) {
			// extend bounding box and fit
			if (p2.x > m_maxPoint.x) m_maxPoint.x = p2.x;
			if (p2.y > m_maxPoint.y) m_maxPoint.y = p2.y;
			if (p2.x < m_minPoint.x) m_minPoint.x = p2.x;
			if (p2.y < m_minPoint.y) m_minPoint.y = p2.y;
			Fit(false);
		}
		if (m_drawBtn) {
			if (m_createAnchor) {
				m_rubberPainter.setAnchor(p2);
			} else {
				m_rubberPainter.setVertex(p2);
				m_drawState = 3; // change angle or length
				showTip();
			}
		} else
		if (m_doorBtn) {
			WallLocation wl = m_walls.get(m_iEdge);
			p1 = wl.m_points[0];
			p2 = wl.m_points[1];
			A = new PointF();
			A.x = p2.x - p1.x;
			A.y = p2.y - p1.y;
			L = (float)Math.sqrt(A.x * A.x + A.y * A.y);
			A.x /= L; A.y /= L;
			PointF myDoor = new PointF();
			myDoor.x = p1.x + A.x * length;
			myDoor.y = p1.y + A.y * length;
			Vector<PointF> doors = wl.getDoor();
			// remove last temporary added door
			doors.remove(doors.size() - 1);
			doors.add(myDoor);
		}
		invalidate();
	}

	/**
	 * Ends the dimension step: anchoring just drops the reference vertex, and a rubber line is
	 * finished by the painter. Door mode switches itself off through onDoor and clears the
	 * selection. Draw mode goes to the length step if the rubber band still has an anchor, and to
	 * the first-point step otherwise.
	 */
	public void onDimensionsDone() {
		if (m_createAnchor) {
			m_createAnchor = false;
			m_iVertex = -1;
		} else {
			m_rubberPainter.onDimensionsDone();
		}
		m_context.resetDimView();
		if (m_doorBtn) {
			onDoor(); // reset door mode, revert to point select mode
			m_iEdge = -1;
			m_iVertex = -1;
			if (m_drawBtn)
				m_drawState = 0;
			else
				m_drawState = -1;
		} else {
			if (m_rubberPainter.getAnchor() == null)
				m_drawState = 0;
			else
				m_drawState = 2;
		}
		showTip();
		invalidate();
	}

	public void resetRefVertex() {
		m_iVertex = -1;
	}

	public void showStatusBar(boolean visible) {
		Log.d(TAG, "showStatusBar " + visible);
	}

	/**
	 * Writes edits to the application before the activity pauses and releases the placed objects'
	 * images. draw3dObjects reloads them on the next draw.
	 */
	public void onPause() {
		UpdateRoom();
		ContainerExternObjects container = ContainerExternObjects.getInstance();
		container.recycleImages();
	}
	
	/**
	 * Rebuilds the working walls from the application model and re-syncs the toggle buttons with
	 * the static mode flags.
	 */
	public void onResume() {
		Init();
		m_context.togglePaintBtn(m_drawBtn);
		m_context.toggleDoorBtn(m_doorBtn);
		m_context.toggleEditBtn(m_editBtn);
		m_context.toggleMoveBtn(m_moveBtn);
		m_context.toggleMagnetBtn(m_magnetBtn);
		showTip();
	}
	
	public void finish() {
		m_rubberPainter.reset();
	}

	public void onRefreshSettings() {
		m_context.UpdateGridControl(m_grid.getScale());
		Fit(true);
	}

	public void onSelectObjectFromGallery(ExternObject o) {
		m_newExternObject = o;
	}

	public void setMoveExternObj(boolean b) {
		m_moveExternObj = b;
	}

	/**
	 * Removes the object at m_selectedExternIdx. Callers must make sure it is not -1, as
	 * onBtnDelete does.
	 */
	public void deleteSelectedExternObj() {
		ContainerExternObjects container = ContainerExternObjects.getInstance();
		container.remove(m_selectedExternIdx);
		invalidate();
	}

	public void onClosePolygon() {
		m_drawState = -1;
		showTip();
	}
}
