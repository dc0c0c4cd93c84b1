/*
 * Touch label using the Fonts.SmallPlainText font and black text, both set once at construction.
 */
package jpos.ui;

public class LabelSmall extends TouchLabel {

    public LabelSmall(){
        super();
        init();
    }

    public LabelSmall(String text) {
        super(text);
        init();
    }

    private void init(){
        setFont(Fonts.SmallPlainText);
        setForeground(Colours.BLACK);
    }
}
