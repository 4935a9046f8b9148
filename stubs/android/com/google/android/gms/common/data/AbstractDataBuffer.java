// Stand-in for Google Play services' data buffers (not served here): the list of entries that a
// Places stand-in query answers with. release() frees it; reading a released buffer fails.
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractDataBuffer<T> implements Iterable<T> {

	private List<T> items;

	protected AbstractDataBuffer(List<T> items) {
		this.items = Collections.unmodifiableList(new ArrayList<>(items));
	}

	public int getCount() {
		return items == null ? 0 : items.size();
	}

	public T get(int position) {
		if (items == null) throw new IllegalStateException("Buffer is released");
		return items.get(position);
	}

	@Override
	public Iterator<T> iterator() {
		if (items == null) throw new IllegalStateException("Buffer is released");
		return items.iterator();
	}

	public boolean isClosed() {
		return items == null;
	}

	public void release() {
		items = null;
	}

	public void close() {
		release();
	}
}
