// Stand-in helper for the JxBrowser 7 stand-ins (JxBrowser is not available here): the listeners and callbacks a
// browser or navigation holds, by their type. Nothing fires the events, since no page is ever loaded.
package com.teamdev.jxbrowser.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Observers {

    private final Map<Class<?>, List<Observer<?>>> observers = new HashMap<>();
    private final Map<Class<?>, Object> callbacks = new HashMap<>();

    public synchronized <E> Subscription add(Class<E> eventClass, Observer<E> observer) {
        observers.computeIfAbsent(eventClass, c -> new ArrayList<>()).add(observer);
        return () -> remove(eventClass, observer);
    }

    private synchronized void remove(Class<?> eventClass, Observer<?> observer) {
        List<Observer<?>> list = observers.get(eventClass);
        if (list != null) {
            list.remove(observer);
        }
    }

    public synchronized <C> void set(Class<C> callbackClass, C callback) {
        callbacks.put(callbackClass, callback);
    }

    public synchronized void clear() {
        observers.clear();
        callbacks.clear();
    }
}
