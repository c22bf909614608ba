/*
 * Converts between row-major cell indices and (column, row) points on a grid whose size is held in
 * mutable static fields.
 */
package app.ansi;

import android.graphics.Point;

public abstract class GridLayout {
    public static int rows = 24;
    public static int columns = 80;

    /**
     * With 80 columns, index 165 gives Point(5, 2), where x is the column and y the row;
     * toIndex(2, 5) returns 165.
     */
    public static Point indexToPoint(int index) {
        return new Point(index % columns, index / columns);
    }

    public static int toIndex(int row, int column) {
        return (row * columns) + column;
    }
}
