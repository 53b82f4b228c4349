/*
 * Base for the exit window's absolutely positioned labels: the text constructor wraps the text in
 * html so the label renders markup and wraps lines, while the icon constructor places a 21-by-21
 * icon at y 10.
 */
package unnamed;

import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

abstract class BaseLabel extends JLabel {

	public BaseLabel(int x, int y, int w, int h, String text) {
		super("<html>" + text + "</html>");
		setupBounds(x, y, w, h);
	}

	public BaseLabel(int x, ImageIcon icon) {
		super(icon);
		setupBounds(x, 10, 21, 21);
	}

	private void setupBounds(int x, int y, int pw, int ph) {
		setOpaque(false);
		setPreferredSize(new Dimension(pw, ph));
		setBounds(x, y, pw, ph);
	}
}
