/*
 * Keeps case data in a package-named folder on external storage: case documents (.ghml) named by
 * their UUID without dashes, resource pack zip files (.resources), icons in an icons subfolder,
 * and extracted pack entries in a tmp subfolder. Packs and documents are copied out of bundled raw
 * resources or downloaded from a root URL. extractAll then unpacks the listed entries of each pack
 * into tmp as "<pack>.<entry>", XORing each byte with ROT, and the image, video and audio path
 * getters resolve names against that folder. A broadcast receiver keeps the available and
 * writeable flags current, and the bulk operations return false when storage is not available.
 * isWithin checks keep pack and entry names inside their target folders.
 */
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

public class LegacySDCardCaseResourcesStorage extends CaseResourcesStorage
{
	private static final byte ROT = 0x11;
	/**
	 * Static, but assigned the package name in the constructor, so it stays empty until the
	 * singleton exists.
	 */
	private static String DIR = "";
	private static final String TMP = "tmp";
	private static final String ICONS = "icons";
	private static final String RES_EXT = ".resources";
	private static final String XML_EXT = ".ghml";
	private static final String ICON_EXT = ".png";
	private static LegacySDCardCaseResourcesStorage instance;

	private Context context;
	private BroadcastReceiver stateListener;
	private boolean available = false;
	private boolean writeable = false;
	private String path = null;
	/**
	 * Both end in a separator, so file names are appended directly.
	 */
	private String tmp = null;
	private String icons = null;

	public static LegacySDCardCaseResourcesStorage getResources()
	{
		if(instance == null)
		{
			instance = new LegacySDCardCaseResourcesStorage(CallaDexApplication.getApplication());
		}
		return(instance);
	}

