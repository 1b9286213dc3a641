/*
 * Checks start-up, lifecycle and input. This covers the store and ad set-up of the Play and Amazon
 * builds, the engine's start and per-frame step, touch and Back forwarding, pause and unlock with
 * music, the engine's exit request, and the Manage install event. It relies on AppTest's reset
 * state and recorded engine calls.
 */
package project.android.ftdjni;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import com.flurry.android.FlurryAgent;
import com.manage.sdk.ManageSDK;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.util.Arrays;

import project.android.ftdgold.FTDActivityGold;

public class StartTest extends AppTest {

	@Test
	public void playStartSetsUpPlayBillingAndChartboost() {
		ActivityController<FTDActivityGold> controller = Robolectric.buildActivity(FTDActivityGold.class).setup();
		FTDActivity activity = controller.get();
		// A Play start has a billing service and no Amazon request map. Both builds enable
		// purchasing in the engine.
		assertNotNull(activity.mBillingService);
		assertNull(activity.requestIds);
		assertTrue(calls().contains("setPurchasingEnabled true"));
		assertTrue(activity.chartBoost.sessionStarted);
		// Chartboost's interstitial takes the first Back; the second leaves the game.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// Stopping the activity must close exactly one Flurry session.
		int sessions = FlurryAgent.openSessions;
		controller.pause().stop();
		assertEquals(sessions - 1, FlurryAgent.openSessions);
	}

	@Test
	public void amazonStartRegistersTheObserverAndNoChartboost() {
		ShadowFTDLib.amazon = true;
		FTDActivity activity = start();
		assertNull(activity.mBillingService);
		assertNotNull(activity.requestIds);
		assertNull(activity.chartBoost);
		assertTrue(calls().contains("setPurchasingEnabled true"));
		// The user id reaches the activity through AmazonPurchaseObserver's user-id callback.
		assertEquals("standin-user", activity.getCurrentUser());
		// Without Chartboost, the first Back already finishes the game.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void viewStartsTheEngineAtTheSurfaceSizeAndStepsEachFrame() {
		FTDActivity activity = start();
		// The size is given by hand because no GL thread runs here. frame() then adds only the two
		// steps.
		activity.mView.onSurfaceChanged(null, 800, 480);
		frame(activity);
		frame(activity);
		// The last four calls are therefore init, setDeviceStrings and two steps. The expansion
		// path ends in Android/obb/ and the package name.
		assertTrue(calls().get(calls().size() - 4).matches("init \\S+/Android/obb/project.android.ftdjni \\S+ 800 480 1.0 US"));
		assertEquals("setDeviceStrings robolectric 15 en_US", calls().get(calls().size() - 3));
		assertEquals(Arrays.asList("step", "step"), calls().subList(calls().size() - 2, calls().size()));
	}

	@Test
	public void touchesOfTwoPointersReachTheEngineWithTheirIds() {
		FTDView view = start().mView;
		calls().clear();
		// The pointers have ids 7 and 8 (see touch). An index of 1 shifted into the action marks
		// the second pointer, so only id 8 begins and ends in those events. MOVE and CANCEL reach
		// every pointer their event holds.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 11, 21, 31, 41));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 11, 21));
		assertEquals(Arrays.asList("touchBegan 7 10.0 20.0", "touchBegan 8 30.0 40.0", "touchMoved 7 11.0 21.0",
				"touchMoved 8 31.0 41.0", "touchEnded 8 31.0 41.0", "touchCancelled 7 11.0 21.0"), calls());
	}

	/** Pointer i of the event has id 7 + i. */
	private static MotionEvent touch(int action, float... xy) {
		// xy holds one x, y pair per pointer, so half its length is the pointer count.
		PointerProperties[] pointers = new PointerProperties[xy.length / 2];
		PointerCoords[] coords = new PointerCoords[xy.length / 2];
		for (int i = 0; i < pointers.length; i++) {
			pointers[i] = new PointerProperties();
			pointers[i].id = 7 + i;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down and event times are 0. The trailing arguments are meta state 0, button state 0, x
		// and y precision 1, then device id, edge flags, source and flags, all 0.
		return MotionEvent.obtain(0, 0, action, pointers.length, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void backKeyReleaseReachesTheEngine() {
		FTDActivity activity = start();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The engine is told of Back only when the key is released, not when it is pressed.
		assertFalse(calls().contains("backButtonPressed"));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(calls().contains("backButtonPressed"));
	}

	@Test
	public void pauseMutesTheMusicAndUnlockingRestartsIt() {
		ActivityController<FTDActivityGold> controller = Robolectric.buildActivity(FTDActivityGold.class).setup();
		FTDActivity activity = controller.get();
		EngineRequestsTest.requestSong(activity);
		ShadowMediaPlayer player = shadowOf(FTDActivity.mp);
		FTDView view = activity.mView;
		// Pausing must pause the player, mute it and turn on the engine's pause menu.
		controller.pause();
		assertEquals(State.PAUSED, player.getState());
		assertEquals(0f, player.getLeftVolume(), 0f);
		assertTrue(calls().contains("turnOnPauseMenu"));
		// ACTION_USER_PRESENT, which the system sends when the user unlocks, must restart the song
		// and record unlockDate.
		activity.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(State.STARTED, player.getState());
		assertNotNull(FTDActivity.unlockDate);
		controller.resume();
		// Resuming replaces the view with a new one, and the last engine call is restoreGLContext.
		assertNotSame(view, activity.mView);
		assertEquals("restoreGLContext", calls().get(calls().size() - 1));
	}

	@Test
	public void theEnginesExitRequestFinishesTheActivity() {
		FTDActivity activity = start();
		frame(activity);
		// A plain frame leaves the activity running; only the exit request finishes it.
		assertFalse(activity.isFinishing());
		ShadowFTDLib.requests.add("shouldExitGame");
		frame(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void manageSendsTheSignedInstallEventOncePerInstall() {
		Application app = RuntimeEnvironment.getApplication();
		// A fixed ANDROID_ID gives the install event a device hash to send.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "standin-device");
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, the install event is held back.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		start();
		assertTrue(eventUrls.isEmpty());
		// Unsent while offline, so it is sent at the next start, and then never again.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		start();
		start();
		// Three starts give one event: it is sent on the first start with a network, and never
		// again.
		assertEquals(1, eventUrls.size());
		assertTrue(eventUrls.get(0), eventUrls.get(0).matches(
				"https://t\\.manage\\.com/YOUR_MANAGE_INSTALL_EVENT_KEY\\?_uh=[0-9a-f]{40}&-md5_hex=[0-9a-f]+"));
	}

	@Test
	public void aCallersUserHashIsSentInPlaceOfTheDevicesHash() {
		// A direct call with a caller hash must put that hash in _uh in place of the device's.
		new ManageSDK(RuntimeEnvironment.getApplication(), "00").logInstallEvent("install", "caller-hash", null);
		assertTrue(eventUrls.get(0), eventUrls.get(0).startsWith("https://t.manage.com/install?_uh=caller-hash&"));
	}
}
