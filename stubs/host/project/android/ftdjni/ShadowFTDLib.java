/*
 * Each yes or string that a test sets is handed out only once, because ask and give remove it, and
 * a string that was never set comes back as "" rather than null; playNewSong only checks that a
 * song is pending and does not take it. Flurry events are read in order: makeFlurryEventCopy looks
 * at the head of the queue without removing it and returns 1, or 0 when the queue is empty; the
 * getters then read that copy, with key i at 1 + 2i and value i at 2 + 2i; popFlurryEvent then
 * drops the event.
 */
package project.android.ftdjni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the native engine 'ftd': a Robolectric shadow of FTDLib's natives. It records each call that
 * Java makes as "name arg arg ..." in calls, and answers the engine's questions from the state below, which a
 * run or a test sets. By default it asks for nothing. Robolectric keeps its static state between tests: reset().
 */
@Implements(FTDLib.class)
public class ShadowFTDLib {
	public static final List<String> calls = new ArrayList<>();
	/** Questions that the engine answers yes to, once each, such as "shouldExitGame". */
	public static final Set<String> requests = new HashSet<>();
	/** Strings that the engine hands out once each, by the question that asks for them, such as "getLaunchURL". */
	public static final Map<String, String> strings = new HashMap<>();
	public static final Map<String, Double> prices = new HashMap<>();
	/** Flurry events that the engine queued: a name, then key, value pairs. */
	public static final LinkedList<String[]> flurryEvents = new LinkedList<>();
	public static boolean amazon, outstandingOrder;
	public static float songVolume = 1f;
	private static String[] flurryCopy;

	public static void reset() {
		calls.clear();
		requests.clear();
		strings.clear();
		prices.clear();
		flurryEvents.clear();
		amazon = outstandingOrder = false;
		songVolume = 1f;
	}

	private static void record(Object... call) {
		StringBuilder line = new StringBuilder();
		for (Object part : call) {
			line.append(line.length() == 0 ? "" : " ").append(part);
		}
		calls.add(line.toString());
	}

	private static boolean ask(String question) {
		return requests.remove(question);
	}

	private static String give(String question) {
		String answer = strings.remove(question);
		return answer == null ? "" : answer;
	}

	@Implementation
	protected static void init(Object context, String expansionPath, String filename, int width, int height, float density, String countryCode) {
		record("init", expansionPath, filename, width, height, density, countryCode);
	}

	@Implementation
	protected static void step() { record("step"); }

	@Implementation
	protected static void touchBegan(int tid, float x, float y) { record("touchBegan", tid, x, y); }

	@Implementation
	protected static void touchMoved(int tid, float x, float y) { record("touchMoved", tid, x, y); }

	@Implementation
	protected static void touchEnded(int tid, float x, float y) { record("touchEnded", tid, x, y); }

	@Implementation
	protected static void touchCancelled(int tid, float x, float y) { record("touchCancelled", tid, x, y); }

	@Implementation
	protected static void backButtonPressed() { record("backButtonPressed"); }

	@Implementation
	protected static boolean shouldExitGame() { return ask("shouldExitGame"); }

	@Implementation
	protected static boolean shouldShowOfferWall() { return ask("shouldShowOfferWall"); }

	@Implementation
	protected static void restoreGLContext() { record("restoreGLContext"); }

	@Implementation
	protected static void setDeviceStrings(String devType, String andVerString, String locale) {
		record("setDeviceStrings", devType, andVerString, locale);
	}

	@Implementation
	protected static String getNewSong() { return give("getNewSong"); }

	@Implementation
	protected static boolean playNewSong() { return strings.containsKey("getNewSong"); }

	@Implementation
	protected static boolean stopPlayingSong() { return ask("stopPlayingSong"); }

	@Implementation
	protected static float getSongVolume() { return songVolume; }

	@Implementation
	protected static void addLeaderboardResult(String playerName, String score, int rank, boolean isCurrentPlayer) {
		record("addLeaderboardResult", playerName, score, rank, isCurrentPlayer);
	}

	@Implementation
	protected static boolean shouldShowLeaderboards() { return ask("shouldShowLeaderboards"); }

	@Implementation
	protected static boolean shouldGetLeaderboardResults() { return ask("shouldGetLeaderboardResults"); }

	@Implementation
	protected static boolean shouldGetLeaderboardFriendResults() { return ask("shouldGetLeaderboardFriendResults"); }

	@Implementation
	protected static void hasAchievement(int achieveVal) { record("hasAchievement", achieveVal); }

	@Implementation
	protected static boolean shouldShowAchievements() { return ask("shouldShowAchievements"); }

	@Implementation
	protected static boolean shouldGetAchievements() { return ask("shouldGetAchievements"); }

	@Implementation
	protected static void clearAchievements() { record("clearAchievements"); }

	@Implementation
	protected static void resultsAreReady() { record("resultsAreReady"); }

	@Implementation
	protected static boolean outstandingOrderExists() { return outstandingOrder; }

	@Implementation
	protected static String getProductIdToPurchase() { return give("getProductIdToPurchase"); }

	@Implementation
	protected static double getProductPrice(String productId) { return prices.getOrDefault(productId, 0d); }

	@Implementation
	protected static void reportPurchaseResult(String productId, int state) { record("reportPurchaseResult", productId, state); }

	@Implementation
	protected static boolean shouldRestorePurchases() { return ask("shouldRestorePurchases"); }

	@Implementation
	protected static void setPurchasingEnabled(boolean enable) { record("setPurchasingEnabled", enable); }

	@Implementation
	protected static String getLaunchURL() { return give("getLaunchURL"); }

	@Implementation
	protected static String getOpenFeintCmd() { return give("getOpenFeintCmd"); }

	@Implementation
	protected static boolean isAmazonApp() { return amazon; }

	@Implementation
	protected static void addGems(int g) { record("addGems", g); }

	@Implementation
	protected static void turnOnPauseMenu() { record("turnOnPauseMenu"); }

	@Implementation
	protected static void reportMarketException(String exMsg) { record("reportMarketException", exMsg); }

	@Implementation
	protected static String getFlurryEventKey(int index) { return flurryCopy[1 + 2 * index]; }

	@Implementation
	protected static String getFlurryEventValue(int index) { return flurryCopy[2 + 2 * index]; }

	@Implementation
	protected static String getFlurryEventName() { return flurryCopy[0]; }

	@Implementation
	protected static int getFlurryEventNumValues() { return (flurryCopy.length - 1) / 2; }

	@Implementation
	protected static int makeFlurryEventCopy() {
		flurryCopy = flurryEvents.peek();
		return flurryCopy == null ? 0 : 1;
	}

	@Implementation
	protected static void popFlurryEvent() { flurryEvents.poll(); }
}
