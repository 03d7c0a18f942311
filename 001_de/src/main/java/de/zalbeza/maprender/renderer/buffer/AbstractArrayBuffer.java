/*
 * Common base for serializable three-dimensional array buffers, exposing their x, y and z sizes
 * and a debug dump of one region.
 */
package de.zalbeza.maprender.renderer.buffer;

import java.io.Serializable;

public abstract class AbstractArrayBuffer implements Serializable {
    private static final long serialVersionUID = 8042152803221378364L;

    public abstract void logBuffer(final int z, final int xMin, final int xMax, final int yMin,
            final int yMax);

    public abstract int getXSize();

    public abstract int getYSize();

    public abstract int getZSize();
}
