// Stand-in for com.teamdev.jxbrowser.js.ConsoleMessageLevel (JxBrowser 7, not available here): the level of a message
// a page writes to the JavaScript console.
package com.teamdev.jxbrowser.js;

public enum ConsoleMessageLevel {
    LEVEL_VERBOSE, LEVEL_INFO, LEVEL_WARNING, LEVEL_ERROR
}
