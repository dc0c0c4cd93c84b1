package jpos.searchfields;

import java.text.MessageFormat;

import javax.swing.SwingUtilities;

import jpos.SP;
import jpos.StoreParams;
import jpos.basscom.swing.BJTextField;

public class ClrSearchField extends BJTextField
{
	/**
	 * Colours with at least one active SKU that has a barcode. search() adds its style filter to
	 * this constant and not to the current where, so repeated searches never stack filters.
	 */
	private final String BASE_WHERE = "exists (select 1 from sku k where k.clridx = c.clridx and k.\"ACTIVE\" = 1 AND EXISTS (SELECT 1 FROM BARCODE B WHERE B.SKUIDX = K.SKUIDX AND B.CODE IS NOT NULL))";
	
	public ClrSearchField()
	{
		setCache(SP.sParams.cacher, 242L, "", "", BASE_WHERE);
	}
	
	public void search(final long styleidx, final String styleCode)
	{
		// Post this to the event queue so that it runs after any current processing.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// Clears the previous pick before the where clause is narrowed to the new style.
				clear();
				
				// Restrict the search to the colours of the given style
				setWhere(BASE_WHERE + " AND C.STYLEIDX = " + styleidx);
				Object[] objs = {styleCode};
				doSearch(MessageFormat.format(StoreParams.res.getString("_style_"), objs));
			}
		});
	}

} // class ClrSearchField
