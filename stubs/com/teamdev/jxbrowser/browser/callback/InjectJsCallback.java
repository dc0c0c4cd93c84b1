// Stand-in for com.teamdev.jxbrowser.browser.callback.InjectJsCallback (JxBrowser 7, not available here): called
// when a frame's document is created, before its scripts run, so Java objects can be put on its window.
// Held by the Browser; never called here, since no page loads.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.frame.Frame;

@FunctionalInterface
public interface InjectJsCallback {

    Response on(Params params);

    final class Params {
        private final Frame frame;

        public Params(Frame frame) {
            this.frame = frame;
        }

        public Frame frame() {
            return frame;
        }
    }

    final class Response {
        private static final Response PROCEED = new Response();

        private Response() {
        }

        public static Response proceed() {
            return PROCEED;
        }
    }
}
