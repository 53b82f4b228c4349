package unnamed;

import com.lorrelia.synchronizer.utils.SynchUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JButton;

/**
 * A button with white bold text on a vertical gradient from the first colour (top) to the
 * second (bottom).
 */
final class ColorButton extends JButton {

	private final Color top, bottom;

	public ColorButton(String text, Color top, Color bottom) {
		super(text);
		this.top = top;
		this.bottom = bottom;

		setContentAreaFilled(false);
		// No border, so the whole width holds the text.
		setBorder(null);
		setFocusPainted(false);
		setForeground(Color.WHITE);
		setFont(new Font(SynchUtil.boldFontName, Font.BOLD, 14));
	}

	@Override protected final void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setPaint(new GradientPaint(0, 0, top, 0, getHeight(), bottom));
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.dispose();

		super.paintComponent(g);
	}
}
