/*
 * Backs the Swing table of outstanding customer orders. It holds the full order list, the rows
 * currently shown after a text search, and the ordered column types. Each shown row pairs an order
 * with a pick checkbox flag. Pick cells read and write that flag, the IconTimer cell wraps its
 * text in an OrderTypeString for the renderer, and other cells come from the column's getValue.
 * Adding or removing orders rebuilds the rows from the full list, which clears the search and
 * every pick flag. Ticked rows feed the print lists.
 */
package jpos.custorder.outstanding;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import jpos.StringUtils;

public class CustomerOrderTableModel extends AbstractTableModel {
    List<CustomerOrder> orders = new ArrayList<CustomerOrder>();
    /**
     * Rows as displayed; each pair's flag is the Pick checkbox, so a tick lasts only while its row
     * stays in this list.
     */
    List<OrderPickPair> visibleOrders = new ArrayList<OrderPickPair>();
    List<CustomerOrderTableColumn> columns = new ArrayList<CustomerOrderTableColumn>();

    /**
     * Normalized text of the last search, compared by filter to decide whether it can narrow the
     * current rows instead of rescanning all orders.
     */
    String previousFilter = "";

    @Override
    public int getRowCount() {
        return visibleOrders.size();
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public Class<?> getColumnClass(int col) {
        if (getColumnType(col) == CustomerOrderTableColumn.Pick) {
            return Boolean.class;
        } else {
            if (getColumnType(col) == CustomerOrderTableColumn.IconTimer) {
                return OrderTypeString.class;
            }
            return Object.class;
        }
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        if (getColumnType(col) == CustomerOrderTableColumn.Pick) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Object getValueAt(int row, int col) {
        // Rows or columns out of range give an empty string instead of throwing.
        if (row >= visibleOrders.size() || row < 0) {
           return "";
        }
        CustomerOrderTableColumn column = getColumnType(col);
        if (column == null) {
            return "";
        }
        if (column == CustomerOrderTableColumn.Pick) {
            return visibleOrders.get(row).getValue();
        }

        CustomerOrder order = visibleOrders.get(row).getKey();
        if (order != null) {
            if (column == CustomerOrderTableColumn.IconTimer) {
                // The timer text is wrapped with the order's type and urgency so the renderer can
                // pick an icon and colour.
                return new OrderTypeString(order.getOrderType(), column.getValue(order).toString(), order.getUrgency());
            } else {
                return column.getValue(order);
            }
        }
        return "";
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        // Only a Boolean written to an in-range Pick cell changes anything; any other write is
        // dropped.
        if ((getColumnType(col) != CustomerOrderTableColumn.Pick) || (row < 0) || (row >= visibleOrders.size()) || !(value instanceof Boolean)) {
            return;
        }

        visibleOrders.get(row).setValue((Boolean) value);
        fireTableCellUpdated(row, col);
    }

    @Override
    public String getColumnName(int col) {
        CustomerOrderTableColumn column = getColumnType(col);
        return (column != null) ? column.getName() : "";
    }

    public CustomerOrderTableColumn getColumnType(int col) {
        return ((col < columns.size()) && col >= 0) ? columns.get(col) : null;
    }

    public void addOrder(CustomerOrder order) {
        orders.add(order);
        resetFilter();
    }

    public void removeOrder(CustomerOrder order) {
        orders.remove(order);
        visibleOrders.remove(order);
        resetFilter();
    }

    public void addOrders(List<CustomerOrder> orders, boolean overwrite) {
        if (overwrite) {
            this.orders = new ArrayList<CustomerOrder>(orders);
        } else {
            this.orders.addAll(orders);
        }
        resetFilter();
    }

    public void addColumn(CustomerOrderTableColumn column) {
        // Pick is kept as the last column: once it is last, new columns go just before it and a
        // second Pick is ignored, so adding OrderDate to [Status, Pick] gives [Status, OrderDate,
        // Pick].
        boolean pickExists = !columns.isEmpty() && (columns.get(columns.size()-1) == CustomerOrderTableColumn.Pick);

        if (!pickExists) {
            columns.add(column);
        } else {
            if (column == CustomerOrderTableColumn.Pick) {
                return;
            }
            columns.add(columns.size() - 1, column);
        }
        fireTableStructureChanged();
    }

    public CustomerOrder getOrder(int row) {
        if (row >= visibleOrders.size() || row < 0) {
            return null;
        }
        return visibleOrders.get(row).getKey();
    }

    public int getOrderRow(CustomerOrder order) {
        for (int i=0;i<visibleOrders.size();++i) {
            // Matches by identity rather than equals, and gives -1 when the order is not among the
            // shown rows.
            if (visibleOrders.get(i).getKey() == order) {
                return i;
            }
        }
        return -1;
    }

    public List<String> getOrderDocketsToPrint() {
        List<CustomerOrder> orders = getOrdersToPrint();

        List<String> dockets = new ArrayList<String>();
        for (CustomerOrder order : orders) {
            String docket = order.getDocketNum();
            // A leading "D" is stripped and empty results are skipped, so "D1234" gives "1234"
            // while "D" alone is left out.
            if (docket.startsWith("D")) {
                docket = docket.substring(1);
            }
            if (docket.length() > 0) {
                dockets.add(docket);
            }
        }
        return dockets;
    }

    public List<CustomerOrder> getOrdersToPrint() {
        List<CustomerOrder> orders = new ArrayList<CustomerOrder>();
        for (OrderPickPair orderPick : visibleOrders) {
            CustomerOrder order = orderPick.getKey();
            if ((order != null) && orderPick.getValue()) {
                orders.add(order);
            }
        }
        return orders;
    }

    public boolean isPrintColumnVisible() {
        return columns.indexOf(CustomerOrderTableColumn.Pick) > -1;
    }

    private void resetFilter() {
        previousFilter = "";
        visibleOrders.clear();
        for (CustomerOrder order : orders) {
            visibleOrders.add(new OrderPickPair(order));
        }
        fireTableDataChanged();
    }

    public void filter(String searchString) {
        // Input is trimmed and upper-cased first, so "  smith " and "SMITH" count as the same
        // search.
        searchString = StringUtils.nullToEmpty(searchString).trim().toUpperCase();
        if (searchString.isEmpty()) {
            resetFilter();
        } else {
            // When the new text contains the previous search, the current rows are narrowed rather
            // than rebuilt. With "SMITH" before and "SMITH 04" now, only rows matching the last
            // word "04" are kept. With "J SMITH", which contains but does not start with "SMITH",
            // rows are narrowed by the whole text. Any other change rescans all orders.
            if (!previousFilter.isEmpty() && searchString.contains(previousFilter)) {
                if (searchString.startsWith(previousFilter)) {
                    String[] words = searchString.split("\\s+");
                    if (words.length > 0) {
                        applyFilter(words[words.length - 1], true);
                    }
                } else {
                    applyFilter(searchString, true);
                }
            } else {
                applyFilter(searchString, false);
            }
        }
        previousFilter = searchString;
    }

    private void applyFilter(String searchString, boolean onExistingFilter) {
        if (onExistingFilter) {
            // Narrowing removes rows in place, so surviving rows keep their pick flags; the rescan
            // branch creates fresh pairs with every flag cleared.
            Iterator<OrderPickPair> iterator = visibleOrders.iterator();
            while (iterator.hasNext()) {
                OrderPickPair orderPick = iterator.next();
                if (!orderPick.getKey().search(searchString)) {
                    iterator.remove();
                }
            }
        } else {
            visibleOrders.clear();
            for (CustomerOrder order : orders) {
                if (order.search(searchString)) {
                    visibleOrders.add(new OrderPickPair(order));
                }
            }
        }
        fireTableDataChanged();
    }

    private static class OrderPickPair implements Map.Entry<CustomerOrder, Boolean> {
        CustomerOrder order;
        boolean pick;

        @Override
        public CustomerOrder getKey() {
            return order;
        }

        @Override
        public Boolean getValue() {
            return pick;
        }

        @Override
        public Boolean setValue(Boolean value) {
            // Returns whether the flag changed, not the old value.
            if (pick == value) {
                return false;
            }
            pick = value;
            return true;
        }

        public OrderPickPair(CustomerOrder order){
            this.order = order;
            pick = false;
        }
    }
}
