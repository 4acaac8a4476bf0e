/*
 * Carries clicked, closed and showed events between two objects that share an event id, such as an
 * InterstitialAd and the activity it launches. Listeners sit in a static map keyed by id, so an
 * instance built from an id fires to whatever listener another instance registered under that id.
 */
package com.torvito;

import android.util.SparseArray;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * The Class InterstitialAdStatus.
 */
class InterstitialAdStatus {
	
	/** The Constant TAG. */
	private static final String TAG = "[TorviTo]InterstitialAdStatus";

	/** The property change support list. */
	private static SparseArray<PropertyChangeSupport> mPropertyChangeSupportMap = new SparseArray<PropertyChangeSupport>();

	/** The event id counter. */
	private static int mEventIdCounter = 1;

	/** The event id. */
	private int mEventId = 0;

	private void fireEvent(String key, boolean value) {
		PropertyChangeSupport propertyChangeSupport = mPropertyChangeSupportMap
				.get(mEventId);

		if (propertyChangeSupport != null) {
			// Old false and new true always differ, so every call notifies; an id with no
			// registered support drops the event.
			propertyChangeSupport.firePropertyChange(key, false, true);
		}
	}

	public InterstitialAdStatus() {
		// Ids start at 1, and each instance made without an argument takes the next one.
		mEventId = mEventIdCounter++;
	}

	public InterstitialAdStatus(int id) {
		mEventId = id;
	}

	public int getEventId() {
		return mEventId;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(
				this);
		propertyChangeSupport.addPropertyChangeListener(listener);
		// put replaces any support already stored for this id, so only the latest listener is
		// kept.
		mPropertyChangeSupportMap.put(mEventId, propertyChangeSupport);
	}

	public void reset() {

	}

	public void setClicked(boolean newClick) {
		if (newClick) {
			fireEvent("clicked", newClick);
		}
	}

	public void setClosed(boolean newClose) {
		if (newClose) {
			fireEvent("closed", newClose);
		}
	}

	public void setShowed(boolean newShow) {
		if (newShow) {
			fireEvent("showed", newShow);
		}
	}
}
