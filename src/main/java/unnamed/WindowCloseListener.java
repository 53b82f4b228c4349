/*
 * Closes only the exit window, leaving the program running, when its button is pressed.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class WindowCloseListener implements ActionListener {
	private ExitWindow exitWindow;

	WindowCloseListener(ExitWindow parent) {
		exitWindow = parent;
	}

	@Override public final void actionPerformed(ActionEvent e) {
		exitWindow.dispose();
	}
}
