/*
 * Plays typed hymns through the menu items and checks the keys, channels, programs and timing the
 * recorder logs. It covers repeats, transpose, speed ratio, speed codes in the note text, the
 * channel and instrument menus, the intro, pause and continue, endless play and beat-by-beat
 * practice play.
 */
package selrelor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.sound.midi.ShortMessage;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class PlayTest extends HymnWindow {
  /**
   * Sends a left-button press straight to the item on the event thread, reaching its mouse
   * handling without opening the menu.
   */
  static void Press(int item) throws Exception {
    JMenuItem source = MenuBarRoutines.menuItems[item];
    SwingUtilities.invokeAndWait(() -> source.dispatchEvent(new MouseEvent(source, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
  }

  @Test
  void PlaysTheVoicesInTimeWithTheRepeatTaken() throws Exception {
    Show("1 T\n1=C T=600 |: 1 2 :| 3\nV2: 5, 7, 1");
    Press(3);
    WaitFor(() -> PlayThread.playStatus == 0 && PlayThread.ready);
    // The repeat plays 1 2 twice, 60 62 60 62, and then 3 is 64; in voice 2 the comma lowers 5 and
    // 7 an octave to 55 and 59.
    assertEquals(Arrays.asList(60, 62, 60, 62, 64), recorder.Keys(0));
    assertEquals(Arrays.asList(55, 59, 55, 59, 60), recorder.Keys(1));
    assertEquals(recorder.Keys(0), recorder.Keys(4));
    assertEquals("開始", MenuBarRoutines.menuItems[3].getText());
  }

  @Test
  void TransposeAndTheLowerVoicesOctaveMoveTheKeys() throws Exception {
    Show("1 T\nT=600 1 3\nV3: 1 1");
    Press(22); // 升 2
    PlayToEnd();
    // Raised by 2, the notes 1 and 3 in C move from 60 and 64 to 62 and 66; voice 3 plays 1 an
    // octave lower, 48 + 2 = 50.
    assertEquals(Arrays.asList(62, 66), recorder.Keys(0));
    assertEquals(Arrays.asList(50, 50), recorder.Keys(2));
    Press(24); // the lower voices an octave up
    recorder.messages.clear();
    PlayToEnd();
    Press(24);
    // With the option on, voice 3 moves from 50 to 50 + 12 = 62.
    assertEquals(Arrays.asList(62, 62), recorder.Keys(2));
  }

  @Test
  void TheSpeedRatioScalesTheGapsBetweenNotes() throws Exception {
    Show("1 T\nT=300 1 1 1 1 1 1 1 1 1");
    PlayToEnd();
    List<int[]> normal = recorder.Sent(ShortMessage.NOTE_ON, 0);
    recorder.messages.clear();
    Press(10); // ×0.50
    assertEquals("0.50", ControlPanel.labels[1].getText());
    PlayToEnd();
    List<int[]> slow = recorder.Sent(ShortMessage.NOTE_ON, 0);
    // Nine notes give eight gaps from the first to the ninth; at ×0.50 these should take about
    // twice as long, with room for timer jitter.
    double ratio = (slow.get(8)[3] - slow.get(0)[3]) / (double) (normal.get(8)[3] - normal.get(0)[3]);
    assertTrue(ratio > 1.7 && ratio < 2.3, "ratio " + ratio);
  }

  /**
   * Time in ms across three gaps, from note from to note from + 3.
   */
  static int Gap(List<int[]> played, int from) {
    return played.get(from + 3)[3] - played.get(from)[3];
  }

  @Test
  void FirstVerseSpeedCodesInTheNoteTextKeepTheirNumber() throws Exception {
    Show("1 T\nT=300 1 1 1 1{_SA1200} 1 1 1{_S} 1");
    PlayToEnd();
    List<int[]> played = recorder.Sent(ShortMessage.NOTE_ON, 0);
    assertEquals(8, played.size());
    // Notes 0 to 3 come before the code on the fourth note and notes 4 to 7 after it, so the
    // second span must be under half of the first.
    assertTrue(Gap(played, 4) * 2 < Gap(played, 0), Gap(played, 4) + " ms after _SA1200, " + Gap(played, 0) + " before");
    recorder.messages.clear();
    Show("1 T\nT=300 1 1 1 1{_SUA90} 1 1 1 1");
    PlayToEnd();
    played = recorder.Sent(ShortMessage.NOTE_ON, 0);
    assertTrue(Gap(played, 4) * 2 < Gap(played, 0), Gap(played, 4) + " ms after _SUA90, " + Gap(played, 0) + " before");
  }

  @Test
  void ChannelsAndInstrumentsFollowTheMenusAndTheScore() throws Exception {
    Show("1 T\nT=600 1 2 I2=40 3\nV2: 1 2 3");
    Press(33); // channel 2 off
    Press(27); // 風琴
    PlayToEnd();
    assertEquals(Arrays.asList(60, 62, 64), recorder.Keys(0));
    // Channel numbers in the messages count from 0, so the menu's channel 2 is channel 1 here.
    assertEquals(Arrays.asList(), recorder.Keys(1));
    assertEquals(19, recorder.Sent(ShortMessage.PROGRAM_CHANGE, 0).get(0)[2]);
    List<int[]> second = recorder.Sent(ShortMessage.PROGRAM_CHANGE, 1);
    // The score's I2=40 must be the last program change on channel 1, after whatever the menu
    // sent.
    assertEquals(40, second.get(second.size() - 1)[2]);
    Press(41); // channel 5 alone
    recorder.messages.clear();
    PlayToEnd();
    assertEquals(Arrays.asList(), recorder.Keys(0));
    assertEquals(Arrays.asList(60, 62, 64), recorder.Keys(4));
  }

  @Test
  void TheIntroPlaysTheLastLineThenTheHymn() throws Exception {
    Show("1 T\nT=600 1 2\n3 4");
    Press(4);
    WaitFor(() -> PlayThread.playStatus == 0 && PlayThread.ready);
    // The last line, 3 4 (64, 65), comes first, then the whole hymn.
    assertEquals(Arrays.asList(64, 65, 60, 62, 64, 65), recorder.Keys(0));
  }

  @Test
  void PauseHoldsThePlayingAndContinueGoesOn() throws Exception {
    Show("1 T\nT=300 1 2 3 4 5 6");
    Press(3);
    WaitFor(() -> recorder.Keys(0).size() >= 2);
    Press(4);
    assertEquals(1, PlayThread.playStatus);
    // The first sleep lets anything already due go out before the count is taken; no key may
    // follow in the next 400 ms.
    Thread.sleep(300);
    int held = recorder.Keys(0).size();
    Thread.sleep(400);
    assertEquals(held, recorder.Keys(0).size());
    assertEquals("繼續", MenuBarRoutines.menuItems[4].getText());
    Press(4);
    WaitFor(() -> PlayThread.playStatus == 0 && PlayThread.ready);
    assertEquals(Arrays.asList(60, 62, 64, 65, 67, 69), recorder.Keys(0));
  }

  @Test
  void EndlessPlayRepeatsUntilStopped() throws Exception {
    Show("1 T\nT=600 1 2");
    SwingUtilities.invokeAndWait(() -> MenuBarRoutines.menuItems[5].doClick());
    WaitFor(() -> recorder.Keys(0).size() >= 6);
    Press(3);
    WaitFor(() -> PlayThread.playStatus == 0 && PlayThread.ready);
    assertEquals(Arrays.asList(60, 62, 60, 62, 60, 62), recorder.Keys(0).subList(0, 6));
  }

  @Test
  void PracticePlayWaitsForEachBeatAndShowsTheRegisters() throws Exception {
    Show("1 T\nT=600 1 2");
    SwingUtilities.invokeAndWait(() -> {
      MenuBarRoutines.menuItems[9].doClick();
      MenuBarRoutines.menuItems[6].doClick();
    });
    try {
      for (int beat = 1; beat <= 2; beat++) {
        Thread.sleep(300);
        assertEquals(beat - 1, recorder.Keys(0).size());
        SwingUtilities.invokeAndWait(() -> composer.canvas.dispatchEvent(
                new KeyEvent(composer.canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' ')));
        int played = beat;
        WaitFor(() -> recorder.Keys(0).size() == played);
      }
      WaitFor(() -> PlayThread.playStatus == 0 && PlayThread.ready);
      assertTrue(composer.registerArea.getText().contains("verse:1"));
    } finally {
      // Clicks item 9 again to switch the mode off, because the window and its settings carry over
      // to later tests.
      SwingUtilities.invokeAndWait(() -> MenuBarRoutines.menuItems[9].doClick());
    }
  }
}
