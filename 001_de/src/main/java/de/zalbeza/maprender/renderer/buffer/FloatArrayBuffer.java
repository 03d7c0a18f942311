/*
 * Holds float values in a grid of cells with z layers each, indexed as buffer[y][x][z]. Values can
 * be set directly, accumulated with addValue, or dumped layer by layer to standard output.
 */
package de.zalbeza.maprender.renderer.buffer;

public class FloatArrayBuffer extends AbstractArrayBuffer {
    private static final long serialVersionUID = 487578588938412082L;
    protected float[][][] buffer;

    public FloatArrayBuffer(final int xSize, final int ySize, final int zSize) {
        buffer = new float[ySize][xSize][zSize];
    }

    public float getValue(final int x, final int y, final int z) {
        return buffer[y][x][z];
    }

    public void setValue(final int x, final int y, final int z, final float value) {
        buffer[y][x][z] = value;
    }

    public void setValues(final int x, final int y, final float[] values) {
        // Stores the array by reference, and its length becomes this cell's z size.
        buffer[y][x] = values;
    }

    public void addValue(final int x, final int y, final int z, final float value) {
        // Adds onto the cell's current value, which is 0 after construction.
        buffer[y][x][z] = buffer[y][x][z] + value;
    }

    public void releaseResources() {
        buffer = null;
    }

    @Override
    public int getXSize() {
        return buffer[0].length;
    }

    @Override
    public int getYSize() {
        return buffer.length;
    }

    @Override
    public int getZSize() {
        return buffer[0][0].length;
    }

    @Override
    public void logBuffer(final int z, final int xMin, final int xMax, final int yMin,
            final int yMax) {
        System.out.println("################################################# logBuffer ");
        for (int y = yMin; y < yMax; y++) {
            StringBuffer rowBuffy = new StringBuffer();
            for (int x = xMin; x < xMax; x++) {
                float value = buffer[y][x][z];
                // Each value is rounded to five decimals and right-aligned in ten characters, so
                // 1.5 becomes three spaces and 1.50000. The decimal separator follows the default
                // locale.
                String roundedValue = String.format("%.5f", value);
                String lengthFilledValue = String.format("%1$10s", roundedValue);
                rowBuffy.append(lengthFilledValue);
                rowBuffy.append(", ");
            }
            System.out.println("######################### " + rowBuffy.toString());
        }
    }
}
