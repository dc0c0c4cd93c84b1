/*
 * Validates a component when it loses focus and marks a border component (which may be the same
 * one) with an invalid border if the check fails. The constructor registers the verifier on the
 * validated component and adds a focus listener that restores the border captured at construction
 * whenever focus returns. Focus is never blocked: a failed check only changes the border, and
 * every border change is queued onto the event dispatch thread.
 */
package jpos.ui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import jpos.StringUtils;

public class BorderVerifier extends InputVerifier {

    private Border originalBorder ;
    private JComponent borderComponent ;
    private JComponent validateComponent;

    public BorderVerifier(JComponent borderComponent,JComponent validateComponent){
        this.borderComponent = borderComponent ;
        this.validateComponent = validateComponent;
        // Captured once; every reset restores this border, so a border set on the component
        // elsewhere after construction is overwritten.
        originalBorder = borderComponent.getBorder();
        validateComponent.setInputVerifier(this);
        validateComponent.addFocusListener(new BorderResetFocusListener(this));
    }

    public BorderVerifier(JComponent borderComponent){
        this(borderComponent,borderComponent);
    }

    @Override
    public boolean verify(final JComponent input) {
        if(isValid(input)){
            resetBorder();
            return true ;
        }else{
            if(borderComponent != null) {
                // Queued to run later on the event dispatch thread, after the event being handled
                // has finished.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        borderComponent.setBorder(UIConstants.INVALID_BORDER);
                    }
                });
            }
        }
        return false ;
    }

    @Override
    public boolean shouldYieldFocus(JComponent input) {
        // Verification only repaints the border; returning true lets focus leave even when the
        // input is invalid.
        verify(input);
        return true ;
    }

    public boolean isValid(JComponent input){
        // Only text fields are checked and any other component counts as valid; a text field
        // passes when StringUtils judges its text non-empty.
        if(!(input instanceof JTextField)){
            return true ;
        }
        if(!StringUtils.isNullOrEmpty(((JTextField)input).getText())){
            return true ;
        }
        return false ;
    }

    public void resetBorder(){
        if(borderComponent != null){
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    borderComponent.setBorder(originalBorder);
                }
            });

        }
    }

    /**
     * Convenience method to verify validate Component
     */
    public boolean verify(){
        return verify(validateComponent);
    }

    /**
     * Resets border on focus gained
     */
    public static class BorderResetFocusListener implements FocusListener{

        BorderVerifier verifier ;

        public BorderResetFocusListener(BorderVerifier verifier){
            this.verifier = verifier ;
        }

        @Override
        public void focusGained(FocusEvent e) {
            verifier.resetBorder();
        }

        @Override
        public void focusLost(FocusEvent e) {

        }
    }
}
