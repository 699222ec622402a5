package com.Melsaza.music.miiiido;

final class Audio521004$17 implements TrackInfoCallback {

	final Audio521004 audio;
	final /* synthetic */ AudioItem item;
	
	Audio521004$17(Audio521004 audio521004, AudioItem audioItem) {
		audio = audio521004;
		item = audioItem;
	}
	
	/**
	 * The dialog with id 3 is dismissed before the track fields are filled in and dialog 2 is
	 * shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio521004.access$5300(audio);
    	
		audio.trackTitle = item.title;
     	
     	// A null trackInfo leaves artist, album and year empty rather than null.
     	if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
     	}
     	else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
     	}
     	audio.trackComment = "";

     	audio.trackPath = item.path;

     	Audio521004.access$5100(audio);
      	// The loaded flag is set after access$5100 runs and before access$5500 runs.
      	audio.trackInfoLoaded = true;
       	Audio521004.access$5500(audio);
     	audio.showDialog(2);
	}
}
