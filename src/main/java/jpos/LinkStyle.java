package jpos;

import java.awt.Color;

import jpos.ui.Colours;

/**
 * How a link is shown in a label or table cell: underlined, in the colour of
 * its state.
 */
public enum LinkStyle {

    ACTIVE(Colours.LINK_HOVER),
    VISITED(Colours.LINK_VISITED),
    UNVISITED(Colours.LINK_UNVISITED);

    private final Color colour;

    LinkStyle(Color colour) {
        this.colour = colour;
    }

    /**
     * Returns the text as HTML in the style of the link.
     */
    public String format(String text) {
        // Each colour part as two hex digits: red 255, green 0, blue 128 gives #ff0080.
        return String.format("<html><u><font color=\"#%02x%02x%02x\">%s</font></u></html>",
                colour.getRed(), colour.getGreen(), colour.getBlue(), escape(text));
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        // & is replaced first, so the & added by &lt; and &gt; is not escaped twice.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
