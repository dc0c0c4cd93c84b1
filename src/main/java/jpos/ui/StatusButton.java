package jpos.ui;

import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import jpos.PosFrame;
import jpos.StringUtils;

/**
 * Button that carries a status message. While the mouse is over the button the
 * message is shown in the status bar of the frame the button sits on, and the
 * status bar is reset when the mouse leaves.
 */
public class StatusButton extends JButton {

    private String message;
    private Object parent;

    public StatusButton(String msg) {
        // With no parent, the status frame is always the window the button sits on.
        this(msg, null);
    }

    protected StatusButton(String msg, Object parent) {
        super();
        this.message = msg;
        this.parent = parent;
        init();
    }

    private void init() {
        setFont(Fonts.PlainText);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                PosFrame frame = getStatusFrame();
                // Disabled buttons, and buttons with no message, leave the status bar untouched.
                if (frame != null && isEnabled() && !StringUtils.isNullOrEmpty(message)) {
                    frame.setStatusText(message);
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                PosFrame frame = getStatusFrame();
                // There is no enabled check here, so a message shown while the button was enabled
                // is still cleared if the button was disabled meanwhile. Buttons without a message
                // do not reset a status set by something else.
                if (frame != null && !StringUtils.isNullOrEmpty(message)) {
                    frame.resetStatus();
                }
            }
        });
    }

    /**
     * The frame whose status bar shows the message: the parent given to the
     * constructor if it is a frame, otherwise the window the button is on.
     */
    private PosFrame getStatusFrame() {
        // parent is used only when it is a PosFrame. Otherwise the window is looked up on every
        // event, so it follows the button if it is moved to another window.
        if (parent instanceof PosFrame) {
            return (PosFrame) parent;
        }
        Window window = SwingUtilities.getWindowAncestor(this);
        if (window instanceof PosFrame) {
            return (PosFrame) window;
        }
        return null;
    }

    public void setMessage(String msg) {
        this.message = msg;
    }
}
