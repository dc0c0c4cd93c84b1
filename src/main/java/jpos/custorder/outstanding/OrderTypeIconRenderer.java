/*
 * Table cell renderer that starts from PosRenderer's output and draws an OrderTypeString cell in
 * bold, with a colour chosen by its urgency. It also shows the order type's icon tinted to that
 * colour. Other values, or components that are not labels, are returned as PosRenderer made them.
 */
package jpos.custorder.outstanding;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;

import jpos.PosRenderer;
import jpos.ui.Colours;
import jpos.ui.Fonts;

public class OrderTypeIconRenderer extends PosRenderer {

    public OrderTypeIconRenderer(JTable parentTable) {
        super(parentTable);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component renComp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        if ((value instanceof OrderTypeString) && (renComp instanceof JLabel)) {
            OrderTypeString typeString = (OrderTypeString)value;
            JLabel label = (JLabel)renComp;

            label.setFont(Fonts.BoldText);
            Color foreground = null;
            // OVERDUE falls through to CRITICAL, so both are red. Any urgency not listed leaves
            // foreground null, which keeps the label's existing colour and the icon untinted.
            switch (typeString.getUrgency()) {
                case OVERDUE:
                case CRITICAL:foreground = Colours.CHART_RED; break;
                case ALERT: foreground = Colours.CHART_AMBER; break;
                case NORMAL: foreground = Colours.CHART_DARK_BLUE; break;
            }
            if (foreground != null) {
                label.setForeground(foreground);
            }

            if (typeString.getType() != null) {
                ImageIcon icon = typeString.getType().getIcon();
                if (icon != null) {
                    // A new tinted image is built on every render call.
                    label.setIcon(colourIcon(icon, foreground));
                }
            }
        }
        return renComp;
    }

    // Tints every pixel of the icon with the given colour, keeping its alpha channel.
    private static ImageIcon colourIcon(ImageIcon icon, Color colour) {
        if (colour == null) {
            return icon;
        }

        // Painting into an ARGB buffer gives a raster whose bands are red, green, blue and alpha.
        // Indexes 0 to 2 below are the colour bands, and band 3 keeps the icon's shape.
        BufferedImage newImage = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics g = newImage.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        WritableRaster raster = newImage.getRaster();
        for (int x=0;x<icon.getIconWidth();++x) {
            for (int y=0;y<icon.getIconHeight();++y) {
                int[] pixels = raster.getPixel(x, y, (int[])null);
                pixels[0] = colour.getRed();
                pixels[1] = colour.getGreen();
                pixels[2] = colour.getBlue();
                raster.setPixel(x, y, pixels);
            }
        }
        return new ImageIcon(newImage);
    }
}
