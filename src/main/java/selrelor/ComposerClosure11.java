/*
 * Action listener that passes each action event, untouched, to Composer.loadMDBActionPerformed; it
 * keeps only the composer given at construction.
 */
package selrelor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ComposerClosure11 implements ActionListener {
	private Composer composer;

	ComposerClosure11(Composer comp) {
		this.composer = comp;
	}

	public void actionPerformed(ActionEvent evt) {
		composer.loadMDBActionPerformed(evt);
	}
}
