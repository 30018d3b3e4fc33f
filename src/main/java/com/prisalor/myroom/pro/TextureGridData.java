/*
 * Process-wide cache of texture grid items grouped by category id, shared through one eagerly
 * created instance. Items are appended in call order. They are never removed one at a time: clear
 * drops every category at once.
 */
package com.prisalor.myroom.pro;

import java.util.HashMap;
import java.util.Vector;

public class TextureGridData {
	
	private static TextureGridData _instance = new TextureGridData();
	
	private HashMap<Integer, Vector<TexturesGridItem>> _textures = new HashMap<Integer, Vector<TexturesGridItem>>();
	
	public static TextureGridData getInstance()
	{
		return _instance;
	}
	
	/**
	 * Creates the category's vector on first use. Adding the same item twice stores it twice.
	 */
	public void addTextureByCategory(int category_id, TexturesGridItem item)
	{
		Vector<TexturesGridItem> v;
		if (_textures.containsKey(category_id)){
			v = _textures.get(category_id);
		}
		else {
			v = new Vector<TexturesGridItem>();
			_textures.put(category_id, v);
		}
		v.add(item);
	}
	
	/**
	 * Returns null for an unknown category, so callers check contains first.
	 */
	public Vector<TexturesGridItem> get(int category_id){
		Vector<TexturesGridItem> v = null;
		if (_textures.containsKey(category_id))
			v = _textures.get(category_id);
		return v;
	}
	
	
	public boolean contains(int category_id){
		return _textures.containsKey(category_id);
	}
	
	public void clear(){
		_textures.clear();
	}
}
