/*
 * Keeps an ordered list of strings used as a back-navigation history. Entries are appended at the
 * end and read or removed by position, first or last, and each access is traced through
 * Tools.trace.
 */
package it.vellatro.urbimobile.utils;

import java.util.ArrayList;
import java.util.List;

public class HistoryList {

	/**
	 * This field is package-visible, so code in the same package can change it without going
	 * through the traced methods.
	 */
	List<String> history;

	public HistoryList() {
		this.history = new ArrayList<String>();
	}

	public boolean add(String object) {
		
		
		
		boolean response = history.add(object);
		Tools.trace(" *** Added: " + object + " [size: " + history.size() + "]");
		return response;
	}

	public String removeFirst() {
		return remove(0);
	}

	public String removeLast() {
		return remove(history.size() - 1);
	}

	/**
	 * Out-of-range positions return null instead of throwing. removeLast on an empty list asks for
	 * position -1 and so also gets null.
	 */
	public String remove(int position) {
		String item;
		if (position >= 0 && history.size() > position) {
			item = history.remove(position);
			Tools.trace(" *** Remove: " + item + " [size: " + history.size() + "]");
		} else {
			Tools.trace(" *** I can't remove nothing [size: " + history.size() + "]");
			item = null;
		}

		return item;
	}

	public String getFirst() {
		return get(0);
	}

	public String getLast() {
		return get(history.size() - 1);
	}

	public String get(int position) {

		String item;
		if (position >= 0 && history.size() > position) {
			item = history.get(position);
			Tools.trace(" *** GET: " + item + " [size: " + history.size() + "]");
		} else {
			Tools.trace(" *** I can't get nothing [size: " + history.size() + "]");
			item = null;
		}

		return item;
	}

	public void clear() {
		Tools.trace(" *** Clear history [size: 0]");
		history.clear();
	}

	/**
	 * True when there is at most one entry, which also covers the empty list.
	 */
	public boolean isHome() {
		return (history.size() <= 1);
	}

	public int size() {
		Tools.trace("*** size: " + history.size());
		return history.size();
	}
	
	public boolean isEmpty(){
		return history.isEmpty();
	}
}
