/*
 * Paints the exit window's backdrop: a background image, a light bar, a mascot along the bottom
 * edge and a locale-specific logo centred near the top, with child components placed by absolute
 * coordinates on top of it. The three images are read from the classpath while the panel is built,
 * so a missing resource makes construction throw.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

final class BackgroundPanel extends JPanel {

	/**
	 * The logo name ends with the default locale, e.g. a pt_BR locale reads
	 * premium2014_logo_pt_BR.png.
	 */
	private BufferedImage mascot = ImageIO
	        .read(SynchronizerGui.class.getClassLoader()
	                .getResource(
	                        "com/lorrelia/synchronizer/gui/resources/synchronizer/img-zelador-facebook.png")),
	        background = ImageIO
	                .read(SynchronizerGui.class.getClassLoader()
	                        .getResource(
	                                "com/lorrelia/synchronizer/gui/resources/synchronizer/bg-instaler-big.png")),
	        logo = ImageIO
	                .read(getClass()
	                        .getClassLoader()
	                        .getResource(
	                                "com/lorrelia/synchronizer/gui/resources/synchronizer/premium2014_logo_"
	                                        + Locale
	                                                .getDefault() + ".png"));;
	private int barHeight = 64, mascotY;

	public BackgroundPanel() throws IOException {
		super();

		// Aligns the mascot's bottom to y 448, the height ExitWindow gives itself; a
		// 148-pixel-tall image starts at 300.
		this.mascotY = 448 - mascot.getHeight();

		setOpaque(false);

		setPreferredSize(new Dimension(
		        background.getWidth(), background.getHeight()));
		setLocation(0, 0);
		// With no layout manager, each child keeps the bounds it sets on itself.
		setLayout(null);
	}

	@Override protected final void paintComponent(Graphics g) {
		g.drawImage(background, 0, 0, null);

		g.setColor(Color.decode("#eff1e8"));

		// The bar starts 4 px in, stops 32 px short of the right edge and is 64 px tall.
		g.fillRect(4, 284, getWidth() - 36, barHeight);

		g.drawImage(mascot, 0, mascotY, null);
		// Centres the logo: a width of 616 and a logo 200 wide give x 208.
		g.drawImage(logo, getWidth() / 2 - logo.getWidth(null) / 2, 28, null);

		// Called last; the panel is non-opaque, so this does not fill a background over the images
		// already drawn.
		super.paintComponent(g);
	}
}
