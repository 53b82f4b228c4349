package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lorrelia.synchronizer.FileUtils;
import com.sun.net.httpserver.HttpServer;

import stubs.UpdateServer;

public class SynchronizerFileDataTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Never asks to cancel.
	 */
	private static final CancelCallback RUNNING = () -> false;

	private File served, installDir;
	private HttpServer server;
	private String url;

	@Before public void startServer() throws Exception {
		served = tmp.newFolder("served");
		installDir = tmp.newFolder("inst");
		// Port 0 takes a free port, and the URL is built from the port actually bound.
		server = UpdateServer.start(served, 0);
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After public void stopServer() {
		server.stop(0);
	}

	private static byte[] data(int length, int seed) {
		byte[] data = new byte[length];
		new Random(seed).nextBytes(data);
		return data;
	}

	private static String md5(byte[] data) throws Exception {
		return FileUtils.toHex(MessageDigest.getInstance("MD5").digest(data));
	}

	/** A temp file as download() leaves it: the expected MD5's hex text, then the payload so far. */
	private void writeTemp(String name, String md5, byte[] payload) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(md5.getBytes());
		out.write(payload);
		// Named like the target plus ".tmp", inside the install folder, where download() finds it.
		Files.write(new File(installDir, name + ".tmp").toPath(), out.toByteArray());
	}

	@Test public void resumesAPartialTempFileWithARangeRequest() throws Exception {
		byte[] data = data(100000, 1);
		// The served copy's first half is wrong, so only a request for the rest gives the right file.
		byte[] servedData = data.clone();
		// The first 50000 served bytes are zeroed and the temp file holds the right ones, so the
		// result equals data only if download asked for "bytes=50000-" and UpdateServer answered
		// 206 from that offset.
		Arrays.fill(servedData, 0, 50000, (byte) 0);
		Files.write(new File(served, "a.bin").toPath(), servedData);
		writeTemp("a.bin", md5(data), Arrays.copyOf(data, 50000));

		assertTrue(new SynchronizerFileData("a.bin", md5(data), data.length).download(installDir, url, RUNNING));
		assertArrayEquals(data, Files.readAllBytes(new File(installDir, "a.bin").toPath()));
		// Once the file is complete, the temp file is gone.
		assertFalse(new File(installDir, "a.bin.tmp").exists());
	}

	/**
	 * The timeout turns a hang on a zero-length body into a failure.
	 */
	@Test(timeout = 20000) public void downloadsAnEmptyFile() throws Exception {
		Files.write(new File(served, "empty.txt").toPath(), new byte[0]);
		assertTrue(new SynchronizerFileData("empty.txt", md5(new byte[0]), 0).download(installDir, url, RUNNING));
		assertTrue(new File(installDir, "empty.txt").isFile());
	}

	@Test public void dropsDataPastTheExpectedSize() throws Exception {
		byte[] data = data(2000, 2);
		byte[] expected = Arrays.copyOf(data, 1000);
		// sent by the server
		Files.write(new File(served, "a.bin").toPath(), data);
		// The server sends 2000 bytes where 1000 are expected; nothing of the bad download may
		// remain.
		assertFalse(new SynchronizerFileData("a.bin", md5(expected), 1000).download(installDir, url, RUNNING));
		assertFalse(new File(installDir, "a.bin").exists());
		assertFalse(new File(installDir, "a.bin.tmp").exists());
		// left in a temp file
		writeTemp("b.bin", md5(expected), data);
		assertFalse(new SynchronizerFileData("b.bin", md5(expected), 1000).download(installDir, url, RUNNING));
		assertFalse(new File(installDir, "b.bin").exists());
		assertFalse(new File(installDir, "b.bin.tmp").exists());
	}

	@Test public void refusesAFileWhoseMd5DiffersFromTheIndex() throws Exception {
		byte[] data = data(1000, 3);
		Files.write(new File(served, "a.bin").toPath(), data);
		// Cancels by try 5 (after 1.5 s of back-off): tries 6 to 10 turn to HTTPS, which this plain
		// HTTP server never answers, so each would wait out the 60 s read timeout.
		final long deadline = System.currentTimeMillis() + 1200;
		// The index MD5 comes from seed 4, so it never matches the seed-3 bytes the server sends.
		assertFalse(new SynchronizerFileData("a.bin", md5(data(1000, 4)), 1000).download(installDir, url,
				() -> System.currentTimeMillis() > deadline));
		assertFalse(new File(installDir, "a.bin").exists());
	}

	@Test public void refusesAPathThatClimbsOutOfTheFolder() throws Exception {
		byte[] data = data(1000, 5);
		// A matching file outside the folder is not accepted either.
		Files.write(new File(tmp.getRoot(), "out.bin").toPath(), data);
		Files.write(new File(served, "out.bin").toPath(), data);
		SynchronizerFileData file = new SynchronizerFileData("../out.bin", md5(data), 1000);
		// verify refuses the path even though out.bin exists one level up with matching content.
		assertFalse(file.verify(installDir));
		assertFalse(file.download(installDir, url, RUNNING));
		// No temp file may be created outside the install folder.
		assertFalse(new File(tmp.getRoot(), "out.bin.tmp").exists());
	}
}
