package com.calladex.core.state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.calladex.core.CallaDexApplication;
import com.calladex.core.http.CallaDexServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/* accesses the case resource packs */
public class ScopedCaseResourcesStorage extends CaseResourcesStorage {

	private Context context;
	private boolean available = false;
	private boolean writeable = false;
	private String path = null;
	private String tmp = null;
	private String icons = null;
	private BroadcastReceiver stateListener;

	/**
	 * All pack, case and icon files live under the app's internal files directory, so `path`,
	 * `tmp` and `icons` always end with a separator and names are appended to them directly.
	 */
	private final static String RES_EXT = ".resources";
	private final static String XML_EXT = ".ghml";
	private final static String ICON_EXT = ".png";
	private final static String ICONS = "icons";
	private final static String TMP = "tmp";
	private static String DIR = "";

	/**
	 * XOR with a fixed byte is its own inverse, so translateBuffer both encodes and decodes pack
	 * entries.
	 */
	private final static byte ROT = 17;

	private static ScopedCaseResourcesStorage instance;

	public static ScopedCaseResourcesStorage getResources() {
		if (instance == null) {
			instance = new ScopedCaseResourcesStorage(CallaDexApplication.getApplication());
		}
		return instance;
	}

	/**
	 * Each new instance empties the tmp directory, so files extracted earlier do not survive a
	 * restart.
	 */
	private ScopedCaseResourcesStorage(Context context) {
		this.context = context;
		DIR = context.getFilesDir().getAbsolutePath();

		// This runs before the paths below are set; updateStorageState only reads the media state,
		// not the paths.
		startWatching();
		path = DIR + File.separator;
		tmp = path + TMP + File.separator;
		icons = path + ICONS + File.separator;
		File f = null;

		// create resource directory
		f = new File(path, "");
		f.mkdirs();
		try {
			f = new File(path + ".nomedia");
			f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// create temporary directory
		f = new File(tmp, "");
		f.mkdirs();

		// clear temporary directory
		try {
			File[] flist = f.listFiles();
			for (File file : flist) {
				file.delete();
			}
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}

		// create icons directory
		f = new File(icons, "");
		f.mkdirs();
		try {
			f = new File(icons + ".nomedia");
			f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * `available` and `writeable` follow the external media state; public operations that check
	 * `available` return false while it is not mounted.
	 */
	public boolean updateStorageState() {
		boolean writeable = false;
		boolean readable = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			writeable = true;
			readable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			readable = true;
			writeable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
			readable = false;
			writeable = false;
		}
		this.writeable = writeable;
		this.available = readable;
		return available && writeable;
	}

	@Override
	public void release() {
		stopWatching();
	}

	private void startWatching() {
		this.stateListener = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateStorageState();
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addDataScheme("file");
		this.context.registerReceiver(this.stateListener, filter);
		updateStorageState();
	}

	private void stopWatching() {
		this.context.unregisterReceiver(this.stateListener);
	}

	/* (non-Javadoc)
	 * @see com.calladex.core.state.CaseResourcesStorage#unbundleRawResources(int[], int[], int[])
	 */
	@Override
	public boolean unbundleRawResources(int[] rawResources, int[] ghmls, int[] icons) {
		// Existing copies are overwritten. The result is true whenever storage is available;
		// individual copy results are not checked.
		if (!available) return false;

		Resources res = context.getResources();
		if (rawResources != null) {
			for (int i : rawResources) {
				InputStream is = res.openRawResource(i);
				File dest = new File(path + res.getResourceEntryName(i) + RES_EXT);
				if (dest.exists()) dest.delete();
				streamToFile(is, path + res.getResourceEntryName(i) + RES_EXT, false);
			}
		}
		if (ghmls != null) {
			for (int i : ghmls) {
				InputStream is = res.openRawResource(i);
				// The "ghml_" prefix is stripped, so raw entry "ghml_abc" becomes "abc.ghml".
				String xmlName = res.getResourceEntryName(i).replace("ghml_", "");
				File dest = new File(path + xmlName + XML_EXT);
				if (dest.exists()) dest.delete();
				streamToFile(is, path + xmlName + XML_EXT, false);
			}
		}
		if (icons != null) {
			for (int i : icons) {
				InputStream is = res.openRawResource(i);
				File dest = new File(this.icons + res.getResourceEntryName(i) + ICON_EXT);
				if (dest.exists()) dest.delete();
				streamToFile(is, this.icons + res.getResourceEntryName(i) + ICON_EXT, false);
			}
		}

		return true;
	}

	/*
	 * Checks that every needed resource pack is stored locally.
	 */
	public boolean checkAll(HashMap<String, LinkedList<String>> needed) {
		if (!available) return false;

		boolean allFound = true;
		for (String f : needed.keySet()) {
			File dest = new File(path + f + RES_EXT);
			allFound &= dest.exists();
		}
		return allFound;
	}

	/* (non-Javadoc)
	 * @see com.calladex.core.state.CaseResourcesStorage#extractAll(java.util.HashMap)
	 */
	@Override
	public boolean extractAll(HashMap<String, LinkedList<String>> needed) {
		if (!available) return false;

		//create a no media file for this directory
		try {
			File f = new File(tmp +".nomedia");
			f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		boolean allExtracted = true;
		for (Map.Entry<String, LinkedList<String>> f : needed.entrySet()) {
			if (!extractList(f.getKey(), f.getValue())) {
				allExtracted = false;
			}
		}
		if (!allExtracted) {
			// remove any extracted files
			File f = new File(tmp);
			File[] files = f.listFiles();
			for (File file : files) {
				file.delete();
			}
		}
		return allExtracted;
	}

	/*
	 * Downloads the resource packs that are not stored locally yet.
	 */
	public boolean downloadNeededResources(HashMap<String, LinkedList<String>> needed, String baseUrl, CaseInfo info) {
		if (!available) return false;

		boolean retrieved = true;
		int num = 0;
		boolean connected = CallaDexServer.checkInternet();
		for (String file : needed.keySet()) {
			// Pack names that resolve outside the resource directory count as not retrieved.
			if (!isInside(path, path + file + RES_EXT)) {
				retrieved = false;
				continue;
			}
			File dest = new File(path + file + RES_EXT);
			if (!dest.exists()) {
				if (connected) {
					try {
						URL url = new URL(baseUrl + file + RES_EXT);
						dest = fetchFile(url, path + file + RES_EXT);
						retrieved &= dest != null;
						// Progress is reported before the increment, so with 4 missing packs it
						// reports 0, 25, 50 and 75.
						info.updateDownloadProgress((num++ * 100) / needed.keySet().size());
					} catch (MalformedURLException e) {
						e.printStackTrace();
						retrieved = false;
					}
				} else {
					retrieved = false;
				}
			}
		}

		return retrieved;
	}

	/* (non-Javadoc)
	 * @see com.calladex.core.state.CaseResourcesStorage#removeAll()
	 */
	@Override
	public void removeAll() {
		try {
			File f = new File(tmp);
			File[] files = f.listFiles();
			for (File file : files) {
				file.delete();
			}
		}
		catch (NullPointerException e) {
			// no temporary directory to clear
		}
	}

	/**
	 * Opens the XML file of the given case.
	 * @param caseId
	 * @return XML file as InputStream
	 */
	@Override
	public FileInputStream getCase(UUID caseId) {
		FileInputStream defaultXml = null;
		try {
			// File names are the UUID without hyphens, so 123e4567-e89b-... maps to
			// 123e4567e89b....ghml. Returns null when the file is missing.
			File f = new File(path + caseId.toString().replaceAll("-", "") + XML_EXT);
			defaultXml = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return defaultXml;
	}

	/**
	 * Saves the XML file of the given case.
	 * @param id
	 * @param is
	 * @return true if the save succeeded
	 */
	@Override
	public boolean saveCase(UUID id, InputStream is) {
		return streamToFile(is, path + id.toString().replaceAll("-", "") + XML_EXT, false);
	}

	/**
	 * Saves a resource pack file.
	 * @param filename
	 * @param is
	 * @return true if the save succeeded
	 */
	public boolean saveResourcePack(String filename, InputStream is) {
		if (!isInside(path, path + filename + RES_EXT)) return false;
		return streamToFile(is, path + filename + RES_EXT, false);
	}

	/**
	 * Checks if the given case is available, unbundling it from the raw resources if needed.
	 * @param caseId
	 * @return true if the case is available
	 */
	public boolean hasCase(UUID caseId) {
		File test = new File(path + caseId.toString().replaceAll("-", "") + XML_EXT);
		boolean exists = test.exists();
		if (!exists) {
			try {
				Resources res = context.getResources();
				// getIdentifier returns 0 when no raw resource matches, and openRawResource(0)
				// throws NotFoundException, so an unknown case yields false.
				int rawId = res.getIdentifier(caseId.toString().replaceAll("-", ""), "raw",
						context.getPackageName());
				InputStream is = res.openRawResource(rawId);
				test = new File(path + res.getResourceEntryName(rawId) + XML_EXT);
				if (!test.exists()) {
					exists = streamToFile(is, path + res.getResourceEntryName(rawId) + XML_EXT, false);
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}
		return exists;
	}

	/**
	 * Deletes the XML file of the given case (but not its resource pack).
	 * @param caseId
	 */
	@Override
	public void deleteCase(UUID caseId) {
		File test = new File(path + caseId.toString().replaceAll("-", "") + XML_EXT);
		test.delete();
	}

	/**
	 * Retrieves a bitmap from the temporary file directory.
	 * @param image
	 * @return bitmap to be drawn
	 */
	@Override
	public Bitmap getImage(String image) {
		return BitmapFactory.decodeFile(tmp + image);
	}

	/**
	 * Retrieves an image from the temporary file directory.
	 * @param image
	 * @return file path
	 */
	@Override
	public String getImagePath(String image) {
		return tmp + image;
	}

	/**
	 * Retrieves a video from the temporary file directory.
	 * @param video
	 * @return file path
	 */
	@Override
	public String getVideoPath(String video) {
		return tmp + video;
	}

	/**
	 * Retrieves an audio file from the temporary file directory.
	 * @param audio
	 * @return file path
	 */
	@Override
	public String getAudioPath(String audio) {
		return tmp + audio;
	}

	/*
	 * Opens the given resource pack, extracts the listed files, and decrypts the content.
	 */
	private boolean extractList(String file, LinkedList<String> list) {
		if (!available) {
			return false;
		}
		if (!isInside(path, path + file + RES_EXT)) {
			return false;
		}
		int extracted = 0;
		try (ZipFile f = new ZipFile(new File(path + file + RES_EXT))) {
			for (String entry : list.toArray(new String[] {})) {
				ZipEntry subFile = f.getEntry(entry);
				if (subFile != null) {
					String target = tmp + file + "." + subFile.getName();
					// Entry names that resolve outside tmp are skipped and therefore count as
					// failures.
					if (!isInside(tmp, target))
						continue;
					if (streamToFile(f.getInputStream(subFile), target,
							true))
						extracted++;
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return extracted == list.size();
	}

	/*
	 * Copies a stream to a file location, optionally decrypting the file content.
	 */
	public boolean streamToFile(InputStream is, String file, boolean decrypt) {
		FileOutputStream fo = null;
		try {
			fo = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			try {
				is.close();
			} catch (IOException ce) {
				ce.printStackTrace();
			}
			return false;
		}
		byte[] buffer = new byte[1024];
		int read = -1;
		try {
			while ((read = is.read(buffer)) > 0) {
				// The whole buffer is translated, but only the first `read` bytes are written.
				if (decrypt) translateBuffer(buffer);
				fo.write(buffer, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			try {
				fo.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/*
	 * Decrypts the content of an array.
	 */
	private void translateBuffer(byte[] buffer) {
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] ^= ROT;
		}
	}

	/*
	 * Checks that a file location lies within the given directory.
	 */
	private static boolean isInside(String base, String target) {
		try {
			String dir = new File(base).getCanonicalPath() + File.separator;
			return new File(target).getCanonicalPath().startsWith(dir);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean hasCaseIcon(String caseIcon) {
		File test = new File(icons + caseIcon);
		return test.exists();
	}

	public boolean hasUpToDateCaseIcon(String caseIcon, long cacheTime) {
		File test = new File(icons + caseIcon);
		// lastModified is in milliseconds since the epoch, so cacheTime must use the same unit. A
		// missing file gives false.
		return test.exists() && test.lastModified() >= cacheTime;
	}

	public Bitmap getCaseIcon(String caseIcon) {
		return BitmapFactory.decodeFile(icons + caseIcon);
	}

	public boolean downloadCaseIcon(String iconUrl) {
		// The local name is the last URL segment, so ".../icons/case7.png" becomes "case7.png".
		String localIcon = icons + iconUrl.substring(iconUrl.lastIndexOf("/") + 1);
		if (!isInside(icons, localIcon)) return false;
		File dest = new File(localIcon);
		// The old icon is deleted first, so a failed download leaves no icon at all.
		if (dest.exists())
			dest.delete();
		try {
			dest = fetchFile(new URL(iconUrl), localIcon);
			if (dest == null) return false;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns null on any connection, read or close failure, and the written File on success; a read
	 * or write failure deletes the partial file. Only the connect timeout of 30 s is set here.
	 */
	private File fetchFile(URL url, String dest) {
		/* Open a connection to that URL. */
		URLConnection ucon;
		try {
			ucon = url.openConnection();
			ucon.setConnectTimeout(30*1000);
			ucon.connect();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			return null;
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		/*
		 * Define InputStreams to read from the URLConnection.
		 */
		InputStream is = null;
		try {
			is = ucon.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		BufferedInputStream bis = new BufferedInputStream(is);

		/*
		 * Read bytes to the Buffer until there is nothing more to read(-1).
		 */
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(dest);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			try {
				bis.close();
			} catch (IOException ce) {
				ce.printStackTrace();
			}
			return null;
		}
		byte[] buffer = new byte[512];
		int current = 0;
		try {
			while ((current = bis.read(buffer, 0, buffer.length)) != -1) {
				fos.write(buffer, 0, current);
			}
		} catch (IOException e) {
			e.printStackTrace();
			new File(dest).delete();
			return null;
		}
		finally {
			try {
				bis.close();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return new File(dest);
	}
}
