/*
 * Reads an OBJ model line by line into shared vertex, texture-coordinate and normal lists. It also
 * builds one ParseObjectData per object or group, whose triangles keep indices into those lists
 * and the material name in force. An mtllib line loads its material library at once, filling a
 * name-to-Material map with colour, opacity and a decoded diffuse image. buildObjectContainer then
 * flattens the triangles into one mesh per material, so parse must run first.
 */
package com.prisalor.objloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

/**
 * Wavefront OBJ loader. A built-in model is the raw resource "package:raw/name_obj"; its
 * "mtllib x.mtl" is the raw resource x_mtl and "map_Kd y.png" the drawable y. A downloaded model
 * is a folder holding one .obj, with its .mtl and images beside it. Parsing makes no GL calls,
 * so it may run on a worker thread.
 */
public class Parser
{
	static final String TAG = "MyRoom";

	static class Material
	{
		/**
		 * Opaque white until Kd, d or Tr lines change it.
		 */
		float[] color = {1, 1, 1, 1};
		String textureName;
		Bitmap texture;
	}

	private Resources _resources;
	private String _resourceId;
	private String _packageName;
	private String _dir;

	/**
	 * Shared by every ParseObjectData, because OBJ face indices count over the whole file.
	 */
	private ArrayList<Number3d> _vertices = new ArrayList<Number3d>();
	private ArrayList<float[]> _uvs = new ArrayList<float[]>();
	private ArrayList<Number3d> _normals = new ArrayList<Number3d>();
	private ArrayList<ParseObjectData> _parseObjects = new ArrayList<ParseObjectData>();
	private HashMap<String, Material> _materials = new HashMap<String, Material>();

	public Parser(Resources resources, String resourceId)
	{
		_resources = resources;
		_resourceId = resourceId;
		// "pkg:raw/chair_obj" gives the package "pkg", later used to build material and image
		// resource names. With no colon, or one at index 0, the package stays null.
		int colon = resourceId.indexOf(':');
		_packageName = colon > 0 ? resourceId.substring(0, colon) : null;
	}

	public Parser(String dir)
	{
		_dir = dir;
	}

	/**
	 * Reads the model, scaling every vertex by scale. Returns false when the model is missing,
	 * unreadable or has no vertices.
	 */
	public boolean parse(Context context, float scale)
	{
		InputStream in = null;
		try
		{
			in = openModel();
			if(in == null)
				return false;
			readObj(in, scale);
		}
		catch(IOException e)
		{
			Log.e(TAG, "Parser: cannot read the model " + source(), e);
			return false;
		}
		catch(RuntimeException e)
		{
			// Malformed numbers and v, vt or vn lines with too few values end up here as
			// NumberFormatException or ArrayIndexOutOfBoundsException, so parse returns false
			// instead of throwing.
			Log.e(TAG, "Parser: bad model " + source(), e);
			return false;
		}
		finally
		{
			close(in);
		}
		// A file that reads without error but holds no v line still counts as a failure.
		return !_vertices.isEmpty();
	}

	public ArrayList<ParseObjectData> getParseObjects()
	{
		return _parseObjects;
	}

