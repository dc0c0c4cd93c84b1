/*
 * Extends ETran with the Openpay state of one payment or refund: the customer journey, the latest
 * order and plan status, and the cart sent with the order. The customer-id dialog sets the
 * journey, the original-reference dialog sets the original STAN, and the waiting dialog reads the
 * status. setCart turns sale lines into CartItems priced in whole cents.
 */
package jpos.pay.openpay;

import bass.eftpos.ETran;

import java.util.Vector;

import jpos.SP;
import jpos.StyleLine;
import jpos.pay.openpay.Openpay.OrderStatus;
import jpos.pay.openpay.Openpay.PlanStatus;

public class OpenpayTran extends ETran
{
	public class OpenpayStatus
	{
		public OrderStatus OrderStatus;
	    public PlanStatus PlanStatus;
	    
		public OpenpayStatus(OrderStatus OrderStatus, PlanStatus PlanStatus)
	    {
	    	this.OrderStatus = OrderStatus;
	        this.PlanStatus = PlanStatus;
	    }
	}
	
  	private CustomerJourney customerJourney;
  	private OpenpayStatus openpayStatus;
	private String salesRepName;
    private Vector<CartItem> cart;
    
    public OpenpayTran(boolean refund, double amount) throws Exception 
	{
		// The currency is the store currency code in upper case; the other ETran arguments are
		// empty strings or zero.
		super("", refund, amount, 0.0, SP.sParams.storeCurrency.getCode().toUpperCase(), "");
	}

	public String toString() 
	{
		return "Openpay Tran\nRefund: " + getRefund() + "\nAmount: " + getAmount() + "\nOpenpay Order Id: " + getStan();
	}

	public String getSalesRepName() 
	{
		return salesRepName;
	}

	public void setSalesRepName(String salesRepName) 
	{
		this.salesRepName = salesRepName;
	}

	public CustomerJourney getCustomerJourney() 
	{
		return customerJourney;
	}

	public void setCustomerJourney(String SalesRep, String CustomerId) 
	{
		// Always replaces the journey with the origin "PosApp" and no Online part.
		customerJourney = new CustomerJourney("PosApp", null, SalesRep, CustomerId);
	}
	
	public OpenpayStatus getOpenpayStatus()
	{
		return openpayStatus;
	}
	
	public void setOpenpayStatus(OrderStatus OrderStatus, PlanStatus PlanStatus)
	{
		openpayStatus = new OpenpayStatus(OrderStatus, PlanStatus);
	}

	/**
	 * setCustomerJourney must run first, since customerJourney is null until then.
	 */
	public void setCustomerId(String customerId) 
	{
		customerJourney.PosApp.CustomerId = customerId;
	}

	/**
	 * Rebuilds the cart from scratch and skips lines whose quantity is zero or negative.
	 */
	public void setCart(Vector<StyleLine> styleLine)
	{
		cart = new Vector<CartItem>();
		
		for(int i = 0; i < styleLine.size(); i++)
		{
			StyleLine line = styleLine.elementAt(i);
			
			if(line.getQty() > 0)
			{
				int itemRetailUnitPrice;  //individual item price, including ext tax & discs.
				// For example, a price of 10.00, a line discount of 2.00, a quantity of 2 and 10%
				// extended tax give (10 - 1) * 1.1 = 9.90 per unit, which is 990 cents.
				if (SP.sParams.bUsingExtendedTax)
					itemRetailUnitPrice = (int) Math.round(SP.sParams.rnd((line.getPrice() - (line.getDisc() / line.getQty())) * (1 + line.getExtTaxPer()/100)) * 100);
				else
					itemRetailUnitPrice = (int) Math.round(SP.sParams.rnd(line.getPrice() - (line.getDisc() / line.getQty())) * 100);
				
				// The line total is unit cents times quantity, cut toward zero by the int cast.
				// For example, 990 * 2 = 1980, and 333 * 0.5 = 166.5 becomes 166.
				int itemRetailCharge = (int)(itemRetailUnitPrice * line.getQty()); //net cost of item
				cart.add(new CartItem(line.getSkuDescription(), line.getSkuCode(), itemRetailUnitPrice, line.getQty(), itemRetailCharge));
			}
		}
	}
    
	public Vector<CartItem> getCart()
	{
		return cart;
	}
}
