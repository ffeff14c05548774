/*
 * Lays out and draws a score of up to four voices into an off-screen image, and stores each
 * voice's notes in growable arrays. RefreshImage walks voice 0's entries in order. Entries whose
 * heptatone is above 8 act as control entries: meter, key, bars, markers, tempo, volume and
 * instrument. The other entries are placed on every voice through setuXuPipe and drawn with beams,
 * ties, slurs, tuplets, lyrics and queued annotations, then the title and page number are drawn.
 * Unit positions become pixels through uxToReal and uyToReal, which read the static originX and
 * staffTops set by DispReset and at each line break. newPipeSpaces fills pipeSpacings from
 * pipeCodes, and the hit-test methods use pipeBoundaries and pipeOffsets. paint only copies the
 * finished image to the panel.
 */
package selrelor;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.lang.reflect.Array;

import javax.swing.JPanel;

/**
 * Swing panel whose content is rendered ahead of time into image; static fields here are shared by
 * every instance.
 */
class JCanvas extends JPanel {
  public BufferedImage image;
  private Composer composer;
  /**
   * One row per staff or voice, indexed [staff][entry]; rows start null and are created or grown
   * by append in steps of 100 slots.
   */
  public Note[][] notes;
  /**
   * Each key entry met by RefreshImage moves keySignatureIndex to the next slot; an index of -1
   * makes DrawSignature draw clefs instead.
   */
  public static int[] keySignatures;
  public static int keySignatureIndex;
  public static int baseVoiceCount = 0;
  /**
   * When true, RefreshImage draws one voice fewer than baseVoiceCount.
   */
  public static boolean reduceVoices = false;
  private int voiceCount;
  /**
   * Annotations queued by control entries before this entry index are drawn even when the note's x
   * equals x1, and at a different height.
   */
  public int cursorIndex;
  public int syncStartNote = 0;
  public int verses = 0;
  /**
   * Number of used slots in each row of notes; the rows themselves may be longer.
   */
  public int[] noteCounts;
  static int originX;
  /**
   * Pixel y of the top of each of the four staves; rebuilt by DispReset and again at every line
   * break in RefreshImage.
   */
  static int[] staffTops;
  static int bottomY;
  public int lineOffset;
  /**
   * After DispReset this holds Composer.lyricLines, which sizes the gap reserved below the upper
   * staves.
   */
  public int measureLength;
  /**
   * Line-break drop in units, computed while staff 0 is handled and reused by staves 1 to 3 for
   * the same entry.
   */
  private int verticalOffset;
  private int lastOctave;
  private int lastDuration;
  static int maxStaves = 4;
  /**
   * Stays empty to disable line breaking; otherwise it needs one slot per break, and RefreshImage
   * stores each line's end point in it.
   */
  public Point[] notePositions = new Point[0];
  public static int[] pipeOffsets = new int[0];
  static int[] pipeBoundaries = new int[0];
  /**
   * Four-digit spacing codes, one per line, which newPipeSpaces splits into pipeSpacings; index 0
   * is used for the first line.
   */
  static int[] pipeCodes = {0};
  private int pipeIndex = 0;
  private Point markerPoint;
  private Point speedMarkPoint;
  private boolean speedDrawn;
  private boolean fiveLinesDrawn;
  public String title = "";
  static int pageNumber = 1;
  public String pageLabel = "";
  private int canvasWidth;
  private int measureNumber;
  static boolean showPageNumber;
  static boolean showTitle;
  static boolean showSlowDown;
  static boolean showMeasureNumbers = false;
  /**
   * Per staff, set when an entry inside the current beam group carries bit 1024, so the next entry
   * knows its group is continued.
   */
  private boolean[] beamContinues = new boolean[4];
  private boolean hasPendingLabel = false;
  private boolean hasMeterSignature = false;
  private boolean hasTempoChange = false;
  private boolean hasVerseMarker = false;
  private boolean hasSpeedChange;
  private boolean hasVolume;
  private boolean hasVolumeChange;
  private boolean hasInstrument;
  private int meterNumerator = 0;
  private int meterDenominator = 0;
  private int tempoValue = 0;
  /**
   * Unit heights above the note for speed, marker, volume and instrument texts; zero or less means
   * the default height.
   */
  private int speedSpace = -1;
  private int markerSpace = -1;
  private int volumeSpace = -1;
  private int instrumentSpace = -1;
  private String verseText = "";
  private String speedText = "";
  private String volumeChangeText = "";
  private String volumeText = "";
  private String instrumentText = "";
  private String labelText = "";
  /**
   * Per staff, the unit x where an open tie started, or -1.
   */
  private int[] tieStartX = {-1, -1, -1, -1};
  private int[] tieState = {0, 0, 0, 0};
  /**
   * Per staff, the unit x where an open slur started, or -1.
   */
  private int[] slurStartX = {-1, -1, -1, -1};
  static int[] pipeSpacings = {0, 0, 0, 0};
  public static int maxPixelWidth = 1200;
  public static int maxPixelHeight = 3000;

  /**
   * image must be assigned before ClearCanvas, because DispReset reads image.getWidth().
   */
  public JCanvas(BufferedImage image, Composer composer) {
    super();
    this.setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
    this.image = image;
    this.composer = composer;

    ClearCanvas();
  }

  /**
   * Builds a new array of the same component type by reflection and copies the first min(old, new)
   * elements. For example, growing from 3 to 5 keeps the three entries and leaves two null slots,
   * and a size of 0 gives an empty array.
   */
  public static Object resizeArray(Object array, int size) {
    int start = Array.getLength(array);
    Class componentType = array.getClass().getComponentType();
    Object result = Array.newInstance(componentType, size);
    int preserveLength;

    if ((preserveLength = Math.min(start, size)) > 0) {
      System.arraycopy(array, 0, result, 0, preserveLength);
    }
    return result;
  }

  /**
   * Empties the score and drops all note rows, resets the key table and restores the default
   * origin.
   */
  public void ClearCanvas() {
    lastOctave = 4;
    lastDuration = 4;
    measureLength = 0;
    // Setting this to an empty array turns line breaking off until a caller installs a larger one.
    notePositions = (Point[]) resizeArray(notePositions, 0);
    JCanvas.keySignatures = new int[10];
    notes = new Note[4][];
    noteCounts = new int[4];
    DispReset(40, 6);
  }

  /**
   * Sets the origin and recomputes the four staff tops from the first pipe code. With yo 6, zero
   * spacings and unit size U, the tops are 6U, 8U, 6U + (lyricLines + 5.2)U truncated, and that
   * value + 2U.
   */
  private void DispReset(int originx, int yo) {
    JCanvas.originX = originx;
    measureLength = Composer.lyricLines;
    staffTops = new int[4];
    newPipeSpaces(JCanvas.pipeCodes[0]);
    staffTops[0] = (yo + JCanvas.pipeSpacings[0]) * Note.unitSize;
    staffTops[1] = staffTops[0] + (Note.unitSize << 1);
    staffTops[2] = staffTops[0] + (int) ((measureLength + JCanvas.pipeSpacings[1] + JCanvas.pipeSpacings[2] + 5.2) * Note.unitSize);
    staffTops[3] = staffTops[2] + (Note.unitSize << 1);
    JCanvas.keySignatureIndex = -1;
    canvasWidth = image.getWidth();
    lineOffset = JCanvas.pipeSpacings[0] * Note.unitSize;
    Note.barTexts[0] = "";
    Note.barTexts[1] = "";
    int y = 0;
    // voiceCount is the value left by the last RefreshImage; it is 0 before the first one, so
    // bottomY then ignores the spacings.
    for (int i = 0; i < voiceCount && i < JCanvas.pipeSpacings.length; i++) {
      y += JCanvas.pipeSpacings[i];
    }
    bottomY = 5 + measureLength + 6 + y;
    measureNumber = 1;
  }

