package com.lorrelia.synchronizer.tetris;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * The game as one component of 212x341: the toolbar (score, speed, next piece) above a well of 10
 * columns by 15 rows of 20-pixel cells. The message stays over the well until a click or a key
 * starts a game.
 */
public class TetrisGame extends JPanel {

	private Board board;
	private TetrisGamePanel gamePanel;

	public TetrisGame(String message) {
		board = new Board("grid",20,10,15);
		gamePanel = new TetrisGamePanel(board);
		// a game ends at game over, so one restarted by UpdatePanel.finish() can end
		gamePanel.disableAutoRestart();

		setLayout(new BorderLayout());
		setOpaque(false);
		add(gamePanel,BorderLayout.NORTH);
		board.getPanel().setOpaque(false); // the strip right of the well shows the window
		add(board.getPanel(),BorderLayout.CENTER);
		board.setOverlayText(message);
		board.refresh();

		setFocusable(true);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				requestFocusInWindow();
				if(!isPlaying()) {
					start();
				}
			}
		});
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if(!isPlaying()) {
					start();
					return;
				}
				switch(e.getKeyCode()) {
					case KeyEvent.VK_LEFT:  gamePanel.movePiece(-1,0); break;
					case KeyEvent.VK_RIGHT: gamePanel.movePiece(1,0); break;
					case KeyEvent.VK_DOWN:  gamePanel.movePiece(0,1); break;
					case KeyEvent.VK_UP:    gamePanel.rotatePiece(); break;
					default: return;
				}
				board.refresh();
			}
		});
	}

	public final boolean isPlaying() {
		return gamePanel.isRunning();
	}

	public final void start() {
		board.clear();
		gamePanel.reset();
		gamePanel.start();
		board.setOverlayText(null);
		board.refresh();
	}

	public final void setLevel(int level) {
		gamePanel.setSpeed(level);
	}
}
