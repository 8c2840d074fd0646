/*
 * Abstract contract for an augmented-reality view: it projects 3D world coordinates to screen
 * positions, pauses and resumes sensing, holds screen size and reports orientation, signalling
 * changes through CoordListener.
 */
package com.calladex.core.game.arbox;

public abstract class ARBox {
    public interface CoordListener
    {
        void onCoordChanged();
    }

    public abstract Coord2D worldToScreen(Coord3D coord);

    public abstract void pause();

    public abstract void resume();

    public abstract int getWidth();

    public abstract void setWidth(int width);

    public abstract int getHeight();

    public abstract void setHeight(int height);

    public abstract void getOrientationRaw(float[] values);

    public abstract int getAzimuth();
}
