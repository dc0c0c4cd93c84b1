/*
 * Holds one row of a promotions dataset as strings, filled either from the child elements of a
 * DEFAULT XML node or from a POS line object, and writes it back as a DEFAULT node. The node
 * constructor copies each known tag's text into the matching field. The row constructor takes the
 * row number as the item ID and picks a numeric row type from the line's kind: new stock lines
 * become type 0, and new discount lines become types 1 to 4. addRecordToNode emits only the fields
 * that are non-null, so a record reproduces just the tags it was given. The valid flag tells
 * callers whether a row-built record matched one of the supported line kinds.
 */
package jpos.Promotions;

import java.text.NumberFormat;
import java.util.Locale;

import jpos.DiscLine;
import jpos.PosUtils;
import jpos.StyleLine;
import jpos.cardfee.CardFeeUtils;
import jpos.voucher.VoucherUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class DetailRecord
{
    /* --- FIELDS --- */
    private String itemID = null;
    private String rowType = null;
    private String parentItemID = null;
    private String idx = null;
    private String quantity = null;
    private String percentage = null;
    private String currentUnitPrice = null;
    private String origUnitPrice = null;
    private String rowState = null;
    private String attachedProidx = null;
    /**
     * Always true for a record loaded from a node; for a record built from a row it is true only
     * when one of the five line branches matched.
     */
    private boolean valid = false;

    /**
     * Locale.US keeps the decimal separator a dot whatever the default locale is; the two formats
     * are separate because their fraction limits differ.
     */
    private NumberFormat percentFormat = NumberFormat.getInstance(Locale.US);
    private NumberFormat priceFormat = NumberFormat.getInstance(Locale.US);

    /* --- CONSTRUCTOR --- */
    public DetailRecord()
    {
        // With grouping off, 1234.5 formats as "1234.5" rather than "1,234.5"; up to 8 fraction
        // digits keep discount percentages precise.
        percentFormat.setGroupingUsed(false);
        percentFormat.setMaximumFractionDigits(8);

        // Prices keep at most 4 fraction digits, so 3.14159 becomes "3.1416", and 12.5 stays
        // "12.5" without padding.
        priceFormat.setGroupingUsed(false);
        priceFormat.setMaximumFractionDigits(4);
    }



    public DetailRecord(Node defaultNode)
    {
        // Chaining to the default constructor configures the number formats before any loading
        // happens.
        this();

        loadRecordFromNode(defaultNode);
    }



    public DetailRecord(Object row, int rowID)
    {
        this();

        loadRecordFromRow(row, rowID);
    }



    /* --- INSTANCE METHODS --- */

    private void loadRecordFromNode(Node defaultNode)
    {
        // Set before the loop, so a node with no recognised children still yields a valid record
        // whose fields are all null.
        valid = true;

        for (Node node = defaultNode.getFirstChild(); node != null; node = node.getNextSibling())
        {
            //Filter non element children
            if (!(node instanceof Element))
                continue;

            // Only the element's first child is read; an empty element, or one whose first child
            // is not a text node, is skipped and its field stays null.
            String data = (node.getFirstChild() instanceof Text) ? ((Text) node.getFirstChild()).getData() : null;

            if (data == null)
                continue;

            // Tag names match case-sensitively and unknown tags are ignored; if a tag repeats, the
            // last occurrence wins.
            if (node.getNodeName().equals("ITEMID"))
            {
                itemID = data;
            }
            else if (node.getNodeName().equals("ROWTYPE"))
            {
                rowType = data;
            }
            else if (node.getNodeName().equals("PARENTITEMID"))
            {
                parentItemID = data;
            }
            else if (node.getNodeName().equals("IDX"))
            {
                idx = data;
            }
            else if (node.getNodeName().equals("QUANTITY"))
            {
                quantity = data;
            }
            else if (node.getNodeName().equals("PERCENTAGE"))
            {
                percentage = data;
            }
            else if (node.getNodeName().equals("CURRENTUNITPRICE"))
            {
                currentUnitPrice = data;
            }
            else if (node.getNodeName().equals("ORIGINALUNITPRICE"))
            {
                origUnitPrice = data;
            }
            else if (node.getNodeName().equals("ROWSTATE"))
            {
                rowState = data;
            }
            else if (node.getNodeName().equals("ATTACHEDPROIDX"))
            {
                attachedProidx = data;
            }
        }
    }



    private void loadRecordFromRow(Object row, int rowID)
    {
        valid = true;

        // The item ID comes from the caller's row number, not from the line itself.
        itemID = String.valueOf(rowID);
        // Clears the optional fields so each branch below sets only the values its row type
        // carries; the discount branches leave quantity and both prices null.
        parentItemID = null;
        quantity = null;
        percentage = null;
        currentUnitPrice = null;
        origUnitPrice = null;
        rowState = null;
        attachedProidx = null;

        // Only new stock lines qualify, and voucher and card-fee SKUs are excluded; these become
        // type 0, carrying quantity, both prices and a zero percentage.
        if (row instanceof StyleLine && ((StyleLine)row).isNew()
                && !VoucherUtils.isVoucher(((StyleLine)row).getSkuidx()) 
                && !CardFeeUtils.isCardFee(((StyleLine)row).getSkuidx()))
        {
            rowType = String.valueOf(0);
            idx = String.valueOf(((StyleLine)row).getSkuidx());
            quantity = String.valueOf(((StyleLine)row).getQty()).toString();
            percentage = "0";
            currentUnitPrice = priceFormat.format(((StyleLine)row).getPrice());
            origUnitPrice = priceFormat.format(((StyleLine)row).getOrigPrice());
        }
        else if (row instanceof DiscLine && ((DiscLine)row).isNew()
                && ((DiscLine)row).isManualDiscount())
        {
            rowType = String.valueOf(1);
            // The source of idx differs by kind: the discount's idx for manual discounts, the
            // parent's promotion idx for coupons and promotions, and the loyalty idx for loyalty
            // lines.
            idx = String.valueOf(((DiscLine)row).getDiscParent().getDiscount().getIdx());
            percentage = percentFormat.format(((DiscLine)row).getDiscParent().getCurrDiscPer());
        }
        else if (row instanceof DiscLine && ((DiscLine)row).isNew()
                && ((DiscLine)row).isCoupon())
        {
            rowType = String.valueOf(4);
            idx = String.valueOf(((DiscLine)row).getDiscParent().getPromotionIdx());
            percentage = percentFormat.format(((DiscLine)row).getDiscParent().getCurrDiscPer());
        }
        else if (row instanceof DiscLine && ((DiscLine)row).isNew()
                && ((DiscLine)row).isPromotion())
        {
            rowType = String.valueOf(2);
            idx = String.valueOf(((DiscLine)row).getDiscParent().getPromotionIdx());
            percentage = percentFormat.format(((DiscLine)row).getDiscParent().getCurrDiscPer());
        }
        else if (row instanceof DiscLine && ((DiscLine)row).isNew()
                && ((DiscLine)row).isLoyalty())
        {
            rowType = String.valueOf(3);
            idx = String.valueOf(((DiscLine)row).getDiscParent().getLoyalty().getIdx());
            percentage = percentFormat.format(((DiscLine)row).getDiscParent().getCurrDiscPer());
        }
        else
        {
            // Old lines, vouchers, card fees and any other objects end here; the item ID is still
            // set, but rowType and idx stay null.
            valid = false;
        }
    }



    /**
     * Appends one DEFAULT child to the parent, with the tags in a fixed order. Any exception is
     * logged and swallowed, so a partly filled DEFAULT node may stay in the parent.
     */
    public void addRecordToNode(Node parent)
    {
        try
        {
            // The DEFAULT node is created with no text, and the field tags are nested under it.
            Node defaultNode = DataSetHelper.addNode(parent, "DEFAULT", null);

            if (itemID != null)
            {
                DataSetHelper.addNode(defaultNode, "ITEMID", itemID);
            }
            if (rowType != null)
            {
                DataSetHelper.addNode(defaultNode, "ROWTYPE", rowType);
            }
            if (parentItemID != null)
            {
                DataSetHelper.addNode(defaultNode, "PARENTITEMID", parentItemID);
            }
            if (idx != null)
            {
                DataSetHelper.addNode(defaultNode, "IDX", idx);
            }
            if (quantity != null)
            {
                DataSetHelper.addNode(defaultNode, "QUANTITY", quantity);
            }
            if (percentage != null)
            {
                DataSetHelper.addNode(defaultNode, "PERCENTAGE", percentage);
            }
            if (currentUnitPrice != null)
            {
                DataSetHelper.addNode(defaultNode, "CURRENTUNITPRICE", currentUnitPrice);
            }
            if (origUnitPrice != null)
            {
                DataSetHelper.addNode(defaultNode, "ORIGINALUNITPRICE", origUnitPrice);
            }
            if (rowState != null)
            {
                DataSetHelper.addNode(defaultNode, "ROWSTATE", rowState);
            }
            if (attachedProidx != null)
            {
                DataSetHelper.addNode(defaultNode, "ATTACHEDPROIDX", attachedProidx);
            }
        }
        catch (Exception e)
        {
            PosUtils.logError(e);
        }
    }



    /* --- PROPERTIES --- */

    public String getItemID()
    {
        return itemID;
    }



    public String getRowType()
    {
        return rowType;
    }



    public String getParentItemID()
    {
        return parentItemID;
    }



    public String getIdx()
    {
        return idx;
    }



    public String getQuantity()
    {
        return quantity;
    }



    public String getPercentage()
    {
        return percentage;
    }



    public String getCurrentUnitPrice()
    {
        return currentUnitPrice;
    }



    public String getOrigUnitPrice()
    {
        return origUnitPrice;
    }



    public String getRowState()
    {
        return rowState;
    }



    public String getAttachedProidx()
    {
        return attachedProidx;
    }



    public boolean isValid()
    {
        return valid;
    }
}
