/*
 * Action listener that passes each action event, untouched, to
 * Composer.PracticePlayItemActionPerformed; it keeps only the composer given at construction.
 */
package selrelor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ComposerClosure17 implements ActionListener {
	private Composer composer;

	ComposerClosure17(Composer comp) {
		this.composer = comp;
	}

	public void actionPerformed(ActionEvent evt) {
		composer.PracticePlayItemActionPerformed(evt);
	}
}
