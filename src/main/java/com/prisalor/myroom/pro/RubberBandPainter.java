/*
 * Draws a polygon one edge at a time on a PlanView: touch points are turned into model
 * coordinates, a press places the anchor or the first vertex, a drag moves the vertex, and a
 * release commits the edge through PlanView.createEdge. The draw state is static, so every
 * instance shares it. Each committed edge chains its end into the next anchor until closePolygon
 * snaps to the first vertex or createEdge fails, and either of these resets everything. putUndo
 * snapshots the state into a RubberBandUndo, and UndoExecute writes it back.
 */
package com.prisalor.myroom.pro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.FloatMath;
import android.util.Pair;
import android.view.MotionEvent;

import java.util.Vector;

public class RubberBandPainter implements IUndo{
	Paint 		mLinePaint = new Paint();
	Paint 		mEraser = new Paint();
	Paint		mVertexPaint = new Paint();
	Paint		mHighlightVertexPaint = new Paint();
	/**
	 * Static, so these values are shared by all painters and stay until reset or UndoExecute
	 * replaces them.
	 */
	static PointF 		m_anchor; 
	static PointF 		m_vertex;
	static Pair<PointF, PointF> 		mRubberLine;
	static Pair<PointF, PointF> 		mRubberLinePrev;
	static Vector<PointF> 	mVertices = new Vector<PointF>();
	private static int 			m_drawStage = 0; 	// 0 - anchor is not set 1 - anchor is set 2 - anchor & vertex are set
	private PlanView 	mPlanView; 
	Context		mContext;
	MyApplication 	app;
	final String TAG = "MyRoom";

	public RubberBandPainter (Context context, PlanView view, float stroke) {
		mContext = context;
		app = MyApplication.getInstance();
		mPlanView  = view;

		mLinePaint.setColor(Color.WHITE);
		mLinePaint.setStrokeWidth(stroke);
		// Dashes of 20 pixels drawn and 10 skipped.
		PathEffect mPathEffect = new DashPathEffect(new float[]{20,10}, 0);
		mLinePaint.setPathEffect(mPathEffect);
		mLinePaint.setAntiAlias(true);

		mEraser.setStrokeWidth(stroke);
		mEraser.setAntiAlias(true);

		mVertexPaint.setColor(Color.WHITE);
		mVertexPaint.setAntiAlias(true);

		mHighlightVertexPaint.setColor(Color.MAGENTA);
		mHighlightVertexPaint.setAntiAlias(true);

		mEraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		mEraser.setColor(0x00000000);
	}

