/*
 * A label that draws its text in one color and, when a second color is given, redraws the lower
 * part of the text in that color.
 */
package com.lorrelia.synchronizer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;

import javax.swing.JLabel;

final class TwoToneLabel extends JLabel {
   private Color foreground;
   private Color secondColor;

   private TwoToneLabel(Color foreground, Color secondColor, byte unused) {
      this.foreground = foreground;
      this.secondColor = secondColor;
      this.setForeground(foreground);
   }

   protected final void paintComponent(Graphics graphics) {
      Graphics2D graphics2d = (Graphics2D)graphics;
      graphics2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // The foreground is reset on every paint because the previous paint left it set to the
      // second color.
      this.setForeground(this.foreground);
      super.paintComponent(graphics);
      if(this.secondColor == null) {
         return;
      } else {
         // repaint the lower part of the text in the second color
         Area clip;
         Rectangle bounds = (clip = new Area(graphics.getClip())).getBounds();
         // The first pass keeps the top half of the clip plus 7 pixels. For example, a
         // 40-pixel-high clip keeps 27 pixels in the first color and repaints the bottom 13 in the
         // second.
         Rectangle upperPart = new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height / 2 + 7);
         Area upperArea = new Area(upperPart);
         clip.subtract(upperArea);
         graphics.setClip(clip);
         this.setForeground(this.secondColor);
         super.paintComponent(graphics);
      }
   }

   TwoToneLabel(Color foreground, Color secondColor) {
      this(foreground, secondColor, (byte) 0);
   }
}
