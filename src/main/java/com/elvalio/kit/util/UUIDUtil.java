package com.elvalio.kit.util;

import java.util.UUID;

/**
 * Identifiers for this installation. ElvalioAccount stores the one it is given, so a new value
 * is made only when the stored one is missing or refreshed.
 */
public class UUIDUtil {

	public static String uniqueIdentifierForDevice() {
		return UUID.randomUUID().toString().toUpperCase(java.util.Locale.US);
	}
}
