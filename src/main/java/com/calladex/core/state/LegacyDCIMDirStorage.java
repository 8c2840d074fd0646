/*
 * Keeps a single shared store that writes camera images, bitmaps and JSON text into a folder
 * inside the device's DCIM directory on external storage, and reads images back from any file
 * path. Building the instance registers a broadcast receiver for media mount and removal, and that
 * receiver keeps the available and writeable flags current. getDCIMSavePath returns the folder
 * only while both flags are true, and each save method checks it first and throws IOException when
 * it is null. Saved files are named after the current time in milliseconds. release unregisters
 * the receiver that construction registered.
 */
package com.calladex.core.state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.Image;
import android.os.Environment;

import com.calladex.core.CallaDexApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.json.JSONObject;

public class LegacyDCIMDirStorage extends DCIMDirStorage
{
	private static final String DCIM = "DCIM";

	/**
	 * Created on the first getStorageDir call and then shared through this static field.
	 */
	private static LegacyDCIMDirStorage instance;

	private Context context;
	private BroadcastReceiver stateListener;
	/**
	 * Both flags are set only by storageAvailable, which runs at construction and on each mount or
	 * removal broadcast.
	 */
	private boolean available = false;
	private boolean writeable = false;
	private String path = null;

	public static LegacyDCIMDirStorage getStorageDir()
	{
		if(instance == null)
		{
			instance = new LegacyDCIMDirStorage(CallaDexApplication.getApplication());
		}
		return(instance);
	}

	private LegacyDCIMDirStorage(Context context)
	{
		this.context = context;
		// Registers the receiver and sets the flags before path is computed; storageAvailable
		// touches only the flags, so this order is harmless.
		this.startWatching();
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		try
		{
			File dir = new File(root);
			// Matches a child named DCIM in any letter case, so an existing "dcim" folder is
			// reused instead of a second folder being created beside it.
			String[] dcimDirs = dir.list(new FilenameFilter()
			{
				@Override public boolean accept(File dir, String name)
				{
					return( ( dir.isDirectory()) && (name.equalsIgnoreCase(DCIM))     );
				}
			});
			// With no match the array is empty, or null if listing fails, so this line throws and
			// the catch falls back to the literal name, e.g. <root>/DCIM.
			root+= File.separator+dcimDirs[0];
		}
		catch(Exception e)
		{
			e.printStackTrace();
			root+= File.separator+DCIM;
		}
		// The trailing separator lets callers append a file name directly, giving e.g.
		// <root>/DCIM/<DIR>/<millis>.jpeg.
		this.path = root+File.separator+ DIR + File.separator;
		// The mkdirs result is ignored, so a folder that could not be created only shows up when a
		// later write fails.
		new File(this.path, "").mkdirs();
	}