	private LegacySDCardCaseResourcesStorage(Context context)
	{
		this.context = context;
		// Must be set before path is built on the next lines.
		DIR = context.getPackageName();
		this.startWatching();
		this.path = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+DIR + File.separator;
		this.tmp = this.path + TMP + File.separator;
		this.icons = this.path + ICONS + File.separator;
		// A .nomedia file tells the media scanner to skip the folder; createNewFile just returns
		// false if it already exists.
		new File(this.path, "").mkdirs();
		try
		{
			new File(this.path + ".nomedia").createNewFile();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		File tmpFile = new File(this.tmp, "");
		tmpFile.mkdirs();
		try
		{
			// tmp is emptied on every construction, so extracted entries do not outlive the
			// process; listFiles returns null when the folder cannot be listed, hence the
			// NullPointerException catch.
			File[] files = tmpFile.listFiles();
			for(File f : files)
			{
				f.delete();
			}
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
		}
		new File(this.icons, "").mkdirs();
		try
		{
			new File(this.icons + ".nomedia").createNewFile();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same state mapping as the mount check in LegacyDCIMDirStorage: mounted sets both flags,
	 * read-only only available, anything else clears both.
	 */
	public boolean updateStorageState()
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
			this.available = this.writeable= false;
		}
		return((this.available) && (this.writeable));
	}

	public void release()
	{
		this.stopWatching();
	}

	private void startWatching()
	{
		this.stateListener = new BroadcastReceiver()
		{
			@Override public void onReceive(Context ctx, Intent intent)
			{
				updateStorageState();
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addDataScheme("file");
		this.context.registerReceiver(this.stateListener, filter);
		// Sets the flags immediately instead of waiting for the first broadcast.
		this.updateStorageState();
	}

	private void stopWatching()
	{
		this.context.unregisterReceiver(this.stateListener);
	}

	/**
	 * Copies raw resources out by entry name: packs to <name>.resources, case documents to
	 * <name>.ghml with every "ghml_" removed (ghml_abc gives abc.ghml), and icons to
	 * icons/<name>.png. Existing files are deleted first, and only availability is checked, not
	 * writeability.
	 */
	public boolean unbundleRawResources(int[] resources, int[] ghmls, int[] icons)
	{
		if(!this.available)
		{
			return(false);
		}
		Resources res = this.context.getResources();
		if(resources != null)
		{
			for(int i : resources)
			{
				InputStream input = res.openRawResource(i);
				File file = new File(this.path + res.getResourceEntryName(i) + RES_EXT);
				if(file.exists())
				{
					file.delete();
				}
				this.streamToFile(input, this.path + res.getResourceEntryName(i) + RES_EXT, false);
			}
		}
		if(ghmls != null)
		{
			for(int i : ghmls)
			{
				InputStream input = res.openRawResource(i);
				String xmlName = res.getResourceEntryName(i).replace("ghml_", "");
				File file = new File(this.path + xmlName + XML_EXT);
				if(file.exists())
				{
					file.delete();
				}
				this.streamToFile(input, this.path + xmlName + XML_EXT, false);
			}
		}
		if(icons != null)
		{
			for(int i : icons)
			{
				InputStream input = res.openRawResource(i);
				File file = new File(this.icons + res.getResourceEntryName(i) + ICON_EXT);
				if(file.exists())
				{
					file.delete();
				}
				this.streamToFile(input, this.icons + res.getResourceEntryName(i) + ICON_EXT, false);
			}
		}
		return(true);
	}

	/**
	 * True only if every pack file exists; an empty map gives true.
	 */
	public boolean checkAll(HashMap<String, LinkedList<String>> resourcePacks)
	{
		if(!this.available)
		{
			return(false);
		}
		boolean result = true;
		for(String resourcePackName : resourcePacks.keySet())
		{
			result&= new File(this.path + resourcePackName + RES_EXT).exists();
		}
		return(result);
	}

	@Override public boolean extractAll(HashMap<String, LinkedList<String>> resourcePacks)
	{
		if(!this.available)
		{
			return(false);
		}
		boolean result = true;
		try
		{
			new File(this.tmp + ".nomedia").createNewFile();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		for(Map.Entry<String, LinkedList<String>> pairs : resourcePacks.entrySet())
		{
			// &= still evaluates the right side, so every pack is attempted even after one fails.
			result&= this.extractList(pairs.getKey(), pairs.getValue());
		}
		if(!result)
		{
			// On any failure the whole tmp folder is emptied, including the .nomedia file and
			// entries from earlier calls.
			try
			{
				File[] files = new File(this.tmp).listFiles();
				for(File f : files)
				{
					f.delete();
				}
			}
			catch(NullPointerException e)
			{
			}
		}
		return(result);
	}

	/**
	 * Downloads only packs missing locally, from rootURL + name + ".resources", so rootURL must
	 * end with a separator. With no connection, any missing pack makes the result false, while
	 * packs already present need no network.
	 */
	public boolean downloadNeededResources(HashMap<String, LinkedList<String>> resourcePacks, String rootURL, CaseInfo caseInfo)
	{
		if(!this.available)
		{
			return(false);
		}
		URL url;
		int i = 0;
		boolean inet = CallaDexServer.checkInternet();
		boolean result = true;
		for(String resourcePackName : resourcePacks.keySet())
		{
			if(!this.isWithin(this.path, this.path + resourcePackName + RES_EXT))
			{
				result = false;
			}
			else if(!new File(this.path + resourcePackName + RES_EXT).exists())
			{
				if(inet)
				{
					try
					{
						url = new URL(rootURL + resourcePackName + RES_EXT);
						result&= this.fetchFile(url, this.path + resourcePackName + RES_EXT) != null;
						// Progress is taken before the increment: four packs, all missing, report
						// 0, 25, 50 and 75.
						caseInfo.updateDownloadProgress((i++ * 100) / resourcePacks.keySet().size());
					}
					catch(MalformedURLException e)
					{
						e.printStackTrace();
						result = false;
					}
				}
				else
				{
					result = false;
				}
			}
		}
		return(result);
	}

	/**
	 * Deletes only plain entries directly inside tmp; File.delete does not remove non-empty
	 * subfolders.
	 */
	public void removeAll()
	{
		try
		{
			File[] tmpFiles = new File(this.tmp).listFiles();
			for(File f : tmpFiles)
			{
				f.delete();
			}
		}
		catch(NullPointerException e)
		{
		}
	}

	/**
	 * The UUID loses its dashes, e.g. 123e4567-e89b-... becomes 123e4567e89b....ghml; returns null
	 * if the file is missing, and the caller must close the stream.
	 */
	public FileInputStream getCase(UUID uidCase)
	{
		FileInputStream result = null;
		try
		{
			result = new FileInputStream(new File(this.path + uidCase.toString().replaceAll("-", "") + XML_EXT));
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		return(result);
	}

	/**
	 * Overwrites any existing document; streamToFile closes inputStream.
	 */
	public boolean saveCase(UUID uidCase, InputStream inputStream)
	{
		return(this.streamToFile(inputStream, this.path + uidCase.toString().replaceAll("-", "") + XML_EXT, false));
	}

	public boolean saveResourcePack(String resourcePackName, InputStream inputStream)
	{
		// Rejects names such as "../x" that would resolve outside path.
		if(!this.isWithin(this.path, this.path + resourcePackName + RES_EXT))
		{
			return(false);
		}
		return(this.streamToFile(inputStream, this.path + resourcePackName + RES_EXT, false));
	}

	/**
	 * If no stored document exists, looks for a raw resource with the same dashless name and
	 * copies it out. getIdentifier returns 0 when there is none, and openRawResource(0) throws
	 * NotFoundException, which leaves the result false.
	 */
	public boolean hasCase(UUID uidCase)
	{
		boolean exists = new File(this.path + uidCase.toString().replaceAll("-", "") + XML_EXT).exists();
		if(!exists)
		{
			try
			{
				Resources res = this.context.getResources();
				int rawId = res.getIdentifier(uidCase.toString().replaceAll("-", ""), "raw", this.context.getPackageName());
				InputStream input = res.openRawResource(rawId);
				File inFile = new File(this.path + res.getResourceEntryName(rawId) + XML_EXT);
				if(!inFile.exists())
				{
					exists = this.streamToFile(input, this.path + res.getResourceEntryName(rawId) + XML_EXT, false);
				}
			}
			catch (Resources.NotFoundException e)
			{
				e.printStackTrace();
			}
		}
		return(exists);
	}

	public void deleteCase(UUID uidCase)
	{
		File file = new File(this.path + uidCase.toString().replaceAll("-", "") + XML_EXT);
		file.delete();
	}

	/**
	 * name is "<pack>.<entry>" as written by extractList; returns null if that file is absent or
	 * cannot be decoded.
	 */
	public Bitmap getImage(String name)
	{
		return(BitmapFactory.decodeFile(this.tmp + name));
	}

	/**
	 * The three path getters all resolve against tmp and do not check that the file exists.
	 */
	public String getImagePath(String fileName)
	{
		return(this.tmp + fileName);
	}

	public String getVideoPath(String fileName)
	{
		return(this.tmp + fileName);
	}

	public String getAudioPath(String fileName)
	{
		return(this.tmp + fileName);
	}

	/**
	 * Succeeds only when every listed entry is found and written, so an entry missing from the zip
	 * counts as a failure; if the pack cannot be opened, count stays 0.
	 */
	private boolean extractList(String resourcePackName, LinkedList<String> resources)
	{
		if(!this.available)
		{
			return(false);
		}
		int count = 0;
		if(!this.isWithin(this.path, this.path + resourcePackName + RES_EXT))
		{
			return(false);
		}
		try(ZipFile resourcePack = new ZipFile(new File(this.path + resourcePackName + RES_EXT)))
		{
			for(String resource : resources)
			{
				ZipEntry entry = resourcePack.getEntry(resource);
				// Entry names containing "../" are caught here before anything is written.
				if((entry != null) && (this.isWithin(this.tmp, this.tmp + resourcePackName + "." + entry.getName())))
				{
					if(this.streamToFile(resourcePack.getInputStream(entry), this.tmp + resourcePackName + "." + entry.getName(), true))
					{
						count++;
					}
				}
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
		return(count == resources.size());
	}

	/**
	 * Copies in 1 KB chunks until read reports end of stream. The input is always closed, even
	 * when the target cannot be opened. Any I/O failure returns false and may leave a partial file
	 * behind.
	 */
	public boolean streamToFile(InputStream zis, String targetPath, boolean decrypt)
	{
		FileOutputStream fos;
		try
		{
			fos = new FileOutputStream(targetPath);
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
			try
			{
				zis.close();
			}
			catch(IOException ce)
			{
				ce.printStackTrace();
			}
			return(false);
		}
		byte[] buffer = new byte[1024];
		int length;
		try
		{
			while((length = zis.read(buffer)) > 0)
			{
				if(decrypt)
				{
					// The whole buffer is XORed, but only the first length bytes are written, so
					// stale bytes past the read count do no harm.
					this.translateBuffer(buffer);
				}
				fos.write(buffer, 0, length);
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return(false);
		}
		finally
		{
			try
			{
				zis.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
				return(false);
			}
			try
			{
				fos.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
				return(false);
			}
		}
		return(true);
	}

	private boolean isWithin(String base, String target)
	{
		try
		{
			// Canonical paths resolve ".." and symbolic links, and the trailing separator stops a
			// sibling such as /sd/pkg2 from matching base /sd/pkg; /sd/pkg/../x resolves to /sd/x
			// and fails.
			String basePath = new File(base).getCanonicalPath() + File.separator;
			return(new File(target).getCanonicalPath().startsWith(basePath));
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return(false);
		}
	}

	// Resource pack entries are XOR-obfuscated with ROT
	private void translateBuffer(byte[] buffer)
	{
		// XORing twice with the same key restores a byte, so one pass over the stored bytes yields
		// the entry's content.
		for(int i = 0; i < buffer.length; i++)
		{
			buffer[i]^= ROT;
		}
	}

	/**
	 * url is used as a file name under icons, matching the last path segment that downloadCaseIcon
	 * stores under.
	 */
	public boolean hasCaseIcon(String url)
	{
		return(new File(this.icons + url).exists());
	}

	public boolean hasUpToDateCaseIcon(String url, long defaultLastModified)
	{
		File file = new File(this.icons + url);
		// Compares the file's last-modified milliseconds against the given threshold.
		return((file.exists()) && (file.lastModified() >= defaultLastModified));
	}

	public Bitmap getCaseIcon(String url)
	{
		return(BitmapFactory.decodeFile(this.icons + url));
	}

	public boolean downloadCaseIcon(String url)
	{
		// Keeps only the text after the last "/", e.g. …/b/icon.png is stored as icons/icon.png;
		// the old file is deleted first, so a failed download leaves no icon.
		String target = this.icons + url.substring(url.lastIndexOf("/") + 1);
		File file = new File(target);
		if(file.exists())
		{
			file.delete();
		}
		try
		{
			return(this.fetchFile(new URL(url), target) != null);
		}
		catch(MalformedURLException e)
		{
			e.printStackTrace();
		}
		return(false);
	}

	/**
	 * Returns the written File, or null on any connection, open, read or write failure; a failed
	 * copy deletes the partial file.
	 */
	private File fetchFile(URL url, String path)
	{
		URLConnection conn;
		try
		{
			conn = url.openConnection();
			// Only the connect phase gets a 30 second timeout; reads use the connection's default.
			conn.setConnectTimeout(30000);
			conn.connect();
		}
		catch(SocketTimeoutException e)
		{
			e.printStackTrace();
			return(null);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return(null);
		}
		InputStream input;
		try
		{
			input = conn.getInputStream();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return(null);
		}
		InputStream in = new BufferedInputStream(input);
		FileOutputStream out;
		try
		{
			out = new FileOutputStream(path);
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
			try
			{
				in.close();
			}
			catch(IOException ce)
			{
				ce.printStackTrace();
			}
			return(null);
		}
		byte[] data = new byte[512];
		int count;
		try
		{
			do
			{
				// Copies in 512-byte chunks until read returns -1.
				count = in.read(data, 0, 512);
				if(count != -1)
				{
					out.write(data, 0, count);
				}
			}
			while(count != -1);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			new File(path).delete();
			return(null);
		}
		finally
		{
			try
			{
				in.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
				return(null);
			}
			try
			{
				out.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
				return(null);
			}
		}
		return(new File(path));
	}
}
