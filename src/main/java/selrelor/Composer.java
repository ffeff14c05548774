/*
 * Shows a hymn's song text as a score and plays it, with the score canvas, the text editor, the
 * register area and a status bar sharing one window. Each edit of the editor and each view toggle
 * ends in LnsNsImage. LnsNsImage either reads songLines again through ParseTokens into the
 * canvas's four voices, or only redraws the notes already there. The parser's running state (key,
 * and per-voice time, ties and last notes) lives in fields that LnsNsImage resets before each full
 * parse, so ParseTokens depends on that reset having happened. Playback, the play list, channels,
 * speed and pitch are driven by menu handlers that set static fields of PlayThread and
 * ControlPanel.
 */
package selrelor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.undo.UndoManager;

// The main window: the score, the song text editor, the registers, the status bar and the menus.
public class Composer extends JFrame {
  JLabel statusMessageLabel = new JLabel(" ");
  JLabel statusAnimationLabel = new JLabel();
  JProgressBar progressBar = new JProgressBar();
  /**
   * Fifteen spinner frames; the constructor turns each one 24 degrees further than the last, so
   * the set covers a full 360-degree turn.
   */
  Icon[] busyIcons = new Icon[15];
  int busyIconIndex = 0;
  Icon idleIcon;
  Timer busyIconTimer;
  Timer messageTimer;
  UndoManager undoManager = new UndoManager();
  JCanvas canvas;
  JScrollPane scrollPane;
  JTextArea registerArea = new JTextArea(8, 30);
  JTextArea songEditor = new JTextArea(20, 30);
  boolean showRegisters = false;
  String[] songLines = new String[0];
  ControlPanel controlPanel;
  /**
   * Set by the canvas key listener on the event thread; volatile, so another thread reading them
   * sees the change. Nothing in this class clears them.
   */
  volatile boolean syncBeat = false;
  volatile boolean syncSkip = false;
  /**
   * Distinct chord interval strings from the <...> suffixes, kept in the order first seen; a note
   * stores the index, so two notes with the same suffix share one entry. Nothing in this class
   * removes entries, so the list keeps growing across songs.
   */
  static List<String> chordStrings = new ArrayList<>();
  static JPopupMenu firstPopup;
  static JPopupMenu secondPopup;
  /**
   * Voice-1 note index taken from an M8 or M9 mark; it is at least 0, while verseStart keeps -1
   * when the song has no such mark.
   */
  static int jumpTarget = 0;
  static int lyricLines = 0;
  static int verseCount = 0;
  static int verseSetting = 0;
  static int verseStart = 0;
  private boolean loading = false;
  private boolean highlighted = false;
  // what the song text parser carries from token to token and line to line
  private int tonic;
  /**
   * tonic is the MIDI pitch of degree 1 in the current key, 60 until a key token changes it;
   * tonicLetter is the key letter's index in CDEFGAB, used for staff positions.
   */
  private int tonicLetter;
  private int keyCount;
  /**
   * times, ties and lastNotes hold one slot per voice, indexed by the stf argument of ParseTokens:
   * the running time, whether the previous note ended with "~", and the last note or hold.
   */
  private int[] times;
  private boolean[] ties;
  private Note[] lastNotes;
  /**
   * Semitones above degree 1 for the scale degrees 1 to 7 of a major scale.
   */
  private static final int[] SCALE = {0, 2, 4, 5, 7, 9, 11};
  /**
   * The keys run along the circle of fifths with C at index 6, so the index minus 6 is the number
   * of sharps, negative for flats; the tonic formula in ParseTokens relies on this order.
   */
  private static final String[] MAJOR_KEYS = {"Gb", "Db", "Ab", "Eb", "Bb", "F", "C", "G", "D", "A", "E", "B", "F#"};
  /**
   * A bar's position here, plus one, times four, is its duration code: "||" gives 4 and "]" gives
   * 20.
   */
  private static final String[] BARS = {"||", "|]", "[|", "[]", "]"};
  /**
   * A token is a run of non-blank characters, except that a {...} part may hold spaces, so 3{two
   * words} stays one token.
   */
  private static final Pattern TOKEN = Pattern.compile("\\S*\\{[^}]*\\}\\S*|\\S+");
  /**
   * Groups: 1 "(", 2 the degree 0 to 7, 3 the octave marks (' up, comma down), 4 up to two
   * slashes, 5 a dot, 6 "~", 7 "*", 8 ")", 9 chord intervals in base-36 digits inside <>, and 10
   * the text inside {}.
   */
  private static final Pattern NOTE = Pattern.compile("(\\(?)([0-7])([',]*)(/{0,2})(\\.?)(~?)(\\*?)(\\)?)(?:<([0-9A-Z]+)>)?(?:\\{(.*)\\})?");
  /**
   * A command letter, an optional voice digit from 1 to 5, a signed number, and an optional a or
   * z.
   */
  private static final Pattern COMMAND = Pattern.compile("([TSVWI])([1-5]?)=(-?\\d+)([az]?)");
  private static final Pattern KEY = Pattern.compile("([1K])=([A-Ga-g][#b]?)");
  private static final Pattern METER = Pattern.compile("(\\d+)/(\\d+)");
  private static final Pattern MARK = Pattern.compile("M(\\d+)");

