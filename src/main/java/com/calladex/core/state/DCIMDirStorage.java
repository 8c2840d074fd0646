/*
 * Abstract access to a photo storage directory for loading, scaling and saving bitmaps, camera
 * images and JSON. getStorageDir() picks one implementation by Android version on first use and
 * returns that cached instance afterwards.
 */
package com.calladex.core.state;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.Image;
import android.os.Build;

import java.io.IOException;

import org.json.JSONObject;

public abstract class DCIMDirStorage
{
    private static DCIMDirStorage instance;
    /**
     * Folder name shared with the subclasses.
     */
    protected static final String DIR = "Ghosts";

	public static DCIMDirStorage getStorageDir()
	{
		if(instance == null) {
			// API 28 and below use LegacyDCIMDirStorage; newer versions use the MediaStore-based
			// ScopedDCIMDirMediaStoreStorage.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
				instance = LegacyDCIMDirStorage.getStorageDir();
			else
				instance = ScopedDCIMDirMediaStoreStorage.getStorageDir();
		}

		return instance;
	}

	public abstract BitmapDrawable openScaledBitmapDrawable(String path, int minWidth, int minHeight, boolean cropCenter);

	public abstract boolean storageAvailable();

	public abstract Bitmap getBitmap(String path);
	public abstract Bitmap getMutableBitmap(String path, int width, int height);

	public abstract String saveImage(Image image) throws IOException;
	public abstract String saveBitmap(Bitmap bitmap) throws IOException;

	public abstract String saveJSON(JSONObject json) throws IOException;

	public abstract void release();
}
