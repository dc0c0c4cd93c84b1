package jpos.basscom.swing.event;

import java.util.EventListener;

/**
 * Told when a BJDialog is saved (OK) or closed without saving.
 */
public interface BSaveListener extends EventListener {
  /**
   * Called after the dialog is saved with OK; key is passed on as the dialog gives it.
   */
  void actionSave(long key);

  /**
   * Called when the dialog closes without OK, so nothing was saved.
   */
  void actionNoSave(long key);
}
