/*
 * Builds the update window and acts as the progress listener of a MegaUpdater it creates. The
 * constructor lays out a logo, a message, a progress bar, a size label and a Tetris game on an
 * undecorated frame. startDownload shows the frame and sets the byte total, addProgress advances
 * the bar, and addFile and removeFile keep the pending-file maps that a shared ProgressNotifier
 * displays. finish waits briefly for a running game, disposes the frame and the notifier, and
 * marks the panel closed so that later file events are ignored.
 */
package com.lorrelia.synchronizer;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import com.lorrelia.synchronizer.tetris.TetrisGame;

@SuppressWarnings("serial")
public class UpdatePanel extends JPanel implements ProgressListener, HyperlinkListener
{
	MegaUpdater updater;
	private JLabel sizeLabel;
	private JProgressBar progressBar;
	JFrame frame;
	private int bytesDone = 0;
	/**
	 * Frame size is 420 + 200 + 2 = 622 wide and 19 + 300 + 30 = 349 high; the static fields are
	 * set before any instance field, so these sums see their values.
	 */
	int width = panelWidth + 2 * 100 + 2;
	int height = 19 + 3 * 100 + 2 * margin;
	static int panelWidth = 420;
	static int margin = 15;
	JEditorPane linkPane;
	private static ImageIcon logoIcon = null;
	private TetrisGame tetrisGame;
	private Object lock = new Object();
	private boolean closed = false;
	/**
	 * Both maps are guarded by the pendingFiles lock, are handed to the ProgressNotifier, and are
	 * keyed by file name, holding the expected length and the bytes counted so far.
	 */
	private Hashtable pendingFiles = new Hashtable();
	private Hashtable fileProgress = new Hashtable();
	ProgressNotifier progressNotifier = null;
	public UpdatePanel(String address, String destDir, String appName)
	{
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}

		setBackground(new Color(204, 204, 204));
		setLayout(null);



		updater = new MegaUpdater(address, destDir);
		updater.setListener(this);

		// The synchronizer's own update gets the offline dialog and starter removal; every app
		// other than the JRE update publishes its address and install directory as system
		// properties.
		if (appName.equals("updateSynchronizer"))
		{
			updater.setShowOfflineDialog();
			updater.setRemoveStarters();
		}
		else
			if (!appName.equals("updateJRE"))
			{
				System.setProperty("SYNC_APP_URL", address);
				System.setProperty("SYNC_APP_INSTALL", destDir);
			}
		if (appName.equals("updateSystem"))
			updater.registerMissingResourceHandler(true);

		// The maximum stays 1 until startDownload sets the real byte total.
		progressBar = new JProgressBar(0, 1);
		progressBar.setStringPainted(true);
		progressBar.setString(FileUtils.getMessages().getString("initializing"));
		progressBar.setBounds(margin + 20, margin + 80, panelWidth - 80, 25);
		JEditorPane messagePane = new JEditorPane();
		messagePane.setEditable(false);
		messagePane.setAutoscrolls(false);
		
		messagePane.setBackground(getBackground());

		Font f = new Font("", Font.BOLD, 14);
		messagePane.setFont(f);
		messagePane.setContentType("text/html");
		messagePane.setText("<html><center><font size=3 face='Arial'><b>" +  FileUtils.getMessages().getString("updatingMsg") + "</b></font></center></html>");
		messagePane.setBounds(margin + 50, margin, panelWidth - 90, 60);
		// The logo is loaded once and kept in a static field shared by all panels.
		ImageIcon imgIcon = logoIcon;
		if (imgIcon == null)
		{
			URL logoUrl = this.getClass().getClassLoader().getResource("com/lorrelia/synchronizer/av26.png");
			logoIcon = imgIcon = new ImageIcon(logoUrl);
		}
		JLabel imgLabel = new JLabel(imgIcon);
		Color high = new Color(140, 140, 140);
		Color shadow = new Color(110, 110, 110);
		imgLabel.setBorder(new BevelBorder(BevelBorder.RAISED, high, shadow));
		imgLabel.setBounds(margin, margin, 42, 55);
		sizeLabel = new JLabel("0/0 KB");
		sizeLabel.setBounds(panelWidth - 240, margin + 105, 200, 20);
		sizeLabel.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		add(sizeLabel);
		add(messagePane);
		add(progressBar);
		add(imgLabel);
		setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

		tetrisGame = new TetrisGame(FileUtils.getMessages().getString("tetrisMsg"));
		tetrisGame.setBounds(panelWidth - margin + 1, 4, 2 * 100 + 12, 3 * 100 + 41);
		add(tetrisGame);

		frame = new BorderedFrame(FileUtils.getMessages().getString("brand") + " - " + appName);
		frame.setUndecorated(true);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		frame.setBounds(d.width / 2 - width / 2, d.height / 2 - height / 2, width, height);
		frame.setContentPane(this);
		setOpaque(true);

		linkPane = new JEditorPane("text/html", "");

