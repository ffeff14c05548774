/*
 * Base for tests that drive the one shared program window. Before each test it starts the window
 * if needed, waits for playback to be idle, resets the static play and control settings and routes
 * MIDI output to a per-test Recorder. Helpers build an Access hymn file, put text in the song
 * editor, play to the end and poll for a condition.
 */
package selrelor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;

// The program's window, started once through Composer.main, and a receiver that records what is played.
abstract class HymnWindow {
  static Composer composer;
  Recorder recorder = new Recorder();

  @BeforeEach
  void StartAndReset() throws Exception {
    // Starts the program only once; later tests reuse the window already open.
    if (ControlPanel.dialog == null) {
      Composer.main(new String[0]);
    }
    WaitFor(() -> ControlPanel.dialog != null && ControlPanel.dialog.isVisible());
    composer = (Composer) ControlPanel.dialog.getOwner();
    // Waits for any earlier play to finish before the receiver and settings it reads are replaced.
    WaitFor(() -> PlayThread.playStatus == 0 && PlayThread.ready);
    PlayThread.receiver = recorder;
    PlayThread.transpose = 0;
    PlayThread.speedRatio = 1;
    PlayThread.songs = new Song[0];
    // Swing state is set on the event thread: combo boxes 0 and 2 go back to index 0, and each of
    // the five channels is relabelled with 0 and enabled.
    SwingUtilities.invokeAndWait(() -> {
      ControlPanel.comboBoxes[2].setSelectedIndex(0);
      ControlPanel.comboBoxes[0].setSelectedIndex(0);
      composer.statusMessageLabel.setText("");
      for (int c = 0; c < 5; c++) {
        ControlPanel.LabelChSetText(c, 0);
        PlayThread.channelEnabled[c] = true;
      }
    });
  }

  // An Access file with the table Hymns; rows: ID, title, score, ...
  static File MakeMdb(Path folder, Object... rows) throws Exception {
    File file = folder.resolve("hymns.mdb").toFile();
    // UCanAccess creates a new Access 2003 file at this path; the connection is closed before the
    // file is returned.
    try (Connection c = DriverManager.getConnection("jdbc:ucanaccess://" + file + ";newDatabaseVersion=V2003")) {
      c.createStatement().execute("CREATE TABLE Hymns (ID INTEGER, Title TEXT(100), Score MEMO)");
      // Rows come as flat triples of Integer, String, String; a length that is not a multiple of
      // three, or another type, throws.
      for (int i = 0; i < rows.length; i += 3) {
        PreparedStatement ps = c.prepareStatement("INSERT INTO Hymns (ID, Title, Score) VALUES (?, ?, ?)");
        ps.setInt(1, (Integer) rows[i]);
        ps.setString(2, (String) rows[i + 1]);
        ps.setString(3, (String) rows[i + 2]);
        ps.execute();
      }
    }
    return file;
  }

  static void Show(String text) throws Exception {
    SwingUtilities.invokeAndWait(() -> composer.songEditor.setText(text));
  }

  // Plays the shown hymn to its end.
  void PlayToEnd() throws Exception {
    SwingUtilities.invokeAndWait(() -> composer.Play(1));
    WaitFor(() -> PlayThread.playStatus == 0 && PlayThread.ready);
  }

  static void WaitFor(BooleanSupplier condition) throws InterruptedException {
    // Polls every 20 ms for up to 30 s, then asserts once more so a timeout fails the test instead
    // of hanging.
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    assertTrue(condition.getAsBoolean(), "timed out");
  }

  static class Recorder implements Receiver {
    final List<int[]> messages = new ArrayList<>(); // command, channel, key, time

    /**
     * Synchronized because messages arrive while the test thread reads through Sent; only
     * ShortMessages are expected, and the time is System.nanoTime in whole milliseconds cut to
     * int.
     */
    public synchronized void send(MidiMessage message, long timeStamp) {
      ShortMessage m = (ShortMessage) message;
      messages.add(new int[]{m.getCommand(), m.getChannel(), m.getData1(), (int) (System.nanoTime() / 1000000)});
    }

    public void close() {
    }

    synchronized List<int[]> Sent(int command, int channel) {
      List<int[]> sent = new ArrayList<>();
      for (int[] m : messages) {
        if (m[0] == command && m[1] == channel && (command != ShortMessage.NOTE_ON || m[2] > 0)) {
          sent.add(m);
        }
      }
      return sent;
    }

    List<Integer> Keys(int channel) {
      List<Integer> keys = new ArrayList<>();
      for (int[] m : Sent(ShortMessage.NOTE_ON, channel)) {
        keys.add(m[2]);
      }
      return keys;
    }
  }
}
