package com.calladex.core.game.arbox;

/**
 * A point on the screen, in pixels, as ARBox.worldToScreen returns it.
 */
public class Coord2D {

    private final int x;
    private final int y;

    public Coord2D(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
