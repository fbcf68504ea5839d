package com.renravio.stream;

/**
 * The outcome of a play or stop command given to the stream player service.
 */
public enum CommandResult {
    /**
     * Success and Failure carry no cause; only WifiOnly tells why a play was refused.
     */
    Success, Failure,
    /**
     * Play refused because Wi-Fi only mode is on and the active network is not Wi-Fi.
     */
    WifiOnly
}
