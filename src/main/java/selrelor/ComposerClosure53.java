/*
 * Mouse adapter that reacts only to presses: each press event goes to
 * Composer.PitchMenuItemMousePressed, and other mouse events fall through to empty defaults.
 */
package selrelor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ComposerClosure53 extends MouseAdapter {
	private Composer composer;

	ComposerClosure53(Composer comp) {
		this.composer = comp;
	}

	@Override
	public void mousePressed(MouseEvent evt) {
		composer.PitchMenuItemMousePressed(evt);
	}
}
