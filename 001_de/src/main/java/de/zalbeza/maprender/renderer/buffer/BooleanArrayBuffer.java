/*
 * Stores boolean flags in a grid of cells, each holding a stack of z layers, indexed as
 * buffer[y][x][z]. It also keeps one flag per layer recording whether a true value was ever
 * written there, and both setValue and setValues update that flag. The log methods print the grid
 * to standard output as rows of x and blank characters.
 */
package de.zalbeza.maprender.renderer.buffer;

public class BooleanArrayBuffer extends AbstractArrayBuffer {
    private boolean[][][] buffer;
    /**
     * Only ever set to true and never reset, so it means a true value was once written to the
     * layer, not that one is still present.
     */
    private boolean[] hasTrueValuesInZ;

    public BooleanArrayBuffer(final int xSize, final int ySize, final int zSize) {
        buffer = new boolean[ySize][xSize][zSize];
        hasTrueValuesInZ = new boolean[zSize];
    }

    public boolean getValue(final int x, final int y, final int z) {
        return buffer[y][x][z];
    }

    public void setValue(final int x, final int y, final int z, final boolean value) {
        buffer[y][x][z] = value;
        if (value == true) {
            setHasTrueValuesInZ(z);
        }
    }

    public void setValues(final int x, final int y, final boolean[] values) {
        // The array is stored by reference, so later changes to it alter the buffer without
        // updating hasTrueValuesInZ. Its length also becomes this cell's z size.
        buffer[y][x] = values;
        for (int z = 0; z < values.length; z++) {
            if (values[z] == true) {
                setHasTrueValuesInZ(z);
            }
        }
    }

    public boolean hasTrueValuesInZ(final int z) {
        return hasTrueValuesInZ[z];
    }

    public void setHasTrueValuesInZ(final int z) {
        hasTrueValuesInZ[z] = true;
    }

    public void releaseResources() {
        // After this, every method that reads buffer throws NullPointerException, while the
        // per-layer flags are kept.
        buffer = null;
    }

    @Override
    public int getXSize() {
        // Sizes are read from row 0 and cell [0][0], so they need ySize above 0, and for z also
        // xSize above 0.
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

    public void logTrueValues(final int filterZ) {
        for (int y = 0; y < buffer.length; y++) {
            for (int x = 0; x < buffer[y].length; x++) {
                for (int z = 0; z < buffer[y][x].length; z++) {
                    if (z == filterZ && buffer[y][x][z] == true) {
                        System.out.println("############################# buffer==true: x=" + x
                                + ", y=" + y + ", z=" + z);
                    }
                }
            }
        }
    }

    public void logBuffer() {
        // Logs every row and column with z=-1, which ORs all layers of each cell.
        int xSize = buffer.length == 0 ? 0 : buffer[0].length;
        logBuffer(-1, 0, xSize, 0, buffer.length);
    }

    @Override
    public void logBuffer(final int z, final int xMin, final int xMax, final int yMin,
            final int yMax) {
        System.out.println(
                "################################################# logBuffer BooleanArrayBuffer");
        String zHasValues = "";
        for (int i = 0; i < hasTrueValuesInZ.length; i++) {
            zHasValues += hasTrueValuesInZ[i] + ",";
        }
        System.out.println("######################### hasZValues: " + zHasValues);
        for (int y = yMin; y < yMax; y++) {
            StringBuffer rowBuffy = new StringBuffer();
            for (int x = xMin; x < xMax; x++) {
                boolean value = false;
                // With z=-1 a cell is marked if any layer is true; for example, layers
                // {false,true,false} print x.
                if (z == -1) {
                    for (int zb = 0; zb < buffer[y][x].length; zb++) {
                        value = value || buffer[y][x][zb];
                    }
                } else {
                    value = buffer[y][x][z];
                }
                String lengthFilledValue;
                if (value) {
                    lengthFilledValue = "x";
                } else {
                    lengthFilledValue = " ";
                }
                rowBuffy.append(lengthFilledValue);
            }
            // Pads the row index to four characters so rows line up; for example, y=7 gives three
            // spaces followed by 7.
            String lengthfilledYindex = String.format("%4s", "" + y);
            System.out.println("######################### " + lengthfilledYindex + ": "
                    + rowBuffy.toString());
        }
    }

}
