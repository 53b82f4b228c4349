/*
 * Checks that ZipArchive writes byte-identical archives for the same files, whatever order they
 * are added in and whenever they are saved, that save returns false while nothing is added, and
 * that entries are stored under the file name alone.
 */
package com.lorrelia.synchronizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipArchiveTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sameFilesGiveTheSameBytesEveryTime() throws Exception {
		File a = tmp.newFile("a.txt");
		File b = new File(tmp.newFolder("sub"), "b.txt");
		Files.write(a.toPath(), "first".getBytes());
		Files.write(b.toPath(), "second".getBytes());
		File zip1 = new File(tmp.getRoot(), "one.zip");
		File zip2 = new File(tmp.getRoot(), "two.zip");

		ZipArchive archive = new ZipArchive(zip1);
		// With no files added, save reports false.
		assertFalse(archive.save());
		archive.addFiles(new String[] { b.getPath(), a.getPath() });
		archive.save();
		// The clock moves on by more than a second between the two saves, so equal bytes show that
		// the archives record no time of saving.
		Thread.sleep(1100);
		ZipArchive again = new ZipArchive(zip2);
		again.addFiles(new String[] { a.getPath(), b.getPath() });
		again.save();

		assertArrayEquals(Files.readAllBytes(zip1.toPath()), Files.readAllBytes(zip2.toPath()));
		ZipFile read = new ZipFile(zip1);
		// getEntry("b.txt") finds the file from "sub", so the entry carries no folder path; a null
		// entry would fail the test.
		assertEquals("second", new String(read.getInputStream(read.getEntry("b.txt")).readAllBytes()));
		read.close();
	}
}
