/*
 * Downloads files from a set of hosts into a temp file, checks its MD5 and moves it onto the
 * target. Small files come in one piece. Large ones are split into numbered part files, each run
 * by a PartDownloader; the parts persist between runs and are joined once all exist.
 * acquireConnection and releaseConnection share a pool of idle SyncSocket connections, each
 * remembered with its host, under the idleConnections lock. Progress goes to a ProgressListener,
 * which by default is this object's empty methods, while addBytesRead keeps byte totals and a
 * sampled speed under this object's lock.
 */
package com.lorrelia.synchronizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.HostConfig;

public class Downloader implements ProgressListener {
	
	/**
	 * host:port for direct connects; a default port is added when missing, and a mirror or the
	 * DOWNLOADHOST property may later replace the name while keeping the port.
	 */
	private String host;
	
	Vector primaryHosts;
	
	/**
	 * Tried in order before the primary hosts; an entry whose connect throws is dropped from the
	 * list.
	 */
	private Vector fallbackHosts = new Vector();
	
	/**
	 * Starts as this object, whose listener methods do nothing, so progress is discarded until
	 * setListener is called.
	 */
	ProgressListener listener = this;
	
	private boolean fastMode;

	/**
	 * Cap on unfinished parts when limitParts is set: 1 in fast mode, otherwise 5.
	 */
	private int maxConnections = 5;
	
	/**
	 * failures counts calls that failed the MD5 check and attempts counts those that reached it;
	 * after more than five failures with no success, downloadFile returns false at once.
	 */
	private int failures = 0;
	
	private int attempts = 0;
	
	volatile int bytesRead = 0;

	volatile int bytesAtLastSample = 0;

	volatile int averageSpeed = 0;

	volatile int sampleCount = 0;

	volatile long sampleStart = 0L;
	
	private volatile long startTime = 0L;
	
	static long sampleIntervalMs = 20000L;

	private boolean mirrorsFetched = false;

	private Vector idleConnections = new Vector();

	private Hashtable hostByConnection = new Hashtable();
	
	/**
	 * Keeps name:port tokens in order without repeats, so "alpha:80, beta:81 alpha:80" gives
	 * [alpha:80, beta:81]; null or empty input gives an empty list.
	 */
	private static Vector parseHostList(String value){
		Vector result = new Vector();
		if ((value == null) || value.equals("")) {
			return result;
		}
		Pattern p = Pattern.compile("([\\w\\.]+:\\d+)");
		Matcher m = p.matcher(value);
		while (m.find()) {
			String host = m.group(1);
			if (!result.contains(host)) {
				result.add(host);
			}
		}
		return result;
	}
	  
	private static String stripPort(String hostPort){
		return hostPort.replaceFirst(":\\d+", "");
	}

	/**
	 * Parses what follows the first colon, so "alpha:80" gives 80; a non-numeric remainder throws
	 * NumberFormatException.
	 */
	private static int parsePort(String hostPort){
		return Integer.parseInt(hostPort.replaceFirst("^.*?:", ""));
	}
	
	public Downloader(File cacheDir, String host, boolean fastMode) {
		if (!host.contains(":")) {
			host = host + ":8499";
		}
		this.host = host;
		setFastMode(fastMode);
		HostConfig hc = new HostConfig(this.host, (byte) 0);
		primaryHosts = parseHostList(hc.getHosts());
		fallbackHosts = parseHostList(hc.getFallbackHosts());
	}
	
	public final void setFastMode(boolean fastMode) {
		this.fastMode = fastMode;
		maxConnections = (fastMode ? 1 : 5);
	}

	public final boolean isFastMode() {
		return fastMode;
	}

	/**
	 * An exception from one close skips the remaining closes, but the pool and host map are still
	 * cleared.
	 */
	public final void releaseConnections()	{
		try {
			for (SyncSocket m : (Vector<SyncSocket>) idleConnections) {
				m.closeSocket();
			}
		} catch (Exception localException) {
		}
		idleConnections.clear();
		hostByConnection.clear();
	}

