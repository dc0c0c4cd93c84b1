/*
 * Loads one style with its colours and SKUs from the STYLE, CLR, SKU and DEFAULT_BARCODE tables,
 * and offers lookups and totals over them. The loading constructors build a WHERE fragment chosen
 * by the type code and pass it to addSkus, then find the requested SKU to set its quantity.
 * addSkus creates Clr objects in query order and hands each row's Sku to its Clr, and the lookups
 * walk clrs in that order.
 */
package jpos;

import java.sql.SQLException;
import java.util.Vector;

public class Style {
	/**
	 * Type codes that pick how much is loaded: the whole style, one colour, or a single SKU.
	 */
	static final int STYLE = 1;
	static final int CLR = 2;
	static final int SKU = 3;

	long idx;
	String code;
	String name;
	int stkFlag=1;
	double taxPer = 0.0;
	double disc = 0.0;
	Vector<Clr> clrs = new Vector<Clr>();
	Vector<String> sizes = new Vector<String>(30);
	Vector<PosDouble> sizeSeqs = new Vector<PosDouble>(30);

	StoreParams sParams;

	public Style(StoreParams psParams)
	{
		sParams = psParams;
	}

	public Style(long skuidx, double qty, int type, StoreParams psParams)
	{
		sParams = psParams;
		String where = "";
		if (type == STYLE)
			where = "S.STYLEIDX = (SELECT CLR.STYLEIDX FROM CLR, SKU WHERE CLR.CLRIDX = SKU.CLRIDX AND SKU.SKUIDX="+skuidx+")";
		else if (type == CLR)
			where = "C.CLRIDX = (SELECT SKU.CLRIDX FROM SKU WHERE SKU.SKUIDX="+skuidx+")";
		else if (type == SKU)
			where = "K.SKUIDX="+skuidx;
		addSkus(where);
		// The SKU is found again after loading; if the query returned no rows it is null and no
		// quantity is set.
		Sku sku = getSku(skuidx);
		if (sku != null)
		{
			sku.setQty(qty);
			sku.setQty(1, qty);
		}
	}

	public Style(String barcode, double qty, int type, StoreParams psParams)
	{
		sParams = psParams;
		String where = "";
		if (type == STYLE)
			where = "S.STYLEIDX = (SELECT C.STYLEIDX FROM CLR C, SKU K, BARCODE B WHERE C.CLRIDX = K.CLRIDX AND K.SKUIDX = B.SKUIDX AND B.CODE="+PosUtils.StringToSqlString(barcode)+")";
		else if (type == CLR)
			where = "C.CLRIDX = (SELECT K.CLRIDX FROM SKU K, BARCODE B WHERE K.SKUIDX = B.SKUIDX AND B.CODE = "+PosUtils.StringToSqlString(barcode)+")";
		else if (type == SKU)
			where = "K.SKUIDX = (SELECT B.SKUIDX FROM BARCODE B WHERE B.CODE = "+PosUtils.StringToSqlString(barcode)+")";
		addSkus(where);
		// Here the SKU is located by barcode through Clr.getSku(String), not by index.
		Sku sku = getSku(barcode);
		if (sku != null)
			sku.setQty(qty);
	}

	private void addSkus(String where) {

    	Clr clr=null;
        try (SqlQuery sql = new SqlQuery(sParams.conn, "SELECT S.STYLEIDX, COALESCE(S.STYLECODE, ''), COALESCE(S.NAME, ''), C.CLRIDX,  " +
                "COALESCE(C.CLRCODE, ''), K.SKUIDX, COALESCE(K.SIZEVAL, ''), K.PRICE, COALESCE(C.CLRNAME, ''),  S.TAXPER, " +
                "COALESCE(DB.CODE, ''), S.STKFLAG, K.SIZESEQ, S.EXT_TAXRATE FROM STYLE S, CLR C, SKU K, DEFAULT_BARCODE DB WHERE " +
                "" + where + " AND DB.SKUIDX = K.SKUIDX AND K.CLRIDX=C.CLRIDX AND C.STYLEIDX=S.STYLEIDX " +
                        "ORDER BY C.CLRCODE, K.SIZESEQ"))  {

			// Rows are ordered by colour code and then size sequence, so a colour's rows arrive
			// together, and a new Clr is only made when the colour index differs from the last one
			// added.
			while (sql.next())
			{
				// Style-level fields come from the first row only; the join repeats them on every
				// row.
				if (sql.getRow() == 1) {
					idx = sql.getLong(1);
					code = sql.getString(2);
					name = sql.getString(3);
					taxPer = sql.getDouble(10);
					stkFlag = sql.getInt(12);
					clr = new Clr(this, sql.getLong(4), sql.getString(5), sql.getString(9));
					clrs.add(clr);
				} else {
					if (clrs.elementAt(clrs.size() - 1).idx != sql.getLong(4)) {
						clr = new Clr(this, sql.getLong(4), sql.getString(5), sql.getString(9));
						clrs.add(clr);
					}
				}
				
				Sku sku = new Sku(clr, sql.getLong(6), sql.getString(11), 0, sql.getDouble(13));
				String sizeVal = sql.getString(7);
				// A SQL NULL size sequence replaces the size label with the localised "Each" text.
				if (sql.getString(13) == null) {
					sizeVal = StoreParams.res.getString("Each");
				}
				clr.addSku(sku, sizeVal);
			}
		} catch (SQLException e) {
			PosUtils.logError(e);
		}
	}

	public boolean hasEAN(String EAN)
	{
		for (int i=0; i<clrs.size(); i++)
			if (clrs.elementAt(i).getSku(EAN) != null)
				return true;
		return false;
	}

	public Sku getSku(String EAN)
	{
		for (int i=0; i<clrs.size(); i++)
		{
			Sku sku = clrs.elementAt(i).getSku(EAN);
			if (sku != null)
				return sku;
		}
		return null;
	}

	public Sku getSku(long skuidx)
	{
		for (int i=0; i<clrs.size(); i++)
		{
			Sku sku = clrs.elementAt(i).getSku(skuidx);
			if (sku != null)
				return sku;
		}
		return null;
	}

	public double getTotQty()
	{
		double totQty = 0;
		for (int i=0; i<clrs.size(); i++)
			totQty += clrs.elementAt(i).getTotQty();
		return totQty;
	}

	/**
	 * Inserts before the first colour whose code sorts higher, which keeps clrs ordered by code;
	 * adding B to A, C gives A, B, C. Equal codes go after the existing ones. The colour is then
	 * pointed back at this style.
	 */
	public void addClr(Clr clr)
	{
		int i;

		for (i=0; i<clrs.size(); i++)
			if (clrs.elementAt(i).code.compareTo(clr.code) > 0)
			{
				clrs.add(i, clr);
				break;
			}
		if (i == clrs.size())
			clrs.add(clr);
		clr.style = this;
	}

}
