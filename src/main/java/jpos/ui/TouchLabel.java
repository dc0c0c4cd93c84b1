/*
 * Label in the plain text font that can override its computed width in every size query. A fixed
 * width replaces the computed width, then a cap limits the result, so setting both gives the
 * smaller of the two; the height is never changed.
 */
package jpos.ui;

import java.awt.Dimension;

import javax.swing.JLabel;

/**
 * Base label of the touch screens. The width can be fixed (setLabelWidth) or
 * capped (setMaxWidth); the Label* subclasses choose the font.
 */
public class TouchLabel extends JLabel {

    /**
     * -1 means unset; any value from 0 up takes effect in fitWidth.
     */
    private int labelWidth = -1;
    private int maxWidth = -1;

    public TouchLabel() {
        super();
        init();
    }

    public TouchLabel(String text) {
        super(text);
        init();
    }

    private void init() {
        setFont(Fonts.PlainText);
    }

    public void setLabelWidth(int labelWidth) {
        this.labelWidth = labelWidth;
        // revalidate makes the layout ask again for the sizes that fitWidth now changes.
        revalidate();
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        revalidate();
    }

    /**
     * E.g. labelWidth 200 with maxWidth 150 gives 150, and maxWidth 150 alone on a 90 wide text
     * keeps 90.
     */
    private void fitWidth(Dimension d) {
        if (labelWidth > -1) {
            d.width = labelWidth;
        }
        if (maxWidth > -1) {
            d.width = Math.min(d.width, maxWidth);
        }
    }

    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        fitWidth(d);
        return d;
    }

    public Dimension getMinimumSize() {
        Dimension d = super.getMinimumSize();
        fitWidth(d);
        return d;
    }

    public Dimension getMaximumSize() {
        Dimension d = super.getMaximumSize();
        fitWidth(d);
        return d;
    }
}
