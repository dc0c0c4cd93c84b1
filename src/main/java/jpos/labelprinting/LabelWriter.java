package jpos.labelprinting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import jpos.PosUtils;
import jpos.Settings;

/**
 * Fills a label template with values and sends the label to the label printer.
 * <p>
 * Each value replaces its {NAME} tokens (see TemplateParser.replaceToken); tokens left without a value are removed,
 * then the template's functions and conditions are worked out. With escape strings on, values are escaped for XML
 * templates (&amp; &lt; &gt; &quot; &apos;).
 * <p>
 * A template with a {QUANTITY} token is sent once with the number of copies in it (e.g. ZPL ^PQ{QUANTITY} or an XML
 * _QUANTITY="{QUANTITY}" attribute); any other template is sent once per copy.
 * <p>
 * The destination is the till setting labelPrinter (default labels.prn): a directory (the hot folder of a label print
 * program) gets a new file per label, anything else (printer device, printer share or file) has the label appended.
 */
public class LabelWriter {
    /**
     * Shared by all writers, so two labels written to a hot folder in the same millisecond still
     * get different file names.
     */
    private static final AtomicInteger fileCount = new AtomicInteger();

    private String template;
    private Map<String, String> values = new LinkedHashMap<String, String>();
    private boolean escapeStrings = false;

    public LabelWriter(String template) {
        this.template = template;
    }

    /**
     * @param escapeStrings true to escape the values for an XML template
     */
    public void setEscapeStrings(boolean escapeStrings) {
        this.escapeStrings = escapeStrings;
    }

    public void addValue(String name, String value) {
        // A null value is kept as "", so every later step gets a string. Adding the same name
        // again keeps its first place in the order but takes the new value.
        values.put(name, (value == null ? "" : value));
    }

    /**
     * @param quantity the number of copies to print
     * @return false when there is no template or the label could not be written
     */
    public boolean sendLabelToDestination(int quantity) {
        if (template == null || template.isEmpty() || quantity <= 0) {
            return false;
        }

        // Matched ignoring case and by prefix only. This value overwrites any QUANTITY the caller
        // added, and the template is then sent once with the count in it.
        boolean quantityInTemplate = template.toUpperCase().contains("{QUANTITY");
        if (quantityInTemplate) {
            addValue("QUANTITY", String.valueOf(quantity));
        }

        TemplateParser parser = new TemplateParser(template);
        for (Map.Entry<String, String> value : values.entrySet()) {
            parser.replaceToken(value.getKey(), escapeStrings ? escape(value.getValue()) : value.getValue());
        }
        // Runs after the known values are put in; run earlier, it would remove their tokens too.
        parser.replaceToken("[A-Za-z0-9_]+", "");
        // Conditions are worked out last, so they see the final values and no leftover tokens.
        parser.processConditions();

        StringBuilder label = new StringBuilder();
        // Without {QUANTITY} the filled template is repeated, e.g. quantity 3 gives three copies
        // in a single write.
        for (int i = 0; i < (quantityInTemplate ? 1 : quantity); i++) {
            label.append(parser.toString());
        }

        File destination = new File(Settings.getString("labelPrinter", "labels.prn"));
        if (destination.isDirectory()) {
            // Time to the millisecond plus the counter. The label gets .xml when it starts with
            // "<" after trimming, and .prn otherwise.
            String name = "label_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "_" + fileCount.incrementAndGet()
                    + (label.toString().trim().startsWith("<") ? ".xml" : ".prn");
            destination = new File(destination, name);
        }

        // Opened for appending: a file or device keeps what was written before, and a new
        // hot-folder file is simply created.
        try (OutputStream out = new FileOutputStream(destination, true)) {
            out.write(label.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            PosUtils.logError(e);
            return false;
        }
    }

    /**
     * "&" must be replaced first, or the "&" of the entities added after it would be escaped
     * again.
     */
    private static String escape(String value) {
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
