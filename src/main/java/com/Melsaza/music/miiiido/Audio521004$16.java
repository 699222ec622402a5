package com.Melsaza.music.miiiido;

final class Audio521004$16 implements DialogResourcesLoader.LoadListener {

	final Audio521004 audio;
	final /* synthetic */ AudioItem item;
	
	Audio521004$16(Audio521004 audio521004, AudioItem audioItem) {
		audio = audio521004;
		item = audioItem;
	}
	
	@Override
	public final void onLoad(DialogResources dialogResources) {
     	Audio521004.access$3300(audio, item, dialogResources);
	}

	/**
	 * Only statuses -3 and -1 record the failed file; any other status is ignored.
	 */
	@Override
	public final void onError(String filename, int status) {
		switch(status) {
			case -3:
			case -1: {
				audio.failedFileName = filename;
			}
		}
	}
}
