/*
 * Touch label using the Fonts.H2 font and black text, both set once at construction.
 */
package jpos.ui;

public class LabelSubHeading extends TouchLabel {

    public LabelSubHeading(){
        super();
        init();
    }

    public LabelSubHeading(String text) {
        super(text);
        init();
    }

    private void init(){
        setFont(Fonts.H2);
        setForeground(Colours.BLACK);
    }
}
