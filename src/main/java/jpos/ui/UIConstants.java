/*
 * Shared sizes, a default font name and borders for the touch components. The fields are public,
 * static and not final, so any code can change them at run time.
 */
package jpos.ui;

import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;

public class UIConstants {

	public static int TABLE_ROW_HEIGHT = 40;
	public static int TABLE_HEADER_HEIGHT = 40;
	public static int BUTTON_HEIGHT = 40;
	public static int INPUT_HEIGHT = 40;
	public static int MENU_ITEM_HEIGHT= 40;
	public static String DEFAULT_FONT_NAME = "Segoe UI";

	public static Border TABLE_CELL_BORDER = new EmptyBorder(0, 5, 0, 5);
	/**
	 * The 2-pixel line plus 3-pixel inner padding totals the 5-pixel horizontal padding of
	 * TABLE_CELL_BORDER, so cell text does not shift when a cell is selected.
	 */
	public static Border TABLE_SELECTED_CELL_BORDER = new CompoundBorder(new LineBorder(Colours.SELECTED_CELL_BORDER, 2), new EmptyBorder(0, 3, 0,3));

	public static Border INVALID_BORDER = new EtchedBorder(Colours.NOTIFICATION_FAILURE, Colours.RED);
}
