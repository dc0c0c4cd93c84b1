/*
 * A plain holder for one order line's product details: quantity, title, price, SKU, tariff code
 * and country of origin, plus either free stock or weight. The two longer constructors both
 * delegate to the six-argument one, so whichever of weight and freeStock is not passed stays at 0.
 * All members are protected, so only this package and subclasses can build or read it. Only the
 * quantity can be changed after construction.
 */
package jpos.custorder;

public class Product {
	private double quantity;
	private String title;
	private double price;
	private String sku;
	private String tariffCode;
	private String dangerousGoodCode;
	private String dangerousGoodText;
	private String originCountryCode;
	private double weight;
	private double freeStock;
	
	protected Product(double quantity, String title, double price, String sku, String tariffCode
			, String originCountryCode){
		this.quantity = quantity;
		this.title = title;
		this.price = price;
		this.sku = sku;
		this.tariffCode = tariffCode;
		this.originCountryCode = originCountryCode;
	}
	
	protected Product(double quantity, String title, double price, String sku, String tariffCode
			, String originCountryCode, double freeStock){
		this(quantity, title, price, sku, tariffCode, originCountryCode);
		this.freeStock = freeStock;
	}

	/**
	 * This constructor differs from the free-stock one only by parameter order: the double comes
	 * before the origin string. Mixing them up sets the wrong field.
	 */
	protected Product(double quantity, String title, double price, String sku, String tariffCode
			, double weight, String originCountryCode){
		this(quantity, title, price, sku, tariffCode, originCountryCode);
		this.weight = weight;
	}

	protected double getQuantity() {
		return quantity;
	}
	protected void setQuantity(double quantity) {
		this.quantity = quantity;
	}
	protected double getPrice() {
		return price;
	}
	protected String getTitle() {
		return title;
	}

	protected String getSku() {
		return sku;
	}
	protected String getTariffCode() {
		return tariffCode;
	}
	
	protected String getOriginCountryCode() {
		return originCountryCode;
	}

	protected double getFreeStock() {
		return freeStock;
	}

	protected double getWeight() {
		return weight;
	}

}
