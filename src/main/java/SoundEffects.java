/*
 * Loads five audio clips from the resources "/0.mmf" to "/4.mmf" and plays them by index, adding a
 * vibration for some clips when the settings allow it. The methods share static state: the clip
 * array, the index of the last clip that played, and a time before which no new vibration may
 * start. loadClips has to run before playClip, or every play fails silently. All device errors are
 * swallowed, so a clip that fails to load or play is simply not heard.
 */
import com.samsung.util.AudioClip;
import com.samsung.util.Vibration;

public final class SoundEffects
{
	private static final AudioClip[] clips = new AudioClip[5];
	private static int currentClip = -1;
	private static long nextVibrationTime;
	private static int vibrationLength; // in milliseconds, 0 == no vibration
	
	
	public static final void loadClips()
	{
		for (int i = 0; i < SoundEffects.clips.length; i++)
			try {
				SoundEffects.clips[i] = new AudioClip(1, "/" + i + ".mmf");
			} catch (Exception ex) {}
	}
	
	
	public static final void playClip(final int clipID)
	{
		if (Settings.vibrationEnabled && clipID >= 0)
		{
			// Clips 0 and 4 never vibrate, and every other clip asks for 500 ms.
			SoundEffects.vibrationLength = (clipID == 0 || clipID == 4	? 0 : 500);
			
			// A vibration started at t=1000 ms blocks any other until after t=1550 ms, which is
			// the 500 ms length plus a 50 ms gap.
			if (SoundEffects.vibrationLength != 0 && System.currentTimeMillis() > SoundEffects.nextVibrationTime)
			{
				try
				{
					Vibration.start(SoundEffects.vibrationLength, 100);
					SoundEffects.nextVibrationTime = System.currentTimeMillis()
							+ SoundEffects.vibrationLength + 50;
				}
				catch (Exception ex) {}
				
				SoundEffects.vibrationLength = 0;
			}
		}
		
		if (Settings.soundEnabled)
		{
			try {
				// Before the first successful play, currentClip is -1, so this throws an index
				// exception and the catch ignores it.
				SoundEffects.clips[SoundEffects.currentClip].stop();
			} catch (Exception ex) {}
			try 
			{
				SoundEffects.clips[clipID].play(1, 5);
				// Playing a clip also holds off vibration for at least 200 ms.
				SoundEffects.nextVibrationTime = Math.max(SoundEffects.nextVibrationTime,
						System.currentTimeMillis() + 200);
				// The clip is recorded only after play returns normally, so the next call stops
				// the last clip that actually started.
				SoundEffects.currentClip = clipID;
			} 
			catch (Exception ex) {}
		}
	}
	
	
	public static final void stopClips()
	{
		for (int i = 0; i < SoundEffects.clips.length; i++)
			try {
				SoundEffects.clips[i].stop();
			} catch (Exception ex) {}
	}
}
