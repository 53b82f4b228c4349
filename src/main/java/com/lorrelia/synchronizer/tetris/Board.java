package com.lorrelia.synchronizer.tetris;

import java.util.Hashtable;
import java.util.Stack;

/**
 * The Board class.
 * 
 */
final class Board {

    /** The panel that will be drawn. */
    private TetrisDrawAquarium panel;
    /** The cells contained on the board */
    private Hashtable cells = new Hashtable();
    /** Number of rows NOT to be displayed */
    private int hiddenRows = 6; // hiddenRows = |minimum y|


    /**
     * Create a board having numColumns columns and numRows rows. 
     * 
     * @param bg The background image name (".jpg" is added if it has no extension)
     * @param cellSize The size of each cell in pixels
     * @param numColumns The width of the board
     * @param numRows The height of the board
     */
    Board(String bg, int cellSize, int numColumns, int numRows) {
        
        // Bare names get ".jpg", tested with the same pattern as the panel, so the panel always
        // receives a name it will try to load.
        panel = 
            new TetrisDrawAquarium(
                bg.matches(".*?\\w+\\.\\w+") ? bg : bg + ".jpg", 
                cellSize, 
                numColumns,
                numRows);
    }


    /**
     * Return this Board's panel, which can be drawn to the screen.
     * 
     * @return The board's panel
     */
    public final TetrisDrawAquarium getPanel() {

        return panel;
    }


    /**
     * Sets the overlay text on the board.
     * 
     * @param text The text to display on the board. (May contain \n characters.)
     * @see TetrisDrawAquarium#setOverlayText
     */
    public final void setOverlayText(String text) {

        panel.setOverlayText(text);
    }


    /**
     * Add an individual cell to the board.
     * 
     * @param column The column this cell is changing
     * @param row The row this cell is changing
     * @param r The red RGB value
     * @param g the Green RGB value
     * @param b The Blue RGB value
     * @return The id of the new cell, or 0 if it couldn't be added
     */
    public final int addCell(int column, int row, int r, int g, int b) {

        // Returning 0 for failure relies on Cell ids starting at 1.
        if (!inBounds(column, row) || hasCell(column, row)) {
            return 0;
        }

        Cell c = new Cell(column, row, r, g, b);
        cells.put(column + ";" + row, c);
        // The panel draws from its own stack of the same Cell objects, and removeCell rebuilds
        // that stack from the map.
        panel.cells.push(c);

        return c.id;
    }


    /**
     * Move an individual cell.
     * 
     * @param column1 The column this cell is changing
     * @param row1 The row this cell is changing
     * @param column2 The column this cell is going to
     * @param row2 The row this cell is going to
     */
    public final boolean moveCell(int column1, int row1, int column2, int row2) {

        if (!hasCell(column1, row1)) return false;
        if (!inBounds(column2, row2) || hasCell(column2, row2)) return false;

        // Only the map is re-keyed. The panel's stack holds this same object, so the new column
        // and row show up on the next paint without a sync.
        Cell cell = cellAt(column1, row1);
        cell.column = column2;
        cell.row = row2;
        cells.remove(column1 + ";" + row1);
        cells.put(column2 + ";" + row2, cell);

        return true;
    }


    /**
     * Remove an individual cell.
     * 
     * @param column The column the cell is in
     * @param row The row the cell is in
     */
    public final boolean removeCell(int column, int row) {

        if (!hasCell(column, row)) return false;

        cells.remove(column + ";" + row);
        // Rebuilding the stack is what takes the cell out of drawing.
        syncPanelCells();

        return true;
    }


    /**
     * Determine whether or not there is a cell in the column,row specified.
     * 
     * @param column The column to check
     * @param row The row to check
     * @return boolean
     */
    public final boolean hasCell(int column, int row) {

        return cellAt(column, row) != null;
    }


    /**
     * Determine whether or not there is a cell with the given id.
     * 
     * @param id The id to check for
     * @return boolean
     */
    public final boolean hasCellId(int id) {
 
        return findCellById(id) != null;
    }


