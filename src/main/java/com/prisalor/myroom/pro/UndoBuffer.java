/*
 * A ring of at most 20 Undo entries used as a stack: Put writes to slot m_size mod 20 and Get pops
 * the entry at the slot before it.
 */
package com.prisalor.myroom.pro;

import java.util.Vector;

public class UndoBuffer {

	private final int CAPACITY = 20;
	private int m_size = 0;
	
	private Vector<Undo> m_vec;
                       

	public UndoBuffer() {
        m_vec = new Vector<Undo>(CAPACITY);
	}
	
	public void Put(Undo obj) {		
		// m_size can pass CAPACITY. For example, the 23rd Put (m_size 22) writes slot 2 and
		// replaces the 3rd entry.
		int i = m_size % CAPACITY;
		if (i < m_vec.size())
			m_vec.set(i, obj);
		else
			m_vec.add(obj);
		m_size++;
	}
	
	public Undo Get() {
		Undo obj = null;
		if (m_size > 0) {
		    int i = (m_size-1) % CAPACITY;
		    obj = m_vec.get(i);
		    m_size--;
		}
		return obj;
	}
	
	public void Clear() {
		m_vec.clear();
		m_size = 0;
	}
	
	public boolean isEmpty() {
		return (m_size == 0);
	}
}
