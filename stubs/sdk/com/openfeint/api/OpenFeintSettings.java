package com.openfeint.api;

import java.util.Map;

/** Stand-in for OpenFeint's settings: the stand-in SDK needs no keys, so it keeps none. */
public class OpenFeintSettings {
	public OpenFeintSettings(String name, String key, String secret, String id, Map<String, Object> options) {
	}
}
