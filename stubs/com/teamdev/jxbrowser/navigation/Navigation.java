// Stand-in for com.teamdev.jxbrowser.navigation.Navigation (JxBrowser 7, not available here): a browser's navigation.
// It keeps the URL it was asked to load and holds its callbacks and listeners; no page is fetched.
package com.teamdev.jxbrowser.navigation;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Observers;
import com.teamdev.jxbrowser.event.Subscription;

public class Navigation {

    private final Browser browser;
    private final Observers observers = new Observers();
    private String url = "about:blank";

    public Navigation(Browser browser) {
        this.browser = browser;
    }

    public Browser browser() {
        return browser;
    }

    public void loadUrl(String url) {
        this.url = url;
    }

    /**
     * Does nothing here; JxBrowser reloads the current page.
     */
    public void reload() {
    }

    public String currentUrl() {
        return url;
    }

    public <C> void set(Class<C> callbackClass, C callback) {
        observers.set(callbackClass, callback);
    }

    public <E> Subscription on(Class<E> eventClass, Observer<E> observer) {
        return observers.add(eventClass, observer);
    }

    public void close() {
        observers.clear();
    }
}
