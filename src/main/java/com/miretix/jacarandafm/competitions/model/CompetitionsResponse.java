package com.miretix.jacarandafm.competitions.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A page of competitions; a next page of 0 means there are no further pages.
 */
public class CompetitionsResponse {
    /**
     * Gson leaves this at 0 when the JSON has no next_page, which also reads as "no further
     * pages".
     */
    @SerializedName("next_page")
    private int nextPage;

    public ArrayList<CompetitionItem> items;

    public int getNextPage() {
        return nextPage;
    }

    @Override
    public String toString() {
        return String.format("CompetitionsResponse{ nextPage=[%s], items=[ %s ] }", nextPage, items);
    }
}
