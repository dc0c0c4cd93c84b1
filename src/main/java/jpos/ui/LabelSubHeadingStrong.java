/*
 * Touch label using the Fonts.BoldH2 font and black text, both set once at construction.
 */
package jpos.ui;

public class LabelSubHeadingStrong extends TouchLabel {

    public LabelSubHeadingStrong(){
        super();
        init();
    }

    public LabelSubHeadingStrong(String text) {
        super(text);
        init();
    }

    private void init(){
        setFont(Fonts.BoldH2);
        setForeground(Colours.BLACK);
    }
}
