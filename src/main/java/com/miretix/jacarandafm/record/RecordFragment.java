/*
 * Back and close hooks; returning true stops the host's default handling.
 */
package com.miretix.jacarandafm.record;

public interface RecordFragment {

    boolean onBackPressed();

    boolean onClosePressed();
}
