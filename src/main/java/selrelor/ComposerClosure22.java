/*
 * Mouse adapter that reacts only to presses: each press event goes to
 * Composer.PlaylistPlayItemMousePressed, and other mouse events fall through to empty defaults.
 */
package selrelor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ComposerClosure22 extends MouseAdapter {
	private Composer composer;

	ComposerClosure22(Composer comp) {
		this.composer = comp;
	}

	@Override
	public void mousePressed(MouseEvent evt) {
		composer.PlaylistPlayItemMousePressed(evt);
	}
}
