package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for OpenFeint's Score: submitTo keeps the score, as the current player's, on its board in memory. */
public class Score {
	public long score;
	public int rank;
	public User user;

	/**
	 * The displayText is dropped here, while OpenFeint's Score keeps it to show in place of the
	 * number.
	 */
	public Score(long score, String displayText) {
		this.score = score;
	}

	public static abstract class SubmitToCB {
		public abstract void onSuccess(boolean newHighScore);
		public void onFailure(String exceptionMessage) {}
	}

	public void submitTo(Leaderboard leaderboard, SubmitToCB cb) {
		user = OpenFeint.getCurrentUser();
		if (user == null) {
			cb.onFailure("no player signed in");
			return;
		}
		List<Score> board = Leaderboard.boards.get(leaderboard.resourceID);
		if (board == null) {
			board = new ArrayList<Score>();
			Leaderboard.boards.put(leaderboard.resourceID, board);
		}
		boolean newHighScore = true;
		for (Score s : board) {
			newHighScore &= s.user != user || s.score < score;
		}
		board.add(this);
		cb.onSuccess(newHighScore);
	}
}
