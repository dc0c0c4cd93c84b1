// Stand-in for com.teamdev.jxbrowser.navigation.event.FrameLoadFailed (JxBrowser 7, not available here): the event
// of a frame failing to load its document. Never fired here, since nothing loads.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.Navigation;

public class FrameLoadFailed {

    private final Navigation navigation;
    private final Frame frame;

    public FrameLoadFailed(Navigation navigation, Frame frame) {
        this.navigation = navigation;
        this.frame = frame;
    }

    public Navigation navigation() {
        return navigation;
    }

    public Frame frame() {
        return frame;
    }
}
