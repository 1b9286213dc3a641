package com.openfeint.api;

/** Stand-in for OpenFeint's delegate: the stand-in SDK calls none of its hooks. */
public abstract class OpenFeintDelegate {
}
