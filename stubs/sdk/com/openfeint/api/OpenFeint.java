package com.openfeint.api;

import android.content.Context;

import com.openfeint.api.resource.User;

/** Stand-in for the OpenFeint SDK's entry point: no server; initializing signs in one local player. */
public class OpenFeint {
	private static User currentUser;

	public static void initializeWithoutLoggingIn(Context context, OpenFeintSettings settings, OpenFeintDelegate delegate) {
		// OpenFeint's own call signs no player in; this one does.
		currentUser = new User("Player");
	}

	public static User getCurrentUser() {
		return currentUser;
	}
}
