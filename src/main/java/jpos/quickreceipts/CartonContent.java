package jpos.quickreceipts;

import jpos.PosUtils;
import jpos.SP;
import jpos.StyleLine;

/**
 * Class which encapsulates all the information for a single carton line.
 *
 */
public class CartonContent {
    private StyleLine styleLine = null;

    /**
     * Constructor to create a carton content
     *
     * @throws CartonException if the style of the sku is not valid
     */
    protected CartonContent(String skuidx, double requiredQty) throws CartonException {
        styleLine = new StyleLine(PosUtils.longVal(skuidx), requiredQty, SP.sParams);
        styleLine.setReqQty(requiredQty);
        styleLine.setOrigQty(0.0);

        if(!styleLine.isValid()) {
            throw new CartonException("Error", SP.getRS("Missing_style_in_carton"));
        }
    }

    /**
     * Gets the style line for the carton content.
     *
     * @return The style line.
     */
    protected StyleLine getStyleLine() {
        return styleLine;
    }
}
