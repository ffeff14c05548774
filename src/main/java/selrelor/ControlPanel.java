/*
 * Builds the non-modal control dialog for the Composer window and keeps every control in static
 * arrays and fields so other classes can reach them. The top row toggles the score view, switches
 * between the simple and detailed layout, starts the play-list thread and shows the speed. The
 * middle row chooses verses, an instrument set and a hymn. The five channel labels mirror
 * channelInstruments, where bit 128 marks a channel as off. Choosing an instrument set rewrites
 * the channels, keeps each channel's on/off bit and sets PlayThread.instChangeCountdown to 5.
 */
package selrelor;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Random;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

// The control panel dialog; its controls are static, as PlayThread reads them.
class ControlPanel {
  static JDialog dialog;
  /**
   * The constructor fills only slots 0, 5, 10 and 11.
   */
  static JButton[] buttons = new JButton[12];
  @SuppressWarnings("unchecked")
  static JComboBox<String>[] comboBoxes = new JComboBox[4];
  /**
   * Index 1 holds the speed text that getLbSpeed parses, index 2 the instrument caption, and
   * indices 3 to 7 one label per channel.
   */
  static JLabel[] labels = new JLabel[8];
  static JLabel infoLabel = new JLabel();
  static JLabel octaveLabel = new JLabel("8va");
  static Random random = new Random();
  static int modeFlags = 0; // 2: a hymn database is loaded
  /**
   * For example, 147 is 19 | 128: the channel is off but keeps instrument 19, so switching it back
   * on restores 19.
   */
  static int[] channelInstruments = {0, 0, 0, 0, 0}; // 128 and up: channel off
  // the custom set, a byte a channel: outer = channels 1 and 5, inner = channels 2 to 4
  static int outerInstruments = 73 | 73 << 8;
  static int innerInstruments = 68 | 71 << 8 | 70 << 16;
  static String[] setNames = {"鋼琴", "自訂", "風琴", "弦樂", "合唱", "銅管", "長笛", "吉他", "豎琴", "顫音琴", "八音盒", "隨機"};
  /**
   * Each row lines up with the name of the same index in setNames (12 of each). The null rows, 自訂
   * and 隨機, leave the channels unchanged in the set listener.
   */
  static int[][] instrumentSets = {{0, 0, 0, 0, 0}, null, {19, 19, 19, 19, 19}, {48, 48, 41, 42, 48}, {52, 52, 52, 52, 53},
          {56, 60, 57, 58, 56}, {73, 73, 73, 73, 73}, {24, 24, 24, 24, 24}, {46, 46, 46, 46, 46}, {11, 11, 11, 11, 11}, {10, 10, 10, 10, 10}, null};