    /**
     * Retrieve a cell at a column,row on the board.
     * 
     * @param column The column to grab
     * @param row The row to grab
     * @see Cell
     * @return The cell specified
     */
    private Cell cellAt(int column, int row) {

        return (Cell) cells.get(column + ";" + row);
    }


    /**
     * Find a cell based off its id.
     * 
     * @param id The id of the cell
     * @see Cell
     * @return The cell specified
     */
    public final Cell findCellById(int id) {

        Cell cell = null;

        // Full scan of every position including the hidden rows: 10 columns and 20 rows mean 260
        // lookups per call. Ids outside this area are never found.
        for (int i = 0; i < panel.columns; i++) {
            for (int j = -hiddenRows; j < panel.rows; j++) {
                cell = (Cell) cells.get(i + ";" + j);
                if (cell != null && cell.id == id) {
                    return cell;
                }
            }
        }

        return null;
    }


    /**
     * Because when we're dropping, even if we go right off the top board, we
     * want to make sure we learn that we hit stuff before it gets drawn.
     * 
     * @param x The x-value
     * @param y The y-value
     * @return boolean Wether or not this x,y position is "in bounds"
     */
    public final boolean inBounds(int x, int y) {

        return 
            x >= 0 &&               // Are we off the left?
            x < panel.columns &&    // Off the right?
            y >= -hiddenRows &&     // Top (well, 6 rows up)?
            y < panel.rows;         // Bottom?
    }


    /**
     * Check to see if any of the rows are filled in.
     * 
     * @return The number of rows cleared.
     */
    public final int clearFullRows() {

        boolean rowFull;
        int clear = 0;
        // Scans from the bottom row up. Row i is checked again after a clear because the rows
        // above have just shifted into it.
        for (int i = panel.rows - 1; i >= 0; i--) {
            rowFull = true;

            for (int column = 0; column < panel.columns; column++) {
                if (!hasCell(column, i)) {
                    rowFull = false;
                    break;
                }
            }

            if (rowFull) {
                clearRow(i);
                // i is always within 0..rows-1 here, so both clamps leave it unchanged.
                int start = i < 0 ? 0 : i;
                start = start >= panel.rows ? panel.rows - 1 : start;
                // From the cleared row upward, row by row from the bottom, each cell falls as far
                // as it can, not just one row. Hidden negative rows are not shifted.
                for (int row = start; row >= 0; row--) {
                    for (int column = 0; column < panel.columns; column++) {
                        while (hasCell(column, row) && 
                               moveCell(column, row, column, row + 1)) {}
                    }
                }
                clear++;
                i++; // Do this row again.
            }
        }

        return clear;
    }


    /**
     * Remove all the cells on the passed-in row.
     * 
     * @param row The row number to clear
     */
    private void clearRow(int row) {

        for (int i = 0; i < panel.columns; i++) {
            removeCell(i, row);
        }
    }


    /**
     * Clear all of the cells from the board.
     */
    public final void clear() {

        for (int i = 0; i < panel.rows; i++) {
            clearRow(i);
        }
        // Replacing the map also drops cells in the hidden rows, which clearRow above never
        // visits.
        cells = new Hashtable();
        syncPanelCells();
        panel.repaint();
    }


    /**
     * Synchronize the panel's cell stack with our list of cells.
     */
    private void syncPanelCells() {

        Stack panelCells = new Stack();
        Cell cell;
        for (int i = 0; i < panel.columns; i++) {
            // Only visible rows 0..rows-1 are copied, in column order, so after a sync any cell in
            // a hidden row is absent from the stack.
            for (int j = 0; j < panel.rows; j++) {
                cell = (Cell) cells.get(i + ";" + j);
                if (cell != null) {
                    panelCells.push(cell);
                }
            }
        }

        panel.cells = panelCells;
    }


    /**
     * Repaint the panel.
     */
    public final void refresh() {

        // Needed after setOverlayText and after cell changes, which do not repaint by themselves.
        panel.repaint();
    }
}
