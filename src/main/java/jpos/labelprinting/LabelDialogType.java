package jpos.labelprinting;

/**
 * The label printing dialogs: SINGLE = LabelPrintingDlg, SCAN = ScanLabelPrintDlg, BULK = BulkLabelPrintDlg.
 */
public enum LabelDialogType {
    /**
     * NONE closes the chain of dialogs, so no further dialog is opened.
     */
    NONE,
    SINGLE,
    SCAN,
    BULK
}
