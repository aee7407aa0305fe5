package com.norsanor.petravislite;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Field;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for GLSurfaceView's GL thread, whose surface never comes under Robolectric: it takes
 * the renderer that the view was handed in setRenderer and calls it with a GL10, as the GL
 * thread does, on the caller's thread.
 */
public class GLThreadStandIn {
	private final GLSurfaceView.Renderer renderer;
	private final GL10 gl;

	public GLThreadStandIn(GLSurfaceView view, GL10 gl) throws ReflectiveOperationException {
		Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
		field.setAccessible(true);
		this.renderer = (GLSurfaceView.Renderer) field.get(view);
		this.gl = gl;
	}

	public void createSurface(int width, int height) {
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, width, height);
	}

	public void drawFrame() {
		renderer.onDrawFrame(gl);
	}
}
