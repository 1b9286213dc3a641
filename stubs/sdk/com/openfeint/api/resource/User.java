package com.openfeint.api.resource;

/** Stand-in for OpenFeint's User: a player known by name. */
public class User {
	public String name;

	public User(String name) {
		this.name = name;
	}
}
