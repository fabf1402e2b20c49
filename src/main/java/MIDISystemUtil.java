/*
 * Converts MIDI system events between the byte list in an event's dataVector and a line of text,
 * in both directions. The get*Text methods pick a format from event.status (0xf0 SysEx, 0xf7
 * continuation or escaped system message, 0xff meta event) and from the first data element.
 * getSystemValue does the reverse: it reads a keyword's arguments with MIDIUtil.getNextValidToken,
 * sets status, and builds the same layout, with the meta type or escaped status byte first. Both
 * directions record tempo, numerator and denominator in MIDIUtil, so they share that state. A
 * keyword that cannot be stored marks the event invalid, and its line is skipped.
 */
import java.io.FileInputStream;

public class MIDISystemUtil {

  /**
   * Lowercase hex digits, indexed by their value. getHexValue matches token characters against
   * this table, so only lowercase digits are recognised.
   */
  static final char hexCharFor[] = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

  /**
   * Manufacturer names indexed by the first SysEx data byte. The 72 entries cover IDs 0x00 to
   * 0x47, which is why sysexNameFor reads the table only for bytes below 0x48.
   */
  static final String manufactorNameFor[] = {
	"",			"Sequential Circuits",   // 00
	"Big Briar", 		"Octave / Plateau", 
	"Moog", 		"Passport Designs",
	"Lexicon", 		"Kurzweil", 
	"Fender",		"Gulbransen", 
	"Delta Labs",		"Sound Comp.",		 // 0a
	"General Electro",	"Techmar",
	"Matthews Research",	"",
	"Oberheim",		"PAIA",			 // 10
	"Simmons",		"DigiDesign",
	"Fairlight",		"JL Cooper",
	"Lowery",		"Lin",
	"Emu",			"",
	"",			"Peavey",		 // 1a
	"", 			"", 
	"",	 	 	"",
	"Bon Tempi", 		"S.I.E.L.",		 // 20
	"",		 	"SyntheAxe",
	"Hohner", 		"Crumar", 
	"Solton",		"Jellinghaus Ms", 
	"CTS",			"PPG",
	"",			"",
	"",			"",
	"",			"Elka",
	"",			"",			 // 30
	"",			"",
	"",			"",
	"Cheetah",		"",
	"",			"",
	"",			"",
	"",			"",
	"Waldorf",		"",			 // 3e
	"Kawai",		"Roland",		 // 40
	"Korg",			"Yamaha",
	"Casio",		"Akai",
	"",			""
	};

  // Get text from a Meta-Event.
  static String getText(MIDIEvent event) throws MIDIException {
    // TEXT, Copyright, SequenzeName, Instrument, Lyric, Marker, CuePoint
    String text = new String(" \"");
    // Element 0 is the meta type and is skipped, so a vector [3, 72, 105] yields ` "Hi"`, quotes
    // included.
    byte bytestring[];
    // A vector holding only the type byte gives an empty quoted string, not an error.
    if(event.dataVector.size() < 1)
      throw new MIDIException("Invalid TextSearch in MetaEvent.\n");
    bytestring = new byte[event.dataVector.size()-1];
    for(int i = 1; i < event.dataVector.size(); i++) {
      bytestring[i-1] = (byte) ((Integer) event.dataVector.elementAt(i)).intValue();
      // Zero bytes become spaces so no NUL ends up in the text line.
      if(bytestring[i-1] == 0) bytestring[i-1] = (byte) ' ';
    }
    return text.concat(new String(new String(bytestring)+"\""));
  }

  // Store text in actual event.
  static void storeText(MIDIEvent event, FileInputStream input) throws MIDIException {
    byte textbytes[];
    // The token must start and end with a double quote. Only the bytes between the quotes are
    // stored.
    String str = MIDIUtil.getNextValidToken(input);
    if(str.charAt(0) != '"' || str.charAt(str.length()-1) != '"')
      throw new MIDIException("Syntax error: unqouted text.\n");
    // getBytes uses the platform default charset, in which a character can take several bytes.
    textbytes = str.getBytes();
    // The bytes are signed, so values above 0x7f are stored as negative Integers. getText casts
    // them back to byte, which restores the same bytes.
    for (int i=1; i < textbytes.length -1; i++)
      event.dataVector.addElement(new Integer(textbytes[i]));
  }