	/**
	 * Groups the triangles by material into meshes. The parsed objects stay for getParseObjects.
	 */
	public Object3dContainer buildObjectContainer()
	{
		Object3dContainer container = new Object3dContainer();
		// Faces read before any usemtl carry a null material, which HashMap accepts as a key.
		// order keeps materials in first-use order, so meshes come out in file order.
		HashMap<String, ArrayList<int[]>> byMaterial = new HashMap<String, ArrayList<int[]>>();
		ArrayList<String> order = new ArrayList<String>();
		for(ParseObjectData o : _parseObjects)
		{
			for(int i = 0; i < o.faces.size(); ++i)
			{
				String m = o.faceMaterials.get(i);
				ArrayList<int[]> list = byMaterial.get(m);
				if(list == null)
				{
					list = new ArrayList<int[]>();
					byMaterial.put(m, list);
					order.add(m);
				}
				list.add(o.faces.get(i));
			}
		}
		for(String m : order)
		{
			ArrayList<int[]> faces = byMaterial.get(m);
			Material material = _materials.get(m);
			boolean textured = material != null && material.texture != null;
			boolean hasNormals = true;
			for(int[] f : faces)
				hasNormals &= f[6] >= 0 && f[7] >= 0 && f[8] >= 0;
			// Nine floats per triangle for positions and normals, six for uvs. Example: a material
			// with 2 triangles gets 18 position floats and a mesh count of 6 vertices.
			float[] pos = new float[faces.size() * 9];
			float[] nor = hasNormals ? new float[faces.size() * 9] : null;
			float[] uv = textured ? new float[faces.size() * 6] : null;
			for(int i = 0; i < faces.size(); ++i)
			{
				int[] f = faces.get(i);
				for(int k = 0; k < 3; ++k)
				{
					Number3d v = _vertices.get(f[k]);
					pos[i * 9 + k * 3] = v.x;
					pos[i * 9 + k * 3 + 1] = v.y;
					pos[i * 9 + k * 3 + 2] = v.z;
					if(nor != null)
					{
						Number3d n = _normals.get(f[6 + k]);
						nor[i * 9 + k * 3] = n.x;
						nor[i * 9 + k * 3 + 1] = n.y;
						nor[i * 9 + k * 3 + 2] = n.z;
					}
					if(uv != null)
					{
						// A corner without a uv index samples (0, 0), which the flip below turns
						// into (0, 1).
						float[] t = f[3 + k] >= 0 ? _uvs.get(f[3 + k]) : new float[2];
						uv[i * 6 + k * 2] = t[0];
						// OBJ puts v = 0 at the bottom of the image, GL at its first row.
						uv[i * 6 + k * 2 + 1] = 1 - t[1];
					}
				}
			}
			// A material named by usemtl but absent from the library is drawn opaque white and
			// untextured.
			float[] color = material != null ? material.color : new float[] {1, 1, 1, 1};
			container.addMesh(pos, nor, uv, color, textured ? material.texture : null);
		}
		return container;
	}

	private String source()
	{
		return _dir != null ? _dir : _resourceId;
	}

	private InputStream openModel() throws IOException
	{
		if(_dir == null)
			return openResource(_resourceId);
		// listFiles returns null when the folder is missing or is not a directory. The first .obj
		// in listing order is used, and File promises no order.
		File[] files = new File(_dir).listFiles();
		if(files == null)
			return null;
		for(File f : files)
		{
			if(f.getName().toLowerCase().endsWith(".obj"))
				return new FileInputStream(f);
		}
		return null;
	}

	private InputStream openResource(String name)
	{
		// getIdentifier takes the full "package:type/name" form here, so no type or package is
		// passed separately; 0 means no such resource.
		int id = _resources.getIdentifier(name, null, null);
		return id == 0 ? null : _resources.openRawResource(id);
	}