	public final void setListener(ProgressListener listener) {
		this.listener = listener;
	}

	public final long getStartTime() {
		return startTime;
	}

	public final int getBytesRead() {
		return bytesRead;
	}

	public final int getAverageSpeed() {
		return averageSpeed;
	}

	public final int getSampleCount() {
		return sampleCount;
	}

	/**
	 * Returns true only once the temp file's MD5 equals localMD5 and the temp file has replaced
	 * targetFile; otherwise the temp file is deleted, the parts' bytes are taken back from
	 * progress and a failure is counted.
	 */
	public final boolean downloadFile(String remoteName, File targetFile, String localMD5, int fileLengthBytes, boolean limitParts, int unused) {
		if ((failures > 5) && (failures == attempts)) {
			return false;
		}
		int partSizeBytes = 204800;
		Vector partDownloaders = new Vector();
		
		File destinationTemp = new File(targetFile.getParentFile(), targetFile.getName() + ".tmp");

		synchronized (this) {
			if (sampleStart == 0L) {
				startTime = (sampleStart = System.currentTimeMillis());
			}
		}
		// Below 1.5 part sizes, which is 307200 bytes, the file is fetched as a single part 0, and
		// partFile maps part 0 to the temp file itself.
		if (fileLengthBytes < partSizeBytes * 1.5D) {
			PartDownloader pd = new PartDownloader(this, remoteName, destinationTemp, targetFile, localMD5, 0, 0, fileLengthBytes, new Object());
			partDownloaders.add(pd);
			pd.awaitResult();
		} else {
			File mainFile = destinationTemp;
			File md5File = new File(mainFile.getParent() + "/" + mainFile.getName() + ".md5");
			String remoteMD5 = "";
			try {
				if (md5File.exists()) {
					byte[] md5Bytes = FileUtils.readFile(md5File);
					remoteMD5 = new String(md5Bytes);
				}
			} catch (Exception localException1) {}
			// parts left over from a different file version are discarded
			if (!remoteMD5.equals(localMD5)) {
				// Deletes parts 1, 2, ... up to the first missing number, checking at most 10000.
				int i = 1;
				while (i <= 10000) {
					File part = partFile(destinationTemp, i);
					if (!part.exists()) {
						break;
					}
					part.delete();
					i++;
				}
			}
			// The .md5 marker records the expected checksum, so a later run can tell whether
			// leftover parts still match.
			try {
				FileOutputStream md5Out = new FileOutputStream(md5File, false);
				md5Out.write(localMD5.getBytes());
				md5Out.close();
			} catch (Exception localException2) {}
			
			int partCount = fileLengthBytes / partSizeBytes;
			if (partCount < 1) {
				partCount = 1;
			}
			int partLength = fileLengthBytes / partCount;
			int offset = 0;
			for (int i = 1; i <= partCount; i++) {
				int partLen = partLength;
				// Only the last part has fewer than partLength bytes left after it, so it takes
				// the remainder: 450001 bytes give partCount 2 and partLength 225000, so part 1 is
				// 225000 bytes and part 2 is 225001.
				if (fileLengthBytes - (offset + partLen) < partLength) {
					partLen = fileLengthBytes - offset;
				}
				File part = partFile(destinationTemp, i);
				// A part file of exactly the expected length is kept from an earlier run and is
				// only reported as progress.
				if ((part.exists()) && (part.length() == partLen)) {
					offset += partLen;
					listener.addProgress(destinationTemp.getName(), partLen);
				} else {
					PartDownloader pd = new PartDownloader(this, remoteName, destinationTemp, targetFile, localMD5, i, offset, partLen, partDownloaders);
					
					partDownloaders.add(pd);
					offset += partLen;
					if (limitParts) {
						waitForParts(partDownloaders);
					}
				}
			}

			for (PartDownloader pd : (Vector<PartDownloader>) partDownloaders) {
				pd.awaitResult();
			}
			
			boolean allExist = true;
			for (int i = 1; i <= partCount; i++) {
				File part = partFile(destinationTemp, i);
				if (!part.exists()) {
					allExist = false;
				}
			}
			if (allExist) {
				// Rewrites the temp file from the parts in numeric order, deleting each one after
				// copying; an exception stops the join and leaves the outcome to the MD5 check.
				try (FileOutputStream out = new FileOutputStream(destinationTemp, false)) {
					for (int i = 1; i <= partCount; i++) {
						File part = partFile(destinationTemp, i);
						byte[] data = FileUtils.readFile(part);
						out.write(data);
						out.flush();
						part.delete();
					}
				} catch (Exception localException3) {}
			} else {
				for (int i = 1; i <= partCount; i++) {
					File part = partFile(destinationTemp, i);
					if (part.exists()) {
						part.delete();
					}
				}
			}
			md5File.delete();
		}

		String calculatedMD5 = null;
		// An empty or missing temp file leaves calculatedMD5 null, which counts as a failure.
		if (destinationTemp.length() > 0L) {
			calculatedMD5 = FileUtils.toHex(FileUtils.md5(destinationTemp));
		}
		attempts += 1;
		if ((localMD5 != null) && (calculatedMD5 != null) && (calculatedMD5.equals(localMD5))) {
			if (targetFile.exists()) {
				targetFile.delete();
			}
			FileUtils.moveFile(destinationTemp, targetFile);
			System.out.println("RENAME TO> " + targetFile + " > " + destinationTemp);
			return true;
		}
		destinationTemp.delete();
		// Parts skipped as already complete are not in this list, so their reported progress is
		// not taken back.
		int cancelledBytes = 0;
		for (PartDownloader pd : (Vector<PartDownloader>) partDownloaders) {
			cancelledBytes += pd.bytesTransferred;
		}
		listener.addProgress(targetFile.getName(), -cancelledBytes);
		failures += 1;
		return false;
	}

