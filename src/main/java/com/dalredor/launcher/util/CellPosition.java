/*
 * Holds a grid cell as a row and column pair. setPosition clamps negative values to zero. The pair
 * can be packed into one int through Utils.PairPacker and unpacked again, and it can be written to
 * and rebuilt from a Parcel. equals and hashCode both compare row and column.
 */
package com.dalredor.launcher.util;

import android.os.Parcel;
import android.os.Parcelable;

public class CellPosition implements Parcelable {

    protected int column;
    protected int row;

    public CellPosition(int row, int column) {
        setPosition(row, column);
    }

    public CellPosition(CellPosition position) {
        this(position.getRow(), position.getColumn());
    }

    /**
     * Negative arguments become 0, so offsetBy(-3, 0) from row 1 gives row 0 rather than -2.
     */
    public void setPosition(int row, int column) {
        this.row = Math.max(0, row);
        this.column = Math.max(0, column);
    }

    public void setPosition(CellPosition p) {
        setPosition(p.getRow(), p.getColumn());
    }

    /**
     * Expects an index produced by toIndex(): the high 16 bits give the row and the low 16 bits
     * give the column.
     */
    public void setFromIndex(int index) {
        final int[] indices = Utils.PairPacker.unpack(index);
        setPosition(indices[0], indices[1]);
    }

    public void offsetBy(int rowOffset, int columnOffset) {
        setPosition(row + rowOffset, column + columnOffset);
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getColumn() {
        return column;
    }

    /**
     * Puts the row in the high 16 bits and the column in the low 16 bits; row 2, column 3 gives
     * 2<<16|3 = 131075. PairPacker throws IllegalArgumentException if either value is negative.
     */
    public int toIndex() {
        return Utils.PairPacker.pack(row, column);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{row=" + getRow() + ", column=" + getColumn() + "}";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CellPosition
                && ((CellPosition) o).getColumn() == column
                && ((CellPosition) o).getRow() == row;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal positions hash alike; for example (1, 2)
        // hashes to 33.
        return 31 * row + column;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The row is written before the column, and createFromParcel reads them back in that same
        // order.
        dest.writeInt(row);
        dest.writeInt(column);
    }

    public static final Creator<CellPosition> CREATOR = new Creator<CellPosition>() {
        public CellPosition createFromParcel(Parcel in) {
            final int row, column;
            row = in.readInt();
            column = in.readInt();
            return new CellPosition(row, column);
        }

        public CellPosition[] newArray(int size) {
            return new CellPosition[size];
        }
    };
}
