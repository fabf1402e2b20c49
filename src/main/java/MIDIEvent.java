/*
 * Represents one event of a MIDI track and converts it between a standard MIDI byte stream and a
 * line-based text form. The reading constructor fills the event from either format, chosen by
 * MIDIUtil.FILETYPE. toMIDI and toTXT write it back out, and size predicts how many bytes toMIDI
 * will emit. Callers pass a two-element times array across successive reads to carry the running
 * position. They also pass the previous status byte so that running status can be decoded and
 * re-encoded.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class MIDIEvent {
    /**
     * Ticks since the previous event; it sets the variable-length prefix in toMIDI and size, and
     * whether toTXT prints a time line.
     */
    int deltaTime;
    /**
     * Absolute ticks from the start of the track.
     */
    int absTime;
    boolean valid;
    public int status;
    /**
     * Integer data bytes after the status; for a meta event (status 255) read from MIDI, the first
     * element is the type byte, followed by the payload.
     */
    Vector dataVector;

    public boolean valid () {
        return valid;
    }

    /**
     * Sentinel values of -1 with valid false mark an empty placeholder event.
     */
    public MIDIEvent () {
        deltaTime = -1;
        absTime   = -1;
        valid     = false;

        status     = -1;
        dataVector = null;
    }

    /**
     * times is state shared between calls. In MIDI mode times[0] counts bytes consumed and
     * times[1] holds the running absolute time. In TXT mode times[0] holds the previous absolute
     * time and times[1] is set to -1 when the track ends. valid stays true even then, so callers
     * must check times[1].
     */
    public MIDIEvent (int oldStatus,int times[],FileInputStream in) throws MIDIException
    {
        deltaTime  = 0;
        absTime    = 0;
        valid      = true;
        status     = 0;
        dataVector = new Vector();

        // read from MIDI or TXT
        if (MIDIUtil.FILETYPE) {
            fromMIDI (oldStatus, times,in);
        } else {
            fromTXT (times,in);
        }
    }

    // TXT is not equivalent to MIDI
    // there are a few problems, eg SysExEvents
    // but it will do. (at least I can understand it)
    // granulation is ticks
    void fromTXT (int times[], FileInputStream in) throws MIDIException
    {
        String word;
        try {
            word=MIDIUtil.getNextValidToken (in);
            // An empty token or the next Track header means this track is done; -1 in times[1]
            // tells the caller to stop.
            if (word.length()==0||word.equalsIgnoreCase("Track")) {
                // nothing left for this track
                times[1] =-1;
                return;
            }

            // we have a string or position
            int newTime=times[0];
            deltaTime=0;

            // read the time, maybe multiple lines
            while (word.length()>4 &&
                   word.charAt(4)==':') {
                newTime =MIDIUtil.getAbsTime(word);
                deltaTime=newTime-times[0];
                word    =MIDIUtil.getNextValidToken (in);
            }
            absTime=newTime;

            // return if EOF
            if (word.equals("EOF")) {
                times[1]=-1;
                return;
            }

            // Only the high-nibble base is stored here (128 for NoteOff up to 224 for PitchBend);
            // the helper reads the remaining fields from the stream.
            if (word.equalsIgnoreCase ("NoteOff")) {
                status=128;
                MIDIEventUtil.getNoteValue (this,in);
            } else if (word.equalsIgnoreCase ("NoteOn")) {
                status=144;
                MIDIEventUtil.getNoteValue (this,in);
            } else if (word.equalsIgnoreCase ("AfterTouch")) {
                status=160;
                MIDIEventUtil.getNoteValue (this,in);
            } else if (word.equalsIgnoreCase ("Control")) {
                status=176;
                MIDIEventUtil.getControlValue (this,in);
            } else if (word.equalsIgnoreCase ("Program")) {
                status=192;
                MIDIEventUtil.getProgramValue (this,in);
            } else if (word.equalsIgnoreCase ("Pressure")) {
                status=208;
                MIDIEventUtil.getPressValue (this,in);
            } else if (word.equalsIgnoreCase ("PitchBend")) {
                status=224;
                MIDIEventUtil.getPitchValue (this,in);
            } else {
                // SystemEvents are a little bit more tricky
                // e.g., the parameter may be variable
                MIDISystemUtil.getSystemValue (word,this,in);
            }
            // set new position
            times[0]=absTime;
        } catch (Exception e) {
            // Any failure here, including a MIDIException from a helper, is reported as this
            // single syntax error.
            throw new MIDIException ("Syntax error in MIDITXT-file.\n");
        }
    }

    void fromMIDI(int oldStatus, int times[],FileInputStream in) throws MIDIException {
        try {
            // Each byte taken from the stream bumps times[0]. times[1] accumulates the deltas, so
            // absTime is the sum of all deltas read so far on this track.
            deltaTime=MIDIUtil.getVarLen (times,in);
            times[1] =times[1]+deltaTime;
            absTime  =times[1];
            status   =in.read ();
            times[0]++;
            
            // if the most left-side bit (status ..128 ) is not set
            // we have no status nibble and interpret this as running status

            int len=MIDIEventUtil.eventLength (status);
            // Running status: a byte below 128 is really the first data byte. It is kept as data,
            // the previous status is reused, and one fewer data byte is read. With no previous
            // status (oldStatus 0) the event cannot be decoded.
            if ((status & 128)!=128) {
                if (oldStatus==0)
                {
                    throw new MIDIException("No Status-Byte found.\n");
                }

                else {
                    dataVector.addElement(new Integer(status));
                    status=oldStatus;
                    len=MIDIEventUtil.eventLength(status)-1;
                }
            }

            // get the data bytes
            if (len<=2) {
                // Channel messages carry a fixed count of at most two data bytes.
                for (int i=0;i<len;i++) {
                    dataVector.addElement(new Integer (in.read ()));
                    times[0]++;
                }
            }
            // this is a SystemEvent
            // and can have variable length
            else {
                // meta events carry a type byte before the length
                if (status==255) {
                    dataVector.addElement(new Integer (in.read ()));
                    times[0]++;
                }
                // read according to size in stream
                len=MIDIUtil.getVarLen (times,in);
                // The payload length comes from a variable-length quantity in the stream, and then
                // that many bytes are read.
                for (int i=0;i<len;i++) {
                    dataVector.addElement(new Integer (in.read ()));
                    times[0]++;
                }
            }
        } catch (IOException e) {
            throw new MIDIException ("Could not read Event.\n");
        }
    }

    void toTXT (int trackNo, FileOutputStream out)
        throws MIDIException {
        // print the time
        if (deltaTime>0) {
            // Events with deltaTime 0 print no time line and share the last one printed. Absolute
            // ticks are split into whole beats, and the remainder left in yetToPrint becomes the
            // tick field.
            double ticksPerBeat=MIDIUtil.getTicks ();
            double yetToPrint =absTime;
            int beats         =(int)Math.floor (yetToPrint/ticksPerBeat);
            // Whole beats are grouped by NUMERATOR into bars; e.g. with NUMERATOR 4, beats 9
            // gives barValue 2 and beatValue 9-(8-1)=2.
            int barValue      =beats/(MIDIUtil.NUMERATOR);
            yetToPrint        =yetToPrint-(beats*ticksPerBeat);
            int ticks         =(int)Math.floor (yetToPrint);
            int beatValue     =beats-(barValue*MIDIUtil.NUMERATOR-1);
            int value         =barValue+MIDIUtil.BAROFFSET;
            String barString  =new String ("");
            // Pads the bar to four digits: 5 becomes 0005, 42 becomes 0042, and values of 1000 or
            // more are not padded.
            if (value<10) {
                barString=barString.concat ("0");
            }
            if (value<100) {
                barString=barString.concat ("0");
            }
            if (value<1000) {
                barString=barString.concat ("0");
            }
            barString=barString.concat (new Integer (value).toString ());
            value=beatValue;
            String beatString=new Integer (value).toString ();
            String tickString=new String ("");
            value=ticks;
            // Pads ticks to three digits; for example, 7 becomes 007.
            if (value<10) {
                tickString=tickString.concat ("0");
            }
            if (value<100) {
                tickString=tickString.concat ("0");
            }
            tickString=tickString.concat (new Integer (value).toString ());

            // dont disturb the comment
            String track=new String ("TRACK");
            // Single-digit track numbers get an extra '-' so the comment label lines up with
            // two-digit ones.
            track=track.concat (new Integer (trackNo).toString ()+" ");
            if (trackNo<10) {
                track=track.concat ("-");
            }
            // A deltaTime greater than the tick remainder means the previous event lay before this
            // beat began. So the bar/beat comment is printed only at the first event of each new
            // beat.
            if (MIDIUtil.COMMENTS
                && deltaTime>yetToPrint) {
                MIDIUtil.putComment
                    ((track+"-- "+barString+" -- "+beatString), out);
            }
            MIDIUtil.putString 
                (barString+":"+beatString+":"+tickString+"\n", out);
        }

        // print the event
        String prefix=new String ("          ");
        String value ="";
        // The high nibble selects the message type, so all 16 channels of a type share one case;
        // 240 covers every system and meta status.
        switch (status&240) {
        case 144:
            value=prefix.concat (MIDIEventUtil.getNoteText (this));
            break;
        case 128:
            value=prefix.concat (MIDIEventUtil.getNoteText (this));
            break;
        case 160:
            value=prefix.concat (MIDIEventUtil.getNoteText (this));
            break;
        case 176:
            value=prefix.concat (MIDIEventUtil.getControlText (this));
            break;
        case 192:
            value=prefix.concat (MIDIEventUtil.getProgramText (this));
            break;
        case 208:
            value=prefix.concat (MIDIEventUtil.getPressText (this));
            break;
        case 224:
            value=prefix.concat (MIDIEventUtil.getPitchText (this));
            break;
        case 240:
            value=prefix.concat (MIDISystemUtil.getSystemText (this));
            break;
        default:
            value=prefix.concat ("InvalidStatus");
        }

        MIDIUtil.putString ((value+"\n"), out);
    }

    /**
     * Writes the event in MIDI byte form; oldStatus must be the status last written on this track
     * for running status to stay consistent with fromMIDI.
     */
    void toMIDI (int oldStatus, FileOutputStream out)
        throws MIDIException{
        // deltaTime
        MIDIUtil.putVarLen (deltaTime,out);
        // running status: write the status byte only when needed
        if (status!=oldStatus||
            status>=240) {
            // The status byte is written when it differs from the last one or is 240 or above;
            // otherwise the reader's running-status branch restores it.
            MIDIUtil.putInt (status,1,out);
        }
        // dataBytes
        Enumeration e=dataVector.elements();
        int size     =dataVector.size();
        if (e.hasMoreElements()) {
            // A meta event's type byte is written before the length and is excluded from it; for
            // example, a type plus 3 payload bytes writes length 3.
            if (status==255) {
                Integer type=(Integer)e.nextElement();
                // one less byte to read
                size--;
                MIDIUtil.putInt (type, 1, out);
            }
        }
        // Only variable-length events get a length field, matching the else branch of fromMIDI.
        if (MIDIEventUtil.eventLength (status)>2) {
            MIDIUtil.putVarLen (size, out);
        }
        while (e.hasMoreElements()) {
            MIDIUtil.putInt ((Integer)e.nextElement (), 1, out);
        }
    }

    /**
     * Counts the bytes toMIDI would write, using the same running-status rule. Example: delta 200
     * (2 bytes), a new status (1), a meta type plus 3 payload bytes (4) and a length byte (1) give
     * 8.
     */
    public int size (int oldStatus)
        throws MIDIException{
        int result=0;
        // Variable-length encoding holds 7 bits per byte, so the thresholds are 2^7, 2^14 and
        // 2^21.
        if (deltaTime<128){
            result++;
        } else if (deltaTime<16384) {
            result+=2;
        } else if (deltaTime<2097152) {
            result+=3;
        } else {
            result+=4;
        }
        if (status!=oldStatus||
            status>=240) {
            result++;
        }
        int size=dataVector.size();
        result  +=size;
        // one more byte for size information
        if (MIDIEventUtil.eventLength (status)>2) {
            result++;
            // the type byte of a meta event does not count into the length
            if (status==255) {
                size--;
            }
            // Length values above 127, 16383 and 2097151 each need one more byte.
            if (size>127) {
                result++;
            }
            if (size>16383) {
                result++;
            }
            if (size>2097151) {
                result++;
            }
        }
        return result;
    }
}
