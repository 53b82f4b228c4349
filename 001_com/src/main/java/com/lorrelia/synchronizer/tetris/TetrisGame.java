package com.lorrelia.synchronizer.tetris;

import javax.swing.JPanel;

// SKELETON - to be written
public class TetrisGame extends JPanel {
	public TetrisGame(String message) {}
	public boolean isPlaying() { return false; }
	public void start() {}
	public void setLevel(int level) {}
}
