/*
 * Listens for undoable edits and adds each reported edit to the composer's undo manager, the same
 * manager the undo and redo actions use.
 */
package selrelor;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

class ComposerClosure implements UndoableEditListener {
	private Composer composer;

	ComposerClosure(Composer comp) {
		this.composer = comp;
	}

	public void undoableEditHappened(UndoableEditEvent e) {
		// Remember the edit.
		composer.undoManager.addEdit(e.getEdit());
	}
}
