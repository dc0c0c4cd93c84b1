/*
 * Defines every column the outstanding customer order table can show. Each constant carries a
 * numeric id, header text, default width, a resizable flag and a lambda that pulls the cell value
 * from a CustomerOrder. The table model keeps a list of these constants and calls getValue on them
 * to fill cells. getById turns a stored id back into a constant.
 */
package jpos.custorder.outstanding;

import jpos.SP;

public enum CustomerOrderTableColumn implements IOrderCellValue {
    IconTimer(0, SP.getRS("CustOrderTableCol_IconTimer"), 250, true, o -> o.getTimerString()),
    OrderType(1, SP.getRS("CustOrderTableCol_OrderType"), 150, true, o -> o.getOrderTypeString()),
    SLA(2, SP.getRS("CustOrderTableCol_SLA"), 200, true, o -> o.getSLA()),
    Status(3, SP.getRS("CustOrderTableCol_Status"), 150, true, o -> o.getOrderStatusString()),
    /**
     * The Pick column yields an empty string here because the table model supplies each row's pick
     * flag itself.
     */
    Pick(4, SP.getRS("CustOrderTableCol_Pick"), 50, false, o -> ""),
    OrderDate(5, SP.getRS("CustOrderTableCol_OrderDate"), 100, true, o -> o.getOrderDateString()),
    CustOrderNum(6, SP.getRS("CustOrderTableCol_CustOrderNum"), 150, true, o -> o.getCustOrderNum()),
    DocketNum(7, SP.getRS("CustOrderTableCol_DocketNum"), 150, true, o -> o.getDocketNum()),
    TransactionNum(8, SP.getRS("CustOrderTableCol_TransactionNum"), 150, true, o -> o.getTransNum()),
    Carrier(9, SP.getRS("CustOrderTableCol_Carrier"), 200, true, o -> o.getCarrier()),
    ServiceType(10, SP.getRS("CustOrderTableCol_ServiceType"), 200, true, o -> o.getServiceType()),
    Customer(11, SP.getRS("CustOrderTableCol_Customer"), 200, true, o -> o.getCustomer()),
    Phone(12, SP.getRS("CustOrderTableCol_Phone"), 150, true, o -> o.getPhone()),
    Email(13, SP.getRS("CustOrderTableCol_Email"), 200, true, o -> o.getEmail()),
    /**
     * Quantity is turned into text, so a quantity to pack of 3 shows as the string "3".
     */
    Quantity(14, SP.getRS("CustOrderTableCol_Quantity"), 100, true, o -> Long.toString(o.getQtyToPack()));

    private int id;
    private String name;
    private int width;
    private boolean resizable;
    private IOrderCellValue func;

    CustomerOrderTableColumn(int id, String name, int width, boolean resizable, IOrderCellValue func) {
        this.id = id;
        this.name = name;
        this.width = width;
        this.resizable = resizable;
        this.func = func;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public boolean isResizable(){
        return resizable;
    }

    @Override
    public Object getValue(CustomerOrder order) {
        // Each constant delegates to the lambda it was built with, so adding a column only needs a
        // new constant with its own extractor.
        return func.getValue(order);
    }

    /**
     * Scans the constants in declaration order and returns the first with a matching id, or null
     * when none matches, for example 99.
     */
    public static CustomerOrderTableColumn getById(int id) {
        for (CustomerOrderTableColumn col : values()) {
            if (col.getId() == id) {
                return col;
            }
        }
        return null;
    }
}
