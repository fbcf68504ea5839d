package com.miretix.jacarandafm;

/**
 * A tab of {@link MainFragment} that shows ads; it is told when its tab is shown so that it can load
 * ads it could not load before.
 */
public interface AdFragment {
    /**
     * Called each time this fragment's tab becomes the shown tab, including when it is shown
     * again.
     */
    void isFocused();
}
