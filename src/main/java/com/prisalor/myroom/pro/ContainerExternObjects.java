/*
 * Keeps one process-wide list of ExternObject instances, reached through getInstance, and streams
 * it as a count followed by each object's own record.
 */
package com.prisalor.myroom.pro;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class ContainerExternObjects {
	private static final String TAG = "MyRoom";

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static ContainerExternObjects _instance = new ContainerExternObjects();

	Vector<ExternObject> _externObjects = new Vector<ExternObject>();
	
	private
	ContainerExternObjects()
	{
	}

	public static ContainerExternObjects
	getInstance()
	{
		return _instance;
	}

	public void
	add(
		ExternObject externObject)
	{
		_externObjects.add(externObject);
	}

	public ExternObject
	get(
		int i)
	{
		return _externObjects.get(i);
	}

	public int
	size()
	{
		return _externObjects.size();
	}
	
	public void
	clear()
	{
		_externObjects.clear();
	}
		
	public void
	SaveData(
		Activity context,
		int arcVersion,
		ObjectOutputStream out)
		throws IOException
	{
		int nObjects = _externObjects.size();
		out.writeInt(nObjects);
		for (int i = 0; i < nObjects; i++) {
			ExternObject o = _externObjects.get(i);
			o.SaveData(context, arcVersion, out);
		}
	}
	
	public void
	LoadData(
		Activity context,
		int arcVersion,
		ObjectInputStream in)
		throws IOException
	{
		// Appends to the current list without clearing it, so loading twice without clear keeps
		// both sets; objects whose LoadData returns false are left out, so the size can end below
		// the count read.
		int nObjects = in.readInt();
		Log.d(TAG, "LoadData: nObjects = " + nObjects);
		for (int i = 0; i < nObjects; i++) {
			ExternObject o = new ExternObject(context);
			if (o.LoadData(context, arcVersion, in)) {
				_externObjects.add(o);
			}
		}
	}
	
	public void
	remove(
		int i)
	{
		// Later objects shift down one place, so any index a caller holds past i now names a
		// different object.
		_externObjects.removeElementAt(i);
	}

	public void
	recycleImages()
	{
		for (ExternObject o:_externObjects) {
			o.recycleImages();
		}
	}
}
