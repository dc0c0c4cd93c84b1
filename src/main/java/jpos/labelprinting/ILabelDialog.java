package jpos.labelprinting;

/**
 * A label printing dialog (single, scan or bulk). Its buttons can close it and ask the caller to open another
 * label dialog, which the caller reads with getNextDialogType after showDialog returns.
 */
public interface ILabelDialog {
    /**
     * @return the dialog to show after this one closed, NONE to stop
     */
    LabelDialogType getNextDialogType();

    /**
     * Shows the (modal) dialog; returns when it is closed.
     */
    void showDialog();
}
