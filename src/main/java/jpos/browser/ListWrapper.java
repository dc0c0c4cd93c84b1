package jpos.browser;

import com.teamdev.jxbrowser.js.JsAccessible;

import java.util.List;

/**
 * Wraps a Java list so the scripts of a web page can read it: the page sees size() and get(index),
 * the Java side fills and reads the wrapped list through getList().
 * @param <T> the type of the items in the list.
 */
@JsAccessible
public class ListWrapper<T> {
    private final List<T> list;

    public ListWrapper(List<T> list) {
        // Not copied; the wrapper shares the caller's list.
        this.list = list;
    }

    /** @return the wrapped list itself, changes to it are seen by the page. */
    public List<T> getList() {
        return list;
    }

    public int size() {
        return list.size();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to size() - 1.
     */
    public T get(int index) {
        return list.get(index);
    }
}
