package com.lorrelia.synchronizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubs.UpdateServer;

public class LaunchTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(File dir, String name, String text) throws Exception {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	@Test
	public void launchUpdatesTheProgramRunsItsFinalizerAndStartsIt() throws Exception {
		File server = tmp.newFolder("server");
		File root = tmp.newFolder("root");
		write(server, "synchronizer/launcher.txt", "version 1");
		write(root, "synchronizer/launcher.txt", "version 1");
		write(server, "system/demoinit.conf", "CLASSPATHS:\n%INSTALLDIR%\n\nMAINS:\nstubs.DemoProgram first %ARGS%\n\n");
		write(server, "system/finalizer.install", "linux=touch %INSTALLDIR%/finalized\n");
		write(server, "system/news.mu.htm", "<html><body>News of the day</body></html>");
		IndexGenerator.main(new String[] { server + "/synchronizer" });
		IndexGenerator.main(new String[] { server + "/system" });
		HttpServer http = UpdateServer.start(server, 0);
		String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		write(root, "init.conf", "URL:\n" + url + "synchronizer/\n\nINSTALLDIR:\n%HOME%/synchronizer\n\n");
		write(root, "demo.conf", "URL:\n" + url + "system/\n\nINSTALLDIR:\n%HOME%/system\n\n");
		write(root, "checkrun.log", "keep the output\n");
		// the install root, as getInstallDir() finds it from <root>/synchronizer/synchronizer.jar
		Field installDir = MegaInitializer.class.getDeclaredField("installDir");
		installDir.setAccessible(true);
		installDir.set(null, root.getPath() + "/");
		System.setProperty("user.home", root.getPath());

		MegaInitializer.main(new String[] { root + "/demo.conf", "second", "third" });

		for (String name : new String[] { "demoinit.conf", "finalizer.install", "news.mu.htm" })
			assertArrayEquals(Files.readAllBytes(new File(server, "system/" + name).toPath()), Files.readAllBytes(new File(root, "system/" + name).toPath()));
		assertTrue(new File(root, "system/finalized").exists());
		boolean ran = false;
		for (Frame frame : Frame.getFrames())
			ran |= frame.getTitle().equals("DemoProgram ran with " + Arrays.asList("first", "second", "third"));
		assertTrue(ran);
		http.stop(0);
	}
}
