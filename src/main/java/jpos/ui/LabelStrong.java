/*
 * Touch label using the Fonts.BoldText font and black text, both set once at construction.
 */
package jpos.ui;

public class LabelStrong extends TouchLabel {

    public LabelStrong(){
        super();
        init();
    }

    public LabelStrong(String text) {
        super(text);
        init();
    }

    private void init(){
        setFont(Fonts.BoldText);
        setForeground(Colours.BLACK);
    }
}
