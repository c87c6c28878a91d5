/*
 * Keeps two lists: the backing list and, while a filter text is set, the filtered list. Every read
 * goes through shown(). Every edit is applied to the backing list and repeated on the filtered
 * list, so the view stays consistent without filtering again. Android runs performFiltering on a
 * worker thread and publishResults on the main thread, where the filtered list is swapped in.
 */
package org.dalritro.rootapps.activity.adapter;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * List adapter over the list it is given, not a copy: add, insert and remove change that list,
 * and changes others make to it show after notifyDataSetChanged. The filter shows the items whose
 * toString() contains the typed text, ignoring case; a null or empty text shows all again.
 * Subclasses supply getView.
 */
public abstract class ArrayAdapter<T> extends BaseAdapter implements Filterable {
	protected Context mContext;
	private final List<T> mObjects;
	/**
	 * The items the filter let through, or null while no filter text is set.
	 */
	private List<T> mFiltered;
	private String mConstraint;
	private Filter mFilter;

	public ArrayAdapter(Context context, List<T> objects) {
		mContext = context;
		mObjects = objects;
	}

	private List<T> shown() {
		return mFiltered != null ? mFiltered : mObjects;
	}

	/**
	 * Normalizes the filter text once: null or empty means no filter, and "Cam" becomes "cam".
	 */
	private static String lower(CharSequence text) {
		return text == null || text.length() == 0 ? null : text.toString().toLowerCase(Locale.getDefault());
	}

	private static boolean matches(Object item, String text) {
		String s = item == null ? null : item.toString();
		return text == null || (s != null && s.toLowerCase(Locale.getDefault()).contains(text));
	}

	@Override
	public int getCount() {
		return shown().size();
	}

	@Override
	public T getItem(int position) {
		return shown().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids change when items move.
		return position;
	}

	public void add(T object) {
		mObjects.add(object);
		// A new item joins the filtered list only if it matches the current text, and it goes at
		// the end.
		if (mFiltered != null && matches(object, mConstraint)) {
			mFiltered.add(object);
		}
		notifyDataSetChanged();
	}

	public void insert(T object, int index) {
		mObjects.add(index, object);
		if (mFiltered != null && matches(object, mConstraint)) {
			// The backing-list index can exceed the shorter filtered list, so it is capped at that
			// list's size; index 8 into 3 filtered items appends at position 3.
			mFiltered.add(Math.min(index, mFiltered.size()), object);
		}
		notifyDataSetChanged();
	}

	public void remove(T object) {
		mObjects.remove(object);
		if (mFiltered != null) {
			mFiltered.remove(object);
		}
		notifyDataSetChanged();
	}

	public void sort(Comparator<? super T> comparator) {
		Collections.sort(mObjects, comparator);
		if (mFiltered != null) {
			Collections.sort(mFiltered, comparator);
		}
		notifyDataSetChanged();
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					String text = lower(constraint);
					ArrayList<T> values = new ArrayList<T>();
					// Iterates over a copy because this runs on the filter thread while the main
					// thread may change mObjects.
					for (T item : new ArrayList<T>(mObjects)) {
						if (matches(item, text)) {
							values.add(item);
						}
					}
					FilterResults results = new FilterResults();
					results.values = values;
					results.count = values.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					mConstraint = lower(constraint);
					// An empty text clears the filter, so reads fall back to the live backing
					// list.
					mFiltered = mConstraint == null ? null : (List<T>) results.values;
					notifyDataSetChanged();
				}
			};
		}
		return mFilter;
	}
}
