/*
 * Opens a fixed web page through BrowserLauncher and then ends the process.
 */
package unnamed;

import com.lorrelia.synchronizer.utils.BrowserLauncher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FacebookExitListener implements ActionListener {
	@Override public final void actionPerformed(ActionEvent e) {
		BrowserLauncher
		        .openUrl(
		                "https://www.facebook.com/appcenter/example-games/?utm_source=Premium&utm_campaign=FacebookApp");
		System.exit(0);
	}
}
