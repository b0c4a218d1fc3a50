/*
 * A product with description, price and tax settings. Its nested Gson adapter writes the group
 * field even when it is null and reads a null or integer back.
 */
package com.belrodor.android.invoices.models;

import android.content.Context;

import com.belrodor.android.api.SkipSerialization;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

public class Product implements Serializable {

    public String id = UUID.randomUUID().toString();

    public String description = "";
    public Double amount = 0.0;
    public Double tax_rate = null;
    public Boolean vat_exempt = false;
    public Integer company_profile = null;
    public Boolean amount_is_gross = false;
    @SkipSerialization
    public Double total_inc_vat = 0.0;
    public Boolean archived = false;
    /**
     * Sent as "group": null when the product has no group, so the server takes it out of its old
     * one; the app's Gson leaves other null fields out.
     */
    @JsonAdapter(value = GroupAdapter.class, nullSafe = false)
    public Integer group = null;

    /**
     * Gson calls this adapter for nulls too, because nullSafe is false.
     */
    public static class GroupAdapter extends TypeAdapter<Integer> {
        @Override
        public void write(JsonWriter out, Integer group) throws IOException {
            // The writer's own setting is saved and put back, so only this value is forced.
            boolean serializeNulls = out.getSerializeNulls();
            out.setSerializeNulls(true);
            out.value(group);
            out.setSerializeNulls(serializeNulls);
        }

        @Override
        public Integer read(JsonReader in) throws IOException {
            // The null token must be consumed, or the reader would stay stuck on it.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // A non-numeric group value makes nextInt throw.
            return in.nextInt();
        }
    }

    @Override
    public String toString() {
        // Lists rendering via toString show the description.
        return this.description;
    }

    public void setupProduct(Context context) {
    }
}
