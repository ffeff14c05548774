/*
 * Turns property-change events, matched by name, into status-bar updates on the composer. On
 * "started" it begins the busy animation and shows an indeterminate progress bar, and on "done" it
 * stops and hides them. On "message" it shows the text, with null shown as empty, and restarts the
 * message timer, and on "progress" it shows a determinate bar at the given value. Other property
 * names are ignored.
 */
package selrelor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ComposerClosure6 implements PropertyChangeListener {
	private Composer composer;

	ComposerClosure6(Composer comp) {
		this.composer = comp;
	}

	public void propertyChange(PropertyChangeEvent evt) {
		String propertyName = evt.getPropertyName();
		if ("started".equals(propertyName)) {
			// The frame resets only when the timer is idle, so a second "started" while busy
			// leaves the running animation alone.
			if (!composer.busyIconTimer.isRunning()) {
				composer.statusAnimationLabel.setIcon(composer.busyIcons[0]);
				composer.busyIconIndex = 0;
				composer.busyIconTimer.start();
			}
			composer.progressBar.setVisible(true);
			composer.progressBar.setIndeterminate(true);
		} else if ("done".equals(propertyName)) {
			composer.busyIconTimer.stop();
			composer.statusAnimationLabel.setIcon(composer.idleIcon);
			composer.progressBar.setVisible(false);
			composer.progressBar.setValue(0);
		} else if ("message".equals(propertyName)) {
			String text = (String) (evt.getNewValue());
			composer.statusMessageLabel.setText((text == null) ? "" : text);
			composer.messageTimer.restart();
		} else if ("progress".equals(propertyName)) {
			int value = (Integer) (evt.getNewValue());
			composer.progressBar.setVisible(true);
			composer.progressBar.setIndeterminate(false);
			composer.progressBar.setValue(value);
		}
	}
}
