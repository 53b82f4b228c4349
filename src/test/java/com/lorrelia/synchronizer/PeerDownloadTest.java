/*
 * Tests the peer download path. A P2PServer, started once for the class, serves a temporary folder
 * holding two seeded random files, and Downloader instances fetch from it, with or without a host
 * list published over HTTP. Later tests swap in fakePeer, a socket peer that answers each request
 * with a slice of a byte array, gzipped on demand, to check inflation, reuse of leftover part
 * files and the connection pool. The rest cover SyncSocket string round trips, unknown hosts, and
 * a Job that ends even when its work throws. The folder and data are static and shared by every
 * test, so the class rule must create the folder before startPeerServer fills it.
 */
package com.lorrelia.synchronizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubs.UpdateServer;

public class PeerDownloadTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File served;
	/**
	 * Each array is seeded with its own length, so the same bytes come back on every run.
	 */
	private static byte[] small = random(10000);
	private static byte[] big = random(500000);

	@BeforeClass
	public static void startPeerServer() throws Exception {
		served = tmp.newFolder("served");
		Files.write(new File(served, "small.bin").toPath(), small);
		Files.write(new File(served, "big.bin").toPath(), big);
		// Written to the temp root, one level above the served folder, so "../secret.txt" in the
		// refusal test names a real file outside it.
		Files.write(tmp.newFile("secret.txt").toPath(), small);
		// The server is not kept: the constructor alone starts serving, as UpdateServer.main also
		// relies on; the fields are set on it afterwards.
		P2PServer server = new P2PServer(served, (byte) 0);
		// peers off this machine's subnet (127.0.0.1 beside a network address) get 2 KB chunks a
		// second; wider chunks and burst keep the test's transfers short
		server.chunkSize = 1 << 20;
		server.burstSize = 16 << 20;
	}

	private static byte[] random(int length) {
		byte[] data = new byte[length];
		new Random(length).nextBytes(data);
		return data;
	}

	private static String md5(byte[] data) throws Exception {
		// Gives the hash as hex text, the form downloadFile takes as its expected MD5.
		return FileUtils.toHex(MessageDigest.getInstance("MD5").digest(data));
	}

	private static void assertFetched(Downloader dl, String name, byte[] data) throws Exception {
		// A fresh folder per call, so neither an earlier download nor its leftovers can make the
		// check pass.
		File target = new File(tmp.newFolder(), name);
		assertTrue(dl.downloadFile(name, target, md5(data), data.length, false, 0));
		assertArrayEquals(data, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void fetchesFromAListedPeerAndFromTheDownloadHostsPort() throws Exception {
		File site = tmp.newFolder("site");
		// One host per line, naming this machine's peer port.
		Files.write(new File(site, "download.hosts").toPath(), "localhost:8499\n".getBytes());
		// Port 80 is where the Downloader built next finds download.hosts; stopping HTTP right
		// after construction shows that the list is read in the constructor.
		HttpServer http = UpdateServer.start(site, 80);
		Downloader listed = new Downloader(tmp.getRoot(), "127.0.0.1", false);
		http.stop(0);
		assertEquals(Arrays.asList("localhost:8499"), listed.primaryHosts);
		assertFetched(listed, "small.bin", small);
		assertFetched(listed, "big.bin", big);

		// With HTTP gone there is no list, yet the fetch still reaches the peer service on this
		// machine.
		Downloader direct = new Downloader(tmp.getRoot(), "127.0.0.1", false);
		assertTrue(direct.primaryHosts.isEmpty());
		assertFetched(direct, "small.bin", small);
	}

	@Test
	public void wrongMd5AndPathsOutsideTheFolderAreRefused() throws Exception {
		Downloader dl = new Downloader(tmp.getRoot(), "127.0.0.1", false);
		File target = new File(tmp.newFolder(), "small.bin");
		// The first call fails on the MD5 and the second because the path climbs out of the
		// folder; neither may leave the target or its ".tmp" file.
		assertFalse(dl.downloadFile("small.bin", target, md5(big), small.length, false, 0));
		assertFalse(dl.downloadFile("../secret.txt", target, md5(small), small.length, false, 0));
		assertFalse(target.exists());
		assertFalse(new File(target.getPath() + ".tmp").exists());
	}

	// a peer that serves data for every request, gzipped when asked, and records the offsets asked
	private static int fakePeer(final byte[] data, final boolean gzip, final Vector<Integer> offsets) throws Exception {
		// Port 0 takes any free port; the number is returned so a Downloader can be pointed at it.
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> {
						try {
							DataInputStream in = new DataInputStream(socket.getInputStream());
							DataOutputStream out = new DataOutputStream(socket.getOutputStream());
							// The client must open with -1. Any other value throws an
							// AssertionError, which the catch below does not take, so it ends only
							// this connection's thread.
							assertEquals(-1, in.readInt());
							while (true) {
								// Two length-prefixed fields are read and dropped, so the same
								// data is served whatever file the request names.
								in.readFully(new byte[in.readInt()]);
								in.readFully(new byte[in.readInt()]);
								int offset = in.readInt();
								// copyOfRange pads with zeros past the end: for 10000 bytes,
								// offset 8000 and length 4000 give 2000 real bytes, then 2000
								// zeros.
								byte[] part = Arrays.copyOfRange(data, offset, offset + in.readInt());
								offsets.add(offset);
								if (gzip) {
									ByteArrayOutputStream zipped = new ByteArrayOutputStream();
									GZIPOutputStream z = new GZIPOutputStream(zipped);
									z.write(part);
									z.close();
									part = zipped.toByteArray();
								}
								// The sign of the length marks the reply as compressed: n gzipped
								// bytes go out as -n.
								out.writeInt(gzip ? -part.length : part.length);
								out.write(part);
								out.flush();
							}
						} catch (Exception closed) {
						}
					}).start();
				} catch (Exception ex) {
					// accept only throws once the server socket closes, and that ends the loop.
					return;
				}
			}
		});
		// As a daemon, the thread does not keep the JVM alive after the tests.
		accept.setDaemon(true);
		accept.start();
		return server.getLocalPort();
	}

	@Test
	public void aDeadIdleConnectionIsNotHandedOut() throws Exception {
		int port = fakePeer(small, false, new Vector<Integer>());
		Downloader dl = new Downloader(tmp.getRoot(), "127.0.0.1:" + port, false);
		SyncSocket idle = new SyncSocket("127.0.0.1", port);
		// Pools a connection under another host's name, then kills it before it is acquired, so
		// acquireConnection must skip it or open a new one.
		dl.releaseConnection(idle, "elsewhere:8499");
		idle.closeSocket();
		Object[] connection = dl.acquireConnection(new Vector());
		assertTrue(((SyncSocket) connection[0]).isConnected());
	}

	@Test
	public void anEmptyStringIsReadBackAndAnUnknownHostIsNotConnected() throws Exception {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		SyncSocket client = new SyncSocket("127.0.0.1", server.getLocalPort());
		SyncSocket accepted = new SyncSocket(server.accept());
		// Checks that a zero-length string survives writeString and readString.
		client.writeString("");
		assertEquals("", accepted.readString());
		try {
			// ".invalid" is a reserved top-level domain, so name lookup fails before any connect.
			new SyncSocket("no-such-host.invalid", server.getLocalPort(), 2000);
			fail("connected");
		} catch (Exception expected) {
			assertTrue(expected instanceof UnknownHostException);
		}
		server.close();
	}

	@Test
	public void aJobEndsEvenWhenItsWorkThrowsAnError() {
		Job job = new Job() {
			public void execute() {
				throw new AssertionError("failed");
			}
		};
		// await must report the end within 5 s, even though execute threw an Error.
		assertTrue(job.await(5000));
	}

	@Test
	public void gzipRepliesAreInflated() throws Exception {
		// 50000 bytes of 'x' compress well, so the gzipped reply is much shorter than the slice
		// and inflation really matters.
		byte[] text = new String(new char[50000]).replace('\0', 'x').getBytes();
		Downloader dl = new Downloader(tmp.getRoot(), "127.0.0.1:" + fakePeer(text, true, new Vector<Integer>()), false);
		assertFetched(dl, "text.txt", text);
	}

	@Test
	public void partsLeftFromAnEarlierTryAreKeptOnlyForTheSameFile() throws Exception {
		// 614400 bytes, three parts of 204800 each; part1 holds the first part.
		byte[] data = random(3 * 204800);
		Vector<Integer> offsets = new Vector<Integer>();
		Downloader dl = new Downloader(tmp.getRoot(), "127.0.0.1:" + fakePeer(data, false, offsets), false);
		File dir = tmp.newFolder();
		File target = new File(dir, "parts.bin");
		Files.write(new File(dir, "parts.bin.tmp.part1").toPath(), Arrays.copyOf(data, 204800));
		// The ".md5" file records which file the parts belong to; here it matches, so part1 is
		// kept and only offsets 204800 and 409600 are asked.
		Files.write(new File(dir, "parts.bin.tmp.md5").toPath(), md5(data).getBytes());
		assertTrue(dl.downloadFile("parts.bin", target, md5(data), data.length, false, 0));
		assertArrayEquals(data, Files.readAllBytes(target.toPath()));
		// Sorted so the check does not depend on the order in which requests arrive.
		assertEquals(Arrays.asList(204800, 409600), offsets.stream().sorted().toList());

		offsets.clear();
		target.delete();
		// The parts now belong to another file's MD5, so all three parts are fetched again and the
		// stale part1 is deleted.
		Files.write(new File(dir, "parts.bin.tmp.part1").toPath(), Arrays.copyOf(big, 204800));
		Files.write(new File(dir, "parts.bin.tmp.md5").toPath(), md5(big).getBytes());
		assertTrue(dl.downloadFile("parts.bin", target, md5(data), data.length, false, 0));
		assertArrayEquals(data, Files.readAllBytes(target.toPath()));
		assertEquals(3, offsets.size());
		assertFalse(new File(dir, "parts.bin.tmp.part1").exists());
	}
}
