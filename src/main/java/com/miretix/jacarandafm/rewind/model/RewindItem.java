/*
 * Rewind entry whose publication date, source, title, enclosure and iTunes details are mapped from
 * JSON by Gson, plus local playback state that has no annotations and is changed through the
 * setters. Each setItem method leaves at most one of playing, paused and loading true. Idle is not
 * stored but derived as all three flags being false.
 */
package com.miretix.jacarandafm.rewind.model;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class RewindItem {
  @SerializedName("pubDate")
  public String pubDate;
  @SerializedName("source")
  public RewindItemSource source;

  private long currentPlayTime;

  private boolean isItemPlaying;
  private boolean isItemPaused;
  private boolean isItemLoading;

  @SerializedName("title")
  public String title;

  @SerializedName("enclosure")
  public RewindItemEnclosure enclosure;
  @SerializedName("itunes")
  public RewindItemItunesInfo itunes;

  @Override
  public String toString() {
    // Omits pubDate, source and the playback state.
    return String.format(Locale.ENGLISH, "rewindItem { title=[%s] enclosure=[%s] itunes=[%s] }", title, enclosure, itunes);
  }

  public void setItemPlaying() {
    this.isItemPlaying = true;
    this.isItemPaused = false;
    this.isItemLoading = false;
  }

  public void setItemPaused() {
    this.isItemPaused = true;
    this.isItemPlaying = false;
    this.isItemLoading = false;
  }

  public void setItemLoading() {
    this.isItemLoading = true;
    this.isItemPlaying = false;
    this.isItemPaused = false;
  }

  /**
   * Only this state change also resets the stored play time to zero; the other setters leave it as
   * it was.
   */
  public void setItemIdle() {
    setCurrentPlayTime(0L);
    this.isItemPlaying = false;
    this.isItemPaused = false;
    this.isItemLoading = false;
  }

  public boolean isItemPlaying() {
    return isItemPlaying;
  }

  public boolean isItemPaused() {
    return isItemPaused;
  }

  public boolean isItemLoading() {
    return isItemLoading;
  }

  /**
   * True whenever no flag is set, which includes a newly constructed item.
   */
  public boolean isItemIdle() {
    return !isItemPlaying && !isItemLoading && !isItemPaused;
  }

  public long getCurrentPlayTime() {
    return currentPlayTime;
  }

  public void setCurrentPlayTime(long currentPlayTime) {
    this.currentPlayTime = currentPlayTime;
  }

  public String getPubDate() {
    return pubDate;
  }
}
