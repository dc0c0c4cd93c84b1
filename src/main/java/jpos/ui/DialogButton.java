/*
 * Touch button that reports a fixed 120-pixel width and the shared button height from UIConstants.
 */
package jpos.ui;

public class DialogButton extends TouchButton {

    private static final int WIDTH = 120 ;

    public DialogButton(String msg){
        super(msg);
    }

    public DialogButton(String msg,Object parent){
        super(msg,parent);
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
