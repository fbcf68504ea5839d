/*
 * Gson-mapped source of a rewind item, holding just its name with a getter.
 */
package com.miretix.jacarandafm.rewind.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RewindItemSource {
  @SerializedName("name")
  @Expose
  public String name;

  public String getName() {
    return name;
  }
}
