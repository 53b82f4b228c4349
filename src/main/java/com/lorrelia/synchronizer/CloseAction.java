/*
 * A listener that hides the frame it was given and then disposes it, which releases the frame's
 * native window resources.
 */
package com.lorrelia.synchronizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

final class CloseAction implements ActionListener {
   private final JFrame frame;

   CloseAction(JFrame frame) {
      this.frame = frame;
   }

   public final void actionPerformed(ActionEvent event) {
      this.frame.setVisible(false);
      this.frame.dispose();
   }
}
