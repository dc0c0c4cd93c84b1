/*
 * Touch label using the Fonts.PlainText font and black text, both set once at construction.
 */
package jpos.ui;

public class LabelNormal extends TouchLabel {

    public LabelNormal(){
        super();
        init();
    }

    public LabelNormal(String text) {
        super(text);
        init();
    }

    private void init(){
        setFont(Fonts.PlainText);
        setForeground(Colours.BLACK);
    }
}
