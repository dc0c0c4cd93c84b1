// Stand-in for com.teamdev.jxbrowser.js.JsArray (JxBrowser 7, not available here): a JavaScript array seen from Java,
// holding its items.
package com.teamdev.jxbrowser.js;

import java.util.Arrays;
import java.util.List;

public class JsArray extends JsObject {

    private final List<Object> items;

    public JsArray(Object... items) {
        this.items = Arrays.asList(items);
    }

    public long length() {
        return items.size();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(long index) {
        return (T) items.get((int) index);
    }
}
