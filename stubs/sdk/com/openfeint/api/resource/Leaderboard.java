package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for OpenFeint's Leaderboard: the boards and their scores live in memory, ranked on request. */
public class Leaderboard {
	public static final Map<String, List<Score>> boards = new HashMap<String, List<Score>>();
	public String resourceID;

	public Leaderboard(String resourceID) {
		this.resourceID = resourceID;
	}

	public static abstract class ListCB {
		public abstract void onSuccess(List<Leaderboard> leaderboards);
		public void onFailure(String exceptionMessage) {}
	}

	public static abstract class GetScoresCB {
		public abstract void onSuccess(List<Score> scores);
		public void onFailure(String exceptionMessage) {}
	}

	/**
	 * Only boards that have had a score submitted are listed, in no set order, while OpenFeint
	 * lists every board the game defines.
	 */
	public static void list(ListCB cb) {
		List<Leaderboard> list = new ArrayList<Leaderboard>();
		for (String id : boards.keySet()) {
			list.add(new Leaderboard(id));
		}
		cb.onSuccess(list);
	}

	public void getScores(GetScoresCB cb) {
		cb.onSuccess(ranked(false));
	}

	/** The stand-in player has no friends, so his own scores are his friends' board. */
	public void getFriendScores(GetScoresCB cb) {
		cb.onSuccess(ranked(true));
	}

	private List<Score> ranked(boolean friendsOnly) {
		List<Score> scores = new ArrayList<Score>();
		if (boards.containsKey(resourceID)) {
			for (Score s : boards.get(resourceID)) {
				if (!friendsOnly || s.user == OpenFeint.getCurrentUser()) {
					scores.add(s);
				}
			}
		}
		Collections.sort(scores, new Comparator<Score>() {
			public int compare(Score a, Score b) {
				return Long.compare(b.score, a.score);
			}
		});
		for (int i = 0; i < scores.size(); i++) {
			scores.get(i).rank = i + 1;
		}
		return scores;
	}
}
