/*
 * Hosts the game's FTDView and connects it to ad, analytics, billing and OpenFeint score services,
 * with FTDLib carrying calls to and from the game code. Game commands arrive as short strings in
 * parseStringCmd, which routes them to leaderboard submission or achievement unlocking. Score
 * lists and achievement states flow back through FTDLib calls made from asynchronous callbacks.
 * Static fields hold the music player, the screen-unlock receiver and the fetched lists, and
 * curWorldId links the last submitted board to the next score query. isAmazonApp, set in onCreate,
 * picks the billing backend, the Tapjoy keys and whether Chartboost runs.
 */
package project.android.ftdjni;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.manage.sdk.ManageSDK;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.telrobex.iap.play.BillingService;
import com.telrobex.iap.play.ResponseHandler;
import com.tapjoy.TapjoyConnect;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FTDActivity extends Activity {

    static final String gameName = "Towers 'n Trolls";
    static final String gameKey = "YOUR_OPENFEINT_GAME_KEY";
    static final String gameSecret = "YOUR_OPENFEINT_GAME_SECRET";
    static final String gameID = "YOUR_OPENFEINT_GAME_ID";
    /**
     * Leaderboard used whenever the world is the campaign world, whatever the map.
     */
    static final int overallCampaignId = 1111647;
    /**
     * Base from which addAchievement derives each achievement id.
     */
    static final int achievementId = 1574602;
    /**
     * Kept as a string because 'c' commands substitute it for the two world digits before parsing;
     * as a number it selects the overall campaign board.
     */
    static final String campaignWorld = "666";
    /**
     * Time of the last screen unlock seen by the wake-up receiver.
     */
    public static Date unlockDate = null;
    /**
     * Static and created once in onPause, so every pause registers the same receiver object.
     */
    public static BroadcastReceiver wakeupReceiver = null;
    /**
     * Filled by initAchievements; list position doubles as the index passed to
     * FTDLib.hasAchievement.
     */
    public static List<Achievement> achievements = null;
    public static List<Leaderboard> leaderboards = null;
    /**
     * Board read by getLeaderboardScores; starts as the first world's id and changes with each
     * accepted submission.
     */
    static String curWorldId = "1100487";
    /**
     * Base board id per world index; each map adds map*10, so world 1 map 2 gives 1100617 + 20 =
     * 1100637.
     */
    static final int leaderboardWorldId[]={1100487,1100617,1100667,1100717,1100767,1100817,1100867,1126137};
	/**
	 * Static so the wake-up receiver can restart it; each use checks for null.
	 */
	public static MediaPlayer mp=null;
    /**
     * Set only when isAmazonApp is false.
     */
    public BillingService mBillingService;
	public FTDView mView;  
    /**
     * Created only on the Amazon billing path.
     */
    public Map<String, String> requestIds;
    public String currentUser;

	public boolean isAmazonApp;
	public boolean isTapJoyEnabled;

	public String TAG = "libftdjni";
    public boolean feintInited = false;
	public boolean activityInited = false;
	public FTDTapjoyEarnedPointsNotifier tapjoyCallBack = null;
	public ManageSDK manage = null;
	protected Chartboost chartBoost = null;
	/**
	 * Appears only in the resume error log.
	 */
	int timesResumed = 0;
	
    @Override
    protected void onCreate(Bundle icicle) {

		// Setup, including super.onCreate, runs only on the first onCreate call for this instance.
		if (activityInited == false) {
			activityInited = true;

			super.onCreate(icicle);

			Log.e(TAG,"On Create!");

			mView = new FTDView(getApplication(),this);
			setContentView(mView);

			// Both branches enable Tapjoy; only isAmazonApp differs.
			if (FTDLib.isAmazonApp()) {
				isAmazonApp=true;
				isTapJoyEnabled = true;
			} else {
				isAmazonApp=false;
                isTapJoyEnabled = true;
			}
            Log.e(TAG,"android.os.Build.MODEL: " + android.os.Build.MODEL);
			if (isTapJoyEnabled) {
				// initialize TapJoy
				if (isAmazonApp)  {
					TapjoyConnect.requestTapjoyConnect(this,
							"YOUR_TAPJOY_AMAZON_APP_ID",
							"YOUR_TAPJOY_AMAZON_SECRET_KEY");
				} else {
					TapjoyConnect.requestTapjoyConnect(this,
							"YOUR_TAPJOY_APP_ID",
							"YOUR_TAPJOY_SECRET_KEY");
				}
				// The points notifier is kept so onResume can poll points with it.
				TapjoyConnect.getTapjoyConnectInstance().initVideoAd(new FTDTapjoyVideoNotifier());
				tapjoyCallBack = new FTDTapjoyEarnedPointsNotifier();
			}
			
			//Flurry
			String flurryId = "YOUR_FLURRY_API_KEY";
			FlurryAgent.onStartSession(this, flurryId);

			//In App Billing
			if (isAmazonApp) {
				AmazonPurchaseObserver purchaseObserver = new AmazonPurchaseObserver(this);
				PurchasingManager.registerObserver(purchaseObserver);
				FTDLib.setPurchasingEnabled(true);
				requestIds = new HashMap<String, String>();
			} else {
				mBillingService = new BillingService(TAG,this, this, 1, new FTDBillingResponseHandler());
			}
			
			//Manage.com init
			String appKey = "00000000000000000000000000000000"; // placeholder: Manage's app key, in hex
			String installKey = "YOUR_MANAGE_INSTALL_EVENT_KEY";
			manage = new ManageSDK(this,appKey);
			// Logged on each creation that passes the guard above.
			manage.logInstallEvent(installKey);

			// OpenFeint
			try {
                initOpenFeint();
			} catch (Exception e) {
				Log.e(TAG,"Open Feint: Error Initializing: " + e.toString());
			}

			initChartBoost();
		}
    }

    private void initChartBoost() {
        // On Amazon both values stay null, so chartBoost stays null and every later Chartboost
        // call in this class is skipped.
        String ftdChartBoostId = null,ftdChartBoostSig = null;
        if (!isAmazonApp) {
            ftdChartBoostId = "YOUR_CHARTBOOST_APP_ID";
            ftdChartBoostSig = "YOUR_CHARTBOOST_APP_SIGNATURE";
        }
        if(ftdChartBoostId != null && ftdChartBoostSig != null) {
            chartBoost = Chartboost.sharedChartboost();
            chartBoost.onCreate( this, ftdChartBoostId, ftdChartBoostSig, null );
        }
        if(chartBoost != null){
            chartBoost.startSession();
            // An interstitial is requested as soon as the session starts.
            chartBoost.showInterstitial();
        }
    }

    @Override
	protected void onStart()
	{
		super.onStart();
		if(chartBoost!=null) {
            chartBoost.onStart(this);
        }
	}
	
	/* Forwards back-button releases to the native side; never consumes the event. */
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key releases count, so each back press is reported to FTDLib once.
		if (event.getAction()==KeyEvent.ACTION_UP) {
			switch(event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				FTDLib.backButtonPressed();
				break;
			}
		}
		return false;
	}


	public void initOpenFeint() {
		Map<String, Object> options = new HashMap<String, Object>();
		options.put("SettingCloudStorageCompressionStrategy", "CloudStorageCompressionStrategyDefault");

		// OpenFeint screens open in landscape.
		options.put("RequestedOrientation",ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					
		OpenFeintSettings settings = new OpenFeintSettings(gameName, gameKey, gameSecret, gameID, options);
		// Starts OpenFeint without a sign-in prompt, with no delegate callbacks overridden.
		OpenFeint.initializeWithoutLoggingIn(this, settings, new OpenFeintDelegate() {
		});

		Leaderboard.list(new Leaderboard.ListCB() { //we query the leaderboards to get the IDs.
            @Override
            public void onSuccess(List<Leaderboard> _leaderboards) {
            	// Arrives asynchronously, so this field is null until the query returns.
            	leaderboards = _leaderboards;            	
            }
        });
	}
	
    public void initAchievements(){
    	// Asynchronous: an empty list clears local achievements, and otherwise each unlocked entry
    	// is reported by its list position.
    	Achievement.list(new Achievement.ListCB() {
			public void onSuccess(List<Achievement> _achievements) {

				achievements = _achievements;

				if (achievements.size()==0) { // none reported, clear the local achievements.
					FTDLib.clearAchievements();
				}

				for (int i=0;i<achievements.size();i++) {
					if (achievements.get(i).isUnlocked) {
						FTDLib.hasAchievement(i);
					}
				}

			}
    	});
    }

	public void addAchievement(int achievementIdx) {
		// The id falls by 10 as the index rises: index 0 gives 1574602 + 210 = 1574812, index 21
		// gives 1574602.
		Achievement self = new Achievement(String.valueOf(achievementId+((21-achievementIdx)*10)));

		self.unlock(new Achievement.UnlockCB() {
			@Override
			public void onFailure(String exceptionMessage) {
				// Failure shows a short toast and sets RESULT_CANCELED; success sets RESULT_OK.
				Toast.makeText(FTDActivity.this, 
					"Error (" + exceptionMessage + ") unlocking achievement.", Toast.LENGTH_SHORT)
					.show();
				FTDActivity.this.setResult(Activity.RESULT_CANCELED);

			}

			@Override
			public void onSuccess(boolean newlyUnlocked) {
				FTDActivity.this.setResult(Activity.RESULT_OK);
			}
		});
	}

	public void addLeaderboardScore(int world,int map, int scoreValue) {
		// Submit score to leaderboard
		// Accepts world indices below leaderboardWorldId.length (8) or the campaign world 666. Any
		// other world is silently ignored.
		if (world<leaderboardWorldId.length || world==Integer.parseInt(campaignWorld)) {
			int leaderboardId=0;
			// Checked first because 666 must map to the campaign board: world 666 gives 1111647,
			// while world 2 map 3 gives 1100667 + 30 = 1100697.
			if (world==Integer.parseInt(campaignWorld)) {
				leaderboardId=overallCampaignId;
			} else {
				leaderboardId=leaderboardWorldId[world]+(map*10);
			}
			Score s = new Score(scoreValue, null);
			Leaderboard l = new Leaderboard(String.valueOf(leaderboardId));
			s.submitTo(l, new Score.SubmitToCB() {
				
				@Override
				public void onSuccess(boolean newHighScore) {
					FTDActivity.this.setResult(Activity.RESULT_OK);
				}
				
				@Override
				public void onFailure(String exceptionMessage) {
					Toast.makeText(FTDActivity.this, 
						"Error (" + exceptionMessage + ") posting score.", Toast.LENGTH_SHORT)
						.show();
					FTDActivity.this.setResult(Activity.RESULT_CANCELED);
				}
			});
			// Updated as soon as the submit is issued, not on success, so the next
			// getLeaderboardScores reads this board whatever the outcome.
			curWorldId = String.valueOf(leaderboardId);
		}
	}


	
	public void getLeaderboardScores(boolean friendsOnly) {
		// Queries the board from the last accepted submission, or the first world's board if none.
		Leaderboard l = new Leaderboard(curWorldId);
		if (friendsOnly) {
			l.getFriendScores(new Leaderboard.GetScoresCB() {
				@Override
				public void onSuccess(List<Score> scorelist) {
					for (int i=0;i<scorelist.size();i++) {
						// The last argument marks rows whose user name matches the signed-in
						// OpenFeint user's name.
						FTDLib.addLeaderboardResult(scorelist.get(i).user.name,String.valueOf(scorelist.get(i).score),scorelist.get(i).rank,TextUtils.equals(OpenFeint.getCurrentUser().name,scorelist.get(i).user.name));
					}
					// Called after all rows are added, telling FTDLib the list is complete.
					FTDLib.resultsAreReady();
				}
			});
		} else {
			l.getScores(new Leaderboard.GetScoresCB() {
				@Override
				public void onSuccess(List<Score> scorelist) {
					for (int i=0;i<scorelist.size();i++) {
						FTDLib.addLeaderboardResult(scorelist.get(i).user.name,String.valueOf(scorelist.get(i).score),scorelist.get(i).rank,TextUtils.equals(OpenFeint.getCurrentUser().name,scorelist.get(i).user.name));
					}
					FTDLib.resultsAreReady();
				}
			});
		}
	}


	public void parseStringCmd(String s) {
		String world,map,score;

		// The first character is the command: for 'l' and 'c', characters 1–2 are the world, 3–4
		// the map and the rest the score, so "l0312500" gives world 3, map 12, score 500, board
		// 1100717 + 120 = 1100837. Other first characters are ignored. An empty string throws at
		// charAt(0), a short one throws in substring, and non-digits throw NumberFormatException.
		if (s.charAt(0)=='l' || s.charAt(0)=='c') {
			world = s.substring(1,3);
			map = s.substring(3,5);
			score = s.substring(5);
			
			if (s.charAt(0)=='c') {
				// Replaced before parsing, so the world digits of a 'c' command are never read.
				world=campaignWorld;
			}

			int iworld=Integer.parseInt(world);
			int imap=Integer.parseInt(map);
			int iscore = Integer.parseInt(score);
			
			addLeaderboardScore(iworld,imap,iscore);
		} else if (s.charAt(0)=='a') {
			// 'a' is followed by the decimal achievement index.
			String idx = s.substring(1);
			addAchievement(Integer.parseInt(idx));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		Log.e(TAG,"On Pause");

		try {
			if (mp != null) {
				// Muted before pausing; failures are logged so the rest of pause still runs.
				mp.setVolume(0F,0F);
				mp.pause();
			}
		} catch (Exception e) {
			Log.e(TAG, "On Pause: " + e.toString());
		}
		
		if (FTDActivity.wakeupReceiver==null) {
			// resume the music once the user unlocks the screen
			FTDActivity.wakeupReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) { 
				    // Restarts music, records the unlock time and unregisters itself, so it fires
				    // once per registration.
				    if(intent.getAction().equals("android.intent.action.USER_PRESENT")) {
				    	if (mp != null) {
				    		mp.start();
				    	}
				    	FTDActivity.unlockDate = new Date();
						try {
					    	context.unregisterReceiver(this);
						} catch (Exception e) {
							Log.e(TAG,"Wake-up error unregistering receiver: " + e.toString());
						}
				    }
				}
		     };
		}
		// Registered on the application context so it can outlive this activity.
		getApplication().registerReceiver(FTDActivity.wakeupReceiver,new IntentFilter("android.intent.action.USER_PRESENT"));

		mView.onPause();
		// The pause menu is turned on at every pause.
		FTDLib.turnOnPauseMenu();

	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.e(TAG,"On Resume");
		
		if (isAmazonApp) {
			// Amazon's user id is requested again on every resume.
			PurchasingManager.initiateGetUserIdRequest();
		}

		try {
			FTDLib.getSongVolume();
			KeyguardManager kgMgr = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
	        boolean showing = kgMgr.inKeyguardRestrictedInputMode();
	        // Restarts music only when the keyguard is not showing; otherwise the wake-up receiver
	        // restarts it after unlock.
	        if (!showing && mp != null) {
	        	mp.setVolume(0F,0F);
	        	mp.start();
	        }
		} catch (Exception e) {
			Log.e(TAG, "On Resume ("+timesResumed+")" + e.toString());
		}


		if (isTapJoyEnabled) {
			if (tapjoyCallBack!=null) {
				// Tapjoy points are polled on every resume through the notifier made in onCreate.
				TapjoyConnect.getTapjoyConnectInstance().getTapPoints(tapjoyCallBack);
			}
		}


		// A fresh view replaces the old one on every resume, the first resume included, before the
		// GL context is restored.
		mView = new FTDView(getApplication(),this);
		setContentView(mView);
		
		FTDLib.restoreGLContext();
	}

	protected void onStop() {
		super.onStop();
		// Ends the Flurry session started in onCreate.
		FlurryAgent.onEndSession(this);
		if(chartBoost!=null){
			chartBoost.onStop(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Wrapped in try because the receiver unregisters itself after an unlock, and
			// unregistering one that is not registered throws.
			getApplication().unregisterReceiver(FTDActivity.wakeupReceiver);
		} catch (Exception e) {
			Log.e(TAG, "On Destroy: " + e.toString());
		}
	}

	@Override
	public void onBackPressed() {
        // Chartboost gets first chance to consume the press; default handling runs only when it is
        // absent or declines.
        if(chartBoost==null || !chartBoost.onBackPressed())
    		super.onBackPressed();
	}


    String getCurrentUser() {
        return currentUser;
    }

    void setCurrentUser(String currentUser) {
        this.currentUser = currentUser;
    }
    
    /**
     * Relays Play billing results to FTDLib as status codes: 0 success, 1 cancelled, 4 failed.
     */
    class FTDBillingResponseHandler extends ResponseHandler {
    	/*
    	 * Override any methods that will perform additional logic. Otherwise
    	 * it will simply call the empty method in ResponseHandler
    	 */
    	
        /**
         * Purchasing is supported.
         */
        public void onInAppPurchasesSupported(boolean supported) {
        	FTDLib.setPurchasingEnabled(supported);
        }

        /**
         * User cancelled the purchase.
         */
        public void onPurchaseCancelled(String itemId) {
    		FTDLib.reportPurchaseResult( itemId, 1 /*cancelled*/ );
        }

        /**
         * Transaction failure.
         */
        public void onPurchaseFailure(String itemId) {
    		FTDLib.reportPurchaseResult( itemId, 4 /*failed*/ );
        }

        /**
         * Purchase success.
         */
        public void onPurchaseSuccess(String itemId) {

            // Revenue is logged to Manage only when FTDLib reports an outstanding order, and the
            // result is reported either way.
            if ( FTDLib.outstandingOrderExists() ) {
                // The product price, turned into a string, is sent as the sale amount.
                String rev = String.valueOf(FTDLib.getProductPrice(itemId));
                HashMap<String, String> eventParams = new HashMap<String, String>();

                // Add the sale amount to the event
                eventParams.put("_rev", rev);

                // Log the event and sale
                String saleEventKey = "YOUR_MANAGE_SALE_EVENT_KEY";
                manage.logEvent(saleEventKey, eventParams);
                
            }
            
        	Log.e(TAG,"\nIn-App Purchase success: " + itemId);
            FTDLib.reportPurchaseResult( itemId, 0 /*success*/ );
        }

    }

}
