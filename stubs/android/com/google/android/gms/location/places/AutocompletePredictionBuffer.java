// Stand-in for Google Play services' Places AutocompletePredictionBuffer (not served here): the
// suggestions answered by Places.GeoDataApi.getAutocompletePredictions, with the call's status.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public class AutocompletePredictionBuffer extends AbstractDataBuffer<AutocompletePrediction> implements Result {

	private final Status status;

	AutocompletePredictionBuffer(List<AutocompletePrediction> predictions, Status status) {
		super(predictions);
		this.status = status;
	}

	@Override
	public Status getStatus() {
		return status;
	}
}
