package com.lorrelia.synchronizer.tetris;

/**
 * The Shape class.
 * 
 */
final class Shape {

    // Each orientation is a list of x,y cell offsets from the shape's origin.

    /** Shape #1's first orientation */
    private static int[] piece1Orient0 = {0, 0, 0, 1, 1, 1, 1, 2};
    /** Shape #1's second orientation */
    private static int[] piece1Orient1 = {1, 0, 2, 0, 0, 1, 1, 1};
    /** All of shape #1's orientations */
    private static int[][] piece1Orients = {piece1Orient0, piece1Orient1};
    /** Shape #2's first orientation */
    private static int[] piece2Orient0 = {1, 0, 0, 1, 1, 1, 0, 2};   
    /** Shape #2's second orientation */
    private static int[] piece2Orient1 = {0, 0, 1, 0, 1, 1, 2, 1};
    /** All of shape #2's orientations */
    private static int[][] piece2Orients = {piece2Orient0, piece2Orient1};
    /** Shape #3's first orientation */
    private static int[] piece3Orient0 = {1, 0, 0, 1, 1, 1, 2, 1};
    /** Shape #3's second orientation */
    private static int[] piece3Orient1 = {1, 0, 0, 1, 1, 1, 1, 2};
    /** Shape #3's third orientation */
    private static int[] piece3Orient2 = {0, 0, 1, 0, 2, 0, 1, 1};
    /** Shape #3's fourth orientation */
    private static int[] piece3Orient3 = {1, 0, 1, 1, 2, 1, 1, 2};
    /** All of shape #3's orientations */
    private static int[][] piece3Orients = {piece3Orient0, piece3Orient1, piece3Orient2, piece3Orient3};
    /** Shape #4's first orientation */
    private static int[] piece4Orient0 = {0, 0, 0, 1, 0, 2, 0, 3};
    /** Shape #4's second orientation */
    private static int[] piece4Orient1 = {0, 2, 1, 2, 2, 2, 3, 2};
    /** All of shape #4's orientations */
    private static int[][] piece4Orients = {piece4Orient0, piece4Orient1};
    /** Shape #5's first orientation */
    private static int[] piece5Orient0 = {0, 0, 0, 1, 1, 0, 1, 1};
    /** All of shape #5's orientations */
    private static int[][] piece5Orients = {piece5Orient0};
    /** Shape #6's first orientation */
    private static int[] piece6Orient0 = {0, 0, 1, 0, 0, 1, 0, 2};
    /** Shape #6's second orientation */
    private static int[] piece6Orient1 = {0, 0, 0, 1, 1, 1, 2, 1};
    /** Shape #6's third orientation */
    private static int[] piece6Orient2 = {1, 0, 1, 1, 0, 2, 1, 2};
    /** Shape #6's fourth orientation */
    private static int[] piece6Orient3 = {0, 0, 1, 0, 2, 0, 2, 1};
    /** All of shape #6's orientations */
    private static int[][] piece6Orients = 
        {piece6Orient0, piece6Orient1, piece6Orient2, piece6Orient3};
    /** Shape #7's first orientation */
    private static int[] piece7Orient0 = {0, 0, 1, 0, 1, 1, 1, 2};
    /** Shape #7's second orientation */
    private static int[] piece7Orient1 = {0, 0, 1, 0, 2, 0, 0, 1};
    /** Shape #7's third orientation */
    private static int[] piece7Orient2 = {0, 0, 0, 1, 0, 2, 1, 2};
    /** Shape #7's fourth orientation */
    private static int[] piece7Orient3 = {2, 0, 0, 1, 1, 1, 2, 1};
    /** All of shape #7's orientations */
    private static int[][] piece7Orients = 
        {piece7Orient0, piece7Orient1, piece7Orient2, piece7Orient3};

    /** Red */
    private static int[] colorDefault = {255, 70, 70};
    /** Orange */
    private static int[] colorOrange = {255, 180, 100};
    /** Green */
    private static int[] colorGreen = {70, 255, 70};
    /** Yellow */
    private static int[] colorYellow = {240, 255, 100};
    /** Light Blue */
    private static int[] colorCyan = {100, 180, 255};
    /** Navy */
    private static int[] colorBlue = {110, 110, 255};
    /** Light Gray */
    private static int[] colorLightGray = {190, 190, 190};
    /** Gray */
    private static int[] colorGray = {150, 150, 150};

    /** The shape type of this shape */
    private int type;
    /** The index of the color of this shape */
    private int colorIndex;
    /** All the possible orientations for this shape */
    private int[][] orientations;
    /** The current orientation (a reference to one of the arrays above), 
        used to find the next one when rotating. */
    private int[] baseOffsets;
    /** The actual offsets for this piece for drawing */
    int[] offsets;
    /** The rgb color of the shape (a reference to one of the arrays above). */
    int[] rgb;
    /** The total width of the guy, in cells */
    int width;
    /** The total height of the guy, in cells */
    int height;

