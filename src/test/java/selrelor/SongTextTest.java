/*
 * Checks how hymn text in the editor becomes the canvas's note arrays, lyrics, title and page
 * number, and how unreadable lines are reported. It also covers deleting and inserting notes,
 * chord names and lyric splitting. Edits, undo, redo and the display toggles are checked by their
 * effect on the drawn image. Helpers read note fields as strings and hash the canvas pixels to
 * compare drawings.
 */
package selrelor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class SongTextTest extends HymnWindow {
  /**
   * Each note from index from to index to inclusive, as heptatone, octave, duration, extension,
   * bits and space, joined by spaces.
   */
  static List<String> Codes(int voice, int from, int to) {
    List<String> codes = new ArrayList<>();
    for (int i = from; i <= to; i++) {
      Note n = composer.canvas.notes[voice][i];
      codes.add(n.getHeptatone() + " " + n.getOctave() + " " + n.getDuration() + " " + n.getExtension() + " " + n.getBits() + " " + n.getSpace());
    }
    return codes;
  }

  /**
   * Hashes every pixel of the canvas image; equal hashes are taken as the same drawing and
   * different ones as a change.
   */
  static int ImageHash() {
    BufferedImage image = composer.canvas.image;
    return Arrays.hashCode(image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()));
  }

  @Test
  void AHymnTextBecomesTheNotesOfItsVoicesAndVerses() throws Exception {
    Show("5 Test Hymn\n"
            + "1=C 3/4 |: 1 2/ 3/ 5, - |\nV2: 5, 7,/ 1/ 3, - |\nW: 主 a/b 我 要\nW: 神\n"
            + "1=D :| 1' 0 2,.~ 2,/ ||\nV2: 5 0 7,,. 5,,/\nW: 來 去 了");
    // Traced through voice 1: in 1=C, the note 1 is key 60 with duration 8, and 2/ and 3/ halve
    // that to 4; 5, drops to 55; after 1=D, 1' is 62 + 12 = 74.
    assertEquals(Arrays.asList("10 0 0 0 0 0", "11 6 0 0 0 -1", "9 3 4 0 0 -1", "12 0 13 0 0 0", "12 0 0 0 0 -1",
            "1 60 8 0 0 0", "2 62 4 0 0 0", "3 64 4 0 0 0", "5 55 8 0 0 0", "8 0 8 0 1024 0",
            "11 8 0 0 0 -1", "12 0 10 0 0 0", "12 2 0 0 0 -1",
            "1 74 8 0 0 100", "0 0 8 0 0 0", "2 52 8 4 8 0", "2 52 4 0 16 0", "12 0 4 0 0 -1"), Codes(0, 0, 17));
    assertEquals(Arrays.asList("5 55 8 0 0 0", "7 59 4 0 0 0", "1 60 4 0 0 0", "3 52 8 0 0 0", "8 0 8 0 1024 0",
            "11 8 0 0 0 -1", "12 0 10 0 0 0", "12 2 0 0 0 -1",
            "5 69 8 0 0 100", "0 0 8 0 0 0", "7 49 8 4 0 0", "5 45 4 0 0 0"), Codes(1, 5, 16));
    assertEquals(10, composer.canvas.notes[2][5].getHeptatone());
    assertEquals(18, composer.canvas.noteCounts[0]);
    assertArrayEquals(new int[]{13, 18}, JCanvas.pipeBoundaries);
    assertEquals(2, JCanvas.baseVoiceCount);
    // The two W lines join per note with /, so the first note takes 主 from one line and 神 from the
    // other; the rest 0 at index 14 takes no syllable.
    assertEquals(Arrays.asList("主/神", "a\"/b/", "我/", "要/", "來", "", "去", "了"), Arrays.asList(composer.canvas.notes[0][5].getTxt(),
            composer.canvas.notes[0][6].getTxt(), composer.canvas.notes[0][7].getTxt(), composer.canvas.notes[0][8].getTxt(),
            composer.canvas.notes[0][13].getTxt(), composer.canvas.notes[0][14].getTxt(), composer.canvas.notes[0][15].getTxt(),
            composer.canvas.notes[0][16].getTxt()));
    assertEquals(2, composer.canvas.verses);
    assertEquals(2, Composer.lyricLines);
    assertEquals("Test Hymn", composer.canvas.title);
    assertEquals(5, JCanvas.pageNumber);
    assertEquals(192, composer.canvas.notes[0][16].getNoteTimePosition());
  }

  static List<Integer> Heptatones(int voice) {
    List<Integer> heptatones = new ArrayList<>();
    for (int i = 0; i < composer.canvas.noteCounts[voice]; i++) {
      heptatones.add(composer.canvas.notes[voice][i].getHeptatone());
    }
    return heptatones;
  }

  @Test
  void DeleteAndInsertKeepTheNotesAfterThemInOrder() throws Exception {
    Show("1 T\n1 2 3 4 5 6");
    JCanvas canvas = composer.canvas;
    Note[] two = {canvas.notes[0][2], canvas.notes[0][3]};
    // Removes the two notes at index 2 and 3, shifts the rest left and empties the freed slot.
    canvas.delete(0, 2, 2);
    assertEquals(Arrays.asList(10, 1, 4, 5, 6), Heptatones(0));
    assertEquals(null, canvas.notes[0][5]);
    // Only index 4 is left to remove, so the count running past the end removes just that one
    // note.
    canvas.delete(0, 4, 3);
    assertEquals(Arrays.asList(10, 1, 4, 5), Heptatones(0));
    // Puts the two saved notes back at index 2, pushing 4 and 5 along.
    canvas.insert(0, 2, 2, two);
    assertEquals(Arrays.asList(10, 1, 2, 3, 4, 5), Heptatones(0));
  }

  @Test
  void AnUnreadableLineIsNamedAndTheRestShows() throws Exception {
    Show("1 T\n1 2 3\n1 x9 2\nV2: 1 2\n4 5");
    // Lines count from the title line as 1; the unreadable line is dropped whole, and the lines
    // after it still show.
    assertEquals("Line 3: cannot read \"x9\"", composer.statusMessageLabel.getText());
    assertEquals(Arrays.asList("1 60 8 0 0 0", "2 62 8 0 0 0", "3 64 8 0 0 0", "4 65 8 0 0 100", "5 67 8 0 0 0"), Codes(0, 1, 5));
    Show("1 T\n1 2 3\nV2: 1 2\nW: a b c d");
    assertEquals("Line 3: 2 notes where voice 1 has 3", composer.statusMessageLabel.getText());
    // A voice line shorter than voice 1 is not counted, and the W line after it is not applied.
    assertEquals(1, JCanvas.baseVoiceCount);
    assertEquals("", composer.canvas.notes[0][1].getTxt());
    Show("1 T\n1 2 - 0\nW: a b c");
    // The syllables a b c need three notes, but 1 2 - 0 has only two that take a syllable.
    assertEquals("Line 3: more syllables than notes", composer.statusMessageLabel.getText());
    Show("Sanctus Holy\n1");
    // A title line that does not start with a number gives page 0 and keeps its first word as the
    // page label.
    assertEquals(0, JCanvas.pageNumber);
    assertEquals("Sanctus", composer.canvas.pageLabel);
    assertEquals("Holy", composer.canvas.title);
  }

  @Test
  void NotesTakeTheirOctaveDurationMarksAndKey() throws Exception {
    Show("1 T\n1=e 1'' 7,/ 6//. 0/ (3* 3* 3*) 5<43>{_S80$12rit.}");
    assertEquals(Arrays.asList("11 7 0 0 0 -1", "1 91 8 0 0 0", "7 66 4 0 0 0", "6 76 2 1 0 0", "0 0 4 0 0 0",
            "3 71 8 0 288 0", "3 71 8 0 32 0", "3 71 8 0 544 0", "5 74 8 0 0 0"), Codes(0, 1, 9));
    assertEquals("e", composer.canvas.notes[0][1].getTxt());
    assertEquals(13, composer.canvas.notes[0][2].getUY());
    assertEquals("_S80$12rit.", composer.canvas.notes[0][9].getFullTxt());
    // The chord digits in angle brackets are stored as an index into Composer.chordStrings.
    assertEquals("43", Composer.chordStrings.get(composer.canvas.notes[0][9].getChord()));
    Show("1 T\n1=C 1\nV3: 1");
    assertEquals(-5, composer.canvas.notes[0][2].getUY());
    assertEquals(0, composer.canvas.notes[2][2].getUY()); // sounding C3, in the second space of the bass staff
  }

  @Test
  void SlowDownTextsShowOverTheStaff() throws Exception {
    Show("1 T\n1 2 3");
    int plain = ImageHash();
    Show("1 T\n1 2{$0rit.} 3");
    // Each slow-down text variant must alter the image.
    assertNotEquals(plain, ImageHash());
    Show("1 T\n1 2{$12rall.} 3");
    int annotated = ImageHash();
    Show("1 T\n1 2{$12rall._a tempo} 3");
    assertNotEquals(annotated, ImageHash());
  }

  @Test
  void CommandsCarryTheirValueScopeAndChannel() throws Exception {
    Show("1 T\nT=90a S=-5 V2=80z W=5 I3=19 M8 2 M9 3 M13 [1 ]");
    assertEquals(Arrays.asList("13 90 1 0 0 -1", "15 -5 0 0 0 -1", "16 80 2 0 2 -1", "17 5 0 0 0 -1", "18 19 0 0 3 -1",
            "12 8 0 0 0 -1", "2 62 8 0 0 0", "12 9 0 0 0 -1", "3 64 8 0 0 0", "12 13 0 0 0 -1", "12 1 0 0 0 -1", "12 0 20 0 0 -1"),
            Codes(0, 1, 12));
    assertEquals(8, Composer.jumpTarget);
    assertEquals(8, Composer.verseStart);
    Show("1 T\nM8 1");
    assertEquals(1, Composer.jumpTarget);
  }

  @Test
  void ChordNamesComeFromThePitchesBelowTheMelody() throws Exception {
    Show("1 T\n1=C 5<43> 5<34> 4<433> 5<1> 3<4>");
    List<String> names = new ArrayList<>();
    for (int i = 2; i <= 6; i++) {
      names.add(composer.DrawGuitarChord(composer.canvas.notes[0][i]));
    }
    assertEquals(Arrays.asList("C", "Cm", "G7", "", ""), names);
  }

  @Test
  void LyricsSplitIntoVerseRowsWithQuotedCharacters() {
    String text = "a\"/b//c";
    Lyrics lyrics = new Lyrics();
    List<String> words = new ArrayList<>();
    for (int j = 0; j < text.length(); j++) {
      if (lyrics.LyricSplit(j, text)) {
        words.add(lyrics.line + lyrics.word);
        if (lyrics.quote != ' ') {
          j++;
          lyrics.quote = ' ';
        }
        lyrics.word = "";
      }
    }
    assertEquals(Arrays.asList("0a/b", "2c"), words);
  }

  @Test
  void EditsRedrawTheScoreAndUndoRedoFollow() throws Exception {
    Show("1 T\n1 2");
    int before = ImageHash();
    SwingUtilities.invokeAndWait(() -> {
      try {
        composer.songEditor.getDocument().insertString(composer.songEditor.getText().length(), " 3", null);
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    });
    // Typing in the editor redraws at once: the note count rises from 3 to 4 and the image
    // changes.
    assertEquals(4, composer.canvas.noteCounts[0]);
    assertNotEquals(before, ImageHash());
    // Item 1 restores the text, the count and the exact image; item 2 puts the edit back.
    SwingUtilities.invokeAndWait(() -> MenuBarRoutines.menuItems[1].doClick());
    assertEquals("1 T\n1 2", composer.songEditor.getText());
    assertEquals(3, composer.canvas.noteCounts[0]);
    assertEquals(before, ImageHash());
    SwingUtilities.invokeAndWait(() -> MenuBarRoutines.menuItems[2].doClick());
    assertEquals("1 T\n1 2 3", composer.songEditor.getText());
    assertEquals(4, composer.canvas.noteCounts[0]);
  }

  @Test
  void StaffNotationAndMeasureNumbersSwitchOnAndOff() throws Exception {
    Show("1 T\n1 2 | 3 4 | 5");
    for (int item = 7; item <= 8; item++) {
      int numbered = ImageHash();
      int k = item;
      // Items 7 and 8 each toggle a display, and a second click must restore the exact image.
      SwingUtilities.invokeAndWait(() -> MenuBarRoutines.menuItems[k].doClick());
      assertTrue(item == 7 ? Note.staffNotation : JCanvas.showMeasureNumbers);
      assertNotEquals(numbered, ImageHash());
      SwingUtilities.invokeAndWait(() -> MenuBarRoutines.menuItems[k].doClick());
      assertEquals(numbered, ImageHash());
    }
  }
}
