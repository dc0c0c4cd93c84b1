/*
 * Shows a ClrSizeTableModel grid of styles, colour rows and size columns, and hands item lookups
 * and additions to the model. Construction reads style note types, builds the model from the
 * owning frame's frameType, and sets column widths, formats, header renderers and the quantity
 * editor. A failure during that setup is logged rather than thrown. add_EAN accepts scanner input
 * with an optional ",qty" suffix, and hideUnusedCoulmns narrows the fixed block of size columns to
 * fit the style with the most sizes.
 */
package jpos;

import java.awt.Color;
import java.util.Vector;

import javax.swing.DefaultCellEditor;

import jpos.ui.Colours;

public class ClrSizeTable extends PosTable
{
    ClrSizeTableModel model;
    DefaultCellEditor discEd;
    DefaultCellEditor sizeEd;
    PosFrame frParent;
    Vector<NoteType> styleNoteTypes = new Vector<NoteType>();

    public ClrSizeTable(PosFrame pFrame, boolean showPrice)
    {
        super(pFrame, null);
        frParent = (PosFrame)this.getParentWindow();
        try
        {
            jbInit(showPrice);
        }
        catch (Exception e)
        {
            PosUtils.logError(e);
        }
    }

    public ClrSizeTable(PosDialog pDlg, boolean showPrice)
    {
        super(pDlg, null);
        // From a dialog, the owning frame comes from the dialog's frParent, because the model is
        // built from that frame's frameType.
        frParent = ((PosDialog)this.getParentWindow()).frParent;
        try
        {
            jbInit(showPrice);
        }
        catch (Exception e)
        {
            PosUtils.logError(e);
        }
    }

    private void jbInit(boolean showPrice)  throws Exception
    {
        NoteType.readNoteTypes(styleNoteTypes, 99L, 0L, sParams);
        model = new ClrSizeTableModel(frParent.frameType, showPrice, sParams);
        setModel(model);
        // Zero is JTable's auto-resize-off mode, so the minimum and maximum widths set below are
        // kept rather than stretched to fit.
        setAutoResizeMode(0);

        columnModel.getColumn(0).setMinWidth(60);
        columnModel.getColumn(1).setMinWidth(60);
        columnModel.getColumn(2).setMinWidth(180);
        if (showPrice)
        {
            renderer.setColumnFormat(3, sParams.currFormat, 4);
        }
        // Columns from numDescripCols onward are size columns holding quantities.
        for (int i = model.numDescripCols; i < getColumnCount(); i++)
        {
            columnModel.getColumn(i).setMinWidth(15);
            columnModel.getColumn(i).setMaxWidth(100);
            renderer.setColumnFormat(i, StoreParams.qtyFormat, 0);
        }

        getTableHeader().getColumnModel().getColumn(0).setHeaderRenderer(headerLeftRen);
        getTableHeader().getColumnModel().getColumn(1).setHeaderRenderer(headerLeftRen);
        getTableHeader().getColumnModel().getColumn(2).setHeaderRenderer(headerLeftRen);
        if (showPrice)
        {
            getTableHeader().getColumnModel().getColumn(3).setHeaderRenderer(headerRightRen);
        }
        setDefaultEditor(Object.class, qtyEd);
    }

    public int add_EAN(String EAN, boolean consolidateOnly)
    {
        double qty = 1;

        // Input such as "EAN,2" adds two, and text without a comma adds one. A suffix that parses
        // to zero returns -1 without touching the model.
        if (EAN.indexOf(",") != -1)
        {
            qty = PosUtils.doubleValFormatted(EAN.substring(EAN.indexOf(",") + 1));
            EAN = EAN.substring(0, EAN.indexOf(","));
        }

        if (qty == 0) return -1;
        // The model returns the affected row, -1 when nothing was added, or -2 when the model is
        // not editable.
        int linenum = model.add_EAN(EAN, qty, consolidateOnly);
        return linenum;
    }

    public boolean isEditable()
    {
        return model.isEditable();
    }

    public int add_sku(long sku, double qty, boolean oldLine)
    {
        int linenum = model.add_sku(sku, qty, oldLine);
        return linenum;
    }

    public Sku getSku(long skuidx)
    {
        return model.getSku(skuidx);
    }

    public void setPopulateMethod(int type)
    {
        model.setPopulateMethod(type);
    }

    public double getQty()
    {
        return model.getTotQty();
    }

    public double getQty(int row)
    {
        return model.getQty(row);
    }

    public Object getItemAt(int row)
    {
        return model.getItemAt(row);
    }

    @Override
    public Color getDisplayForegroundAt(Object value, int row, int column)
    {
        // Ignores row and reads the model's sizeHeadings flag, which reflects whichever row the
        // model last positioned its cursor on.
        if (model.sizeHeadings)
        {
            return Colours.BLUE;
        }
        else
        {
            return renderer.defaultColour;
        }
    }

    public void hideUnusedCoulmns()
    {
        int largest = 0;
        for (int i = 0; i < model.styles.size(); i++)
        {
            if ((model.styles.elementAt(i)).sizes.size() > largest)
            {
                largest = (model.styles.elementAt(i)).sizes.size();
            }
        }

        // With 3 descriptive columns and at most 5 sizes in any style, columns 3 to 7 stay 15 to
        // 100 pixels wide and columns 8 onward collapse to zero width.
        for (int i = model.numDescripCols; i < getColumnCount(); i++)
        {
            if (i + 1 > (model.numDescripCols + largest))
            {
                columnModel.getColumn(i).setMinWidth(0);
                columnModel.getColumn(i).setMaxWidth(0);
            }
            else
            {
                columnModel.getColumn(i).setMinWidth(15);
                columnModel.getColumn(i).setMaxWidth(100);
            }
        }
    }
}