  /**
   * Converts a unit x to pixels with 0.267 unit sizes per unit. With unit size 15 and originX 40,
   * x = 6 gives 6 * 15 * 0.267 = 24.03, truncated to 24, so 64.
   */
  public int uxToReal(int x) {
    return originX + (int) (x * Note.unitSize * 0.267);
  }

  /**
   * Unit y grows downward by one full unit size from the top of the given staff.
   */
  public int uyToReal(int y, int staff) {
    return staffTops[staff] + y * Note.unitSize;
  }

  /**
   * A new row chunk is allocated when the staff's count is a multiple of 100, including 0. With
   * all set, the same Note is stored in all four rows, while the growth decision and new length
   * come from the given staff. For example, a count of 100 grows the row to 200 slots.
   */
  public void append(int staff, Note note, boolean all) {
    int oldLen = noteCounts[staff];
    int renew = noteCounts[staff] % 100 == 0 ? 1 : 0;
    int st = all ? 3 : staff;
    int i = all ? 0 : staff;
    for (; i <= st; i++) {
      if (renew == 1) {
        if (notes[i] == null) {
          notes[i] = new Note[100];
        } else {
          notes[i] = (Note[]) resizeArray(notes[i], oldLen + 100);
        }
      }
      notes[i][noteCounts[i]] = note;
      noteCounts[i] = noteCounts[i] + 1;
    }
  }

  /**
   * Shifts the entries after index + num left by num and fills the vacated tail with null. With
   * count 5, index 1 and num 2, slots 1 to 4 become old entries 3, 4, null, null and the count
   * drops to 3. The count only drops for positions that existed, so removing past the end shortens
   * it by count - index.
   */
  public void delete(int staff, int index, int num) {
    int j = index + num;
    int count = noteCounts[staff];
    for (int i = index; i < count; i++) {
      notes[staff][i] = j >= count ? null : notes[staff][j];
      if (i < index + num) {
        noteCounts[staff] = noteCounts[staff] - 1;
      }
      j++;
    }
  }

  /**
   * With count 4, index 1 and num 2, the appends raise the count to 6. The first copy moves old
   * slots 1 to 3 into 3 to 5, over the appended copies, and the second puts the new notes into
   * slots 1 and 2.
   */
  public void insert(int staff, int index, int num, Note[] newNotes) {
    for (int i = index; i < index + num; i++) {
      append(staff, newNotes[i - index], false);
    }
    // the appended notes move to index, the notes after it behind them
    System.arraycopy(notes[staff], index, notes[staff], index + num, noteCounts[staff] - num - index);
    System.arraycopy(newNotes, 0, notes[staff], index, num);
  }

  /**
   * Scans staff 0 from start, skipping control entries and notes with blank text. It returns the
   * first index whose unit x equals x, -2 once a note lies at or beyond both x and y, -1 when the
   * scan ends, and -3 if any exception is thrown during the scan.
   */
  public int getNoteIndexByUnitPosition(int x, int y, int start) {
    try {
      for (int i = start; i < noteCounts[0]; i++) {
        if (notes[0][i].getHeptatone() > 8) {
          continue;
        }
        if (notes[0][i].getTxt().trim().equals("")) {
          continue;
        }
        Point p = notes[0][i].getuXuPipe();
        if (p.x == x) {
          return i;
        }
        if (p.x >= x && p.y >= y) {
          return -2;
        }
      }
      return -1;
    } catch (Exception ex) {
      return -3;
    }
  }

  /**
   * Counts how many line boundaries the real notes up to index have passed. At most one boundary
   * is counted per note, and the count stops at pipeBoundaries.length - 1. With boundaries {3, 7}
   * and index 5, note 3 raises t to 1, note 4 hits the cap, and the method returns 1.
   */
  public int getPipeNumber(int staff, int index) {
    int t = 0;
    for (int i = 0; i <= index; i++) {
      if (notes[staff][i].getHeptatone() > 8) {
        continue;
      }
      if (t >= pipeBoundaries.length - 1) {
        break;
      }
      if (i < pipeBoundaries[t]) {
        continue;
      }
      t++;
    }
    return t;
  }

  /**
   * Returns the first note on staff 0 whose right edge lies right of x and whose lower bound lies
   * below y. As it walks, it moves to the next line at each boundary and reloads the static
   * pipeSpacings, so those hold the last visited line's values afterward. pipeCodes needs an entry
   * for every line index reached.
   */
  public int getNoteIndexByRealPosition(int x, int y, int staff) {
    pipeIndex = 0;
    for (int i = 0; i < noteCounts[0]; i++) {
      if (notes[0][i].getHeptatone() > 8) {
        continue;
      }
      if (pipeIndex < pipeBoundaries.length && i >= pipeBoundaries[pipeIndex]) {
        pipeIndex++;
      }
      Point p = notes[0][i].getuXuPipe();
      int dx = notes[0][i].getNoteWidth();
      int nb = 0;
      int px = uxToReal(p.x + dx);
      int py = uyToReal(p.y, 0);
      // The lower bound is py + (nb - 2) units. For example, two voices with zero spacings and
      // offset 0 give nb = 0 + 1 + 6 = 7, so the note is hit above py + 5 units.
      newPipeSpaces(JCanvas.pipeCodes[pipeIndex]);
      for (int j = 0; j < voiceCount; j++) {
        nb += JCanvas.pipeSpacings[j];
      }
      int v = 0;
      if (pipeIndex < JCanvas.pipeOffsets.length) {
        v = JCanvas.pipeOffsets[pipeIndex];
      }
      if (voiceCount >= 3) {
        nb += 5;
      } else {
        nb += 1;
      }
      nb += v + 6;
      if (px > x && py + (nb - 2) * Note.unitSize > y) {
        return i;
      }
    }
    return -1;
  }

  // Splits a four-digit code into per-voice spacings; digits 8 and 9 stand for -2 and -1.
  static void newPipeSpaces(int code) {
    JCanvas.pipeSpacings[3] = code % 10;
    if (JCanvas.pipeSpacings[3] >= 8) {
      JCanvas.pipeSpacings[3] -= 10;
    }
    code /= 10;
    JCanvas.pipeSpacings[2] = code % 10;
    if (JCanvas.pipeSpacings[2] >= 8) {
      JCanvas.pipeSpacings[2] -= 10;
    }
    code /= 10;
    JCanvas.pipeSpacings[1] = code % 10;
    if (JCanvas.pipeSpacings[1] >= 8) {
      JCanvas.pipeSpacings[1] -= 10;
    }
    code /= 10;
    JCanvas.pipeSpacings[0] = code % 10;
    if (JCanvas.pipeSpacings[0] >= 8) {
      JCanvas.pipeSpacings[0] -= 10;
    }
  }

