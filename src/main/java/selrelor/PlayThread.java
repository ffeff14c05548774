/*
 * Plays a score through a MIDI Receiver while moving a highlight marker over the drawn staff. run
 * loops over the songs of a play list, or over one song, and over its verses. VerseCycle walks one
 * channel's note array. It acts on command entries for repeats, jumps, speed, volume and
 * instruments, and passes note entries to DoProcess and then PlayCallBack. PlayCallBack sends the
 * note messages for all five MIDI channels, waits out the note length and handles pause and stop.
 * Most state is static, so UI code and other instances see and change it while a playing thread
 * runs.
 */
package selrelor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Date;

import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;

/**
 * The constructor picks one of two modes. With a positive delay, run only sleeps and then performs
 * one deferred UI action. Otherwise run plays the current song or play list.
 */
public class PlayThread implements Runnable {

    /**
     * run scrolls the view to the playing line only when 10000 ms or more have passed since this
     * time.
     */
    static long lastScrollTime;
    static boolean showRegister = true, stopRequested = false;
    /**
     * listStartPending is set by StartPlayList so that the song it already loaded skips the
     * silence-and-pause step at the top of run's song loop. run clears it after moving to the next
     * song.
     */
    private static boolean songChanging = false, listStartPending = false;
    static boolean repeating = false, randomInstruments = false;
    static boolean showDebug = false;
    static String songText;
    private Composer composer;
    private int channel;
    static boolean stopping;
    static Receiver receiver;
    private Component display;

    static int transpose = 0;
    /**
     * Last key sent on each of the five channels, before the octave and transpose offsets are
     * added. StopFre rebuilds the same key from it to send the matching NOTE_OFF.
     */
    private static int[] frequencies = new int[5];
    /**
     * Chord interval strings for channels 0 to 3. An empty string means a single note. Each
     * character, read from the end, is a downward step in semitones: a digit gives 0 to 9, and a
     * letter from 'A' on gives 10 and up.
     */
    private static String[] fretStrings = {"", "", "", ""};
    /**
     * Compared with the next note's octave value so that a slurred voice repeating the same key is
     * not struck again.
     */
    private int[] lastFrequencies = new int[5];
    /**
     * Set and cleared from note bit flags in PlayCallBack; slurs also decide whether a note is
     * re-struck.
     */
    private static boolean[] slurs = new boolean[5];
    private static boolean[] ties = new boolean[5];
    /**
     * run sets this to 3 when Note.multiVoice is true, else 1. Only mode 3 sends note messages in
     * PlayCallBack.
     */
    private int timingMode = 0;
    static int cursorPosition = -100;
    /**
     * One message object serves every send: each call does setMessage and then send in turn, so it
     * must not be filled from two threads at once.
     */
    private static ShortMessage message = new ShortMessage();
    /**
     * tickMillis is milliseconds per duration unit: 2500 / (speedAbsolute * speedRatio *
     * speedFactor). For example, 100 * 1 * 1 gives 25 ms, the default.
     */
    private static int speedAbsolute = 1, tickMillis = 25, tempoOffset = 0;
    static Rectangle highlightRect = new Rectangle(0, 0, 0, 0);
    /**
     * MIDI program number (0..127) and volume (0..127) for each of the five channels.
     */
    static int[] instruments = {0, 0, 0, 0, 56}, volumes = {63, 63, 63, 63, 63};
    /**
     * While positive, each new note start on a channel calls ChangeInstPlaying for that channel
     * and counts down by one. At zero, the instrument label turns blue.
     */
    static int instChangeCountdown = 0;
    static boolean[] channelEnabled = {true, true, true, true, true};
    static int verseCount = 1, playStatus = 0; // 0: stopped, 1: paused
    static Song[] songs = new Song[0];
    static int listMode = 0, listIndex = 0; // listMode 0: single song, 1: play list
    static float speedRatio = 1;
    /**
     * Integer.MAX_VALUE means no gradual speed change has been set. 0 means a change has ended.
     * Any other value is the percent change applied per 24 time units. volumeChange below follows
     * the same rule.
     */
    private static int relativeSpeed = Integer.MAX_VALUE;
    private static double speedFactor = 1;
    private double speedBase = 1;
    private int speedStartPos = 0;
    private static int volumeChange = Integer.MAX_VALUE;
    private static double volumeFactor = 1;
    private double volumeBase = 1;
    private int volumeChannel = 0, volumeStartPos = 0;
    /**
     * VerseCycle clears this on each entry. run sets it back once playback ends without repeating,
     * and NextListSong polls it to know the old playback has finished.
     */
    static boolean ready = true;
    /**
     * Built from letters only when VerseCycle runs with callBack false; previousOctave -1 means no
     * note has been seen yet.
     */
    static String pitchCode = "";
    /**
     * startVerse and endVerse are note indices, not verse numbers. PlayCallBack compares them with
     * noteNumber; -1 means no limit.
     */
    static int previousOctave = -1, startVerse = -1, endVerse = -1;
    static boolean endRequested = false;
    /**
     * While false, notes are neither sounded nor waited for, so playback skips quickly up to note
     * startVerse.
     */
    private boolean audible;
    private Point position = new Point(0, 0);
    /**
     * action and delay are used only in delayed mode. cycleIndex is where each VerseCycle call
     * starts, and loopStart is the index saved by command mark 5.
     */
    private int action, delay, cycleIndex, loopStart;
    /**
     * Time the previous note wait ended, so the next wait can subtract the time spent on work in
     * between.
     */
    private long pausedAt = 0;
    static boolean syncMode = false;
    private static int remainingTime;
    private int lastNote, secondNote;
    private StringBuilder debugLog;
    /**
     * Counts 100 ms pause ticks. The marker shows when the count mod 8 is 5, 6 or 7, which gives a
     * blink.
     */
    private int blinkCountdown;

    /**
     * Delayed-action instance: run sleeps for delay ms and then runs case 0, 1 or 2 of action.
     * Case 2 needs composer.
     */
    PlayThread(Composer composer, Component display, Point position, int action, int delay) {
        this.composer = composer;
        this.display = display;
        this.position = position;
        this.action = action;
        this.delay = delay;
    }

