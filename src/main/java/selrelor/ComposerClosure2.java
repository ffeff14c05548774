/*
 * Undo action, named by the text passed to the constructor, that undoes the latest edit in the
 * composer's shared undo manager when one can be undone, silently ignoring a CannotUndoException.
 */
package selrelor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.undo.CannotUndoException;

class ComposerClosure2 extends AbstractAction {
	private Composer composer;

	ComposerClosure2(final Composer comp, String text) {
		super(text);
		this.composer = comp;
	}

	public void actionPerformed(ActionEvent e) {
		try {
			if (composer.undoManager.canUndo()) {
				composer.undoManager.undo();
			}
		} catch (CannotUndoException ex) {
			// Nothing to undo; ignore.
		}
	}
}
