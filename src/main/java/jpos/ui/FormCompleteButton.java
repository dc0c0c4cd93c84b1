/*
 * Touch button that reports a fixed 200-pixel width and the shared button height, with its font
 * set to Fonts.H2 when constructed.
 */
package jpos.ui;

public class FormCompleteButton extends TouchButton {

    private static final int WIDTH = 200 ;

    public FormCompleteButton(String msg){
        super(msg);
        init();
    }

    public FormCompleteButton(String msg, Object parent){
        super(msg,parent);
        init();
    }

    private void init(){
        setFont(Fonts.H2);
    }

    @Override
    public int getButtonWidth() {
        return WIDTH;
    }

    @Override
    public int getButtonHeight() {
        return UIConstants.BUTTON_HEIGHT;
    }
}
