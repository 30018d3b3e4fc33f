/*
 * Undo entry that keeps, for the subject passed to Undo, a new WallLocation built from each given
 * wall.
 */
package com.prisalor.myroom.pro;

import java.util.Vector;

public class PlanViewUndo extends Undo {
	Vector<WallLocation> m_walls = new Vector<WallLocation>();
	
	public PlanViewUndo(Vector<WallLocation> walls, IUndo subject) {
		super(subject);
		
		int nWalls = walls.size();
		for (int i = 0; i < nWalls; i++) {
			WallLocation wl = walls.get(i);
			m_walls.add(new WallLocation(wl));
		}
	}
}
