package com.calladex.core.state;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.Image;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.calladex.core.CallaDexApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.json.JSONObject;

public class ScopedDCIMDirMediaStoreStorage extends DCIMDirStorage {
	
	private static ScopedDCIMDirMediaStoreStorage instance;
	public static ScopedDCIMDirMediaStoreStorage getStorageDir() {
		if (instance == null) {
			instance = new ScopedDCIMDirMediaStoreStorage(CallaDexApplication.getApplication());
		}
		return instance;
	}
	
	private Context context;
	
	private ScopedDCIMDirMediaStoreStorage(Context context) {
		this.context = context;
	}
	
	@Override
	public boolean storageAvailable() {
		// MediaStore inserts need no mount check here, so this always reports true.
		return true;
	}
	

	@Override
	public String saveImage(Image byteBufferImage) throws IOException {
		ContentValues contentValues = new ContentValues();
		// The timestamp in the name keeps successive captures distinct within a millisecond's
		// resolution.
		contentValues.put(
				MediaStore.MediaColumns.DISPLAY_NAME, System.currentTimeMillis() + "_tmp.jpeg");
		contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
		// RELATIVE_PATH places the entry in DCIM/Ghosts; this column exists only from API 29.
		contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + DIR);

		ContentResolver resolver = context.getContentResolver();
		Uri uri = null;

