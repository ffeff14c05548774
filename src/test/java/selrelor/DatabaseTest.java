/*
 * Loads hymn databases built on the fly into the shared window and checks the hymn list, the shown
 * score and the lookup by ID. It also checks that a file which is not a database leaves the shown
 * hymn in place.
 */
package selrelor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseTest extends HymnWindow {
  @TempDir
  Path folder;

  @Test
  void LoadsTheHymnsAndShowsTheChosenOne() throws Exception {
    // IDs 1 and 3 leave a gap, so ID 2 can be used below for a lookup that must fail.
    File mdb = MakeMdb(folder, 1, "Holy", "1=C 1 2 3", 3, "Grace", "1=D 5 - 3\nW: a b");
    SwingUtilities.invokeAndWait(() -> composer.LoadMDB(mdb));
    WaitFor(() -> composer.statusMessageLabel.getText().startsWith("2 hymns loaded"));
    assertEquals(2, ControlPanel.comboBoxes[3].getItemCount());
    assertEquals("Holy", composer.canvas.title);
    assertTrue(ControlPanel.comboBoxes[3].isVisible());
    // The editor text is the ID and title line followed by the score.
    assertEquals("1 Holy\n1=C 1 2 3", composer.songEditor.getText());
    assertArrayEquals(new String[]{"3 Grace", "1=D 5 - 3\nW: a b"}, SqlRoutines.LoadHymn(3));
    assertThrows(SQLException.class, () -> SqlRoutines.LoadHymn(2));
    SwingUtilities.invokeAndWait(() -> ControlPanel.comboBoxes[3].setSelectedIndex(1));
    assertEquals("Grace", composer.canvas.title);
    assertEquals(3, JCanvas.pageNumber);
    // Index 2 is the 5 after the key command; in 1=D the test expects key 69 for it.
    assertEquals(69, composer.canvas.notes[0][2].getOctave());
  }

  @Test
  void AFileThatIsNoHymnDatabaseIsNamedAndTheHymnStays() throws Exception {
    Show("7 Kept\n1 2");
    File wrong = Files.writeString(folder.resolve("wrong.mdb"), "not a database").toFile();
    SwingUtilities.invokeAndWait(() -> composer.LoadMDB(wrong));
    WaitFor(() -> composer.statusMessageLabel.getText().startsWith("Not a hymn database: wrong.mdb"));
    assertEquals("Kept", composer.canvas.title);
    assertEquals(7, JCanvas.pageNumber);
  }
}
