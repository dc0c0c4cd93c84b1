// Stand-in for com.teamdev.jxbrowser.engine.Engine (JxBrowser 7, commercial Chromium engine, not available here):
// the engine that creates browsers. No Chromium is started; the browsers it makes hold their settings and
// listeners but load no pages.
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;

import java.util.ArrayList;
import java.util.List;

public class Engine {

    private final RenderingMode renderingMode;
    private final List<Browser> browsers = new ArrayList<>();
    private boolean closed;

    private Engine(RenderingMode renderingMode) {
        this.renderingMode = renderingMode;
    }

    public static Engine newInstance(RenderingMode renderingMode) {
        return new Engine(renderingMode);
    }

    public RenderingMode renderingMode() {
        return renderingMode;
    }

    public synchronized Browser newBrowser() {
        if (closed) {
            throw new IllegalStateException("Engine is closed");
        }
        Browser browser = new Browser(this);
        browsers.add(browser);
        return browser;
    }

    public synchronized void close() {
        if (!closed) {
            closed = true;
            for (Browser browser : new ArrayList<>(browsers)) {
                browser.close();
            }
            browsers.clear();
        }
    }

    public synchronized boolean isClosed() {
        return closed;
    }
}
