/*
 * Redo action, named by the text passed to the constructor, that redoes the latest undone edit in
 * the composer's shared undo manager when one can be redone, silently ignoring a
 * CannotRedoException.
 */
package selrelor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.undo.CannotRedoException;

class ComposerClosure3 extends AbstractAction {
	private Composer composer;

	ComposerClosure3(final Composer comp, String text) {
		super(text);
		this.composer = comp;
	}

	public void actionPerformed(ActionEvent e) {
		try {
			if (composer.undoManager.canRedo()) {
				composer.undoManager.redo();
			}
		} catch (CannotRedoException ex) {
			// Nothing to redo; ignore.
		}
	}
}
