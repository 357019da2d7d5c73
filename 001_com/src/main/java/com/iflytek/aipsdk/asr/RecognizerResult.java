/*
 * Holds one recognition result string, JSON where the forwarder builds it, and can be written to
 * and read from a Parcel.
 */
package com.iflytek.aipsdk.asr;

import android.os.Parcel;
import android.os.Parcelable;

public class RecognizerResult implements Parcelable {
	private String mResult = "";

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.mResult);
	}

	public RecognizerResult(Parcel in) {
		this.mResult = in.readString();
	}

	public RecognizerResult(String json) {
		// A null argument keeps the empty-string default.
		if (null != json)
			this.mResult = json;
	}

	public String getResultString() {
		return this.mResult;
	}
	/**
	 * Parcelable needs this static CREATOR to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<RecognizerResult> CREATOR = new RecognizerResultCreator();
}
