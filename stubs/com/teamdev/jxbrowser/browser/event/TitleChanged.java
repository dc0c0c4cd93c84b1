// Stand-in for com.teamdev.jxbrowser.browser.event.TitleChanged (JxBrowser 7, not available here): the event of a
// browser's page title changing. Never fired here, since no page loads.
package com.teamdev.jxbrowser.browser.event;

import com.teamdev.jxbrowser.browser.Browser;

public class TitleChanged {

    private final Browser browser;
    private final String title;

    public TitleChanged(Browser browser, String title) {
        this.browser = browser;
        this.title = title;
    }

    public Browser browser() {
        return browser;
    }

    public String title() {
        return title;
    }
}
