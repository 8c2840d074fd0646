package com.calladex.host;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

/**
 * Stand-in for the phone's media decoders, which Robolectric has not: the length of a sound file
 * as MediaMetadataRetriever reads it (and, through Phone, MediaPlayer). The app's sounds are MP3
 * at 128 kbit/s, so the length follows from the file's size.
 */
@Implements(MediaMetadataRetriever.class)
public class SoundFiles extends ShadowMediaMetadataRetriever {

	static int duration(File file) {
		return (int) (file.length() * 8 / 128);
	}

	@Override
	@Implementation
	protected void setDataSource(String path) {
		File file = new File(path);
		if (file.isFile()) {
			addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration(file)));
		}
		super.setDataSource(path);
	}
}
