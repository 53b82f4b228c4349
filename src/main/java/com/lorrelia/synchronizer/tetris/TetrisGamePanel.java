/*
 * Runs a Tetris game on the given Board, driven by a Swing Timer: each tick drains a countdown by
 * the current speed, and when it reaches zero the game advances one step. A step spawns the active
 * piece from the previewed shape, moves it down one row, and scores cleared rows once it lands. A
 * small preview Board sits beside score and speed labels. movePiece and rotatePiece act on the
 * same active piece, while start, stop and reset control the timer and game state.
 */
package com.lorrelia.synchronizer.tetris;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

final class TetrisGamePanel extends JPanel implements ActionListener {

	
	private Board game;
	private Board toolbar; // displays the upcoming piece
	int speed = 1;
	private int score = 0;
	private Timer timer;
	/**
	 * Timer period in milliseconds; together with tickCountdown it sets the step rate: at speed 1
	 * a step comes every 9 ticks (585 ms), at speed 9 every tick (65 ms).
	 */
	private int tickDelay = 65;
	private int maxSpeed = 9;
	private int tickCountdown = maxSpeed;
	/**
	 * Counts of placed pieces at which the speed rises by one.
	 */
	private int[] levelThresholds = {  50, 100, 250, 500, 800,
									 1000,1500,2000,2500,3000};
	private Piece activePiece = null;
	private Shape nextShape = null; // shape of the next piece
	private int piecesPlaced = 0;
	private JLabel scoreLabel,speedLabel;
	private Image backgroundImage;
	private boolean autoRestart = true;

	static final Color gridColour = new Color(140,140,140);

	TetrisGamePanel(Board game) {
		this.game = game;

		timer = new Timer(tickDelay,this);

		// build toolbar
		setLayout(new BorderLayout());
		Color labelColor = new Color(200,200,200);

		scoreLabel = new JLabel();
		scoreLabel.setForeground(labelColor);
		scoreLabel.setBorder(new EmptyBorder(0,10,0,0));
		scoreLabel.setHorizontalAlignment(JLabel.LEFT);
		scoreLabel.setPreferredSize(new Dimension(110,40));
		add(scoreLabel,BorderLayout.WEST);

		speedLabel = new JLabel();
		speedLabel.setForeground(labelColor);
		speedLabel.setHorizontalAlignment(JLabel.LEFT);
		speedLabel.setPreferredSize(new Dimension(20,40));
		add(speedLabel,BorderLayout.CENTER);

		// shows upcoming pieces
		toolbar = new Board("",8,5,5);
		toolbar.getPanel().setPreferredSize(new Dimension(41,40));
		toolbar.getPanel().setOpaque(false);
		add(toolbar.getPanel(),BorderLayout.EAST);
		
		try { 
			// waitForAll blocks until the image has loaded; any failure is only printed and
			// construction goes on.
			URL url = TetrisDrawAquarium.class.getResource("grid.jpg"); 
			backgroundImage = Toolkit.getDefaultToolkit().getImage(url); 
			MediaTracker mediaTracker = new MediaTracker(this); 
			mediaTracker.addImage(backgroundImage, 0); 
			mediaTracker.waitForAll(); 
		} catch (Exception x) { 
			x.printStackTrace();
		}

		updateLabels();
	}

	@Override
	protected final void paintComponent(Graphics g) {
		int w = this.getWidth();
		int h = this.getHeight();
		int y = 0;
		// The same source region is drawn three times, shifted 95 pixels each time, to repeat the
		// image across the panel.
		g.drawImage(backgroundImage, 0,  y, w+1, h, 0, 0, w+1, h, this);
		g.drawImage(backgroundImage, 95, 0, w+95+1, h, 0, 0, w+1, h, this);
		g.drawImage(backgroundImage, 190,0, w+190+1, h, 0, 0, w+1, h, this);
		g.setColor(Color.BLACK);
		g.drawRect(0, 0, w-1, h);		
		// darken the background
		g.setColor(new Color(0,0,0,100));
		g.fillRect(0,0,w,h);
	}

