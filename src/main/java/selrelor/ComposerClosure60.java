/*
 * Action listener that passes each action event, untouched, to
 * Composer.MeasureNumbersItemActionPerformed; it keeps only the composer given at construction.
 */
package selrelor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ComposerClosure60 implements ActionListener {
	private Composer composer;

	ComposerClosure60(Composer comp) {
		this.composer = comp;
	}

	public void actionPerformed(ActionEvent evt) {
		composer.MeasureNumbersItemActionPerformed(evt);
	}
}
