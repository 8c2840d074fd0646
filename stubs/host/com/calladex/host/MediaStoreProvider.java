/*
 * Inserted rows live in a list, each row's id being its one-based place in it, and an id maps to a
 * file under files/media.
 */
package com.calladex.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Stand-in for the system's MediaStore provider (authority "media"), which Robolectric has not.
 * It keeps each inserted row and stores the row's file under its relative path and display name,
 * e.g. DCIM/Ghosts/1700000000000.jpeg, in this provider's own folder.
 */
public class MediaStoreProvider extends ContentProvider {

	private final ArrayList<ContentValues> rows = new ArrayList<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		rows.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, rows.size());
	}

	private File getFile(Uri uri) {
		ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
		File file = new File(new File(getContext().getFilesDir(), "media"),
				row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + File.separator + row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		file.getParentFile().mkdirs();
		return file;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		getFile(uri).delete();
		rows.set((int) ContentUris.parseId(uri) - 1, null);
		return 1;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Gives null in this stub, while the system's MediaStore provider answers with a cursor.
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
