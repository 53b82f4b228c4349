package com.lorrelia.synchronizer.tetris;

import java.awt.Color;

/**
 * This class represents a cell, which is essentially a block on the board.
 * 
 */
final class Cell {

    /** The column this cell is in */
    int column;
    /** The row this cell is in */
    int row;
    /** This instance's id, which is globally unique and increasing */
    final int id;
    /** The id counter - holds the highest id created so far */
    private static int nextId = 0;
    /** Color of this cell */
    Color color;
    /** Slightly darkened color (for a shaded effect) */
    Color shadeColor;


    /**
     * Construct a cell at the given column/row position.
     * 
     * @param column The column this cell is in
     * @param row The row this cell is in
     * @param r The Red constituent of this cell's RGB-based color
     * @param g The Green constituent of this cell's RGB-based color
     * @param b The Blue constituent of this cell's RGB-based color
     */
    Cell(int column, int row, int r, int g, int b) {

        this.column = column;
        this.row = row;
        // Pre-increment makes the first id 1, so ids are never 0 until the counter overflows;
        // Board.addCell uses 0 to mean failure. The counter is shared by all boards.
        id = ++nextId;
        color = new Color(r, g, b);
        // This is the inset shade drawn inside each cell's rim.
        shadeColor = color.darker();
    }
}
