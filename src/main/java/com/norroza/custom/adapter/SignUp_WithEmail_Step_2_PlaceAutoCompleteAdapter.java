package com.norroza.custom.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * City suggestions for the sign-up city field: the typed text is sent to the Places
 * autocomplete API and each prediction is shown as "city, country".
 */
public class SignUp_WithEmail_Step_2_PlaceAutoCompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {

	private static final String TAG = "PlaceAutoCompleteAdapter";

	private Activity activity;
	private GoogleApiClient googleApiClient;
	private LatLngBounds bounds;
	private AutocompleteFilter placeFilter;

	private ArrayList<AutocompletePrediction> resultList = new ArrayList<AutocompletePrediction>();

	public SignUp_WithEmail_Step_2_PlaceAutoCompleteAdapter(Activity activity, Context context, GoogleApiClient googleApiClient,
			LatLngBounds bounds, AutocompleteFilter placeFilter) {
		super(context, R.layout.custom_list_item_secondary_text);
		this.activity = activity;
		this.googleApiClient = googleApiClient;
		this.bounds = bounds;
		this.placeFilter = placeFilter;
	}

	@Override
	public int getCount() {
		return resultList.size();
	}

	@Override
	public AutocompletePrediction getItem(int position) {
		return resultList.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = (TextView) (convertView != null ? convertView
				: activity.getLayoutInflater().inflate(R.layout.custom_list_item_secondary_text, parent, false));
		textView.setText(getItem(position).getFullText(null));
		return textView;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				if (constraint != null) {
					ArrayList<AutocompletePrediction> predictions = getAutocomplete(constraint);
					results.values = predictions;
					results.count = predictions.size();
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				if (results != null && results.count > 0) {
					resultList = (ArrayList<AutocompletePrediction>) results.values;
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}

			@Override
			public CharSequence convertResultToString(Object resultValue) {
				return resultValue instanceof AutocompletePrediction ? ((AutocompletePrediction) resultValue).getFullText(null) : super.convertResultToString(resultValue);
			}
		};
	}

	/**
	 * Runs on the filter's background thread. The predictions are copied into a list before the
	 * buffer is released, since a released buffer can no longer be read.
	 */
	private ArrayList<AutocompletePrediction> getAutocomplete(CharSequence constraint) {
		ArrayList<AutocompletePrediction> predictions = new ArrayList<AutocompletePrediction>();
		if (!googleApiClient.isConnected()) {
			NorrozaApplication.log_i(TAG, "Google API client is not connected for autocomplete query.");
			return predictions;
		}

		AutocompletePredictionBuffer autocompletePredictions = Places.GeoDataApi
				.getAutocompletePredictions(googleApiClient, constraint.toString(), bounds, placeFilter)
				.await(60, TimeUnit.SECONDS);

		if (!autocompletePredictions.getStatus().isSuccess()) {
			NorrozaApplication.log_i(TAG, "Error getting autocomplete prediction API call: " + autocompletePredictions.getStatus().toString());
			autocompletePredictions.release();
			return predictions;
		}

		for (AutocompletePrediction prediction : autocompletePredictions) {
			predictions.add(prediction);
		}
		autocompletePredictions.release();
		return predictions;
	}
}