    /**
     * @param type Which shape? Choose a random one with 
     * Shape.randomType().
     * @param color Which color? Choose a random one with 
     * Shape.randomColor().
     */
    Shape(int type, int color) {

        // The orientation and color arrays are shared static tables that shapes only reference.
        // Writing into one would change every shape of that type or color.
        this.type = type;
        this.colorIndex = color;

        if (type == 1) {
            orientations = piece1Orients;
        }
        else if (type == 2) {
            orientations = piece2Orients;
        }
        else if (type == 3) {
            orientations = piece3Orients;
        }
        else if (type == 4) {
            orientations = piece4Orients;
        }
        else if (type == 5) {
            orientations = piece5Orients;
        }
        else if (type == 6) {
            orientations = piece6Orients;
        }
        else if (type == 7) {
            orientations = piece7Orients;
        }
        else {
            // Any type outside 1..7 falls back to the 2x2 square.
            orientations = piece5Orients;
        }

        // offsets and baseOffsets point at the same table; rotate finds the current orientation by
        // identity, not by contents.
        offsets = baseOffsets = this.orientations[0];

        // Set the RGB-based color array to point to one of the consts above
        if (color == 1) {
            this.rgb = colorDefault;
        }
        else if (color == 2) {
            this.rgb = colorOrange;
        }
        else if (color == 3) {
            this.rgb = colorGreen;
        }
        else if (color == 4) {
            this.rgb = colorYellow;
        }
        else if (color == 5) {
            this.rgb = colorCyan;
        }
        else if (color == 6) {
            this.rgb = colorBlue;
        }
        else if (color == 7) {
            this.rgb = colorLightGray;
        }
        else if (color == 8) {
            this.rgb = colorGray;
        }
        else {
            // Any color outside 1..8 falls back to the default red.
            this.rgb = colorDefault;
        }


        int[] dimensions = this.computeExtent();
        width = dimensions[0];
        height = dimensions[1];
    }


    /**
     * Compute the extent of the shape.
     *
     * @return An integer array consisting of the x-extent and y-extent.
     */
    private int[] computeExtent() {

        int xOffset;
        int yOffset;
        int maxXOffset = 0;
        int maxYOffset = 0;
        for (int i = 0; i < this.offsets.length; i += 2) {
            xOffset = this.offsets[i];
            yOffset = this.offsets[i + 1];
            if (xOffset > maxXOffset) maxXOffset = xOffset;
            if (yOffset > maxYOffset) maxYOffset = yOffset;
        }

        // Extent is the largest offset plus one: {1,0, 0,1, 1,1, 2,1} gives 3 wide and 2 high.
        return new int[] {maxXOffset + 1, maxYOffset + 1};
    }


    /**
     * Rotate the shape to its next orientation.
     * 
     * @return The Shape
     */
    public final Shape rotate() {

        // If baseOffsets matches no entry by ==, the flag is never set and the shape keeps its
        // current orientation.
        int[] shapeOffsets = this.baseOffsets;
        boolean foundCurrent = false;
        for (int i = 0; i < this.orientations.length; i++) {
            // The flag is set on the current orientation and consumed on the next iteration, which
            // picks the following entry.
            if (foundCurrent) {
                // We found our link
                shapeOffsets = this.orientations[i];
                foundCurrent = false;
                break;
            }
            if (this.orientations[i] == this.baseOffsets) {
                // We found our reference base orientation
                foundCurrent = true;
            }
        }

        // The current orientation was the last one, so wrap around to the first
        if (foundCurrent) shapeOffsets = this.orientations[0];

        // The constructor resets to orientation 0, so offsets, baseOffsets and the extent are
        // overwritten right after. Type 5 has one orientation and always wraps to itself.
        Shape rotShape = new Shape(this.type, this.colorIndex);
        rotShape.baseOffsets = shapeOffsets;
        rotShape.offsets = shapeOffsets;
        int[] dimensions = rotShape.computeExtent();
        rotShape.width = dimensions[0];
        rotShape.height = dimensions[1];

        return rotShape;
    }


    /**
     * Generate a random number from 1 to whatever is passed in.
     * 
     * @param range The upper limit of the random number
     * @return A random number 1..range
     */
    private static int randomUpTo(int range) {

        // Math.random() is in [0, 1), so the product truncates to 0..range-1 and the result is
        // 1..range; range 7 gives 1..7.
        return new Double(Math.random() * range).intValue() + 1;
    }


    /**
     * Get any valid random shape type.
     * 
     * @return An integer representing the shape type
     */
    public static int randomType() {

        // Matches the seven types the constructor knows.
        return Shape.randomUpTo(7);
    }


    /**
     * Get any valid random shape color.
     * 
     * @return An integer representing the shape color
     */
    public static int randomColor() {

        // Matches the eight colors the constructor knows.
        return Shape.randomUpTo(8);
    }
}
