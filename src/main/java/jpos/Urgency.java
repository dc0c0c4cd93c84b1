/*
 * Five urgency levels, declared from NONE up to OVERDUE.
 */
package jpos;

public enum Urgency {
	NONE,
	NORMAL,
	ALERT,
	CRITICAL,
	OVERDUE
}
