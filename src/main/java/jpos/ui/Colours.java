/*
 * Shared colour constants for the UI, plus lighten, which raises each channel by a fraction of
 * 255. When a channel would overflow, lighten redistributes the excess so the brightest channel
 * ends at the cap while the channel sum stays the same.
 */
package jpos.ui;

import java.awt.Color;

/**
 * Collection of colours that be applied consistently throughout the app
 */
public class Colours {
    /**
     * GENERAL COLOURS
     */
    public static final Color BLACK = Color.BLACK ;
    public static final Color WHITE = Color.WHITE ;
    public static final Color RED = new Color(208,2,27);
    public static final Color GREEN = new Color(61,176,24);
    public static final Color BLUE = new Color(7,82,169);
    public static final Color YELLOW = new Color(218,162,0);
    public static final Color GREY = Color.LIGHT_GRAY;
    public static final Color HINT_FIELD = Color.LIGHT_GRAY ;
    public static final Color GRID_LINES = Color.LIGHT_GRAY ;

    /**
     * STATISTICS CHART COLOURS
     */
    public static final Color CHART_RED = new Color(14574689);
    public static final Color CHART_GREEN = new Color(5025616);
    public static final Color CHART_BLUE = new Color(5485045);
    public static final Color CHART_DARK_BLUE = new Color(821729);
    public static final Color CHART_AMBER = new Color(14185728);
    public static final Color CHART_LIGHT_GREY = Color.LIGHT_GRAY ;

    /**
     * TABLE COLOURS
     */
    public static final Color SELECTED_ROW = new Color(221,246,250);
    public static final Color SELECTED_CELL_BORDER = new Color(193,215,219);

    /**
     * MESSAGE COLOURS
     */
    public static final Color NOTIFICATION_SUCCESS = new Color(215,241,190);
    public static final Color NOTIFICATION_FAILURE = new Color(255,201,204);

    /*
     * LINK COLOURS
     */
    public static final Color LINK_UNVISITED = new Color(0,0,153);
    public static final Color LINK_VISITED = new Color(128,0,128);
    public static final Color LINK_HOVER = new Color(153,0,0);

    /*
     * PROGRESS BAR
     */
    public static final Color PROGRESS_GREEN = new Color(25,134,23);
    public static final Color PROGRESS_LIGHT_GREEN = new Color(12120738);
    public static final Color PROGRESS_BLANK = new Color(218,228,235);

    /**
     * A method applied to Colours to lighten their value
     * @param scale fraction of full intensity (255) added to each rgb value;
     *              overflow is spread across the channels
     */
    public static Color lighten(Color colour,float scale){
        // A scale of 0.1 adds 25.5 to each channel: (200, 100, 50) becomes (225, 125, 75) after
        // truncation.
        float red = colour.getRed() + 255 * scale;
        float green = colour.getGreen() + 255 * scale;
        float blue = colour.getBlue() + 255 * scale;
        // Just under 256, so the final int cast never yields more than 255.
        float threshold = 255.999f ;
        float max = Math.max(Math.max(red,green),blue);
        if (max > threshold) {
            float total = red + green + blue;
            // If the sum already fills all three channels, the result is white at the original
            // alpha.
            if (total >= 3 * threshold) {
                red = threshold;
                green = threshold;
                blue = threshold;
            } else {
                // x scales each channel's distance below the maximum so the maximum lands on the
                // threshold and the sum is unchanged: (250, 100, 50) at 0.1 gives sum 476.5, x
                // about 0.833, and a result of (255, 131, 89).
                float x = (3 * threshold - total) / (3 * max - total);
                red = threshold - x * max + x * red;
                green = threshold - x * max + x * green;
                blue = threshold - x * max + x * blue;
            }
        }
        return new Color((int)red,(int)green,(int)blue,colour.getAlpha());
    }
}
