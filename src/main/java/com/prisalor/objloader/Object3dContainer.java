package com.prisalor.objloader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLUtils;

/**
 * The drawable model built by Parser: one mesh of triangles per material. position, rotation
 * and scale are the live vectors the owner writes each frame. The scale is already in the
 * vertices, so Transform applies translation and rotation (degrees, about the centre) only.
 */
public class Object3dContainer
{
	static class Mesh
	{
		FloatBuffer vertices;
		FloatBuffer normals;
		FloatBuffer uvs;
		int count;
		float[] color;
		Bitmap texture;
		/**
		 * 0 means no texture yet; draw skips texturing until loadTexture sets it.
		 */
		int textureId;
	}

	private Number3d _position = new Number3d();
	private Number3d _rotation = new Number3d();
	private Number3d _scale = new Number3d(1, 1, 1);
	private Number3d _center = new Number3d();
	private ArrayList<Mesh> _meshes = new ArrayList<Mesh>();

	public Number3d position()
	{
		return _position;
	}

	public Number3d rotation()
	{
		return _rotation;
	}

	public Number3d scale()
	{
		return _scale;
	}

	public Number3d center()
	{
		return _center;
	}

	public void center(Number3d c)
	{
		// Replaces the reference; a vector fetched earlier through center() is no longer the one
		// used.
		_center = c;
	}

	void addMesh(float[] vertices, float[] normals, float[] uvs, float[] color, Bitmap texture)
	{
		Mesh m = new Mesh();
		m.vertices = buffer(vertices);
		m.normals = normals != null ? buffer(normals) : null;
		m.uvs = uvs != null ? buffer(uvs) : null;
		// Three floats per vertex, nine per triangle.
		m.count = vertices.length / 3;
		m.color = color;
		m.texture = texture;
		_meshes.add(m);
	}

	/**
	 * Multiplies the current matrix by the model transform: move to position, then turn about
	 * the model's centre around y (heading), x and z.
	 */
	public void Transform(GL10 gl)
	{
		// The last call acts on vertices first: shift the centre to the origin, turn about z, x,
		// then y, and move to position plus centre. Example: with position 0, a vertex at the
		// centre stays where it is.
		gl.glTranslatef(_position.x + _center.x, _position.y + _center.y, _position.z + _center.z);
		gl.glRotatef(_rotation.y, 0, 1, 0);
		gl.glRotatef(_rotation.x, 1, 0, 0);
		gl.glRotatef(_rotation.z, 0, 0, 1);
		gl.glTranslatef(-_center.x, -_center.y, -_center.z);
	}

	public void draw(GL10 gl)
	{
		gl.glPushMatrix();
		Transform(gl);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		for(Mesh m : _meshes)
		{
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, m.vertices);
			if(m.normals != null)
			{
				gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
				gl.glNormalPointer(GL10.GL_FLOAT, 0, m.normals);
			}
			else
			{
				gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
				// Without normals every vertex gets a fixed up normal, so lighting still has one.
				gl.glNormal3f(0, 1, 0);
			}
			// Both uvs and an uploaded texture are needed; otherwise the mesh draws in its flat
			// colour.
			if(m.uvs != null && m.textureId != 0)
			{
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, m.textureId);
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, m.uvs);
			}
			else
			{
				gl.glDisable(GL10.GL_TEXTURE_2D);
				gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			}
			gl.glColor4f(m.color[0], m.color[1], m.color[2], m.color[3]);
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, m.count);
		}
		// Cleared after the loop so later drawing does not inherit these arrays, the texture or
		// the colour.
		gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glColor4f(1, 1, 1, 1);
		gl.glPopMatrix();
	}

	/**
	 * Uploads the meshes' images as textures. It runs each time the GL surface is created, since
	 * textures of a lost context are gone.
	 */
	public void loadTexture(Context context, GL10 gl)
	{
		for(Mesh m : _meshes)
		{
			if(m.texture == null)
				continue;
			// A new name on every call; ids from a lost context are not reused.
			int[] ids = new int[1];
			gl.glGenTextures(1, ids, 0);
			m.textureId = ids[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, m.textureId);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, m.texture, 0);
		}
	}

	private static FloatBuffer buffer(float[] values)
	{
		// GL reads the data from native code, so a direct buffer in native order is used; 4 bytes
		// per float.
		FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		b.put(values);
		// Rewound so GL reads from the first value.
		b.position(0);
		return b;
	}
}
