/*
 * Hosts the game view and owns one shared SoundPool with eight preloaded effects. The render
 * thread plays sounds through the static playSound. Pausing or destroying the activity deletes the
 * texture, shuts down the native library and releases the sounds.
 */
package com.norsanor.petravislite;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;

public class SteinkraftActivity extends Activity {
	SteinkraftView mView;
	
	/**
	 * Static so the renderer thread can reach the pool without an activity reference.
	 */
	private static SoundPool sp;
	private static int sounds[] = new int[8];
	
	public static void initSounds(Context ctx) {
		// Up to 20 streams can play at once on the music stream.
		sp = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
		sounds[0] = sp.load(ctx, R.raw.put, 1);
		sounds[1] = sp.load(ctx, R.raw.fall, 1);
		sounds[2] = sp.load(ctx, R.raw.jump, 1);
		sounds[3] = sp.load(ctx, R.raw.dig, 1);
		sounds[4] = sp.load(ctx, R.raw.step1, 1);
		sounds[5] = sp.load(ctx, R.raw.step2, 1);
		sounds[6] = sp.load(ctx, R.raw.step3, 1);
		sounds[7] = sp.load(ctx, R.raw.step4, 1);
	}
	
	/**
	 * Unloads each id stored by initSounds, then releases the pool, so initSounds must have run
	 * first.
	 */
	public static void freeSounds() {
		for(int i = 0; i < sounds.length; i++)
			sp.unload(sounds[i]);			
		sp.release();
	}
	
	/**
	 * Plays at full left and right volume with priority 0, no loop and normal rate.
	 */
	public static void playSound(int sndId) { 
		sp.play(sndId, 1, 1, 0, 0, 1);
	}
	
	private void freeStuff() {
		try {
				if (SteinkraftView.Renderer.texIds != null && SteinkraftView.Renderer.texIds[0] != 0) {
				}
				
				SteinkraftView.Renderer.glInterface.glDeleteTextures(1, SteinkraftView.Renderer.texIds, 0);
		} catch (Exception e) { }
		SteinkraftLib.shutdown();	
	}

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mView = new SteinkraftView(getApplication(), this);
        setContentView(mView);
        
        initSounds(this);
    }
    
    protected void onPause() {
    	super.onDestroy();
    	SteinkraftLib.shutdown();
    	freeStuff();
    	freeSounds();
    	// Ends the whole process after freeing everything, so returning to the app starts again
    	// from onCreate.
    	System.exit(0);
    }
    
    // TODO How can i garantee the correct? order?
    protected void onResume() { 
    	super.onResume();
    	mView.onResume();
    }
    
    protected void onDestroy() {
    	super.onDestroy();
    	SteinkraftLib.shutdown();
    	freeStuff();
    	freeSounds();
    }
}
