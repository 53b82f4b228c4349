package com.lorrelia.synchronizer.tetris;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class represents a pieces, which is essentially the thing falling from
 * the sky.
 * 
 */
public final class Piece {

    /** The board that is being played on */
    private Board board;
    /** The shape of this pice */
    Shape shape;
    /** This piece origin X value */
    private int originX;
    /** This piece origin Y value */
    private int originY;
    /** 
     * The relative offsets of each cell from the origin, allows moving and
     * rotation with full context 
     */
    private Hashtable shapeOffsets = new Hashtable();
    /** 
     * The mapping of cell coordinates to cell ids, so we can quickly locate
     * the associated cell 
     */
    private Hashtable cellIds = new Hashtable();
    /** Could this piece be placed? */
    boolean fits = true;


    /**
     * NOTE: This private constructor is only to facilitate rotating!
     * 
     * Construct a new piece at position x,y.
     * 
     * @param b The board this piece will be on
     * @param x The x-origin of the piece
     * @param y The y-origin of the piece
     * @param s The shape of this piece
     */
    private Piece(Board b, int x, int y, Shape s, byte z) {

        // The unused byte only gives this constructor a signature distinct from the package one,
        // whose ints are board width and height rather than an origin.
        place(b, x, y, s);
    }


    /**
     * Construct a new piece with the given shape, centered horizontally and
     * starting above the top of the board.
     * 
     * @param b The board this piece will be on
     * @param width The width of the board
     * @param height The height of the board
     * @param s The shape of this piece
     */
    Piece(Board b, int width, int height, Shape s) {

        // Centered horizontally, e.g. board width 10 and shape width 3 give x = 3.
        int x = (width - s.width) / 2;
        int y = (0 - s.height) / 2;

        if (x < 0) x = 0;
        // Starts above the top with the shape's bottom row on row 0: height 4 gives (0-4)/2 = -2,
        // then 1-4 = -3. Height 1 gives 0 by integer division and stays at row 0. These rows lie
        // within the board's six hidden rows.
        if (y < 0) y = 1 - s.height;

        place(b, x, y, s);        
    }


    /**
     * Construct a new piece that will be centered on the given boundaries.
     * The shape type and color will be random.
     * 
     * @param b The board this piece will be on
     * @param width The width of the board
     * @param height The height of the board
     */
    Piece(Board b, int width, int height) {

        Shape s = new Shape(Shape.randomType(), Shape.randomColor());
        int x = (width - s.width) / 2;
        // Unlike the constructor above, this one centers vertically on the given height.
        int y = (height - s.height) / 2;

        if (x < 0) x = 0;
        if (y < 0) y = 1 - s.height;

        place(b, x, y, s);        
    }


    /**
     * Place the piece's cells on the board, marking the piece as not fitting
     * if that isn't possible.
     * 
     * @param b The board this piece will be on
     * @param orgx The x-origin of the piece
     * @param orgy The y-origin of the piece
     * @param s The shape of this piece
     */
    private void place(Board b, int orgx, int orgy, Shape s) {

        board = b;
        shape = s;
        int i;
        originX = orgx;
        originY = orgy;
        // The whole width x height bounding box must be free, not just the shape's own cells, so a
        // neighbour inside the box blocks placement.
        if (!isAreaFree(shape.width, shape.height)) {
            // Whoops, this area isn't free.
            fits = false;
            return;
        }

        // Add the cells of the shape to the board
        int id;
        int xOffset;
        int yOffset;
        // offsets holds x,y pairs, hence the step of 2.
        for (i = 0; i < shape.offsets.length; i += 2) {
            // Add a cell to the board and ensure it's free (i.e. it returns
            // the id of the new cell and not 0)
            xOffset = shape.offsets[i];
            yOffset = shape.offsets[i + 1];
            id = 
                board.addCell(
                    orgx + xOffset, orgy + yOffset, 
                    shape.rgb[0], shape.rgb[1], shape.rgb[2]);
            if (id <= 0) {
                // The Cell.id is defined as increasing by 1 each time, so 0
                // would be impossible to get.
                fits = false;
                return;
            }
            else {
                // Add the new cell to the helpers
                shapeOffsets.put(
                    id + "", 
                    xOffset + ";" + yOffset);
                // cellIds maps absolute "x;y" to the id as a string. shapeOffsets, above, maps the
                // id string to the cell's "dx;dy" from the origin.
                cellIds.put(
                    (orgx + xOffset) + ";" + (orgy + yOffset), id + "");
            }
        }
    }


    /**
     * Check if the stated dimensions are able to fit.
     * 
     * @param originX The X-Origin
     * @param originY The Y-Origin
     * @param offsets Any offsets to consider from the origin
     */
    private boolean canOccupy(int originX, int originY, int[] offsets) {

        int x;
        int y;

        for (int i = 0; i < offsets.length; i+=2) {
            x = originX + offsets[i];
            y = originY + offsets[i + 1];

            if (!board.inBounds(x, y)) {
                return false;
            }
            // A square held by one of this piece's own cells counts as free, so a move or rotation
            // may overlap the piece's current position.
            if (!cellIds.containsKey(x + ";" + y) && board.hasCell(x, y)) {
                return false;
            }
        }

        return true;
    }


