package com.lorrelia.synchronizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

/**
 * Keeps the files of one folder in step with the index.mu of an update URL: every entry whose
 * file is missing or differs in length or MD5 is fetched by a DownloadTask, largest first, by peer
 * transfer and then HTTP.
 */
public class MegaUpdater
{
	private static final Pattern indexLine = Pattern.compile("^(!?)(.+)=([0-9a-fA-F]{32})=(\\d+)$");

	File dir;
	Vector activeDownloads = new Vector();
	Vector completed = new Vector();
	private String url;
	private ProgressListener listener = null;
	private Downloader downloader = null;
	private boolean showOfflineDialog = false;
	private boolean removeStarters = false;
	private boolean onDemand = false;
	private boolean skipWait = false;
	private int retryCount = 0;

	public MegaUpdater(String url, String dir)
	{
		this.url = url.endsWith("/") ? url : url + "/";
		this.dir = new File(dir);
	}

	public final void setListener(ProgressListener listener)
	{
		this.listener = listener;
	}

	public final void setShowOfflineDialog()
	{
		showOfflineDialog = true;
	}

	public final void setRemoveStarters()
	{
		removeStarters = true;
	}

	public final void registerMissingResourceHandler(boolean onDemand)
	{
		this.onDemand = onDemand;
	}

	public final void setSkipWait()
	{
		skipWait = true;
	}

	public final String getBaseUrl()
	{
		return url;
	}

	/**
	 * Reads url + "index.mu", plain or in IndexGenerator's gzip form. Each row is { name, md5 hex,
	 * length, "!" for a core entry or "" }; null when the index can't be read.
	 */
	public static String[][] readIndex(String url)
	{
		try
		{
			byte[] data = Downloader.downloadBytes(new URL((url.endsWith("/") ? url : url + "/") + "index.mu?" + System.currentTimeMillis()));
			if (data == null)
				return null;
			Vector rows = new Vector();
			for (String line : new String(IndexGenerator.decompress(data), "ISO-8859-1").split("\r?\n"))
			{
				Matcher m = indexLine.matcher(line);
				if (m.matches())
					rows.add(new String[] { m.group(2), m.group(3).toLowerCase(), m.group(4), m.group(1) });
			}
			return (String[][]) rows.toArray(new String[rows.size()][]);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Fetches what differs from the index and returns the number of files fetched.
	 */
	public final int sync()
	{
		String[][] index = readIndex(url);
		if (index == null)
		{
			if (showOfflineDialog)
				JOptionPane.showMessageDialog(null, FileUtils.getMessages().getString("serverOffline"),
					FileUtils.getMessages().getString("brand"), JOptionPane.ERROR_MESSAGE);
			return 0;
		}
		String os = System.getProperty("os.name").toLowerCase();
		String starterName = os.startsWith("win") ? "starter.exe" : os.startsWith("mac") ? "starter" : "starter.sh";
		Hashtable entries = new Hashtable();
		Hashtable md5s = new Hashtable();
		Vector core = new Vector();
		Vector others = new Vector();
		long total = 0;
		for (String[] row : index)
		{
			String name = row[0];
			if (removeStarters && name.matches("starter(?:\\.exe|\\.sh)?") && !name.equals(starterName))
				continue;
			long length = Long.parseLong(row[2]);
			File file = new File(dir, name);
			if (file.isFile() && file.length() == length && FileUtils.toHex(FileUtils.md5(file)).equals(row[1]))
				continue;
			entries.put(name, new FileEntry(name, length, row[3].equals("!")));
			md5s.put(name, row[1]);
			(row[3].equals("!") ? core : others).add(name);
			total += length;
		}
		if (entries.size() == 0)
			return 0;
		// without the on-demand handler, or with no core mark in the index, all is fetched plainly
		boolean announce = onDemand && core.size() > 0;
		if (!announce)
		{
			core.addAll(others);
			others.clear();
		}
		Collections.sort(core, new EntryLengthComparator(entries));
		Collections.sort(others, new EntryLengthComparator(entries));
		progress().startDownload(total, skipWait ? 0 : 15000);
		for (Object name : core)
		{
			fetch((FileEntry) entries.get(name), (String) md5s.get(name));
			awaitDownloads(3);
		}
		awaitDownloads(1);
		for (Object name : others)
		{
			FileEntry entry = (FileEntry) entries.get(name);
			String shortName = new File(entry.name).getName();
			progress().addFile(shortName, entry.length);
			fetch(entry, (String) md5s.get(name));
			awaitDownloads(1);
			progress().removeFile(shortName);
		}
		progress().finish();
		return completed.size();
	}

	private void fetch(FileEntry entry, String md5)
	{
		File target = new File(dir, entry.name);
		target.getParentFile().mkdirs();
		// the key is what a P2PServer over the install root serves
		String root = new File(MegaInitializer.getInstallDir()).getAbsolutePath() + File.separator;
		String key = target.getAbsolutePath();
		key = key.startsWith(root) ? key.substring(root.length()) : entry.name;
		new DownloadTask(this, this, key.replace('\\', '/'), entry.name, target, md5, (int) entry.length, true);
	}

	// waits until fewer than max downloads are running
	private void awaitDownloads(int max)
	{
		synchronized (activeDownloads)
		{
			while (activeDownloads.size() >= max)
			{
				try
				{
					activeDownloads.wait(1000);
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	// an updater with no listener reports to its Downloader, which ignores every call
	private ProgressListener progress()
	{
		return listener != null ? listener : getDownloader(dir);
	}

	final boolean isDownloading(String key)
	{
		synchronized (activeDownloads)
		{
			for (Object task : activeDownloads)
				if (((DownloadTask) task).key.equals(key))
					return true;
		}
		return false;
	}

	final synchronized Downloader getDownloader(File cacheDir)
	{
		if (downloader == null)
		{
			downloader = new Downloader(cacheDir, url.replaceFirst("^\\w+://([^/:]+).*$", "$1"), false);
			if (listener != null)
				downloader.setListener(listener);
		}
		return downloader;
	}

	final int getRetryCount()
	{
		return retryCount;
	}

	final void incrementRetryCount()
	{
		retryCount++;
	}

	final boolean downloadFromPeer(String key, File target, String md5, int length, boolean limitParts, int unused)
	{
		return getDownloader(dir).downloadFile(key, target, md5, length, limitParts, unused);
	}

	final String buildDownloadUrl(String path)
	{
		return url + path;
	}

	/**
	 * Reports each read to the listener under the target's name and takes the bytes back when the
	 * try fails.
	 */
	final boolean downloadHttp(URL source, File target)
	{
		String name = target.getName().replaceFirst("\\.tmp$", "");
		int done = 0;
		try
		{
			InputStream in = source.openStream();
			FileOutputStream out = new FileOutputStream(target, false);
			byte[] tmp = new byte[8192];
			int r;
			try
			{
				while ((r = in.read(tmp)) > 0)
				{
					out.write(tmp, 0, r);
					done += r;
					progress().addProgress(name, r);
				}
			}
			finally
			{
				in.close();
				out.close();
			}
			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			progress().addProgress(name, -done);
		}
		return false;
	}

	public final void shutdown()
	{
		if (downloader != null)
			downloader.releaseConnections();
	}
}
