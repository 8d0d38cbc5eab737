/*
 * Carries one string of OTA result data across a parcel: writeToParcel writes it, and CREATOR
 * rebuilds an object by reading it back through the parcel constructor.
 */
package com.kt.ollehusimmanager.rcvdata;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result data of one OTA request, sent by the service under the "data" key of a 5000 reply.
 */
public class OTAResultData implements Parcelable {
	private String resultData;

	public OTAResultData(final String resultData) {
		this.resultData = resultData;
	}

	protected OTAResultData(final Parcel in) {
		// Reads exactly what writeToParcel writes; a new field must be added in the same order in
		// both.
		resultData = in.readString();
	}

	public String getResultData() {
		return resultData;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(resultData);
	}

	public static final Parcelable.Creator<OTAResultData> CREATOR = new Parcelable.Creator<OTAResultData>() {
		@Override
		public OTAResultData createFromParcel(final Parcel in) {
			return new OTAResultData(in);
		}

		@Override
		public OTAResultData[] newArray(final int size) {
			return new OTAResultData[size];
		}
	};
}
