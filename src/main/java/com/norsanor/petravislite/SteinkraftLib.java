package com.norsanor.petravislite;

public class SteinkraftLib {
	/** 
	 * Must be called before any other simulation functions are called!
	 * 
	 * @param w Display width
	 * @param h Display height
	 */
	public static native void init(int w, int h, String externalStorage, int lang);
	
	/**
	 * Frees all native ressources, don't call any other simulation functions after this one.
	 */
	public static native void shutdown();
	
	/**
	 * Runs one step of the simulation.
	 */
	public static native void step();
	
	/**
	 * A new touch input, pass -1 for the coordinates of an unused finger.
	 */
	public static native void touch(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4);
	
	/**
	 * Returns an integer that stands for a sound to play.
	 * Return value -1 means no sound to play
	 */
	public static native int pollSound();
	
	/** 
	 * Returns 1 if a buy intent was set.
	 */
	public static native int pollBuyIntent();
	
	static {
        // Loads the native library when the class is first used, so the native methods above can
        // be called.
        System.loadLibrary("petravis");
    }
}
