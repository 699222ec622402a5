package com.Melsaza.music.miiiido;

final class Audio521004$18 implements Runnable {

	final Audio521004 audio;
	final /* synthetic */ AudioItem item;
	
	Audio521004$18(Audio521004 audio521004, AudioItem audioItem) {
		audio = audio521004;
		item = audioItem;
	}
	
	/**
	 * Fallback path with no track info: only the title and path come from the item, and every
	 * other field is cleared.
	 */
	@Override
	public final void run() {
     	audio.removeDialog(3);
     	Audio521004.access$5300(audio);
       	Audio521004.access$5500(audio);
     	
     	audio.trackTitle = item.title;
     	
     	audio.trackArtist = "";
     	audio.trackAlbum = "";
     	audio.trackYear = "";
     	audio.trackComment = "";

     	audio.trackPath = item.path;

     	Audio521004.access$5100(audio);
      	audio.trackInfoLoaded = true;
     	audio.showDialog(2);
	}
}
