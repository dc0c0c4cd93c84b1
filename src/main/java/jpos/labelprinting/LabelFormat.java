package jpos.labelprinting;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jpos.PosUtils;
import jpos.Settings;

/**
 * A label format: a name and its template files in the label directory (till setting labelPath, default "Labels"):
 * <ul>
 * <li>&lt;name&gt;.lbl - the label of a product (required);</li>
 * <li>&lt;name&gt;_markdown.lbl - the label of a product whose price is below its original price (optional, else the first);</li>
 * <li>&lt;name&gt;_header.lbl - the label printed before each group of a bulk print (optional, else no header labels).</li>
 * </ul>
 * The print levels the bulk printing offers for the format come from the till setting labelFormat.&lt;name&gt;.printLevels
 * (comma list of SKU, COLOUR, STYLE, STOCK_UNIT; default all, SKU first). Template texts are read once per instance.
 */
public class LabelFormat {
    public static final String TEMPLATE_EXTENSION = ".lbl";

    private String name;
    private File templateFile;
    private File markdownTemplateFile;
    private File headerTemplateFile;
    private List<LabelEnums.PrintLevel> printLevels = new ArrayList<LabelEnums.PrintLevel>();

    private String template = null;
    private String markdownTemplate = null;
    private String headerTemplate = null;

    public LabelFormat(String name) {
        this.name = name;
        // The default "Labels" is a relative path, resolved against the working directory.
        File directory = new File(Settings.getString("labelPath", "Labels"));
        templateFile = new File(directory, name + TEMPLATE_EXTENSION);
        markdownTemplateFile = new File(directory, name + "_markdown" + TEMPLATE_EXTENSION);
        headerTemplateFile = new File(directory, name + "_header" + TEMPLATE_EXTENSION);

        // Names are matched ignoring case and surrounding spaces. Unknown names are dropped,
        // repeats are kept once, and the setting's order is kept. For example, "
        // sku,Style,foo,SKU" gives SKU, STYLE. A setting naming none gives an empty list.
        String levels = Settings.getString("labelFormat." + name + ".printLevels", "SKU,COLOUR,STYLE,STOCK_UNIT");
        for (String level : levels.split(",")) {
            for (LabelEnums.PrintLevel printLevel : LabelEnums.PrintLevel.values()) {
                if (printLevel.name().equalsIgnoreCase(level.trim()) && !printLevels.contains(printLevel)) {
                    printLevels.add(printLevel);
                }
            }
        }
    }

    /**
     * @return a new instance of the format, with its own templates (read again from the files)
     */
    public LabelFormat copy() {
        // The copy reads the template files again, so changes on disk are picked up. This instance
        // keeps its cached texts.
        return new LabelFormat(name);
    }

    public String getName() {
        return name;
    }

    public List<LabelEnums.PrintLevel> getPrintLevels() {
        // This is the format's own list, so changes to it change the format.
        return printLevels;
    }

    /**
     * @param markdown true for a product sold below its original price
     * @return the template text of a product label, "" when the file cannot be read
     */
    public synchronized String getTemplate(boolean markdown) {
        // Both product templates are read together on the first call. A read failure caches "" and
        // is not retried for this instance.
        if (template == null) {
            template = readTemplate(templateFile);
            markdownTemplate = (markdownTemplateFile.isFile() ? readTemplate(markdownTemplateFile) : template);
        }
        return (markdown ? markdownTemplate : template);
    }

    /**
     * @return the template text of a header label, "" when the format has none
     */
    public synchronized String getHeaderTemplate() {
        if (headerTemplate == null) {
            headerTemplate = (headerTemplateFile.isFile() ? readTemplate(headerTemplateFile) : "");
        }
        return headerTemplate;
    }

    /**
     * @return true when the product label template file exists
     */
    public boolean validate() {
        // Only the product template is required; the markdown and header files are optional.
        return templateFile.isFile();
    }

    private String readTemplate(File file) {
        try {
            // Template files are read as UTF-8.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            PosUtils.logError(e);
            return "";
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
