package jpos.labelprinting;

import java.util.Vector;

import jpos.Reference;
import jpos.SP;

/**
 * The label printed before a group of product labels in a bulk print: the references of the group
 * (one a label printing group of SYSPARAM LABEL_PRINTING, in that order) as tokens REF1_CODE, REF1_NAME, REF2_CODE, ...
 * It uses the format's header template and is printed once; a format without one prints no header labels.
 */
public class HeaderLabel extends PrinterLabel {
    private Vector<Reference> references;

    public HeaderLabel(Vector<Reference> references) {
        super();
        this.references = references;
    }

    @Override
    public boolean writeLabelToFile() {
        String template = getLabelFormat().getHeaderTemplate();
        // A format without a header template prints nothing and reports success, so the bulk print
        // goes on.
        if (template.isEmpty()) {
            return true;
        }

        LabelWriter writer = new LabelWriter(template);
        writer.setEscapeStrings(SP.sParams.getEscapeLabelPrintStrings());
        for (int i = 0; i < references.size(); i++) {
            // Tokens are numbered from 1 in the order of the group, so the first reference fills
            // REF1_CODE and REF1_NAME.
            writer.addValue("REF" + (i + 1) + "_CODE", references.elementAt(i).getCode());
            writer.addValue("REF" + (i + 1) + "_NAME", references.elementAt(i).getName());
        }
        // A header is sent once per group.
        return writer.sendLabelToDestination(1);
    }
}
