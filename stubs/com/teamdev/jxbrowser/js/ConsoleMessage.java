// Stand-in for com.teamdev.jxbrowser.js.ConsoleMessage (JxBrowser 7, not available here): a message a page wrote to
// the JavaScript console.
package com.teamdev.jxbrowser.js;

public class ConsoleMessage {

    private final ConsoleMessageLevel level;
    private final String message;
    private final String source;
    private final int lineNumber;

    public ConsoleMessage(ConsoleMessageLevel level, String message, String source, int lineNumber) {
        this.level = level;
        this.message = message;
        this.source = source;
        this.lineNumber = lineNumber;
    }

    public ConsoleMessageLevel level() {
        return level;
    }

    public String message() {
        return message;
    }

    public String source() {
        return source;
    }

    public int lineNumber() {
        return lineNumber;
    }
}
