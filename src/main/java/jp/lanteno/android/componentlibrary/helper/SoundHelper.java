/*
 * Plays one raw sound resource by building a new SoundPool on each call, releasing the previous
 * pool first, and starting playback from the load-complete callback.
 */
package jp.lanteno.android.componentlibrary.helper;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;

public final class SoundHelper {

	private static SoundPool soundPool;

	/**
	 * Play sound specified by resId.
	 * 
	 * @param context
	 *            context
	 * @param resId
	 *            see raw folder
	 */
	public static final void playSound(Context context, final int resId) {
		// Load the sounds
		if (soundPool != null) {
			// Frees the earlier pool's native resources before the static field is overwritten.
			soundPool.release();
		}
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		final int soundId = soundPool.load(context, resId, 1);

		// SoundPool.load works asynchronously, so playback waits for this callback rather than
		// following the load call.
		soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
				// Plays the captured soundId at full left and right volume, with priority 0, no
				// looping and normal rate.
				soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
			}
		});
	}

}
