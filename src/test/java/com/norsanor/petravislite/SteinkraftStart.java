package com.norsanor.petravislite;

import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game under Robolectric, its host here: mvn -B test -Dtest=SteinkraftStart
 * The app's log goes to standard output while the GL thread's stand-in draws frames on an 800x480
 * surface, a finger goes down in the world and one on the buy button in the top-left corner.
 */
@RunWith(RobolectricTestRunner.class)
public class SteinkraftStart {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		ActivityController<SteinkraftActivity> controller = Robolectric.buildActivity(SteinkraftActivity.class).setup();
		SteinkraftView view = controller.get().mView;
		GLThreadStandIn glThread = new GLThreadStandIn(view, new StandInGL().gl);
		glThread.createSurface(800, 480);
		glThread.drawFrame();
		SteinkraftTest.touch(view, MotionEvent.ACTION_DOWN, 0, 0, 400, 240);
		glThread.drawFrame();
		System.out.println("Sounds played: " + SteinkraftTest.played(R.raw.put) + " x put");
		SteinkraftTest.touch(view, MotionEvent.ACTION_UP, 0, 0, 400, 240);
		SteinkraftTest.touch(view, MotionEvent.ACTION_DOWN, 0, 0, 10, 10);
		glThread.drawFrame();
		System.out.println("Started: " + shadowOf(controller.get()).getNextStartedActivity().getDataString());
		controller.destroy();
	}
}
