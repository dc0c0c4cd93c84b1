// Stand-in for com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived (JxBrowser 7, not available here): the
// event of a page writing to the JavaScript console. Never fired here, since no page loads.
package com.teamdev.jxbrowser.browser.event;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.ConsoleMessage;

public class ConsoleMessageReceived {

    private final Browser browser;
    private final ConsoleMessage consoleMessage;

    public ConsoleMessageReceived(Browser browser, ConsoleMessage consoleMessage) {
        this.browser = browser;
        this.consoleMessage = consoleMessage;
    }

    public Browser browser() {
        return browser;
    }

    public ConsoleMessage consoleMessage() {
        return consoleMessage;
    }
}
