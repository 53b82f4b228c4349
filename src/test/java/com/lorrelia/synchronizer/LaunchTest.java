/*
 * Runs the launcher pieces end to end against a local HTTP server that stubs.UpdateServer serves
 * from a folder. The first test indexes a server tree and writes confs that point at it. It pins
 * MegaInitializer's install root and user.home to a temporary root and runs main. It then checks
 * the copied files, the finalizer's effect and the frame opened by the started program. The other
 * tests run the relaunch helper through reflection and run PostInstallTask directly.
 */
package com.lorrelia.synchronizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
		// Same content on both sides, so the synchronizer folder already matches its index.
		write(root, "synchronizer/launcher.txt", "version 1");
		// The conf supplies "first" before %ARGS%, and the frame title checked at the end expects
		// it ahead of main's two extra arguments.
		write(server, "system/demoinit.conf", "CLASSPATHS:\n%INSTALLDIR%\n\nMAINS:\nstubs.DemoProgram first %ARGS%\n\n");
		write(server, "system/finalizer.install", "linux=touch %INSTALLDIR%/finalized\n");
		write(server, "system/news.mu.htm", "<html><body>News of the day</body></html>");
		IndexGenerator.main(new String[] { server + "/synchronizer" });
		IndexGenerator.main(new String[] { server + "/system" });
		HttpServer http = UpdateServer.start(server, 0);
		// Port 0 lets the system choose a free port, which is read back to build the URL.
		String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		write(root, "init.conf", "URL:\n" + url + "synchronizer/\n\nINSTALLDIR:\n%HOME%/synchronizer\n\n");
		write(root, "demo.conf", "URL:\n" + url + "system/\n\nINSTALLDIR:\n%HOME%/system\n\n");
		write(root, "checkrun.log", "keep the output\n");
		// the install root, as getInstallDir() finds it from <root>/synchronizer/synchronizer.jar
		Field installDir = MegaInitializer.class.getDeclaredField("installDir");
		installDir.setAccessible(true);
		installDir.set(null, root.getPath() + "/");
		// With user.home at the root, %HOME% in the confs resolves so that the system files land
		// in root/system, where the assertions read them.
		System.setProperty("user.home", root.getPath());

		// The first argument is the conf to launch, and the rest are passed on to the program.
		MegaInitializer.main(new String[] { root + "/demo.conf", "second", "third" });

		for (String name : new String[] { "demoinit.conf", "finalizer.install", "news.mu.htm" })
			assertArrayEquals(Files.readAllBytes(new File(server, "system/" + name).toPath()), Files.readAllBytes(new File(root, "system/" + name).toPath()));
		assertTrue(new File(root, "system/finalized").exists());
		boolean ran = false;
		// Any open frame carrying the expected title counts, so other frames in the JVM do not
		// matter.
		for (Frame frame : Frame.getFrames())
			ran |= frame.getTitle().equals("DemoProgram ran with " + Arrays.asList("first", "second", "third"));
		assertTrue(ran);
		http.stop(0);
	}

	@Test
	public void theRelaunchPassesArgumentsWithSpacesUnchanged() throws Exception {
		// The space in the folder name means the path argument would only arrive whole if each
		// argument is kept separate.
		File dir = tmp.newFolder("with space");
		write(dir, "a.txt", "a");
		Method executeJava = MegaInitializer.class.getDeclaredMethod("executeJava", boolean.class, String[].class);
		executeJava.setAccessible(true);
		// The child JVM gets the test's own class path and runs IndexGenerator on the spaced path,
		// so index.mu appears only if that path came through intact.
		executeJava.invoke(null, false, new String[] { "-cp", System.getProperty("java.class.path"), IndexGenerator.class.getName(), dir.getPath() });
		assertTrue(new File(dir, "index.mu").exists());
	}

	@Test
	public void theRuntimeInstallWritesItsFinalizerCommandToTodo() throws Exception {
		File server = tmp.newFolder("server");
		File jre = tmp.newFolder("jre");
		write(server, "jre/finalizer.install", "linux=touch %INSTALLDIR%/done\n");
		IndexGenerator.main(new String[] { server + "/jre" });
		HttpServer http = UpdateServer.start(server, 0);
		// cuts short the task's 30 s wait
		Thread.currentThread().interrupt();
		// Runs on the test thread, so the interrupt set above applies to the task.
		new PostInstallTask("http://127.0.0.1:" + http.getAddress().getPort() + "/jre/", jre.getPath()).run();
		http.stop(0);
		// %INSTALLDIR% in the linux line is replaced by the jre folder's path.
		assertEquals("touch " + jre.getPath() + "/done\n", new String(Files.readAllBytes(new File(jre, "todo").toPath())));
	}
}
