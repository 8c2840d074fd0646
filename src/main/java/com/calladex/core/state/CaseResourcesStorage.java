/*
 * Abstract store for downloaded case archives and for the images, video and audio taken from them.
 * getResources() picks one implementation by Android version on first use and caches it, and
 * callers work only through these abstract methods.
 */
package com.calladex.core.state;

import android.graphics.Bitmap;
import android.os.Build;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

public abstract class CaseResourcesStorage
{
	private static CaseResourcesStorage instance;

	public static CaseResourcesStorage getResources()
	{
		if(instance == null) {
			// API 28 (Android 9) and below use LegacySDCardCaseResourcesStorage; API 29 and later
			// use ScopedCaseResourcesStorage.
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
				instance = LegacySDCardCaseResourcesStorage.getResources();
			else
				instance = ScopedCaseResourcesStorage.getResources();
		}
		return instance;
	}

	public abstract boolean saveCase(UUID uuid, InputStream in);
	public abstract void deleteCase(UUID uuid);
	public abstract FileInputStream getCase(UUID uuid);

	public abstract boolean unbundleRawResources(int[] resParent, int[] resID, int[] resData);

	public abstract void removeAll();

	public abstract boolean extractAll(HashMap<String, LinkedList<String>> map);

	public abstract Bitmap getImage(String path);
	public abstract String getImagePath(String path);
	public abstract String getVideoPath(String path);
	public abstract String getAudioPath(String path);

	public abstract void release();
}
