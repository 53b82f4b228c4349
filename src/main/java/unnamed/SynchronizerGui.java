package unnamed;

import com.lorrelia.synchronizer.ConfigFile;
import com.lorrelia.synchronizer.MegaUpdater;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * SynchronizerGui <app conf>: brings INSTALLDIR in step with the index at URL, showing
 * DownloadingFrame. Exits 0 only when every file is done.
 */
public final class SynchronizerGui {

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.out.println("usage: SynchronizerGui <app conf>");
			System.exit(1);
		}
		System.exit(run(args[0]) ? 0 : 1);
	}

	/**
	 * False when the index can't be read or any file could not be verified or downloaded.
	 */
	static boolean run(String confPath) throws IOException {
		ConfigFile config = new ConfigFile(confPath);
		String url = config.getUrl();
		File folder = new File(config.getInstallDir());

		String[][] index = MegaUpdater.readIndex(url);
		if (index == null) {
			return false;
		}

		ArrayList<SynchronizerFileData> files = new ArrayList<SynchronizerFileData>();
		long totalBytes = 0;
		for (String[] row : index) {
			long length = Long.parseLong(row[2]);
			files.add(new SynchronizerFileData(row[0], row[1], length));
			totalBytes += length;
		}
		// Largest first.
		Collections.sort(files);

		final DownloadingFrame frame = new DownloadingFrame(true);
		// Disposing the frame stops the downloads.
		CancelCallback cancelCallback = new CancelCallback() {
			@Override public boolean isCancelled() {
				return !frame.isDisplayable();
			}
		};

		final long total = totalBytes;
		final long[] doneBytes = {0};
		final SynchronizerFileData[] current = new SynchronizerFileData[1];
		// A few times a second the bar shows the finished files plus the running file's bytes.
		javax.swing.Timer timer = new javax.swing.Timer(250, e -> {
			synchronized (current) {
				long bytes = doneBytes[0] + (current[0] == null ? 0 : current[0].getDownloadedBytes());
				frame.updateProgress(total == 0 ? 1 : (float) bytes / total);
			}
		});
		timer.start();

		boolean allDone = true;
		for (SynchronizerFileData file : files) {
			current[0] = file;
			// download verifies the local file first and fetches it only when it differs.
			if (!file.download(folder, url, cancelCallback)) {
				allDone = false;
			}
			synchronized (current) {
				current[0] = null;
				doneBytes[0] += file.getSize();
			}
			frame.updateProgress(total == 0 ? 1 : (float) doneBytes[0] / total);
		}
		timer.stop();

		frame.updateProgress(1);
		while (!frame.isReady()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		frame.markFinished();
		frame.dispose();
		return allDone;
	}
}
