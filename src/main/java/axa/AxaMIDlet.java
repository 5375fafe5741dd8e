/*
 * Supplies a new Level as the scene DCEMIDlet's run method handles.
 */
package axa;

import core.DCEMIDlet;

import unnamed.Level;
import unnamed.Listener;

final public class AxaMIDlet extends DCEMIDlet {
	public final Listener createScene() {
		return new Level();
	}
}
