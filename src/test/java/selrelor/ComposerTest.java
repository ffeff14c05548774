/*
 * Starts the program through Composer.main and checks the window it opens: the dialog is owned by
 * a visible Composer, the third menu begins with the two shared play items, and playback goes to
 * the system's default MIDI device.
 */
package selrelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.sound.midi.MidiDeviceReceiver;
import javax.sound.midi.MidiSystem;
import javax.swing.JDialog;
import javax.swing.JMenu;

import org.junit.jupiter.api.Test;

class ComposerTest {
  @Test
  void StartOpensTheWindowWithItsMenusAndMidiOutput() throws Exception {
    JDialog before = ControlPanel.dialog;
    Composer.main(new String[0]);
    // Compares with the dialog from before, so a window left by earlier tests does not satisfy the
    // wait.
    HymnWindow.WaitFor(() -> ControlPanel.dialog != before && ControlPanel.dialog.isVisible());
    Composer composer = (Composer) ControlPanel.dialog.getOwner();
    assertTrue(composer.isVisible());
    JMenu play = composer.getJMenuBar().getMenu(2);
    assertEquals(Arrays.asList(MenuBarRoutines.menuItems[3], MenuBarRoutines.menuItems[4]), Arrays.asList(play.getItem(0), play.getItem(1)));
    assertEquals("開始", MenuBarRoutines.menuItems[3].getText());
    assertEquals("前奏", MenuBarRoutines.menuItems[4].getText());
    assertSame(((MidiDeviceReceiver) MidiSystem.getReceiver()).getMidiDevice(), ((MidiDeviceReceiver) PlayThread.receiver).getMidiDevice());
  }
}
