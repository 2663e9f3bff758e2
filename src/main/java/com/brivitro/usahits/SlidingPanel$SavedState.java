package com.brivitro.usahits;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/* saved state of a sliding panel */
class SlidingPanel$SavedState extends View.BaseSavedState {
    int savedValue;

    /**
     * Reads in the same order writeToParcel writes: base state first, then savedValue. Changing
     * one order means changing the other.
     */
    private SlidingPanel$SavedState(Parcel parcel) {
        super(parcel);
        /* read the state from the parcel */
        savedValue = parcel.readInt();
    }

    /* called when state must be saved */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        /* write sliding panel data into parcel */
        super.writeToParcel(parcel, flags);
        parcel.writeInt(savedValue);
    }

    /* called by the system when we must restore state */
    public static final Parcelable.Creator CREATOR =
        new Parcelable.Creator() {
            // CREATOR is the field Android looks up to rebuild this state from a Parcel.
            @Override
            public SlidingPanel$SavedState createFromParcel(Parcel parcel) {
                return new SlidingPanel$SavedState(parcel);
            }

            @Override
            public SlidingPanel$SavedState[] newArray(int size) {
                return new SlidingPanel$SavedState[size];
            }
        };
}