	/**
	 * MEDIA_MOUNTED sets both flags, MEDIA_MOUNTED_READ_ONLY sets available but not writeable, and
	 * any other state clears both; the method returns true only in the first case.
	 */
	public boolean storageAvailable()
	{
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state))
		{
			this.writeable = this.available = true;
		}
		else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			this.available = true;
			this.writeable = false;
		}
		else
		{
			this.available = this.writeable = false;
		}
		return((this.available) && (this.writeable));
	}

	public void release()
	{
		this.stopWatching();
	}

	/**
	 * Writes the bytes of plane 0 unchanged; for a JPEG-format Image that plane holds the complete
	 * encoded picture, and the file gets a "_tmp.jpeg" suffix.
	 */
	public String saveImage(Image image) throws IOException
	{
		if(this.getDCIMSavePath() == null)
		{
			throw new IOException("No storage media available.");
		}
		String fileName = this.getDCIMSavePath() + System.currentTimeMillis() + "_tmp.jpeg";
		ByteBuffer buffer = image.getPlanes()[0].getBuffer();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		FileOutputStream output = null;
		try
		{
			try
			{
				output = new FileOutputStream(fileName);
				output.write(bytes);
			}
			catch(IOException e)
			{
				throw e;
			}
		}
		finally
		{
			// The image is closed whether or not the write succeeded, so the caller must not use
			// it after this call.
			image.close();
			if(null != output)
			{
				try
				{
					output.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return(fileName);
	}

	/**
	 * Encodes at JPEG quality 100; a false return from compress is turned into an IOException, and
	 * try-with-resources closes the stream in both cases.
	 */
	public String saveBitmap(Bitmap bitmap) throws IOException
	{
		if(this.getDCIMSavePath() == null)
		{
			throw new IOException("No storage media available.");
		}
		String fileName = this.getDCIMSavePath() + System.currentTimeMillis() + ".jpeg";
		try(FileOutputStream output = new FileOutputStream(fileName))
		{
			if(!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output))
			{
				throw new IOException("The photo could not be written.");
			}
			output.flush();
		}
		return(fileName);
	}

	public String saveJSON(JSONObject json) throws IOException
	{
		if(this.getDCIMSavePath() == null)
		{
			throw new IOException("No storage media available.");
		}
		// The JSON is written in compact form from toString into json_<millis>.txt.
		String fileName = this.getDCIMSavePath() + "json_" + System.currentTimeMillis() + ".txt";
		try(BufferedWriter out = new BufferedWriter(new FileWriter(fileName)))
		{
			out.write(json.toString());
		}
		return(fileName);
	}

	/**
	 * Returns null for a null or empty path, a missing file, or content BitmapFactory cannot
	 * decode.
	 */
	public Bitmap getBitmap(String path)
	{
		Bitmap bitmap = null;
		if((path != null) && (path.length() > 0))
		{
			try
			{
				FileInputStream file = new FileInputStream(path);
				bitmap = BitmapFactory.decodeStream(file);
				file.close();
			}
			catch(FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		return(bitmap);
	}

	public Bitmap getMutableBitmap(String path, int w, int h)
	{
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if(bitmap == null)
		{
			return(null);
		}
		// Scales to exactly w by h with filtering off, ignoring the source aspect ratio.
		bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
		String tmp = "temp.tmp";
		// Round-trip the pixels through a memory-mapped temp file to get a mutable copy
		File file = new File(this.getDCIMSavePath()+tmp);
		try(RandomAccessFile accessFile = new RandomAccessFile(file, "rw"))
		{
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			Bitmap.Config type = bitmap.getConfig();
			FileChannel fc = accessFile.getChannel();
			// The map covers one full pixel copy: a 100 by 50 ARGB_8888 bitmap has 400 row bytes,
			// so 400 × 50 = 20000 bytes are mapped.
			MappedByteBuffer buffer = fc.map(FileChannel.MapMode.READ_WRITE, 0, bitmap.getRowBytes() * height);
			bitmap.copyPixelsToBuffer(buffer);
			// The scaled bitmap is freed before the new one is allocated, so during the copy its
			// pixels live only in the mapped file.
			bitmap.recycle();
			System.gc();
			bitmap = Bitmap.createBitmap(width, height, type);
			// copyPixelsToBuffer left the position at the end, so it is rewound before reading the
			// pixels back.
			buffer.position(0);
			bitmap.copyPixelsFromBuffer(buffer);
			fc.close();
			accessFile.close();
			file.delete();
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Also removes the temp file when an exception skips the delete above
			file.delete();
		}
		// When the round trip fails, the mutable copy is made in memory
		if(!bitmap.isMutable())
		{
			bitmap = bitmap.copy(bitmap.getConfig(), true);
		}
		return(bitmap);
	}

	/**
	 * A width or height of -1 is derived from the other value using the source aspect ratio; if
	 * both are -1, the decoded bitmap is wrapped unscaled.
	 */
	public BitmapDrawable openScaledBitmapDrawable(String path, int width, int height, boolean preserveAspectRatio)
	{
		BitmapDrawable bdrawable = null;
		if(path != null)
		{
			try
			{
				FileInputStream file = new FileInputStream(path);
				Bitmap bitmap = BitmapFactory.decodeStream(file);
				file.close();
				if(bitmap == null)
				{
					return(null);
				}
				if((width != -1) || (height != -1))
				{
					float calibration;
					if(width == -1)
					{
						// Example: a 400 by 200 source with width -1 and height 100 gives
						// calibration 2 and width 200.
						calibration = (float)bitmap.getHeight() / (float)height;
						width = (int)((float)bitmap.getWidth() / calibration);
					}
					else if(height == -1)
					{
						calibration = (float)bitmap.getWidth() / (float)width;
						height = (int)((float)bitmap.getHeight() / calibration);
					}
					if(preserveAspectRatio)
					{
						if((width != -1) || (height != -1))
						{
							calibration = (float)bitmap.getWidth() / (float)width;
							int adjustedHeight = (int)((float)bitmap.getHeight() / calibration);
							if(adjustedHeight > height)
							{
								calibration = (float)bitmap.getHeight() / (float)height;
								width = (int)((float)bitmap.getWidth() / calibration);
							}
							else
							{
								height = adjustedHeight;
							}
						}
					}
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
					// DENSITY_NONE makes the drawable draw at the bitmap's pixel size with no
					// screen-density scaling.
					scaledBitmap.setDensity(Bitmap.DENSITY_NONE);
					// createScaledBitmap can return the source itself when the size is unchanged,
					// so the source is recycled only when it differs.
					if(scaledBitmap != bitmap)
					{
						bitmap.recycle();
					}
					bdrawable = new BitmapDrawable(scaledBitmap);
				}
				else
				{
					bdrawable = new BitmapDrawable(bitmap);
				}
			}
			catch(FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		return(bdrawable);
	}

	public byte[] getRawImageData(String filePath)
	{
		try
		{
			RandomAccessFile f = new RandomAccessFile(new File(filePath), "r");
			long longlength = f.length();
			// The cast-and-compare rejects files of 2^31 bytes or more, which cannot fit in one
			// Java array.
			int length = (int)longlength;
			if (length != longlength)
			{
				throw new IOException("File size >= 2 GB");
			}
			byte[] data = new byte[length];
			try
			{
				f.readFully(data);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					f.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
			return(data);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		// Reached when the file is missing or too large.
		return(null);
	}

	private void startWatching()
	{
		this.stateListener = new BroadcastReceiver()
		{
			@Override public void onReceive(Context ctx, Intent intent)
			{
				storageAvailable();
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		// The mount and removal broadcasts carry a file: URI, so without this scheme the filter
		// would match none of them.
		filter.addDataScheme("file");
		this.context.registerReceiver(this.stateListener, filter);
		// Sets the flags at once instead of waiting for the next broadcast.
		this.storageAvailable();
	}

	private void stopWatching()
	{
		// Unregistering an already unregistered receiver throws IllegalArgumentException, so
		// release must run only once per registration.
		this.context.unregisterReceiver(this.stateListener);
	}

	public String getDCIMSavePath()
	{
		return(((this.available) && (this.writeable)) ? this.path : null);
	}
}
