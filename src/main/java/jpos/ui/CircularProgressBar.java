/*
 * Draws one or more progress segments as consecutive arcs around a thin circular track, with a
 * centred label for text. updateProgress clamps the segment values against the range and turns
 * each into a percentage of the full circle, and paint reads those arrays to lay the arcs end to
 * end. The radius is recomputed only on resize, so it is zero until the panel is first sized.
 */
package jpos.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Circular progress bar
 *
 */
public class CircularProgressBar extends JPanel {

    private int min = 0 ;
    private int max = 100 ;
    private int[] progress = new int[] {0};
    private double[] percent = new double[] {0.0};
    private int radius ;
    private int lineThickness = 8 ;
    private Color[] barColors = new Color[]{ Colours.PROGRESS_GREEN };
    private Color blankLineColor = Colours.PROGRESS_BLANK ;
    private BasicStroke thickStroke = new BasicStroke(lineThickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private BasicStroke thinStroke = new BasicStroke(3);
    private LabelSmall label ;

    public CircularProgressBar(){
        super(new GridLayout());
        label = new LabelSmall();
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setVerticalAlignment(SwingConstants.CENTER);
        add(label);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Half the shorter side minus half the stroke keeps the thick stroke inside the
                // panel; a 100x80 panel gives 40 - 4 = 36.
                radius = Math.min(e.getComponent().getHeight(), e.getComponent().getWidth())/2 - lineThickness/2 ;
                repaint();
            }
        });
    }

    /**
     * The array is kept by reference and clamped in place. Each value is raised to min and capped
     * so the running total never passes max; with range 0..100, {60, 50} becomes {60, 40}, giving
     * 60% and 40%.
     */
    public void updateProgress(int[] value ,String text){
        progress = value ;
        percent = new double[progress.length];
        int totalProgress = 0;
        for (int i=0;i<progress.length;i++){
            if(progress[i] < min){
                progress[i] = min;
            }
            final int remaining = max - totalProgress;
            if(progress[i] > remaining){
                progress[i] = remaining ;
            }
            totalProgress = totalProgress + progress[i];
            percent[i] = (double)(progress[i] - min)/(max - min) * 100;
        }

        label.setText(text);
        repaint();
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        Graphics2D g2 = (Graphics2D) g;
        Stroke origStroke = g2.getStroke();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.translate(getWidth()/2,getHeight()/2);

        Ellipse2D lineCircle =  new Ellipse2D.Float();
        lineCircle.setFrameFromCenter(new Point(0,0),new Point(radius,radius));
        g2.setColor(blankLineColor);
        g2.setStroke(thinStroke);
        g2.draw(lineCircle);


        Vector<Arc2D.Float> arcs = new Vector<Arc2D.Float>();
        // Arc2D angles run anticlockwise from three o'clock, so 270 is the bottom; negative
        // extents sweep clockwise, and 100% maps to 360 degrees.
        double angleStart = 270;
        for(int i=0;i<progress.length;i++) {
            Arc2D.Float arc = null ;
            if (progress[i] > min) {
                arc = new Arc2D.Float(Arc2D.OPEN);
                arc.setFrameFromCenter(new Point(0,0),new Point(radius,radius));
                arc.setAngleStart(angleStart);
                double degrees = -percent[i] * 3.6;
                arc.setAngleExtent(degrees);
                // The next segment starts where this one ended.
                angleStart = angleStart + degrees;

            }
            // A null placeholder keeps indexes aligned with barColors for segments at or below
            // min.
            arcs.add(arc);
        }

        g2.setStroke(thickStroke);
        // Drawn last to first so the round caps of earlier segments sit on top where they overlap
        // later ones.
        for(int i=arcs.size()-1;i>=0;i--){
            if(arcs.elementAt(i) != null){
                // Colours repeat when there are more segments than colours.
                g2.setColor(barColors[i%barColors.length]);
                g2.draw(arcs.elementAt(i));
            }
        }

        g2.setStroke(origStroke);
    }

    public void setBarColors(Color[] barColors){
        this.barColors = barColors ;
    }

    public void setRange(int min,int max){
        if(min < 0){
            throw new IllegalArgumentException("min must be greater than or equal to 0");
        }
        if(max <= 0) {
            throw new IllegalArgumentException("max must be greater than 0");
        }
        if(max < min) {
            throw new IllegalArgumentException("max must be greater than min");
        }
        this.min = min ;
        this.max = max ;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }
}
