/*
 * A focus order taken from the supplied vector instead of the on-screen layout: next and previous
 * follow vector order, skip components that are disabled or invisible, and wrap from one end to
 * the other. The vector is kept by reference, so later changes to it change the order, and a
 * component not in it gets null as its neighbour.
 */
package jpos.basscom.swing;

import java.awt.Component;
import java.awt.Container;
import java.util.Vector;

public class FocusTraversalPolicy extends java.awt.FocusTraversalPolicy {
  Vector<Component> vector = null;

  public FocusTraversalPolicy(Vector<Component> vector) {
    this.vector = vector;
  }

  public Component getDefaultComponent(Container focusCycleRoot) {
    if (vector.size() > 0) {
      return getFirstComponent(focusCycleRoot);
    } else {
      return null;
    }
  }

  public Component getFirstComponent(Container focusCycleRoot) {
    if (vector.size() > 0) {
      for (int i=0; i<vector.size(); i++) {
        if (vector.elementAt(i).isEnabled() && vector.elementAt(i).isVisible()) {
          return vector.elementAt(i);
        }
      }

      return null;
    } else {
      return null;
    }
  }

  public Component getLastComponent(Container focusCycleRoot) {
    if (vector.size() > 0) {
      for (int i=vector.size()-1; i>=0; i--) {
        if (vector.elementAt(i).isEnabled() && vector.elementAt(i).isVisible()) {
          return vector.elementAt(i);
        }
      }

      return null;
    } else {
      return null;
    }
  }

  /**
   * Skipping works by recursing from the skipped entry. For example, with [a, b, c] and b
   * disabled, after a the method recurses on b and returns c, while after c it wraps to the first
   * enabled entry.
   */
  public Component getComponentAfter(Container focusCycleRoot, Component aComponent) {
    for (int i=0; i<vector.size(); i++) {
      if (aComponent == vector.elementAt(i)) {
        if (i == vector.size()-1) {
          return getFirstComponent(focusCycleRoot);
        } else {
          if (vector.elementAt(i+1).isEnabled() && vector.elementAt(i+1).isVisible()) {
            return vector.elementAt(i+1);
          } else {
            // recursive call until a enabled and visible component is found
            return getComponentAfter(focusCycleRoot, vector.elementAt(i+1));
          }
        }
      }
    }

    return null;
  }

  /**
   * This mirrors getComponentAfter: it walks backwards and wraps from the first entry to the last
   * enabled one.
   */
  public Component getComponentBefore(Container focusCycleRoot, Component aComponent) {
    for (int i=0; i<vector.size(); i++) {
      if (aComponent == vector.elementAt(i)) {
        if (i == 0) {
          return getLastComponent(focusCycleRoot);
        } else {
          if (vector.elementAt(i-1).isEnabled() && vector.elementAt(i-1).isVisible()) {
            return vector.elementAt(i-1);
          } else {
            // recursive call until a enabled and visible component is found
            return getComponentBefore(focusCycleRoot, vector.elementAt(i-1));
          }
        }
      }
    }

    return null;
  }
}
