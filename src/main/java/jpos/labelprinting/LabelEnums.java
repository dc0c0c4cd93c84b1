package jpos.labelprinting;

import jpos.SP;

/**
 * Choices of the bulk label printing.
 */
public class LabelEnums {

    /**
     * Which date the prices on the labels are taken at: the start of a markdown, the end of a markdown
     * (the price after it), or a date the user enters.
     */
    public enum PriceBy {
        MARKDOWN_START("Label_Print_Price_By_Markdown_Start"),
        MARKDOWN_END("Label_Print_Price_By_Markdown_End"),
        CUSTOM("Label_Print_Price_By_Custom");

        private String resourceKey;

        private PriceBy(String resourceKey) {
            this.resourceKey = resourceKey;
        }

        @Override
        public String toString() {
            // Shows the localised resource text. Its value depends on the resources, so use name()
            // to store or compare choices.
            return SP.getRS(resourceKey);
        }
    }

    /**
     * What the label quantity counts: labels per SKU, per colour, per style, or per unit in stock.
     * The key is passed to the head office label report (POSREPS.BulkLabelPrint).
     */
    public enum PrintLevel {
        /**
         * The one letter keys are what getKey hands on. The display name comes from the resources
         * and can change without affecting the key.
         */
        SKU("K", "Label_Print_Level_Sku"),
        COLOUR("C", "Label_Print_Level_Colour"),
        STYLE("S", "Label_Print_Level_Style"),
        STOCK_UNIT("U", "Label_Print_Level_Stock_Unit");

        private String key;
        private String resourceKey;

        private PrintLevel(String key, String resourceKey) {
            this.key = key;
            this.resourceKey = resourceKey;
        }

        public String getKey() {
            return key;
        }

        @Override
        public String toString() {
            return SP.getRS(resourceKey);
        }
    }
}
