/*
 * Advances the status animation by one frame per action event, storing the new frame index back on
 * the composer.
 */
package selrelor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ComposerClosure5 implements ActionListener {
	private Composer composer;

	ComposerClosure5(Composer comp) {
		this.composer = comp;
	}

	public void actionPerformed(ActionEvent e) {
		// Advance the busy animation to its next frame.
		composer.busyIconIndex = (composer.busyIconIndex + 1) % composer.busyIcons.length;
		// The index wraps by modulo, so with four icons successive ticks from 0 give 1, 2, 3, 0.
		composer.statusAnimationLabel.setIcon(composer.busyIcons[composer.busyIconIndex]);
	}
}
