/*
 * Touch button that reports a fixed 160-pixel width and the shared UIConstants button height.
 */
package jpos.ui;

public class FormButton extends TouchButton {

    private static final int WIDTH = 160 ;

    public FormButton(String msg){
        super(msg);
    }

    public FormButton(String msg,Object parent){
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