		linkPane.addHyperlinkListener(this);

	}

	public void hyperlinkUpdate(HyperlinkEvent e)
	{
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
		{
			try
			{
				// Desktop is reached through reflection, so a runtime lacking it only prints the
				// error.
				Class<?> d = Class.forName("java.awt.Desktop");
				Method getDesktop = d.getMethod("getDesktop");
				Method browse = d.getMethod("browse", URI.class);
				Object desktop = getDesktop.invoke(null);
				browse.invoke(desktop, e.getURL().toURI());
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}

	public final int getQueuedBytes()
	{
		return updater.sync();
	}

	public final void addProgress(String file, int count)
	{
		synchronized (lock)
		{
			// Reduces a path or URL to its last segment and drops a trailing ?digits suffix, e.g.
			// data/img/a.png?3 becomes a.png, the form that pendingFiles keys need to match below.
			file = file.replaceAll(".*?[\\/\\\\]+", "");
			file = file.replaceFirst("\\?\\d+$", "");
			bytesDone = progressBar.getValue();
			bytesDone += count;
			progressBar.setValue(bytesDone);
			String label = null;
			if ((label = fileTypeLabel(file)) != null)
			{
				progressBar.setString(Math.round(progressBar.getPercentComplete() * 100.0) + "% (" + label + ")");
			}
			else
			{
				progressBar.setString(Math.round(progressBar.getPercentComplete() * 100.0) + "%");
			}
			String str = sizeLabel.getText();
			// Rewrites only the part before the slash of the done/total KB label, e.g. 5120 bytes
			// done gives 5/ followed by the unchanged total.
			str = str.replaceAll("(.*?)/", (bytesDone / 1024) + "/");
			sizeLabel.setText(str);
		}
		try
		{
			synchronized (pendingFiles)
			{
				// The map entry is raised only if the name is already in fileProgress, but the
				// notifier is told either way.
				if (pendingFiles.containsKey(file) && progressNotifier != null)
				{
					ProgressNotifier n = progressNotifier;
					synchronized (n.fileProgress)
					{
						Integer done = (Integer) n.fileProgress.get(file);
						if (done != null)
							n.fileProgress.put(file, done.intValue() + count);
					}
					n.updateProgress();
				}
			}
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}

	}

	public final int getProgress()
	{
		return progressBar.getValue();
	}

	public final void startDownload(long length, int timeout)
	{
		// With a zero or negative timeout nothing is shown and the bar keeps its maximum of 1.
		if (timeout > 0)
		{
			try
			{
				Vector notifyWhenReady = new Vector();
				Thread newsLoader = new NewsLoader(this, notifyWhenReady);
				newsLoader.start();
				synchronized (notifyWhenReady)
				{
					// Blocks until the news loader puts anything into the vector, checking at
					// least once a second, before the frame appears.
					while (notifyWhenReady.size() == 0)
						try
						{
							notifyWhenReady.wait(1000);
						}
						catch (Exception err)
						{
						}
				}
			}
			catch (Exception err)
			{
				err.printStackTrace();
			}
			frame.setVisible(true);
			frame.setAlwaysOnTop(true);
			frame.requestFocus();
			try
			{
				Thread.sleep(500);
			}
			catch (Exception err)
			{
			}
			frame.setAlwaysOnTop(false);
			sizeLabel.setText("0/" + (length / 1024) + " KB");
			progressBar.setMaximum((int) length);
		}

	}

	public final void finish()
	{
		// A game still running is restarted at level 9 and given up to 30 seconds, polled once a
		// second, to end before the window closes.
		if (tetrisGame.isPlaying())
		{
			tetrisGame.start();
			tetrisGame.setLevel(9);
			long started = System.currentTimeMillis();
			while (tetrisGame.isPlaying())
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (Exception err)
				{
				}
				if (System.currentTimeMillis() - started > 30000)//30 seconds
					break;
			}

		}
		frame.dispose();
		synchronized (pendingFiles)
		{
			// Setting closed under the same lock as addFile and removeFile makes them ignore any
			// call that arrives after this point.
			closed = true;
			if (progressNotifier != null)
			{
				progressNotifier.dispose();
				progressNotifier = null;
			}

		}
	}

	public final void shutdown()
	{
		updater.shutdown();
	}

	public final void addFile(String file, long length)
	{
		synchronized (pendingFiles)
		{
			// Duplicates are ignored; the first file creates the notifier over the shared maps,
			// and every new file asks it to show after 100 ms.
			if (closed || pendingFiles.containsKey(file))
				return;
			pendingFiles.put(file, length);
			fileProgress.put(file, 0);

			if (progressNotifier == null)
			{
				progressNotifier = new ProgressNotifier(this, pendingFiles, fileProgress);
			}
			progressNotifier.showAfterDelay(100);

		}
	}

	public final void removeFile(String file)
	{
		synchronized (pendingFiles)
		{
			// A name that is not pending, or any name after close, also loses its progress entry;
			// a real removal keeps that entry and shows the notifier again after two seconds.
			if (closed || pendingFiles.remove(file) == null)
			{
				fileProgress.remove(file);
				return;
			}
			if (progressNotifier != null)
				progressNotifier.showAfterDelay(2000);//2 seconds
		}
	}

	// maps a file name to a localized file type label, or the name itself when NOMASKEDFILES is set
	static String fileTypeLabel(String filename)
	{
		if (System.getProperty("NOMASKEDFILES") != null)
			return filename;
		// The match takes the word-character extension after the last dot, e.g. Song.MP3 gives mp3
		// and the audio label; a name without one is compared whole and lowercased, and unknown
		// types give null.
		String ext = filename.replaceFirst("^.*?\\.(\\w+)$", "$1").toLowerCase();
		if (ext.matches("(?:png|jpe?g|gif|bmp)"))
			return FileUtils.getMessages().getString("onDemandFileTypeIMG");
		if (ext.matches("(?:wav|mp3|mid|wma)"))
			return FileUtils.getMessages().getString("onDemandFileTypeAUDIO");
		if (ext.matches("(?:jar|rsc)"))
			return FileUtils.getMessages().getString("onDemandFileTypeMEDIA");
		if (ext.matches("(?:jam|class|so|dll|jnilib)"))
			return FileUtils.getMessages().getString("onDemandFileTypeSYS");
		if (ext.matches("(?:txt|conf|properties)"))
			return FileUtils.getMessages().getString("onDemandFileTypeTEXT");
		if (ext.matches("(?:ttf|ttc)"))
			return FileUtils.getMessages().getString("onDemandFileTypeTEXT");
		return null;
	}

}