  /**
   * Redraws the whole image from notes. The outer loop visits staff 0's entries: control entries
   * update queued state or draw bars and markers at once, and each real note runs an inner pass
   * over all four staves. That pass places the entry, draws it, tracks beam, tuplet, tie and slur
   * state per staff, and draws queued annotations and lyrics. notes[0] must hold at least one
   * entry.
   */
  public void RefreshImage(Graphics2D g2) {
    int i, j, x, x1, xa, xb, y, y1, y2, dx, dur;
    // For example, baseVoiceCount 4 with reduceVoices set gives three drawn voices.
    voiceCount = baseVoiceCount + (reduceVoices ? -1 : 0);
    // DispReset runs before the measure-number adjustment below, so bottomY uses the count without
    // the extra voice.
    DispReset(40, 6);
    if (showMeasureNumbers && Note.staffNotation) {
      // Measure numbers in staff notation add one voice, up to four.
      if (voiceCount <= 3) {
        voiceCount++;
      }
    }
    int w = image.getWidth();
    int h = image.getHeight();
    // Clear mode wipes the image to transparent pixels; SrcOver is restored so later drawing
    // blends normally.
    g2.setComposite(AlphaComposite.Clear);
    g2.fillRect(0, 0, w, h);
    g2.setComposite(AlphaComposite.SrcOver);
    boolean[] flagOutBeam = new boolean[4];
    beamContinues = new boolean[4];
    Note.barMarks = new short[]{1000, 1000, 1000, 1000};
    int[] labOctave = new int[4];
    int[] tupleState = new int[4];
    speedDrawn = false;
    speedMarkPoint = new Point(-1, -1);
    Point tupletStart = new Point(0, 0);
    hasPendingLabel = false;
    hasMeterSignature = false;
    hasTempoChange = false;
    hasVerseMarker = false;
    hasSpeedChange = false;
    hasVolume = false;
    hasVolumeChange = false;
    hasInstrument = false;
    fiveLinesDrawn = false;
    slurStartX = new int[]{-1, -1, -1, -1};
    tieState = new int[]{0, 0, 0, 0};
    tieStartX = new int[]{-1, -1, -1, -1};
    // x1 holds the unit x of the control entry that queued an annotation; queued items are drawn
    // at the first note whose x differs from it.
    x1 = -1;
    notes[0][0].setuXuPipe(0, 0);
    int pipeCount = 0;
    int firstEnding = 0;
    for (i = 0; i < noteCounts[0]; i++) {
      if (notes[0][i] == null) {
        break;
      }
      int fx = notes[0][i].getHeptatone();
      // A control entry first takes the position of the entry before it.
      Point p = i > 0 ? notes[0][i - 1].getuXuPipe() : new Point(0, 0);
      dx = 6;
      // dx is the width of the nearest earlier real note (heptatone below 8), or 6 when there is
      // none.
      for (j = 1; i - j >= 0; j++) {
        if (notes[0][i - j].getHeptatone() < 8) {
          dx = notes[0][i - j].getNoteWidth();
          break;
        }
      }
      if (fx > 8) {
        switch (fx) {
          // A meter entry stores its numerator in the octave field and its denominator in the
          // duration field; the text is drawn later at the next note.
          case 9:
            notes[0][i].setuXuPipe(p.x, p.y);
            lastOctave = notes[0][i].getOctave();
            lastDuration = notes[0][i].getDuration();
            hasMeterSignature = true;
            x1 = p.x;
            meterNumerator = notes[0][i].getOctave();
            meterDenominator = notes[0][i].getDuration();
            break;
          case 10:
            break;
          // A positive duration draws the next key signature in place and advances x by 6.
          // Otherwise a key name is queued, taken from the upper table when the text's first
          // character sorts below '`' (an empty text counts as a space) and from the lower table
          // otherwise.
          case 11:
            dur = notes[0][i].getDuration();
            if (dur > 0) {
              notes[0][i].setuXuPipe(p.x + 6, p.y);
              keySignatureIndex++;
              DrawSignature(uxToReal(p.x + dx - 5), p.y, g2);
            } else {
              notes[0][i].setuXuPipe(p.x, p.y);
              keySignatureIndex++;
              hasPendingLabel = true;
              dur = notes[0][i].getOctave();
              labelText = (notes[0][i].getTxt().length() == 0 ? ' ' : notes[0][i].getTxt().charAt(0)) < '`'
                      ? Note.upperKeyNames[dur] : Note.lowerKeyNames[dur];
              if (labelText.equals("b")) {
                labelText = "~b";
              }
              x1 = p.x;
            }
            break;
          // The duration splits into a bar style, duration / 4, and a dot offset from duration %
          // 4. For example, duration 6 gives style 1 and fa = 0.5, and remainder 1 gives fa =
          // -0.5. Duration 0 with base 0 or 3 only sets the position.
          case 12:
            dur = notes[0][i].getDuration();
            int base = notes[0][i].getOctave();
            if (dur == 0 && (base == 0 || base == 3)) {
              notes[0][i].setuXuPipe(p.x, p.y);
            } else {
              int backSpace = dur / 4;
              j = dur % 4;
              float fa = 0;
              if (j == 1) {
                fa = -0.5f;
              }
              if (j == 2) {
                fa += 0.5f;
              }
              for (int stf = 0; stf < maxStaves; stf++) {
                // In staff notation voices are drawn in pairs on the even staff tops, so odd
                // staves are skipped here.
                if (Note.staffNotation && (stf % 2 == 1)) {
                  continue;
                }
                if (stf >= voiceCount) {
                  continue;
                }
                int staffY = uyToReal(p.y + (Note.staffNotation && stf >= 2 ? 1 : 0), stf);
                x = uxToReal(p.x + dx);
                // xa and xb are the two bar positions, one and two unit steps past the previous
                // note's right edge, both moved by fa steps.
                xa = x + (int) ((fa + 1) * Note.unitSize * 0.267);
                xb = x + (int) ((fa + 2) * Note.unitSize * 0.267);
                // Dot diameter is a fifth of the unit size, but never below 3 pixels.
                int h1 = Math.max(3, (int) (Note.unitSize * 0.2));
                g2.setColor(Color.black);
                if (backSpace == 0) {
                  if (stf == 0) {
                    notes[stf][i].setuXuPipe(p.x, p.y);
                    // This local shadows the field. When Composer.verseCount is 0 it falls back to
                    // the lyric line count, with at least 1.
                    int verses = Composer.verseCount == 0 ? Math.max(1, measureLength) : Composer.verseCount;
                    markerSpace = notes[stf][i].getSpace();
                    // A space of 0 means no marker. A positive space lifts the marker by space +
                    // 0.25 units; a negative one uses 0.75.
                    if (markerSpace != 0) {
                      // Base 9 draws a blue corner mark at once, ending at the previous note's
                      // right edge.
                      if (base == 9) {
                        markerPoint = new Point(p.x + dx, p.y);
                        x = uxToReal(markerPoint.x);
                        y = uyToReal(p.y, 0) - (int) ((markerSpace > 0 ? markerSpace + 0.25 : 0.75) * Note.unitSize);
                        g2.setColor(Color.blue);
                        g2.drawLine(x - Note.unitSize, y, x, y);
                        g2.drawLine(x, y, x, y + (int) (0.3 * Note.unitSize));
                        g2.setColor(Color.black);
                      } else {
                        // The other bases set verseText and queue it, so it is drawn with its
                        // bracket at the next note.
                        hasVerseMarker = true;
                        x1 = p.x;
                        switch (base) {
                          case 4:
                          case 8:
                            if (base == 4) {
                              // For example, 3 verses give "1~2", and 2 or fewer give "1".
                              verseText = verses <= 2 ? "1" : "1~" + (verses - 1);
                            } else {
                              if (verses != 1) {
                                // For example, 4 verses give the suffix "~4", 2 verses give none,
                                // and a lyric line count of 0 gives "~last".
                                verseText = "start here for verse 2"
                                        + (measureLength == 0 ? "~last" : verses == 2 ? "" : "~" + verses);
                                if (Composer.verseStart != i) {
                                  verseText += ",skip this section for verse 1";
                                }
                              }
                            }
                            break;
                          case 10:
                            // The leading underscore makes the queued drawing below strip it and
                            // omit the bracket.
                            verseText = "_D.S.";
                            break;
                          case 1:
                            firstEnding = 1;
                            verseText = "1";
                            break;
                          case 2:
                          case 5:
                            if (base == 2) {
                              // a second ending is only marked after a first one
                              if (firstEnding == 0) {
                                hasVerseMarker = false;
                                break;
                              }
                              firstEnding = 0;
                            }
                            verseText = base == 2 ? "2" : "last";
                            break;
                          case 11:
                          case 12:
                          case 13:
                          case 14:
                            // These bases draw their text at once, without a bracket, so nothing
                            // is queued.
                            hasVerseMarker = false;
                            switch (base) {
                              case 11:
                              case 12:
                                verseText = "D.S.~FINE";
                                break;
                              case 13:
                                verseText = "FINE";
                                break;
                              case 14:
                                verseText = "NEXT";
                                break;
                            }
                            x = uxToReal(p.x);
                            y = uyToReal(p.y, 0) - (int) ((markerSpace > 0 ? markerSpace : 0.5f) * Note.unitSize);
                            g2.setColor(Color.blue);
                            g2.drawString(verseText, x, y - (int) (Note.unitSize * 0.1));
                            break;
                          default:
                            break;
                        }
                      }
                    }
                  }
                } else {
                  // Bars move the position 6 units right. Backspace values 1 to 5 choose pairs or
                  // single bars of DrawBar styles 1 and 3; any other value draws no bar.
                  notes[stf][i].setuXuPipe(p.x + 6, p.y);
                  switch (backSpace) {
                    case 5:
                      notes[stf][i].DrawBar(xa, staffY, 3);
                      break;
                    case 4:
                      notes[stf][i].DrawBar(xa, staffY, 3);
                      notes[stf][i].DrawBar(xb, staffY, 3);
                      break;
                    case 3:
                      notes[stf][i].DrawBar(xa, staffY, 3);
                      notes[stf][i].DrawBar(xb, staffY, 1);
                      break;
                    case 2:
                      notes[stf][i].DrawBar(xa, staffY, 1);
                      notes[stf][i].DrawBar(xb, staffY, 3);
                      break;
                    case 1:
                      notes[stf][i].DrawBar(xa, staffY, 1);
                      notes[stf][i].DrawBar(xb, staffY, 1);
                      break;
                  }
                  // Two dots are drawn only when the duration remainder set fa, one pair per drawn
                  // staff.
                  if (fa != 0) {
                    if (Note.staffNotation) {
                      g2.fillOval(xa - (int) (fa * Note.unitSize), staffY + (int) (0.7 * Note.unitSize), h1, h1);
                      g2.fillOval(xa - (int) (fa * Note.unitSize), staffY + (int) (0.2 * Note.unitSize), h1, h1);
                    } else {
                      g2.fillOval(xa - (int) (fa * Note.unitSize), staffY - (int) (0.6 * Note.unitSize), h1, h1);
                      g2.fillOval(xa - (int) (fa * Note.unitSize), staffY - (int) (0.2 * Note.unitSize), h1, h1);
                    }
                  }
                }
              }
            }
            break;
          // These entries carry their value in the octave field and a channel in the bits field,
          // where 0 prints as "all". They take effect only when their space is non-zero.
          case 13:
          case 15:
          case 16:
          case 17:
          case 18:
            notes[0][i].setuXuPipe(p.x, p.y);
            int space = notes[0][i].getSpace();
            if (space != 0) {
              fx = notes[0][i].getOctave();
              j = notes[0][i].getBits();
              x1 = p.x;
              switch (notes[0][i].getHeptatone()) {
                case 13:
                  // The first tempo entry is remembered as point (staff 0, entry i) and drawn by
                  // DrawSpeed at the first line break. Any later one, or one after that draw,
                  // becomes queued "♩=" text.
                  if (!speedDrawn) {
                    speedMarkPoint = new Point(0, i);
                  } else {
                    hasTempoChange = true;
                    tempoValue = fx;
                  }
                  break;
                case 15:
                  speedSpace = space;
                  hasSpeedChange = true;
                  // For example, -3 gives "accelerate:3", 3 gives "slow down:3", and 0 gives
                  // "speed keeps".
                  speedText = "" + (fx > 0 ? "slow down:" : "accelerate:") + Math.abs(fx);
                  if (fx == 0) {
                    speedText = "speed keeps";
                  }
                  break;
                case 16:
                  volumeSpace = space;
                  hasVolume = true;
                  // For example, channel 2 with value 100 gives "ch 2 vol=100".
                  volumeText = "ch " + (j == 0 ? "all" : j) + " vol=" + fx;
                  break;
                case 17:
                  volumeSpace = space;
                  hasVolumeChange = true;
                  volumeChangeText = "ch " + (j == 0 ? "all" : j) + " " + (fx > 0 ? "vol down:" : "vol up:") + Math.abs(fx);
                  if (fx == 0) {
                    volumeChangeText = "vol keeps";
                  }
                  break;
                case 18:
                  instrumentSpace = space;
                  hasInstrument = true;
                  instrumentText = "ch " + (j == 0 ? "all" : j) + " inst=" + fx;
                  break;
              }
            }
            break;
          default:
            // Entry 0 keeps the origin set before the loop.
            if (i > 0) {
              notes[0][i].setuXuPipe(p.x, p.y);
            }
            break;
        }
      } else {
        // In staff notation the first real note draws the staff lines and signature once; each
        // line break draws them again.
        if (Note.staffNotation && !fiveLinesDrawn) {
          DrawFiveLinesAndSignature(0, w, g2);
        }
        Note.drawCount = 0;
        for (int stf = 0; stf <= 3; stf++) {
          if (notes[stf] == null) {
            continue;
          }
          // With separate voices, each staff follows its own previous entry's position; otherwise
          // every staff follows staff 0's previous position.
          if (Note.separateVoices) {
            p = i > 0 ? notes[stf][i - 1].getuXuPipe() : new Point(0, 0);
          }
          dx = 0;
          int lastDashTime = 0;
          int previousTime = 0;
          if (i > 0) {
            int ii = i - 1;
            // Walks back over control entries, stopping at index 0. If it stops on a control
            // entry, the time becomes 0 while dx still takes that entry's width.
            while (notes[stf][ii].getHeptatone() > 8 && ii != 0) {
              ii--;
            }
            dx = notes[stf][ii].getNoteWidth();
            lastDashTime = previousTime = notes[stf][ii].getHeptatone() > 8 ? 0 : notes[stf][ii].getNoteTimePosition();
          }
          int barWidth = notes[stf][i].getNoteWidth();
          int flag = notes[stf][i].getBits();
          boolean beamContinued = beamContinues[stf];
          beamContinues[stf] = false;
          int dashExtension = 0;
          int extCount = 0;
          // A beam group starts when bit 8 is set with bit 16 clear, or when the next entry is a
          // continuation (heptatone 8). The scan sums the continuations' extensions, takes the
          // last one's time as lastDashTime, and leaves extCount at the number of continuations
          // found before the next other entry.
          if ((flag & 0x18) == 8 || i + 1 != noteCounts[0] && notes[stf][i + 1].getHeptatone() == 8) {
            int beamDir = stf % 2 == 0 ? 100 : -100;
            // tupletBeams is set only when bits 8 and 64 are both present.
            Note.tupletBeams[stf] = (flag & 8) > 0 && (flag & 64) > 0 ? 1 : 0;
            extCount = 1;
            while (extCount < 100 && i + extCount < noteCounts[stf]) {
              dashExtension += notes[stf][i + extCount].getExtension();
              if (notes[stf][i + extCount].getHeptatone() != 8) {
                dashExtension -= notes[stf][i + extCount].getExtension();
                extCount--;
                break;
              } else {
                lastDashTime = notes[stf][i + extCount].getNoteTimePosition();
                if ((notes[stf][i + extCount - 1].getBits() & 1024) > 0) {
                  beamContinues[stf] = true;
                }
              }
              extCount++;
            }
            Note.beamStarts[stf] = 0;
            Note.beamDirections[stf] = beamDir;
          }
          if (notePositions.length != 0) {
            if (stf == 0) {
              // A space of 100 or more starts a new line, handled first on staff 0 for this entry.
              if (notes[stf][i].getSpace() >= 100) {
                if (pipeCount == 0) {
                  // The first break fixes the width used to centre the title.
                  canvasWidth = uxToReal(p.x);
                }
                if (!speedDrawn && speedMarkPoint.x >= 0) {
                  speedDrawn = true;
                  notes[speedMarkPoint.x][speedMarkPoint.y].DrawSpeed(uxToReal(p.x), uyToReal(p.y, 0) - Note.unitSize * 3);
                }
                notePositions[pipeCount] = new Point(p.x + dx, p.y);
                pipeCount++;
                int nextOffset = 0;
                int ov = 0;
                // An offset lookup past the end of pipeOffsets is caught, and the offset stays 0.
                try {
                  nextOffset = JCanvas.pipeOffsets[pipeCount];
                  ov = JCanvas.pipeOffsets[pipeCount - 1];
                } catch (Exception ex) {
                }
                // Drop in units to the next line. For example, offset 0, zero spacings and two
                // voices give 0 + 6 + 0 + 0 + 1 = 7.
                verticalOffset = ov + 6 + JCanvas.pipeSpacings[0] + JCanvas.pipeSpacings[1] + (voiceCount >= 3 ? JCanvas.pipeSpacings[2] + JCanvas.pipeSpacings[3] + 5 : 1);

                g2.setColor(new Color(192, 192, 192));
                // Grey band half a unit tall across the full width, drawn between the lines.
                g2.fillRect(0, (int) (staffTops[0] + (p.y + verticalOffset - JCanvas.pipeSpacings[0] - 2.5) * Note.unitSize), w, Note.unitSize / 2);
                newPipeSpaces(JCanvas.pipeCodes[pipeCount]);
                // The new tops use the fixed base of 6 units and the next line's spacing code; the
                // drop itself is carried in the notes' unit y.
                staffTops[0] = (6 + JCanvas.pipeSpacings[0]) * Note.unitSize;
                staffTops[1] = staffTops[0] + (Note.unitSize << 1);
                staffTops[2] = staffTops[0] + (Note.unitSize << 2) + (int) ((nextOffset + JCanvas.pipeSpacings[1] + JCanvas.pipeSpacings[2] + 1.2) * Note.unitSize);
                staffTops[3] = staffTops[2] + (Note.unitSize << 1);
                lineOffset += verticalOffset * Note.unitSize;
                notes[stf][i].setuXuPipe(0, p.y + verticalOffset);
                if (Note.staffNotation) {
                  DrawFiveLinesAndSignature(p.y + verticalOffset, w, g2);
                }
              } else {
                notes[stf][i].setuXuPipe(p.x + dx, p.y);
              }

            } else {
              // Staves 1 to 3 reuse the verticalOffset that staff 0 computed for this entry, since
              // staff 0 is handled first.
              if (notes[stf][i].getSpace() >= 100) {
                notes[stf][i].setuXuPipe(0, p.y + verticalOffset);
              } else {
                notes[stf][i].setuXuPipe(p.x + dx, p.y);
              }
            }
          } else {
            notes[stf][i].setuXuPipe(p.x + dx, p.y);
          }
          p = notes[stf][i].getuXuPipe();
          // A non-negative chord index asks the composer for the chord name, which is drawn above
          // staff 0 unless empty.
          if (notes[stf][i].getChord() >= 0) {
            String chordName = composer.DrawGuitarChord(notes[stf][i]);
            y1 = notes[0][i].getUY();
            // A unit y of 127 is treated as 5. In staff notation the text rises (y - 5 + 2)
            // quarter units when y is 5 or more, otherwise 2; number notation uses 5.
            if (y1 == 127) {
              y1 = 5;
            }
            y2 = Note.staffNotation ? (y1 >= 5 ? y1 - 5 : 0) + 2 : 5;
            y = uyToReal(p.y, 0) - (int) (y2 / 4f * Note.unitSize);
            if (!chordName.equals("")) {
              g2.drawString(chordName, uxToReal(p.x), y);
            }
          }
          if (notes[stf][i].getHeptatone() != 8) {
            // Missing or trailing neighbours count as duration 8; the next duration is passed only
            // when bit 8 is set.
            int nextDur = i == notes[stf].length - 1 ? 8 : notes[stf][i + 1] == null ? 8 : notes[stf][i + 1].getDuration();
            int durNext = (flag & 8) == 0 ? 8 : nextDur;
            int dur0 = i == 0 ? 8 : notes[stf][i - 1].getDuration();
            // The group's time span is lastDashTime - previousTime. It is 0 without continuations,
            // so DrawableDuration returns false and the note is drawn outside a beam.
            flagOutBeam[stf] = !DrawableDuration(lastDashTime - previousTime);
            // A dot value of span / 3 is passed only for separate voices with a beam that was
            // neither broken out nor continued; otherwise 0.
            int dot = !(Note.separateVoices && !flagOutBeam[stf] && beamContinues[stf] == false) ? 0 : (lastDashTime - previousTime) / 3;
            // For a tuplet group whose next entry also has bit 32, the span is scaled by 3/2
            // before the check, and the dot value becomes span / 2.
            if ((Note.tupletBeams[stf] == 1 || extCount > 0) && (flag & 32) != 0 && (notes[stf][i + 1].getBits() & 32) != 0) {
              flagOutBeam[stf] = !DrawableDuration((lastDashTime - previousTime) * 3 / 2);
              dot = (lastDashTime - previousTime) / 2;
            }
            labOctave[stf] = notes[stf][i].getOctave();
            if (extCount > 0) {
              Note.tupletBeams[stf] = 0;
            }
            if (stf < voiceCount) {
              // Staff notation draws voice pairs on the even tops, with the lower pair 1.75 units
              // down instead of 2.
              notes[stf][i].DrawNote(stf, dot, dashExtension, durNext, dur0, (int) (originX + p.x * Note.unitSize * 0.267),
                      staffTops[Note.staffNotation ? (stf / 2) << 1 : stf] + (int) ((p.y + (stf >= 2 && Note.staffNotation ? 1.75 : 2)) * Note.unitSize), i);
            }
            // Tuplet tracking per staff. For three plain notes with bit 32 and no continuations,
            // the first moves the state to 1 and records the start, the second moves it to 2, and
            // the third closes the bracket from the first to the third.
            if ((flag & 32) != 0) {
              boolean closeTuple = false;
              switch (tupleState[stf]) {
                case 0:
                  if (extCount != 2 || flagOutBeam[stf]) {
                    tupleState[stf] = extCount + 1;
                    tupletStart = new Point(p.x, p.y);
                  }
                  break;
                case 1:
                  if (extCount == 1) {
                    closeTuple = true;
                  } else {
                    tupleState[stf] = 2;
                  }
                  break;
                case 2:
                  closeTuple = true;
                  break;
                default:
                  break;
              }
              if (closeTuple) {
                tupleState[stf] = 0;
                if (tupletStart.x >= 0 && stf < voiceCount) {
                  notes[stf][i].DrawTuple((int) (originX + tupletStart.x * Note.unitSize * 0.267),
                          staffTops[stf] + tupletStart.y * Note.unitSize,
                          (int) (originX + p.x * Note.unitSize * 0.267),
                          staffTops[stf] + p.y * Note.unitSize, stf % 2);
                }
              }
            }
          } else {
            // Continuation entries are drawn on their own only when their group was broken out or
            // carried on from before. In number notation the value passed is the last real note's
            // octave + 256.
            if ((flagOutBeam[stf] || beamContinued) && stf < voiceCount) {
              notes[stf][i].DrawNote(stf, Note.staffNotation ? 0 : labOctave[stf] + 256, dashExtension, 8, 8, (int) (originX + p.x * Note.unitSize * 0.267),
                      staffTops[Note.staffNotation ? (stf / 2) << 1 : stf] + (int) ((p.y + (stf >= 2 && Note.staffNotation ? 1.75 : 2)) * Note.unitSize), i);
            }
            if ((flag & 32) != 0 && (flagOutBeam[stf] || beamContinued) && stf < voiceCount) {
              switch (tupleState[stf]) {
                case 0:
                  tupleState[stf] = 1;
                  tupletStart = new Point(p.x, p.y);
                  break;
                case 1:
                  tupleState[stf] = 2;
                  break;
                case 2:
                  tupleState[stf] = 0;
                  notes[stf][i].DrawTuple((int) (originX + tupletStart.x * Note.unitSize * 0.267), staffTops[stf] + tupletStart.y * Note.unitSize,
                          (int) (originX + p.x * Note.unitSize * 0.267), staffTops[stf] + p.y * Note.unitSize, stf % 2);
                  break;
                default:
                  break;
              }
            }
          }
          // Bit 256 opens a slur at this x, and bit 512 draws it to the current x and closes it. A
          // tie only starts while no slur is open.
          if ((flag & 256) > 0) {
            slurStartX[stf] = p.x;
          }
          // Bit 8 without bit 64 starts a tie. The state becomes 1 when the group was broken out
          // or continues, and only state 1 lets the bit-16 entry draw the arc.
          if ((flag & 8) > 0 && (flag & 64) == 0) {
            if (slurStartX[stf] < 0) {
              if (tieState[stf] == 0) {
                tieStartX[stf] = p.x;
              }
              tieState[stf] = flagOutBeam[stf] ? 1 : (beamContinues[stf] && !flagOutBeam[stf] ? 1 : 0);
            }
          }
          // Bit 16 without bit 64 ends a tie; the tie state is reset even when no arc was drawn.
          if ((flag & 16) > 0 && (flag & 64) == 0) {
            if (tieStartX[stf] >= 0 && tieState[stf] == 1 && slurStartX[stf] < 0) {
              if (stf < voiceCount) {
                notes[stf][i].DrawTie(originX + (int) (tieStartX[stf] * Note.unitSize * 0.267), staffTops[stf] + p.y * Note.unitSize,
                        originX + (int) (p.x * Note.unitSize * 0.267), staffTops[stf] + p.y * Note.unitSize, stf % 2);
              }
            }
            tieState[stf] = 0;
            tieStartX[stf] = -1;
          }
          if ((flag & 512) > 0) {
            if (slurStartX[stf] >= 0 && stf < voiceCount) {
              notes[stf][i].DrawTie(originX + (int) (slurStartX[stf] * Note.unitSize * 0.267), staffTops[stf] + p.y * Note.unitSize,
                      originX + (int) (p.x * Note.unitSize * 0.267), staffTops[stf] + p.y * Note.unitSize, stf % 2);
            }
            slurStartX[stf] = -1;
          }
          // Bit 1024 draws a bar half a unit before the note's right edge. Measure numbers start
          // at 1 and are raised before drawing, so the first bar shows 2.
          if ((flag & 1024) > 0) {
            x = (int) (originX + (p.x + barWidth) * Note.unitSize * 0.267 - Note.unitSize / 2);
            int y0 = staffTops[Note.staffNotation ? (stf / 2) << 1 : stf] + (p.y + (stf >= 2 && Note.staffNotation ? 1 : 0)) * Note.unitSize;
            if (stf < voiceCount) {
              notes[stf][i].DrawBar(x, y0, 1);
            }
            if (showMeasureNumbers && stf == 0) {
              measureNumber++;
              g2.setColor(Color.blue);
              g2.drawString("" + measureNumber, x, y0 - Note.unitSize * (Note.staffNotation ? 0.5f : 0.75f));
              g2.setColor(Color.black);
            }
            if (stf == 3) {
              Note.barTexts[0] = "";
              Note.barTexts[1] = "";
            }
            Note.barMarks[stf] = 1000;
          }
          g2.setColor(Color.black);
          // Queued items wait until the note's x differs from the control entry's x1, or the note
          // lies before cursorIndex; in that case they sit one unit higher.
          if (hasMeterSignature && (x1 != p.x || i < cursorIndex)) {
            hasMeterSignature = false;
            // lastDuration equals the meter's denominator, so a denominator other than 2, 4 or 8
            // is drawn in red.
            if (!(lastDuration == 2 || lastDuration == 4 || lastDuration == 8)) {
              g2.setColor(Color.red);
            }
            g2.drawString("" + meterNumerator + "/" + meterDenominator, uxToReal(p.x) + (Note.unitSize << 1),
                    uyToReal(p.y - (i >= cursorIndex ? 2 : 3), 0));
          }
          if (hasPendingLabel && (x1 != p.x || i < cursorIndex)) {
            hasPendingLabel = false;
            g2.drawString(labelText, uxToReal(p.x), uyToReal(p.y, 0) - Note.unitSize * (i >= cursorIndex ? 2 : 3));
          }
          if (hasTempoChange && (x1 != p.x || i < cursorIndex)) {
            hasTempoChange = false;
            g2.drawString("\u2669= " + tempoValue, uxToReal(p.x) + Note.unitSize * 9 / 2, uyToReal(p.y, 0) - (Note.unitSize << 1));
          }
          // All queued texts share the note's x and are drawn in blue, each at the height given by
          // its own space.
          if ((hasVerseMarker || hasSpeedChange || hasVolumeChange || hasVolume || hasInstrument)
                  && (x1 != p.x || i < cursorIndex)) {
            x = uxToReal(p.x);
            y = 0;
            g2.setColor(Color.blue);
            if (hasVerseMarker) {
              hasVerseMarker = false;
              if (!verseText.startsWith("_")) {
                y = uyToReal(p.y, 0) - (int) ((markerSpace > 0 ? markerSpace + 0.25 : 0.75) * Note.unitSize);
                g2.drawLine(x, y, x + Note.unitSize, y);
                g2.drawLine(x, y, x, y + (int) (0.3 * Note.unitSize));
                g2.drawString(verseText, x, y - (int) (Note.unitSize * 0.1));
              } else {
                verseText = verseText.substring(1);
                y = uyToReal(p.y, 0) - (int) ((markerSpace > 0 ? markerSpace : 0.5f) * Note.unitSize);
                g2.drawString(verseText, x, y - (int) (Note.unitSize * 0.1));
              }
            }
            if (hasSpeedChange) {
              hasSpeedChange = false;
              y = uyToReal(p.y, 0) - (int) ((speedSpace > 0 ? speedSpace : 0.5f) * Note.unitSize);
              g2.drawString(speedText, x, y - (int) (Note.unitSize * 0.1));
            }
            if (hasVolumeChange) {
              y = uyToReal(p.y, 0) - (int) ((volumeSpace > 0 ? volumeSpace : 0.5f) * Note.unitSize);
              hasVolumeChange = false;
              g2.drawString(volumeChangeText, x, y - (int) (Note.unitSize * 0.1));
            }
            if (hasVolume) {
              y = uyToReal(p.y, 0) - (int) ((volumeSpace > 0 ? volumeSpace : 0.5f) * Note.unitSize);
              hasVolume = false;
              g2.drawString(volumeText, x, y - (int) (Note.unitSize * 0.1));
            }
            if (hasInstrument) {
              y = uyToReal(p.y, 0) - (int) ((instrumentSpace > 0 ? instrumentSpace : 0.5f) * Note.unitSize);
              hasInstrument = false;
              g2.drawString(instrumentText, x, y - (int) (Note.unitSize * 0.1));
            }
          }
          g2.setColor(Color.black);
          // Text is split on '$'. The first piece is lyrics and the rest are directives, and both
          // are handled only for staff 0.
          String[] words = notes[stf][i].getFullTxt().trim().split("[$]");
          if (stf == 0) {
            if (!words[0].trim().equals("")) {
              // The lyric becomes the part before the first '_'; after this the directive loop
              // below walks the '_' pieces instead of the '$' pieces.
              if (words[0].contains("_")) {
                words = words[0].split("_");
              }
              Lyrics ly = new Lyrics();
              // LyricSplit is called for each character position, and a true result means ly.word
              // is ready to draw on lyric line ly.line below staff 1.
              for (j = 0; j < words[0].length(); j++) {
                if (ly.LyricSplit(j, words[0])) {
                  // Bit 4096 lowers the lyric by half a unit.
                  int vt = (notes[stf][i].getBits() & 4096) > 0 ? 1 : 0;
                  String word = ly.word;
                  int dt = p.x;
                  // A word starting with a digit moves 3 units left and gets a '.' after the
                  // digit; for example, "2love" is drawn as "2.love".
                  if (word.matches("[0-9].*")) {
                    try {
                      int number = Integer.parseInt(word.substring(0, 1));
                      dt -= 3;
                      word = number % 10 + "." + word.substring(1);
                    } catch (Exception ex) {
                    }
                  }
                  notes[stf][i].DrawText(uxToReal(dt),
                          uyToReal(p.y + 1 + ly.line + JCanvas.pipeSpacings[1], 1) + (int) (vt == 1 ? 0.5f * Note.unitSize : 0), word);
                  // After a quote character, the next character is skipped and the quote cleared.
                  if (j < words[0].length() - 1) {
                    if (ly.quote == '"' || ly.quote == '\'') {
                      j++;
                      ly.quote = ' ';
                    }
                  }
                  if (ly.wordEnd) {
                    ly.wordEnd = false;
                    ly.word = "";
                  }
                }
              }
            }
            for (j = 1; j < words.length; j++) {
              words[j] = words[j].trim();
              try {
                // The first character is a 1-based voice number. '0' passes the rest to SlowDown
                // and ends the loop. Non-digits throw, and the surrounding handler ignores the
                // piece.
                int voice = Integer.parseInt(words[j].substring(0, 1)) - 1;
                if (voice == -1) {
                  SlowDown(words[j].substring(1));
                  break;
                }
                if (voice >= 4) {
                  try {
                    // Voices 5 to 9 place free text. For example, "523Hi" gives 523 - 500 = 23, so
                    // a shift of 3 and an origin of 2, and "Hi" is drawn 2 units below staff 1 and
                    // 3 units left.
                    int origin = Integer.parseInt(words[j].substring(0, 3)) - 500;
                    int shift = origin % 10;
                    origin /= 10;
                    y = uyToReal(p.y, 1) + Note.unitSize * origin;
                    g2.drawString(words[j].substring(3), uxToReal(p.x - shift), y);
                  } catch (Exception ex) {
                  }
                } else {
                  // The second character gives the distance in units. Odd voices are placed below
                  // and even voices above, and number notation adds one unit.
                  int v = Integer.parseInt(words[j].substring(1, 2));
                  if (!Note.staffNotation) {
                    v++;
                  }
                  float fa = voice % 2 == 1 ? v : -v;
                  if (Note.staffNotation) {
                    switch (voice) {
                      default:
                        break;
                      case 0:
                        fa -= 0.7f;
                        break;
                      case 1:
                        fa += 0.2f;
                        break;
                      case 3:
                        fa += 0.9f;
                        // The two additions give voice 3 a total of 1.2 units.
                        fa += 0.3f;
                        break;
                      case 2:
                        fa += 0.3f;
                        break;
                    }
                  }
                  g2.setColor(Color.blue);
                  // The text after '_' becomes slow-down text. Without a '_', parts has one
                  // element, and the exception from reading parts[1] is caught after the text is
                  // drawn.
                  String[] parts = words[j].substring(2).split("_");
                  g2.drawString(parts[0], uxToReal(p.x), uyToReal(p.y, voice) + Note.unitSize * fa);
                  g2.setColor(Color.black);
                  if (!parts[1].equals("")) {
                    SlowDown(parts[1]);
                    break;
                  }
                }
              } catch (Exception ex) {
              }
            }
          }
        }
      }
    }
    FontMetrics fm = g2.getFontMetrics();
    int titleLength = fm.stringWidth(title);
    // The title font scales to fit the width less two units, capped at twice the unit size. For
    // example, width 1000, unit size 15 and a 200-pixel title give about 4.85, capped at 2, so
    // size 30. An empty title gives an infinite ratio and also gets 2.
    float fx = Math.min((float) (canvasWidth - 2 * Note.unitSize) / titleLength, 2);
    Font f = g2.getFont();
    g2.setFont(new Font(f.getFontName(), f.getStyle(), (int) (Note.unitSize * fx)));
    g2.setColor(Color.black);
    fm = g2.getFontMetrics();
    titleLength = fm.stringWidth(title);
    g2.drawString(title, (canvasWidth - titleLength) / 2, Note.unitSize << 1);
    // Page number 0 prints pageLabel instead of the number.
    g2.drawString("" + (pageNumber == 0 ? pageLabel : pageNumber), originX, Note.unitSize << 1);
    g2.setFont(new Font(f.getFontName(), f.getStyle(), f.getSize()));
    // Every refresh also moves ControlPanel.dialog to (100, 100).
    ControlPanel.dialog.setLocation(100, 100);
  }

