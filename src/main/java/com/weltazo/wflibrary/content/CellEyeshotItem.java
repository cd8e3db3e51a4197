/*
 * Eyeshot item that stands for a bare cell: both constructors drop the facilities, coupons and
 * media that the base class collects. Its content always counts as visible, so attachView creates
 * a view whenever none exists.
 */
package com.weltazo.wflibrary.content;

import android.os.Parcel;
import android.os.Parcelable;

public class CellEyeshotItem extends EyeshotItem {

    private static final String TAG = CellEyeshotItem.class.getSimpleName();

    /**
     * Has its own creator so that unparcelling yields this subclass and not a base EyeshotItem.
     */
    public static final Parcelable.Creator<CellEyeshotItem> CREATOR = new Parcelable.Creator<CellEyeshotItem>() {
        @Override public CellEyeshotItem createFromParcel(Parcel source) {
            return new CellEyeshotItem(source);
        }
        @Override public CellEyeshotItem[] newArray(int size) {
            return new CellEyeshotItem[size];
        }
    };

    /**
     * The base Parcel constructor loads the contents from Database; they are cleared right after.
     */
    private CellEyeshotItem(final Parcel parcel) {
        super(parcel);
        clearContents();
    }

    public CellEyeshotItem(final CellEntity cell) {
        super(cell, cell.getCoordinates().x, cell.getCoordinates().y);
        clearContents();
    }

    @Override public final boolean isContentVisible() {
        return true;
    }
}
