package jpos;

import java.util.EventListener;

/**
 * Told when a fading label (jpos.ui.NotificationLabel) starts to show and when it has gone.
 */
public interface FadeListener extends EventListener {

    /**
     * Called when the label starts to show; onHide once it has gone.
     */
    void onShow();

    void onHide();
}
