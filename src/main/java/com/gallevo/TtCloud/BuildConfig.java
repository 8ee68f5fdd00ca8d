package com.gallevo.TtCloud;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