    /**
     * Check to see if an area of the given size at the origin is inside the
     * board and not occupied by other cells.
     * 
     * @param width The width of the fictitious shape
     * @param height The height of the fictitious shape
     */
    private boolean isAreaFree(int width, int height) {

        // * binds tighter than <<, so this is (width*height)*2 ints, one x,y pair per square: a
        // 3x2 box needs 12.
        int[] offsets = new int[width * height << 1];
        int x = originX;
        int y = originY;
        int count = 0;
        for (int j = 0; j < width; j++) {
            for (int k = 0; k < height; k++) {
                offsets[count] = j;
                offsets[count + 1] = k;
                count += 2;
            }
        }

        return canOccupy(x, y, offsets);
    }


    /**
     * Return the sorted values of the ids in this piece.
     * 
     * @return The ids, in ascending order
     */
    private int[] sortedCellIds() {

        int i = 0;
        // This first pass only counts keys to size the array.
        for (Enumeration e = shapeOffsets.keys(); e.hasMoreElements(); i++) {
            e.nextElement();
        }

        int[] cellIds = new int[i];
        i = 0;
        String idStr;
        for (Enumeration e = shapeOffsets.keys(); e.hasMoreElements(); i++) {
            idStr = (String) e.nextElement();
            cellIds[i] = Integer.parseInt(idStr);
        }
        // Ascending ids follow the order in which place added the cells, i.e. the order of the
        // shape's offsets.
        Arrays.sort(cellIds);

        return cellIds;
    }


    /**
     * Rotate the shape of this piece.
     */
    public final void rotate() {

        // Rotate, we hope!
        Shape rotShape = shape.rotate();
        // The check runs while the old cells are still on the board; they count as free because
        // cellIds still names them.
        if (!isAreaFree(rotShape.width, rotShape.height)) {
            // Whoops, something is in our way!
            return;
        }
        int[] cellIds = sortedCellIds();

        // Remove the cells we created already
        int id;
        Cell cell;
        for (int i = 0; i < cellIds.length; i++) {
            id = cellIds[i];
            if (!board.hasCellId(id)) continue;
            cell = board.findCellById(id);
            // removeCell also rebuilds the panel's cell stack, so the old cells stop being drawn.
            board.removeCell(cell.column, cell.row);
        }

        // Replace this piece and the colors, based off of a "temporary" piece
        Piece tempPiece = new Piece(board, originX, originY, rotShape, (byte) 0);
        board = tempPiece.board;
        shapeOffsets = tempPiece.shapeOffsets;
        this.cellIds = tempPiece.cellIds;
        shape = tempPiece.shape;
        fits = tempPiece.fits;
    }


    /**
     * Try to move the whole unit.
     * 
     * @param x Horizontal amount
     * @param y Vertical amount
     * @return true If it worked
     */
    public final boolean move(int x, int y) {

        int newOriginX = originX + x;
        int newOriginY = originY + y;
        if (!canOccupy(newOriginX, newOriginY, shape.offsets)) {
            return false;
        }

        int i;
        int xOffset;
        int yOffset;
        // Cells move one at a time and moveCell refuses an occupied square, so order matters.
        // Moving right and/or down goes from the highest id, otherwise from the lowest. A zero
        // move counts as greater.
        boolean greater = newOriginX >= originX && newOriginY >= originY;
        // The origin changes before any cell moves; a failed cell move returns false with the
        // origin and the cells already moved left at their new positions.
        originX = newOriginX;
        originY = newOriginY;

        // Re-load the ids as a sorted list, then force cell movement
        int[] cellIds = sortedCellIds();
        i = greater ? cellIds.length - 1 : 0;
        while (greater ? i >= 0 : i >= 0 && i <= cellIds.length - 1) {
            // Move each cell to its new position
            int id = cellIds[i];
            // The new position is the new origin plus the "dx;dy" recorded when the cell was
            // placed.
            xOffset = 
                Integer.parseInt(
                    ((String) shapeOffsets.get(id + ""))
                        .split(";")[0]);
            yOffset = 
                Integer.parseInt(
                    ((String) shapeOffsets.get(id + ""))
                        .split(";")[1]);
            int newX = newOriginX + xOffset;
            int newY = newOriginY + yOffset;
            this.cellIds.put(newX + ";" + newY, id + "");
            boolean moved;
            if (board.hasCellId(id)) {
                Cell cell = board.findCellById(id);
                moved = board.moveCell(cell.column, cell.row, newX, newY);
            } else {
                moved = false;
            }
            if (!moved) {
                // We had a problem moving a cell
                return false;
            }

            if (greater) i--; else i++;
        }

        return true;
    }
}
