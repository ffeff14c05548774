/*
 * Holds one note's pitch, octave, length and display data, and draws notes, bars, ties, triplet
 * marks, lyrics and tempo marks. It paints in either numbered notation or staff notation, as
 * chosen by the static staffNotation. All drawing goes to the static graphics, which must be set
 * before any Draw method is called. Lengths are in units where 32 draws a whole note, 16 a half, 8
 * a quarter, 4 an eighth and 2 a sixteenth. A length divisible by 3 gets a dot, so 12 is a dotted
 * quarter.
 */
package selrelor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.QuadCurve2D;

// One note or command of a voice; the codes are those JCanvas and PlayThread read.
class Note {
  /**
   * The two fonts are built from this value once, when the class loads, so changing it later does
   * not resize them.
   */
  static int unitSize = 20;
  static boolean staffNotation = false;
  static boolean separateVoices = true;
  static boolean multiVoice = true;
  static boolean extended = false;
  static short[] barMarks = new short[4];
  static String[] barTexts = {"", ""};
  static int[] beamStarts = new int[4];
  static int[] beamDirections = new int[4];
  static int[] tupletBeams = new int[4];
  static int drawCount;
  // key names by key index, as the key signatures: 0 = six flats, 6 = none, 12 = six sharps
  static String[] upperKeyNames = {"1=Gb", "1=Db", "1=Ab", "1=Eb", "1=Bb", "1=F", "1=C", "1=G", "1=D", "1=A", "1=E", "1=B", "1=F#"};
  static String[] lowerKeyNames = {"eb", "bb", "f", "c", "g", "d", "a", "e", "b", "f#", "c#", "g#", "d#"};
  /**
   * Shared by every note; a Draw call made while it is null throws NullPointerException.
   */
  static Graphics2D graphics;
  private static final Font DIGIT_FONT = new Font(Font.SANS_SERIF, Font.BOLD, unitSize);
  private static final Font LYRIC_FONT = new Font(Font.DIALOG, Font.PLAIN, unitSize * 4 / 5);

  int heptatone;
  int duration;
  int octave;
  int bits;
  int extension;
  int space;
  int chord = -1;
  int uy = 127;
  int timePosition;
  int dots;
  String txt = "";
  String fullTxt = "";
  /**
   * setuXuPipe replaces this Point instead of changing it, so a Point got earlier keeps its old
   * values.
   */
  private Point uXuPipe = new Point(0, 0);

  Note(int heptatone, int octave, int duration) {
    this.heptatone = heptatone;
    this.octave = octave;
    this.duration = duration;
  }

  int getHeptatone() {
    return heptatone;
  }

  int getDuration() {
    return duration;
  }

  int getOctave() {
    return octave;
  }

  int getBits() {
    return bits;
  }

  int getExtension() {
    return extension;
  }

  int getSpace() {
    return space;
  }

  String getTxt() {
    return txt;
  }

  String getFullTxt() {
    return fullTxt;
  }

  int getChord() {
    return chord;
  }

  int getUY() {
    return uy;
  }

  int getNoteTimePosition() {
    return timePosition;
  }

  /**
   * The width is in units, and drawing scales it by u*0.267. Values above 8 give 6 and 8 gives 7;
   * otherwise it is 3 + (duration + extension) / 2, so a quarter (8) is 7 and a half (16) is 11.
   */
  int getNoteWidth() {
    if (heptatone > 8) {
      return 6;
    }
    return heptatone == 8 ? 7 : 3 + (duration + extension) / 2;
  }

  Point getuXuPipe() {
    return uXuPipe;
  }

  void setuXuPipe(int x, int y) {
    uXuPipe = new Point(x, y);
  }

