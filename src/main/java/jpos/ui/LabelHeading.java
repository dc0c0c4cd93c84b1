/*
 * Touch label using the Fonts.H1 font and black text, both set once at construction.
 */
package jpos.ui;

public class LabelHeading extends TouchLabel {

    public LabelHeading(){
        super();
        init();
    }

    public LabelHeading(String text) {
        super(text);
        init();
    }

    private void init(){
        setFont(Fonts.H1);
        setForeground(Colours.BLACK);
    }
}
