/*
 * Sets Tab order by a fixed list of components, skipping any that are disabled or hidden and
 * wrapping at both ends. The list is the caller's own vector, not a copy, so later changes to it
 * change the order. The focusCycleRoot argument is ignored. A component that is not in the list
 * gets null as its neighbour.
 */
package jpos;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.Vector;

public class PosFocusTraversalPolicy extends FocusTraversalPolicy {
	Vector<Component> components = null;

	public PosFocusTraversalPolicy(Vector<Component> vector) {
		components = vector;
	}

	public Component getDefaultComponent(Container focusCycleRoot) {
		if (components.size() > 0) {
			return getFirstComponent(focusCycleRoot);
		} else {
			return null;
		}
	}

	/**
	 * Returns the first usable entry, or null when the list is empty or none of its entries is
	 * usable.
	 */
	public Component getFirstComponent(Container focusCycleRoot) {
		if (components.size() > 0) {
			for (Component component : components) {
				if (component.isEnabled() && component.isVisible()) {
					return component;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	public Component getLastComponent(Container focusCycleRoot) {
		if (components.size() > 0) {
			for (int i = components.size() - 1; i >= 0; i--) {
				if (components.elementAt(i).isEnabled()
						&& components.elementAt(i).isVisible())

					return components.elementAt(i);
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Skips unusable entries by recursing on the next one. From the last entry it wraps to
	 * getFirstComponent. For example, with [OK, Cancel] the component after Cancel is OK.
	 */
	public Component getComponentAfter(Container focusCycleRoot,
			Component aComponent) {
		for (int i = 0; i < components.size(); i++) {
			if (aComponent == components.elementAt(i)) {
				if (i == components.size() - 1) {
					return getFirstComponent(focusCycleRoot);
				} else {
					if (components.elementAt(i + 1).isEnabled()
							&& components.elementAt(i + 1).isVisible()) {
						return components.elementAt(i + 1);
					} else {
						return getComponentAfter(focusCycleRoot,
								components.elementAt(i + 1));
					}
				}
			}

		}
		return null;
	}

	/**
	 * Mirrors getComponentAfter, walking backwards and wrapping from the first entry to
	 * getLastComponent.
	 */
	public Component getComponentBefore(Container focusCycleRoot,
			Component aComponent) {
		for (int i = 0; i < components.size(); i++) {
			if (aComponent == components.elementAt(i)) {
				if (i == 0) {
					return getLastComponent(focusCycleRoot);
				} else {
					if (components.elementAt(i - 1).isEnabled()
							&& components.elementAt(i - 1).isVisible()) {
						return components.elementAt(i - 1);
					} else {
						return getComponentBefore(focusCycleRoot,
								components.elementAt(i - 1));
					}
				}
			}

		}
		return null;
	}
}