  // Returns data in hex-format.
  static String getHexText(int from, int to, MIDIEvent event) throws MIDIException {
    String text = new String();
    Integer value;
    // from and to are inclusive indices and must both lie inside the vector with from <= to.
    // Otherwise a MIDIException is thrown.
    if(event.dataVector.size() <= to || from > to || from < 0 || to < 0)
      throw new MIDIException("Wrong number of data-Bytes.\n");
    // Each byte becomes a space and two lowercase hex digits, padded with zero below 16. For
    // example, [0x41, 0x07, 0xf7] over 0..2 gives " 41 07 f7 END".
    for(int i = from; i <= to; i++) {
      value = (Integer) event.dataVector.elementAt(i);
      text = text.concat(" ");
      if(value.intValue() < 16) text = text.concat("0");
      text = text.concat(Integer.toHexString(value));
    }
    text = text.concat(" END");
    return text;
  }

  // parses 'hexdata <hexdata> END' from input-file to actual event.
  static void getHexValue(MIDIEvent event, FileInputStream input) throws MIDIException {
    String str;
    int value=0;
    // Tokens are read until END (in any case) or the EOF marker token. The trailing END written by
    // getHexText is what stops the loop.
    str = MIDIUtil.getNextValidToken(input);
    // getSystemText writes the status byte before the hex bytes, so a leading f0 or f7 is dropped
    // here rather than stored as data. ProprietaryEvnt writes none, so its data is kept whole.
    if (event.status != 0xff && (str.equals("f0") || str.equals("f7")))
      str = MIDIUtil.getNextValidToken(input);
    while (!str.equalsIgnoreCase("END") && !str.equals("EOF")) {
      // The first character gives the high nibble and the second the low one. For example, "7e"
      // gives 0x70 + 14 = 0x7e.
      for(int i = 0; i < 16;  i++)
        if (str.charAt(0) == hexCharFor[i]) value= i<<4;
      for(int i = 0; i < 16;  i++)
        if (str.charAt(1) == hexCharFor[i]) value= value+i;
      event.dataVector.addElement(new Integer(value));
      str = MIDIUtil.getNextValidToken(input);
    }
    // Bytes parsed before EOF stay in the vector even though the exception is thrown.
    if (str.equals("EOF"))
      throw new MIDIException("Syntax error: 'END' not found.\n");
  }

