/*
 * Declares the read-only view of a stored voucher that adapters hand to dialogs: its number, issue
 * state, amounts, dates, stores, posting flag and currency. Subclasses fill these values through
 * the loadDetails hook, which may throw. The expiry date is the only value with a setter.
 */
package jpos.voucher;

import java.sql.Date;
import java.sql.Timestamp;

public abstract class BaseVoucher {

	public abstract String getNumber();

	public abstract boolean isIssued();

	public abstract long getGvcnidx();

	public abstract Date getExpiryDate();

	public abstract void setExpiryDate(Date date);

	public abstract double getOriginalAmount();

	public abstract double getUsedAmount();

	public abstract double getAvailableAmount();

	public abstract Timestamp getIssuedDate();

	public abstract Timestamp getLastUsedDate();

	public abstract String getIssuedStore();

	public abstract String getLastUsedStore();

	public abstract boolean isPosted();

	protected abstract void loadDetails() throws Exception;

	public abstract String getCurrencyIdx();

	public abstract String getCurrencyCode();
}
