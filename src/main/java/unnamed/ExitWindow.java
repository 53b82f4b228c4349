/*
 * Asks the user to confirm quitting the program. showExitDialog shows a custom borderless window
 * for Portuguese locales; otherwise, or when building that window throws, it shows a standard
 * yes/no dialog whose first option ends the process. The window stacks a BackgroundPanel with two
 * labels, a close icon and two coloured buttons: the close icon ends the process, the first button
 * opens a web page and then ends the process, and the second button only closes the window. The
 * three close-icon images are fields because IconButton reads them from its owner.
 */
package unnamed;

import com.lorrelia.synchronizer.utils.SynchUtil;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Window;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JWindow;

final public class ExitWindow extends JWindow {

	ImageIcon closeIcon, closeOverIcon, closePressedIcon;

	public static void showExitDialog(Frame parent) {
		// Any failure while building the custom window is printed and then falls through to the
		// plain dialog.
		if (Locale.getDefault().getLanguage().equals("pt")) {
			try {
				new ExitWindow(parent);
				return;
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}

		final int exitDialog = JOptionPane.showOptionDialog(
		        parent,
		        SynchUtil.getResourceBundle().getString("exitMessage"),
		        SynchUtil.getResourceBundle().getString("brand"),
		        JOptionPane.YES_NO_OPTION,
		        JOptionPane.QUESTION_MESSAGE,
		        null,
		        new String[] { SynchUtil.getResourceBundle().getString("exitConfirm"),
		                SynchUtil.getResourceBundle()
		                        .getString("exitCancel") },
		        SynchUtil.getResourceBundle().getString("exitCancel"));

		// Index 0 is the confirm option; choosing cancel (1) or closing the dialog (-1) keeps the
		// program running.
		if (exitDialog == 0) {
			System.exit(0);
		}
	}

	private ExitWindow(Frame parent) throws IOException,
	        ClassNotFoundException,
	        IllegalAccessException, NoSuchMethodException,
	        InvocationTargetException {
		super(parent);

		try {
			// Per-pixel transparency comes from a platform-internal class looked up by reflection;
			// if that class or method is missing, the exception reaches the catch below, which
			// disposes the window and rethrows.
			if (!System.getProperty("os.name").startsWith("Linux")) {
				Class<?> c = SynchUtil.class.getClassLoader().loadClass(
				        "com.sun.awt.AWTUtilities");
				Method m = c.getMethod("setWindowOpaque", Window.class,
				        boolean.class);
				m.invoke(null, this, false);
			}

			setLayout(null);
			// This matches the 448-pixel base that BackgroundPanel aligns its mascot to.
			setSize(616, 448);

			// The icons must be loaded before IconButton is built, because its constructor reads
			// closeIcon.
			closeIcon = new ImageIcon(ImageIO.read(SynchronizerGui.class.getClassLoader()
			        .getResource(
			                "com/lorrelia/synchronizer/gui/resources/synchronizer/bt_fechar.png")));

			closeOverIcon = new ImageIcon(
			        ImageIO.read(SynchronizerGui.class.getClassLoader().getResource(
			                "com/lorrelia/synchronizer/gui/resources/synchronizer/bt_fecharOver.png")));

			closePressedIcon = new ImageIcon(
			        ImageIO.read(SynchronizerGui.class.getClassLoader().getResource(
			                "com/lorrelia/synchronizer/gui/resources/synchronizer/bt_fecharPressed.png")));

			BackgroundPanel backgroundPanel = new BackgroundPanel();

			ColorButton facebookButton = new ColorButton(
			        "FACEBOOK",
			        Color.decode("#002f65"), Color.decode("#0d85c0"));

			facebookButton.addActionListener(new FacebookExitListener());
			facebookButton.setBounds(457, 300, 110, 36);
			backgroundPanel.add(facebookButton);

			backgroundPanel.add(new CancelMessageLabel());

			backgroundPanel.add(new CancelTitleLabel());

			backgroundPanel.add(new IconButton(this));

			ColorButton agreeButton = new ColorButton(
			        SynchUtil.getResourceBundle()
			                .getString(
			                        "cancelWindowInstall")
			                .toUpperCase(),
			        Color.decode("#008600"), Color.decode("#00b210"));

			agreeButton.addActionListener(new WindowCloseListener(this));
			agreeButton.setBounds(338, 378, 230, 36);

			backgroundPanel.add(agreeButton);

			setContentPane(backgroundPanel);

			// Places the window at the parent's top-left corner.
			setLocation(parent.getX(), parent.getY());
			setVisible(true);
			setAlwaysOnTop(true);
		} catch (Throwable e) {
			// Releases the half-built window before rethrowing, so that showExitDialog can fall
			// back to the plain dialog.
			dispose();
			throw e;
		}
	}
}
