/*
 * Builds a grid in which each Style gives an optional size-heading row followed by one row per
 * colour. The columns are fixed descriptive ones (code, colour, description, and price when shown)
 * followed by 30 size columns. A shared cursor maps table rows to positions in styles: setRowCnts
 * moves it to a row number and getRowNum to a style and colour, each walking from the first row.
 * Readers use the cursor right after moving it. add_EAN and add_sku either add to an existing
 * Sku's quantity or build a new Style and merge it into a listed one with the same idx, then fire
 * the matching change event.
 */
package jpos;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class ClrSizeTableModel extends AbstractTableModel
{
    Vector<Style> styles = new Vector<Style>();
    StoreParams sParams;
    int type;
    boolean editable = true;
    /**
     * When set, add_EAN appends a new style even if it does not contain the scanned EAN.
     */
    boolean allowInvalid = false;
    boolean showPrice;
    int numDescripCols = 3;
    /**
     * Passed to every Style built here, and checked in add_sku, where 1 reuses the loaded colour
     * object instead of copying its Skus into a new Clr.
     */
    private int populateMethod = 2;

    String colNames[] = {StoreParams.res.getString("Code"), StoreParams.res.getString("Colour"), StoreParams.res.getString("Description"),
                         StoreParams.res.getString("Price")};
    /**
     * Cursor state shared by setRowCnts and getRowNum, so any call that moves it changes what
     * later readers see.
     */
    int currentRow, styleRow, clrRow;
    boolean sizeHeadings;

    protected ClrSizeTableModel(int ptype, boolean pShowPrice, StoreParams psParams)
    {
        sParams=psParams;
        showPrice=pShowPrice;
        if (showPrice)
        {
            // The price column shifts the first size column from 3 to 4.
            numDescripCols++;
        }
        type = ptype;
    }

    protected void clear()
    {
        styles.clear();
        fireTableDataChanged();
    }

    public void setPopulateMethod(int type)
    {
        populateMethod = type;
    }

    protected int add_EAN(String EAN, double pqty, boolean consolidateOnly)
    {
        if (editable)
        {
            // Searches the newest style first, so a repeated scan adds to the latest matching Sku.
            // The event column is the Sku's size index plus numDescripCols.
            for (int i = styles.size()-1; i >=0; i--)
            {
                if (styles.elementAt(i) instanceof Style)
                {
                    Sku sku = styles.elementAt(i).getSku(EAN);
                    if (sku != null)
                    {
                        sku.setQty(sku.getQty() + pqty);
                        int row = getRowNum(i, styles.elementAt(i).clrs.indexOf(sku.clr), false);
                        fireTableCellUpdated(row, sku.clr.indexOf(sku)+numDescripCols);
                        return row;
                    }
                }
            }
            if (consolidateOnly == false)
            {
                // A style with the same idx already listed takes only the new style's first
                // colour, and that colour's row is returned.
                Style newline = new Style(EAN, pqty, populateMethod, sParams);
                for (int i = styles.size()-1; i >=0; i--)
                {
                    if (styles.elementAt(i).idx == newline.idx)
                    {
                        styles.elementAt(i).addClr(newline.clrs.elementAt(0));
                        int row = getRowNum(i, styles.elementAt(i).clrs.indexOf(newline.clrs.elementAt(0)), false);
                        fireTableRowsInserted(row, row);
                        return row;
                    }
                }
                // Otherwise the new style is appended only when it contains the EAN or invalid
                // entries are allowed, and its row is the new last row.
                if ((newline.hasEAN(EAN)) || (allowInvalid))
                {
                    styles.add(newline);
                    int row = getRowCount();
                    fireTableRowsInserted(row-1, row-1);
                    return row-1;
                }
            }
            return -1;
        }
        else
        {
            return -2;
        }
    }

    protected Sku getSku(long skuidx)
    {
        Sku sku;
        for (int i = 0; i < styles.size(); i++)
        {
            sku = styles.elementAt(i).getSku(skuidx);
            if (sku != null)
            {
                return sku;
            }
        }
        return null;
    }

    protected int add_sku(long skuidx, double qty, boolean consolidate)
    {
        Style style;
        Style tempStyle;
        if (editable)
        {
            // With consolidate false this search is skipped and, further down, the new Sku is
            // never merged into a listed colour.
            for (int i = styles.size()-1; (i >= 0) && (consolidate == true); i--)
            {
                if (!(styles.elementAt(i) instanceof Style))
                {
                    continue;
                }
                if (styles.elementAt(i).getSku(skuidx) != null)
                {
                    Sku sku = styles.elementAt(i).getSku(skuidx);
                    sku.setQty(sku.getQty() + qty);
                    int row = getRowNum(i, styles.elementAt(i).clrs.indexOf(sku.clr), false);
                    fireTableRowsUpdated(row,row);
                    return row;
                }
            }

            style = new Style(skuidx, qty, populateMethod, sParams);
            Sku sku = style.getSku(skuidx);
            if (sku != null)
            {
                for (int i = styles.size()-1; i >= 0; i--)
                {
                    tempStyle = styles.elementAt(i);
                    if (tempStyle.idx == style.idx)
                    {
                        for (int j = tempStyle.clrs.size()-1; (j >= 0) && (consolidate == true); j--)
                        {
                            if	(tempStyle.clrs.elementAt(j).idx == sku.clr.idx)
                            {
                                // The Sku is placed into the matching colour by its size sequence,
                                // and the new style's first size label is used only if a new size
                                // column has to be created.
                                tempStyle.clrs.elementAt(j).addSku(sku, (sku.clr.style.sizes.elementAt(0)));
                                int row = getRowNum(i, j, false);
                                fireTableRowsUpdated(row,row);
                                return row;
                            }
                        }
                        // Unless populateMethod is 1, a fresh Clr is built on the listed style and
                        // each size column of the loaded colour is copied in, so the Skus take
                        // positions in the listed style's size columns.
                        if (populateMethod != 1)
                        {
                            Clr newClr = new Clr(tempStyle, sku.clr.idx, sku.clr.code, sku.clr.name);
                            tempStyle.addClr(newClr);
                            for (int j = 0; j < style.sizes.size(); j++)
                            {
                                newClr.addSku(sku.clr.getSku(j), style.sizes.elementAt(j));
                            }
                        }
                        else
                        {
                            tempStyle.addClr(sku.clr);
                        }
                        int row = getRowNum(i, tempStyle.clrs.indexOf(sku.clr), false);
                        fireTableRowsInserted(row,row);
                        return row;
                    }
                }
                // For frame type 3, a newly appended style's quantity goes to setReqqty and setQty
                // is zeroed.
                if (type == 3)
                {
                    sku.setQty(0);
                    sku.setReqqty(qty);
                }
                styles.add(style);
                int row = getRowCount();
                fireTableRowsInserted(row-1,row-1);
                return row-1;
            }
            return -1;
        }
        else
        {
            return -2;
        }
    }

    protected double getQty(int row)
    {
        // Size-heading rows also reach this point with clrRow 0, so they report the first colour's
        // total.
        setRowCnts(row);
        if (styles.elementAt(styleRow) instanceof Style)
        {
            return styles.elementAt(styleRow).clrs.elementAt(clrRow).getTotQty();
        }
        else
        {
            return 0;
        }
    }

    protected Object getItemAt(int row)
    {
        setRowCnts(row);
        if (sizeHeadings)
        {
            // Heading rows return the style's sizes list rather than a Clr.
            return styles.elementAt(styleRow).sizes;
        }
        else
        {
            return styles.elementAt(styleRow).clrs.elementAt(clrRow);
        }
    }

    public int getColumnCount()
    {
        // There are always 30 size columns whatever the styles hold, and ClrSizeTable's
        // hideUnusedCoulmns collapses the surplus ones.
        return 30+numDescripCols;
    }

    public int getRowCount()
    {
        // Walking toward Integer.MAX_VALUE stops at the last row and leaves its index in
        // currentRow, while no styles gives -1 and so zero rows. Take style A with sizes S,M and
        // two colours, then style B with the same sizes and one colour: the rows are heading, A1,
        // A2, B1, a count of 4. If B had S,M,L, a heading row would come before B1 and the count
        // would be 5.
        setRowCnts(Integer.MAX_VALUE);
        return currentRow+1;
    }

    public String getColumnName(int col)
    {
        if (col >= this.numDescripCols) return "";
        return colNames[col];
    }

    private void setRowCnts(int newRow)
    {
        Style currentStyle;

        // The cursor is reused whenever currentRow already equals newRow, without checking whether
        // styles has changed since.
        if (currentRow != newRow)
        {
            styleRow = 0;
            clrRow = 0;
            sizeHeadings = true;

            if (styles.size() > 0)
            {
                currentRow = 0;
                currentStyle = styles.elementAt(0);
                // Each step moves from a heading row to the style's first colour, or to the next
                // colour, or past the last colour to the next style. It stops early at the final
                // row.
                while (currentRow < newRow)
                {
                    if (sizeHeadings)
                    {
                        sizeHeadings = false;
                    }
                    else if (clrRow == currentStyle.clrs.size()-1)
                    {
                        if (styleRow == styles.size()-1)
                        {
                            return;
                        }
                        clrRow = 0;
                        styleRow++;
                        currentStyle = styles.elementAt(styleRow);
                        // Two adjacent styles share a heading only when their size lists hold the
                        // same elements in any order, which is checked with containsAll in both
                        // directions.
                        if ((currentStyle.sizes.containsAll(styles.elementAt(styleRow-1).sizes) == false)
                                || (styles.elementAt(styleRow-1).sizes.containsAll(currentStyle.sizes) == false))
                        {
                            sizeHeadings = true;
                        }
                    }
                    else
                    {
                        clrRow++;
                    }
                    currentRow++;
                }
            }
            else
            {
                currentRow = -1;
            }
        }
    }

    private int getRowNum(int newStyle, int newClr, boolean newSizeHeadings)
    {
        Style currentStyle;

        // Runs the same walk as setRowCnts, but stops at the requested style, colour and heading
        // flag and leaves the cursor there. A target past the end yields the last row.
        if ((styleRow != newStyle)
                || (clrRow != newClr)
                || (sizeHeadings != newSizeHeadings))
        {
            styleRow = 0;
            clrRow = 0;
            sizeHeadings = true;

            if (styles.size() > 0)
            {
                currentRow = 0;
                currentStyle = styles.elementAt(0);
                while ((styleRow < newStyle)
                        || (clrRow < newClr)
                        || (sizeHeadings != newSizeHeadings))
                {
                    if (sizeHeadings)
                    {
                        sizeHeadings = false;
                    }
                    else if (clrRow == currentStyle.clrs.size()-1)
                    {
                        if (styleRow == styles.size()-1)
                        {
                            return currentRow;
                        }
                        clrRow = 0;
                        styleRow++;
                        currentStyle = styles.elementAt(styleRow);
                        if ((currentStyle.sizes.containsAll(styles.elementAt(styleRow-1).sizes) == false)
                                || (styles.elementAt(styleRow-1).sizes.containsAll(currentStyle.sizes) == false))
                        {
                            sizeHeadings = true;
                        }
                    }
                    else
                    {
                        clrRow++;
                    }
                    currentRow++;
                }
                return currentRow;
            }
            else
            {
                currentRow = -1;
            }
        }
        return currentRow;
    }

    public Object getValueAt(int row, int col)
    {
        setRowCnts(row);

        Style style = styles.elementAt(styleRow);
        if (sizeHeadings)
        {
            // On heading rows, descriptive cells are blank and size columns show labels up to the
            // style's size count.
            if (col < this.numDescripCols) return "";
            return ((col - numDescripCols) >= style.sizes.size() ? "" :
                    style.sizes.elementAt(col-numDescripCols));
        }

        Clr clr = style.clrs.elementAt(clrRow);
        switch (col)
        {
        case 0:
            // The style code appears only on the style's first colour row.
            return (clrRow == 0 ? style.code : "");

        case 1:
            return clr.code;

        case 2:
            return (clr.descripChanged == true ? clr.name : style.name + " " + clr.name);

        default:
            if (col == 3 && showPrice)
            {
                // The price shown is that of the first Sku present when scanning size columns in
                // order, or blank if the colour has none.
                for (int i = 0; i < style.sizes.size(); i++)
                {
                    if (clr.getSku(i) != null)
                    {
                        return PosDouble.valueOf(clr.getSku(i).getPrice());
                    }
                }
                return "";
            }
            else
            {
                if (col >= (style.sizes.size() + numDescripCols))
                {
                    return "";
                }
                Sku sku = clr.getSku(col-numDescripCols);
                // "X" marks a size this colour lacks, and a blank cell marks a zero quantity.
                if (sku == null)
                {
                    return "X";
                }
                else if (sku.getQty() == 0d)
                {
                    return "";
                }
                else
                {
                    return new PosDouble(sku.getQty());
                }
            }
        }
    }

    public boolean isCellEditable(int row, int col)
    {
        if (!editable) return false;
        if (col < this.numDescripCols) return false;
        setRowCnts(row);
        // Only size cells on colour rows that hold a Sku are editable. Heading rows, descriptive
        // columns, "X" cells and surplus columns are not.
        if ((sizeHeadings == false) && (col <= styles.elementAt(styleRow).sizes.size() + this.numDescripCols - 1) &&
                (styles.elementAt(styleRow).clrs.elementAt(clrRow).getSku(col-numDescripCols)) != null)
        {
            return true;
        }
        return false;
    }

    public void setValueAt(Object value, int row, int col)
    {
        try
        {
            setRowCnts(row);
            Style style = styles.elementAt(styleRow);
            if (style != null)
            {
                Clr clr = style.clrs.elementAt(clrRow);
                if (clr != null)
                {
                    // Column 2 renames the colour, and other columns set the Sku's quantity from
                    // the value's text, skipping cells without a Sku. Any exception is logged, not
                    // thrown.
                    if (col == 2)
                    {
                        clr.setDecrip((String)value);
                    }
                    else
                    {
                        Sku sku = clr.getSku(col-numDescripCols);
                        if (sku != null)
                        {
                            sku.setQty(PosUtils.doubleValFormatted(value.toString()));
                        }
                    }
                }
                fireTableCellUpdated(row,col);
            }
        }
        catch (Exception e)
        {
            PosUtils.logError(e);
        }
    }

    protected boolean isEditable()
    {
        return editable;
    }

    protected void setEditable(boolean ed)
    {
        editable = ed;
    }

    public void setAllowInvalid(boolean pallowInvalid)
    {
        allowInvalid = pallowInvalid;
    }

    public double getTotQty()
    {
        double totQty = 0;
        for (int i = 0; i < styles.size(); i++)
        {
            totQty += styles.elementAt(i).getTotQty();
        }

        return totQty;
    }
}
