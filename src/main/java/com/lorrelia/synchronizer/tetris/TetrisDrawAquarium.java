package com.lorrelia.synchronizer.tetris;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Stack;

import javax.swing.JPanel;

/**
 * This panel draws the board: its background image, its cells and any
 * overlay text.
 * 
 */
class TetrisDrawAquarium extends JPanel {

	/** The height or width of each cell, in pixels */
    private int cellSize = 10;
    /** The width of the board, in pixels */
    private int pixelWidth;
    /** The height of the board, in pixels */
    private int pixelHeight;
    /** The width, in columns */
    int columns;
    /** The height, in rows */
    int rows;
    /** All the Cells to be on the board. */
    Stack cells = new Stack();
    /** The background image of the board */
    private Image background;
    /** The size in pixels of the border around each cell. */
    private int border = 2;
    /** 2x the size of the border. */
    private int doubleBorder = border << 1;
    /** The stroke (BasicStroke) to use in drawing the cells. */
    private BasicStroke stroke = new BasicStroke(border);
    /** Any text we should place directly on top of the board. */
    private String overlayText;


    /**
     * Construct the board panel.
     * 
     * @param bg The file of the background image
     * @param cellSize The size of each cell in pixels
     * @param columns The number of columns
     * @param rows The number of rows
     */
    TetrisDrawAquarium (String bg, int cellSize, int columns, int rows) {

        // Load the background image
        System.out.println("BG> " + bg);
        this.cellSize = cellSize;
        this.columns = columns;
        this.rows = rows;
        // Board size in pixels, e.g. 10 columns of 20-pixel cells give 200. The paint code adds
        // one more pixel of width for the frame line.
        this.pixelWidth = this.columns * this.cellSize;
        this.pixelHeight = this.rows * this.cellSize;

        // Only a name with an extension is loaded. Board appends ".jpg" to bare names, so names
        // passed from there always match. Otherwise background stays null and paintComponent draws
        // neither image nor frame.
        if (bg.matches(".*?\\w+\\.\\w+")) {
            try {
                Toolkit tk = Toolkit.getDefaultToolkit();
                // Resolved relative to this class's package unless the name starts with "/".
                URL url = 
                    TetrisDrawAquarium.class.getResource(bg);
                background = tk.getImage(url);
                MediaTracker mt = new MediaTracker(this);
                mt.addImage(background, 0);
                // Blocks until the image has loaded or failed, so the first paint gets the whole
                // image and not a partial one.
                mt.waitForAll();
            }
            catch (Exception ex) {
                // A failure here is only printed; construction continues and the panel is still
                // usable.
                ex.printStackTrace();
            }
        }

        repaint();
    }

    /**
     * Set the overlay text for this board.
     * 
     * @param overlayText Any string containing "\n"s to make the text go over 
     * multiple lines. If it's null or "" the text is removed
     */
    public final void setOverlayText(String overlayText) {
        // Only stores the text; it appears on the next repaint, e.g. after Board.refresh().
        this.overlayText = overlayText;
    }


    /**
     * Draw the background.
     * 
     * @param g The Graphics object
     */
    @Override
    public void paintComponent(Graphics g) {

        super.paintComponent(g);
        

        if (background != null) {
            // Source and destination rectangles are equal, so the image is drawn unscaled and
            // cropped to the board's top-left area.
            int x = 0;
            int y = 0;
            
            // Draw the background as big as the pixelWidth.
            g.drawImage(background, x, y, x + pixelWidth + 1, y + pixelHeight, 
                        x, y, x + pixelWidth + 1, y + pixelHeight, this);
            
            //Draw a box around the image
            g.setColor(Color.BLACK);
            // Width pixelWidth+1 matches the one-pixel shift that paint applies to every cell's x.
            g.drawRect(x, y, pixelWidth+1, pixelHeight);
        }
    }