	private void readObj(InputStream in, float scale) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		ParseObjectData current = null;
		String material = null;
		String line;
		while((line = reader.readLine()) != null)
		{
			// A blank line splits to a single empty token, hence the length check on p[0].
			String[] p = line.trim().split("\\s+");
			if(p.length == 0 || p[0].length() == 0 || p[0].startsWith("#"))
				continue;
			if(p[0].equals("v"))
			{
				_vertices.add(new Number3d(Float.parseFloat(p[1]) * scale,
						Float.parseFloat(p[2]) * scale, Float.parseFloat(p[3]) * scale));
			}
			else if(p[0].equals("vt"))
			{
				_uvs.add(new float[] {Float.parseFloat(p[1]), p.length > 2 ? Float.parseFloat(p[2]) : 0});
			}
			else if(p[0].equals("vn"))
			{
				_normals.add(new Number3d(Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3])));
			}
			else if(p[0].equals("o") || p[0].equals("g"))
			{
				current = new ParseObjectData(p.length > 1 ? p[1] : "", _vertices);
				_parseObjects.add(current);
			}
			else if(p[0].equals("mtllib") && p.length > 1)
			{
				// Skips the keyword and its separator and keeps the rest, so "mtllib my room.mtl"
				// reads "my room.mtl" whole.
				readMaterials(line.trim().substring(7).trim());
			}
			else if(p[0].equals("usemtl") && p.length > 1)
			{
				material = p[1];
			}
			else if(p[0].equals("f") && p.length > 3)
			{
				if(current == null)
				{
					current = new ParseObjectData("", _vertices);
					_parseObjects.add(current);
				}
				// A polygon is split into a fan of triangles around its first corner.
				int[] first = corner(p[1]);
				// Example: "f 1 2 3 4" yields triangles 1-2-3 and 1-3-4, each tagged with the
				// current material.
				for(int i = 2; i + 1 < p.length; ++i)
				{
					int[] b = corner(p[i]);
					int[] c = corner(p[i + 1]);
					current.faces.add(new int[] {first[0], b[0], c[0], first[1], b[1], c[1], first[2], b[2], c[2]});
					current.faceMaterials.add(material);
				}
			}
		}
	}

	/**
	 * One face corner "v", "v/t", "v//n" or "v/t/n" as 0-based vertex, uv and normal indices;
	 * negative OBJ indices count back from the last one read, and a missing part gives -1.
	 */
	private int[] corner(String s)
	{
		String[] parts = s.split("/");
		int[] res = {-1, -1, -1};
		// Negative indices are resolved against the counts read so far, so the same "-1" names a
		// different vertex on different lines.
		int[] sizes = {_vertices.size(), _uvs.size(), _normals.size()};
		for(int i = 0; i < 3 && i < parts.length; ++i)
		{
			if(parts[i].length() == 0)
				continue;
			int index = Integer.parseInt(parts[i]);
			// Example with 10 vertices read: "5" gives 4 and "-1" gives 9. "3//7" gives vertex 2,
			// no uv (-1) and normal 6.
			res[i] = index < 0 ? sizes[i] + index : index - 1;
		}
		return res;
	}

	private void readMaterials(String fileName) throws IOException
	{
		InputStream in;
		if(_dir != null)
		{
			File f = new File(_dir, fileName);
			in = f.exists() ? new FileInputStream(f) : null;
		}
		else
		{
			in = openResource(_packageName + ":raw/" + resourceName(fileName));
		}
		if(in == null)
		{
			// A missing library is only logged; its faces then fall back to opaque white.
			Log.w(TAG, "Parser: material library not found: " + fileName);
			return;
		}
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			Material current = null;
			String line;
			while((line = reader.readLine()) != null)
			{
				String[] p = line.trim().split("\\s+");
				if(p[0].equals("newmtl") && p.length > 1)
				{
					current = new Material();
					_materials.put(p[1], current);
				}
				else if(current != null && p[0].equals("Kd") && p.length > 3)
				{
					current.color[0] = Float.parseFloat(p[1]);
					current.color[1] = Float.parseFloat(p[2]);
					current.color[2] = Float.parseFloat(p[3]);
				}
				else if(current != null && (p[0].equals("d") || p[0].equals("Tr")) && p.length > 1)
				{
					float d = Float.parseFloat(p[1]);
					// d is opacity and Tr its complement, so "Tr 0.25" gives alpha 0.75.
					current.color[3] = p[0].equals("d") ? d : 1 - d;
				}
				else if(current != null && p[0].equals("map_Kd") && p.length > 1)
				{
					// The file name is taken as the last token, so options between map_Kd and the
					// name are skipped.
					current.textureName = p[p.length - 1];
					current.texture = loadImage(current.textureName);
				}
			}
		}
		finally
		{
			close(in);
		}
	}

	private Bitmap loadImage(String fileName) throws IOException
	{
		if(_dir != null)
			return BitmapFactory.decodeFile(new File(_dir, fileName).getPath());
		int dot = fileName.lastIndexOf('.');
		// "Bed-1.png" loses its extension and becomes the drawable "bed_1".
		String name = resourceName(dot > 0 ? fileName.substring(0, dot) : fileName);
		InputStream in = openResource(_packageName + ":drawable/" + name);
		if(in == null)
			return null;
		try
		{
			return BitmapFactory.decodeStream(in);
		}
		finally
		{
			close(in);
		}
	}

	/** Resource names hold no dots, dashes or upper case: "Bed-1.mtl" is the resource bed_1_mtl. */
	private static String resourceName(String fileName)
	{
		// getName drops any folder part before the name is lower-cased and its dots and dashes
		// become underscores.
		return new File(fileName).getName().toLowerCase().replace('.', '_').replace('-', '_');
	}

	private static void close(InputStream in)
	{
		if(in == null)
			return;
		try
		{
			// A failed close is ignored, since the stream is only closed after reading has
			// finished or failed.
			in.close();
		}
		catch(IOException e)
		{
		}
	}
}
