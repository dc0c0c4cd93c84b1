/*
 * Maps a customer order to the value shown in one table cell.
 */
package jpos.custorder.outstanding;

@FunctionalInterface
public interface IOrderCellValue {
    public Object getValue(CustomerOrder order);
}