    /**
     * Playback instance for one note channel. It resets the shared statics that describe one run:
     * speed tick, stop flag, sync, cursor, volumes, slurs and ties.
     */
    PlayThread(Composer composer, ControlPanel controlPanel, int channel) {
        this.composer = composer;
        this.channel = channel;
        tickMillis = 25;
        delay = 0;
        stopping = false;
        // With a start index set, notes stay silent until PlayCallBack reaches that index.
        audible = startVerse == -1;
        syncMode = false;
        remainingTime = 0;
        cursorPosition = -100;
        volumes = new int[]{63, 63, 63, 63, 63};
        slurs = new boolean[]{false, false, false, false, false};
        ties = new boolean[]{false, false, false, false, false};
        // Back-dating by 10000 ms makes the very first note pass the scroll threshold.
        lastScrollTime = new Date().getTime() - 10000;
        repeating = false;
    }

    /**
     * Sends NOTE_OFF on every channel through StopFre and ignores per-channel failures. In
     * single-song mode it also restores the combo box and the menu and button labels. In list mode
     * the method returns before touching them.
     */
    static void StopMidi() {
        for (int inst = 0; inst < PlayThread.instruments.length; inst++) {
            try {
                StopFre(inst);
            } catch (Exception e) {
            }
        }
        repeating = false;
        if (PlayThread.listMode != 0) {
            return;
        } else {
            ControlPanel.comboBoxes[3].setVisible((ControlPanel.modeFlags & 6) != 0);
            MenuBarRoutines.menuItems[4].setText("前奏");
            MenuBarRoutines.menuItems[3].setText("開始");
            ControlPanel.buttons[11].setText("看譜");
        }
    }

    /**
     * Works out the program for channel i and sends a PROGRAM_CHANGE. Values of 128 or more turn
     * the channel off instead.
     */
    private void ChangeInstPlaying(int i) {
        int index, c, instLb[] = new int[5];
        c = ControlPanel.comboBoxes[2].getSelectedIndex();
        // Source 1 packs the programs into two ints. outerInstruments holds channel 0 in bits 0-7
        // and channel 4 in bits 8-15, and innerInstruments holds channels 1-3 in its three low
        // bytes. For example, innerInstruments 0x281A05 gives 5, 26 and 40.
        if (c == 1) {
            index = ControlPanel.outerInstruments;
            c = ControlPanel.innerInstruments;
            instLb = new int[]{index % 256, c % 256, (c >> 8) % 256, (c >> 16) % 256, (index >> 8) % 256};
        } else {
            // Source 11 draws a random program per channel: below 127 for channel 4 and below 79
            // for the others. The draw is skipped while randomInstruments is true, and the call
            // for channel 4 clears that flag.
            if (c == 11) {
                if (!randomInstruments) {
                    for (index = 0; index < 5; index++) {
                        ControlPanel.LabelChSetText(index, ControlPanel.random.nextInt(index == 4 ? 127 : 79));
                    }
                }
                if (i == 4) randomInstruments = false;
            }
            for (index = 0; index < 5; index++) {
                instLb[index] = ControlPanel.channelInstruments[index];
            }
        }
        // A stored value of 128 or more marks the channel off, and the program kept is the value
        // mod 128. For example, 130 turns the channel off with program 2.
        index = instLb[i];
        channelEnabled[i] = index < 128;
        PlayThread.instruments[i] = index %= 128;
        if (ControlPanel.buttons[10].getText().equals("簡單")) ControlPanel.LabelChSetOnOff(i);
        try {
            // A timestamp of -1 asks the Receiver to act at once. A failing send is ignored.
            message.setMessage(ShortMessage.PROGRAM_CHANGE, i, PlayThread.instruments[i], 0);
            receiver.send(message, -1);
        } catch (Exception e) {
        }
    }

    /**
     * In delayed mode this performs one action and returns. Otherwise it plays songs from index k
     * up to j, each verse through VerseCycle, and advances the play list between songs.
     */
    public void run() {
        // Actions 0 and 1 show a popup at the stored point; action 2 finishes StartPlayList on
        // this thread.
        if (delay > 0) { // delayed action: show a popup menu or continue starting the play list
            try {
                Thread.sleep(delay);
            } catch (Exception e) {
            }
            switch (action) {
                case 0: {
                    Composer.firstPopup.show(display, position.x, position.y);
                    break;
                }
                case 1: {
                    Composer.secondPopup.show(display, position.x, position.y);
                    break;
                }
                case 2: {
                    StartPlayListCallBack();
                    break;
                }
            }
            return;
        }
        // The actual playing back of the midi file
        Graphics2D g2D = (Graphics2D) composer.canvas.getGraphics();
        // g2D is taken once here and passed to every VerseCycle call of this run.
        composer.ClearHighLight();
// Set all music elements to their starting state
        timingMode = (Note.multiVoice ? 2 : 0) + 1;
        instChangeCountdown = 5;
        highlightRect = new Rectangle(0, 0, 0, 0);
        // Single-song mode runs the loop once, or twice when endRequested is set. List mode runs
        // from listIndex up to the last song.
        int j = listMode == 0 ? endRequested ? 2 : 1 : songs.length, k = listMode == 0 ? 0 : listIndex;
        songLoop:
        while (k < j) {
            // Before each list song other than the one just started: silence all channels, scroll
            // to the top and pause 3 s.
            if (listMode != 0 && !listStartPending) {
                StopMidi();
                SwingUtilities.invokeLater(() -> composer.scrollPane.getVerticalScrollBar().setValue(0));
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {
                }
            }
            // Set all music elements to their starting state
            cycleIndex = 0; // start playback at the beginning of the verse
            // Repeat, gradual speed and gradual volume state restart with each song. cycleIndex
            // set to 0 makes the first verse begin at note 0.
            loopStart = 0;
            pausedAt = new Date().getTime();
            relativeSpeed = Integer.MAX_VALUE;
            speedFactor = speedBase = 1;
            volumeChange = Integer.MAX_VALUE;
            volumeFactor = volumeBase = 1;
            int vIndex = 0;
            // While repeating is true, vIndex does not advance, so the same verse is played again.
            while (vIndex < verseCount) {
                // When the canvas title's first character is "1", the verse is not played and the
                // loop only steps vIndex.
                if (composer.canvas.title.substring(0, 1).equals("1")) {
                    vIndex += repeating ? 0 : 1;
                    continue;
                }
                // start tracking on this line
                lastNote = 0;
                // VerseCycle returns true only when PlayCallBack asked to stop, or when endVerse
                // was reached. A natural verse end with no stop request moves on to the next
                // verse.
                if (!VerseCycle(g2D, vIndex, true) && !stopping) {
                    vIndex += repeating ? 0 : 1;
                    continue;
                }
                // Verse ended early: finish playing unless the end was requested
                if (!endRequested) break songLoop;
                StopMidi();
                break;
            }
            // Loads the next list song now. k is stepped back again unless repeating, so that the
            // shared k++ below leaves listIndex on the loaded song. For example, k 0 becomes 1,
            // song 1 is loaded, k returns to 0, and then k++ gives listIndex 1.
            if (k != j - 1 && !endRequested) {
                if (!composer.canvas.title.substring(0, 1).equals("1")) songChanging = false;
                songText = "";
                k++;
                listStartPending = false;
                FeedSong(songs[k].gethymnID());
                // An empty songText means FeedSong failed, and the list stops here.
                if (songText.equals("")) break; // the hymn could not be loaded: the list ends
                NextSong(songText, ControlPanel.getLbSpeed(), ControlPanel.comboBoxes[0].getSelectedIndex());
                NextSongInst(k);
                instChangeCountdown = 5; // countdown to when actually changes the instruments
                // When repeating, k stays on the new song and the k++ below adds nothing.
                if (!repeating) k--;
            } else {
                endRequested = false;
            }
            k += repeating ? 0 : 1;
            listIndex = k;
        }
        // Not repeating, reset all states
        if (!repeating) {
            StopMidi();
            stopping = false;
            playStatus = 0;
            ready = true;
            startVerse = -1;
            endRequested = false;
            listMode = 0;
        }
    }

