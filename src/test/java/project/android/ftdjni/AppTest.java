/*
 * Base class for the Robolectric tests. Before each test it clears the static state of the engine
 * shadow, the activity and the library test classes, and makes AsyncTasks run inline. It also
 * routes network lookups to a ProxySelector that records each URL and fails, and binds a fresh
 * StandInMarket. Tests start FTDActivityGold through its full lifecycle with start(), drive the
 * engine with frame(), and read the recorded engine calls with calls().
 */
package project.android.ftdjni;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.StandInMarket;
import com.flurry.android.FlurryAgent;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.tapjoy.TapjoyConnect;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import project.android.ftdgold.FTDActivityGold;

/** Starts the app as its launcher does, with the stand-ins' state (kept across tests by Robolectric) reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/** The Manage URLs that the app asked for; each is refused before it leaves the machine. */
	final List<String> eventUrls = new ArrayList<>();
	StandInMarket market;

	@Before
	public void resetState() {
		ShadowFTDLib.reset();
		FTDActivity.mp = null;
		FTDActivity.wakeupReceiver = null;
		FTDActivity.curWorldId = "1100487";
		Leaderboard.boards.clear();
		Achievement.gameAchievementIds.clear();
		Achievement.unlockedIds.clear();
		FlurryAgent.events.clear();
		// Reset only when an instance exists, because getTapjoyConnectInstance may return null.
		if (TapjoyConnect.getTapjoyConnectInstance() != null) {
			TapjoyConnect.getTapjoyConnectInstance().points = 0;
			TapjoyConnect.getTapjoyConnectInstance().offersShown = false;
		}
		PurchasingManager.pays = false;
		PurchasingManager.receiptSkus.clear();
		// Running AsyncTasks on the calling thread finishes their work before the call that
		// started them returns, so the asserts need no waiting.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Throwing from select fails each connection after its URL is recorded. This is how the
		// tests read the Manage event URLs without a network.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				eventUrls.add(uri.toString());
				throw new IllegalStateException("no network in tests");
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {}
		});
		// Each test gets a new market, with pays false and no stored purchases.
		market = StandInMarket.install(RuntimeEnvironment.getApplication());
	}

	static FTDActivity start() {
		return Robolectric.buildActivity(FTDActivityGold.class).setup().get();
	}

	/** One frame as the GL thread draws it, then what it handed the main thread. */
	static void frame(FTDActivity activity) {
		// onDrawFrame does not use its GL10, so null is passed. Idling the main looper then runs
		// the view's queued run() and any broadcasts it caused.
		activity.mView.onDrawFrame(null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> calls() {
		return ShadowFTDLib.calls;
	}
}
