/*
 * Keeps one eagerly created, process-wide list of ExternObject instances that callers add to,
 * index, remove from and clear. SaveData writes the element count and then each object's own data
 * in list order, and LoadData reads that layout back, so both depend on ExternObject's save and
 * load formats matching.
 */
package com.prisalor.myroom.pro.Viewer3D;

import android.app.Activity;

import com.prisalor.myroom.pro.ExternObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class ContainerExternObjects 
{	
	private static final String TAG = "MyRoom";
	private static ContainerExternObjects _instance = new ContainerExternObjects();
	Vector<ExternObject> _externObjects = new Vector<ExternObject>(); 
	
	public static ContainerExternObjects getInstance()
	{
		return _instance;
	}
	
	private ContainerExternObjects()
	{
		
	}
	
	public void add(ExternObject externObject)
	{
		_externObjects.add(externObject);
	}
	
	public ExternObject get(int i)
	{
		return _externObjects.get(i);
	}

	public int size()
	{
		return _externObjects.size();
	}
	
	public void clear()
	{
		_externObjects.clear();
	}

	public void SaveData(Activity context, int arcVersion,
		ObjectOutputStream out) throws IOException 
	{
		int nObjects = _externObjects.size();
		out.writeInt(nObjects);
		for(int i = 0; i < nObjects; i++)
		{
			ExternObject o = _externObjects.get(i);
			o.SaveData(context, arcVersion, out);
		}
	}  


	public void LoadData(Activity context, int arcVersion,
		ObjectInputStream in) throws IOException 
	{
		// Entries are appended to whatever the list already holds, so call clear first to replace
		// it. An entry whose LoadData returns false is dropped, so size can end below the stored
		// count.
		int nObjects = in.readInt();
		for(int i = 0; i < nObjects; i++)
		{
			ExternObject o = new ExternObject(context);
			if(o.LoadData(context, arcVersion, in))
				_externObjects.add(o);
		}
	}  	
	
	public void remove(int i)
	{
		_externObjects.removeElementAt(i);
	}


}
