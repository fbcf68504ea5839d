package com.obleno.sdk.debug;

/**
 * Kinds of SDK log output; each kind is written only once the host enables it.
 */
public enum LoggingBehavior {
    /**
     * DEVELOPER_ERRORS is enabled from the start, without the host asking.
     */
    ERRORS, DEVELOPER_ERRORS, INFORMATIONAL, NETWORK_REQUESTS
}
