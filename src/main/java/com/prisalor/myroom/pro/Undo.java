/*
 * A command object that hands itself back to its subject, which carries out the undo.
 */
package com.prisalor.myroom.pro;

public class Undo {
	private IUndo m_subject;
	
	public Undo(IUndo subject) {
		m_subject = subject;		
	}
	
	public void Execute() {
		m_subject.UndoExecute(this);
	}
}
