package jpos.labelprinting;

/**
 * A label to print: its format (the till's default format until another is set) and how many copies to print.
 */
public abstract class PrinterLabel {
    private LabelFormat labelFormat;
    /**
     * One copy unless it is set.
     */
    private int printQuantity = 1;

    public PrinterLabel() {
        // Reads the labelFormats setting for each new label. With no format names, the label
        // starts with a null format.
        LabelFormats formats = new LabelFormats();
        labelFormat = (formats.isEmpty() ? null : formats.firstElement());
    }

    /**
     * Fills the format's template and sends the label to the label printer.
     *
     * @return false when the label could not be sent
     */
    public abstract boolean writeLabelToFile();

    /**
     * @return true when the label counts towards the number of labels printed (product labels, not header labels)
     */
    public boolean isCounted() {
        // Not counted by default; subclasses for product labels return true.
        return false;
    }

    public LabelFormat getLabelFormat() {
        return labelFormat;
    }

    public void setLabelFormat(LabelFormat labelFormat) {
        this.labelFormat = labelFormat;
    }

    public int getPrintQuantity() {
        return printQuantity;
    }

    public void setPrintQuantity(int printQuantity) {
        this.printQuantity = printQuantity;
    }
}
