/*
 * Paints a soft glow as nested rectangular rings inside the component edge, faint on the outside
 * and strongest on the inside. The glow colour comes from an explicit colour, else the parent
 * panel's background, else grey, and is lightened before use. generateGradient fixes the ring
 * widths and the total inset once, at construction; paintBorder walks those rings inward, and
 * getBorderInsets reports the same total so content is laid out inside the glow.
 */
package jpos.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Path2D;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.AbstractBorder;

/**
 * A glow border with a maxGlowThickness of 1 would give
 * 1 pixel of glow around the component.
 *
 */
public class GlowBorder extends AbstractBorder {

    private int thickness ;
    private Color baseColour = null ;
    private JPanel parent = null ;
    /**
     * Ring widths, widest first; gradient[i] is maxThickness - i.
     */
    private int[] gradient ;

    public GlowBorder(Color baseColour,int maxThickness){
        this.baseColour = baseColour;
        generateGradient(maxThickness);
    }

    public GlowBorder(JPanel parent,int maxThickness){
        this.parent = parent;
        generateGradient(maxThickness);
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {

        // A maxThickness of zero gives thickness 0, so nothing is painted and the gradient length
        // is never used as a divisor.
        if(this.thickness > 0 && g instanceof Graphics2D){
            Graphics2D g2d = (Graphics2D) g ;
            Color oldColor = g2d.getColor();
            RenderingHints oldHints = g2d.getRenderingHints();

            g2d.setRenderingHints(
                    new RenderingHints(
                            RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON)
            );

            Color background = (c.getParent() != null)? c.getParent().getBackground() : Colours.BLACK;

            Color fadeFromColour = transformColour(getBaseColour());
            // Alpha is split evenly across the rings; with maxThickness 3 and an opaque colour,
            // the 1-, 2- and 3-pixel rings get alpha 85, 170 and 255 from the outside in.
            int alphaIncrement = fadeFromColour.getAlpha()/gradient.length ;
            Color paintColour = new Color(
                    fadeFromColour.getRed(),fadeFromColour.getGreen(),fadeFromColour.getBlue(),0);
            // Walking from the end takes the narrowest ring first, at the outer edge; x, y, width
            // and height shrink on each pass so the next ring sits inside it.
            for(int i=gradient.length-1; i>=0; i--) {

                paintColour = new Color(paintColour.getRed(),paintColour.getGreen(),
                        paintColour.getBlue(),
                        paintColour.getAlpha()+alphaIncrement
                );
                g2d.setColor(paintColour);

                // Change on each loop
                int offs = gradient[i];
                int size = offs+offs;
                Shape outer = new java.awt.Rectangle(x,y,width,height);
                x += offs;
                y += offs;
                width -= size;
                height -= size;

                Shape inner = new java.awt.Rectangle(x,y,width,height);
                //New path always needed for drawing new border
                Path2D path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
                path.append(outer,false);
                path.append(inner,false);

                //Erase to create transparent border
                g2d.setColor(background);
                g2d.fill(path);

                g2d.setColor(paintColour);
                g2d.fill(path);
            }
            g2d.setRenderingHints(oldHints);
            g2d.setColor(oldColor);
        }
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        insets.set(thickness,thickness,thickness,thickness);
        return insets ;
    }

    public int getThickness() {
        return thickness;
    }

    public JComponent getParent() {
        return parent;
    }

    public Color getBaseColour() {
        if(baseColour != null){
            return baseColour ;
        }else if(parent != null && parent.getBackground() != null){
            return parent.getBackground();
        }
        return Colours.GREY;
    }

    /**
     * Sets a colour to override parent colour
     */
    public void setColour(Color colour) {
        this.baseColour = colour;
    }

    public Color transformColour(Color colour) {
        return Colours.lighten(colour,0.1f);
    }

    private void generateGradient(int maxThickness){
        thickness = 0 ;
        gradient = new int[maxThickness];
        for(int i=0;i<maxThickness;i++){
            // For maxThickness 3 the widths are {3, 2, 1} and the inset is 6.
            gradient[i] = maxThickness-i ;
            thickness+=gradient[i];
        }
    }
}
