// Stand-in for com.teamdev.jxbrowser.js.JsObject (JxBrowser 7, not available here): a JavaScript object seen from
// Java. Without a JavaScript engine it is a holder of named properties.
package com.teamdev.jxbrowser.js;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class JsObject {

    private final Map<String, Object> properties = new LinkedHashMap<>();

    public JsObject() {
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> property(String name) {
        return Optional.ofNullable((T) properties.get(name));
    }

    /**
     * Always true here; JxBrowser reports whether it was put.
     */
    public boolean putProperty(String name, Object value) {
        properties.put(name, value);
        return true;
    }
}
