package com.Melsaza.music.miiiido;

import android.widget.Toast;

final class Audio521004$19 implements Runnable {

	final Audio521004 audio;
	
	Audio521004$19(Audio521004 audio521004) {
		audio = audio521004;
	}
	
	@Override
	public final void run() {
		// Only dismisses dialog 3 and shows the failure message; the track fields are left
		// untouched.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
