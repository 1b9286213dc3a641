package com.openfeint.api.ui;

/** Stand-in for OpenFeint's dashboard screens: shows nothing, remembers the page last opened. */
public class Dashboard {
	public static String openedPage;

	public static void openLeaderboards() {
		openedPage = "leaderboards";
	}

	public static void openAchievements() {
		openedPage = "achievements";
	}
}
