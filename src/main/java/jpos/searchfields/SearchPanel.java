/*
 * Lays out a given search text field with a SearchButton to its right in a one-row GridBagLayout.
 * Property-change listeners make the button follow the field's enabled and visible states. The
 * panel only arranges and links the two components; searching itself belongs to the field and the
 * button.
 */
package jpos.searchfields;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import jpos.basscom.swing.BJTextField;

public class SearchPanel extends JPanel {
    private BJTextField searchField = null;
    private SearchButton searchButton;
    private SearchButton.SearchIcon searchIcon;

    public SearchPanel(BJTextField searchField) {
        // Defaults the button icon to SearchIcon.SEARCH.
        this(searchField, SearchButton.SearchIcon.SEARCH);
    }

    public SearchPanel(BJTextField searchField, SearchButton.SearchIcon searchIcon) {
        this.searchField = searchField;
        this.searchIcon = searchIcon;
        init();
    }
    private void init()	{
        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);

        setBorder(new EmptyBorder(0, 0, 0, 0));

        this.searchButton = new SearchButton("", searchField, searchIcon);
        // Only changes fired after this registration reach the button, so the button mirrors each
        // later setEnabled or setVisible call on the field.
        searchField.addPropertyChangeListener("enabled", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                SearchPanel.this.searchButton.setEnabled((Boolean) e.getNewValue());

            }
        });

        searchField.addPropertyChangeListener("visible", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                SearchPanel.this.searchButton.setVisible((Boolean) e.getNewValue());
            }
        });

        // The field goes in column 0 and the button in column 1, with zero weights and no fill, so
        // neither component is stretched beyond its preferred size.
        add(searchField, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        add(searchButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }
}
