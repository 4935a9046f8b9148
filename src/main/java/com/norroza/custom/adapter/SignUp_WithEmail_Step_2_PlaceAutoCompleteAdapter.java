/*
 * Turns typed city text into Places predictions, one line of full text per row. The Filter only
 * records the text and starts a query. The query's callback builds a new list and swaps it into
 * resultList, which getCount, getItem and getView read. lastQuery links the answers to the text:
 * each call stores the newest text first, and a callback whose own text no longer matches is
 * dropped. This way a slow answer for older text can't replace the suggestions for newer text.
 */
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
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;

import java.util.ArrayList;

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
	/**
	 * Written in getAutocomplete and read in each callback, which may run on another thread, hence
	 * volatile.
	 */
	private volatile String lastQuery;

	public SignUp_WithEmail_Step_2_PlaceAutoCompleteAdapter(Activity activity, Context context, GoogleApiClient googleApiClient,
			LatLngBounds bounds, AutocompleteFilter placeFilter) {
		// getView inflates this same layout itself and never calls super.getView. The root of the
		// layout must be a TextView for the cast in getView to hold.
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
		// A recycled row is reused as is; only the text changes.
		TextView textView = (TextView) (convertView != null ? convertView
				: activity.getLayoutInflater().inflate(R.layout.custom_list_item_secondary_text, parent, false));
		// With null for the style, the row shows the plain full text, such as the city with its
		// country.
		textView.setText(getItem(position).getFullText(null));
		return textView;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				if (constraint != null) {
					getAutocomplete(constraint.toString());
				}
				// Always empty; the suggestions reach the list only through the callback.
				return new FilterResults();
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// The suggestions arrive later, in the query's callback.
			}

			@Override
			public CharSequence convertResultToString(Object resultValue) {
				return resultValue instanceof AutocompletePrediction ? ((AutocompletePrediction) resultValue).getFullText(null) : super.convertResultToString(resultValue);
			}
		};
	}

	/**
	 * Asks Places for the predictions of the text; the answer for the latest text replaces the list
	 * on the main thread. The predictions are copied into the list before the buffer is released,
	 * since a released buffer can no longer be read.
	 */
	private void getAutocomplete(final String query) {
		// This is set before the connection check, so a query that is skipped still makes any
		// pending answer stale. For example, typing "Ber" then "Berl": an answer for "Ber" that
		// arrives after lastQuery became "Berl" is discarded.
		lastQuery = query;
		if (!googleApiClient.isConnected()) {
			NorrozaApplication.log_i(TAG, "Google API client is not connected for autocomplete query.");
			return;
		}

		Places.GeoDataApi.getAutocompletePredictions(googleApiClient, query, bounds, placeFilter)
				.setResultCallback(new ResultCallback<AutocompletePredictionBuffer>() {
					@Override
					public void onResult(AutocompletePredictionBuffer autocompletePredictions) {
						if (!autocompletePredictions.getStatus().isSuccess()) {
							NorrozaApplication.log_i(TAG, "Error getting autocomplete prediction API call: " + autocompletePredictions.getStatus().toString());
							autocompletePredictions.release();
							return;
						}

						ArrayList<AutocompletePrediction> predictions = new ArrayList<AutocompletePrediction>();
						for (AutocompletePrediction prediction : autocompletePredictions) {
							predictions.add(prediction.freeze());
						}
						// The buffer is released whether or not the answer is used below.
						autocompletePredictions.release();

						// Only the answer for the latest text is shown; equals compares the text,
						// not the object identity.
						if (query.equals(lastQuery)) {
							resultList = predictions;
							notifyDataSetChanged();
						}
					}
				});
	}
}