	public void onTouch(MotionEvent event, PointF point) {
		// All stored points are in model coordinates, and onDraw converts them back to view
		// coordinates.
		PointF modPoint = mPlanView.viewToModel(point);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN :{
			// 0 - anchor is not set 1 - anchor is set 2 - anchor & vertex are set
			if (m_drawStage == 0) {
				// Anchor just created
				m_anchor = new PointF (modPoint.x, modPoint.y);
				m_drawStage = 1;
				mPlanView.onCreateAnchor(m_anchor);
			} else if (m_drawStage == 1) {
				// Second point of the line just created
				m_vertex = new PointF (modPoint.x, modPoint.y);
				createRubberLine (m_anchor, m_vertex);
				// Check if user presses on anchor point second time
				if(Utils.getDistance(m_anchor, m_vertex) < 0.1f){
					mPlanView.onDrawBtn();
				}
				else{
					m_drawStage = 2;
				}
			}
			break;
		}
		case MotionEvent.ACTION_MOVE : {
			// Draw Rubber band when anchor is set
			if (m_drawStage == 2) {
				m_vertex.x = modPoint.x;
				m_vertex.y = modPoint.y;
				mRubberLinePrev = mRubberLine;
				createRubberLine (m_anchor, m_vertex);
			}
			break;			
		}
		case MotionEvent.ACTION_UP :{
			// Accepting rubber band
			if(m_drawStage == 1) mVertices.add(new PointF(m_anchor.x, m_anchor.y));
			if (m_drawStage == 2) {
				// Check if rubber line already exists
				if(mPlanView.IsRubberLineOnEdge(m_anchor, m_vertex)){
					mPlanView.resetRefVertex();
					// Remove rubber line
					mRubberLine = null;
					mRubberLinePrev = null;
					// Remove all vertices.
					mVertices.clear();
					m_anchor.x = m_vertex.x;
					m_anchor.y = m_vertex.y;
					mVertices.add(new PointF(m_anchor.x, m_anchor.y));
					m_drawStage = 1;
				}
				else{
					// Must run before the vertex is appended, because it may snap m_vertex onto
					// the first vertex.
					boolean closePolygon = closePolygon();
					mVertices.add(new PointF(m_vertex.x, m_vertex.y));
					// createEdge takes view coordinates. On success the vertex becomes the next
					// anchor unless the polygon closed; a failure or a closed polygon resets
					// everything.
					if (mPlanView.createEdge(mContext, mPlanView.modelToView(new PointF(m_anchor.x, m_anchor.y)), mPlanView.modelToView(new PointF(m_vertex.x, m_vertex.y)), closePolygon)) {
						if (closePolygon) {
							reset();
						} else {
							m_anchor.x = m_vertex.x;
							m_anchor.y = m_vertex.y;
							m_drawStage = 1;
						}
					} else {
						reset();
					}
				}
			} 
			break;
		}
		}
	}

	private void createRubberLine (PointF pnt1, PointF pnt2) {
		mRubberLine = Pair.create(pnt1, pnt2);
		mPlanView.onCreateRubberLine(pnt1, pnt2);
	}

	PointF start, stop;
	public void onDraw(Canvas canvas) {
		// Radius in view pixels of the circles drawn at the rubber-line ends and at the anchor.
		float r = 8.0f;
		if (mRubberLinePrev != null) {
			start = mPlanView.modelToView(mRubberLinePrev.first);
			stop = mPlanView.modelToView(mRubberLinePrev.second);
		}
		if (mRubberLine != null) {
			start = mPlanView.modelToView(mRubberLine.first);
			stop = mPlanView.modelToView(mRubberLine.second);
			canvas.drawLine(start.x, start.y, stop.x, stop.y, mLinePaint);
			canvas.drawCircle(start.x, start.y, r, mVertexPaint);
			canvas.drawCircle(stop.x, stop.y, r, mVertexPaint);
		}
		if (m_anchor != null) {
			start = mPlanView.modelToView(m_anchor); 
			canvas.drawCircle(start.x, start.y, r, mVertexPaint);
		}
	}

	public void reset() {
		m_anchor = null; 
		m_vertex = null;
		mRubberLine = null;
		mRubberLinePrev = null;
		m_drawStage = 0;
		mVertices.clear();
		// Tells the view that drawing ended, whether the polygon closed or an edge failed.
		mPlanView.onClosePolygon();
	}

	// Returns true if closing of polygon requested 
	public boolean closePolygon() {
		boolean closePolygon = false;
		// For example, with a first vertex at (2,3) and a vertex at (2.05,3), the distance is 0.05
		// < 0.1, so the vertex snaps to (2,3) and the result is true; an empty list always gives
		// false.
		float proximity = 0.1f;
		if (!mVertices.isEmpty()) {
			PointF polygonStartPoint = mVertices.get(0);									
			PointF prevEdgeEndPoint = mVertices.get(0);											
			float dx = prevEdgeEndPoint.x - m_vertex.x;
			float dy = prevEdgeEndPoint.y - m_vertex.y;
			float distFromPreviousPolygonEdge = FloatMath.sqrt(dx*dx + dy*dy); 	
			if (distFromPreviousPolygonEdge < proximity) {
				m_vertex.x = polygonStartPoint.x;
				m_vertex.y = polygonStartPoint.y;
				closePolygon = true;
			}
		}
		return closePolygon;
	}

	public PointF getFirstVertex() {
		if (!mVertices.isEmpty()) 	return mVertices.get(0);																							
		else						return null;
	}

	public void setAnchor(PointF pnt) {
		// Remove rubber line
		mRubberLine = null;
		mRubberLinePrev = null;
		// Remove all vertices.
		mVertices.clear();
		// m_anchor must already exist; it is moved in place, not replaced.
		m_anchor.x = pnt.x;
		m_anchor.y = pnt.y;
		mVertices.add(new PointF(m_anchor.x, m_anchor.y));
		m_drawStage = 1;
	}
	public PointF getAnchor() {
		return m_anchor;
	}

	public void setVertex(PointF vertex) {
		if (m_anchor != null) {
			// In stage 1 a fresh vertex object is made; otherwise the existing vertex is moved.
			// The stage is not changed here.
			if (m_drawStage == 1) m_vertex = new PointF();
			m_vertex.x = vertex.x;
			m_vertex.y = vertex.y;
			createRubberLine(m_anchor, m_vertex);
		} 
	}
	
	public void onDimensionsDone(){
		// Commits the anchor–vertex segment as a stage-2 release does, but checks no stage and
		// appends the vertex before the on-edge test.
		if (m_anchor != null && m_vertex != null){
			// Accepting rubber band
			boolean closePolygon = closePolygon();
			mVertices.add(new PointF(m_vertex.x, m_vertex.y));
			if(mPlanView.IsRubberLineOnEdge(m_anchor, m_vertex)){
				mPlanView.resetRefVertex();
				// Remove rubber line
				mRubberLine = null;
				mRubberLinePrev = null;
				// Remove all vertices.
				mVertices.clear();
				m_anchor.x = m_vertex.x;
				m_anchor.y = m_vertex.y;
				mVertices.add(new PointF(m_anchor.x, m_anchor.y));
				m_drawStage = 1;
			}
			else if (mPlanView.createEdge(mContext, mPlanView.modelToView(m_anchor), mPlanView.modelToView(m_vertex), closePolygon)) {
				if (closePolygon) {
					reset();
				} else {
					m_anchor.x = m_vertex.x;
					m_anchor.y = m_vertex.y;
					m_drawStage = 1;
				}
			} else {
				reset();
			}
		}
	}
	
	public void putUndo(){
		RubberBandUndo myUndo = new RubberBandUndo(mRubberLine,
												   mRubberLinePrev, 
												   mVertices, 
												   m_drawStage, 
												   m_anchor, 
												   m_vertex, 
												   this);
		app.putUndo(myUndo);
		// Enables the undo button through the view's owning context.
		mPlanView.m_context.setEnableUndoBtn(true);
	}
	
	// Execute the given Undo object for this action.
	@Override
	public void UndoExecute(Undo obj) {
		// obj must be a RubberBandUndo, since it is cast without a check.
		RubberBandUndo myUndo = (RubberBandUndo)obj;
		
		mRubberLine = myUndo.mRubberLine;
		mRubberLinePrev = myUndo.mRubberLinePrev; 
		mVertices = myUndo.mVertices; 
		m_drawStage = myUndo.m_drawStage;
		m_vertex = myUndo.m_vertex;
		m_anchor = myUndo.m_anchor;
	}

	public Pair<PointF, PointF> getRubberLine () {
		return mRubberLine;
	}
}
