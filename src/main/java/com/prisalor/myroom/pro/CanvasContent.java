/*
 * Holds one surface's canvas content, a list of image items plus a finger-painting layer, and
 * moves both to and from an object stream. Save and load pass the wall and plane indexes and each
 * item's list position down to the items, which use them to name their bitmap files, so an item's
 * index at load matches its index at save. The finger painter is always saved and loaded after the
 * item records.
 */
package com.prisalor.myroom.pro;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class CanvasContent
{
	Vector<CanvasItem> m_VecCanvasItems = new Vector<CanvasItem>();
	FingerPainter mFingerPainter = new FingerPainter();

	public
	CanvasContent()
	{
	}

	/**
	 * Deep-copies the list through the CanvasItem copy constructor, which shares each bitmap
	 * object, and copies the finger painter.
	 */
	public
	CanvasContent(
		CanvasContent other)
	{
		int nItems = other.m_VecCanvasItems.size();
		for (int i = 0; i < nItems; i++) {
			CanvasItem item = other.m_VecCanvasItems.get(i);
			m_VecCanvasItems.add(new CanvasItem(item));
		}
		mFingerPainter = new FingerPainter(other.mFingerPainter);
	}

	/**
	 * Keeps the caller's vector itself, so later changes to it show here; the finger painter stays
	 * a fresh default one.
	 */
	public
	CanvasContent(
		Vector<CanvasItem> canvasItems)
	{
		m_VecCanvasItems = canvasItems;
	}

	public void
	setCanvasItems(
		Vector<CanvasItem> canvasItems)
	{
		m_VecCanvasItems = canvasItems;
	}

	public Vector<CanvasItem>
	getCanvasItems()
	{
		return m_VecCanvasItems;
	}

	public void
	setFingerPainter(
		FingerPainter fingerPainter)
	{
		mFingerPainter = fingerPainter;
	}

	public FingerPainter
	getFingerPainter()
	{
		return mFingerPainter;
	}
	
	public void
	SaveData(
		Context context,
		ObjectOutputStream out,
		int iWall,
		int iPlane,
		int arcVersion)
		throws IOException
	{
		// Item records are written only for archive versions up to 7; newer versions write just
		// the finger painter.
		if (arcVersion <= 7) {
			int nItems = m_VecCanvasItems.size();
			out.writeInt(nItems);
			for (int i = 0; i < nItems; i++) {
				CanvasItem c = m_VecCanvasItems.get(i);
				c.SaveData(context, out, iWall, iPlane, i, arcVersion);
			}
		}
		mFingerPainter.Save(context, out, iWall, iPlane, arcVersion);
	}
		
	public void
	LoadData(
		Context context,
		ObjectInputStream in,
		int iWall,
		int iPlane,
		int arcVersion)
		throws IOException
	{
		// Clearing first makes loading replace the current items; an item whose LoadData returns
		// false is skipped, so the list can end shorter than the count read.
		m_VecCanvasItems.clear();
		int nItems = in.readInt();
		for (int i = 0; i < nItems; i++) {
			CanvasItem c = new CanvasItem();
			if (c.LoadData(context, in, iWall, iPlane, i, arcVersion)) {
				m_VecCanvasItems.add(c);
			}
		}
		mFingerPainter.Load(context, in, iWall, iPlane, arcVersion);
	}	
		
	public void
	CreateItem(
		Bitmap bitmap)
	{
		// A null bitmap leaves the list unchanged; otherwise the list is replaced by one item with
		// zero position and size, which the item sizes on its first draw.
		if (bitmap != null) {
			m_VecCanvasItems.clear();
			CanvasItem item = new CanvasItem(bitmap, 0 , 0, 0, 0);
			m_VecCanvasItems.add(item);
		}
	}
	
	public void
	CreateItem(
		String bmpPath,
		TextureContent.BmpType bmpType,
		float rotate)
	{
    	m_VecCanvasItems.clear();
    	CanvasItem item = new CanvasItem(bmpPath, bmpType, rotate);
    	m_VecCanvasItems.add(item);
	}

	public void
	LoadFingerPainter(
		Context context,
		ObjectInputStream in,
		int iWall,
		int iPlane,
		int arcVersion)
		throws IOException
	{
		mFingerPainter.Load(context, in, iWall, iPlane, arcVersion);
	}

	public void
	SaveFingerPainter(
		Context context,
		ObjectOutputStream out,
		int iWall,
		int iPlane,
		int arcVersion)
		throws IOException
	{
		mFingerPainter.Save(context, out, iWall, iPlane, arcVersion);
	}
	
	public void
	Recycle()
	{
		for (CanvasItem item:m_VecCanvasItems) {
			item.Recycle();
		}
	}

	public void
	Clear()
	{
		// Recycles item bitmaps before the references are dropped, since after clear the items can
		// no longer be reached to free them.
		Recycle();
		m_VecCanvasItems.clear();
	}
}