  /**
   * Builds the descriptive text written after a SysEx line when MIDIUtil.COMMENTS is set. Two
   * fixed universal messages are matched first, then the first byte is named. If nothing matches,
   * the result is empty.
   */
  static String sysexNameFor(MIDIEvent event) {
    String name = new String();

    // The data excludes the f0 status but keeps the closing f7. The pattern 7e 7f 09 xx f7 names
    // GM off for xx = 2 and GM on for xx = 1.
    if(
      (event.dataVector.size() == 5) &&
      ((Integer) event.dataVector.elementAt(0)).intValue() == 0x7e &&
      ((Integer) event.dataVector.elementAt(1)).intValue() == 0x7f &&
      ((Integer) event.dataVector.elementAt(2)).intValue() == 0x09 &&
      ((Integer) event.dataVector.elementAt(4)).intValue() == 0xf7 
    ) {
      // An element 3 other than 1 or 2 leaves the name empty, so the fallback below applies. For
      // example, 7e 7f 09 03 f7 becomes "Non-RealTime disregard channel".
      if(((Integer) event.dataVector.elementAt(3)).intValue() == 2)
        name = name.concat("GM System Disabled");
      if(((Integer) event.dataVector.elementAt(3)).intValue() == 1)
        name = name.concat("GM System Enabled");
    }

    // Master volume
    if(
      (event.dataVector.size() == 7) &&
      ((Integer) event.dataVector.elementAt(0)).intValue() == 0x7f &&
      ((Integer) event.dataVector.elementAt(1)).intValue() == 0x7f &&
      ((Integer) event.dataVector.elementAt(2)).intValue() == 0x04 &&
      ((Integer) event.dataVector.elementAt(3)).intValue() == 0x01 &&
      ((Integer) event.dataVector.elementAt(6)).intValue() == 0xf7 
    ) {
      // Element 5 is the high 7 bits and element 4 the low 7. For example, 00 40 gives (0x40<<7) +
      // 0 = 8192.
      Integer value = 
        new Integer(
          (((Integer) event.dataVector.elementAt(5)).intValue()<<7) +
          ((Integer) event.dataVector.elementAt(4)).intValue()
        );
      name = name.concat(new String("Master Volume " + value.toString()));
    }

    // The fallback runs only when neither fixed pattern produced a name.
    if(name.length() == 0) {
      if(event.dataVector.size() > 0)  {
        int value = ((Integer) event.dataVector.elementAt(0)).intValue();
        // IDs from 0x48 to 0x7d add nothing to the name.
        if(value < 0x48) name = name.concat(manufactorNameFor[value]);
        if(value == 0x7e) name = name.concat("Non-RealTime");
        if(value == 0x7f) name = name.concat("RealTime");
        // For universal IDs the second byte is the device or channel. Below 0x7f it is printed as
        // a number, and 0x7f prints "disregard channel".
        if(value >= 0x7e && event.dataVector.size() > 1) {
          value = ((Integer) event.dataVector.elementAt(1)).intValue();
          if(value < 0x7f) 
            name = name.concat(new String(" at channel " + (new Integer(value)).toString()));
          if(value == 0x7f) name = name.concat(" disregard channel");
        }
      }
    }
    return name;
  }

  /**
   * Element 0 is the real system status byte wrapped by the f7 escape, and any following elements
   * are its data.
   */
  static String getEscapedText(MIDIEvent event) throws MIDIException {
    int value;
    String text = new String();
    if(event.dataVector.size() < 1)
      throw new MIDIException("Invalid EscapedSystemMessage.\n"); 
    switch(((Integer) event.dataVector.elementAt(0)).intValue()) {

      case 0xf1:              // MTC
        text = text.concat(new String("MTC_QTMessage       "+
                                      MIDIEventUtil.valueToText(1,event)));
        break;

      case 0xf2:              // Song Position Pointer
        text = text.concat("SongPosPointer     ");
        // The vector must hold exactly the status byte, the LSB and the MSB.
        if(event.dataVector.size() != 3)
          throw new MIDIException("Invalid SongPosMessage.\n"); 
        // This combines two 7-bit bytes, LSB first. For example, LSB 0x10 and MSB 0x02 give 256 +
        // 16 = 272.
        value = 
          ((Integer) event.dataVector.elementAt(2)).intValue()<<7  |
          ((Integer) event.dataVector.elementAt(1)).intValue();
        // This right-aligns the value to five columns, one space per threshold not reached. So 272
        // gets two spaces, "  272", and values from 10000 up get none.
        if(value <       10) text = text.concat(new String(" "));
        if(value <      100) text = text.concat(new String(" "));
        if(value <     1000) text = text.concat(new String(" "));
        if(value <    10000) text = text.concat(new String(" "));
        text = text.concat((Integer.valueOf(value)).toString());
        break;

      case 0xf3:              // Song Select
        text = text.concat(new String("SongSelect          "+
                                MIDIEventUtil.valueToText(1,event)));
        break;

      case 0xf6:            // Tune-Request
        text = text.concat("TuneRequest");
        break;

      case 0xf8:
        text = text.concat("MIDI_Clock");
        break;

      case 0xf9:              // Time Tick
        text = text.concat("Tick");
        break;

      case 0xfa:              // MIDI Start
        text = text.concat("MIDI_Start");
        break;

      case 0xfb:              // MIDI Continue
        text = text.concat("MIDI_Continue");
        break;

      case 0xfc:              // MIDI Stop
        text = text.concat("MIDI_Stop");
        break;

      case 0xfe:              // Active Sense
        text = text.concat("ActiveSense");
        break;

      // Any other status byte is written as UnknownEscaped, which getSystemValue reads back as an
      // invalid event.
      default:
        text = text.concat("UnknownEscaped");
        break;
    }
    return text;
  }

