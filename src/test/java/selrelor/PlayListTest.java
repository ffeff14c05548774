/*
 * Builds a two-hymn play list from a generated database and plays it through the recorder. It
 * checks the order, the speed kept with each entry, the wrap-around of previous and next, and that
 * an entry missing from the database ends the list.
 */
package selrelor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayListTest extends HymnWindow {
  @TempDir
  Path folder;

  @Test
  void TheListPlaysItsHymnsInOrderAndNextPreviousWrapAround() throws Exception {
    File mdb = MakeMdb(folder, 1, "One", "T=600 1 2", 3, "Three", "T=600 5 6");
    SwingUtilities.invokeAndWait(() -> composer.LoadMDB(mdb));
    WaitFor(() -> composer.statusMessageLabel.getText().startsWith("2 hymns loaded"));
    PlayTest.Press(46); // add hymn 1
    SwingUtilities.invokeAndWait(() -> ControlPanel.comboBoxes[3].setSelectedIndex(1));
    PlayTest.Press(10); // ×0.50, kept with hymn 3
    PlayTest.Press(46);
    // Putting the speed back to 1.00 shows that the 0.5 applied later comes from the list entry,
    // not from the current setting.
    PlayTest.Press(13); // ×1.00
    assertEquals(Arrays.asList(1, 3), Arrays.asList(PlayThread.songs[0].gethymnID(), PlayThread.songs[1].gethymnID()));
    assertEquals(0.5f, PlayThread.songs[1].getSpeedRatio());

    PlayTest.Press(49); // play the list
    WaitFor(() -> PlayThread.listIndex == 1 && JCanvas.pageNumber == 3);
    assertEquals(0.5f, PlayThread.speedRatio);
    WaitFor(() -> PlayThread.playStatus == 0 && PlayThread.ready && PlayThread.listMode == 0);
    // Hymn 1 gives 60, 62 and hymn 3 gives 67, 69 in the default key.
    assertEquals(Arrays.asList(60, 62, 67, 69), recorder.Keys(0));
    assertEquals("Three", composer.canvas.title);

    recorder.messages.clear();
    PlayThread.listIndex = 0;
    PlayTest.Press(51); // previous, from the first to the last
    // Gives the press time to start playing, since the idle condition below also holds before
    // playing starts.
    Thread.sleep(500);
    WaitFor(() -> PlayThread.playStatus == 0 && PlayThread.ready && PlayThread.listMode == 0);
    assertEquals(Arrays.asList(67, 69), recorder.Keys(0));

    recorder.messages.clear();
    PlayThread.listIndex = 1;
    PlayTest.Press(50); // next, from the last to the first
    Thread.sleep(500);
    WaitFor(() -> PlayThread.playStatus == 0 && PlayThread.ready && PlayThread.listMode == 0);
    // Next wraps to the first entry, and the list then runs through both hymns.
    assertEquals(Arrays.asList(60, 62, 67, 69), recorder.Keys(0));
  }

  @Test
  void AHymnThatCannotBeLoadedEndsTheList() throws Exception {
    File mdb = MakeMdb(folder, 1, "One", "T=600 1 2");
    SwingUtilities.invokeAndWait(() -> composer.LoadMDB(mdb));
    WaitFor(() -> composer.statusMessageLabel.getText().startsWith("1 hymns loaded"));
    PlayTest.Press(46);
    Show("7 Typed\nT=600 3"); // not in the database
    PlayTest.Press(46);
    PlayTest.Press(49);
    // Hymn 1 plays its two keys; the typed hymn 7 is then not found, and the list stops with hymn
    // 1 still shown.
    WaitFor(() -> recorder.Keys(0).size() == 2);
    WaitFor(() -> PlayThread.playStatus == 0 && PlayThread.ready && PlayThread.listMode == 0);
    assertEquals("One", composer.canvas.title);
    PlayThread.listIndex = 0;
    PlayTest.Press(50); // next: the typed hymn again, which does not start the list
    Thread.sleep(500);
    assertEquals("One", composer.canvas.title);
    assertEquals(0, PlayThread.listMode);
  }
}
