package jpos.custorder;

/**
 * A freight option of the ShippIt despatcher (a shipping_api "option" row): the courier or
 * service name ShippIt knows it by and the delivery window asked for.
 */
public class ShippingOptions {
	private String name;
	private String deliveryWindow;

	public ShippingOptions(String name, String deliveryWindow) {
		// A null name becomes "", so callers can show or compare it; the delivery window may stay
		// null.
		this.name = name == null ? "" : name;
		this.deliveryWindow = deliveryWindow;
	}

	public String getName() {
		return name;
	}

	public String getDeliveryWindow() {
		return deliveryWindow;
	}
}
