package unnamed;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A flat bar in the brand colour over a light track; progress runs from 0 to 1.
 */
final class ProgressBar extends JComponent {

	private volatile float progress = 0;

	public final void setProgress(float progress) {
		this.progress = progress;
		repaint();
	}

	public final float getProgress() {
		return progress;
	}

	@Override protected final void paintComponent(Graphics g) {
		g.setColor(Color.decode("#dddddd"));
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(DownloadingFrame.brandColor);
		g.fillRect(0, 0, (int) (getWidth() * Math.min(progress, 1)), getHeight());
	}
}
