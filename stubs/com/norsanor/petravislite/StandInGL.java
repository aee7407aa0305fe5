package com.norsanor.petravislite;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.TreeSet;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's OpenGL ES: a GL10 whose glGenTextures hands out ids 1, 2, ..., whose
 * glGetError answers GL_NO_ERROR and which keeps the textures alive until glDeleteTextures, so
 * that their deletion is seen. Every other call does nothing.
 */
public class StandInGL implements InvocationHandler {
	public final Set<Integer> textures = new TreeSet<Integer>();
	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, this);
	private int nextTexture = 1;

	public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
		if (method.getDeclaringClass() == Object.class)
			return method.invoke(this, args);
		boolean gen = method.getName().equals("glGenTextures");
		if ((gen || method.getName().equals("glDeleteTextures")) && args[1] instanceof int[]) {
			int[] ids = (int[]) args[1];
			for (int i = (Integer) args[2]; i < (Integer) args[2] + (Integer) args[0]; i++) {
				if (gen)
					textures.add(ids[i] = nextTexture++);
				else
					textures.remove(ids[i]);
			}
		}
		// GL_NO_ERROR for glGetError
		return method.getReturnType() == int.class ? GL10.GL_NO_ERROR : null;
	}
}
