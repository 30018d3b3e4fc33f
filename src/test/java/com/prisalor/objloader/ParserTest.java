package com.prisalor.objloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import glstandin.StandInGL10;

@RunWith(RobolectricTestRunner.class)
public class ParserTest
{
	static class ColorGL extends StandInGL10
	{
		ArrayList<float[]> colors = new ArrayList<float[]>();
		int triangles;

		@Override
		public void glColor4f(float r, float g, float b, float a)
		{
			colors.add(new float[] {r, g, b, a});
		}

		@Override
		public void glDrawArrays(int mode, int first, int count)
		{
			triangles += count / 3;
		}
	}

	@Test
	public void readsARawModelScaledWithItsMaterialColour()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		Parser parser = new Parser(ctx.getResources(), ctx.getPackageName() + ":raw/chair_obj");
		assertTrue(parser.parse(ctx, 0.00004f));
		Object3dContainer model = parser.buildObjectContainer();

		ArrayList<Number3d> vertices = parser.getParseObjects().get(0).vertices();
		assertEquals(8, vertices.size());
		float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
		for(Number3d v : vertices)
		{
			minY = Math.min(minY, v.y);
			maxY = Math.max(maxY, v.y);
			maxX = Math.max(maxX, v.x);
		}
		assertEquals(0f, minY, 1e-4);
		assertEquals(0.9f, maxY, 1e-4);
		assertEquals(0.25f, maxX, 1e-4);

		ColorGL gl = new ColorGL();
		model.draw(gl);
		assertEquals(12, gl.triangles);
		assertArrayEquals(new float[] {0.55f, 0.35f, 0.20f, 1f}, gl.colors.get(0), 1e-4f);
	}

	@Test
	public void readsTheObjOfAFolderAndSplitsPolygons() throws Exception
	{
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "obj42");
		dir.mkdirs();
		FileWriter w = new FileWriter(new File(dir, "model.obj"));
		w.write("mtllib m.mtl\nv 0 0 0\nv 2 0 0\nv 2 0 2\nv 0 0 2\nusemtl red\nf 1 2 3 4\n");
		w.close();
		w = new FileWriter(new File(dir, "m.mtl"));
		w.write("newmtl red\nKd 1 0 0\n");
		w.close();

		Parser parser = new Parser(dir.getPath());
		assertTrue(parser.parse(RuntimeEnvironment.getApplication(), 0.5f));
		assertEquals(1f, parser.getParseObjects().get(0).vertices().get(2).x, 1e-6);
		ColorGL gl = new ColorGL();
		parser.buildObjectContainer().draw(gl);
		assertEquals(2, gl.triangles);
		assertArrayEquals(new float[] {1, 0, 0, 1}, gl.colors.get(0), 1e-6f);
	}

	@Test
	public void aMissingModelIsNotParsed()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		assertFalse(new Parser(ctx.getResources(), ctx.getPackageName() + ":raw/no_such_obj").parse(ctx, 1));
		assertFalse(new Parser(new File(ctx.getCacheDir(), "empty").getPath()).parse(ctx, 1));
	}
}
