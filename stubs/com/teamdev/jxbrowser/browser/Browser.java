// Stand-in for com.teamdev.jxbrowser.browser.Browser (JxBrowser 7, commercial Chromium engine, not available here):
// one browser made by an Engine. It holds its navigation, main frame, callbacks and event listeners, and the URL it
// was asked to load; it renders and loads nothing, so no event is ever fired and the title stays empty.
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Observers;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.Navigation;

import java.util.Optional;

public class Browser {

    private final Engine engine;
    private final Navigation navigation;
    private final Frame mainFrame;
    private final Observers observers = new Observers();
    private String title = "";
    private boolean closed;

    public Browser(Engine engine) {
        this.engine = engine;
        this.mainFrame = new Frame(this, true);
        this.navigation = new Navigation(this);
    }

    public Engine engine() {
        return engine;
    }

    public Navigation navigation() {
        return navigation;
    }

    public Optional<Frame> mainFrame() {
        return closed ? Optional.empty() : Optional.of(mainFrame);
    }

    public String url() {
        return navigation.currentUrl();
    }

    public String title() {
        return title;
    }

    public <C> void set(Class<C> callbackClass, C callback) {
        observers.set(callbackClass, callback);
    }

    public <E> Subscription on(Class<E> eventClass, Observer<E> observer) {
        return observers.add(eventClass, observer);
    }

    public void close() {
        if (!closed) {
            closed = true;
            observers.clear();
            navigation.close();
        }
    }

    public boolean isClosed() {
        return closed;
    }
}
