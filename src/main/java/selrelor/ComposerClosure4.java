/*
 * Action listener that clears the composer's status message label, replacing its text with an
 * empty string on each action event.
 */
package selrelor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ComposerClosure4 implements ActionListener {
	private Composer composer;

	ComposerClosure4(Composer comp) {
		this.composer = comp;
	}

	public void actionPerformed(ActionEvent evt) {
		composer.statusMessageLabel.setText("");
	}
}
