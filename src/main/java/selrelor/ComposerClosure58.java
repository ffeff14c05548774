/*
 * Action listener that passes each action event, untouched, to
 * Composer.ShowRegistersItemActionPerformed; it keeps only the composer given at construction.
 */
package selrelor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ComposerClosure58 implements ActionListener {
	private Composer composer;

	ComposerClosure58(Composer comp) {
		this.composer = comp;
	}

	public void actionPerformed(ActionEvent evt) {
		composer.ShowRegistersItemActionPerformed(evt);
	}
}
