/*
 * Contract for a despatch back end: it supplies titles, books despatches, prints and reprints
 * labels, gives a booking summary, reports credentials and switches between manual and automatic
 * mode, all driven by DespatchInfo.
 */
package jpos.custorder;

public interface IDespatcher {
  String getDespatcherTitle();

  String getSwitchModeButtonText();

  /**
   * The boolean reports whether the booking succeeded.
   */
  boolean requestDespatch(DespatchInfo despatchInfo);

  String getPrintError();

  boolean printLabels(DespatchInfo despatchInfo);

  boolean reprintLabels(DespatchInfo despatchInfo);

  String getBookingSummary(DespatchInfo despatchInfo);

  boolean hasCredentials();

  boolean showBookingSummary();

  boolean allowManualOverride();

  void setManualMode(boolean manualMode);

  boolean isManualMode();

  boolean canDoDynamicCarrierAllocation();

}
