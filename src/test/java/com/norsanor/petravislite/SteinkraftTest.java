/*
 * Robolectric tests that launch the activity, drive its view's renderer through GLThreadStandIn
 * with a StandInGL proxy, and check what reaches the screen, the texture store, the sound pool and
 * the started activities. Each test starts from a surface of 800x480 that is already created.
 * Touches go to the view through touch, but a put sound only plays on the next drawFrame. So most
 * tests touch, draw and then count the SoundPool shadow's playbacks. The static helpers are shared
 * with SteinkraftStart.
 */
package com.norsanor.petravislite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioPlaybackConfiguration;
import android.media.SoundPool;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.ViewGroup;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SteinkraftTest {
	private ActivityController<SteinkraftActivity> controller;
	/**
	 * Records the ids of live textures, so the tests can see both the first glGenTextures and the
	 * glDeleteTextures on shutdown.
	 */
	private StandInGL gl = new StandInGL();
	private GLThreadStandIn glThread;

	/**
	 * setup() runs the activity through create, start and resume; the surface is then created
	 * once, so every test begins with the texture map loaded as id 1.
	 */
	@Before
	public void start() throws Exception {
		controller = Robolectric.buildActivity(SteinkraftActivity.class).setup();
		glThread = new GLThreadStandIn(controller.get().mView, gl.gl);
		glThread.createSurface(800, 480);
	}

	/** Sends an action for the pointer at index to the view; pointers are given as id, x, y. */
	static void touch(SteinkraftView view, int action, int index, int... pointers) {
		// Pointers come in triples, and integer division drops a trailing partial triple; for
		// example, 7 values give 2 pointers.
		int count = pointers.length / 3;
		PointerProperties[] properties = new PointerProperties[count];
		PointerCoords[] coords = new PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new PointerProperties();
			properties[i].id = pointers[3 * i];
			coords[i] = new PointerCoords();
			coords[i].x = pointers[3 * i + 1];
			coords[i].y = pointers[3 * i + 2];
		}
		// The pointer index is packed above the action bits. For example, ACTION_POINTER_DOWN (5)
		// with index 1 and a shift of 8 becomes 0x105. Pressure and size are 1 and every other
		// field is zero.
		view.onTouchEvent(MotionEvent.obtain(0, 0, action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	static SoundPool soundPool() throws Exception {
		// The pool is a static field of the activity, so it is read with a null receiver.
		Field field = SteinkraftActivity.class.getDeclaredField("sp");
		field.setAccessible(true);
		return (SoundPool) field.get(null);
	}

	static int played(int resId) throws Exception {
		// Counts every playback of the resource since the pool was loaded, so the count only grows
		// within a test.
		return shadowOf(soundPool()).getResourcePlaybacks(resId).size();
	}

	static String lastLog(String tag) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		return logs.get(logs.size() - 1).msg;
	}

	/**
	 * The released state is not exposed by SoundPool, so it is read from the mState field that its
	 * superclass declares.
	 */
	static boolean released(SoundPool pool) throws Exception {
		Field state = SoundPool.class.getSuperclass().getDeclaredField("mState");
		state.setAccessible(true);
		return state.getInt(pool) == AudioPlaybackConfiguration.PLAYER_STATE_RELEASED;
	}

	@Test
	public void launchShowsTheViewAndLoadsTheSounds() throws Exception {
		SteinkraftActivity activity = controller.get();
		assertSame(activity.mView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		// Sound number i + 1 must map to order[i]; a change to the activity's loading order breaks
		// this test.
		int[] order = { R.raw.put, R.raw.fall, R.raw.jump, R.raw.dig, R.raw.step1, R.raw.step2, R.raw.step3, R.raw.step4 };
		for (int i = 0; i < order.length; i++) {
			SteinkraftActivity.playSound(i + 1);
			assertEquals(1, played(order[i]));
		}
	}

	@Test
	public void surfaceLoadsTheTextureMap() throws Exception {
		assertEquals("w=256 h=256", ShadowLog.getLogsForTag("LoadTex").get(0).msg);
		assertEquals("texId=1", lastLog("LoadTex"));
		assertEquals(1, SteinkraftView.Renderer.texIds[0]);
		assertEquals("[1]", gl.textures.toString());

		File dir = new File(Environment.getExternalStorageDirectory(), "PetraVis");
		dir.mkdirs();
		ImageIO.write(new BufferedImage(16, 32, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "texmap.png"));
		glThread.createSurface(800, 480);
		// Each load logs the size and then the texId, so index 2 is the size line of the second
		// load; that load picks up the file on external storage instead of the built-in map.
		assertEquals("w=16 h=32", ShadowLog.getLogsForTag("LoadTex").get(2).msg);
	}

	@Test
	public void simulationStartsInTheLocaleLanguage() {
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(Locale.GERMANY);
			glThread.createSurface(800, 480);
			assertEquals("Language: 1", lastLog("Petravis"));
			Locale.setDefault(Locale.FRANCE);
			glThread.createSurface(800, 480);
			assertEquals("Language: 0", lastLog("Petravis"));
		} finally {
			// The default locale is shared by the whole JVM, so it is restored even when an
			// assertion fails.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void frameAfterAFingerDownPlaysPut() throws Exception {
		touch(controller.get().mView, MotionEvent.ACTION_DOWN, 0, 0, 400, 240);
		assertEquals(0, played(R.raw.put));
		glThread.drawFrame();
		assertEquals(1, played(R.raw.put));
	}

	@Test
	public void fourFingersReachTheEngine() throws Exception {
		SteinkraftView view = controller.get().mView;
		touch(view, MotionEvent.ACTION_DOWN, 0, 0, 400, 240);
		// The second finger is reported with its pointer index 1 packed into the action, and it
		// adds one more put on the next frame.
		touch(view, MotionEvent.ACTION_POINTER_DOWN, 1, 0, 400, 240, 1, 500, 300);
		glThread.drawFrame();
		assertEquals(2, played(R.raw.put));
		// pointer id 4 has no slot
		touch(view, MotionEvent.ACTION_POINTER_DOWN, 2, 0, 400, 240, 1, 500, 300, 4, 600, 300);
		glThread.drawFrame();
		assertEquals(2, played(R.raw.put));
		// a lift clears every slot, so a finger down again counts
		touch(view, MotionEvent.ACTION_POINTER_UP, 1, 0, 400, 240, 1, 500, 300);
		touch(view, MotionEvent.ACTION_POINTER_DOWN, 1, 0, 400, 240, 1, 500, 300);
		glThread.drawFrame();
		assertEquals(3, played(R.raw.put));
		// after the first finger lifts, ids no longer match indices
		touch(view, MotionEvent.ACTION_POINTER_UP, 0, 0, 400, 240, 1, 500, 300);
		touch(view, MotionEvent.ACTION_POINTER_DOWN, 1, 1, 500, 300, 2, 600, 300);
		glThread.drawFrame();
		assertEquals(4, played(R.raw.put));
	}

	@Test
	public void frameCapsItsSoundsAtAHundred() throws Exception {
		// Every down is followed by an up, so each iteration queues a fresh put.
		for (int i = 0; i < 101; i++) {
			touch(controller.get().mView, MotionEvent.ACTION_DOWN, 0, 0, 400, 240);
			touch(controller.get().mView, MotionEvent.ACTION_UP, 0, 0, 400, 240);
		}
		glThread.drawFrame();
		assertEquals(100, played(R.raw.put));
		glThread.drawFrame();
		// The put that went over the cap is not lost; it plays on the next frame.
		assertEquals(101, played(R.raw.put));
	}

	@Test
	public void buyButtonOpensTheStorePage() throws Exception {
		touch(controller.get().mView, MotionEvent.ACTION_DOWN, 0, 0, 10, 10);
		glThread.drawFrame();
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.norsanor.petravis", intent.getDataString());
		// A touch at (10, 10) hits the buy button, so it starts no put even though it is a finger
		// down.
		assertEquals(0, played(R.raw.put));
	}

	@Test
	public void pauseShutsDownAndExitsWithZero() throws Exception {
		SoundPool pool = soundPool();
		touch(controller.get().mView, MotionEvent.ACTION_DOWN, 0, 0, 400, 240);
		// Stays -1 unless System.exit is called.
		int[] status = { -1 };
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int exitStatus) {
				status[0] = exitStatus;
				// Throwing stops the exit before the JVM ends; the exception is swallowed around
				// pause.
				throw new SecurityException("exit");
			}
		});
		try {
			controller.pause();
		} catch (SecurityException e) {
		} finally {
			System.setSecurityManager(null);
		}
		assertEquals(0, status[0]);
		// A result of -1 shows the queued put from the touch was cleared by shutdown.
		assertEquals(-1, SteinkraftLib.pollSound());
		assertTrue(gl.textures.isEmpty());
		assertTrue(released(pool));
	}

	@Test
	public void destroyFreesTheTextureAndSounds() throws Exception {
		SoundPool pool = soundPool();
		controller.destroy();
		assertTrue(gl.textures.isEmpty());
		assertTrue(released(pool));
	}
}
