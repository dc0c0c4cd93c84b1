package jpos.labelprinting;

import java.util.Vector;

import jpos.Settings;

/**
 * The label formats of the till, in the order of the till setting labelFormats (comma list of format names,
 * default "Standard"). The first one is the default format.
 */
public class LabelFormats extends Vector<LabelFormat> {

    public LabelFormats() {
        // Names are trimmed and blank entries (e.g. "Standard,,Shelf,") are skipped, so the list
        // can be empty.
        for (String name : Settings.getString("labelFormats", "Standard").split(",")) {
            if (!name.trim().isEmpty()) {
                add(new LabelFormat(name.trim()));
            }
        }
    }
}
