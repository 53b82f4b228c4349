/*
 * Runs SynchronizerGui.run end to end: writes a config file naming the HTTP URL and the install
 * folder, serves a folder through UpdateServer for the length of the run, and checks the boolean
 * result. One test indexes the served folder with IndexGenerator and expects every file,
 * subfolders included, copied into the install folder; the other serves an empty folder and
 * expects false.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lorrelia.synchronizer.IndexGenerator;
import com.sun.net.httpserver.HttpServer;

import stubs.UpdateServer;

public class SynchronizerGuiTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private boolean runAgainst(File served, File installDir) throws Exception {
		HttpServer server = UpdateServer.start(served, 0);
		try {
			File conf = tmp.newFile();
			// The config holds "URL:" and "INSTALLDIR:" sections, each followed by its value and a
			// blank line.
			Files.write(conf.toPath(), ("URL:\nhttp://127.0.0.1:" + server.getAddress().getPort() + "/\n\nINSTALLDIR:\n"
					+ installDir + "\n\n").getBytes());
			return SynchronizerGui.run(conf.getPath());
		} finally {
			// Stops the server even if run throws.
			server.stop(0);
		}
	}

	@Test public void downloadsEveryIndexedFileIntoTheInstallDir() throws Exception {
		Locale.setDefault(new Locale("en", "US"));
		File served = tmp.newFolder("served"), installDir = tmp.newFolder("inst");
		byte[] big = new byte[300000];
		new Random(1).nextBytes(big);
		Files.write(new File(served, "big.bin").toPath(), big);
		new File(served, "sub").mkdir();
		Files.write(new File(served, "sub/small.txt").toPath(), "hello".getBytes());
		// Builds the served folder's index, which run reads; without one, as in the next test, run
		// returns false.
		IndexGenerator.main(new String[] { served.getCanonicalPath() });

		assertTrue(runAgainst(served, installDir));
		assertArrayEquals(big, Files.readAllBytes(new File(installDir, "big.bin").toPath()));
		// The file in "sub" lands at the same relative path.
		assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(installDir, "sub/small.txt").toPath()));
	}

	@Test public void failsWhenTheIndexCannotBeRead() throws Exception {
		assertFalse(runAgainst(tmp.newFolder("empty"), tmp.newFolder("inst")));
	}
}
