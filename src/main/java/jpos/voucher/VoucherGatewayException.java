/*
 * Exception for voucher gateway failures that carries a Type, which callers read through getType.
 * Its messages are translation keys handed to TranslatedException.
 */
package jpos.voucher;

import jpos.TranslatedException;

public class VoucherGatewayException extends TranslatedException
{
	private Type type;
	
	public enum Type
	{
		UNSPECIFIED("Error"),
		INVALID_NUMBER("voucher_gateway_invalid_number"),
		INSUFFICIENT_FUNDS("voucher_gateway_insufficient_funds"),
		INVALID_PIN("voucher_gateway_invalid_pin");
		
		private String messageKey;
		
		private Type(String messageKey) { this.messageKey = messageKey; }
	}
	
	public VoucherGatewayException(String key, Object... args)
	{
		super(key, args);
		// Key-based errors have no specific category, so they report UNSPECIFIED.
		this.type = Type.UNSPECIFIED;
	}
	
	public VoucherGatewayException(Type type)
	{
		super(type.messageKey);
		this.type = type;
	}
	
	public Type getType() { return type; }
}
