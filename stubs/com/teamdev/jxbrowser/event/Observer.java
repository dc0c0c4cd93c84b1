// Stand-in for com.teamdev.jxbrowser.event.Observer (JxBrowser 7, commercial Chromium engine, not available here):
// a listener of one type of browser or navigation event.
package com.teamdev.jxbrowser.event;

@FunctionalInterface
public interface Observer<E> {
    void on(E event);
}
