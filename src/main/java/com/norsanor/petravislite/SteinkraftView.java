/*
 * Draws the game with OpenGL and feeds it touch input. onTouchEvent keeps the last position of up
 * to four pointers, using -1 for an unused slot, and sends all four pairs to the native library on
 * every event. The nested Renderer runs on the GL thread. When the surface is created it uploads
 * one texture atlas, taking a PNG from external storage before the bundled one. On a size change
 * it restarts the native simulation at the new size. Each frame it steps the simulation, drains
 * queued sounds and opens the store page when asked. The texture id and GL handle sit in static
 * fields so the activity can delete the texture.
 */
package com.norsanor.petravislite;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A view container where OpenGL ES graphics can be drawn on.
 */
class SteinkraftView extends GLSurfaceView {
	/**
	 * Static because the static Renderer class reads it to start the store activity.
	 */
	public static SteinkraftActivity activity;
	private Context context;
	
	public SteinkraftView(Context context, SteinkraftActivity activity) {
		super(context);
        this.context = context;
        
        // Every slot starts unused (-1), the value the native touch call treats as no finger.
        for(int i = 0; i < MAX_TOUCHES; i++) {
        	x[i] = -1;
        	y[i] = -1;
        }
        
		init(false, 0, 0);
		this.activity = activity;
	}

	public SteinkraftView(Context context, boolean translucent, int depth, int stencil) {
		super(context);
		init(translucent, depth, stencil);
	}

	private void init(boolean translucent, int depth, int stencil) {
		this.setRenderer(new Renderer(context));	
	}
	
	private static final int MAX_TOUCHES = 4;
	private int[] x = new int[MAX_TOUCHES];
	private int[] y = new int[MAX_TOUCHES];
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int cnt = event.getPointerCount();
		final int action = event.getAction();
		final int actionMasked = action & MotionEvent.ACTION_MASK;
		// The action bits carry the index of the pointer that went up or down; for single-pointer
		// events this index is 0.
		final int pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK)
		                       >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		int pointerId = event.getPointerId(pointerIndex);
		
		// Avoid overrun
		if (pointerId >= x.length)
			return true;
		
		// Any lift clears all four slots, not just the lifted finger; fingers that are still down
		// return at their next move event.
		if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_POINTER_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
			for(int i = 0; i < MAX_TOUCHES; i++) {
				x[i] = -1;
				y[i] = -1;
			}
		} else if (actionMasked == MotionEvent.ACTION_MOVE) {	
			try {
				// Move events fill slots by pointer index, while down events fill them by pointer
				// id.
				for(int i = 0; i < cnt && i < x.length; i++) {
					this.x[i] = (int) event.getX(i);
					this.y[i] = (int) event.getY(i);
				}
			} catch (IllegalArgumentException e) { }
		} else if (actionMasked == MotionEvent.ACTION_POINTER_DOWN || actionMasked == MotionEvent.ACTION_DOWN){	// another finger down or first finger down
			try {
				this.x[pointerId] = (int) event.getX(pointerIndex);
				this.y[pointerId] = (int) event.getY(pointerIndex);
			} catch (IllegalArgumentException e) { }
		}
		
		SteinkraftLib.touch(x[0], y[0], x[1], y[1], x[2], y[2], x[3], y[3]);
		return true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Render a view from OpenGL commands.
	 */
	public static class Renderer implements GLSurfaceView.Renderer {
		public static int[] texIds;
		public static GL10 glInterface;
		private Context context;
		
		public Renderer(Context context) {
			this.context = context;
		}
		
		public void onDrawFrame(GL10 gl) {
			int sound;
	
			SteinkraftLib.step();
			// Drains at most 100 queued sounds per frame; -1 ends the loop early.
			for(int ctr = 0; ctr < 100; ctr++) {
				if((sound = SteinkraftLib.pollSound()) == -1)
					break;
				
				SteinkraftActivity.playSound(sound);				
			}
			
			// If a buy-intent was set, start google play
			if(SteinkraftLib.pollBuyIntent() == 1) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.norsanor.petravis"));
				activity.startActivity(intent);
			}
		}
		
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			Locale locale = Locale.getDefault();
			// German gives 1; any other language gives 0.
			int lang = locale.getLanguage().equals("de") ? 1 : 0;
			Log.i("Petravis", "Language: " + lang);
			// Shutting down first means each size change restarts the native state from scratch at
			// the new width and height.
			SteinkraftLib.shutdown();
			SteinkraftLib.init(width, height, Environment.getExternalStorageDirectory().getAbsolutePath(), lang);
		}
	
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			InputStream is = null;
			try {
				// Look for custom texmap and load it from extern storage
				String scDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PetraVis";
				String pathToTexFile = scDirectory + "/texmap.png";
				File scDirectoryFile = new File(scDirectory);
				// A custom texture must be PetraVis/texmap.png under external storage; otherwise
				// the raw texmap resource is used.
				if (scDirectoryFile.exists() && scDirectoryFile.isDirectory()) {
					File texFile = new File(pathToTexFile);
					if(texFile.exists()) {
						is = new FileInputStream(texFile);
					}
				}
				
				// If customfile not found, use builtin texmap
				if(is == null)
					is = context.getResources().openRawResource(R.raw.texmap);
				
				Bitmap bmap;
				try {
					bmap = BitmapFactory.decodeStream(is);
				} finally {
					// The stream is closed even if decoding throws.
					try {
						is.close();
						is = null;
					} catch (IOException e) {
					}
				}
				
				Log.d("LoadTex", "w=" + bmap.getWidth() + " h=" + bmap.getHeight()); 
				
				texIds = new int[1];
				gl.glEnable(GL10.GL_TEXTURE_2D);
				Log.d("enableTex", "Err: " + gl.glGetError());
				gl.glGenTextures(1, texIds, 0);
				Log.d("GenTex", "Err: " + gl.glGetError());
				gl.glBindTexture(GL10.GL_TEXTURE_2D, texIds[0]);				
				Log.d("bindTex", "Err: " + gl.glGetError());
				Log.d("LoadTex", "texId=" + texIds[0]);
	
				// Nearest filtering keeps texels sharp when they are scaled.
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
				
				Log.d("bindTex", "Err: " + gl.glGetError());
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmap, 0);
				Log.d("texImage", "Err: " + gl.glGetError());
				// GL now holds a copy of the pixels, so the bitmap memory is freed at once.
				bmap.recycle();
			} catch (Exception e) {
				Log.e("ERROR", "Dscheisse Kai!");
			    e.printStackTrace();
			}
			// Set even if loading failed, so freeStuff can still reach a GL handle.
			Renderer.glInterface = gl;
		}
	}
}
