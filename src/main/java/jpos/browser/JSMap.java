package jpos.browser;

import com.teamdev.jxbrowser.js.JsAccessible;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of string keys to lists of string values (e.g. a person's references by group ord, or custom data by field
 * id, where a tag list field has many values) that the scripts of a web page can read: keys() gives the keys in the
 * order they were set and get(key) the values of a key. The page sends the map back as an object holding an array
 * of values per key.
 */
public class JSMap {
    /**
     * Keys keep the order they were first put; setting an existing key again keeps its place.
     */
    private final Map<String, ArrayList<String>> map = new LinkedHashMap<>();

    public void clear() {
        map.clear();
    }

    /** Sets the key to the one value given. */
    public void set(String key, String value) {
        ArrayList<String> values = new ArrayList<>();
        values.add(value);
        map.put(key, values);
    }

    /** Sets the key to no values. */
    public void setEmpty(String key) {
        map.put(key, new ArrayList<>());
    }

    /** Adds a value to those of the key. */
    public void add(String key, String value) {
        map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    @JsAccessible
    public ListWrapper<String> keys() {
        // A copy of the keys, so the page's list does not change when the map does.
        return new ListWrapper<>(new ArrayList<>(map.keySet()));
    }

    /** @return the values of the key, none when the key is not in the map. */
    @JsAccessible
    public ListWrapper<String> get(String key) {
        // For a known key this is the stored list itself, shared with the map. A missing key gets
        // a new empty list that is not stored.
        return new ListWrapper<>(map.getOrDefault(key, new ArrayList<>()));
    }
}
