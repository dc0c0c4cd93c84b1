package jpos.weborder;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One transaction of a web order that was split between stores (a "Transaction" of
 * SplitTransactions): the order number, the store it was sent to, its web order
 * transaction id (WstIdx) and its products.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SplitTransaction {
	@XmlElement(name="OrderNumber")
	String orderNumber;
	@XmlElement(name="Store")
	String store;
	/**
	 * A primitive, so a missing WstIdx element leaves it at 0.
	 */
	@XmlElement(name="WstIdx")
	long wstIdx;
	/**
	 * Starts as an empty list, so a transaction without Product elements reads back empty rather
	 * than null; a null passed to setProducts replaces it.
	 */
	@XmlElement(name="Product")
	List<Product> products = new ArrayList<Product>();

	public String getOrderNumber() {
		return orderNumber;
	}
	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}
	public String getStore() {
		return store;
	}
	public void setStore(String store) {
		this.store = store;
	}
	public long getWstIdx() {
		return wstIdx;
	}
	public void setWstIdx(long wstIdx) {
		this.wstIdx = wstIdx;
	}
	public List<Product> getProducts() {
		return products;
	}
	public void setProducts(List<Product> products) {
		this.products = products;
	}
}
