/*
 * Backs a text field's suggestions with live Places predictions rather than filtering a fixed
 * list. The widget's Filter calls performFiltering, which only starts an asynchronous query and
 * hands back empty results. Later, the query's callback swaps in a new resultList and calls
 * notifyDataSetChanged. getCount, getItem and getView read resultList rather than the
 * ArrayAdapter's own storage. The client, bounds and place filter from the constructor are reused
 * for every query. Every successful answer replaces the list whole, whatever text it was asked
 * for.
 */
package com.norroza.custom.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;
import com.norroza.application.NorrozaApplication;

import java.util.ArrayList;

/**
 * City suggestions of Settings_EditBasicInfo: each typed text is sent to the Places Geo Data API
 * and its predictions fill the drop-down (name on the first line, country on the second) as soon
 * as they arrive.
 */
public class Settings_EditBasicInfo_PlaceAutoCompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {

	/**
	 * Tag for the log_i calls on the query path.
	 */
	private static final String TAG = "Settings_EditBasicInfo_PlaceAutoCompleteAdapter";

	// The part of a suggestion that matches the typed text is shown in bold.
	private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);

	/**
	 * Starts empty, so nothing is suggested before the first answer. Each successful query
	 * replaces the whole list and never changes it in place, so a reader never sees a half-filled
	 * list.
	 */
	private ArrayList<AutocompletePrediction> resultList = new ArrayList<AutocompletePrediction>();

	private GoogleApiClient googleApiClient;
	/**
	 * Passed unchanged to every getAutocompletePredictions call, together with placeFilter.
	 */
	private LatLngBounds bounds;
	private AutocompleteFilter placeFilter;

	/**
	 * The screen passes itself as both the context and the activity. The client must be connected
	 * by the time the user types (the screen connects it in onStart).
	 */
	public Settings_EditBasicInfo_PlaceAutoCompleteAdapter(Context context, Activity activity, GoogleApiClient googleApiClient,
			LatLngBounds bounds, AutocompleteFilter filter) {
		// This layout has the two text views text1 and text2 that getView fills. ArrayAdapter
		// writes into text1, and getView then overwrites it.
		super(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1);
		this.googleApiClient = googleApiClient;
		this.bounds = bounds;
		this.placeFilter = filter;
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
		// The superclass inflates or reuses the two-line row and writes the item's toString into
		// text1. The next lines replace both texts.
		View row = super.getView(position, convertView, parent);

		AutocompletePrediction item = getItem(position);

		TextView textView1 = (TextView) row.findViewById(android.R.id.text1);
		TextView textView2 = (TextView) row.findViewById(android.R.id.text2);
		// getPrimaryText gives the place name and getSecondaryText the rest of the description,
		// each with the matched span in STYLE_BOLD.
		textView1.setText(item.getPrimaryText(STYLE_BOLD));
		textView2.setText(item.getSecondaryText(STYLE_BOLD));

		return row;
	}

	@Override
	public Filter getFilter() {
		// A new stateless Filter is made on each call. Everything it finds reaches the list
		// through resultList.
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// The query answers later, on the main thread, and fills the list then (see
				// getAutocomplete); the filter itself hands nothing over.
				if (constraint != null) {
					getAutocomplete(constraint);
				}
				// Empty results, so publishResults has nothing to apply; the count always comes
				// from resultList.
				return new FilterResults();
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
			}

			@Override
			public CharSequence convertResultToString(Object resultValue) {
				// The text view shows the whole "city, country" line of a picked suggestion.
				if (resultValue instanceof AutocompletePrediction) {
					// Passing null returns the full text with no styling.
					return ((AutocompletePrediction) resultValue).getFullText(null);
				}
				return super.convertResultToString(resultValue);
			}
		};
	}

	/**
	 * Asks the Places Geo Data API for the predictions of the typed text. When they arrive, the
	 * entries are copied into the list before the buffer is released; a failed query leaves the
	 * list as it was.
	 */
	private void getAutocomplete(CharSequence constraint) {
		// Without a connection no query is sent, and the drop-down keeps the previous suggestions.
		if (!googleApiClient.isConnected()) {
			NorrozaApplication.log_i(TAG, "Google API client is not connected for autocomplete query.");
			return;
		}

		NorrozaApplication.log_i(TAG, "Starting autocomplete query for: " + constraint);

		// The CharSequence becomes a String for the API call. The PendingResult's callback does
		// the rest.
		Places.GeoDataApi.getAutocompletePredictions(googleApiClient, constraint.toString(), bounds, placeFilter)
				.setResultCallback(new ResultCallback<AutocompletePredictionBuffer>() {
					@Override
					public void onResult(AutocompletePredictionBuffer autocompletePredictions) {
						Status status = autocompletePredictions.getStatus();
						if (!status.isSuccess()) {
							NorrozaApplication.log_i(TAG, "Error getting autocomplete prediction API call: " + status.toString());
							// The buffer is released on the failure path as well, so it is freed
							// on every outcome.
							autocompletePredictions.release();
							return;
						}

						NorrozaApplication.log_i(TAG, "Query completed. Received " + autocompletePredictions.getCount() + " predictions.");

						ArrayList<AutocompletePrediction> predictions = new ArrayList<AutocompletePrediction>();
						for (AutocompletePrediction prediction : autocompletePredictions) {
							// freeze copies each entry out of the buffer, because buffer entries
							// can't be read once it is released two lines below.
							predictions.add(prediction.freeze());
						}
						autocompletePredictions.release();

						// A fresh list plus the notify makes the drop-down read getCount and
						// getView again. If answers come back out of order, the last one to arrive
						// is what shows.
						resultList = predictions;
						notifyDataSetChanged();
					}
				});
	}
}
