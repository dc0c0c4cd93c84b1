/*
 * Status values for a web order line, bound to XML by constant name.
 */
package jpos.weborder;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum WebOrderStatus {
	Pending,
	Error,
	Imported,
	ImportedWithWarning,
	Reassigning,
	Complete,
	Exchange,
	Cancelled,
	ImportedOnHold,
	ReturnMerged,
	ReturnReceived

}
