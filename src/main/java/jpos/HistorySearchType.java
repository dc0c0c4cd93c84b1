/*
 * Separates floor-to-door history searches from all other search kinds.
 */
package jpos;

public class HistorySearchType {
	public enum SearchType { FLOOR_TO_DOOR_HISTORY, OTHERS };
}
