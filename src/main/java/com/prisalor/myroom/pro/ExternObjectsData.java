/*
 * Keeps one process-wide registry, created in a static field and reached through getInstance, that
 * maps each category number to the ExternObject items added under it in insertion order.
 */
package com.prisalor.myroom.pro;

import java.util.HashMap;
import java.util.Vector;

public class ExternObjectsData {
	private static ExternObjectsData m_instance = new ExternObjectsData();
	
	private HashMap<Integer, Vector<ExternObject>> m_objects = new HashMap<Integer, Vector<ExternObject>>();
	
	public static ExternObjectsData getInstance()
	{
		return m_instance;
	}
	
	public void addObjectByCategory(int category, ExternObject item)
	{
		Vector<ExternObject> v = null;
		
		if(m_objects.containsKey(category))
			v = m_objects.get(category);
		else
		{
			v = new Vector<ExternObject>();
			m_objects.put(category, v);
		}
		
		v.add(item);
	}
	
	/**
	 * Returns null, not an empty vector, for a category that was never added or was removed by
	 * clear, so callers must check for null.
	 */
	public Vector<ExternObject> get(int category)
	{
		Vector<ExternObject> v = null;
		
		if(m_objects.containsKey(category))
			v = m_objects.get(category);
		
		return v;
	}
	
	public boolean contains(int category)
	{
		return m_objects.containsKey(category);
	}
	
	public void clear()
	{
		m_objects.clear();
	}
}