	/**
	 * Loops while at least maxConnections parts are unfinished: it checks at once, then again
	 * after each wait of up to 5 seconds on the list's monitor, the same object handed to each
	 * PartDownloader. With a cap of 5 it returns when four or fewer parts are unfinished.
	 */
	private void waitForParts(Vector partDownloaders) {
		listener.shutdown();
		
		synchronized (partDownloaders) {
			int retries = -1;
			double inProgress;
			do
			{
				retries++;
				if (retries >= 1) {
					try {
						partDownloaders.wait(5000L);
					} catch (Exception localException) {}
				}
				inProgress = 0.0D;
				for (PartDownloader pd : (Vector<PartDownloader>) partDownloaders) {
					if (!pd.isFinished()) {
						inProgress += 1.0D;
					}
				}
			} while (inProgress >= maxConnections);
		}
	}

	public final int getMaxConnections()
	{
		return maxConnections;
	}

	/**
	 * Reads the stream in 4 KB chunks; any exception is printed and null is returned.
	 */
	public static byte[] downloadBytes(URL url)
	{
		try (InputStream in = url.openStream())
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] tmp = new byte[4096];
			
			int numRead = 0;
			while ((numRead = in.read(tmp)) > 0) {
				out.write(tmp, 0, numRead);
				out.flush();
			}
			return out.toByteArray();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns {socket, host} or null. It tries in turn: an idle socket opened for a host other
	 * than the current one, the fallback hosts, the shuffled primary hosts, any live idle socket,
	 * and then five direct connects to the current host. Excluded hosts are skipped only in the
	 * fallback and primary steps.
	 */
	public final Object[] acquireConnection(Vector excluded)
	{
		
		synchronized (idleConnections) {
			if (!mirrorsFetched) {
				try {
					Vector mirrorsList = new Vector();
					URL localURL = new URL("http://" + host.replaceFirst(":.*", "") + "/download.mirrors?" + System.currentTimeMillis());
					byte[] mirrorsTxt = null;
					int remaining = 0;
					while ((mirrorsTxt == null) && (remaining++ < 3)) {
						mirrorsTxt = downloadBytes(localURL);
					}
					if ((mirrorsTxt != null) && (mirrorsTxt.length > 0)) {
						// Splits the reply on whitespace and keeps the host part of each token
						// containing http, if it looks like name.domain. A random one then
						// replaces the host name, keeping the port, unless DOWNLOADHOST overrides
						// it.
						for (String s : new String(mirrorsTxt).replaceFirst("^\\s+", "").replaceAll("\\s+", "\n").split("\n")) {
							if (s.contains("http")) {
								s = s.toLowerCase().replaceFirst("https?:\\/\\/([^/]+).*", "$1");
								if ((s != null) && (s.matches("\\w+\\.\\w+[\\w\\-\\.]*")))
									mirrorsList.add(s);
							}
						}
					}
					if (mirrorsList.size() > 0) {
						String mirror = (String)mirrorsList.get((int)(Math.random() * mirrorsList.size()));
						int port = parsePort(host);
						host = (mirror + ":" + port);
					}
					String forcedDL = System.getProperty("DOWNLOADHOST");
					if (forcedDL != null) {
						int port = parsePort(host);
						host = (forcedDL + ":" + port);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				mirrorsFetched = true;
			}
		}
		
		synchronized (idleConnections) {
			if (idleConnections.size() > 0) {
				Vector deadConnections = new Vector();
				
				SyncSocket firstAlternate = null;
				// Dead sockets met before the first live socket recorded for a different host are
				// removed, and that live socket is taken.
				for (SyncSocket m : (Vector<SyncSocket>) idleConnections) {
					if (!m.isConnected()) {
						deadConnections.add(m);
						continue;
					}
					String prevHost = (String)hostByConnection.get(m);
					if (!prevHost.equals(host)) {
						firstAlternate = m;
						break;
					}
				}
				for (SyncSocket m : (Vector<SyncSocket>) deadConnections) {
					idleConnections.remove(m);
					hostByConnection.remove(m);
				}
				if (firstAlternate != null) {
					idleConnections.remove(firstAlternate);
					String prevHost = (String)hostByConnection.remove(firstAlternate);
					return new Object[] { firstAlternate, prevHost };
				}
			}
		}
		
		// Iterates a copy so failing entries can be removed; the loop variable hides the host
		// field here.
		for (String host : (Vector<String>) fallbackHosts.clone()) {
			if (!excluded.contains(host)) {
				try {
					String hostOnly = Downloader.stripPort(host);
					int port = Downloader.parsePort(host);
					SyncSocket newM = new SyncSocket(hostOnly, port, 5000);
					if (newM.getSocket().isConnected()) {
						newM.writeInt(-1);
						return new Object[] { newM, host };
					}
					continue;
				} catch (Exception ex) {
					ex.printStackTrace();
					fallbackHosts.remove(host);
				}
				continue;
			}
		}
		
		Vector possibleHosts = (Vector)primaryHosts.clone();
		Collections.shuffle(possibleHosts);
		final Downloader dl = this;
		
		final Vector returnList = new Vector();
		final Vector tasks = new Vector();
		for (String host : (Vector<String>) possibleHosts) {
			String h = host;
			if (!excluded.contains(h)) {
				String hostOnly = Downloader.stripPort(h);
				int port = Downloader.parsePort(h);
				// Each ConnectTask gets the shared tasks and returnList vectors; host here is
				// again the loop variable.
				new ConnectTask(this, tasks, returnList, hostOnly, port, h, dl);
				// While three or more tasks are listed and no connection has been returned, calls
				// await(1000) on a randomly chosen task before trying the next host.
				while ((returnList.size() == 0) && (tasks.size() >= 3)) {
					try {
						Collections.shuffle(tasks);
						BaseTask task = (BaseTask)tasks.get(0);
						task.await(1000);
					} catch (Exception localException1) {
					}
				}
				if (returnList.size() > 0) {
					break;
				}
			}
		}
		BaseTask task;
		// Keeps calling await on the remaining tasks until a connection is returned or none are
		// listed; the first connection is used and any extras are closed.
		while ((returnList.size() == 0) && (tasks.size() > 0)) {
			try {
				Collections.shuffle(tasks);
				task = (BaseTask)tasks.get(0);
				task.await(1000);
			} catch (Exception localException2) {
			}
		}
		Object[] rv = null;
		if (returnList.size() > 0) {
			rv = (Object[])returnList.remove(0);
		}
		try {
			for (Object[] spare : (Vector<Object[]>) returnList) {
				((SyncSocket)spare[0]).closeSocket();
			}
			
		} catch (Exception localException3) {}
		if (rv != null) {
			return rv;
		}
		
		synchronized (idleConnections) {
			if (idleConnections.size() > 0) {
				Vector deadConnections = new Vector();
				SyncSocket firstAlternate = null;
				for (SyncSocket m : (Vector<SyncSocket>) idleConnections) {
					if (m.isConnected()) {
						firstAlternate = m;
						break;
					}
					deadConnections.add(m);
				}
				for (SyncSocket m : (Vector<SyncSocket>) deadConnections) {
					idleConnections.remove(m);
					hostByConnection.remove(m);
				}
				if (firstAlternate != null) {
					idleConnections.remove(firstAlternate);
					String prevHost = (String)hostByConnection.remove(firstAlternate);
					return new Object[] { firstAlternate, prevHost };
				}
			}
		}
		// Last resort: five connects to the current host with timeout argument 30000, 100 ms
		// apart.
		for (int retry = 0; retry < 5; retry++) {
			try {
				String hostOnly = stripPort(host);
				int port = parsePort(host);
				SyncSocket newM = new SyncSocket(hostOnly, port, 30000);
				if (newM.isConnected()) {
					newM.writeInt(-1);
					return new Object[] { newM, host };
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try
			{
				Thread.sleep(100L);
			} catch (Exception localException4) {}
		}
		return null;
	}

	public final void releaseConnection(SyncSocket m, String host)
	{
		if (m.isConnected()) {
			synchronized (idleConnections) {
				idleConnections.add(m);
				hostByConnection.put(m, host);
			}
		}
	}

	/**
	 * Part 0 is the temp file itself; part n is the temp file's name plus .partn in the same
	 * directory, for example x.tmp.part3.
	 */
	static File partFile(File destinationTmp, int partNumber)
	{
		if (partNumber == 0) {
			return destinationTmp;
		}
		return new File(destinationTmp.getParent() + "/" + destinationTmp.getName() + ".part" + partNumber);
	}

	public final void addProgress(String fileName, int count) {}

	public final int getProgress()
	{
		return 0;
	}

	public final void startDownload(long totalLength, int fileCount) {}

	public final void finish() {}

	public final void shutdown() {}

	public final void addFile(String fileName, long fileLength) {}

	public final void removeFile(String fileName) {}

	@Override
	protected void finalize()
	{
		releaseConnections();
	}

	// adds read bytes and recomputes the average speed once per sample interval
	static void addBytesRead(Downloader dl, int count)
	{
		synchronized (dl) {
			dl.bytesRead += count;
			long now;
			if ((now = System.currentTimeMillis()) - dl.sampleStart >= sampleIntervalMs) {
				// Divides by the window length, not by the measured elapsed time: 2048000 new
				// bytes over a 20000 ms window give 102400 bytes per second, printed as 100KB.
				dl.averageSpeed = (int) ((dl.bytesRead - dl.bytesAtLastSample) / (sampleIntervalMs / 1000.0));
				dl.bytesAtLastSample = dl.bytesRead;
				dl.sampleStart = now;
				dl.sampleCount++;
				System.out.println("SOCKET READ AVERAGE>>>> " + dl.averageSpeed / 1024 + "KB");
			}
		}
	}
}
