package com.selvavel.roqia_almass;

// TODO issue 8: plainest compiling form.
public final class NetworkUtils {
	public static boolean isAvailable() {
		return true;
	}
}
