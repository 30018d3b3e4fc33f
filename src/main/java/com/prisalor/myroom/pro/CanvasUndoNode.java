/*
 * Undo record holding a list of canvas items and a selected-item id that starts at -1.
 */
package com.prisalor.myroom.pro;

import java.util.Vector;

class CanvasUndoNode extends Undo
{
	Vector<CanvasItem> mCanvasItems = new Vector<CanvasItem>();
	int m_selItemId = -1;

	public
	CanvasUndoNode(
		IUndo subject)
	{
		super(subject);
	}
}
