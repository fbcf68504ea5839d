/*
 * An immutable pair of speed and pitch compared by value, so a player's parameters can be checked
 * against DEFAULT or another instance with equals.
 */
package com.obleno.sdk.player;

/**
 * Playback speed and pitch, 1.0 each by default.
 */
public final class PlaybackParameters {
    public static final PlaybackParameters DEFAULT = new PlaybackParameters(1.0f, 1.0f);

    public final float speed;
    public final float pitch;

    public PlaybackParameters(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PlaybackParameters)) {
            return false;
        }
        PlaybackParameters parameters = (PlaybackParameters) other;
        return speed == parameters.speed && pitch == parameters.pitch;
    }

    @Override
    public int hashCode() {
        // Combines the bit patterns of both floats; for DEFAULT both are the bits of 1.0f, so the
        // result is 32 times that pattern in int arithmetic, which may wrap.
        return 31 * Float.floatToIntBits(speed) + Float.floatToIntBits(pitch);
    }
}
