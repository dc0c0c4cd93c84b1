/*
 * Shows a heading over a vertically scrolling column of touch buttons, one per substitute product,
 * each labelled with its style code. setProducts rebuilds the buttons and hides the whole panel
 * when the list is null or empty. A button passes its product to the selection handler. The scroll
 * pane width is fixed to BUTTON_WIDTH plus the scrollbar, and horizontal scrolling is turned off.
 */
package jpos;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import jpos.ui.LabelSubHeading;
import jpos.ui.TouchButton;
import jpos.ui.UIConstants;

public class SubstituteProductsPanel extends JPanel {

    /**
     * Fixed pixel width of every product button, also used to size the scroll pane.
     */
    public static final int BUTTON_WIDTH = 200;

    private JPanel subPanel;
    /**
     * Buttons get a listener only if this is non-null when setProducts runs; after that, a click
     * calls whatever handler the field holds at that moment.
     */
    private Consumer<SubstituteProduct> handleSelectedSubstitute;

    /**
     * Colour index and style code of one substitute; only the style code is shown on its button.
     */
    public static class SubstituteProduct {
        private long clrIdx;
        private String styleCode;

        public long getClrIdx() {
            return clrIdx;
        }

        public String getStyleCode() {
            return styleCode;
        }

        public SubstituteProduct(long clrIdx, String styleCode) {
            this.clrIdx = clrIdx;
            this.styleCode = styleCode;
        }
    }

    public SubstituteProductsPanel() {
        // With no products the panel starts hidden until setProducts receives a non-empty list.
        this(null, null);
    }

    public SubstituteProductsPanel(List<SubstituteProduct> substituteProducts, Consumer<SubstituteProduct> handleSelectedSubstitute) {
        super(new GridBagLayout());
        this.handleSelectedSubstitute = handleSelectedSubstitute;
        LabelSubHeading heading = new LabelSubHeading(SP.getRS("Substitute_Products"));
        heading.setHorizontalAlignment(SwingConstants.CENTER);
        // Minimum and preferred width are both forced to the button width plus the vertical
        // scrollbar width, and the height comes from the default minimum.
        final JScrollPane scrollPane = new JScrollPane() {
            @Override
            public Dimension getMinimumSize() {
                Dimension d = super.getMinimumSize();
                Dimension scrollBarSize = super.getVerticalScrollBar().getPreferredSize();
                d.width = BUTTON_WIDTH + scrollBarSize.width;
                return d;
            }

            @Override
            public Dimension getPreferredSize() {
                return this.getMinimumSize();
            }
        };

        // Subtracts the scrollbar width while the bar is visible, so the content plus the bar fits
        // in the scroll pane's fixed width.
        subPanel = new JPanel(new GridBagLayout()) {
            @Override
            public Dimension getPreferredSize() {
                Dimension d = super.getPreferredSize();
                if (scrollPane.getVerticalScrollBar().isVisible()) {
                    Dimension scrollBarSize = scrollPane.getVerticalScrollBar().getPreferredSize();
                    d.width = d.width - scrollBarSize.width;
                }
                return d;
            }
        };

        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // One arrow or wheel step scrolls by exactly one button height.
        scrollPane.getVerticalScrollBar().setUnitIncrement(UIConstants.BUTTON_HEIGHT);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.getViewport().add(subPanel);
        // Heading in grid row 0 stretches horizontally, and the scroll pane in row 1 takes all
        // spare space.
        add(heading, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));
        add(scrollPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
        setProducts(substituteProducts);
    }

    public void setSelectedSubstituteHandler(Consumer<SubstituteProduct> handleSelectedSubstitute) {
        this.handleSelectedSubstitute = handleSelectedSubstitute;
    }

    public void setProducts(List<SubstituteProduct> substituteProducts) {
        // Old buttons are cleared first, so repeated calls replace the list rather than append to
        // it.
        subPanel.removeAll();
        boolean shouldBeVisible = false;

        if (substituteProducts != null && substituteProducts.size() > 0) {

            shouldBeVisible = true;
            for (int i = 0; i < substituteProducts.size(); i++) {
                TouchButton productButton = new TouchButton("") {
                    @Override
                    public int getButtonWidth() {
                        return BUTTON_WIDTH;
                    }

                    @Override
                    public int getButtonHeight() {
                        return UIConstants.BUTTON_HEIGHT;
                    }
                };
                productButton.setText(substituteProducts.get(i).getStyleCode());

                if (handleSelectedSubstitute != null) {
                    // Copied to a final local so each listener keeps its own product and not the
                    // loop's later value.
                    final SubstituteProduct substitute = substituteProducts.get(i);
                    productButton.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            handleSelectedSubstitute.accept(substitute);
                        }
                    });
                }

                // Buttons start at grid row 1 with 10-pixel side and bottom gaps and keep their
                // own size.
                subPanel.add(productButton, new GridBagConstraints(0, i + 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 10, 10, 10), 0, 0));
            }
            // An empty label after the last button has weight 1 in both directions and soaks up
            // spare space, which keeps the buttons packed at the top.
            subPanel.add(new JLabel(), new GridBagConstraints(0, substituteProducts.size() + 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            
        }
        setVisible(shouldBeVisible);
    }

}
