package com.norroza.custom.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Placeholder until the main page branch lands with the feed adapters: the question vote tasks
 * name it and use its rows.
 */
public class MainPageQuestionsListViewAdapter extends BaseAdapter {

	private ArrayList<HashMap<String, Object>> data = new ArrayList<>();

	public ArrayList<HashMap<String, Object>> getData() {
		return data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return convertView;
	}
}
