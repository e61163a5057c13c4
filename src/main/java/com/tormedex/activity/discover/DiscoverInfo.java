/*
 * Parses the discover reply into its status and a list of title and URL entries taken from
 * "items". parseJSON clears earlier entries first, so parsing again replaces the list rather than
 * adding to it. isSuccess needs status "0".
 */
package com.tormedex.activity.discover;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply "232": the discover entries.
 */
public class DiscoverInfo {

    public String status;

    public final List<Item> items = new ArrayList<>();

    public static class Item {
        public String title;
        public String url;
    }

    public void parseJSON(JSONObject json) {
        status = json.optString("status");
        items.clear();
        JSONArray array = json.optJSONArray("items");
        // A missing "items" array leaves the list empty.
        for (int i = 0; array != null && i < array.length(); i++) {
            Item item = new Item();
            item.title = array.optJSONObject(i).optString("title");
            item.url = array.optJSONObject(i).optString("url");
            items.add(item);
        }
    }

    public boolean isSuccess() {
        return "0".equals(status);
    }

    public boolean isExistData() {
        return !items.isEmpty();
    }
}