  Composer() {
    super("讚美詩 Hymn Viewer");
    setDefaultCloseOperation(EXIT_ON_CLOSE);
    controlPanel = new ControlPanel(this);
    canvas = new JCanvas(new BufferedImage(JCanvas.maxPixelWidth, JCanvas.maxPixelHeight, BufferedImage.TYPE_INT_ARGB), this);
    // With a null layout the canvas arranges nothing itself, so the button and label added to it
    // stay where their own bounds put them.
    canvas.setLayout(null);
    canvas.setBackground(Color.white);
    canvas.setFocusable(true);
    canvas.add(ControlPanel.buttons[5]);
    canvas.add(ControlPanel.infoLabel);
    canvas.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent evt) {
        // Focus moves to the canvas on any click, so its key listener receives the practice keys.
        canvas.requestFocus();
        if (SwingUtilities.isRightMouseButton(evt)) {
          // A right click plays from the clicked point in a new thread, which leaves the event
          // thread free.
          new Thread(new PlayThread(Composer.this, canvas, evt.getPoint(), 0, 100)).start();
        } else {
          // A left click sets the practice start; a negative index from the lookup is clamped to
          // note 0.
          canvas.syncStartNote = Math.max(0, canvas.getNoteIndexByRealPosition(evt.getX(), evt.getY(), 0));
          statusMessageLabel.setText("Practice starts at note " + canvas.syncStartNote);
        }
      }
    });
    // The flags are set with OR, so a press stays recorded until a reader resets the flag, even if
    // several key events arrive before it looks.
    canvas.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent evt) {
        // practice play: space for each beat, the right arrow skips a note
        syncBeat |= evt.getKeyCode() == KeyEvent.VK_SPACE;
        syncSkip |= evt.getKeyCode() == KeyEvent.VK_RIGHT;
      }
    });
    scrollPane = new JScrollPane(canvas);
    scrollPane.setPreferredSize(new Dimension(800, 700));
    scrollPane.getVerticalScrollBar().setUnitIncrement(Note.unitSize);
    songEditor.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
    songEditor.getDocument().addUndoableEditListener(new ComposerClosure(this));
    songEditor.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        changedUpdate(e);
      }

      public void removeUpdate(DocumentEvent e) {
        changedUpdate(e);
      }

      // Every insert, removal or attribute change reads the whole text again and rebuilds the
      // score. loading is true while LnsNsImage itself puts text into the editor; without that
      // flag, setText would trigger this listener once for the removal and once for the insertion.
      public void changedUpdate(DocumentEvent e) {
        if (!loading) {
          // split drops trailing empty strings, so blank lines at the end of the text never reach
          // the parser.
          songLines = songEditor.getText().split("\n");
          LnsNsImage(true, false, canvas.syncStartNote);
        }
      }
    });
    registerArea.setEditable(false);
    JSplitPane texts = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(songEditor), new JScrollPane(registerArea));
    add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scrollPane, texts), BorderLayout.CENTER);

    for (int i = 0; i < busyIcons.length; i++) {
      BufferedImage frame = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = frame.createGraphics();
      g.setColor(Color.gray);
      // Frame i draws a 90-degree arc starting at -24·i degrees, so stepping through the frames
      // turns the arc.
      g.fillArc(2, 2, 12, 12, -i * 24, 90);
      busyIcons[i] = new ImageIcon(frame);
    }
    // The idle icon is a blank 16x16 image, the same size as the spinner frames, so the status bar
    // keeps its layout when the two are swapped.
    idleIcon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    busyIconTimer = new Timer(30, new ComposerClosure5(this));
    // Fires once; each new message restarts it, so the 10-second countdown begins anew.
    messageTimer = new Timer(10000, new ComposerClosure4(this));
    messageTimer.setRepeats(false);
    statusAnimationLabel.setIcon(idleIcon);
    progressBar.setVisible(false);
    JPanel status = new JPanel(new BorderLayout(6, 0));
    status.add(statusMessageLabel, BorderLayout.CENTER);
    JPanel busy = new JPanel();
    busy.add(progressBar);
    busy.add(statusAnimationLabel);
    status.add(busy, BorderLayout.EAST);
    add(status, BorderLayout.SOUTH);

    // 53 listeners, one for each item of the menus and of the two popups in MenuBarRoutines.menus,
    // in the same order. CreateMenuBar indexes this array item by item, so an item added there
    // needs a listener at the matching place here.
    setJMenuBar(MenuBarRoutines.CreateMenuBar(new EventListener[]{
            new ComposerClosure11(this),
            new ComposerClosure2(this, "復原"), new ComposerClosure3(this, "重做"),
            new ComposerClosure12(this), new ComposerClosure13(this), new ComposerClosure16(this), new ComposerClosure17(this),
            new ComposerClosure10(this), new ComposerClosure60(this), new ComposerClosure58(this),
            new ComposerClosure43(this), new ComposerClosure44(this), new ComposerClosure45(this), new ComposerClosure46(this),
            new ComposerClosure47(this), new ComposerClosure48(this), new ComposerClosure49(this),
            new ComposerClosure50(this), new ComposerClosure51(this), new ComposerClosure52(this), new ComposerClosure53(this),
            new ComposerClosure54(this), new ComposerClosure55(this), new ComposerClosure56(this), new ComposerClosure57(this),
            new ComposerClosure25(this), new ComposerClosure26(this), new ComposerClosure27(this), new ComposerClosure28(this),
            new ComposerClosure29(this), new ComposerClosure30(this), new ComposerClosure31(this),
            new ComposerClosure32(this), new ComposerClosure33(this), new ComposerClosure34(this), new ComposerClosure35(this),
            new ComposerClosure36(this), new ComposerClosure37(this), new ComposerClosure38(this), new ComposerClosure39(this),
            new ComposerClosure40(this), new ComposerClosure41(this), new ComposerClosure42(this),
            new ComposerClosure59(this),
            new ComposerClosure14(this), new ComposerClosure15(this),
            new ComposerClosure18(this), new ComposerClosure19(this), new ComposerClosure20(this), new ComposerClosure21(this),
            new ComposerClosure22(this), new ComposerClosure23(this), new ComposerClosure24(this)}));
    // Without a MIDI device the window still opens; the status bar shows the reason, and
    // PlayThread.receiver is not set here.
    try {
      PlayThread.receiver = MidiSystem.getReceiver();
    } catch (MidiUnavailableException ex) {
      statusMessageLabel.setText("No MIDI output: " + ex.getMessage());
    }
    // There are no song lines yet, so voice 1 gets only its leading entry and an empty score is
    // drawn.
    LnsNsImage(true, false, 0);
    pack();
  }

  public static void main(String[] args) {
    // The window and the control dialog are built and shown on the event thread, as Swing
    // requires.
    SwingUtilities.invokeLater(() -> {
      Composer composer = new Composer();
      composer.setVisible(true);
      ControlPanel.dialog.setVisible(true);
    });
  }

  // Turns songLines into the canvas's notes and draws them.
  // fromEditor: the lines came from the song text editor, which is then left as it is;
  // redrawOnly: the notes stay, only the drawing is made anew; startNote: where practice play starts.
  void LnsNsImage(boolean fromEditor, boolean redrawOnly, int startNote) {
    if (!redrawOnly) {
      String error = null;
      canvas.ClearCanvas();
      // Example: "12 Holy Holy" gives page number 12 and the title "Holy Holy"; a first word that
      // is not a number, such as "A5", becomes the page label, with page number 0.
      String[] header = songLines.length > 0 ? songLines[0].trim().split("\\s+", 2) : new String[]{""};
      try {
        JCanvas.pageNumber = Integer.parseInt(header[0]);
        canvas.pageLabel = "";
      } catch (NumberFormatException ex) {
        JCanvas.pageNumber = 0;
        canvas.pageLabel = header[0];
      }
      canvas.title = header.length > 1 ? header[1] : " ";
      // The parser state starts fresh at each full parse: the key of C at pitch 60, and for each
      // of the four voices time 0, no pending tie and no last note.
      tonic = 60;
      tonicLetter = 0;
      keyCount = 0;
      times = new int[4];
      ties = new boolean[4];
      lastNotes = new Note[4];
      // voices counts voice 1 plus the highest V line used; rows is the most verses any line has;
      // target stays -1 until an M8 or M9 mark is seen.
      int voices = 1;
      int rows = 0;
      int target = -1;
      List<Integer> lineStarts = new ArrayList<>();
      // Voice 1 begins with a heptatone-10 entry, so real notes start at index 1; the intro search
      // in PlayPausePlayItemMousePressed starts there.
      canvas.append(0, new Note(10, 0, 0), true);
      for (int l = 1; l < songLines.length; l++) {
        // V and W lines are read together with the music line above them, so the main loop passes
        // over them; any that come before the first music line, or after a line that failed to
        // parse, are never read.
        if (songLines[l].trim().isEmpty() || songLines[l].matches("(V[234]|W):.*")) {
          continue;
        }
        List<Note> first = new ArrayList<>();
        // A line with an unreadable token is dropped whole, together with its voice and lyric
        // lines.
        String bad = ParseTokens(songLines[l], 0, first);
        if (bad != null) {
          error = error != null ? error : "Line " + (l + 1) + ": cannot read \"" + bad + "\"";
          continue;
        }
        List<Note> melody = new ArrayList<>();
        for (Note n : first) {
          // The melody holds degrees 0 to 7 and holds (8); bars, keys, meters, marks and commands
          // stay out of it, so the other voices must match it entry for entry.
          if (n.heptatone <= 8) {
            melody.add(n);
          }
        }
        // Slot v holds voice v+1; slot 0 stays null because voice 1 is the melody itself.
        List<List<Note>> parts = new ArrayList<>(Arrays.asList(null, null, null, null));
        List<List<String>> verses = new ArrayList<>();
        for (int e = l + 1; e < songLines.length && songLines[e].matches("(V[234]|W):.*"); e++) {
          String text = songLines[e].substring(songLines[e].indexOf(':') + 1);
          if (songLines[e].startsWith("W")) {
            List<String> syllables = Arrays.asList(text.trim().split("\\s+"));
            // Only degrees 1 to 7 take syllables. Example: for "1 0 2 - 3", three syllables fit,
            // while a fourth rejects the whole W line.
            if (syllables.size() > melody.stream().filter(n -> n.heptatone > 0 && n.heptatone < 8).count()) {
              error = error != null ? error : "Line " + (e + 1) + ": more syllables than notes";
            } else {
              verses.add(syllables);
            }
            continue;
          }
          // "V2" gives slot 1 and "V4" gives slot 3.
          int v = songLines[e].charAt(1) - '1';
          List<Note> part = new ArrayList<>();
          // The voice keeps its own time, ties and last note, but takes the key voice 1 ended this
          // line on; a key token in it counts as unreadable.
          bad = ParseTokens(text, v, part);
          part.removeIf(n -> n.heptatone > 8); // bars and marks belong to voice 1
          // Example: the melody "1 2 3 -" has four entries, so "V2: 5 5 5" is rejected with "3
          // notes where voice 1 has 4", and that voice is treated as absent.
          if (bad != null || part.size() != melody.size()) {
            error = error != null ? error : "Line " + (e + 1) + (bad != null ? ": cannot read \"" + bad + "\"" : ": " + part.size() + " notes where voice 1 has " + melody.size());
            continue;
          }
          parts.set(v, part);
          voices = Math.max(voices, v + 1);
        }
        rows = Math.max(rows, verses.size());
        int m = 0;
        int s = 0;
        for (Note n : first) {
          if (n.heptatone > 8) {
            // canvas.noteCounts[0] is the count before the mark is appended. Example: M8 at count
            // 20 and then M9 at 40 gives 40; M9 at 40 and then M8 at 60 keeps 40; two M8 marks
            // keep the first.
            if (n.heptatone == 12 && n.duration == 0 && (n.octave == 8 || n.octave == 9)) {
              target = n.octave == 9 || target < 0 ? canvas.noteCounts[0] : target; // M9 is where verse 1 goes on, else M8 itself
            }
            // Bars, keys and other markings go into voice 1 only, with the true flag; voices 2 to
            // 4 get no entry for them.
            canvas.append(0, n, true);
            continue;
          }
          if (m == 0) {
            // Voice 1's count is recorded at each line's first melody entry, and a line with no
            // melody entries records nothing. That entry gets space 0 on the first line and 100 on
            // each later one.
            lineStarts.add(canvas.noteCounts[0]);
            n.space = lineStarts.size() > 1 ? 100 : 0;
          }
          if (n.heptatone > 0 && n.heptatone < 8) {
            StringBuilder lyric = new StringBuilder();
            // The verse rows are joined with "/"; a missing syllable or "*" leaves an empty slot,
            // and "/", '"' or "'" inside a syllable get a leading '"' so that Lyrics.LyricSplit
            // reads them literally. Example: the rows "a", "*" and "b/c" give a//b"/c.
            for (int r = 0; r < verses.size(); r++) {
              String syllable = s < verses.get(r).size() ? verses.get(r).get(s) : "*";
              lyric.append(r > 0 ? "/" : "").append(syllable.equals("*") ? "" : syllable.replaceAll("([/\"'])", "\"$1"));
            }
            s++;
            n.txt = lyric.toString();
            // The text from the token's braces follows the lyric.
            n.fullTxt = n.txt + n.fullTxt;
          }
          canvas.append(0, n, false);
          // Voices 2 to 4 get one entry for every melody entry, whether or not the song has that
          // voice, which keeps their indices equal to each other; m walks the melody and the part
          // lists together.
          for (int v = 1; v < 4; v++) {
            // a voice the line does not have holds nothing, at voice 1's time
            Note other = parts.get(v) != null ? parts.get(v).get(m) : new Note(10, 0, n.duration);
            if (parts.get(v) == null) {
              other.extension = n.extension;
              other.timePosition = n.timePosition;
            }
            other.space = n.space;
            canvas.append(v, other, false);
          }
          m++;
        }
      }
      // One pipe for each music line that had melody entries, and at least one. Example: lines
      // starting at 1, 9 and 17, with 25 entries in all, give boundaries 9, 17 and 25, each the
      // index where the next line begins.
      int pipes = Math.max(1, lineStarts.size());
      JCanvas.baseVoiceCount = voices;
      JCanvas.pipeBoundaries = new int[pipes];
      JCanvas.pipeCodes = new int[pipes];
      JCanvas.pipeOffsets = new int[pipes];
      for (int p = 0; p < pipes; p++) {
        JCanvas.pipeBoundaries[p] = p + 1 < lineStarts.size() ? lineStarts.get(p + 1) : canvas.noteCounts[0];
        JCanvas.pipeCodes[p] = voices >= 2 ? 200 : 0; // voice 2 stands between voice 1 and the lyrics
        // Every line gets the same offset, the largest verse count.
        JCanvas.pipeOffsets[p] = rows;
      }
      canvas.notePositions = new Point[pipes];
      canvas.verses = rows;
      lyricLines = rows;
      verseCount = rows;
      jumpTarget = Math.max(0, target);
      verseStart = target;
      if (error != null) {
        statusMessageLabel.setText(error);
        messageTimer.restart();
      }
      // Text that did not come from the editor is put into it with loading set, so the document
      // listener does not parse it a second time; the undo history is then dropped, so undo cannot
      // bring back the previous song's text.
      if (!fromEditor) {
        loading = true;
        songEditor.setText(String.join("\n", songLines));
        songEditor.setCaretPosition(0);
        loading = false;
        undoManager.discardAllEdits();
      }
    }
    // The whole image is painted again, so any playing highlight is gone.
    canvas.syncStartNote = startNote;
    highlighted = false;
    Graphics2D g2 = canvas.image.createGraphics();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // The font is three quarters of a note unit; Note.graphics is set to this context for
    // RefreshImage, and the context is disposed right after.
    g2.setFont(new Font(Font.DIALOG, Font.PLAIN, Note.unitSize * 3 / 4));
    Note.graphics = g2;
    canvas.RefreshImage(g2);
    g2.dispose();
    canvas.repaint();
  }

  // Reads one voice's tokens into notes; returns the first token it cannot read, else null.
  private String ParseTokens(String text, int stf, List<Note> out) {
    // Each entry's timePosition is its voice's time after it. Example from 0: "1" (8×3) ends at
    // 24, "2/" (4×3) at 36, and "3." (8×3 + 4×3) at 72.
    Matcher t = TOKEN.matcher(text);
    while (t.find()) {
      String tok = t.group();
      Matcher m;
      Note n;
      // A bar line adds no entry; it sets bit 1024 on the voice's last note or hold, and does
      // nothing if the voice has none yet.
      if (tok.equals("|")) {
        if (lastNotes[stf] != null) {
          lastNotes[stf].bits |= 1024;
        }
        continue;
      } else if (tok.equals("-")) {
        // A hold is heptatone 8 with duration 8 and no pitch; it leaves the tie state as it was.
        n = new Note(8, 0, 8);
      } else if ((m = NOTE.matcher(tok)).matches()) {
        int degree = m.group(2).charAt(0) - '0';
        // The octave is the count of ' minus the count of commas: "5''" gives 2 and "1," gives -1.
        int octave = m.group(3).replace(",", "").length() - m.group(3).replace("'", "").length();
        // The duration 8 halves for each slash, giving 8, 4 or 2; a dot adds half of it as
        // extension.
        n = new Note(degree, 0, 8 >> m.group(4).length());
        n.extension = m.group(5).isEmpty() ? 0 : n.duration / 2;
        // Bits: "(" 256, "~" 8, "*" 32, ")" 512, and 16 when the previous note of this voice ended
        // with "~".
        n.bits = (m.group(1).isEmpty() ? 0 : 256) | (m.group(6).isEmpty() ? 0 : 8) | (m.group(7).isEmpty() ? 0 : 32)
                | (m.group(8).isEmpty() ? 0 : 512) | (ties[stf] ? 16 : 0);
        ties[stf] = !m.group(6).isEmpty();
        // Degree 0 gets no pitch and no staff position.
        if (degree > 0) {
          // octave holds a MIDI pitch: in G (tonic 67), "3'" gives 67 + 4 + 12 = 83. Staff step:
          // in C, voice 1, "1" gives 28 + 0 + 0 + 0 - 33 = -5, ten steps below the top line.
          n.octave = tonic + SCALE[degree - 1] + 12 * octave;
          n.dots = octave;
          // staff position in steps, 5 = the top line; voices 3 and 4 sound an octave lower, on the bass staff
          n.uy = 28 + tonicLetter + degree - 1 + 7 * octave - (stf >= 2 ? 28 : 33);
        }
        if (m.group(9) != null) {
          if (!chordStrings.contains(m.group(9))) {
            chordStrings.add(m.group(9));
          }
          n.chord = chordStrings.indexOf(m.group(9));
        }
        n.fullTxt = m.group(10) == null ? "" : m.group(10);
      } else if ((m = COMMAND.matcher(tok)).matches()) {
        // heptatone is the letter's place in "T.SVWI" plus 13: T 13, S 15, V 16, W 17, I 18, with
        // the dot keeping 14 unused. The number goes to octave, a or z to duration 1 or 2, and the
        // voice digit to bits.
        n = new Note("T.SVWI".indexOf(m.group(1)) + 13, Integer.parseInt(m.group(3)), m.group(4).isEmpty() ? 0 : "az".indexOf(m.group(4)) + 1);
        n.bits = m.group(2).isEmpty() ? 0 : Integer.parseInt(m.group(2));
      } else if (stf == 0 && (m = KEY.matcher(tok)).matches() && keyCount < JCanvas.keySignatures.length) {
        // A key token is read only for voice 1 and only while keySignatures has room; otherwise it
        // reaches the final branch and is returned as unreadable. Uppercase names are looked up in
        // MAJOR_KEYS, lowercase ones in Note.lowerKeyNames.
        String name = m.group(2);
        int index = Arrays.asList(Character.isUpperCase(name.charAt(0)) ? MAJOR_KEYS : Note.lowerKeyNames).indexOf(name);
        if (index < 0) {
          return tok;
        }
        JCanvas.keySignatures[keyCount++] = index;
        // The index minus 6, as fifths, gives semitones above C; the extra +12 corrects Java's
        // negative remainder. Example: "D" (8) gives 62; "F" (5) gives -7 % 12 = -7, then (-7+12)
        // % 12 = 5, so 65.
        tonic = 60 + ((index - 6) * 7 % 12 + 12) % 12;
        // The letter comes from MAJOR_KEYS at the same index, for lowercase names too.
        tonicLetter = "CDEFGAB".indexOf(MAJOR_KEYS[index].charAt(0));
        // "K=" keys get duration 1, "1=" keys duration 0.
        n = new Note(11, index, m.group(1).equals("K") ? 1 : 0);
        n.txt = name;
      } else if ((m = METER.matcher(tok)).matches()) {
        // The numerator goes in octave, the denominator in duration.
        n = new Note(9, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
      } else if ((m = MARK.matcher(tok)).matches() && Integer.parseInt(m.group(1)) <= 14) {
        // Only M0 to M14 are read; M15 and higher are unreadable.
        n = new Note(12, Integer.parseInt(m.group(1)), 0);
      } else if (Arrays.asList(BARS).contains(tok)) {
        n = new Note(12, 0, (Arrays.asList(BARS).indexOf(tok) + 1) * 4);
      } else if (tok.equals("|:") || tok.equals(":|") || tok.equals("[1")) {
        // a repeat sign is a bar with dots and the mark that playback follows
        if (!tok.equals("[1")) {
          // "|:" is a bar with code 13 followed by mark 0, ":|" a bar with code 10 followed by
          // mark 2, and "[1" only mark 1; the bar is added straight to out.
          out.add(new Note(12, 0, tok.equals("|:") ? 13 : 10));
        }
        n = new Note(12, tok.equals("|:") ? 0 : tok.equals(":|") ? 2 : 1, 0);
      } else {
        return tok;
      }
      // Notes, rests and holds advance the voice's time; "*" counts a duration twice instead of
      // three times, two thirds of its length. Other entries take no time and get space -1.
      if (n.heptatone <= 8) {
        times[stf] += n.duration * ((n.bits & 32) != 0 ? 2 : 3) + n.extension * 3;
        lastNotes[stf] = n;
      } else {
        n.space = -1;
      }
      n.timePosition = times[stf];
      out.add(n);
    }
    return null;
  }

  // The name of a note's chord: the root and quality of the melody note with the pitches below it.
  String DrawGuitarChord(Note note) {
    // Each base-36 digit, read from the string's end, steps that many semitones down from the
    // previous pitch. The pitch classes form a 12-bit set, which is rotated for each root and
    // compared with the shapes. Example: G (67) with <43>: 3 gives E (64), 4 gives C (60), so bits
    // 0, 4 and 7 make 145, the first shape at root C, and the result is "C".
    String intervals = chordStrings.get(note.getChord());
    int pitch = note.getOctave();
    int set = 1 << pitch % 12;
    for (int i = intervals.length() - 1; i >= 0; i--) {
      pitch -= Character.digit(intervals.charAt(i), 36);
      set |= 1 << (pitch % 12 + 12) % 12;
    }
    int[] shapes = {145, 137, 1169, 1161, 73, 273, 2193, 161};
    String[] qualities = {"", "m", "7", "m7", "dim", "aug", "maj7", "sus4"};
    String[] roots = {"C", "C#", "D", "Eb", "E", "F", "F#", "G", "Ab", "A", "Bb", "B"};
    for (int root = 0; root < 12; root++) {
      // The rotation puts the root on bit 0; roots are tried from C upward and the first match
      // wins, and no match gives "".
      int shape = (set >> root | set << 12 - root) & 4095;
      for (int q = 0; q < shapes.length; q++) {
        if (shape == shapes[q]) {
          return roots[root] + qualities[q];
        }
      }
    }
    return "";
  }

  /**
   * Start 0 stops playback; any other value starts a new PlayThread with status 2, which the pause
   * item switches with 1. The verse count is the verse setting if set, else the song's verse rows,
   * at least 1.
   */
  void Play(int start) {
    if (start == 0) {
      PlayThread.repeating = false;
      PlayThread.playStatus = 0;
      return;
    }
    PlayThread.verseCount = verseSetting == 0 ? Math.max(1, canvas.verses) : verseSetting;
    PlayThread.playStatus = 2;
    new Thread(new PlayThread(this, controlPanel, 0)).start();
  }

  void ClearHighLight() {
    // The image is redrawn from unchanged notes, which wipes the highlight painted onto it.
    if (highlighted) {
      LnsNsImage(true, true, canvas.syncStartNote);
    }
  }

  void HighLightPlaying(int noteIndex) {
    // The highlight is painted onto the image itself, so the previous one is wiped first; the fill
    // is a translucent orange over PlayThread.highlightRect.
    ClearHighLight();
    Graphics2D g2 = canvas.image.createGraphics();
    g2.setColor(new Color(255, 200, 0, 90));
    g2.fill(PlayThread.highlightRect);
    g2.dispose();
    highlighted = true;
    canvas.repaint();
  }

  // Shows a hymn of the loaded database, the way the play list moves on.
  void ShowHymn(int number) {
    // A PlayThread built only to call FeedSong and NextSong; songText is emptied before FeedSong
    // and read after it.
    PlayThread feeder = new PlayThread(this, null, null, 0, 0);
    PlayThread.songText = "";
    feeder.FeedSong(number);
    feeder.NextSong(PlayThread.songText, ControlPanel.getLbSpeed(), ControlPanel.comboBoxes[0].getSelectedIndex());
  }

  void loadMDBActionPerformed(ActionEvent evt) {
    JFileChooser chooser = new JFileChooser();
    chooser.setFileFilter(new FileNameExtensionFilter("Access (*.mdb)", "mdb"));
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      LoadMDB(chooser.getSelectedFile());
    }
  }

  // Reads the database in the background; the hymns fill the chooser, whose first hymn is then shown.
  SwingWorker<List<String>, Void> LoadMDB(File file) {
    // doInBackground runs off the event thread, and done runs on it, so the combo box and the
    // dialog are touched only there. The "started", "message" and "done" events go to the
    // ComposerClosure6 listener.
    SwingWorker<List<String>, Void> worker = new SwingWorker<>() {
      protected List<String> doInBackground() throws Exception {
        firePropertyChange("started", null, null);
        firePropertyChange("message", null, "Loading " + file.getName() + "…");
        return SqlRoutines.LoadMDB(file.getPath());
      }

      protected void done() {
        firePropertyChange("done", null, null);
        try {
          // get rethrows a background failure wrapped in another exception, so the message shows
          // its cause; on failure the chooser keeps its old hymns.
          List<String> hymns = get();
          ControlPanel.modeFlags |= 2;
          ControlPanel.comboBoxes[3].removeAllItems();
          for (String hymn : hymns) {
            ControlPanel.comboBoxes[3].addItem(hymn);
          }
          // The chooser shows only while nothing plays; pack fits the dialog to the new titles.
          ControlPanel.comboBoxes[3].setVisible(PlayThread.playStatus == 0);
          ControlPanel.dialog.pack();
          firePropertyChange("message", null, hymns.size() + " hymns loaded from " + file.getName());
        } catch (Exception ex) {
          firePropertyChange("message", null, "Not a hymn database: " + file.getName() + " (" + ex.getCause().getMessage() + ")");
        }
      }
    };
    worker.addPropertyChangeListener(new ComposerClosure6(this));
    worker.execute();
    // Returned, so a caller can wait for or watch the load.
    return worker;
  }

  // The index of a menu item within its menu.
  private static int ItemIndex(MouseEvent evt) {
    // The item's position among its menu's components: in the speed menu, "×0.50" is 0 and "×2.00"
    // is 6.
    JMenuItem item = (JMenuItem) evt.getSource();
    return item.getParent().getComponentZOrder(item);
  }

  void PlayPausePlayItemMousePressed(MouseEvent evt) {
    // Index 0 starts or stops playback; index 1 pauses or continues while playing, and otherwise
    // plays the intro.
    if (ItemIndex(evt) == 0) {
      Play(PlayThread.playStatus == 0 ? 1 : 0);
    } else if (PlayThread.playStatus != 0) {
      PlayThread.playStatus = 3 - PlayThread.playStatus; // pause or continue
    } else {
      // the intro: the last line of music, then the whole hymn
      int first = 1;
      int last = canvas.noteCounts[0] - 1;
      // Entries that are not melody are skipped at both ends, and the search begins after the
      // leading entry at index 0.
      while (first < last && canvas.notes[0][first].getHeptatone() > 8) {
        first++;
      }
      while (last > first && canvas.notes[0][last].getHeptatone() > 8) {
        last--;
      }
      // The intro starts at the second-last boundary, where the last line begins. Example:
      // boundaries 9, 17 and 25 start it at 17; a one-line song starts at its first melody entry.
      PlayThread.startVerse = JCanvas.pipeBoundaries.length > 1 ? JCanvas.pipeBoundaries[JCanvas.pipeBoundaries.length - 2] : first;
      PlayThread.endVerse = last;
      PlayThread.endRequested = true;
      Play(1);
    }
  }

  void EndlessPlayItemActionPerformed(ActionEvent evt) {
    // Playback starts if stopped, and then repeating is set; Play(0) clears it again.
    if (PlayThread.playStatus == 0) {
      Play(1);
    }
    PlayThread.repeating = true;
  }

  void PracticePlayItemActionPerformed(ActionEvent evt) {
    // In practice mode the canvas keys supply the beats and the skips.
    if (PlayThread.playStatus == 0) {
      Play(1);
    }
    PlayThread.syncMode = true;
  }

  void PlaylistPlayItemMousePressed(MouseEvent evt) {
    PlayThread list = new PlayThread(this, null, null, 0, 0);
    int n = PlayThread.songs.length;
    // Index 0 appends the current page with the current speed; 1 drops the last entry, doing
    // nothing when the list is empty; 2 empties the list; 3 to 5 restart, step forward or step
    // back; 6 shows the list and returns without the status message.
    switch (ItemIndex(evt)) {
      case 0:
        PlayThread.songs = Arrays.copyOf(PlayThread.songs, n + 1);
        PlayThread.songs[n] = new Song(JCanvas.pageNumber, PlayThread.speedRatio);
        break;
      case 1:
        PlayThread.songs = Arrays.copyOf(PlayThread.songs, Math.max(0, n - 1));
        break;
      case 2:
        PlayThread.songs = new Song[0];
        break;
      case 3:
        list.RestartPlayList();
        break;
      case 4:
        list.NextListSong(1);
        break;
      case 5:
        list.NextListSong(-1);
        break;
      default:
        StringBuilder hymns = new StringBuilder("Play list:");
        for (Song song : PlayThread.songs) {
          hymns.append(" ").append(song.gethymnID());
        }
        JOptionPane.showMessageDialog(this, list.PlayingStatus() + hymns, "清單狀態", JOptionPane.INFORMATION_MESSAGE);
        return;
    }
    statusMessageLabel.setText("Play list: " + PlayThread.songs.length + " hymns");
    messageTimer.restart();
  }

  void InstrumentMenuItemMousePressed(MouseEvent evt) {
    int k = ItemIndex(evt);
    // Items 0 to 5 pick the instrument with the same index; the last item, 隨機, picks 11.
    ControlPanel.comboBoxes[2].setSelectedIndex(k < 6 ? k : 11);
  }

  // Each channel on or off, each alone, all on.
  void ChannelMenuItemMousePressed(MouseEvent evt) {
    int k = ItemIndex(evt);
    for (int c = 0; c < 5; c++) {
      // Items 0 to 4 flip channel k's off bit (128) and keep the others as they are; items 5 to 9
      // leave only channel k-5 on; item 10 turns every channel on. Example: "只聽聲部2" is item 6, so
      // channel 1 is on and the rest are off. The label shows the instrument in the low seven bits
      // plus the off bit.
      int off = k < 5 ? ControlPanel.channelInstruments[c] & 128 ^ (c == k ? 128 : 0) : k < 10 && c != k - 5 ? 128 : 0;
      ControlPanel.LabelChSetText(c, ControlPanel.channelInstruments[c] & 127 | off);
      PlayThread.channelEnabled[c] = off == 0;
      ControlPanel.LabelChSetOnOff(c);
      // the custom set holds channels 1 and 5 in outerInstruments, 2 to 4 in innerInstruments, a byte each
      int bit = 128 << 8 * (c == 0 ? 0 : c == 4 ? 1 : c - 1);
      // Example: channel 3 shifts 128 by 16 bits to 8388608 in innerInstruments, and channel 4
      // shifts it by 8 bits to 32768 in outerInstruments.
      if (c == 0 || c == 4) {
        ControlPanel.outerInstruments = ControlPanel.outerInstruments & ~bit | (off == 0 ? 0 : bit);
      } else {
        ControlPanel.innerInstruments = ControlPanel.innerInstruments & ~bit | (off == 0 ? 0 : bit);
      }
    }
  }

  void SpeedMenuItemMousePressed(MouseEvent evt) {
    // The text after the leading "×" is the ratio: "×0.85" sets 0.85, which is shown as "0.85".
    PlayThread.speedRatio = Float.parseFloat(((JMenuItem) evt.getSource()).getText().substring(1));
    ControlPanel.LabelSetText(1, String.format("%1.2f", PlayThread.speedRatio));
  }

  void PitchMenuItemMousePressed(MouseEvent evt) {
    int k = ItemIndex(evt);
    // Items 0 to 6 transpose from -3 to +3, with 原調 at 0; item 7, the check box, shows or hides
    // the octave label.
    if (k < 7) {
      PlayThread.transpose = k - 3;
    } else {
      ControlPanel.octaveLabel.setVisible(!ControlPanel.octaveLabel.isVisible());
    }
  }

  void StaffNotationItemActionPerformed(ActionEvent evt) {
    Note.staffNotation = !Note.staffNotation;
    // The notes are unchanged, so only the drawing is made again and the text is not parsed.
    LnsNsImage(true, true, canvas.syncStartNote);
  }

  void MeasureNumbersItemActionPerformed(ActionEvent evt) {
    // Toggled, then redrawn from the existing notes, like the staff notation switch.
    JCanvas.showMeasureNumbers = !JCanvas.showMeasureNumbers;
    LnsNsImage(true, true, canvas.syncStartNote);
  }

  void ShowRegistersItemActionPerformed(ActionEvent evt) {
    showRegisters = !showRegisters;
  }

  void AboutHymnViewItemActionPerformed(ActionEvent evt) {
    JOptionPane.showMessageDialog(this, "讚美詩 Hymn Viewer\nShows and plays hymns in numbered or staff notation.", "關於",
            JOptionPane.INFORMATION_MESSAGE);
  }
}
