import java.io.FileInputStream;

/**
 * Converts channel events (notes, controls, programs, pressures and pitch bends) between
 * dataVector bytes and a one-line text form, in both directions.
 */
public class MIDIEventUtil {

  /**
   * Indexed by note number modulo 12; while MIDIUtil.GERMAN is set, B is named H.
   */
  static final String noteNameFor[] = {"C","C#","D","D#","E","F","F#","G","G#","A","A#","B"};

  // Number of data bytes after a status byte; above 2 means a variable length follows.
  static int eventLength(int status) {
    switch(status & 0xf0) {
      case 0xc0:              // Program
      case 0xd0:              // Pressure
        return 1;
      case 0xf0:              // SysEx and Meta-Events
        return 3;
      default:
        return 2;
    }
  }

  // Right-aligns text in the given number of places.
  static String alignRight(String text, int places) {
    while(text.length() < places) text = " ".concat(text);
    return text;
  }

  static String noteName(int index) {
    if(MIDIUtil.GERMAN && index == 11) return "H";
    return noteNameFor[index];
  }

  // Returns data-Byte <index> as decimal, right-aligned in three places.
  static String valueToText(int index, MIDIEvent event) throws MIDIException {
    if(event.dataVector.size() <= index)
      throw new MIDIException("Wrong number of data-Bytes.\n");
    return alignRight(((Integer) event.dataVector.elementAt(index)).toString(), 3);
  }

  // The keyword comes padded to the column of the system keywords; the channel is written 1 to 16.
  static String getChannelText(String keyword, MIDIEvent event) {
    return keyword + alignRight(Integer.toString((event.status & 0x0f) + 1), 2);
  }

  static String getNoteText(MIDIEvent event) throws MIDIException {
    String keyword = "AfterTouch      ";
    if((event.status & 0xf0) == 0x80) keyword = "NoteOff         ";
    if((event.status & 0xf0) == 0x90) keyword = "NoteOn          ";
    // Note 60 is C4, note 0 is C-1.
    int note = ((Integer) event.dataVector.elementAt(0)).intValue();
    return getChannelText(keyword, event) + " " +
      alignRight(noteName(note % 12) + (note / 12 - 1), 4) + " " + valueToText(1, event);
  }

  static String getControlText(MIDIEvent event) throws MIDIException {
    return getChannelText("Control         ", event) + " " + valueToText(0, event) + " " + valueToText(1, event);
  }

  static String getProgramText(MIDIEvent event) throws MIDIException {
    int value = ((Integer) event.dataVector.elementAt(0)).intValue() + MIDIUtil.PROGRAMOFFSET;
    return getChannelText("Program         ", event) + " " + alignRight(Integer.toString(value), 3);
  }

  static String getPressText(MIDIEvent event) throws MIDIException {
    return getChannelText("Pressure        ", event) + " " + valueToText(0, event);
  }

  static String getPitchText(MIDIEvent event) throws MIDIException {
    // 14 bits, LSB first, so 00 40 gives the centre 8192.
    int value =
      ((Integer) event.dataVector.elementAt(1)).intValue()<<7 |
      ((Integer) event.dataVector.elementAt(0)).intValue();
    return getChannelText("PitchBend       ", event) + " " + alignRight(Integer.toString(value), 5);
  }

  // Reads the channel 1 to 16 into the low nibble of the status.
  static void getChannelValue(MIDIEvent event, FileInputStream input) throws MIDIException {
    int channel = (new Integer(MIDIUtil.getNextValidToken(input))).intValue();
    if(channel < 1 || channel > 16)
      throw new MIDIException("Invalid MIDI-channel.\n");
    event.status = event.status | (channel - 1);
  }

  static void getNoteValue(MIDIEvent event, FileInputStream input) throws MIDIException {
    getChannelValue(event, input);
    String str = MIDIUtil.getNextValidToken(input);
    // The name is one letter, or two with '#'; the octave follows, so "C#-1" gives 1.
    int length = 1;
    if(str.length() > 1 && str.charAt(1) == '#') length = 2;
    int note = -1;
    for(int i = 0; i < 12; i++)
      if(str.substring(0, length).equalsIgnoreCase(noteName(i))) note = i;
    if(note < 0)
      throw new MIDIException("Invalid note name.\n");
    int octave = (new Integer(str.substring(length))).intValue();
    event.dataVector.addElement(new Integer((octave + 1) * 12 + note));
    event.dataVector.addElement(new Integer(MIDIUtil.getNextValidToken(input)));
  }

  static void getControlValue(MIDIEvent event, FileInputStream input) throws MIDIException {
    getChannelValue(event, input);
    event.dataVector.addElement(new Integer(MIDIUtil.getNextValidToken(input)));
    event.dataVector.addElement(new Integer(MIDIUtil.getNextValidToken(input)));
  }

  static void getProgramValue(MIDIEvent event, FileInputStream input) throws MIDIException {
    getChannelValue(event, input);
    int value = (new Integer(MIDIUtil.getNextValidToken(input))).intValue();
    event.dataVector.addElement(new Integer(value - MIDIUtil.PROGRAMOFFSET));
  }

  static void getPressValue(MIDIEvent event, FileInputStream input) throws MIDIException {
    getChannelValue(event, input);
    event.dataVector.addElement(new Integer(MIDIUtil.getNextValidToken(input)));
  }

  static void getPitchValue(MIDIEvent event, FileInputStream input) throws MIDIException {
    getChannelValue(event, input);
    int value = (new Integer(MIDIUtil.getNextValidToken(input))).intValue();
    // Split LSB first, mirroring getPitchText, so 8192 becomes 00 then 40.
    event.dataVector.addElement(new Integer(value & 0x7f));             // LSB
    event.dataVector.addElement(new Integer(value >> 7));               // MSB
  }
}
