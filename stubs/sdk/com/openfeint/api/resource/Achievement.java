package com.openfeint.api.resource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for OpenFeint's Achievement: the game's achievements, in the order OpenFeint's server lists them
 * (the host sets them, as the game's developer would on the server), and the player's unlocks, in memory.
 */
public class Achievement {
	public static final List<String> gameAchievementIds = new ArrayList<String>();
	public static final Set<String> unlockedIds = new HashSet<String>();
	public String resourceID;
	public boolean isUnlocked;

	public Achievement(String resourceID) {
		this.resourceID = resourceID;
	}

	public static abstract class ListCB {
		public abstract void onSuccess(List<Achievement> achievements);
		public void onFailure(String exceptionMessage) {}
	}

	public static abstract class UnlockCB {
		public abstract void onSuccess(boolean newlyUnlocked);
		public void onFailure(String exceptionMessage) {}
	}

	public static void list(ListCB cb) {
		List<Achievement> list = new ArrayList<Achievement>();
		for (String id : gameAchievementIds) {
			Achievement a = new Achievement(id);
			a.isUnlocked = unlockedIds.contains(id);
			list.add(a);
		}
		// The callback runs at once on the caller's thread, while OpenFeint answers later, once
		// its server replies.
		cb.onSuccess(list);
	}

	public void unlock(UnlockCB cb) {
		if (!gameAchievementIds.contains(resourceID)) {
			cb.onFailure("unknown achievement " + resourceID);
			return;
		}
		isUnlocked = true;
		cb.onSuccess(unlockedIds.add(resourceID));
	}
}