  /**
   * Element 0 is the meta type, and the rest is the payload with no length byte. The size checks
   * below count the type element as well.
   */
  static String getMetaEventText(MIDIEvent event) throws MIDIException {
    int value;
    String text = new String();
    if(event.dataVector.size() < 1)
      throw new MIDIException("Invalid MetaEventMessage.\n");
    switch(((Integer) event.dataVector.elementAt(0)).intValue()) {

      case 0x00:		// SequenceNumber
        text = text.concat("SequenzeNumber     ");
        // The size is three: the type plus a big-endian 16-bit number.
        if(event.dataVector.size() != 3)
          throw new MIDIException("Invalid SequenceNumberMessage.\n");
        // The high byte comes first here, unlike the song position pointer. For example, 0x01,
        // 0x02 gives 258.
        value = 
          (((Integer) event.dataVector.elementAt(1)).intValue()<<8) +
           ((Integer) event.dataVector.elementAt(2)).intValue();
        if(value <       10) text = text.concat(new String(" "));
        if(value <      100) text = text.concat(new String(" "));
        if(value <     1000) text = text.concat(new String(" "));
        if(value <    10000) text = text.concat(new String(" "));
        text = text.concat((Integer.valueOf(value)).toString());
        break;

      case 0x01:	// TEXT
        // Meta types 1 to 7 differ only in their label. getText formats the payload for all of
        // them.
        text = text.concat(new String("Text           "+
                              getText(event)));
        break;

      case 0x02:	// Copyright
        text = text.concat(new String("Copyright      "+
                              getText(event)));
        break;

      case 0x03:	// SequenzeName
        text = text.concat(new String("SequenzeName   "+
                              getText(event)));
        break;

      case 0x04:	// Instrument
        text = text.concat(new String("Instrument     "+
                              getText(event)));
        break;

      case 0x05:	// Lyric
        text = text.concat(new String("Lyric          "+
                              getText(event)));
        break;

      case 0x06:	// Marker
        text = text.concat(new String("Marker         "+
                              getText(event)));
        break;

      case 0x07:	// CuePoint
        text = text.concat(new String("CuePoint       "+
                              getText(event)));
        break;

      case 0x20:
        text = text.concat(new String("MIDI_Channel   "+
                                      MIDIEventUtil.valueToText(1,event)));
        break;

      case 0x21:
        text = text.concat(new String("MIDI_Port      "+
                                      MIDIEventUtil.valueToText(1,event)));
        break;

      case 0x2f:  // End of Track
        text = text.concat("EndOfTrack     ");
        break;

      case 0x51:  // Tempo-Change
	text = text.concat("Tempo           ");
        if(event.dataVector.size() != 4)
          throw new MIDIException("Invalid TempoMessage.\n");
        // The 24-bit value is big-endian, because + binds tighter than <<. For example, 07 a1 20
        // gives 500000, and the comment then shows 6.0E7/500000 = 120.0 BPM.
        value = 
          ((((Integer) event.dataVector.elementAt(1)).intValue()<<8) +
            ((Integer) event.dataVector.elementAt(2)).intValue()<<8) +
           ((Integer) event.dataVector.elementAt(3)).intValue();
	/* "local" variable tempo */
	MIDIUtil.setTempo(value);
        text=text.concat((Integer.valueOf(value)).toString());
       	// This is double division, so a tempo of 0 prints Infinity rather than throwing.
       	if (MIDIUtil.COMMENTS) 
	  text = text.concat("   // "+(6.0E7/value)+" BPM");
        break;

      case 0x54:  // SMPTE-Offset
        text = text.concat("SMPTE_Offset    ");
        // There are five two-digit fields, zero-padded below 10. For example, 01 00 02 03 00 gives
        // "01:00:02:03:00". The fixed width matters because getSystemValue reads the fields back
        // at offsets 0, 3, 6, 9 and 12.
        if(event.dataVector.size() !=6)
          throw new MIDIException("Invalid SMPTE_OffsetMessage.\n");
        value = ((Integer) event.dataVector.elementAt(1)).intValue();
        if(value < 10) text = text.concat(new String ("0"));
        text = text.concat((Integer.valueOf(value)).toString()+":");
        value = ((Integer) event.dataVector.elementAt(2)).intValue();
        if(value < 10) text = text.concat(new String ("0"));
        text = text.concat((Integer.valueOf(value)).toString()+":");
        value = ((Integer) event.dataVector.elementAt(3)).intValue();
        if(value < 10) text = text.concat(new String ("0"));
        text = text.concat((Integer.valueOf(value)).toString()+":");
        value = ((Integer) event.dataVector.elementAt(4)).intValue();
        if(value < 10) text = text.concat(new String ("0"));
        text = text.concat((Integer.valueOf(value)).toString()+":");
        value = ((Integer) event.dataVector.elementAt(5)).intValue();
        if(value < 10) text = text.concat(new String ("0"));
        text = text.concat((Integer.valueOf(value)).toString());
        break;

      case 0x58:  // Time Signature
        text = text.concat("TimeSignature   ");
        if(event.dataVector.size() != 5)
          throw new MIDIException("Invalid TimeSignatureMessage.\n");
	// The denominator byte is a power-of-two exponent. For example, 4 2 24 8 is shown as "4/4 24
	// 8", since 1<<2 = 4.
	int numerator = ((Integer) event.dataVector.elementAt(1)).intValue();
	int denominator = ((Integer) event.dataVector.elementAt(2)).intValue();
	int clocksPerClick = ((Integer) event.dataVector.elementAt(3)).intValue();
	int thirtySecondsPerQuarter = ((Integer) event.dataVector.elementAt(4)).intValue();
	/* "local" variables numerator and denominator */
	MIDIUtil.setNumerator(numerator);
	// MIDIUtil keeps the exponent, not the displayed denominator.
	MIDIUtil.setDenominator(denominator);
        text=
	  text.concat((Integer.valueOf(numerator)).toString()+"/").
	  concat((Integer.valueOf(1 << denominator)).toString()+" ").
	  concat((Integer.valueOf(clocksPerClick)).toString()+" ").
	  concat((Integer.valueOf(thirtySecondsPerQuarter)).toString());
        break;

      case 0x59:  // Key-Signature
        text = text.concat("KeySignature    ");
        if(event.dataVector.size() != 3)
          throw new MIDIException("Invalid KeySignatureMessage.\n");
        // The cast to byte makes the key signed. For example, 0xfd becomes -3, printed as its
        // absolute value padded to three columns and then "flat".
        value = (byte)((Integer) event.dataVector.elementAt(1)).intValue();
        if(Math.abs(value) < 10)  text = text.concat(new String (" "));
        if(Math.abs(value) < 100)  text = text.concat(new String (" "));
        text = text.concat((Integer.valueOf(Math.abs(value))).toString()+" ");
		if(value < 0)   	// # of flats
			text= text.concat("flat ");
		if(value > 0)		// # of sharps
	        text= text.concat("sharp");
		if(value == 0)	// C=0; no flats, no sharps
			text= text.concat("key_c");
        // A mode byte other than 0 or 1 adds no mode word.
        value = ((Integer) event.dataVector.elementAt(2)).intValue();
		if(value == 0)      // major
                	text= text.concat(" major");
		if(value == 1)  	// minor
                	text= text.concat(" minor");
        break;

      case 0x7f:  // proprietary data
        // This prints every byte after the type. With no payload, to is 0 and from is 1, so
        // getHexText throws.
        text = text.concat(new String("ProprietaryEvnt"+
                                      getHexText(1,event.dataVector.size()-1,event)));
        break;

      default:
        // getSystemValue reads this label back as an invalid event.
        text = text.concat("UnknownMetaEvnt");
        break;
    }
    return text;
  }

