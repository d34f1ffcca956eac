package pl.zenvetia.subbr.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

/**
 * A SparseBooleanArray that can go into a Bundle with putParcelable and be read back as a plain
 * SparseBooleanArray.
 */
public class SparseBooleanArrayParcelable extends SparseBooleanArray implements Parcelable {

    public static final Parcelable.Creator<SparseBooleanArrayParcelable> CREATOR =
            new Parcelable.Creator<SparseBooleanArrayParcelable>() {
        @Override
        public SparseBooleanArrayParcelable createFromParcel(Parcel source) {
            return new SparseBooleanArrayParcelable(source.readSparseBooleanArray());
        }

        @Override
        public SparseBooleanArrayParcelable[] newArray(int size) {
            return new SparseBooleanArrayParcelable[size];
        }
    };

    /**
     * Copies every key and value of array.
     */
    public SparseBooleanArrayParcelable(SparseBooleanArray array) {
        for (int i = 0; i < array.size(); ++i) {
            put(array.keyAt(i), array.valueAt(i));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSparseBooleanArray(this);
    }
}
