/*
 * Gson-mapped iTunes metadata for a rewind item, kept as plain strings with duration left
 * unparsed; toString lists all four fields and is embedded in RewindItem's own toString.
 */
package com.miretix.jacarandafm.rewind.model;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class RewindItemItunesInfo {
  @SerializedName("image")
  public String image;
  @SerializedName("summary")
  public String summary;
  @SerializedName("author")
  public String author;
  @SerializedName("duration")
  public String duration;

  @Override
  public String toString() {
    return String.format(Locale.ENGLISH, "itunes { image=[%s] summary=[%s] author=[%s] duration=[%s] }", image, summary, author, duration);
  }
}
