package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the Samsung phone's AudioClip, which no package registry serves: it opens the
 * clip's resource and throws when it is missing, as the phone does, and makes no sound.
 */
public class AudioClip {

	public AudioClip(int type, String name) throws IOException {
		InputStream in = AudioClip.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("no clip " + name);
		}
		in.close();
	}

	/**
	 * Loop and volume are ignored here; the phone's clip uses them for repeats and loudness.
	 */
	public void play(int loop, int volume) {
	}

	public void stop() {
	}
}
