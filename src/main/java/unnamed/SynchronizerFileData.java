/*
 * Describes one file to synchronize into a local folder, by its relative name, its expected MD5
 * hex string and its size, and brings the local copy up to date. verify accepts an existing file
 * of the right size and hash. Otherwise download fetches the file into a sibling .tmp file whose
 * first 32 bytes hold the expected hash, resuming with a Range request, and copies the body into
 * the real file only after the full size and hash check out. done and downloadedBytes are set by
 * both paths, while the static totalBytes counts bytes received by all instances under the shared
 * lock.
 */
package unnamed;

import com.lorrelia.synchronizer.utils.SynchUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class SynchronizerFileData implements Comparable {

	private final String fileName;
	/**
	 * Holds the bytes of the hex string as given; they are compared with lowercase hex from toHex,
	 * so an upper-case digest string never matches.
	 */
	private final byte[] expectedMd5;
	private final long size;
	private long downloadedBytes;
	/**
	 * checkAttempted lets download skip a second local check once verify has run.
	 */
	private boolean done = false, checkAttempted = false;
	/**
	 * Shared by every instance and changed only while holding lock.
	 */
	private static Long totalBytes = 0L;
	private static Object lock = new Object();

	public SynchronizerFileData(String radicalPath,
	        String md5, long fileSize) {
		fileName = radicalPath;
		expectedMd5 = md5.getBytes();
		size = fileSize;
		downloadedBytes = 0;
	}

	public final long getSize() {
		return size;
	}

	public final long getDownloadedBytes() {
		return downloadedBytes;
	}

	/**
	 * Synchronized on this, like the commit in substituteTempFile, so a check and a commit cannot
	 * run at the same time.
	 */
	public final synchronized boolean verify(File folder) {

		if (done) {
			return true;
		}

		checkAttempted = true;

		if (matchesLocalFile(folder)) {
			downloadedBytes = size;
			done = true;
			return true;
		}

		return false;

	}

	private final boolean matchesLocalFile(File folder) {
		try {
			File f = new File(folder, fileName);

			// Rejects names such as ../x that resolve outside the folder.
			if (!isInsideFolder(folder, f)) {
				return false;
			}

			if (!f.exists()) {
				return false;
			}

			// The size is checked first, so files of the wrong length are never hashed.
			if (f.length() != size) {
				return false;
			}

			final MessageDigest digest = MessageDigest.getInstance("MD5");

			int count;
			byte[] data = new byte[16384];

			try (FileInputStream fis = new FileInputStream(f)) {
				while ((count = fis.read(data)) > 0) {
					digest.update(data, 0, count);
				}
			}

			return Arrays.equals(toHex(digest.digest()).getBytes(),
			        expectedMd5);

		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Appending a separator stops /data/app from accepting /data/app2/x, because the file's
	 * canonical path must start with /data/app/.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (final IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static String toHex(byte[] data) {
		final char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
		        '9', 'a', 'b', 'c', 'd', 'e', 'f', };
		final StringBuffer digest = new StringBuffer(
		        data.length << 1);
		for (int i = 0; i < data.length; i++) {
			// Masking before the shift undoes sign extension: the byte 0xA3 (-93) gives 'a' and
			// then '3'.
			digest.append(digits[(data[i] & 0xF0) >>> 4]);
			digest.append(digits[data[i] & 0x0F]);
		}
		return digest.toString();
	}

	public final boolean download(File folder, String urlBase,
	        final CancelCallback cancelCallback) {

		System.out.println("SynchronizerFileData.downloadFile()" + urlBase);

		synchronized (this) {
			// Because && binds tighter than ||, verify runs here only if no earlier check was
			// made.
			if (done || !checkAttempted && verify(folder)) {
				return true;
			}
		}

		File localFile = new File(folder, fileName);
		File localTempFile = new File(folder, fileName + ".tmp");

		if (!isInsideFolder(folder, localFile)
		        || !isInsideFolder(folder, localTempFile)) {
			new Throwable("File outside of folder: " + fileName)
			        .printStackTrace();
			return false;
		}

		if (!localTempFile.getParentFile().exists()) {
			// Checked again under the shared lock, so threads creating the same directory take
			// turns; a failed mkdirs is only printed.
			synchronized (lock) {
				if (!localTempFile.getParentFile().exists()) {
					if (!localTempFile.getParentFile().mkdirs()) {
						new Throwable("Could not mkdirs "
						        + localTempFile.toString())
						        .printStackTrace();
					}
				}
			}
		}

		FileOutputStream fos = null;
		URLConnection urlConnection = null;

		int attempts = 0;
		MAIN_LOOP: while (true) {
			// Allows at most 10 tries; the pause before each grows by 100 ms, from 100 ms up to
			// 1000 ms.
			if (attempts++ >= 10) {
				return false;
			}
			try {
				if (attempts > 0) {
					Thread.sleep(100 * attempts);
				}

				// From the sixth try on, the base URL is switched to https for all remaining
				// tries.
				if (attempts > 5) {
					System.out.println("HTTP not working lets use HTTPS");
					urlBase = urlBase.replace("http:", "https:");
				}
				// Using the current time as the query makes every request URL distinct.
				urlConnection = SynchUtil.getAvailableConnection(
				        (urlBase.endsWith("/") ? urlBase : urlBase + "/")
				                + fileName + "?" + System.currentTimeMillis(),
				        60000);

				// A null connection ends the download without retrying.
				if (urlConnection == null) {
					return false;
				}

				boolean partiallyDownloaded = false;

				// A temp file starts with the 32 hex characters of the expected MD5
				if (localTempFile.exists()) {
					try (FileInputStream streamReaded = new FileInputStream(
					        localTempFile)) {
						byte[] bufferReaded = new byte[32];

						final int readedMd5 = readHeader(streamReaded,
						        bufferReaded);

						System.out.println("readedMd5 = " + readedMd5);

						// Resumes only when the header holds exactly the expected hash; e.g. a
						// 1,032-byte temp file means 1,000 body bytes are already held.
						if (readedMd5 == 32 && Arrays.equals(bufferReaded,
						        expectedMd5)) {

							partiallyDownloaded = true;
							downloadedBytes = localTempFile.length() - 32;

							// A complete temp file is committed if its hash matches. Otherwise it
							// is deleted and the download restarts from zero, or, if the delete
							// fails, the try is repeated after a second.
							if (downloadedBytes == size) {
								if (checksumMatches(localTempFile,
								        expectedMd5)) {
									substituteTempFile(
									        localFile,
									        localTempFile);
									streamReaded.close();
									break MAIN_LOOP;
								}
								streamReaded.close();
								if (localTempFile.delete()) {
									downloadedBytes = 0;
									partiallyDownloaded = false;
								} else {
									System.err
									        .println("Error deleting file "
									                + localTempFile);
									Thread.sleep(1000);
									continue;
								}
							}

							if (downloadedBytes > size) {
								streamReaded.close();
								new Throwable(
								        "Error1: "
								                + fileName
								                + " downloaded size = + "
								                + downloadedBytes
								                + " + is bigger than file should be "
								                + size)
								        .printStackTrace();
								if (localTempFile.delete()) {
									downloadedBytes = 0;
								}
								return false;
							}
						}

						streamReaded.close();
					}
				}

				// Asks for the rest of the file, e.g. bytes=1000- after 1,000 bytes are held.
				if (downloadedBytes > 0) {
					urlConnection.setRequestProperty(
					        "Range",
					        "bytes=" + downloadedBytes + "-");
				}

				// Appends to a matching temp file; otherwise truncates it and writes the hash
				// header first.
				fos = new FileOutputStream(localTempFile,
				        partiallyDownloaded);

				if (!partiallyDownloaded) {
					downloadedBytes = 0;
					fos.write(expectedMd5);
				}

				if (cancelCallback.isCancelled()) {
					return false;
				}

				final InputStream is = urlConnection.getInputStream();

				int count;
				// At most 2 MiB, and never larger than the file itself, but at least one byte, so that
				// reading an empty file ends.
				byte data[] = new byte[(int) Math.min(Math.max(size, 1),
				        2 * 1024 * 1024)];
				int runs = 0;

				BULK_LOOP: while (true) {
					// On cancellation between reads, a file that is already complete and correct
					// is still committed and true is returned; otherwise false is returned and the
					// temp file is kept.
					if (cancelCallback.isCancelled()) {
						fos.flush();
						fos.close();
						is.close();
						if (downloadedBytes == size
						        && checksumMatches(
						                localTempFile,
						                expectedMd5)) {
							substituteTempFile(
							        localFile,
							        localTempFile);
							return true;
						}
						return false;
					}

					if ((count = is.read(data)) == -1) {
						break BULK_LOOP;
					}

					// Every received byte counts toward the shared total, including bytes from
					// tries that later fail.
					synchronized (lock) {
						totalBytes += count;
					}

					downloadedBytes += count;

					// Receiving more than size bytes discards the temp file and fails without
					// retrying.
					if (downloadedBytes > size) {
						fos.flush();
						fos.close();

						is.close();

						new Throwable(
						        "Error2: "
						                + fileName
						                + " downloaded size = "
						                + downloadedBytes
						                + " is bigger than file should be = "
						                + size).printStackTrace();
						if (localTempFile.delete()) {
							downloadedBytes = 0;
						}
						return false;
					}

					fos.write(data, 0, count);

					// Flushes after every 12th chunk, because runs reaches 11 on the twelfth
					// write.
					if (runs++ > 10) {
						fos.flush();
						runs = 0;
					}
				}

				is.close();
				fos.flush();
				fos.close();

				// A body shorter than size deletes the temp file and fails without retrying.
				if (downloadedBytes != size) {
					new Throwable(
					        "Error3: "
					                + "downloaded size = "
					                + downloadedBytes
					                + "is different than file should be "
					                + size + "for " + fileName)
					        .printStackTrace();

					if (localTempFile.delete()) {
						downloadedBytes = 0;
					}

					return false;

				}

				if (checksumMatches(localTempFile, expectedMd5)) {
					substituteTempFile(localFile, localTempFile);
				} else {
					// Retries: the next try finds a full-size temp file with a bad hash, deletes
					// it and fetches the file again from zero.
					continue;
				}

				break;

			} catch (final ConnectException ce) {
				ce.printStackTrace();
			} catch (final SocketTimeoutException ste) {
				ste.printStackTrace();
			} catch (final Exception ex) {
				ex.printStackTrace();
				return false;
			} finally {
				// Runs after every try, including one left by continue or return, and closes that
				// try's streams.
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (urlConnection != null) {
					try {
						urlConnection.getInputStream().close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return true;
	}

	/**
	 * Reads until it has 32 bytes or reaches end of file and returns the count, so a 20-byte temp
	 * file yields 20 and is not resumed.
	 */
	private final static int readHeader(FileInputStream streamReaded,
	        byte[] bufferReaded) throws IOException {
		int offset = 0;
		int count = -1;
		while ((count = streamReaded.read(bufferReaded, offset,
		        (32) - offset)) != -1) {
			if ((offset + count) == 32) {
				return 32;
			}

			offset += count;
		}

		return offset;
	}

	@Override
	public final String toString() {
		return fileName;
	}

	/**
	 * Copies the body after the 32-byte header into the real file, then deletes the temp file and
	 * marks the entry done at its full size.
	 */
	private void substituteTempFile(File localFile,
	        File localTempFile) throws IOException {
		synchronized (this) {
			int count;
			byte[] data = new byte[16384];

			try (FileOutputStream fos = new FileOutputStream(localFile);
			        FileInputStream fin = new FileInputStream(localTempFile)) {
				byte[] codes = new byte[32];
				fin.read(codes);

				while ((count = fin.read(data)) > 0) {
					fos.write(data, 0, count);
				}

				fos.flush();
			}
			localTempFile.delete();
			done = true;
			downloadedBytes = size;
		}
		System.out
		        .println("SynchronizerFileData.substituteTempFile >>> "
		                + fileName);
	}

	/**
	 * Hashes only the body after the header and compares its lowercase hex with the expected
	 * bytes.
	 */
	private static boolean checksumMatches(File localTempFile,
	        byte[] md5bytes) throws IOException, NoSuchAlgorithmException {

		final MessageDigest digest = MessageDigest.getInstance("MD5");

		int count;
		byte[] data = new byte[16384];

		try (FileInputStream fis = new FileInputStream(localTempFile)) {
			byte[] buff = new byte[32];
			readHeader(fis, buff);

			while ((count = fis.read(data)) > 0) {
				digest.update(data, 0, count);
			}
		}

		return Arrays.equals(
		        md5bytes,
		        toHex(
		                digest.digest()).getBytes());
	}

	/**
	 * Returns true when an entry describes the same content: the same length and a byte-identical
	 * hash string.
	 */
	public final boolean matches(String md5, long length) {
		if (length == size && Arrays.equals(expectedMd5, md5.getBytes())) {
			return true;
		}

		return false;
	}

	public final String getFileName() {
		return fileName;
	}

	public final boolean isDone() {
		return done;
	}

	/**
	 * Orders larger files first, so sizes 5 and 10 put 10 before 5; an argument of any other type
	 * throws ClassCastException.
	 */
	@Override public final int compareTo(Object obj) {
		SynchronizerFileData other = (SynchronizerFileData) obj;

		return Long.valueOf(other.size).compareTo(
		        Long.valueOf(size));
	}
}
