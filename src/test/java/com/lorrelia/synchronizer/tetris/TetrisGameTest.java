/*
 * Tests the Tetris game at two levels. Through the Swing component, a mouse press starts play,
 * direct key events move, drop and rotate the piece, the timer lowers it, and a game at level 9
 * ends with one dialog shown. Without the GUI, Board, Piece and Shape are tested on their own:
 * full rows clearing, moves blocked by walls or cells, and four rotations returning to the first
 * orientation. Cells are compared as "column;row;id" strings, so equal lists mean the same cells
 * at the same places.
 */
package com.lorrelia.synchronizer.tetris;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class TetrisGameTest {

	/** "column;row;id" of every cell the well draws. */
	private static List<String> cells(TetrisDrawAquarium well) {
		// The id tells apart cells that hold the same place before and after a rebuild.
		List<String> list = new ArrayList<String>();
		for(Object o : well.cells) {
			Cell c = (Cell) o;
			list.add(c.column + ";" + c.row + ";" + c.id);
		}
		return list;
	}

	private static void key(TetrisGame game, int code) {
		for(KeyListener l : game.getKeyListeners()) {
			// Calls each listener directly, not through the event queue, so the move has taken
			// effect when the call returns.
			l.keyPressed(new KeyEvent(game, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
		}
	}

	/**
	 * Gives the places expected after a move: "4;0;7" with dx -1 becomes "3;0;7", with its id
	 * kept.
	 */
	private static List<String> moved(List<String> before, int dx, int dy) {
		List<String> list = new ArrayList<String>();
		for(String s : before) {
			String[] p = s.split(";");
			list.add((Integer.parseInt(p[0]) + dx) + ";" + (Integer.parseInt(p[1]) + dy) + ";" + p[2]);
		}
		return list;
	}

	@Test
	public void clickStartsAGameWhosePiecesFallMoveRotateAndThatEnds() throws Exception {
		final TetrisGame game = new TetrisGame("Click here to play\nwhile you wait!");
		// The well is taken by its index among the game's components.
		final TetrisDrawAquarium well = (TetrisDrawAquarium) game.getComponent(1);
		assertFalse(game.isPlaying());
		for(MouseListener l : game.getMouseListeners()) {
			l.mousePressed(new MouseEvent(game, MouseEvent.MOUSE_PRESSED, 0, 0, 50, 50, 1, false));
		}
		assertTrue(game.isPlaying());

		long end = System.currentTimeMillis() + 3000;
		while(well.cells.size() < 4 && System.currentTimeMillis() < end) Thread.sleep(20);
		final List<List<String>> seen = new ArrayList<List<String>>();
		// on the event thread, so the timer cannot drop the piece in between
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
			seen.add(cells(well));
			key(game, KeyEvent.VK_LEFT);
			seen.add(cells(well));
			key(game, KeyEvent.VK_DOWN);
			seen.add(cells(well));
			key(game, KeyEvent.VK_UP);
			seen.add(cells(well));
		}});
		assertEquals(4, seen.get(0).size());
		// LEFT lowers each column by one, and DOWN raises each row by one, so rows count downward.
		assertEquals(moved(seen.get(0), -1, 0), seen.get(1));
		assertEquals(moved(seen.get(1), 0, 1), seen.get(2));
		// rotating rebuilds the piece from new cells
		assertEquals(4, seen.get(3).size());
		for(String s : seen.get(3)) {
			// Every id after rotating is above the fourth id seen before it.
			assertTrue(Integer.parseInt(s.split(";")[2]) > Integer.parseInt(seen.get(2).get(3).split(";")[2]));
		}
		int row = ((Cell) well.cells.get(0)).row;
		end = System.currentTimeMillis() + 3000;
		while(((Cell) well.cells.get(0)).row == row && System.currentTimeMillis() < end) Thread.sleep(20);
		// Within 3 s the timer has lowered the piece by exactly one row.
		assertEquals(row + 1, ((Cell) well.cells.get(0)).row);

		// as UpdatePanel.finish() does: restart at level 9 and wait for the end, which comes while
		// the "GAME OVER!" dialog is still open
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
			game.start();
			game.setLevel(9);
		}});
		end = System.currentTimeMillis() + 10000;
		while(game.isPlaying() && System.currentTimeMillis() < end) Thread.sleep(50);
		assertFalse(game.isPlaying());
		int top = 15;
		for(Object o : well.cells) top = Math.min(top, ((Cell) o).row);
		// top begins at 15 and ends as the smallest row of any cell, and at most 0 means the stack
		// reached the top.
		assertTrue(top <= 0);
		// left open, the dialog is shown once
		Thread.sleep(1000);
		int dialogs = 0;
		for(Window w : Window.getWindows()) {
			if(w instanceof JDialog && w.isShowing()) dialogs++;
		}
		// After a second, exactly one visible dialog shows that the end of the game is not
		// announced twice.
		assertEquals(1, dialogs);
	}

	@Test
	public void fullRowsClearAndTheRowsAboveFall() {
		// The third and fourth arguments are columns and rows: 4 by 4 here.
		Board board = new Board("", 10, 4, 4);
		for(int column = 0; column < 4; column++) {
			board.addCell(column, 2, 255, 0, 0);
			board.addCell(column, 3, 255, 0, 0);
		}
		board.addCell(1, 1, 0, 255, 0);
		board.addCell(0, 0, 0, 255, 0);
		board.addCell(0, 1, 0, 255, 0);

		// Rows 2 and 3 are full, and the three green cells fall two rows: (0,0) goes to (0,2),
		// (0,1) to (0,3) and (1,1) to (1,3).
		assertEquals(2, board.clearFullRows());
		assertTrue(board.hasCell(0, 2) && board.hasCell(0, 3) && board.hasCell(1, 3));
		assertEquals(3, board.getPanel().cells.size());
	}

	@Test
	public void aBlockedMoveOrRotationLeavesThePiece() {
		// 3 columns: a vertical bar fits, the lying one (4 wide) does not
		Board board = new Board("", 10, 3, 6);
		// Once the two moves are done, the bar stands in column 0 over rows 2 to 5.
		Piece bar = new Piece(board, 3, 0, new Shape(4, 1));
		assertTrue(bar.move(-1, 5));
		assertFalse(bar.move(-1, 0)); // the wall
		board.addCell(1, 5, 0, 0, 255);
		assertFalse(bar.move(1, 0)); // another cell
		Shape shape = bar.shape;
		bar.rotate();
		// A rotation that cannot fit leaves the very same Shape and the cells unchanged.
		assertSame(shape, bar.shape);
		for(int row = 2; row < 6; row++) {
			assertTrue(board.hasCell(0, row));
		}
		assertFalse(board.hasCell(0, 1));
	}

	@Test
	public void rotatingWrapsBackToTheFirstOrientation() {
		Shape shape = new Shape(3, 1);
		Shape turned = shape;
		for(int i = 1; i < 4; i++) {
			turned = turned.rotate();
			// Each of the first three turns has a different offsets array.
			assertNotSame(shape.offsets, turned.offsets);
		}
		turned = turned.rotate();
		// The fourth turn gives back the very same array, not an equal copy, with width and height
		// restored.
		assertSame(shape.offsets, turned.offsets);
		assertArrayEquals(new int[] {shape.width, shape.height}, new int[] {turned.width, turned.height});
	}
}
