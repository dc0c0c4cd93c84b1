package jpos.basscom.swing.event;

import java.util.EventListener;

/**
 * Told when a search is asked for on a BJTextField (F12 / double click, with or without shift).
 */
public interface BSearchListener extends EventListener {
  void actionSearch();

  /**
   * Called instead of actionSearch when shift is held.
   */
  void actionShiftSearch();
}
