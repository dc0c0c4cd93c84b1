/*
 * Fades the panel background to a target colour using a Swing timer. changePanelColour works out a
 * per-tick step for each RGB channel from the current background and starts the timer; each tick
 * sets the channels to start plus step times tick count until all three reach the target, then
 * stops and makes the target the new base. setBaseColour, reset and a new fade each stop any fade
 * already running.
 */
package jpos.ui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Panel that fades its background from one colour to another
 */
public class ColourPanel extends JPanel {

    private Color baseColour;
    private Color toColour ;
    private Timer mainTimer;

    public Color getBaseColour() {
        return baseColour;
    }

    /**
     * Ticks since the fade started; positions come from this count rather than from the last
     * colour, so rounding errors do not accumulate.
     */
    private long tickCount = 0L;
    private double redIncrement = 0.0;
    private double greenIncrement = 0.0;
    private double blueIncrement = 0.0;
    private int refreshRateMilliseconds = 40;
    private double defaultColourChangeSeconds = 0.8;

    public ColourPanel(Color baseColour,double defaultColourChangeSeconds){
        this(baseColour);
        this.defaultColourChangeSeconds = defaultColourChangeSeconds;
    }

    public ColourPanel(Color baseColour)
    {
        this.baseColour = (baseColour != null) ?baseColour : Colours.WHITE;
        setBackground(baseColour);
        setFont(Fonts.H2);

        redIncrement = greenIncrement = blueIncrement = 0;
        tickCount = 0;
        mainTimer = new Timer( refreshRateMilliseconds, new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                tickCount++;

                int nextRed = (int)(ColourPanel.this.baseColour.getRed() + (redIncrement * tickCount));
                int nextGreen = (int)(ColourPanel.this.baseColour.getGreen() + (greenIncrement * tickCount));
                int nextBlue = (int)(ColourPanel.this.baseColour.getBlue() + (blueIncrement * tickCount));

                boolean redMet = false;
                boolean greenMet = false;
                boolean blueMet = false;
                // A channel counts as done once it reaches or passes its target in its direction
                // of travel, and it is then snapped to the target; a zero step always counts as
                // done.
                if(	((redIncrement <= 0) && (nextRed <= toColour.getRed())) ||
                        ((redIncrement >= 0) && (nextRed >= toColour.getRed())))
                {
                    redMet = true;
                    nextRed = toColour.getRed();
                }
                if(	((greenIncrement <= 0) && (nextGreen <= toColour.getGreen())) ||
                        ((greenIncrement >= 0) && (nextGreen >= toColour.getGreen())))
                {
                    greenMet = true;
                    nextGreen = toColour.getGreen();
                }
                if(	((blueIncrement <= 0) && (nextBlue <= toColour.getBlue())) ||
                        ((blueIncrement >= 0) && (nextBlue >= toColour.getBlue())))
                {
                    blueMet = true;
                    nextBlue = toColour.getBlue();
                }
                if(redMet == false || blueMet == false || greenMet == false){
                    setBackground(new Color(nextRed, nextGreen, nextBlue));
                }else{
                    mainTimer.stop();
                    //fade complete
                    setBackground(toColour);
                    ColourPanel.this.baseColour = toColour;
                }
                repaint();
            }
        });
        mainTimer.setRepeats(true);
        // Coalesced ticks are merged, and since each call adds one tick, a busy event thread
        // lengthens the fade rather than skipping colours.
        mainTimer.setCoalesce(true);
    }

    public int getRefreshRateMilliseconds() {
        return refreshRateMilliseconds;
    }

    public void setRefreshRateMilliseconds(int refreshRateMilliseconds) {
        this.refreshRateMilliseconds = refreshRateMilliseconds;
        mainTimer.setDelay(refreshRateMilliseconds);
        // Step sizes already computed for a running fade still assume the old rate.
        mainTimer.setInitialDelay(refreshRateMilliseconds);
    }
    public void setBaseColour(Color colour){
        if(mainTimer.isRunning()){
            mainTimer.stop();
        }
        this.baseColour = colour;
        setBackground(colour);
    }

    public double getDefaultColourChangeSeconds() {
        return defaultColourChangeSeconds;
    }

    public void setDefaultColourChangeSeconds(double defaultColourChangeSeconds) {
        this.defaultColourChangeSeconds = defaultColourChangeSeconds;
    }

    public void changePanelColour(Color toColour){
        changePanelColour(toColour,defaultColourChangeSeconds);
    }

    public void changePanelColour( Color toColour, double seconds )
    {
        // Starting from the shown background lets a new fade begin partway through a running one
        // without a jump.
        Color backgroundColor = getBackground();
        if( backgroundColor == null )
        {
            backgroundColor = baseColour;
            setBackground( backgroundColor );
        }
        baseColour = backgroundColor;
        this.toColour = toColour;
        // Channel difference divided by the number of ticks in the duration: red 0 to 255 over 0.8
        // s at 40 ms is 20 ticks of 12.75, reaching 255 on tick 20.
        redIncrement = (((toColour.getRed() - backgroundColor.getRed()) / ((seconds * 1000) / refreshRateMilliseconds)));
        greenIncrement = (((toColour.getGreen() - backgroundColor.getGreen()) / ((seconds * 1000) / refreshRateMilliseconds)));
        blueIncrement = (((toColour.getBlue() - backgroundColor.getBlue()) / ((seconds * 1000) / refreshRateMilliseconds)));

        startTimer( mainTimer );
    }

    private void startTimer( Timer timer )
    {
        if( timer.isRunning() )
        {
            timer.stop();
        }
        // Reset so the new fade is measured from its own start.
        tickCount = 0;
        timer.start();
    }

    public boolean isColourChanging(){
        return mainTimer.isRunning();
    }

    public void reset() {
        if(mainTimer.isRunning()){
            mainTimer.stop();
        }
        // Restores the base, which is the start colour during a fade and the target after one
        // completes.
        setBackground(baseColour);
    }
}