    /**
     * Draw the board.
     * 
     * @param g The Graphics object
     */
    @Override
    public void paint(Graphics g) {

        // super.paint runs paintComponent first, so the background lies under the cells drawn
        // below.
        super.paint(g);

        Graphics2D g2D = (Graphics2D) g;
        g2D.setStroke(stroke);

        // Go through all of the cells, drawing them on the Graphics object.
        Cell cell;
        for (int i = 0; i < cells.size(); i++) {
            cell = (Cell) cells.get(i);
            // Each cell is filled in its base color, shifted one pixel right to sit inside the
            // frame, then overdrawn in the darker color inset by border on every side. With
            // cellSize 10 and border 2 the inner square is 6x6 at offset 2, leaving a 2-pixel rim.
            g2D.setColor(cell.color);
            g2D.fill(
                new java.awt.geom
                    .Rectangle2D
                    .Double(1 + (cell.column * cellSize),
                            (cell.row * cellSize), 
                            cellSize,
                            cellSize));
            g2D.setPaint(cell.shadeColor);
            g2D.fill(
                new java.awt.geom
                    .Rectangle2D
                    .Double(1 + (cell.column * cellSize) + border,
                            (cell.row * cellSize) + border,
                            cellSize - doubleBorder,
                            cellSize - doubleBorder));
        }

        // Write any overlay text.
        drawOverlay((Graphics2D) g);
    }


    /**
     * Write the overlay text that should appear on top of the board.
     * 
     * @param g2D The Graphics2D object to draw with
     */
    private void drawOverlay(Graphics2D g2D) {

        // Null or empty text draws nothing, not even the backing box.
        if (overlayText == null || overlayText.equals("")) {
            return;
        }

        Font font = g2D.getFont();
        // split drops trailing empty strings, so a final "\n" adds no blank line.
        String[] lines = overlayText.split("\n");

        // Gather some information about the size and boundaries of the text 
        // we'll draw on the screen
        int width = this.getWidth();
        int height = this.getHeight();
        java.awt.geom.Rectangle2D bounds;
        int preferredWidth = 0;
        int preferredHeight = 0;
        for (String line : lines) {
            bounds = 
                font.getStringBounds(
                    line, 
                    new java.awt.font.
                        FontRenderContext(
                            new java.awt.geom.AffineTransform(), 
                            true, 
                            false));
            if (bounds.getWidth() > preferredWidth) {
                preferredWidth = (int) bounds.getWidth();
            }
            // The compound += truncates the running sum back to int after each line.
            preferredHeight += bounds.getHeight();
        }

        // Try to center the text
        int y = -(preferredHeight / 2) + 3;
        // Padding of 25 pixels on each side and 5 above and below, since the box is centered.
        preferredWidth += 50;
        preferredHeight += 10;

        // Draw the box around the text
        g2D.setColor(new Color(0, 0, 0, 150));
        // Alpha 150 of 255 leaves the board partly visible under the box.
        g2D.fillRect((width / 2) - (preferredWidth / 2),
                     (height / 2) - (preferredHeight / 2),
                     preferredWidth,
                     preferredHeight);

        // Draw each line of text
        g2D.setColor(Color.WHITE);
        for (String line : lines) {
            bounds = 
                font.getStringBounds(
                    line, new java.awt.font.
                    FontRenderContext(
                        new java.awt.geom.AffineTransform(), true, false));
            // Each line is centered horizontally on its own width.
            int x = 
                (int) ((width / 2) - (bounds.getWidth() / 2));
            // y starts at minus half the total text height plus 3, and each baseline is y plus the
            // centered top of that line plus its height. Example: panel height 200, two 15-pixel
            // lines: y = -12, baselines at 95 and 110.
            int lineY = 
                (int) (y + (int) ((height / 2) - (bounds.getHeight() / 2)) + 
                            bounds.getHeight());

            g2D.drawString(line, x, lineY);
            y += bounds.getHeight();
        }
    }
}
