/*
 * Listener told a picking list's index, urgency and its new order count.
 */
package jpos;

public interface IOrderCountListener {
	public void orderCountChanged(int pickingListIndex, Urgency pickingListUrgency, int orderCount);
}