	public final synchronized void start() {
		if(!timer.isRunning()) {
			timer.start();
		}
	}

	public final boolean isRunning() {
		return timer.isRunning();
	}

	public final synchronized void stop() {
		if(timer.isRunning()) {
			timer.stop();
		}
	}

	public final void actionPerformed(ActionEvent ev) {
		// Higher speed drains the countdown faster; a game step happens only when it reaches zero,
		// and the countdown is then refilled to maxSpeed.
		tickCountdown -= speed;
		if(tickCountdown <= 0) {
			tickCountdown = maxSpeed;
			if(activePiece == null) {
				if(nextShape == null) {
					prepareNextPiece();
				}
				if(activePiece == null) {
					activePiece = new Piece(game,game.getPanel().columns,0, nextShape);
					piecesPlaced++;
					// Example: speed rises from 1 to 9 over the first eight thresholds; at 1000 it
					// would become 10, so it is capped and piecesPlaced restarts at 0, repeating
					// the cycle from 50 at top speed.
					for(int i=0; i<levelThresholds.length; i++) {
						if(piecesPlaced == levelThresholds[i]) {
							speed++;
							if(speed > maxSpeed) {
								speed = maxSpeed;
								piecesPlaced = 0;
							}
							updateLabels();
						}
					}
				}
				prepareNextPiece();
			}
			// A newly spawned piece that does not fit ends the game.
			if(!activePiece.fits) {
				// stopped first, so the timer cannot show the dialog again while it is open
				stop();
				JOptionPane.showMessageDialog(
					game.getPanel(),
					"GAME OVER!",
					"GAME OVER!",
					JOptionPane.ERROR_MESSAGE
				);
				if(autoRestart) {
					game.clear();
					reset();
					start();
				}
			}
			else {
				// Once the piece cannot move down, it is released, so the next step spawns a new
				// one.
				if(!activePiece.move(0,1)) {
					activePiece = null;
					// get score if full rows
					int n = 0;
					if((n=game.clearFullRows()) > 0) {
						// Each extra row multiplies the award by ten: one row gives 10, two give
						// 100, four give 10000.
						score += Math.pow(10,n);
						updateLabels();
					}
				}
			}
		}
		// Runs on every tick, not only on game steps.
		game.refresh();
	}

	private void prepareNextPiece() {
		toolbar.clear();
		// The preview is cleared first, then a piece is created on it, and only its shape is kept
		// for the next spawn.
		nextShape = new Piece(toolbar,toolbar.getPanel().columns,toolbar.getPanel().rows).shape;
	}

	public final synchronized boolean movePiece(int dx, int dy) {
		// Input is ignored while no piece is active or the active piece does not fit, for example
		// between landing and the next spawn.
		if(activePiece != null && activePiece.fits) {
			return activePiece.move(dx,dy);
		}
		return false;
	}

	public final synchronized void rotatePiece() {
		if(activePiece != null && activePiece.fits) {
			activePiece.rotate();
		}
	}

	public final void setSpeed(int v) {
		if(v < 1) {
			v = 1;
		}
		if(v > maxSpeed) {
			v = maxSpeed;
		}
		speed = v;
		updateLabels();
	}

	public final void disableAutoRestart() {
		autoRestart = false;
	}

	private void updateLabels() {
		scoreLabel.setText("score: "+score);
		speedLabel.setText("speed: "+speed);
	}

	/**
	 * Leaves the timer stopped and does not clear the game board; the game-over path clears it and
	 * restarts separately.
	 */
	public final void reset() {
		stop();
		speed = 1;
		score = 0;
		piecesPlaced = 0;
		tickCountdown = maxSpeed;
		activePiece = null;
		nextShape = null;
		updateLabels();
		toolbar.clear();
	}
}
