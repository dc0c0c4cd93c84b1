/*
 * Combo box of countries that can also be selected by string: the first entry whose name or code
 * matches, ignoring case, is chosen, and an unmatched string changes nothing.
 */
package jpos.person;

import java.util.Vector;

import jpos.PosComboBox;

public class CountryComboBox extends PosComboBox<Country>
{
	Vector<Country> values;
	
	public CountryComboBox(Vector<Country> values)
	{
		super(values);
		this.values = values;
	}

	public void setSelectedItem(Object anObject)
	{
		if(anObject instanceof String) {
			for (Country country : values)
				if(country.equals(anObject) || country.getCode().equalsIgnoreCase((String) anObject)) {
					super.setSelectedItem(country);
					return;
				}
		} else {
			super.setSelectedItem(anObject);
		}
	}
}
