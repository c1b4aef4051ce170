/*
 * Keeps an in-memory list of ProtectionItem records, looked up by key name case-insensitively, and
 * serialises the whole list to and from a JSON array string. addItem replaces any record with the
 * same name. load appends parsed items to the current list without clearing it.
 */
package ru.zaltevio.mydss.fingerprint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import ru.zaltevio.mydss.utils.LogSystem;

public class ProtectionStorage {

    private List<ProtectionItem> items = new ArrayList<>();

    public List<ProtectionItem> getItems() {
        // Recreates the list if setItems was given null, so the other methods can iterate without
        // a null check.
        if (items == null)
            items = new ArrayList<>();
        return items;
    }

    public void setItems(List<ProtectionItem> items) {
        this.items = items;
    }

    public void addItem(ProtectionItem item) {
        LogSystem.e("ProtectionStorage", "=== addItem::item = " + item.toString());
        // Removing first makes addItem an upsert: the new item replaces any older one with the
        // same name, ignoring case, and goes to the end of the list.
        removeItem(item.getKeyName());
        getItems().add(item);
    }

    public void removeItem(String keyName) {
        ProtectionItem item = findItem(keyName);
        if (item != null)
            getItems().remove(item);
    }

    public ProtectionItem findItem(String keyName) {

        for (ProtectionItem item : getItems()) {
            if (item.getKeyName().equalsIgnoreCase(keyName))
                return item;
        }

        // Returned when no stored name matches.
        return null;

    }

    public String save() {

        JSONArray jsonArray = new JSONArray();

        for (ProtectionItem item : getItems()) {
            jsonArray.put(item.getJson());
        }

        LogSystem.e("ProtectionStorage", "=== save::value = " + jsonArray.toString());

        return jsonArray.toString();
    }

    public void load(String value) {

        try {

            LogSystem.e("ProtectionStorage", "=== load::value = " + value);

            JSONArray jsonArray = new JSONArray(value);
            // Parsed items are appended after those already present; a failure stops the loop at
            // that element but keeps the ones added before it.
            for (int i = 0; i < jsonArray.length(); i++) {

                ProtectionItem item = new ProtectionItem();
                item.parse(jsonArray.getJSONObject(i));
                getItems().add(item);

            }

        } catch (Exception e) {
        }

    }

}
