/*
 * Implemented by objects that apply a given Undo record.
 */
package com.prisalor.myroom.pro;

public interface IUndo {
	
	void UndoExecute(Undo undo);

}
