package jpos.basscom.swing.event;

import java.util.EventListener;

/**
 * Told when a changed value of a field has been validated.
 */
public interface BValidateListener extends EventListener {
  /**
   * Called only once a changed value has passed validation, not on every edit.
   */
  void actionValidate();
}
