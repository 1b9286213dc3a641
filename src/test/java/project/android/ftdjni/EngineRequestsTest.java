/*
 * Checks that each request the engine makes during a frame is carried out on the UI thread. The
 * requests cover music, OpenFeint commands, leaderboards, achievements and dashboard pages, the
 * Tapjoy offer wall and points, Flurry events and launch URLs. A test sets the shadow's one-time
 * answers in requests or strings, draws a frame, then reads the recorded engine calls or the state
 * of the library test classes.
 */
package project.android.ftdjni;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.flurry.android.FlurryAgent;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.ui.Dashboard;
import com.tapjoy.TapjoyConnect;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import project.android.ftdgold.FTDActivityGold;

public class EngineRequestsTest extends AppTest {
	static final String SONG = "music/theme.ogg";

	static void requestSong(FTDActivity activity) {
		// Registering the song with ShadowMediaPlayer lets MediaPlayer.create prepare it: 60000 is
		// its duration in milliseconds and 0 its preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(SONG)), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowFTDLib.strings.put("getNewSong", SONG);
		frame(activity);
	}

	static void command(FTDActivity activity, String cmd) {
		ShadowFTDLib.strings.put("getOpenFeintCmd", cmd);
		frame(activity);
	}

	static List<String> lastCalls(int count) {
		// Returns the last count recorded calls, for example the two that end a leaderboard fetch.
		return calls().subList(calls().size() - count, calls().size());
	}

	@Test
	public void aRequestedSongLoopsAtTheEnginesVolumeUntilStopped() {
		FTDActivity activity = start();
		ShadowFTDLib.songVolume = 0.5f;
		requestSong(activity);
		ShadowMediaPlayer player = shadowOf(FTDActivity.mp);
		assertEquals(State.STARTED, player.getState());
		assertTrue(FTDActivity.mp.isLooping());
		assertEquals(0.5f, player.getLeftVolume(), 0f);
		// The stop comes in a later frame than the song, so run() releases the player, which ends
		// in state END, and clears mp.
		ShadowFTDLib.requests.add("stopPlayingSong");
		frame(activity);
		assertNull(FTDActivity.mp);
		assertEquals(State.END, player.getState());
	}

	@Test
	public void aScoreCommandReachesItsBoardAndComesBackRankedAsThePlayers() {
		FTDActivity activity = start();
		// The test expects l0203150 to post a score of 150 to board 1100697. The same row, ranked
		// 1 and marked as the current player's, followed by resultsAreReady, must come back for
		// both the global and the friends fetch.
		command(activity, "l0203150");
		assertEquals(150, Leaderboard.boards.get("1100697").get(0).score);
		List<String> row = Arrays.asList("addLeaderboardResult Player 150 1 true", "resultsAreReady");
		ShadowFTDLib.requests.add("shouldGetLeaderboardResults");
		frame(activity);
		assertEquals(row, lastCalls(2));
		ShadowFTDLib.requests.add("shouldGetLeaderboardFriendResults");
		frame(activity);
		assertEquals(row, lastCalls(2));
	}

	@Test
	public void campaignScoresGoToTheCampaignBoardAndWorldsPastTheBoardsNowhere() {
		FTDActivity activity = start();
		command(activity, "c0001200");
		assertEquals(200, Leaderboard.boards.get("1111647").get(0).score);
		// After c0001200 gives 200 on board 1111647, neither l0900100 nor the empty command may
		// create another board.
		command(activity, "l0900100");
		// run() skips an empty command because of TextUtils.isEmpty, so this frame must leave the
		// boards unchanged.
		command(activity, "");
		assertEquals(Collections.singleton("1111647"), Leaderboard.boards.keySet());
	}

	@Test
	public void anUnlockedAchievementIsReportedAtItsIndex() {
		FTDActivity activity = start();
		// With no game achievements loaded, a fetch only clears the engine's list.
		ShadowFTDLib.requests.add("shouldGetAchievements");
		frame(activity);
		assertEquals("clearAchievements", lastCalls(1).get(0));
		// The ids fall from 1574812 in steps of 10. Index 3 is 1574812 - 30 = 1574782. Index 22
		// would be 1574812 - 220 = 1574592, one past the last of the 22 entries (0 to 21).
		for (int i = 0; i < 22; i++) {
			Achievement.gameAchievementIds.add(String.valueOf(1574812 - 10 * i));
		}
		command(activity, "a3");
		assertEquals(Collections.singleton("1574782"), Achievement.unlockedIds);
		ShadowFTDLib.requests.add("shouldGetAchievements");
		frame(activity);
		assertEquals("hasAchievement 3", lastCalls(1).get(0));
		command(activity, "a22");
		// The unknown id is named in a toast.
		assertEquals("Error (unknown achievement 1574592) unlocking achievement.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theEngineOpensOpenFeintsDashboardPages() {
		FTDActivity activity = start();
		ShadowFTDLib.requests.add("shouldShowLeaderboards");
		frame(activity);
		assertEquals("leaderboards", Dashboard.openedPage);
		ShadowFTDLib.requests.add("shouldShowAchievements");
		frame(activity);
		assertEquals("achievements", Dashboard.openedPage);
	}

	@Test
	public void tapjoyPointsFromTheOfferWallBecomeGemsOnResumeAndAreSpent() {
		// Built through its controller so that the same activity can be paused and resumed.
		ActivityController<FTDActivityGold> controller = Robolectric.buildActivity(FTDActivityGold.class).setup();
		ShadowFTDLib.requests.add("shouldShowOfferWall");
		frame(controller.get());
		TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
		assertTrue(tapjoy.offersShown);
		// Showing the offer wall adds no gems by itself.
		assertFalse(calls().contains("addGems 0"));
		tapjoy.awardTapPoints(30);
		// The points become gems on resume: 30 points give addGems 30, and the balance is spent
		// back to 0.
		controller.pause().resume();
		assertTrue(calls().contains("addGems 30"));
		assertEquals(0, tapjoy.points);
		// A stale update with the already spent total: its spend fails, so no gems are added again.
		controller.get().tapjoyCallBack.getUpdatePoints("gems", 30);
		assertEquals(1, Collections.frequency(calls(), "addGems 30"));
	}

	@Test
	public void queuedFlurryEventsAreLoggedWithTheirValues() {
		FTDActivity activity = start();
		// Each array is a name followed by key, value pairs, so the first event has one value and
		// the second none. They must be logged in queue order and the queue left empty.
		ShadowFTDLib.flurryEvents.add(new String[] {"level_won", "level", "3"});
		ShadowFTDLib.flurryEvents.add(new String[] {"shop_opened"});
		frame(activity);
		assertEquals(Arrays.asList("level_won {level=3}", "shop_opened {}"), FlurryAgent.events);
		assertTrue(ShadowFTDLib.flurryEvents.isEmpty());
	}

	@Test
	public void aLaunchUrlOpensAndOneThatNothingCanOpenIsReported() {
		FTDActivity activity = start();
		String url = "market://details?id=project.android.ftdjni";
		ShadowFTDLib.strings.put("getLaunchURL", url);
		frame(activity);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(url, opened.getDataString());
		// With checkActivities(true), Robolectric throws ActivityNotFoundException when no
		// activity resolves the intent, so the same URL now takes the catch branch.
		shadowOf(activity.getApplication()).checkActivities(true);
		ShadowFTDLib.strings.put("getLaunchURL", url);
		frame(activity);
		// The test expects the exception's message under Robolectric to be the intent's action.
		assertEquals("reportMarketException " + Intent.ACTION_VIEW, lastCalls(1).get(0));
	}
}
