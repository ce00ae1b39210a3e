package com.samsung.util;

/**
 * Stand-in for the Samsung phone's Vibration, which no package registry serves: the emulator has
 * no motor, so it does nothing.
 */
public class Vibration {

	/**
	 * Duration and strength are ignored here, unlike the phone, which vibrates accordingly.
	 */
	public static void start(int duration, int strength) {
	}
}
