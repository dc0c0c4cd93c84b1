/*
 * A despatcher with no carrier behind it: it always reports manual mode and credentials present,
 * declines every booking and print request, and offers no summary, override or dynamic carrier
 * allocation.
 */
package jpos.custorder;

import jpos.SP;

public class ManualDespatch implements IDespatcher {
  @Override
  public String getDespatcherTitle() {
    return SP.getRS("Manual_Despatch");
  }

  @Override
  public String getSwitchModeButtonText() {
    return "";
  }

  @Override
  public boolean requestDespatch(DespatchInfo despatchInfo) {
    return false;
  }

  @Override
  public String getPrintError() {
    // Returns null rather than an empty string, so callers must handle null.
    return null;
  }

  @Override
  public boolean printLabels(DespatchInfo despatchInfo) {
    return false;
  }

  @Override
  public boolean reprintLabels(DespatchInfo despatchInfo) {
    return false;
  }

  @Override
  public String getBookingSummary(DespatchInfo despatchInfo) {
    return null;
  }

  @Override
  public boolean hasCredentials() {
    return true;
  }

  @Override
  public boolean showBookingSummary() {
    return false;
  }

  @Override
  public boolean allowManualOverride() {
    return false;
  }

  /**
   * The argument is ignored; isManualMode stays true.
   */
  @Override
  public void setManualMode(boolean manualMode) {

  }

  @Override
  public boolean isManualMode() {
    // Always manual, whatever setManualMode was given.
    return true;
  }

  @Override
  public boolean canDoDynamicCarrierAllocation() {
    return false;
  }
}
