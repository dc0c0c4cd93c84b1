// Stand-in for com.teamdev.jxbrowser.navigation.callback.StartNavigationCallback (JxBrowser 7, not available here):
// asked before a navigation starts whether to start or ignore it. Held by the Navigation; never called here.
package com.teamdev.jxbrowser.navigation.callback;

@FunctionalInterface
public interface StartNavigationCallback {

    Response on(Params params);

    final class Params {
        private final String url;

        public Params(String url) {
            this.url = url;
        }

        public String url() {
            return url;
        }
    }

    final class Response {
        private static final Response START = new Response();
        private static final Response IGNORE = new Response();

        private Response() {
        }

        public static Response start() {
            return START;
        }

        public static Response ignore() {
            return IGNORE;
        }
    }
}
