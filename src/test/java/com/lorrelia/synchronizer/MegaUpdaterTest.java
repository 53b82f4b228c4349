/*
 * Each test serves a temporary site folder over HTTP, indexes site/app with IndexGenerator and
 * syncs it into an install folder with MegaUpdater. Tests then compare the fetched counts, the
 * files byte for byte, and the listener calls that Recorder logs. The cases cover skipping
 * matching files, dropping other systems' starters, fetching core entries first, announcing the
 * others one by one, an already completed name, an unreadable index and an MD5 mismatch.
 */
package com.lorrelia.synchronizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubs.UpdateServer;

public class MegaUpdaterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private File site;
	private File install;
	private String url;

	// records what the updater reports, as UpdatePanel would receive it
	private class Recorder implements ProgressListener {
		/**
		 * Only the start, add, remove and finish calls are logged as events, while addProgress
		 * just sums byte counts.
		 */
		Vector<String> events = new Vector<String>();
		int bytes = 0;

		public void startDownload(long length, int timeout) {
			// " wait" marks a nonzero timeout; sync passes 15000 unless setSkipWait was called.
			events.add("start " + length + (timeout > 0 ? " wait" : ""));
		}
		public void addFile(String file, long length) {
			// " after core" appears once app.conf is installed, which shows an announced file
			// comes only after the core entries are done.
			events.add("add " + file + " " + length + (new File(install, "app.conf").exists() ? " after core" : ""));
		}
		public void removeFile(String file) {
			events.add("remove " + file);
		}
		/**
		 * Synchronized because sync lets more than one download run at once during the core phase.
		 */
		public synchronized void addProgress(String file, int count) {
			bytes += count;
		}
		public void finish() {
			events.add("finish");
		}
		public void shutdown() {
		}
		public int getProgress() {
			return bytes;
		}
	}

	@Before
	public void startServer() throws Exception {
		site = tmp.newFolder("site");
		install = tmp.newFolder("install");
		new File(site, "app").mkdir();
		server = UpdateServer.start(site, 0);
		// No trailing slash, since the MegaUpdater constructor adds one.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private File write(File dir, String name, String text) throws Exception {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	/**
	 * The folder to index goes first, followed by any flags.
	 */
	private void index(String... flags) {
		String[] args = new String[flags.length + 1];
		args[0] = new File(site, "app").getPath();
		System.arraycopy(flags, 0, args, 1, flags.length);
		IndexGenerator.main(args);
	}

	private void assertSame(String name) throws Exception {
		assertArrayEquals(name, Files.readAllBytes(new File(site, "app/" + name).toPath()), Files.readAllBytes(new File(install, name).toPath()));
	}

	@Test
	public void fetchesOnlyWhatDiffersAndThisSystemsStarter() throws Exception {
		write(site, "app/keep.txt", "kept");
		write(site, "app/changed.txt", "new!");
		write(site, "app/sub/added.txt", "added");
		for (String starter : new String[] { "starter", "starter.exe", "starter.sh" })
			write(site, "app/" + starter, "run " + starter);
		// noondemand leaves no core mark, so every entry is fetched plainly with no addFile or
		// removeFile events.
		index("noondemand");
		File keep = write(install, "keep.txt", "kept");
		// An old timestamp lets the check at the end show that a matching file is not rewritten.
		keep.setLastModified(1000000000000L);
		write(install, "changed.txt", "old!");

		MegaUpdater updater = new MegaUpdater(url, install.getPath());
		Recorder recorder = new Recorder();
		updater.setListener(recorder);
		updater.setRemoveStarters();
		// The three are changed.txt, sub/added.txt and starter.sh, the starter name sync keeps
		// when os.name starts with neither win nor mac.
		assertEquals(3, updater.sync());

		assertSame("changed.txt");
		assertSame("sub/added.txt");
		assertSame("starter.sh");
		assertFalse(new File(install, "starter").exists() || new File(install, "starter.exe").exists());
		assertEquals(1000000000000L, keep.lastModified());
		// "new!" is 4 bytes, "added" 5 and "run starter.sh" 14, for a total of 23.
		long total = 4 + 5 + "run starter.sh".length();
		assertEquals(Arrays.asList("start " + total + " wait", "finish"), recorder.events);
		assertEquals(total, recorder.bytes);
		updater = new MegaUpdater(url, install.getPath());
		updater.setRemoveStarters();
		// Everything now matches, so sync returns 0 before any listener call.
		assertEquals(0, updater.sync());
	}

	@Test
	public void coreEntriesComeFirstAndTheOthersAreAnnouncedOneByOne() throws Exception {
		write(site, "app/app.conf", "MAINS:\n");
		write(site, "app/img/logo.png", "picture");
		write(site, "app/sound.wav", "a longer sound");
		// Without flags, app.conf gets the core mark.
		index();
		MegaUpdater updater = new MegaUpdater(url, install.getPath());
		Recorder recorder = new Recorder();
		updater.setListener(recorder);
		// The handler plus a core mark means the remaining entries are each announced and fetched
		// one at a time.
		updater.registerMissingResourceHandler(true);
		updater.setSkipWait();
		assertEquals(3, updater.sync());
		// 28 is 7 for "MAINS:\n", 7 for "picture" and 14 for "a longer sound". sound.wav comes
		// before logo.png because entries are sorted largest first, and names are shortened to the
		// file name.
		assertEquals(Arrays.asList("start 28", "add sound.wav 14 after core", "remove sound.wav",
			"add logo.png 7 after core", "remove logo.png", "finish"), recorder.events);
		assertSame("img/logo.png");

		// with no core mark in the index every entry is fetched plainly
		index("noondemand");
		File plain = tmp.newFolder("plain");
		updater = new MegaUpdater(url, plain.getPath());
		recorder = new Recorder();
		updater.setListener(recorder);
		updater.registerMissingResourceHandler(true);
		assertEquals(3, updater.sync());
		assertEquals(Arrays.asList("start 28 wait", "finish"), recorder.events);
	}

	@Test
	public void aNameAlreadyFetchedIsNotLeftDownloading() {
		MegaUpdater updater = new MegaUpdater(url, install.getPath());
		updater.completed.add("done.txt");
		// The key is already in completed, and isDownloading must not report it after the task is
		// constructed.
		new DownloadTask(updater, updater, "done.txt", "done.txt", new File(install, "done.txt"), "", 0, true);
		assertFalse(updater.isDownloading("done.txt"));
	}

	@Test
	public void anUnreadableIndexFetchesNothing() {
		// No index exists under this path, so readIndex yields null and sync stops before
		// reporting anything.
		MegaUpdater updater = new MegaUpdater(url + "/missing/", install.getPath());
		Recorder recorder = new Recorder();
		updater.setListener(recorder);
		assertEquals(0, updater.sync());
		assertTrue(recorder.events.isEmpty());
	}

	@Test
	public void aFileFailingItsMd5IsNotInstalled() throws Exception {
		write(site, "app/data.txt", "original");
		index();
		// "original" and "tampered" are both 8 bytes, so only the MD5 comparison tells the served
		// file from the indexed one.
		write(site, "app/data.txt", "tampered");
		MegaUpdater updater = new MegaUpdater(url, install.getPath());
		assertEquals(0, updater.sync());
		assertFalse(new File(install, "data.txt").exists());
		// Neither the target nor its .tmp file may be left behind after the rejected download.
		assertFalse(new File(install, "data.txt.tmp").exists());
	}
}