  // dot: the length of the note with its dashes when JCanvas found it drawable, else 0
  // (a dash drawn on its own gets its note's pitch + 256 here in numbered notation)
  void DrawNote(int staff, int dot, int extension, int durNext, int durPrev, int x, int y, int index) {
    Graphics2D g = graphics;
    int u = unitSize;
    Font old = g.getFont();
    g.setColor(Color.black);
    // Heptatone 8 is a dash, drawn only in numbered notation. Heptatones above 8 draw nothing.
    if (heptatone >= 8) {
      if (heptatone == 8 && !staffNotation) {
        g.fillRect(x, y - u * 2 / 5, u / 2, Math.max(2, u / 10));
      }
      return;
    }
    // For example, duration 8 with extension 4 gives 12, a dotted quarter, unless dot in 1..255
    // supplies the length instead.
    int total = dot > 0 && dot < 256 ? dot : duration + this.extension;
    if (!staffNotation) {
      g.setFont(DIGIT_FONT);
      g.drawString("" + heptatone, x, y);
      int w = g.getFontMetrics().charWidth('0');
      // Underlines: none for 8 and up, one for 4 to 7, two for 2 or 3, and three below 2.
      int lines = duration >= 8 ? 0 : duration >= 4 ? 1 : duration >= 2 ? 2 : 3;
      for (int k = 0; k < lines; k++) {
        g.fillRect(x - u / 10, y + u / 6 + k * u / 6, (int) (getNoteWidth() * u * 0.267) - u / 6, Math.max(1, u / 14));
      }
      int d = Math.max(2, u / 6);
      // A positive dots value stacks dots above the digit and a negative one stacks them below the
      // underlines, each 1.5 dot sizes apart.
      for (int k = 0; k < Math.abs(dots); k++) {
        int yd = dots > 0 ? y - u * 4 / 5 - d - k * d * 3 / 2 : y + u / 6 + lines * u / 6 + k * d * 3 / 2;
        g.fillOval(x + (w - d) / 2, yd, d, d);
      }
      if (this.extension > 0) {
        g.fillOval(x + w + d / 2, y - u / 3, d, d);
      }
      // Adds one dash per 8 units beyond the note, each 7 units apart. For example, dot 32 with
      // duration 8 and no extension draws 3 dashes.
      for (int k = 0; dot > 0 && dot < 256 && k < (dot - duration - this.extension) / 8; k++) {
        g.fillRect((int) (x + (getNoteWidth() + k * 7) * u * 0.267), y - u * 2 / 5, u / 2, Math.max(2, u / 10));
      }
      g.setFont(old);
      return;
    }
    // Staffs 2 and up take a lower baseline.
    int bottom = staff >= 2 ? y + u * 3 / 4 : y - u / 2;
    // Each uy step is a quarter unit, so two steps make one staff-line gap. Ledger lines are drawn
    // from uy 7 upward and from -5 downward.
    int head = bottom - (uy + 3) * u / 4;
    int hw = u * 3 / 5, hh = u * 9 / 20;
    // Heptatone 0 is a rest here. From 16 a block is drawn, placed higher at 32; anything shorter
    // gets the same zigzag whatever its length.
    if (heptatone == 0) {
      int mid = bottom - u;
      if (total >= 16) {
        g.fillRect(x, total >= 32 ? mid - u / 2 : mid - u / 4, hw, u / 4);
      } else {
        g.setStroke(new BasicStroke(Math.max(1.5f, u / 10f)));
        g.drawPolyline(new int[]{x + hw / 3, x + hw, x + hw / 3, x + hw, x + hw / 2}, new int[]{mid - u / 2, mid - u / 4, mid, mid + u / 4, mid + u / 2}, 5);
        g.setStroke(new BasicStroke(1));
      }
      return;
    }
    for (int l = 7; l <= uy; l += 2) {
      g.drawLine(x - u / 5, bottom - (l + 3) * u / 4, x + hw + u / 5, bottom - (l + 3) * u / 4);
    }
    for (int l = -5; l >= uy; l -= 2) {
      g.drawLine(x - u / 5, bottom - (l + 3) * u / 4, x + hw + u / 5, bottom - (l + 3) * u / 4);
    }
    // Heads of 16 and longer are hollow, and shorter ones are filled.
    if (total >= 16) {
      g.setStroke(new BasicStroke(Math.max(1.5f, u / 12f)));
      g.drawOval(x, head - hh / 2, hw, hh);
      g.setStroke(new BasicStroke(1));
    } else {
      g.fillOval(x, head - hh / 2, hw, hh);
    }
    if (total % 3 == 0) {
      g.fillOval(x + hw + u / 6, head - u / 8, u / 6, u / 6);
    }
    // Whole notes have no stem. Even staffs stem upward. A length under 4 gets two flags and 4 to
    // 7 gets one.
    if (total < 32) {
      boolean up = staff % 2 == 0;
      int sx = up ? x + hw - 1 : x;
      int ey = up ? head - u * 7 / 4 : head + u * 7 / 4;
      g.drawLine(sx, head, sx, ey);
      for (int k = 0; k < (total < 4 ? 2 : total < 8 ? 1 : 0); k++) {
        int fy = ey + (up ? 1 : -1) * k * u / 4;
        g.drawLine(sx, fy, sx + u / 2, fy + (up ? u / 2 : -u / 2));
      }
    }
  }

  /**
   * Kind 3 gives a thick line; every other kind gives a 1-pixel line.
   */
  void DrawBar(int x, int y, int kind) {
    Graphics2D g = graphics;
    int u = unitSize;
    int top = staffNotation ? y - u / 2 : y + u;
    int bottom = staffNotation ? y + u * 3 / 2 : y + u * 23 / 10;
    g.setColor(Color.black);
    g.fillRect(x, top, kind == 3 ? Math.max(3, u / 6) : 1, bottom - top);
  }

  /**
   * Only y1 sets the height, and y2 is ignored. Only staff notation with below 1 curves under the
   * notes; otherwise the curve bows upward.
   */
  void DrawTie(int x1, int y1, int x2, int y2, int below) {
    int u = unitSize;
    int y = staffNotation ? (below == 1 ? y1 + u * 19 / 10 : y1 - u * 9 / 10) : y1 + u * 7 / 10;
    int bend = below == 1 && staffNotation ? u / 3 : -u / 3;
    graphics.setColor(Color.black);
    graphics.draw(new QuadCurve2D.Float(x1 + u / 4, y, (x1 + x2) / 2 + u / 4, y + bend, x2 + u / 4, y));
  }

  /**
   * Always writes 3, centred between x1 and x2.
   */
  void DrawTuple(int x1, int y1, int x2, int y2, int below) {
    int u = unitSize;
    int y = staffNotation ? (below == 1 ? y1 + u * 5 / 2 : y1 - u) : y1 + u * 3 / 5;
    graphics.setColor(Color.black);
    graphics.drawString("3", (x1 + x2) / 2 + u / 4, y);
  }

  void DrawText(int x, int y, String word) {
    Font old = graphics.getFont();
    graphics.setFont(LYRIC_FONT);
    graphics.setColor(Color.black);
    graphics.drawString(word, x, y);
    graphics.setFont(old);
  }

  /**
   * Writes this note's octave field as the tempo number.
   */
  void DrawSpeed(int x, int y) {
    graphics.setColor(Color.black);
    graphics.drawString("\u2669= " + octave, x, y);
  }
}
