package jpos.searchfields;

import java.awt.event.KeyEvent;

import jpos.SP;
import jpos.ui.TouchTextField;

/**
 * Barcode search field. 
 */
public class BarcodeSearchField extends HintTextField
{
	// Can be used as a standalone component or as an embedded component using SearchPanel.
	public BarcodeSearchField(TouchTextField.FontSize fontSize)
	{
		super("", fontSize);
		init();
	}
	
	/**
	 * Shows styles, not barcodes: the where clause keeps only styles with an active SKU that has a
	 * non-null barcode, and it always ends with the default-SKU exclusion.
	 */
	private void init()
	{
		setMaximumCharacters(50);
		// We cache on Styles, not barcodes. Setup stuff accordingly!
		setCache(SP.sParams.cacher, 221L, "", "", "exists (select 1 from sku k, clr c where c.styleidx = s.styleidx and k.clridx = c.clridx and k.\"ACTIVE\" = 1 AND EXISTS (SELECT 1 FROM BARCODE B WHERE B.SKUIDX = K.SKUIDX AND B.CODE IS NOT NULL)) " + SP.sParams.sExcludeDefSkusWhere);
		setSearchKey(KeyEvent.VK_F12);
		setHint(SP.getRS("Search_F12"));
		setFieldWidth(200);
	}

} // class BarcodeSearchField
