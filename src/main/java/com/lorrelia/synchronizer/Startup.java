/*
 * Splash window centered on screen. It holds the splash image and two labels with the brand text,
 * a shadow-colored one and a light one placed two pixels right and down of it. The font size
 * starts at 56 and shrinks until the text is narrower than the image. A one-shot Swing timer fires
 * CloseAction after 15000 ms.
 */
package com.lorrelia.synchronizer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.Timer;

public class Startup  extends JFrame
{
	private int width = 447;
	private int height = 332;
	
	private JLabel shadowLabel;
	private JLabel textLabel;
	
	public Startup()
	{
		Toolkit t = Toolkit.getDefaultToolkit();
		Vector<Image> v = new Vector<Image>();
		Dimension d = t.getScreenSize();
		// For example, on 1920x1080 the window is placed at 737,374.
		this.setBounds(d.width/2-width/2, d.height/2-height/2, width, height);
		
		java.net.URL url = this.getClass().getClassLoader().getResource("com/lorrelia/synchronizer/splashGenerico.png");
		System.out.println(url);
		// The URL is printed and used as is, so the image file must be on the classpath.
		ImageIcon img = new ImageIcon(url);
		JLabel imageLbl = new JLabel(img);
		
		System.out.println(img.getIconHeight()+"");
		
		FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, false);
        
		String text = FileUtils.getMessages().getString("brand");
		int fontSize = 56;
        Font font = new Font("DejaVu Sans", Font.BOLD, fontSize);
        Rectangle2D rect = font.getStringBounds(text, frc);

        // shrink the font until the text fits on the splash image
        while(rect.getWidth() >= (img.getIconWidth()-23) )
        {
        	fontSize--;
        	font = new Font("DejaVu Sans", Font.BOLD, fontSize);
        	rect = font.getStringBounds(text, frc);
        }

		Color color1 = new Color(0x1C319A);
		Color color2 = new Color(0x162884);
		shadowLabel = new TwoToneLabel(color1, color2);
		shadowLabel.setFont(font);
		shadowLabel.setText(text);
		
		// The label is not yet displayed here, and a null Graphics fails the instanceof check, so
		// no hints are set in that case.
		setHighQualityHints(shadowLabel.getGraphics());
				
		getContentPane().add(shadowLabel);
		// Centers the text over the image, shifted one pixel left. For example, an image 447 wide
		// and text 401 wide give 22.
		int x = (int) ( img.getIconWidth() - rect.getWidth()) / 2 - 1;
		shadowLabel.setBounds(x, 145, img.getIconWidth(), 80);
		
		
		Color color3 = new Color(0xE7EBF5);
		textLabel = new TwoToneLabel(color3, null);
		textLabel.setFont(font);
		textLabel.setText(text);
		setHighQualityHints(textLabel.getGraphics());
		getContentPane().add(textLabel);
		// Uses the shadow label's height, which setBounds just set to 80.
		textLabel.setBounds(x+2, 147, img.getIconWidth(), shadowLabel.getHeight());
		
		
		getContentPane().add(imageLbl);
		
		
		// Must be called before the frame becomes visible, or Swing throws
		// IllegalComponentStateException.
		this.setUndecorated(true);
		
		this.setAlwaysOnTop(true);
		this.requestFocus();
		this.setTitle(text);       
		this.setVisible(true); 
		
		
		final Startup thisWindow = this;	      
		
		
		// Always-on-top stays on only while the frame first appears.
		this.setAlwaysOnTop(false);
		CloseAction closeAction = new CloseAction(thisWindow);
		Timer timer = new Timer(15000, closeAction);
		timer.setRepeats(false);
		timer.start();
		
	}
	
	/**
	 * Asks for quality rendering and antialiasing. It is a no-op for anything other than
	 * Graphics2D.
	 */
	private static void setHighQualityHints(Graphics g) {
	    if (g instanceof Graphics2D) {
	        Graphics2D g2 = (Graphics2D) g;
	        g2.setRenderingHint(RenderingHints.KEY_RENDERING,
	                RenderingHints.VALUE_RENDER_QUALITY);
	        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
	                RenderingHints.VALUE_FRACTIONALMETRICS_ON);
	        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
	                RenderingHints.VALUE_ANTIALIAS_ON);
	        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
	                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	        g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
	                RenderingHints.VALUE_COLOR_RENDER_QUALITY);
	        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
	                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	        g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
	                RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
	    }
	}

}