		try {
			uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
			if (uri == null) {
				throw new IOException("Failed to create new MediaStore record.");
			}

			try (OutputStream stream = resolver.openOutputStream(uri)) {
				if (stream == null) {
					throw new IOException("Failed to open output stream.");
				}
				
				// Only plane 0 is copied; for a JPEG Image that single plane holds the whole
				// compressed file.
				ByteBuffer buffer = byteBufferImage.getPlanes()[0].getBuffer();
				byte[] bytes = new byte[buffer.remaining()];
				buffer.get(bytes);
				stream.write(bytes);
				// The Image is closed here so its buffer returns to the producer once the bytes
				// are copied.
				byteBufferImage.close();
				// The file will be written to disk once the output stream is closed.
			}
			return uri.toString();
		}
		catch (IOException e) {
			// Don't leave an orphan entry in the MediaStore
			if (uri != null) {
				resolver.delete(uri, null, null);
			}
			throw e;
		}
	}
	
	@Override
	public String saveBitmap(Bitmap bitmap) throws IOException {
		ContentValues contentValues = new ContentValues();
		contentValues.put(
				MediaStore.MediaColumns.DISPLAY_NAME, System.currentTimeMillis() + ".jpeg");
		contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
		contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + DIR);

		ContentResolver resolver = context.getContentResolver();
		Uri uri = null;

		try {
			uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
			if (uri == null) {
				throw new IOException("Failed to create new MediaStore record.");
			}

			try (OutputStream stream = resolver.openOutputStream(uri)) {
				if (stream == null) {
					throw new IOException("Failed to open output stream.");
				}
				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)) {
					throw new IOException("Failed to write the bitmap.");
				}
				// If you don't flush the data will be left in the buffer and not written to the file
				stream.flush();
				stream.close();
				// The file will be written to disk once the output stream is closed.
			}
			return uri.toString();
		}
		catch (IOException e) {
			// Don't leave an orphan entry in the MediaStore
			if (uri != null) {
				resolver.delete(uri, null, null);
			}
			throw e;
		}
	}
	
	@Override
	public String saveJSON(JSONObject json) throws IOException {
		ContentValues contentValues = new ContentValues();
		contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "json_" + System.currentTimeMillis() + ".txt");
		contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
		contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + File.separator + DIR);

		ContentResolver resolver = context.getContentResolver();
		Uri uri = null;

		try {
			uri = resolver.insert(MediaStore.Files.getContentUri("external"), contentValues);
			if (uri == null) {
				throw new IOException("Failed to create new MediaStore record.");
			}

			try (OutputStream stream = resolver.openOutputStream(uri)) {
				if (stream == null) {
					throw new IOException("Failed to open output stream.");
				}

				// Write JSON
				stream.write(json.toString().getBytes());

				// If you don't flush the data will be left in the buffer and not written to the file
				stream.flush();
				stream.close();

				// The file will be written to the disk once the output stream is closed.
			}
			return uri.toString();
		}
		catch (IOException e) {
			// Don't leave an orphan entry in the MediaStore
			if (uri != null) {
				resolver.delete(uri, null, null);
			}
			throw e;
		}
	}

	@Override
	public Bitmap getBitmap(String imageUri) {
		Bitmap bitmap = null;
		ContentResolver resolver = context.getContentResolver();
		try {
			// Returns null if the URI cannot be opened or decoded.
			bitmap = MediaStore.Images.Media.getBitmap(resolver, Uri.parse(imageUri));
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	@Override
	public Bitmap getMutableBitmap(String imageUri, int width, int height) {
		Bitmap bitmap = null;
		ContentResolver resolver = context.getContentResolver();
		File bitmapCache = null;
		RandomAccessFile ras = null;
		try {
			bitmap = MediaStore.Images.Media.getBitmap(resolver, Uri.parse(imageUri));
			if (bitmap == null) return null;
			// create a temporary cache
			File cache = context.getCacheDir();
			int curW = bitmap.getWidth();
			int curH = bitmap.getHeight();
			Bitmap.Config config = bitmap.getConfig();
			// Pixels go through a memory-mapped cache file so the decoded bitmap can be recycled
			// before the mutable copy is allocated, keeping one pixel buffer in the heap. Size is
			// rowBytes × height, e.g. 1000 × 800 ARGB_8888 gives 4000 × 800 = 3,200,000 bytes.
			bitmapCache = File.createTempFile(Long.toString(System.currentTimeMillis()), null, cache);
			bitmapCache.deleteOnExit();
			ras = new RandomAccessFile(bitmapCache, "rw");
			FileChannel fc = ras.getChannel();
			MappedByteBuffer mbb = fc.map(FileChannel.MapMode.READ_WRITE, 0, bitmap.getRowBytes() * curH);
			// load the bitmap into mbb
			bitmap.copyPixelsToBuffer(mbb);
			// clear old bitmap to free up space
			bitmap.recycle();
			System.gc();
			// make a new bitmap of the same size and config
			bitmap = Bitmap.createBitmap(curW, curH, config);
			// rewind the mbb before reading it back
			mbb.position(0);
			// load the bitmap
			bitmap.copyPixelsFromBuffer(mbb);

			//clean up objects
			fc.close();
			ras.close();
			bitmapCache.delete();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			// Also closes and removes the cache file when an exception skips the clean-up above.
			try {
				if (ras != null) ras.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (bitmapCache != null) bitmapCache.delete();
		}
		// When the round trip fails, the mutable copy is made in memory.
		if (bitmap != null && !bitmap.isMutable()) bitmap = bitmap.copy(bitmap.getConfig(), true);
		return bitmap;
	}

	@Override
	public BitmapDrawable openScaledBitmapDrawable(String imageUri, int dstWidth, int dstHeight,
			boolean preserveAspectRatio) {
		Bitmap bitmap = null;
		BitmapDrawable drawable = null;
		ContentResolver resolver = context.getContentResolver();
		try {
			bitmap = MediaStore.Images.Media.getBitmap(resolver, Uri.parse(imageUri));
			if (bitmap == null) return null;
			// A value of -1 means the dimension is derived from the other one; both -1 keep the
			// original size. E.g. a 2000×1000 source with height 500 and width -1 gives width 2000
			// / (1000/500) = 1000.
			if (!(dstWidth == -1 && dstHeight == -1)) {
				if (dstWidth == -1) {
					dstWidth = (int) (bitmap.getWidth() / ((float) bitmap.getHeight() / dstHeight));
				}
				else if (dstHeight == -1) {
					dstHeight = (int) (bitmap.getHeight() / ((float) bitmap.getWidth() / dstWidth));
				}
				if (preserveAspectRatio && (dstWidth != -1 || dstHeight != -1)) {
					float srcHeight = bitmap.getHeight();
					float srcWidth = bitmap.getWidth();
					// This fits the image inside the box: 2000×1000 into 800×800 gives
					// adjustedHeight 1000 / (2000/800) = 400, so the result is 800×400.
					int adjustedHeight = (int) (srcHeight / (srcWidth / dstWidth));
					if (adjustedHeight > dstHeight) {
						//fit to height
						dstWidth = (int) (srcWidth / (srcHeight / dstHeight));
					}
					else {
						//fit to width
						dstHeight = adjustedHeight;
					}
				}
				Bitmap sized = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
				// DENSITY_NONE keeps the drawable from being rescaled for the screen density when
				// drawn.
				sized.setDensity(Bitmap.DENSITY_NONE);
				// createScaledBitmap may return the same instance when the size is unchanged, so
				// the source is recycled only when a new bitmap was made.
				if (sized != bitmap) {
					bitmap.recycle();
					bitmap = sized;
				}
			}
			drawable = new BitmapDrawable(bitmap);
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return drawable;
	}

	@Override
	public void release() {
		// do nothing
	}
}