  /**
   * This dispatches on event.status. The vector must be non-empty because element 0 is read before
   * the switch.
   */
  static String getSystemText(MIDIEvent event) throws MIDIException {
    String text = new String();
    int value;

    if(event.dataVector.size() > 0)  {
      value = ((Integer) event.dataVector.elementAt(0)).intValue();
      switch(event.status) {

        case 0xf0:      // System-Exclusive
          text = text.concat("SystemExclusive f0");
          // The status is printed literally before the data, which is why getHexValue drops a
          // leading f0 or f7 when parsing.
          text = text.concat(getHexText(0,event.dataVector.size()-1,event));
          if(MIDIUtil.COMMENTS) 
            text = text.concat(new String("   // "+sysexNameFor(event)));
          break;

        case 0xf7:      // Continued SysEx, and Escaped System-Messages
          // Under f7, a first byte below 0xf0 is continuation data. A byte at or above 0xf0 is an
          // escaped system message whose status is that byte.
          if(value < 0xf0) {
            text = text.concat("SysExContinue   f7");
            text = text.concat(getHexText(0,event.dataVector.size()-1,event));
          } else text = text.concat(getEscapedText(event));
          break;

        case 0xff:              // Meta-Events
          text = text.concat(getMetaEventText(event));
          break;

	default:
          text = text.concat(new String("UnknownStatus"));
          break;
      }
    } else throw new MIDIException("MIDI-event is not valid.\n");
    return text;
  }

