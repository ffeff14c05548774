/*
 * Action listener that passes each action event, untouched, to
 * Composer.EndlessPlayItemActionPerformed; it keeps only the composer given at construction.
 */
package selrelor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ComposerClosure16 implements ActionListener {
	private Composer composer;

	ComposerClosure16(Composer comp) {
		this.composer = comp;
	}

	public void actionPerformed(ActionEvent evt) {
		composer.EndlessPlayItemActionPerformed(evt);
	}
}
