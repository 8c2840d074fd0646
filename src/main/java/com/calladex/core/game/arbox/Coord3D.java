package com.calladex.core.game.arbox;

/**
 * An integer vector in world space, in millimetres (Ghostview places a ghost at 1000 times its
 * distance in metres). Components are longs, because ARBoxBasic.worldToScreen squares them and a
 * ghost 50 m away is already 50000 units long.
 */
public class Coord3D {

    private long x;
    private long y;
    private long z;

    public Coord3D(long x, long y, long z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public long getX() {
        return x;
    }

    public void setX(long x) {
        this.x = x;
    }

    public long getY() {
        return y;
    }

    public void setY(long y) {
        this.y = y;
    }

    public long getZ() {
        return z;
    }

    public void setZ(long z) {
        this.z = z;
    }

    /**
     * Returns the sum as a new vector; this one is left unchanged.
     */
    public Coord3D add(Coord3D other)
    {
        return new Coord3D(x+other.x, y+other.y, z+other.z);
    }

    /**
     * Returns this vector scaled by factor as a new vector, each component rounded to the nearest
     * integer; this one is left unchanged.
     */
    public Coord3D multiply(float factor)
    {
        return new Coord3D(Math.round(x*(double)factor), Math.round(y*(double)factor), Math.round(z*(double)factor));
    }
}