  ControlPanel(Composer composer) {
    dialog = new JDialog(composer, "控制台", false);
    JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
    buttons[11] = new JButton("看譜");
    // Any playStatus other than 0 requests mode 0, and status 0 requests mode 1.
    buttons[11].addActionListener(e -> composer.Play(PlayThread.playStatus == 0 ? 1 : 0));
    buttons[10] = new JButton("簡單");
    buttons[0] = new JButton("清單");
    buttons[0].addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent evt) {
        // Each press starts a new PlayThread on its own thread with the button and the press
        // point, so the work runs off the event thread.
        new Thread(new PlayThread(composer, buttons[0], evt.getPoint(), 1, 100)).start();
      }
    });
    buttons[5] = new JButton();
    buttons[5].setLocation(-100, -100);
    for (int i = 0; i < labels.length; i++) {
      labels[i] = new JLabel();
    }
    // The text must stay parsable as a Float, or getLbSpeed throws NumberFormatException.
    labels[1].setText("1.00");
    labels[2].setText("樂器");
    for (int i = 0; i < 4; i++) {
      comboBoxes[i] = new JComboBox<>();
    }
    comboBoxes[0].addItem("全部");
    for (int i = 1; i <= 6; i++) {
      comboBoxes[0].addItem(i + " 節");
    }
    // Index 0 means all verses, and 1 to 6 mean that verse.
    comboBoxes[0].addActionListener(e -> Composer.verseSetting = comboBoxes[0].getSelectedIndex());
    for (String name : setNames) {
      comboBoxes[2].addItem(name);
    }
    comboBoxes[2].addActionListener(e -> {
      int c = comboBoxes[2].getSelectedIndex();
      // For a null set the loop does nothing, but the caption still turns black and the countdown
      // is still reset.
      for (int ch = 0; ch < 5 && instrumentSets[c] != null; ch++) {
        LabelChSetInstrument(ch, instrumentSets[c][ch]);
      }
      labels[2].setForeground(Color.black);
      PlayThread.instChangeCountdown = 5;
    });
    comboBoxes[3].setVisible(false);
    comboBoxes[3].addActionListener(e -> {
      Object hymn = comboBoxes[3].getSelectedItem();
      if (hymn != null && PlayThread.playStatus == 0) {
        // Items read "<ID> <Title>", so the leading number is the hymn ID. A choice made while
        // playStatus is not 0 is ignored.
        composer.ShowHymn(Integer.parseInt(hymn.toString().split(" ")[0]));
      }
    });
    top.add(buttons[11]);
    top.add(buttons[10]);
    top.add(buttons[0]);
    top.add(new JLabel("速度"));
    top.add(labels[1]);
    octaveLabel.setVisible(false);
    top.add(octaveLabel);
    JPanel middle = new JPanel(new FlowLayout(FlowLayout.LEFT));
    middle.add(comboBoxes[0]);
    middle.add(labels[2]);
    middle.add(comboBoxes[2]);
    middle.add(comboBoxes[3]);
    JPanel channels = new JPanel(new FlowLayout(FlowLayout.LEFT));
    for (int ch = 0; ch < 5; ch++) {
      channels.add(labels[3 + ch]);
      // This writes each channel's current value back to itself, which only fills the label text.
      LabelChSetText(ch, channelInstruments[ch]);
    }
    buttons[10].addActionListener(e -> {
      // The channel row starts visible, so the first click hides it and shows 詳細. pack() then
      // resizes the dialog to fit.
      boolean detailed = !channels.isVisible();
      channels.setVisible(detailed);
      buttons[10].setText(detailed ? "簡單" : "詳細");
      dialog.pack();
    });
    dialog.getContentPane().setLayout(new BoxLayout(dialog.getContentPane(), BoxLayout.Y_AXIS));
    dialog.add(top);
    dialog.add(middle);
    dialog.add(channels);
    dialog.pack();
  }

  static void LabelChSetText(int channel, int instrument) {
    channelInstruments[channel] = instrument;
    // Values of 128 and up show 關 instead of a number.
    labels[3 + channel].setText("聲部" + (channel + 1) + ": " + (instrument < 128 ? "" + instrument : "關"));
  }

  // A new instrument for a channel, which stays on or off.
  static void LabelChSetInstrument(int channel, int instrument) {
    // The new instrument takes only the channel's old 128 bit. For example, an off channel (128)
    // given 19 becomes 147 and stays off, while an on channel (0) given 19 becomes 19.
    LabelChSetText(channel, instrument | channelInstruments[channel] & 128);
  }

  // Greys a channel's label while the channel does not sound.
  static void LabelChSetOnOff(int channel) {
    // The colour follows PlayThread.channelEnabled, so call this after that flag changes.
    labels[3 + channel].setForeground(PlayThread.channelEnabled[channel] ? Color.black : Color.gray);
  }

  static void LabelSetText(int index, String text) {
    labels[index].setText(text);
  }

  static Float getLbSpeed() {
    // Throws NumberFormatException if the label does not hold a number.
    return Float.valueOf(labels[1].getText());
  }
}