  /**
   * Queues text as a speed change, so it is drawn with the other annotations at the current or
   * next note.
   */
  private void SlowDown(String s) {
    speedText = s;
    speedSpace = 2; // above a speed change's text at the same note
    hasSpeedChange = true;
  }

  /**
   * Draws five grey lines half a unit apart, from ub - 0.5 to ub + 1.5 units below the top staff,
   * across to x0. With three or more voices the lower staff gets the same lines one unit lower.
   * The signature is then drawn at x 0.
   */
  private void DrawFiveLinesAndSignature(int ub, int x0, Graphics2D g2) {
    int y;
    fiveLinesDrawn = true;
    g2.setColor(new Color(96, 96, 96));
    for (int i = -1; i < 4; i++) {
      y = (int) (staffTops[0] + (ub + i * 0.5) * Note.unitSize);
      g2.drawLine(0, y, x0, y);
      if (voiceCount >= 3) {
        y = (int) (staffTops[2] + (ub + i * 0.5 + 1.) * Note.unitSize);
        g2.drawLine(0, y, x0, y);
      }
    }
    g2.setColor(Color.black);
    DrawSignature(0, ub, g2);
  }

  private void DrawSignature(int x1, int y1, Graphics2D g2) {
    // The cases fall through, so value 0 draws six flats (cases 0 to 5) and 5 draws one; likewise
    // 12 draws six sharps and 7 draws one. Each case k draws at (6 - k) / 3 unit sizes, and for
    // sharps at (k - 6) / 3. Value 6 or no key draws clefs; values with no case draw nothing.
    switch (JCanvas.keySignatureIndex < 0 ? 6 : JCanvas.keySignatures[JCanvas.keySignatureIndex]) {
      case 0:
        g2.drawString("\u266d", x1 + Note.unitSize * 6 / 3, staffTops[0] + (y1 + 0.5f - 0.0625f) * Note.unitSize);
        if (voiceCount >= 3) {
          g2.drawString("\u266d", x1 + Note.unitSize * 6 / 3, staffTops[2] + (y1 + 1 + 0.5f + 0.4375f) * Note.unitSize);
        }
      case 1:
        g2.drawString("\u266d", x1 + Note.unitSize * 5 / 3, staffTops[0] + (y1 + 1.25f - 0.0625f) * Note.unitSize);
        if (voiceCount >= 3) {
          g2.drawString("\u266d", x1 + Note.unitSize * 5 / 3, staffTops[2] + (y1 + 1 + 1.25f + 0.4375f) * Note.unitSize);
        }
      case 2:
        g2.drawString("\u266d", x1 + Note.unitSize * 4 / 3, staffTops[0] + (y1 + 0.25f - 0.0625f) * Note.unitSize);
        if (voiceCount >= 3) {
          g2.drawString("\u266d", x1 + Note.unitSize * 4 / 3, staffTops[2] + (y1 + 1 + 0.25f + 0.4375f) * Note.unitSize);
        }
      case 3:
        g2.drawString("\u266d", x1 + Note.unitSize * 3 / 3, staffTops[0] + (y1 + 1.0f - 0.0625f) * Note.unitSize);
        if (voiceCount >= 3) {
          g2.drawString("\u266d", x1 + Note.unitSize * 3 / 3, staffTops[2] + (y1 + 1 + 1.0f + 0.4375f) * Note.unitSize);
        }
      case 4:
        g2.drawString("\u266d", x1 + Note.unitSize * 2 / 3, staffTops[0] + (y1 - 0.0625f) * Note.unitSize);
        if (voiceCount >= 3) {
          g2.drawString("\u266d", x1 + Note.unitSize * 2 / 3, staffTops[2] + (y1 + 1 + 0.4375f) * Note.unitSize);
        }
      case 5:
        g2.drawString("\u266d", x1 + Note.unitSize * 1 / 3, staffTops[0] + (y1 + 0.75f - 0.0625f) * Note.unitSize);
        if (voiceCount >= 3) {
          g2.drawString("\u266d", x1 + Note.unitSize * 1 / 3, staffTops[2] + (y1 + 1 + 0.75f + 0.4375f) * Note.unitSize);
        }
        break;
      case 6: {
        // no key signature: draw the clefs instead
        int t = Note.unitSize;
        // The shapes are scaled by the unit size, with t as the x centre and y one unit below the
        // line base.
        int y = staffTops[0] + (y1 + 1) * Note.unitSize;
        int x2 = Note.unitSize / 2;
        GeneralPath hook = new GeneralPath();
        hook.append(new Arc2D.Float(t - x2 * 0.8f, y - x2 * 0.8f, x2 * 1.6f, x2 * 1.6f, 0, 180f, Arc2D.OPEN), true);
        hook.moveTo(t - x2 * 0.8f, y);
        hook.quadTo(t - x2 * 0.1f, y - x2 * 1.6f, t + x2 * 0.6f, y);
        hook.quadTo(t + x2 * 0.5f, y + x2 * 0.8f, t, y + x2);
        hook.quadTo(t + x2 * 0.7f, y + x2 * 0.8f, t + x2 * 0.8f, y);
        hook.moveTo(t, y - x2 * 4);
        hook.quadTo(t + x2 * 0.6f, y - x2 * 3, t, y - x2 * 2);
        hook.curveTo(t - x2 * 1.5f, y - x2, t - x2 * 2, y + x2 * 0.9f, t, y + x2);
        hook.curveTo(t - x2 * 1.5f, y + x2, t - x2 * 2, y - x2, t - x2 * 0.4f, y - x2 * 2);
        hook.quadTo(t + x2 * 0.35f, y - x2 * 2.7f, t, y - x2 * 4);
        g2.fill(hook);
        // The path continues from where the fill left off, and draw strokes the whole path,
        // including the part already filled.
        hook.quadTo(t - x2, y - x2 * 3.25f, t - x2 * 0.5f, y - x2 * 2);
        hook.lineTo(t + x2 * 0.1f, y + x2);
        hook.curveTo(t + x2 * 0.5f, y + x2 * 2.75f, t - x2 * 0.75f, y + x2 * 2.75f, t - x2 * 1.25f, y + x2 * 1.75f);
        g2.draw(hook);
        g2.fillOval(t - x2 * 5 / 4, y + x2 * 3 / 2, x2 / 2, x2 / 2);

        // The lower staff's symbol, made of three dots and a filled curve, is drawn only when
        // three or more voices are shown; reset lets the path be reused.
        if (voiceCount >= 3) {
          t = Note.unitSize * 3 / 4;
          y = staffTops[2] + (y1 + 1) * Note.unitSize;
          hook.reset();
          g2.fillOval(t + x2 * 6 / 5, y - x2 * 3 / 4, x2 / 2, x2 / 2);
          g2.fillOval(t + x2 * 6 / 5, y + x2 / 4, x2 / 2, x2 / 2);
          g2.fillOval(t - x2 * 1, y - x2 / 4, x2 / 2, x2 / 2);

          hook.moveTo(t + x2 / 2, y);
          hook.quadTo(t, y - x2 * 1.2f, t - x2, y);
          hook.curveTo(t - x2 * 0.5f, y - x2 * 1.2f, t + x2 * 0.5f, y - x2 * 1.5f, t + x2, y);
          hook.curveTo(t + x2 * 1.2f, y + x2 * 1, t + x2 * 0.5f, y + x2 * 1.8f, t - x2, y + x2 * 2);
          hook.curveTo(t + x2 * 0.3f, y + x2 * 1.5f, t + x2 * 0.8f, y + x2 * 0.8f, t + x2 * 0.5f, y);
          g2.fill(hook);
        }
        break;
      }
      case 12:
        g2.drawString("\u266F", x1 + Note.unitSize * 6 / 3, staffTops[0] + (y1 + 0.0625f) * Note.unitSize);
        if (voiceCount >= 3) {
          g2.drawString("\u266F", x1 + Note.unitSize * 6 / 3, staffTops[2] + (y1 + 1 + 0.5625f) * Note.unitSize);
        }
      case 11:
        g2.drawString("\u266F", x1 + Note.unitSize * 5 / 3, staffTops[0] + (y1 + 1.0f + 0.0625f) * Note.unitSize);
        if (voiceCount >= 3) {
          g2.drawString("\u266F", x1 + Note.unitSize * 5 / 3, staffTops[2] + (y1 + 1 + 1.0f + 0.5625f) * Note.unitSize);
        }

      case 10:
        g2.drawString("\u266F", x1 + Note.unitSize * 4 / 3, staffTops[0] + (y1 + 0.25f + 0.0625f) * Note.unitSize);
        if (voiceCount >= 3) {
          g2.drawString("\u266F", x1 + Note.unitSize * 4 / 3, staffTops[2] + (y1 + 1 + 0.25f + 0.5625f) * Note.unitSize);
        }

      case 9:
        g2.drawString("\u266F", x1 + Note.unitSize * 3 / 3, staffTops[0] + (y1 - 0.5f + 0.0625f) * Note.unitSize);
        if (voiceCount >= 3) {
          g2.drawString("\u266F", x1 + Note.unitSize * 3 / 3, staffTops[2] + (y1 + 1 - 0.5f + 0.5625f) * Note.unitSize);
        }
      case 8:
        g2.drawString("\u266F", x1 + Note.unitSize * 2 / 3, staffTops[0] + (y1 + 0.5f + 0.0625f) * Note.unitSize);
        if (voiceCount >= 3) {
          g2.drawString("\u266F", x1 + Note.unitSize * 2 / 3, staffTops[2] + (y1 + 1 + 0.5f + 0.5625f) * Note.unitSize);
        }
      case 7:
        g2.drawString("\u266F", x1 + Note.unitSize * 1 / 3, staffTops[0] + (y1 - 0.25f + 0.0625f) * Note.unitSize);
        if (voiceCount >= 3) {
          g2.drawString("\u266F", x1 + Note.unitSize * 1 / 3, staffTops[2] + (y1 + 1 - 0.25f + 0.5625f) * Note.unitSize);
        }
        break;
    }
  }

  /**
   * The duration must be a multiple of 3 whose quotient is 1, 2, 3, 4, 6, 7, 12, 14 or 15, or a
   * multiple of 8 up to 32. For example, 18 gives 6 and is true, 15 gives 5 and is false, 48 gives
   * 16 and is true, and 0 is false.
   */
  private boolean DrawableDuration(int c) {
    if (c % 3 != 0) {
      return false;
    } else {
      c /= 3;
    }
    switch (c) {
      case 0:
      case 5:
        return false;
      case 1:
      case 2:
      case 3:
      case 4:
      case 6:
      case 7:
      case 12:
      case 14:
      case 15:
        return true;
      default:
        if (c % 8 == 0 && c <= 32) {
          return true;
        }
        return false;
    }
  }

  @Override
  public void paint(Graphics g) {
    super.paint(g);
    Graphics2D g2 = (Graphics2D) g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.drawImage(image, 0, 0, this);
  }
}
