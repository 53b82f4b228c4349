/*
 * Shows a small centered window with an HTML message and an indeterminate progress bar; the close
 * button does nothing and any minimize is undone.
 */
package com.lorrelia.synchronizer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

final class ProgressFrame extends JFrame implements WindowStateListener
{
	private JProgressBar progressBar;
	private JEditorPane messagePane;
	private JPanel panel;
	public ProgressFrame(String title, String message)
	{
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// The x and y subtract half of the 300 by 130 size so that the window sits in the center
		// of the screen.
		setBounds(d.width / 2 - 150, d.height / 2 - 65, 300, 130);//x,y,w,h
		panel = new JPanel();
		setContentPane(panel);
		panel.setBounds(100, 100, 300, 130);
		// With no layout manager, each child is placed by its own setBounds values.
		panel.setLayout(null);
		setResizable(false);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowStateListener(this);
		setTitle(title);
		messagePane = new JEditorPane();
		messagePane.setEditable(false);
		messagePane.setAutoscrolls(false);
		
		// Matching the frame background makes the message pane look like plain text on the window.
		messagePane.setBackground(getBackground());

		Font f = new Font("", Font.BOLD, 14);
		messagePane.setFont(f);
		messagePane.setContentType("text/html");
		messagePane.setText("<html><center><font size=3 face='Arial'>" + message + "</font></center></html>");
		messagePane.setBounds(25, 10, 250, 50);
		progressBar = new JProgressBar();
		progressBar.setBounds(30, 60, 235, 20);
		progressBar.setForeground(new Color(170, 170, 250));
		progressBar.setIndeterminate(true);
		panel.add(messagePane);
		panel.add(progressBar);
		setVisible(true);
		// Turning always-on-top on and then off raises the window in front once without pinning it
		// there.
		setAlwaysOnTop(true);
		requestFocusInWindow();
		setAlwaysOnTop(false);
	}
	// keeps the window from being minimized
	public final void windowStateChanged(WindowEvent e)
	{
		if (e.getNewState() == Frame.ICONIFIED)
			setState(e.getOldState());
	}
}
