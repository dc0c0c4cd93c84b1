/*
 * Loads every row of POS_DOCKET_TEXT once, when the object is built, and keeps only the rows whose
 * DOCKET_TEXT_RCIDX matches one of the DocketTextType ids. It then hands back the stored text for
 * a given type. The load runs in the constructor, so getString works as soon as construction
 * returns.
 */
package ReceiptPrinter;

import java.sql.Connection;
import java.util.Vector;

import jpos.PosUtils;
import jpos.SqlQuery;

public class Comments
{
    private Vector<DocketText> texts = new Vector<DocketText>();
    
    /**
     * Each constant carries the numeric id stored in DOCKET_TEXT_RCIDX, and getDocketTextType maps
     * a database id back to its constant.
     */
    public enum DocketTextType
    {
        DOCKET_HDR(522),
        DOCKET_FTR(523),
        SALE_LEGAL(524),
        CREDIT_LEGAL(525),
        CREDIT_TERMS(520),
        LAYBY_TERMS(521),
        LAYBY_LEGAL(526),
        TRANSFER(527),
        STK_TAKE(613), 
        RESERVATION(615),
        SPECIAL_ORDER_TERMS(640),
        SPECIAL_ORDER_LEGAL(641),
        CUST_ORDER_LEGAL(717),
        CUST_ORDER_TERMS(718),
        FLOOR_TO_DOOR_LEGAL(778),
        FLOOR_TO_DOOR_TERMS(779),
        PROMO_VOUCHER_FOOTER(785), 
        VOUCHER_GATEWAY_LOAD_FOOTER(798), 
        QR_CODE_PERSON_SIGNUP(807),
        VOUCHER_GATEWAY_DIGITAL_FOOTER(860),
        VOUCHER_GATEWAY_DIGITAL_REFUND(861);
         
        private long docketTextId;
        
        private DocketTextType(final long docketTextId)
        {
            this.docketTextId = docketTextId;
        }

        public long getId()
        {
            return docketTextId;
        }
        
        /**
         * This is a linear scan over values(). For example, 522 gives DOCKET_HDR, while an id with
         * no constant gives null, which loadComments uses to skip that row.
         */
        public static DocketTextType getDocketTextType(long docketTextId) throws Exception
        {
            for(DocketTextType d : values())
            {
                if(d.getId() == docketTextId)
                    return d;
            }
            return null;
        }
    }
    
    private class DocketText
    {
        DocketTextType docketTextType;
        String text;
        
        public DocketText(DocketTextType docketTextType, String text)
        {
            this.docketTextType = docketTextType;
            this.text = text;
        }
    }
    
    public Comments(Connection conn)
    {
        loadComments(conn);
    }
    
    private void loadComments(Connection conn)
    {
        // Clearing first means that a repeated load replaces the stored texts rather than adding
        // to them.
        texts.clear();
        
        // Try-with-resources closes the query. Any exception is logged, and the rows added before
        // the failure stay in the list.
        try (SqlQuery sql = new SqlQuery(conn, "SELECT T.DOCKET_TEXT_RCIDX, T.TEXT FROM POS_DOCKET_TEXT T ");)
        {
            while(sql.next())
            {
                DocketTextType docketTextType = DocketTextType.getDocketTextType(sql.getLong(1));
                if(docketTextType != null)
                    texts.add(new DocketText(docketTextType, sql.getString(2)));
            }
        } 
        catch (Exception e)
        {
            PosUtils.logError(e);
        }
    }
    
    /**
     * Returns the text of the first matching entry in load order, so if two rows share an id, the
     * earlier one wins. A type with no row, or a failed load, gives an empty string.
     */
    public String getString(DocketTextType docketTextType)
    {
        for(int i = 0;i<texts.size();i++)
        {
            if(texts.elementAt(i).docketTextType == docketTextType)
                return texts.elementAt(i).text;
        }
        return "";
    }
}