    /**
     * Sounds note noteNumber on all voices, moves the marker, waits for the note length and
     * handles pause. It returns true to end the verse, on stop or at endVerse, and false to go on.
     */
    private boolean PlayCallBack(int verse, int noteNumber) {
        int j, k, l, m, n, o, p, q;
        try {
            try {
                // Gradual speed compounds per 24 time units from speedStartPos. For example,
                // relativeSpeed 10 with 48 units gives factor 0.9^2 = 0.81, and at speedAbsolute
                // 100 tickMillis becomes 30. Negative values speed up.
                if (relativeSpeed != Integer.MAX_VALUE && relativeSpeed != 0) {
                    l = composer.canvas.notes[0][noteNumber].getNoteTimePosition() - speedStartPos;
                    speedFactor = speedBase * Math.pow(1 - 0.01 * relativeSpeed, l / 24d);
                }
                tickMillis = (int) (2500d / (speedAbsolute * speedRatio * speedFactor));
                // Each call multiplies the stored volumes by the factor and writes them back,
                // capped at 127. The rate is 0.5 percent per 24 units, and negative values raise
                // the volume.
                if (volumeChange != Integer.MAX_VALUE && volumeChange != 0) {
                    l = composer.canvas.notes[0][noteNumber].getNoteTimePosition() - volumeStartPos;
                    volumeFactor = volumeBase * Math.pow(1 - 0.005 * volumeChange, l / 24d);
                    // volumeChannel 0 means all five channels; otherwise it is a 1-based channel
                    // number.
                    if (volumeChannel == 0) {
                        for (l = 0; l < 5; l++) {
                            if ((n = (int) (volumes[l] * volumeFactor)) > 127) {
                                n = 127;
                                if (volumeChange > 0) volumeBase = 1;
                            }
                            volumes[l] = n;
                        }
                    } else {
                        if ((n = (int) (volumes[volumeChannel - 1] * volumeFactor)) > 127) n = 127;
                        volumes[volumeChannel - 1] = n;
                    }
                }
                // Start sounding once the start position is reached
                if (noteNumber == startVerse) audible = true;
                switch (timingMode) {
                    case 3: {
                        secondNote = 0;
                        voices:
                        for (q = 0; q <= 4; q++) {
                            n = q == 4 ? 0 : q;
                            // k is the key offset added at send time: +12 for rows 2 and 3 while
                            // octaveLabel is visible, plus transpose. StopFre adds the same
                            // offset.
                            k = n >= 2 && ControlPanel.octaveLabel.isVisible() ? 12 : 0;
                            k += transpose;
                            j = composer.canvas.notes[n][noteNumber].getHeptatone();
                            p = composer.canvas.notes[n][noteNumber].getChord();
                            try {
                                // A heptatone of 8 starts no new key, but that entry's slur and
                                // tie bits below are still read.
                                if (j != 8) {
                                    m = composer.canvas.notes[n][noteNumber].getOctave();
                                    // The voice is struck again unless a slur is active and the
                                    // key matches the last one. The old key is released first.
                                    if (lastFrequencies[q] != m + (n >= 2 ? -12 : 0) || !slurs[q]) {
                                        if (frequencies[q] > 0) StopFre(q);
                                        // With the countdown at 5 and all five channels starting a
                                        // note, each channel gets its program change within this
                                        // one note.
                                        if (instChangeCountdown > 0) {
                                            --instChangeCountdown;
                                            if (instChangeCountdown == 0) ControlPanel.labels[2].setForeground(Color.blue);
                                            ChangeInstPlaying(q);
                                        }
                                        frequencies[q] = composer.canvas.notes[n][noteNumber].getOctave();
                                        if (frequencies[q] != 0 && channelEnabled[q] && audible) {
                                            frequencies[q] += (n >= 2 ? -12 : 0);
                                            // Wait for the sync signals before playing
                                            if (syncMode && noteNumber >= composer.canvas.syncStartNote) {
                                                if (q == 0) {
                                                    while (!composer.syncSkip && !composer.syncBeat) {
                                                        try {
                                                            Thread.sleep(100);
                                                        } catch (Exception e) {
                                                            break;
                                                        }
                                                    }
                                                    lastNote = noteNumber;
                                                    composer.syncSkip = false;
                                                    composer.syncBeat = false;
                                                } else {
                                                    // On a skip, this channel sends nothing for this
                                                    // note.
                                                    if (composer.syncSkip) continue;
                                                    // Another channel waits for its own beat only when
                                                    // channel 0 did not already wait on this note and no
                                                    // channel has waited on it yet.
                                                    if (noteNumber != lastNote && noteNumber != secondNote) {
                                                        while (!composer.syncBeat) {
                                                            try {
                                                                Thread.sleep(100);
                                                            } catch (Exception e) {
                                                                if (composer.syncSkip) continue voices;
                                                            }
                                                        }
                                                        secondNote = noteNumber;
                                                        composer.syncBeat = false;
                                                    }
                                                }
                                            }
                                            // A note is sent only for a positive octave value
                                            // while playback is not stopped.
                                            if (m > 0 && playStatus != 0) {
                                                message.setMessage(ShortMessage.NOTE_ON, q, frequencies[q] + k, volumes[q]);
                                                receiver.send(message, -1);
                                                // play the remaining notes of the chord
                                                if (q < 4) {
                                                    // p is an index into Composer.chordStrings. Each
                                                    // character, read from the end, lowers the key
                                                    // further. For example, root 60 with "34" sends 56
                                                    // and then 53.
                                                    if (p != -1) {
                                                        fretStrings[q] = Composer.chordStrings.get(p);
                                                        String fre = fretStrings[q];
                                                        p = frequencies[q];
                                                        do {
                                                            // A digit maps to 0-9 (character minus 48), and an
                                                            // uppercase letter to 10 and up (character minus
                                                            // 55).
                                                            j = fre.charAt(fre.length() - 1);
                                                            m = j - (j >= 65 ? 55 : 48);
                                                            fre = fre.substring(0, fre.length() - 1);
                                                            p -= m;
                                                            message.setMessage(ShortMessage.NOTE_ON, q, p + k, volumes[q]);
                                                            receiver.send(message, -1);
                                                        } while (!fre.equals(""));
                                                    } else {
                                                        fretStrings[q] = "";
                                                    }
                                                }
                                            }
                                            lastFrequencies[q] = frequencies[q];
                                        }
                                    }
                                }
                                // Bit 0x100 sets the slur and 0x200 clears it; bit 8 sets the tie
                                // and 0x10 clears it. When both bits of a pair are set, the
                                // setting one wins.
                                if (((n = composer.canvas.notes[n][noteNumber].getBits()) & 0x100) > 0) {
                                    slurs[q] = true;
                                } else if ((n & 0x200) > 0) {
                                    slurs[q] = false;
                                }
                                if ((n & 8) > 0) {
                                    ties[q] = true;
                                } else if ((n & 0x10) > 0) {
                                    ties[q] = false;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception ignored) {
            }
            // Each duration unit counts 3 ticks, or 2 when bit 32 is set, and each extension unit
            // counts 3. For example, duration 8 with no extension at 25 ms gives 600 ms, or 400 ms
            // with bit 32.
            l = composer.canvas.notes[channel][noteNumber].getDuration();
            m = composer.canvas.notes[channel][noteNumber].getExtension();
            k = (composer.canvas.notes[channel][noteNumber].getBits() & 32) != 0 ? 2 : 3;
            k = (l * k + m * 3) * tickMillis;
            int noteStartX = 0, noteTopY = 0, pipeHeight = 0;
            // The marker, scrolling, waiting and endVerse check happen only in the channel 0
            // instance. Other channels go straight to the stop and pause checks.
            if (channel == 0) {
                position = composer.canvas.notes[channel][noteNumber].getuXuPipe();
                noteStartX = (int) (JCanvas.originX + position.x * Note.unitSize * 0.267);
                noteTopY = (int) (JCanvas.staffTops[0] + (position.y - 5 * 0.5) * Note.unitSize);
                j = composer.canvas.getPipeNumber(channel, noteNumber);
                JCanvas.newPipeSpaces(JCanvas.pipeCodes[j]);
                l = 0;
                // l is the height of the marked line in staff units: the spacings of all base
                // voices, plus 6, plus this line's offset, plus 5 when three or more voices remain
                // after the measure-number adjustment, or 1 otherwise.
                for (m = 0; m < JCanvas.baseVoiceCount; m++) l += JCanvas.pipeSpacings[m];
                l += 6 + JCanvas.pipeOffsets[j];
                m = Note.extended && JCanvas.showMeasureNumbers ? 0 : 1;
                l += JCanvas.baseVoiceCount - m >= 3 ? 5 : 1;
                pipeHeight = l * Note.unitSize;
                m = (int) (l * Note.unitSize * 2.5);
                // The rectangle starts one unit above the note. When that point lies closer to the
                // top than the line's height, it is raised by the line height plus two units.
                highlightRect = new Rectangle(noteStartX - JCanvas.originX - Note.unitSize * 2, noteTopY - Note.unitSize < pipeHeight ? noteTopY - Note.unitSize - pipeHeight - 2 * Note.unitSize : noteTopY - Note.unitSize, Note.unitSize << 1, m);
                // Show allocation of instruments in different channels
                if (showDebug) {
                    o = 0;
                    String is = "";
                    for (; o < 5; o++) {
                        is += (channelEnabled[o] ? instruments[o] : -1) + (o == 4 ? ";" : ",");
                    }
                    is += String.format("%1.2f", speedRatio);
                    ControlPanel.infoLabel.setText(is);
                    ControlPanel.infoLabel.setLocation(noteStartX - 2, noteTopY + 3);
                    ControlPanel.infoLabel.setVisible(true);
                    ControlPanel.infoLabel.setSize(180, 20);
                } else {
                    ControlPanel.infoLabel.setVisible(false);
                }
                ControlPanel.buttons[5].setLocation(noteStartX - 2, noteTopY);
                ControlPanel.buttons[5].setSize(2, Note.unitSize * l);
                // The border is orange while repeating, red while stopping and magenta otherwise.
                ControlPanel.buttons[5].setBorder(BorderFactory.createLineBorder(repeating ? Color.orange : (stopping ? Color.red : Color.magenta)));
                ControlPanel.buttons[5].setVisible(true);
                long timeMillis = new Date().getTime();
                // lastScrollTime is only set in the constructor, so this check compares against
                // that moment.
                if (timeMillis - lastScrollTime >= 10000) {
                    SwingUtilities.invokeLater(() -> composer.scrollPane.getVerticalScrollBar().setValue(highlightRect.y)); // it paints at once: on the Swing thread only
                }
                if (showRegister && PlayThread.syncMode) {
                    if (composer.showRegisters) DispReg(debugLog, verse, noteNumber);
                }
                // Note timing depends on whether sync mode is on
                timeMillis = k - (PlayThread.syncMode ? 0 : new Date().getTime() - pausedAt);
                if (remainingTime >= 0) remainingTime -= k;
                // No sleep while silent (skipping to startVerse) or while a sync signal is already
                // pending.
                if (audible && timeMillis > 0 && (!syncMode || !composer.syncSkip && !composer.syncBeat)) {
                    try {
                        Thread.sleep(timeMillis);
                    } catch (Exception e) {
                    }
                }
                // Reaching the end index clears it and ends the verse.
                if (noteNumber == endVerse) {
                    endVerse = -1;
                    return true;
                }
            }
            // When stopped, the marker moves off-screen and the verse ends.
            if (playStatus == 0) {
                ControlPanel.buttons[5].setLocation(-100, -100);
                highlightRect = new Rectangle(0, 0, 0, 0);
                return true;
            }
            // Pausing first silences every channel, then polls every 100 ms and blinks the marker
            // until playStatus changes.
            if (playStatus == 1) {
                for (k = 0; k < PlayThread.instruments.length; k++) {
                    try {
                        StopFre(k);
                    } catch (Exception e) {
                    }
                }
            }
            while (playStatus == 1) { // Wait while paused
                Thread.sleep(100);
                blinkCountdown++;
                ControlPanel.buttons[5].setVisible(blinkCountdown % 8 > 4);
                MenuBarRoutines.menuItems[4].setText("繼續");
                ControlPanel.comboBoxes[3].setVisible((ControlPanel.modeFlags & 6) != 0);
            }
            // Restarts the timing base so time spent paused is not taken off the next note.
            pausedAt = new Date().getTime();
            ControlPanel.comboBoxes[3].setVisible(false);
            MenuBarRoutines.menuItems[4].setText("暫停");
            MenuBarRoutines.menuItems[3].setText("停止");
            ControlPanel.buttons[11].setText("停止");
        } catch (InterruptedException e) {
        }
        return false;
    }

    /**
     * Sends NOTE_OFF for the key last stored for channel k, with the same octave and transpose
     * offsets as the NOTE_ON. For channels 0 to 3 it then walks the same chord string to release
     * every chord key.
     */
    private static void StopFre(int k) {
        try {
            // Channels 2 and 3 get +12 while octaveLabel is visible, matching the row offset used
            // when the notes were sent.
            int n = (k == 2 || k == 3) && ControlPanel.octaveLabel.isVisible() ? 12 : 0;
            n += transpose;
            message.setMessage(ShortMessage.NOTE_OFF, k, frequencies[k] + n, 0);
            receiver.send(message, -1);
            // stop the remaining notes of the chord
            if (k < 4 && !fretStrings[k].equals("")) {
                String fre = fretStrings[k];
                int p = frequencies[k];
                do {
                    int j = fre.charAt(fre.length() - 1), m = j - (j >= 65 ? 55 : 48);
                    fre = fre.substring(0, fre.length() - 1);
                    p -= m;
                    message.setMessage(ShortMessage.NOTE_OFF, k, p + n, 0);
                    receiver.send(message, -1);
                } while (!fre.equals(""));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Walks channel notes from cycleIndex up to a null entry or the array end. With callBack true
     * it plays each note; with it false it only builds pitchCode. It returns true only when
     * PlayCallBack ends the verse early. The local positions A, A', B, C, D and E, together with
     * jump and loopFlag, carry the repeat state within one call.
     */
    public boolean VerseCycle(Graphics2D g2D, int verse, boolean callBack) {
        int positionA = 0, positionB = 0, positionC = 0, positionAn = 0, positionD = -1, positionE = -1;
        int jump = 0, loopFlag = 0, j, k, l, m;
        notes:
        for (int i = cycleIndex; i < composer.canvas.notes[channel].length; i++) { // Each note or command
            ready = false;
            // On stop, the verse is treated as the last one, so last-verse commands and jumps
            // apply from here on.
            if (stopping) verse = verseCount - 1;
            // End of the notes
            if (composer.canvas.notes[channel][i] == null) break;
            debugLog = new StringBuilder();
            debugLog.append("Repeat Status:" + jump + ", " + loopFlag + ", A:" + positionA + ", A':" + positionAn + ", B:" + positionB + ", C:" + positionC + ", D:" + positionD + ", E:" + positionE + "\n");
            // See what we are dealing with for playing back. Either a command or a note to play
            j = composer.canvas.notes[channel][i].getHeptatone();
            k = composer.canvas.notes[channel][i].getDuration();
            l = composer.canvas.notes[channel][i].getOctave();
            m = composer.canvas.notes[channel][i].getBits();
            // Heptatones above 8 are commands. Only the channel 0 instance acts on them; other
            // channels pass over them.
            if (j > 8) {
                if (channel == 0) {
                    command:
                    switch (j) {
                        case 12: { // Repeat and jump marks
                            // After any jump below, the for loop's i++ runs next, so play resumes
                            // at the entry after the target index.
                            if (k <= 0) {
                                switch (l) {
                                    case 0: {
                                        positionA = i;
                                        if (positionAn == 0) positionAn = i;
                                        continue;
                                    }
                                    case 1: {
                                        positionB = i;
                                        // Jumps back to C only when jump is 1, 3 or 5, or when
                                        // jump is 4 with loopFlag 1.
                                        if (jump != 1 && jump != 3 && jump != 5 && (jump != 4 || loopFlag != 1)) continue;
                                        i = positionC;
                                        if ((j = composer.canvas.notes[channel][i].getHeptatone()) <= 8 && j != 0) break command;
                                        continue;
                                    }
                                    case 2: {
                                        // On the first pass this records C, sets jump to 1 and
                                        // goes back to A. On the next pass jump becomes 2 and play
                                        // goes on. Without the entry condition, the verse ends
                                        // here and any gradual speed is set to 0.
                                        if (loopFlag != 1 && jump != 5 || positionD != -1) {
                                            if (jump == 0) positionC = i;
                                            if (++jump != 2 && loopFlag != 1 && jump != 6) {
                                                i = positionA;
                                                if ((j = composer.canvas.notes[channel][i].getHeptatone()) <= 8 && j != 0) break command;
                                            }
                                            continue;
                                        }
                                        if (relativeSpeed != Integer.MAX_VALUE) {
                                            relativeSpeed = 0;
                                        }
                                        break notes;
                                    }
                                    // On the last of several verses, play resumes just after the
                                    // index saved by mark 5.
                                    case 4: { // last verse: jump back to the saved position
                                        if (verse == verseCount - 1 && verseCount != 1) {
                                            i = loopStart;
                                        }
                                        continue;
                                    }
                                    // Earlier verses end here and save the index, so the last
                                    // verse can later jump back to it through mark 4.
                                    case 5: { // not the last verse: save the position and end the verse here
                                        if (verse != verseCount - 1) {
                                            loopStart = i;
                                            break notes;
                                        }
                                        continue;
                                    }
                                    // The first verse saves this index as cycleIndex, so later
                                    // verses of the song start here, and then goes on after
                                    // Composer.jumpTarget.
                                    case 8: { // first verse: save the position and jump
                                        if (verse == 0) {
                                            cycleIndex = i;
                                            i = Composer.jumpTarget;
                                        }
                                        continue;
                                    }
                                    case 10: {
                                        positionAn = i;
                                        continue;
                                    }
                                    // Marks 11 and 12 fall through to the shared code after the
                                    // switch: jump set to 4, E saved, and play resumes after A'.
                                    // Mark 12 also sets loopFlag.
                                    case 11:
                                        break;
                                    case 12: {
                                        loopFlag = 1;
                                        break;
                                    }
                                    // Once jump is 4 or more, this ends the verse and zeroes any
                                    // gradual speed or volume. Before that it saves D and counts
                                    // the pass.
                                    case 13: {
                                        if (jump >= 4) {
                                            if (relativeSpeed != Integer.MAX_VALUE) {
                                                relativeSpeed = 0;
                                            }
                                            if (volumeChange != Integer.MAX_VALUE) {
                                                volumeChange = 0;
                                            }
                                            break notes;
                                        }
                                        positionD = i;
                                        jump++;
                                        continue;
                                    }
                                    // When the pass count reaches 4, play resumes after E and all
                                    // repeat state is reset.
                                    case 14: {
                                        positionD = i;
                                        if (++jump >= 4) {
                                            i = positionE;
                                            jump = 0;
                                            positionA = 0;
                                            positionC = 0;
                                            positionAn = 0;
                                            positionD = -1;
                                            positionE = -1;
                                            loopFlag = 0;
                                            if ((j = composer.canvas.notes[channel][i].getHeptatone()) <= 8 && j != 0) break command;
                                        }
                                        continue;
                                    }
                                    default:
                                        continue;
                                }
                                // Reached only from marks 11 and 12.
                                jump = 4;
                                positionE = i;
                                i = positionAn;
                                if ((j = composer.canvas.notes[channel][i].getHeptatone()) <= 8 && j != 0) break command;
                            }
                            continue;
                        }
                        case 13:
                            break;
                        case 15: {
                            // k selects the verses a command applies to: 0 for all, 1 for the
                            // first only, 2 for the last only. The text commands use A and Z flags
                            // for the same choice.
                            if ((k == 2 && verse == verseCount - 1) || (k == 1 && verse == 0) || k == 0) {
                                speedBase = speedFactor;
                                relativeSpeed = l;
                                speedStartPos = composer.canvas.notes[channel][i].getNoteTimePosition();
                            }
                            continue;
                        }
                        case 16: {
                            if ((k == 2 && verse == verseCount - 1) || (k == 1 && verse == 0) || k == 0) {
                                // Clamped to 0..127. m 0 sets channels 0-3, and any other m sets
                                // channel m-1.
                                if (l > 127) l = 127;
                                if (l < 0) l = 0;
                                if (m == 0) {
                                    for (int o = 0; o < 4; o++) volumes[o] = l;
                                } else {
                                    volumes[m - 1] = l;
                                }
                            }
                            continue;
                        }
                        case 17: {
                            if ((k == 2 && verse == verseCount - 1) || (k == 1 && verse == 0) || k == 0) {
                                volumeBase = volumeFactor;
                                volumeChange = l;
                                volumeChannel = m;
                                volumeStartPos = composer.canvas.notes[channel][i].getNoteTimePosition();
                            }
                            continue;
                        }
                        case 18: {
                            if ((k == 2 && verse == verseCount - 1) || (k == 1 && verse == 0) || k == 0) {
                                // Only the labels change here; the program change is sent later by
                                // ChangeInstPlaying as the next notes start.
                                instChangeCountdown = 5; // countdown until the instruments change
                                if (l > 127) l = 127;
                                if (l < 0) l = 0;
                                if (m == 0) {
                                    for (int o = 0; o < 4; o++) ControlPanel.LabelChSetInstrument(o, l);
                                } else {
                                    ControlPanel.LabelChSetInstrument(m - 1, l);
                                }
                            }
                            continue;
                        }
                        default:
                            continue;
                    }
                    // Set the absolute speed
                    if (j == 13 && ((k == 2 && verse == verseCount - 1) || (k == 1 && verse == 0) || k == 0)) {
                        // Speed is floored at 20. For example, 120 at ratio 1 gives tickMillis
                        // 2500/120 = 20, and the gradual factor restarts at 1.
                        if (l < 20) l = 20;
                        speedAbsolute = l;
                        tickMillis = (int) (2500f / (l * speedRatio));
                        speedFactor = speedBase = 1;
                    }
                }
            } else {
                // Text commands run before the note is played, so they already affect this note.
                DoProcess(i, verse); // Deal with instrument changes and speeds
                if (callBack) {
                    if (PlayCallBack(verse, i)) return true;
                } else {
                    // Each change of key adds one letter: uppercase 'A' to 'Z' for a rise of 1 to
                    // 26, lowercase 'a' to 'z' for a fall. For example, 60 then 64 adds 'D', and
                    // 60 then 57 adds 'c'. Repeated keys and heptatone 8 add nothing.
                    frequencies[channel] = composer.canvas.notes[channel][i].getOctave();
                    if (composer.canvas.notes[channel][i].getHeptatone() != 8 && frequencies[channel] != 0 && previousOctave != frequencies[channel]) {
                        // Encode the pitch difference to the previous note as a letter
                        if (previousOctave != -1) {
                            k = frequencies[channel] - previousOctave;
                            if (k > 26) k = 26;
                            if (k < -26) k = -26;
                            pitchCode += (char) (k > 0 ? k + 64 : 96 - k);
                        }
                        previousOctave = frequencies[channel];
                    }
                }
            }
        }
        // end of verse
        if (relativeSpeed != Integer.MAX_VALUE) {
            relativeSpeed = 0;
        }
        if (volumeChange != Integer.MAX_VALUE) {
            volumeChange = 0;
        }
        return false;
    }

    /**
     * Takes the note text after its first underscore and splits it on underscores. Each non-empty
     * part starting with S, V or I (any case) goes to its handler with "_" put back in front. For
     * example, "x_SD10_I172" calls SpeedProcess("_SD10") and InstrumentProcess("_I172").
     */
    private void DoProcess(int i, int verse) {
        int j;
        String fullTxt = composer.canvas.notes[channel][i].getFullTxt();
        if ((j = fullTxt.indexOf("_")) < 0) return;
        fullTxt = fullTxt.substring(j + 1).trim();
        String[] parts = fullTxt.split("_");
        String code;
        for (j = 0; j < parts.length; j++) { // Take care of instrument change, speed up etc. written in the text
            if (!parts[j].equals("")) {
                code = parts[j].substring(0, 1).toUpperCase();
                if (code.equals("S")) SpeedProcess("_" + parts[j], i, verse);
                if (code.equals("V")) VolumeProcess("_" + parts[j], i, verse);
                if (code.equals("I")) InstrumentProcess("_" + parts[j], i, verse);
            }
        }
    }

    /**
     * s has the form "_S" plus a code. L, U or D starts a gradual change: an optional A or Z flag,
     * then a percent that is 5 when absent. U makes it negative. Any other code is an absolute
     * speed with an optional A or Z flag. For example, "_SDZ10" slows by 10 percent on the last
     * verse only, and "_S90" sets speed 90.
     */
    private void SpeedProcess(String s, int i, int verse) {
        int j, k;
        String code, flag;
        try {
            code = s.substring(2, 3).toUpperCase();
            if (code.equals("L") || code.equals("U") || code.equals("D")) {
                j = 0;
                if (s.length() >= 4) {
                    flag = s.substring(3, 4).toUpperCase();
                    if (flag.equals("A")) j = 1;
                    if (flag.equals("Z")) j = 2;
                    if (j > 0) s = s.substring(0, 3) + s.substring(4);
                }
                // After the flag is removed, a bare three-character code such as "_SU" defaults to
                // 5, which gives -5.
                k = s.length() == 3 ? 5 : Integer.parseInt(s.substring(3));
                if (code.equals("U")) k = -k;
                if ((j == 2 && verse == verseCount - 1) || (j == 1 && verse == 0) || j == 0) {
                    speedBase = speedFactor;
                    relativeSpeed = k;
                    speedStartPos = composer.canvas.notes[channel][i].getNoteTimePosition();
                }
            } else {
                // "_SA100" gives flag 1 and speed 100, applied on the first verse only. Values
                // below 20 become 20.
                j = 0;
                if (code.equals("A")) j = 1;
                if (code.equals("Z")) j = 2;
                if (j > 0) s = s.substring(0, 2) + s.substring(3);
                k = Integer.parseInt(s.substring(2));
                if ((j == 2 && verse == verseCount - 1) || (j == 1 && verse == 0) || j == 0) {
                    if (k < 20) k = 20;
                    speedAbsolute = k;
                    tickMillis = (int) (2500f / (k * speedRatio));
                    speedFactor = speedBase = 1;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * s is "_V", a channel digit (0 for all), then U or D for a gradual change, or an absolute
     * value. For example, "_V2D20" lowers channel 2 by 0.5 × 20 percent per 24 units. A parse
     * failure is ignored.
     */
    private void VolumeProcess(String s, int i, int verse) {
        int j, k, l;
        String code, flag;
        try {
            l = Integer.parseInt(s.substring(2, 3));
            s = s.substring(3);
            code = s.substring(0, 1).toUpperCase();
            j = 0;
            if (code.equals("U") || code.equals("D")) {
                if (s.length() >= 2) {
                    flag = s.substring(1, 2).toUpperCase();
                    if (flag.equals("A")) j = 1;
                    if (flag.equals("Z")) j = 2;
                    if (j > 0) s = s.substring(0, 1) + s.substring(2);
                }
                // After the flag is removed, a bare "U" or "D" uses 5.
                k = s.length() == 1 ? 5 : Integer.parseInt(s.substring(1));
                if (code.equals("U")) k = -k;
                if ((j == 2 && verse == verseCount - 1) || (j == 1 && verse == 0) || j == 0) {
                    volumeBase = volumeFactor;
                    volumeChange = k;
                    volumeChannel = l;
                    volumeStartPos = composer.canvas.notes[channel][i].getNoteTimePosition();
                }
            } else {
                // For example, "_V0Z100" sets all five volumes to 100 on the last verse. Values
                // are clamped to 0..127.
                code = s.substring(0, 1).toUpperCase();
                if (code.equals("A")) j = 1;
                if (code.equals("Z")) j = 2;
                if (j > 0) s = s.substring(1);
                k = Integer.parseInt(s);
                if (k > 127) k = 127;
                if (k < 0) k = 0;
                if ((j == 2 && verse == verseCount - 1) || (j == 1 && verse == 0) || j == 0) {
                    if (l == 0) {
                        for (l = 0; l < 5; l++) volumes[l] = k;
                    } else {
                        volumes[l - 1] = k;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * s is "_I", a channel digit (0 for all five), an optional A or Z verse flag, then a program
     * clamped to 0..127. For example, "_I3A40" sets channel 2 to 40 on the first verse. The
     * countdown restarts even when the verse does not match.
     */
    private void InstrumentProcess(String s, int i, int verse) {
        int j, k, l;
        String code;
        try {
            l = Integer.parseInt(s.substring(2, 3));
            s = s.substring(3);
            code = s.substring(0, 1).toUpperCase();
            j = 0;
            if (code.equals("A")) j = 1;
            if (code.equals("Z")) j = 2;
            if (j > 0) s = s.substring(1);
            k = Integer.parseInt(s);
            if (k > 127) k = 127;
            if (k < 0) k = 0;
            if ((j == 2 && verse == verseCount - 1) || (j == 1 && verse == 0) || j == 0) {
                if (l == 0) {
                    for (l = 0; l < 5; l++) ControlPanel.LabelChSetInstrument(l, k);
                } else {
                    ControlPanel.LabelChSetInstrument(l - 1, k);
                }
            }
            instChangeCountdown = 5; // countdown until the instrument actually changes here
        } catch (Exception ignored) {
        }
    }

    /**
     * Only raises the flag. VerseCycle then treats the verse as the last, and run stops after it.
     */
    public void WillStop() {
        stopping = true;
        composer.canvas.requestFocus();
    }

    /**
     * Appends the current speed, volume, instrument, key, chord, tie and slur values to debugLog.
     * It shows the result in the register area and highlights the note. Empty text stands for an
     * unset gradual change.
     */
    public void DispReg(StringBuilder debugLog, int verse, int noteNumber) {
        int i;
        String is;
        debugLog.append("line:" + (noteNumber + 1) + ", ");
        debugLog.append("verse:" + (verse + 1) + "\n");
        is = String.format("%.2f", speedRatio);
        debugLog.append("speed absolute:" + speedAbsolute + ", ");
        debugLog.append("speed ratio:" + is + ", ");
        is = String.format("%.2f", speedFactor);
        debugLog.append("speed relative:" + is + ", ");
        is = "" + relativeSpeed;
        if (relativeSpeed == Integer.MAX_VALUE) is = "";
        debugLog.append(is + "\n");
        debugLog.append("volume absolute:");
        for (i = 0; i <= 4; i++) {
            debugLog.append(volumes[i] + ", ");
        }
        is = String.format("%.2f", volumeFactor);
        debugLog.append("volume relative:" + is + ", ");
        is = "" + volumeChange;
        if (volumeChange == Integer.MAX_VALUE) is = "";
        debugLog.append(is + "\n");
        debugLog.append("Instrument absolute:");
        for (i = 0; i <= 4; i++) {
            debugLog.append(PlayThread.instruments[i] + (i == 4 ? "\n" : ", "));
        }
        debugLog.append("Frequency:"); // The frequencies currently played back
        for (i = 0; i <= 3; i++) {
            debugLog.append(frequencies[i] + ", ");
        }
        debugLog.append("FreString:"); // The chord strings currently played back
        for (i = 0; i <= 3; i++) {
            debugLog.append(fretStrings[i] + ", ");
        }
        debugLog.append("Tie:");
        for (i = 0; i <= 3; i++) {
            debugLog.append((ties[i] ? 1 : 0) + ", ");
        }
        debugLog.append("Slur:");
        for (i = 0; i <= 3; i++) {
            debugLog.append((slurs[i] ? 1 : 0) + (i == 3 ? "\n" : ", "));
        }
        composer.registerArea.setText(debugLog.toString());
        composer.HighLightPlaying(noteNumber);
    }

    /**
     * Loads the song at listIndex into the static songText, then hands the rest to a new
     * delayed-action instance after 100 ms. Because songText is static, that instance sees the
     * loaded text.
     */
    public void StartPlayList() {
        songText = "";
        listStartPending = true;
        FeedSong(songs[listIndex].gethymnID());
        // Continue starting the list after a short delay on another thread
        new Thread(new PlayThread(composer, null, null, 2, 100)).start();
    }

    /**
     * Runs on the helper thread. It sets up the loaded song and its speed ratio, switches to list
     * mode and starts playback through composer.Play(1).
     */
    public void StartPlayListCallBack() {
        if (songText.equals("")) return; // the hymn could not be loaded: the list does not start
        NextSong(songText, ControlPanel.getLbSpeed(), ControlPanel.comboBoxes[0].getSelectedIndex());
        NextSongInst(listIndex);
        PlayThread.listMode = 1;
        composer.Play(1);
    }

    /**
     * Joins the two loaded fields with a newline. On failure songText is left as it was, so
     * callers clear it first and test for "".
     */
    public void FeedSong(int k) {
        try {
            String[] hymn = SqlRoutines.LoadHymn(k);
            songText = String.format("%s\n%s", hymn[0], hymn[1]);
        } catch (Exception ignored) {
        }
    }

    /**
     * Turns each literal backslash-n into a newline and then drops all other backslashes. For
     * example, "a\\nb\\x" becomes "a", newline, "bx".
     */
    public void setSongString(String thisSong) {
        songText = thisSong.replace("\\n", "\n").replace("\\", "");
    }

    /**
     * Works only when stopped and the list is not empty; it restarts from the first song.
     */
    public void RestartPlayList() {
        if (playStatus != 0 || songs.length <= 0) {
            return;
        }
        listIndex = 0;
        StartPlayList();
    }

    public void NextSongInst(int j) {
        Float fl = songs[j].getSpeedRatio();
        // Clamped to 0.25..4. For example, 5 becomes 4.
        speedRatio = fl >= 4 ? 4f : fl <= 0.25 ? 0.25f : fl;
        ControlPanel.LabelSetText(1, String.format("%1.2f", speedRatio));
        randomInstruments = false; // the random set is drawn anew
        instChangeCountdown = 5;
        ControlPanel.labels[2].setForeground(Color.black);
    }

    public int getPlayStatus() {
        return playStatus;
    }

    /**
     * A disabled channel is listed as -1.
     */
    public String PlayingStatus() {
        StringBuilder s = new StringBuilder();
        if (PlayThread.listMode != 0) {
            s.append("List number: " + (listIndex + 1) + ", ");
        }
        s.append("Hymn number: ");
        s.append(JCanvas.pageNumber + " " + composer.canvas.title + "\n");
        s.append("Instruments: ");
        for (int inst = 0; inst < 5; inst++) {
            s.append((channelEnabled[inst] ? PlayThread.instruments[inst] : -1) + (inst == 4 ? "\n" : ","));
        }
        s.append("Original Speed: " + speedAbsolute + "\n");
        String is = String.format("Speed ratio: %1.2f", speedRatio);
        s.append(is + "\n");
        composer.canvas.requestFocus();
        return s.toString();
    }

    /**
     * Stops any running playback, waits in 33 ms polls for ready, then moves by step with
     * wrap-around and starts that song. With 3 songs, 2 + 1 gives 0 and 0 - 1 gives 2. A step that
     * overshoots sets the index to 0 rather than taking a remainder.
     */
    public void NextListSong(int step) {
        songChanging = false;
        if (songs.length == 0) {
            composer.canvas.requestFocus();
            return;
        }
        // Play(0) asks the playing thread to end, and waiting for ready keeps two threads from
        // playing at once.
        if (playStatus != 0) {
            composer.Play(0);
            while (!ready) {
                try {
                    Thread.sleep(33);
                } catch (Exception e) {
                }
            }
        }
        listIndex += step;
        if (listIndex >= songs.length) {
            listIndex = 0;
        }
        if (listIndex < 0) {
            listIndex = songs.length - 1;
        }
        StartPlayList();
        composer.canvas.requestFocus();
    }

    public void NextSong(String songText, Float speed, int verses) {
        composer.songLines = songText.split("\n");
        ControlPanel.LabelSetText(1, String.format("%1.2f", speed));
        composer.LnsNsImage(false, false, 0);
        // A verse count of 0 means: use Composer.verseSetting if set, else the canvas verse count,
        // with at least 1.
        if (verses == 0) {
            verseCount = Composer.verseSetting == 0 ? Math.max(1, composer.canvas.verses) : Composer.verseSetting;
        } else verseCount = verses;
        if (PlayThread.listMode == 0) composer.canvas.requestFocus();
    }
}
