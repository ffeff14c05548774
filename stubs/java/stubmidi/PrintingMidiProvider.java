// Stand-in MIDI output device, for machines without a sound device: its one device's
// Receiver prints each message it gets on standard output, one line each.
// Selected with -Djavax.sound.midi.Receiver="stubmidi.PrintingMidiProvider#Printing MIDI Out".
package stubmidi;

import java.util.List;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

public class PrintingMidiProvider extends MidiDeviceProvider {
  static final MidiDevice.Info INFO = new MidiDevice.Info("Printing MIDI Out", "stubs", "prints MIDI messages", "1") {
  };
  static final Device DEVICE = new Device();

  public MidiDevice.Info[] getDeviceInfo() {
    return new MidiDevice.Info[]{INFO};
  }

  public MidiDevice getDevice(MidiDevice.Info info) {
    if (info != INFO) {
      throw new IllegalArgumentException("not this provider's device");
    }
    return DEVICE;
  }

  static class Device implements MidiDevice {
    private boolean open;
    private final Receiver receiver = new Receiver() {
      // A real output device would sound the message. This one ignores the timestamp, drops any
      // message that is not a ShortMessage, and prints even when the device is not open.
      public void send(MidiMessage message, long timeStamp) {
        if (!(message instanceof ShortMessage)) {
          return;
        }
        ShortMessage m = (ShortMessage) message;
        String kind = m.getCommand() == ShortMessage.NOTE_ON ? "note on" : m.getCommand() == ShortMessage.NOTE_OFF ? "note off"
                : m.getCommand() == ShortMessage.PROGRAM_CHANGE ? "program change" : "command " + m.getCommand();
        System.out.println("MIDI " + kind + " channel " + m.getChannel() + " data " + m.getData1() + " " + m.getData2());
      }

      public void close() {
      }
    };

    public Info getDeviceInfo() {
      return INFO;
    }

    public void open() {
      open = true;
    }

    public void close() {
      open = false;
    }

    public boolean isOpen() {
      return open;
    }

    public long getMicrosecondPosition() {
      return -1;
    }

    public int getMaxReceivers() {
      return -1;
    }

    public int getMaxTransmitters() {
      return 0;
    }

    public Receiver getReceiver() {
      return receiver;
    }

    public List<Receiver> getReceivers() {
      return List.of(receiver);
    }

    public Transmitter getTransmitter() throws MidiUnavailableException {
      throw new MidiUnavailableException("output only");
    }

    public List<Transmitter> getTransmitters() {
      return List.of();
    }
  }
}
