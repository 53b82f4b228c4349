package com.lorrelia.synchronizer.utils;

import java.awt.Desktop;
import java.net.URI;

public final class BrowserLauncher {

	/**
	 * Opens url in the system's browser; a failure is only printed.
	 */
	public static void openUrl(String url) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
