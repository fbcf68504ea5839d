package com.renravio.stream;

/**
 * The state of the stream player as reported to service listeners.
 */
public enum StreamState {
    /**
     * Only three states: no value here stands for stopped or idle.
     */
    Playing, Paused, Buffering
}
