/*
 * Bridges the GL thread, where the engine runs, and the UI thread, where Android and the game
 * libraries must be called. The renderer callbacks call FTDLib.init on each size change and
 * FTDLib.step on each frame. After each frame the view queues itself for the UI thread, where
 * run() polls what the engine wants done and does it. The music player sits in the static
 * FTDActivity.mp, which this view and the activity share.
 */
package project.android.ftdjni;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.flurry.android.FlurryAgent;
import com.openfeint.api.ui.Dashboard;
import com.tapjoy.TapjoyConnect;

import java.util.HashMap;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's view. The engine starts once the surface has a size and steps every frame on the GL
 * thread; after each frame, what the engine asked of Java is carried out on the UI thread (run).
 */
public class FTDView extends GLSurfaceView implements GLSurfaceView.Renderer, Runnable {

	FTDActivity activity;

	public FTDView(Context context, FTDActivity activity) {
		super(context);
		this.activity = activity;
		// setRenderer starts the GL thread that calls onSurfaceChanged and onDrawFrame.
		// GLSurfaceView needs it called exactly once, before the view is attached.
		setRenderer(this);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	/**
	 * This runs again on every size change, so init is called again with the new size. For
	 * example, with an 800 by 480 surface, density 1.0 and a US locale, init receives 800, 480,
	 * 1.0 and US.
	 */
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Locale locale = Locale.getDefault();
		String expansionPath = Environment.getExternalStorageDirectory() + "/Android/obb/" + activity.getPackageName();
		FTDLib.init(activity, expansionPath, activity.getPackageResourcePath(),
				width, height, getResources().getDisplayMetrics().density, locale.getCountry());
		FTDLib.setDeviceStrings(Build.MODEL, Build.VERSION.RELEASE, locale.toString());
	}

	public void onDrawFrame(GL10 gl) {
		FTDLib.step();
		// The UI work is posted after step so that it sees what this frame's step asked for.
		// runOnUiThread queues it because the GL thread is not the UI thread.
		activity.runOnUiThread(this);
	}

	/* Each pointer goes to the engine under its own id. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// getActionMasked drops the pointer index, and getActionIndex gives it back. MOVE and
		// CANCEL concern every pointer in the event. DOWN, UP and their POINTER_ forms concern
		// only the pointer at the action index.
		int action = event.getActionMasked();
		for (int i = 0; i < event.getPointerCount(); i++) {
			int tid = event.getPointerId(i);
			float x = event.getX(i), y = event.getY(i);
			if (action == MotionEvent.ACTION_MOVE) {
				FTDLib.touchMoved(tid, x, y);
			} else if (action == MotionEvent.ACTION_CANCEL) {
				FTDLib.touchCancelled(tid, x, y);
			} else if (i == event.getActionIndex()) {
				if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
					FTDLib.touchBegan(tid, x, y);
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
					FTDLib.touchEnded(tid, x, y);
				}
			}
		}
		// Consuming every event keeps the rest of the gesture coming to this view, since a DOWN
		// left unconsumed stops later events.
		return true;
	}

	public void run() {
		// Exit is checked first and returns at once, so nothing else asked for in the same frame
		// is done once the activity is finishing.
		if (FTDLib.shouldExitGame()) {
			activity.finish();
			return;
		}

		// Music: a new song replaces the one before and loops.
		if (FTDLib.playNewSong()) {
			// The old player is released before the new one is made. MediaPlayer.create returns
			// null when the song cannot be opened, and then no music plays.
			stopSong();
			FTDActivity.mp = MediaPlayer.create(activity, Uri.parse(FTDLib.getNewSong()));
			if (FTDActivity.mp != null) {
				FTDActivity.mp.setLooping(true);
				FTDActivity.mp.start();
			}
		}
		// Stop is checked after start, so a stop asked for in the same frame as a new song
		// releases that song at once.
		if (FTDLib.stopPlayingSong()) {
			stopSong();
		}
		if (FTDActivity.mp != null) {
			// The volume is set on every run while a player exists, so a volume change from the
			// engine applies within one frame.
			float volume = FTDLib.getSongVolume();
			FTDActivity.mp.setVolume(volume, volume);
		}

		// OpenFeint
		String cmd = FTDLib.getOpenFeintCmd();
		if (!TextUtils.isEmpty(cmd)) {
			activity.parseStringCmd(cmd);
		}
		if (FTDLib.shouldGetLeaderboardResults()) {
			activity.getLeaderboardScores(false);
		}
		if (FTDLib.shouldGetLeaderboardFriendResults()) {
			activity.getLeaderboardScores(true);
		}
		if (FTDLib.shouldGetAchievements()) {
			activity.initAchievements();
		}
		if (FTDLib.shouldShowLeaderboards()) {
			Dashboard.openLeaderboards();
		}
		if (FTDLib.shouldShowAchievements()) {
			Dashboard.openAchievements();
		}

		// Because of the short-circuit, the engine is not asked about the offer wall at all while
		// Tapjoy is disabled.
		if (activity.isTapJoyEnabled && FTDLib.shouldShowOfferWall()) {
			TapjoyConnect.getTapjoyConnectInstance().showOffers();
		}

		// Flurry events queued by the engine, oldest first.
		while (FTDLib.makeFlurryEventCopy() != 0) {
			HashMap<String, String> params = new HashMap<String, String>();
			for (int i = 0; i < FTDLib.getFlurryEventNumValues(); i++) {
				params.put(FTDLib.getFlurryEventKey(i), FTDLib.getFlurryEventValue(i));
			}
			FlurryAgent.logEvent(FTDLib.getFlurryEventName(), params);
			FTDLib.popFlurryEvent();
		}

		String url = FTDLib.getLaunchURL();
		if (!TextUtils.isEmpty(url)) {
			try {
				// The URL opens in whatever app handles its scheme. When none does,
				// ActivityNotFoundException is thrown and its message goes to the engine instead
				// of ending the UI thread.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
				FTDLib.reportMarketException(e.getMessage());
			}
		}

		// Purchases go through the store that onCreate set up.
		String productId = FTDLib.getProductIdToPurchase();
		if (!TextUtils.isEmpty(productId)) {
			if (activity.isAmazonApp) {
				// The Amazon request id is stored with the product, so AmazonPurchaseObserver can
				// name the product when the reply comes.
				activity.requestIds.put(PurchasingManager.initiatePurchaseRequest(productId), productId);
			} else {
				activity.mBillingService.requestInAppPurchase(productId);
			}
		}
		if (FTDLib.shouldRestorePurchases()) {
			if (activity.isAmazonApp) {
				// Offset.BEGINNING asks for every receipt from the first, and
				// AmazonPurchaseObserver reports each one.
				PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
			} else {
				activity.mBillingService.restoreManagedPurchases();
			}
		}
	}

	private void stopSong() {
		// Clearing mp after release keeps a released player out of the shared field. The null
		// check lets stopSong run when nothing is playing.
		if (FTDActivity.mp != null) {
			FTDActivity.mp.release();
			FTDActivity.mp = null;
		}
	}
}
