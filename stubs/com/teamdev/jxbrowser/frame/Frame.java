// Stand-in for com.teamdev.jxbrowser.frame.Frame (JxBrowser 7, not available here): a frame of a browser's page.
// There is no JavaScript engine: the frame's "window" object is kept as a JsObject holding the properties put on
// it, any other script gives null. HTML given to loadHtml is kept, not shown.
package com.teamdev.jxbrowser.frame;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

public class Frame {

    private final Browser browser;
    private final boolean main;
    private final JsObject window = new JsObject();
    private String html = "";

    public Frame(Browser browser, boolean main) {
        this.browser = browser;
        this.main = main;
    }

    public Browser browser() {
        return browser;
    }

    public boolean isMain() {
        return main;
    }

    @SuppressWarnings("unchecked")
    public <T> T executeJavaScript(String javaScript) {
        // Only "window" yields a value here; JxBrowser runs any script.
        if ("window".equals(javaScript.trim())) {
            return (T) window;
        }
        return null;
    }

    public void loadHtml(String html) {
        this.html = html;
    }

    public String html() {
        return html;
    }
}
