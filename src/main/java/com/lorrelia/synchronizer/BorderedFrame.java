/*
 * A titled Swing frame that, after its normal painting, draws a 4-pixel gray line around its full
 * outer edge on every repaint.
 */
package com.lorrelia.synchronizer;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JFrame;
import javax.swing.border.LineBorder;

final class BorderedFrame extends JFrame {
   BorderedFrame(String title) {
      super(title);
   }

   public final void paint(Graphics graphics) {
      super.paint(graphics);
      new LineBorder(Color.GRAY, 4).paintBorder(this, graphics, 0, 0, this.getWidth(), this.getHeight());
   }
}
