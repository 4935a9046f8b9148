package com.norroza.custom.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Placeholder until the main page branch lands with the feed adapters: the question vote tasks
 * name it and use its rows.
 */
public class MainPageQuestionsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private ArrayList<HashMap<String, Object>> data = new ArrayList<>();

	public ArrayList<HashMap<String, Object>> getData() {
		return data;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
	}

	@Override
	public int getItemCount() {
		return data.size();
	}
}
