/*
 * Rebuilds a RecognizerResult through its Parcel constructor and sizes typed arrays for Android's
 * Parcelable machinery.
 */
package com.iflytek.aipsdk.asr;

import android.os.Parcel;
import android.os.Parcelable;

final class RecognizerResultCreator implements Parcelable.Creator<RecognizerResult> {
	@Override
	public RecognizerResult createFromParcel(Parcel in) {
		return new RecognizerResult(in);
	}

	@Override
	public RecognizerResult[] newArray(int size) {
		return new RecognizerResult[size];
	}
}
