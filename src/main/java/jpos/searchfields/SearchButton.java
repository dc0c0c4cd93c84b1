/*
 * Touch button placed beside a search field; pressing it starts that field's search. It takes the
 * field's border and shows a search or calendar icon.
 */
package jpos.searchfields;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import jpos.SP;
import jpos.basscom.swing.BJTextField;
import jpos.ui.TouchButton;

public class SearchButton extends TouchButton
{
	public enum SearchIcon
	{
		SEARCH,
		CALENDAR
	}
	
	private BJTextField searchField;
	
	public SearchButton(String msg, final BJTextField searchField, SearchIcon searchIcon)
	{
		super(msg);
		this.searchField = searchField;
		
		if (searchIcon == SearchIcon.SEARCH)
			setIcon(new ImageIcon(SP.sParams.imagepath + "search.png"));
		else if (searchIcon == SearchIcon.CALENDAR)
			setIcon(new ImageIcon(SP.sParams.imagepath + "calendar.png"));
		
		setMargin(new Insets(-2, -2, -2, -2));
		setBorder(this.searchField.getBorder());
		
		addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The search is posted to the event queue so it runs after the click's own
				// processing.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						searchField.search();
					}
				});
			}
		});
	}

	@Override
	public int getButtonWidth()
	{
		// The width also uses the field's minimum height, which makes the button square.
		// searchField is still null while the TouchButton constructor runs, so a call made during
		// that time returns 0.
		if (searchField != null)
			return searchField.getMinimumSize().height;
		
		return 0;
	}
	
	@Override
	public int getButtonHeight()
	{
		if (searchField != null)
			return searchField.getMinimumSize().height;
		
		return 0;
	}
}
