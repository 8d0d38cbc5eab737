/*
 * Carries a Record through an Android Parcel by writing its entry count, its id and each key/value
 * pair as strings. CREATOR rebuilds a new Record by reading them back in the same order.
 */
package com.ellanix.workon_tablet.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class RecordParcelable implements Parcelable {

    public static final Parcelable.Creator<RecordParcelable> CREATOR = new Parcelable.Creator<RecordParcelable>() {
        @Override
        public RecordParcelable createFromParcel(Parcel in) {
            return new RecordParcelable(in);
        }

        @Override
        public RecordParcelable[] newArray(int size) {
            return new RecordParcelable[size];
        }
    };

    private Record mData;

    public RecordParcelable() {
        mData = new Record();
    }

    /**
     * The read order must mirror writeToParcel: the entry count first, then the id, then that many
     * key and value pairs.
     */
    private RecordParcelable(Parcel in) {

        int dataSize = in.readInt();

        mData = new Record();
        mData.id = in.readInt();

        for (int i = 0; i < dataSize; i++) {
            String key = in.readString();
            String value = in.readString();
            mData.put(key, value);
        }
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A record with id 5 holding A=1 is written as 1, 5, "A", "1".
        int dataSize = mData.size();
        parcel.writeInt(dataSize);
        parcel.writeInt(mData.id);

        if(dataSize > 0) {
            for (Map.Entry<String, String> entry : mData.entrySet()) {
                parcel.writeString(entry.getKey());
                parcel.writeString(entry.getValue());
            }
        }
    }

    /**
     * Stores the reference as given with no copy, and getData returns that same object.
     */
    public void setData(Record data) {
        mData = data;
    }

    public Record getData() {
        return mData;
    }
}
