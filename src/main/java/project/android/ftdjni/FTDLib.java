/*
 * Declares the Java-side entry points into the native "ftd" library as static native methods, so
 * callers use them without creating an instance. The static initializer loads the library the
 * first time the class is initialized, before any of these methods can run. Most methods take or
 * return only primitives and strings. Within these files, the Tapjoy spend notifier is the one
 * caller shown, crediting gems through addGems.
 */
package project.android.ftdjni;

public class FTDLib {
    // native methods implemented by the 'ftd' native library, which is packaged with this application.
    public static native void init(Object context, String expansionPath, String filename, int width, int height, float density, String countryCode);
    public static native void step();
    public static native void touchBegan(int tid, float x, float y);
    public static native void touchMoved(int tid, float x, float y);
    public static native void touchEnded(int tid, float x, float y);
    public static native void touchCancelled(int tid, float x, float y);
	public static native void backButtonPressed();	
    public static native boolean shouldExitGame();
    public static native boolean shouldShowOfferWall();
	public static native void restoreGLContext();

	public static native void setDeviceStrings(String devType, String andVerString, String locale);

	public static native boolean doesUserWantFeint();
	public static native void userDoesWantFeint(boolean userDoesWantFeint);

	public static native String getNewSong();
	public static native boolean playNewSong();
	public static native boolean stopPlayingSong();
	public static native float getSongVolume();
	
	public static native void addLeaderboardResult(String playerName, String score, int rank, boolean isCurrentPlayer);
	public static native boolean shouldShowLeaderboards();
	public static native boolean shouldGetLeaderboardResults();
	public static native boolean shouldGetLeaderboardFriendResults();
	
	public static native void hasAchievement(int achieveVal);
	public static native boolean shouldShowAchievements();
	public static native boolean shouldGetAchievements();
	public static native void clearAchievements();
	
	public static native void resultsAreReady();
	
	public static native boolean openFeintConnected();
	
	public static native boolean outstandingOrderExists();
	public static native String getProductIdToPurchase();
	public static native double getProductPrice(String productId);
	public static native void reportPurchaseResult(String productId, int state);
	public static native boolean shouldRestorePurchases();
	public static native void setPurchasingEnabled(boolean enable);
	
	public static native String getLaunchURL();
	public static native String getOpenFeintCmd();
	
	public static native boolean isAmazonApp();
	public static native boolean isGoldApp();

	/**
	 * Receives the point count that the earned-points notifier asked Tapjoy to spend, once that
	 * spend is confirmed; for example, 5 earned points lead to a spend of 5 and then addGems(5).
	 */
	public static native void addGems(int g);
	public static native void turnOnPauseMenu();

	public static native void setApkDownloadPct(float pct);

	public static native void reportMarketException(String exMsg);
	
	public static native String getFlurryEventKey(int index);
	public static native String getFlurryEventValue(int index);
	public static native String getFlurryEventName();
	public static native int getFlurryEventNumValues();
	public static native int makeFlurryEventCopy();
	public static native void popFlurryEvent();
	
	static {
        // The name maps to the platform library file, libftd.so on Android; if it cannot be
        // loaded, class initialization throws UnsatisfiedLinkError and later uses of this class
        // fail as well. A native method with no matching native symbol throws UnsatisfiedLinkError
        // only when that method is called.
        System.loadLibrary("ftd");
    }
}
