package unnamed;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

/**
 * Slide number index ("slide<index>.png"), painted over the frame with a 2-pixel margin at the
 * given alpha. A slide whose image can't be loaded paints nothing and asks to be removed.
 */
final class SlideImage extends JComponent {

	private BufferedImage image;
	private volatile float alpha = 1;

	public SlideImage(int width, int height, int index) {
		setOpaque(false);
		setBounds(2, 2, width, height);

		URL url = SynchronizerGui.class.getClassLoader().getResource(
		        "com/lorrelia/synchronizer/gui/resources/synchronizer/slide" + index + ".png");
		try {
			if (url != null) {
				image = ImageIO.read(url);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void setAlpha(float alpha) {
		this.alpha = alpha;
		repaint();
	}

	public final float getAlpha() {
		return alpha;
	}

	public final boolean shouldRemove() {
		return image == null;
	}

	@Override protected final void paintComponent(Graphics g) {
		if (image == null) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		g2.drawImage(image, 0, 0, getWidth(), getHeight(), null);
		g2.dispose();
	}
}
