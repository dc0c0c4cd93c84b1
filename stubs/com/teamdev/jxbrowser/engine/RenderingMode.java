// Stand-in for com.teamdev.jxbrowser.engine.RenderingMode (JxBrowser 7, not available here): how the Chromium engine
// would draw its pages. Nothing is drawn here.
package com.teamdev.jxbrowser.engine;

public enum RenderingMode {
    HARDWARE_ACCELERATED, OFF_SCREEN
}
