package jpos.ui;

import java.awt.Dimension;

/**
 * Touch screen sized button. Each kind of button gives its own fixed size.
 * The message given to the constructor is the status bar message, the button
 * text is set separately.
 */
public abstract class TouchButton extends StatusButton {

    public TouchButton(String msg) {
        super(msg);
    }

    public TouchButton(String msg, Object parent) {
        super(msg, parent);
    }

    public abstract int getButtonWidth();

    public abstract int getButtonHeight();

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // The fixed size is only a floor: with a button width of 100 and text needing 130, the
        // preferred width is 130.
        d.width = Math.max(getButtonWidth(), d.width);
        d.height = Math.max(getButtonHeight(), d.height);
        return d;
    }

    @Override
    public Dimension getMinimumSize() {
        Dimension d = super.getMinimumSize();
        d.width = Math.max(getButtonWidth(), d.width);
        d.height = Math.max(getButtonHeight(), d.height);
        return d;
    }

    @Override
    public Dimension getMaximumSize() {
        Dimension d = super.getMaximumSize();
        // The maximum is raised too, so layouts that honour it never squeeze the button below its
        // fixed size.
        d.width = Math.max(getButtonWidth(), d.width);
        d.height = Math.max(getButtonHeight(), d.height);
        return d;
    }
}
