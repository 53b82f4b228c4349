/*
 * Builds folders in a temporary directory, runs IndexGenerator.main over them and checks the
 * index.mu it writes. Each file gets one name=md5=length line, and app.conf carries a leading !
 * unless noondemand is passed. A companion index.mu.md5 holds the index's own hash and length. A
 * 40-file index is stored in gzip form, while a one-file index is plain text.
 */
package com.lorrelia.synchronizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IndexGeneratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String index(File dir) throws Exception {
		// Goes through decompress so a test reads the same text whether the index was stored plain
		// or gzipped, decoded as ISO-8859-1 just as MegaUpdater.readIndex does.
		return new String(IndexGenerator.decompress(Files.readAllBytes(new File(dir, "index.mu").toPath())), "ISO-8859-1");
	}

	private static String md5(byte[] data) throws Exception {
		return FileUtils.toHex(java.security.MessageDigest.getInstance("MD5").digest(data));
	}

	@Test
	public void indexListsEveryFileAndMarksCoreOnesUnlessNoOnDemand() throws Exception {
		File dir = tmp.newFolder("files");
		new File(dir, "sub").mkdir();
		Files.write(new File(dir, "app.conf").toPath(), "MAINS:\n".getBytes());
		Files.write(new File(dir, "sub/a.txt").toPath(), "hello".getBytes());

		IndexGenerator.main(new String[] { dir.getPath() });
		String[] lines = index(dir).split("\n");
		// Sorted so the assertion does not depend on the order in which the generator walks the
		// folder.
		Arrays.sort(lines);
		// "MAINS:\n" is 7 bytes and "hello" 5, and the file in the subfolder is named with a
		// forward slash.
		assertArrayEquals(new String[] { "!app.conf=" + md5("MAINS:\n".getBytes()) + "=7", "sub/a.txt=" + md5("hello".getBytes()) + "=5" }, lines);
		File indexFile = new File(dir, "index.mu");
		// The .md5 file holds the hex MD5 of index.mu, "=", then its byte length.
		assertEquals(FileUtils.toHex(FileUtils.md5(indexFile)) + "=" + indexFile.length(), new String(Files.readAllBytes(new File(dir, "index.mu.md5").toPath())));

		// Reindexes the same folder, given with a trailing slash this time, and the noondemand
		// flag drops every core mark.
		IndexGenerator.main(new String[] { dir.getPath() + "/", "noondemand" });
		assertTrue(index(dir).contains("app.conf="));
		assertFalse(index(dir).contains("!"));
	}

	@Test
	public void largeIndexIsStoredGzippedAndSmallOnePlain() throws Exception {
		File dir = tmp.newFolder("many");
		for (int i = 0; i < 40; i++) {
			Files.write(new File(dir, "file" + i + ".txt").toPath(), ("content " + i).getBytes());
		}
		IndexGenerator.main(new String[] { dir.getPath() });
		byte[] stored = Files.readAllBytes(new File(dir, "index.mu").toPath());
		// The gzip form starts with the six-character marker.
		assertEquals("<GZIP>", new String(stored, 0, 6, "ISO-8859-1"));
		assertEquals(40, index(dir).split("\n").length);

		File small = tmp.newFolder("small");
		Files.write(new File(small, "one.txt").toPath(), "1".getBytes());
		IndexGenerator.main(new String[] { small.getPath() });
		// A small index is written as its single line with no marker and no trailing newline.
		assertEquals("one.txt=" + md5("1".getBytes()) + "=1", new String(Files.readAllBytes(new File(small, "index.mu").toPath())));
	}
}
