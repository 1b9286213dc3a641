package project.android.ftdjni;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.StandInMarket;
import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.openfeint.api.OpenFeint;
import com.tapjoy.TapjoyConnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import project.android.ftdgold.FTDActivityGold;

/**
 * Stands in for Android launching the app; it is not a test. With the stand-in market installed, it starts
 * FTDActivityGold as a user does, draws frames as the GL thread would, pauses, resumes and stops it, and prints
 * the app's log and what the engine stand-in was handed.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		ShadowLog.stream = System.out;
		StandInMarket.install(RuntimeEnvironment.getApplication());
		ActivityController<FTDActivityGold> controller = Robolectric.buildActivity(FTDActivityGold.class).setup();
		FTDActivity activity = controller.get();
		System.out.println("Set up: TapJoy " + (TapjoyConnect.getTapjoyConnectInstance() != null)
				+ ", Flurry sessions " + FlurryAgent.openSessions + ", Play billing " + (activity.mBillingService != null)
				+ ", OpenFeint player " + OpenFeint.getCurrentUser().name
				+ ", Chartboost session " + Chartboost.sharedChartboost().sessionStarted);
		drawFrames(activity);
		controller.pause().resume();
		drawFrames(controller.get());
		controller.pause().stop().destroy();
		System.out.println("The engine stand-in was handed: " + ShadowFTDLib.calls);
	}

	private static void drawFrames(FTDActivity activity) {
		// These run on the test thread with null GL objects and a fixed 800 by 480 size; on a
		// device the GL thread makes these calls and passes its own objects and the surface's real
		// size.
		activity.mView.onSurfaceCreated(null, null);
		activity.mView.onSurfaceChanged(null, 800, 480);
		for (int i = 0; i < 3; i++) {
			activity.mView.onDrawFrame(null);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
