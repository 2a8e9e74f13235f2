/*
 * Maps the header fields of a lookup response: the server's total record count and a list of
 * integers read from the less_equal_mod_date key.
 */
package com.dalledor.apps.apisdk.ResponseObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LookupHeader {

    @SerializedName("total_record_count_server")
    @Expose
    private Integer totalRecordCountServer;

    /**
     * Stays null when the key is absent from the JSON.
     */
    @SerializedName("less_equal_mod_date")
    @Expose
    private List<Integer> lessEqualModDate = null;


    public List<Integer> getLessEqualModDate() { return lessEqualModDate; }

    public Integer getTotalRecordCountServer() {
        return totalRecordCountServer;
    }
}
