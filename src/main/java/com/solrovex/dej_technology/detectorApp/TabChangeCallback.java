package com.solrovex.dej_technology.detectorApp;

/**
 * Interface to listen to tab changes.
 */

public interface TabChangeCallback {
    /**
     * Called on a tab change with the number of the page involved.
     */
    void pageChanged(int pageNo);
}
