package com.prisalor.objloader;

import java.util.ArrayList;

/**
 * One object or group ("o" / "g") of an OBJ file: its triangles as indices into the file's
 * vertex, texture-coordinate and normal lists, each with the material in use when it was read.
 * The vertex list is shared by all objects of the file, as OBJ indices are global.
 */
public class ParseObjectData
{
	String name;
	ArrayList<Number3d> _vertices;
	/** Per triangle: 3 vertex, 3 uv and 3 normal indices (-1 where the face has none). */
	ArrayList<int[]> faces = new ArrayList<int[]>();
	/**
	 * Parallel to faces, same index; null for faces read before any usemtl.
	 */
	ArrayList<String> faceMaterials = new ArrayList<String>();

	ParseObjectData(String name, ArrayList<Number3d> vertices)
	{
		this.name = name;
		// The list is shared, not copied: face indices point into it.
		_vertices = vertices;
	}

	public ArrayList<Number3d> vertices()
	{
		return _vertices;
	}
}
