/*
 * Tracks three lifecycle flags for an ad, clicked, closed and showed, and reports each change as a
 * property change event named after the flag. addPropertyChangeListener creates the support object
 * on first use, so setters fire nothing until a listener is registered.
 */
package com.torvito;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/*
 * A simple class to handle action callback of Ad
 */

class AdStatus {
    private boolean mClicked = false; //on clicked
    private boolean mClosed = false; //on close
    private boolean mShowed = false; //on static show
    protected PropertyChangeSupport mPropertyChangeSupport;

    /**
     * Clears all flags without firing events, so listeners are not told about the return to false.
     */
    public void reset() {
        this.mClicked = false;
        this.mClosed = false;
        this.mShowed = false;
    }

    public void setClicked(boolean value) {
        boolean oldValue = this.mClicked;
        this.mClicked = value;
        // Fires only on a real change, so setting true twice notifies once.
        if (oldValue != value && mPropertyChangeSupport != null)
            mPropertyChangeSupport.firePropertyChange("clicked", oldValue, value);
    }

    public void setClosed(boolean value) {
        boolean oldValue = this.mClosed;
        this.mClosed = value;
        if (oldValue != value && mPropertyChangeSupport != null)
            mPropertyChangeSupport.firePropertyChange("closed", oldValue, value);
    }

    public void setShowed(boolean value) {
        boolean oldValue = this.mShowed;
        this.mShowed = value;
        if (oldValue != value && mPropertyChangeSupport != null)
            mPropertyChangeSupport.firePropertyChange("showed", oldValue, value);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        if (mPropertyChangeSupport == null)
            mPropertyChangeSupport = new PropertyChangeSupport(this);
        mPropertyChangeSupport.addPropertyChangeListener(listener);
    }
}
