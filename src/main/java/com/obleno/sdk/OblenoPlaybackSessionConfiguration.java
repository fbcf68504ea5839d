package com.obleno.sdk;

import com.obleno.sdk.player.OblenoSimpleMediaPlayer;

/**
 * What a stream session asks of the SDK: a metadata listener, live reporting of the player's
 * position, and the player itself.
 */
public class OblenoPlaybackSessionConfiguration {
    /**
     * Any field may stay unset, and decorateURL also accepts no configuration at all.
     */
    public MetadataConnectionListener listener;
    public boolean enableLiveReporting;
    public OblenoSimpleMediaPlayer player;
}
