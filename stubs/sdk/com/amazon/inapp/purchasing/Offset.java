package com.amazon.inapp.purchasing;

/** Stand-in for Amazon's purchase updates offset. */
public final class Offset {
	public static final Offset BEGINNING = new Offset();
}
