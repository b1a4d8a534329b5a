/*
 * Builds a beacon lookup key from the lowercase UUID, major and minor, each followed by a
 * semicolon.
 */
package com.dortaro.moca.proximity;

import java.util.UUID;

public class BeaconKey {
	public static String create(UUID proximityUUID, int major, int minor) {
		StringBuffer sb = new StringBuffer();
		sb.append(proximityUUID.toString().toLowerCase());
		sb.append(';');
		sb.append(major);
		sb.append(';');
		sb.append(minor);
		sb.append(';');
		return sb.toString();
	}
}
