package com.renravio.stream;

/**
 * Checked exception carrying only a message.
 */
public class AnomalyException extends Exception {
    /**
     * Constructs a new {@code Exception} that includes the current stack trace.
     */
    public AnomalyException(String message) {
        super(message);
    }
}
