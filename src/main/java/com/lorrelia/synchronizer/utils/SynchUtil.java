package com.lorrelia.synchronizer.utils;

import com.lorrelia.synchronizer.FileUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ResourceBundle;

import javax.swing.JFrame;

public final class SynchUtil {

	/**
	 * Java's logical sans-serif font, which every runtime maps to an installed face.
	 */
	public static final String fontName = Font.SANS_SERIF,
	        boldFontName = Font.SANS_SERIF, regularFontName = Font.SANS_SERIF;

	public static final Color textColor = Color.decode("#424242");

	/**
	 * The program ships no font files: the names above are logical fonts, so there is nothing to
	 * register.
	 */
	public static void loadFonts() {
	}

	/**
	 * Lets the frame's transparent pixels show what lies behind it where the system can, skipping
	 * Linux as ExitWindow does. Undecorates the frame, which must not be displayable yet. Never
	 * throws: a failure is only printed.
	 */
	public static void configureTranslucency(JFrame frame) {
		try {
			if (!System.getProperty("os.name").startsWith("Linux")
			        && GraphicsEnvironment.getLocalGraphicsEnvironment()
			                .getDefaultScreenDevice()
			                .isWindowTranslucencySupported(
			                        GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)) {
				frame.setUndecorated(true);
				frame.setBackground(new Color(0, 0, 0, 0));
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	public static ResourceBundle getResourceBundle() {
		return FileUtils.getMessages();
	}

	public static boolean isMac() {
		return System.getProperty("os.name").toLowerCase().contains("mac");
	}

	/**
	 * A connection to url, not yet connected, so request headers can still be set; null when the
	 * URL can't be opened.
	 */
	public static URLConnection getAvailableConnection(String url,
	        int timeoutMs) {
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(timeoutMs);
			connection.setReadTimeout(timeoutMs);
			return connection;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
