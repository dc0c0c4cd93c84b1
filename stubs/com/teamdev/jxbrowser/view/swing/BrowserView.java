// Stand-in for com.teamdev.jxbrowser.view.swing.BrowserView (JxBrowser 7, not available here): the Swing component
// that shows a Browser. Nothing is rendered; it is an empty component of the panel's background colour.
package com.teamdev.jxbrowser.view.swing;

import com.teamdev.jxbrowser.browser.Browser;

import java.awt.Graphics;

import javax.swing.JComponent;

public class BrowserView extends JComponent {

    private final Browser browser;

    private BrowserView(Browser browser) {
        this.browser = browser;
        setOpaque(true);
        setFocusable(true);
    }

    public static BrowserView newInstance(Browser browser) {
        return new BrowserView(browser);
    }

    public Browser getBrowser() {
        return browser;
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
