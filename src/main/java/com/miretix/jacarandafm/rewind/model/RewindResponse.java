/*
 * Paging envelope for rewind results: Gson fills the item count and the next, previous and total
 * page numbers from their snake_case keys, and the getters expose them read-only.
 */
package com.miretix.jacarandafm.rewind.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RewindResponse {

  @SerializedName("count_items")
  private int countItems;
  @SerializedName("next_page")
  private int nextPage;
  @SerializedName("previous_page")
  private int previousPage;
  @SerializedName("total_pages")
  private int totalPages;

  /**
   * Marked transient, so Gson neither reads nor writes it, and the list stays null after parsing
   * unless other code assigns it.
   */
  public transient ArrayList<RewindItem> items;

  @Override
  public String toString() {
    return String.format("RewindResponse{ countItems=[%s], nextPage=[%s], previousPage=[%s], totalPages=[%s], items=[ %s ] }",
      countItems, nextPage, previousPage, totalPages, items);
  }

  public int getCountItems() {
    return countItems;
  }

  public int getNextPage() {
    return nextPage;
  }

  public int getPreviousPage() {
    return previousPage;
  }

  public int getTotalPages() {
    return totalPages;
  }
}
