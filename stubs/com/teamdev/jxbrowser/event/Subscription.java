// Stand-in for com.teamdev.jxbrowser.event.Subscription (JxBrowser 7, not available here): returned when a listener
// is added; unsubscribe() removes the listener again.
package com.teamdev.jxbrowser.event;

@FunctionalInterface
public interface Subscription {
    void unsubscribe();
}
