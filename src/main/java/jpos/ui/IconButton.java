/*
 * Square 150-pixel touch button with its icon above the text, which is centred horizontally
 * beneath it. Both constructors apply the same icon and text placement.
 */
package jpos.ui;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

public class IconButton extends TouchButton {

    public static final int SIDE_LENGTH = 150 ;

    public IconButton(String msg, ImageIcon icon){
        super(msg);
        setIcon(icon);
        setHorizontalTextPosition(SwingConstants.CENTER);
        setVerticalTextPosition(SwingConstants.BOTTOM);
    }

    public IconButton(String msg,Object parent,ImageIcon icon){
        super(msg,parent);
        setIcon(icon);
        setHorizontalTextPosition(SwingConstants.CENTER);
        setVerticalTextPosition(SwingConstants.BOTTOM);
    }


    @Override
    public int getButtonWidth() {
        return SIDE_LENGTH;
    }

    @Override
    public int getButtonHeight() {
        return SIDE_LENGTH;
    }
}