  /**
   * Reads the arguments that follow command and fills event.status and dataVector in the layout
   * the text methods expect. Number tokens are parsed with new Integer(String), which throws
   * NumberFormatException on non-numeric text.
   */
  static void getSystemValue(String command, MIDIEvent event, FileInputStream input)
      throws MIDIException {
    String s;
    Integer value,num,den;
    int v=0,key=0,slash=0,mode=0;

    if(command.equalsIgnoreCase("SystemExclusive")) {
      event.status = 0xf0;
      getHexValue(event,input);
    } else if(command.equalsIgnoreCase("SysExContinue")) {
      event.status = 0xf7;
      getHexValue(event,input);
    } else if(command.equalsIgnoreCase("MTC_QTMessage")) {
      event.status = 0xf7;
      event.dataVector.addElement(new Integer(0xf1));
      value = new Integer(MIDIUtil.getNextValidToken(input));
      event.dataVector.addElement(value);
    } else if(command.equalsIgnoreCase("SongPosPointer")) {
      event.status = 0xf7;
      event.dataVector.addElement(new Integer(0xf2));
      // This splits the value into LSB and then MSB, the inverse of getEscapedText. For example,
      // 272 becomes 0x10, 0x02. Values above 16383 give an MSB over 127.
      value=(new Integer(MIDIUtil.getNextValidToken(input))).intValue();
      event.dataVector.addElement(new Integer( value & 0x007f));            // LSB
      event.dataVector.addElement(new Integer(value>>7));                   // MSB
    } else if(command.equalsIgnoreCase("SongSelect")) {
      event.status = 0xf7;
      event.dataVector.addElement(new Integer(0xf3));
      value = new Integer(MIDIUtil.getNextValidToken(input));
      event.dataVector.addElement(value);
    } else if(command.equalsIgnoreCase("TuneRequest")) {
      event.status = 0xf7;
      event.dataVector.addElement(new Integer(0xf6));
    } else if(command.equalsIgnoreCase("MIDI_Clock")) {
      event.status = 0xf7;
      event.dataVector.addElement(new Integer(0xf8));
    } else if(command.equalsIgnoreCase("Tick")) {
      event.status = 0xf7;
      event.dataVector.addElement(new Integer(0xf9));
    } else if(command.equalsIgnoreCase("MIDI_Start")) {
      event.status = 0xf7;
      event.dataVector.addElement(new Integer(0xfa));
    } else if(command.equalsIgnoreCase("MIDI_Continue")) {
      event.status = 0xf7;
      event.dataVector.addElement(new Integer(0xfb));
    } else if(command.equalsIgnoreCase("MIDI_Stop")) {
      event.status = 0xf7;
      event.dataVector.addElement(new Integer(0xfc));
    } else if(command.equalsIgnoreCase("ActiveSense")) {
      event.status = 0xf7;
      event.dataVector.addElement(new Integer(0xfe));
    } else if(command.equalsIgnoreCase("UnknownEscaped")) {
      // The escaped form cannot be rebuilt from its label, so the event is marked invalid.
      event.valid = false;
    } else if(command.equalsIgnoreCase("SequenzeNumber")) {
      event.status = 0xff;
      event.dataVector.addElement(new Integer(0x00));
      // The value is split big-endian. For example, 258 becomes 1, 2.
      v=(new Integer(MIDIUtil.getNextValidToken(input))).intValue();
      event.dataVector.addElement(new Integer( v >> 8));			// MSB
      event.dataVector.addElement(new Integer((v & 0x00ff)));		// LSB
    } else if(command.equalsIgnoreCase("Text")) {
      event.status = 0xff;
      event.dataVector.addElement(new Integer(0x01));
      storeText(event,input);
    } else if(command.equalsIgnoreCase("Copyright")) {
      event.status = 0xff;
      event.dataVector.addElement(new Integer(0x02));
      storeText(event,input);
    } else if(command.equalsIgnoreCase("SequenzeName")) {
      event.status = 0xff;
      event.dataVector.addElement(new Integer(0x03));
      storeText(event,input);
    } else if(command.equalsIgnoreCase("Instrument")) {
      event.status = 0xff;
      event.dataVector.addElement(new Integer(0x04));
      storeText(event,input);
    } else if(command.equalsIgnoreCase("Lyric")) {
      event.status = 0xff;
      event.dataVector.addElement(new Integer(0x05));
      storeText(event,input);
    } else if(command.equalsIgnoreCase("Marker")) {
      event.status = 0xff;
      event.dataVector.addElement(new Integer(0x06));
      storeText(event,input);
    } else if(command.equalsIgnoreCase("CuePoint")) {
      event.status = 0xff;
      event.dataVector.addElement(new Integer(0x07));
      storeText(event,input);
    } else if(command.equalsIgnoreCase("MIDI_Channel")) {
      event.status = 0xff;
      event.dataVector.addElement(new Integer(0x20));
      value = new Integer(MIDIUtil.getNextValidToken(input));
      event.dataVector.addElement(value);
    } else if(command.equalsIgnoreCase("MIDI_Port")) {
      event.status = 0xff;
      event.dataVector.addElement(new Integer(0x21));
      value = new Integer(MIDIUtil.getNextValidToken(input));
      event.dataVector.addElement(value);
    } else if(command.equalsIgnoreCase("EndOfTrack")) {
      event.status = 0xff;
      event.dataVector.addElement(new Integer(0x2f));
    } else if(command.equalsIgnoreCase("Tempo")) {
      event.status = 0xff;
      event.dataVector.addElement(new Integer(0x51));
      s = MIDIUtil.getNextValidToken(input);
      value = new Integer(s);
      /* "Local" variable tempo */
      MIDIUtil.setTempo(value);
      // For example, 500000 becomes 0x07, 0xa1, 0x20, matching the decode in getMetaEventText.
      event.dataVector.addElement(new Integer(value>>16));       	// first byte
      event.dataVector.addElement(new Integer((value>>8) & 0xff));      // middle byte
      event.dataVector.addElement(new Integer(value & 0xff));           // last byte
    } else if(command.equalsIgnoreCase("SMPTE_Offset")) {
      event.status = 0xff;
      event.dataVector.addElement(new Integer(0x54));
      // The token has the form "01:00:02:03:00". Only the two digits at offsets 0, 3, 6, 9 and 12
      // are read, so the separators can be any character.
      s = MIDIUtil.getNextValidToken(input);
      for(int i = 0; i < 5; i++) {
	value = new Integer(s.substring(i*3,i*3+2));
        event.dataVector.addElement(value);
      }
    } else if(command.equalsIgnoreCase("TimeSignature")) {
      event.status = 0xff;
      event.dataVector.addElement(new Integer(0x58));
      s = MIDIUtil.getNextValidToken(input);
      // This records the position of the last '/'. Without one, slash stays 0 and the empty
      // numerator fails to parse.
      for (int i = 0; i < s.length(); i++)
        if (s.charAt(i) == '/') slash = i;
      num = new Integer(s.substring(0,slash));
      /* "Local" variable numerator */
      MIDIUtil.setNumerator(num);
      event.dataVector.addElement(num);
      v = new Integer(s.substring(slash+1,s.length())).intValue();
      // denominator is stored as power of two; stays the numerator if none matches
      den = num;
      // v>>i == 1 holds exactly when v lies in [2^i, 2^(i+1)). For example, 8 gives 3, and 6 also
      // gives 2. v=1 gives 0.
      for(int i = 0; i < 8; i++) if(v>>i==1) den = new Integer (i);
      /* "Local" variable denominator */
      MIDIUtil.setDenominator(den);
      event.dataVector.addElement(den);
      // These are clocks per click and then thirty-seconds per quarter, in the order
      // getMetaEventText prints them.
      v = new Integer(MIDIUtil.getNextValidToken(input));
      event.dataVector.addElement(v);
      v = new Integer(MIDIUtil.getNextValidToken(input));
      event.dataVector.addElement(v);
    } else if(command.equalsIgnoreCase("KeySignature")) {
      event.status = 0xff;
      event.dataVector.addElement(new Integer(0x59));
      // Any word other than "flat" keeps the count positive. So "0 key_c" as written by
      // getMetaEventText stores 0, and "3 flat" stores -3, which reads back as 0xfd.
      v=(new Integer(MIDIUtil.getNextValidToken(input))).intValue();
      s = MIDIUtil.getNextValidToken(input);
      if(s.equalsIgnoreCase("flat")) key=-v; else key=v;
      event.dataVector.addElement(new Integer(key));
      // get minor or major and transform them into appropriate int
      s = MIDIUtil.getNextValidToken(input);
      // A word other than minor or major stores the key value as the mode.
      if(s.equalsIgnoreCase("minor")) mode=1; 	// minor
      else if(s.equalsIgnoreCase("major")) mode=0; 	// major
      else mode=key;
      event.dataVector.addElement(new Integer(mode));
    } else if(command.equalsIgnoreCase("ProprietaryEvnt")) {
      event.status = 0xff;
      event.dataVector.addElement(new Integer(0x7f));
      // Status is already 0xff here, so getHexValue keeps a leading f0 or f7 as data.
      getHexValue(event,input);
    } else if(command.equalsIgnoreCase("UnknownMetaEvnt")) {
      event.valid = false;
    } else {
      // The unrecognised keyword is reported on standard output, and the event is dropped.
      System.out.println("Unknown Keyword: '"+command+"'");
      event.valid = false;
    }

    // Each branch that clears valid reads no arguments, so the rest of its line is passed to
    // skipLine before the time is rolled back.
    if(!event.valid()) {
      MIDIUtil.skipLine(input);
      // this event was no valid, so absTime is reset to before event
      event.absTime -= event.deltaTime;
    }
  }
}
