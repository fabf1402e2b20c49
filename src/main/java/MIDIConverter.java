/*
 * Loads a binary MIDI file or MIDITXT text file, applies the command-line edits in order, and
 * writes the result as binary or text. openMIDI reads the first four bytes to set MIDIUtil's
 * global file type before the MIDI constructor runs, since that constructor branches on it. The -d
 * and -i options load more files through openMIDI. The -r option maps a keyword to status-byte
 * filters for deleteEvent. The output format is chosen by the extension of the last argument.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////
///////////////////////// MAIN ++++++++++++++++++++++++++++++++++++++++////////
////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////
public class MIDIConverter
{
static MIDI openMIDI(String fname)
{
 MIDI		lmidi=null;
 FileInputStream	lfis=null;

// read MIDI-file
 try
  {
  lfis=new FileInputStream(new File(fname)); 
  }
 catch (IOException e)
  {
  System.out.println("File '"+fname+"' not found.");
  return null;
  }
 try
  {
  // RIFF (an RMID wrapper) or MThd marks a binary file; anything else is treated as MIDITXT text.
  String ltoken=MIDIUtil.getString(4,lfis);
  if (ltoken.equals("RIFF") || ltoken.equals("MThd"))
   MIDIUtil.setFileType(true); // Standard MIDI-File
  else
   MIDIUtil.setFileType(false); // ASCII
  lfis.close();
  // The stream is reopened so the MIDI constructor starts at byte 0, because fromMIDI and fromTXT
  // both check the header again from the start.
  lfis=new FileInputStream(new File(fname));
  lmidi=new MIDI(lfis);
  }
 catch (IOException e)
  {
  System.out.println("Could not read file '"+fname+"'.");
  }
 catch (MIDIException | NumberFormatException e)
  {
  // In text mode a non-numeric header value makes the new Integer calls throw
  // NumberFormatException; lmidi then stays null.
  System.out.println("Error reading file '"+fname+"':\n"+e);
  }
 finally
  {
  try
   {
   // lfis is never null here, because a failed open already returned.
   lfis.close();
   }
  catch (IOException e) 
   {
   System.out.println("Could not close file '"+fname+"'.");
   }
  }
 // Returns null on any read error; main stops on a null source, while insertMIDI and deleteMIDI
 // ignore a null argument.
 return lmidi;
}

static boolean saveMIDI(MIDI lmidi,boolean	ltype,String lfname)
{
 FileOutputStream	lfos=null;

// write MIDI-file
 try
  {
  lfos=new FileOutputStream(new File(lfname));
  }
 catch (IOException e)
  {
  System.out.println("Could not create file '"+lfname+"'.");
  return false;
  }
 try
  {
  if (ltype) // binary
   lmidi.toMIDI(lfos);
  else // ASCII
   lmidi.toTXT(lfos);
  // The stream is closed only after a full write, so an IOException caught below comes from close.
  lfos.close();
  return true;
  }
 catch (IOException e)
  {
  System.out.println("Could not close file '"+lfname+"'.");
  return false;
  }
 catch (MIDIException e)
 	{
 	System.out.println(e+"Could not write file '"+lfname+"'.");
 	// The stream is closed on the write-error path too, so the file handle is not left open.
 	try
 	 {
  	lfos.close();
  	}
 	catch (IOException ee)
  	{
  	System.out.println("Could not close file '"+lfname+"'.");
  	}
  return false;
  }
}

static void winMain()
{
 new MIDIFrame(); // windowed (display output)
}

static void printUsage()
{
 System.out.print("\nUSAGE: MIDIConverter ");
 System.out.println("[-h|-l|ReadFile {-d delFile|-i insFile|-r type} WriteFile]\n");
 System.out.println("  -h:             Prints this help.");
 System.out.println("  -l:             Prints license information.");
 System.out.println("  ReadFile:       SourceFile with main MIDI-data.");
 System.out.println("  WriteFile:      Saved as MIDI-file if '.mid'; ASCII otherwise.");
 System.out.println("  -d delFile:     Deletes delFile from SourceFile.");
 System.out.println("  -i insFile:     Inserts insFile to SourceFile.");
 System.out.println("  -r type:        Removes data from SourceFile specified by type:");
 System.out.println("                  nt:          NoteOn and NoteOff");
 System.out.println("                  pr:          ChannelPressure");
 System.out.println("                  at:          AfterTouch");
 System.out.println("                  pb:          PitchBend");
 System.out.println("                  cc:          ControlChange");
 System.out.println("                  cc0...cc127: ControlChange number");
 System.out.println("                  pc:          ProgramChange");
 System.out.println("                  sy:          SystemMessages");
 System.out.println("                  mt:          MetaEvents.\n");
 System.out.println("Use without parameters to start windows version.");
}

public static void main(String args[]) // Main entry when start by java interpreter
{
 if (args.length==0)
  { // Call Windows
  winMain();
  }
 else if (args.length>0 && args[0].equals("-l"))
  {
  System.out.println("MIDIConverter version 1.42, Copyright (C) 2000 Alex Sample");
  System.out.println("MIDIConverter comes with ABSOLUTELY NO WARRANTY;");
  System.out.println("for details read the GNU General Public License.");
  System.out.println("This is free software, and you are welcome to redistribute it");
  System.out.println("under certain conditions;");
  System.out.println("for details read the GNU General Public License.\n");
  }
 else if (args.length>=2 && (args.length%2)==0)
  {
  MIDI		lmidi=openMIDI(args[0]); // Read MIDI-file
  if (lmidi==null)
   return;

  // Stops before the last argument, which is the output. Each option uses the value after it, so
  // the edits apply left to right.
  for (int i=1;i<args.length-1;i=i+2) 
   {
   if (args[i].equals("-d"))
    lmidi.deleteMIDI(openMIDI(args[i+1])); // Delete specified MIDI-events
   else if (args[i].equals("-i"))
    lmidi.insertMIDI(openMIDI(args[i+1])); // Insert specified MIDI-events
   else if (args[i].equals("-r"))
    {
    // An exact "cc" is tested before the "cc" prefix, so "cc" removes every control change and
    // "cc7" removes only controller 7. A non-numeric suffix such as "ccx" throws an uncaught
    // NumberFormatException.
    if (args[i+1].equals("nt"))
     {
     // -1 for track, time and channel matches events at any time on every channel, so NoteOff
     // (0x80) and NoteOn (0x90) are both removed.
     lmidi.deleteEvent(-1,-1,0x80,-1,null);
     lmidi.deleteEvent(-1,-1,0x90,-1,null);
     }
    else if (args[i+1].equals("pr"))
     lmidi.deleteEvent(-1,-1,0xD0,-1,null);
    else if (args[i+1].equals("at"))
     lmidi.deleteEvent(-1,-1,0xA0,-1,null);
    else if (args[i+1].equals("pb"))
     lmidi.deleteEvent(-1,-1,0xE0,-1,null);
    else if (args[i+1].equals("cc"))
     lmidi.deleteEvent(-1,-1,0xB0,-1,null);
    else if (args[i+1].equals("pc"))
     lmidi.deleteEvent(-1,-1,0xC0,-1,null);
   else if (args[i+1].equals("mt"))
     lmidi.deleteEvent(-1,-1,0xF0, 0xF,null);
   else if (args[i+1].equals("sy"))
     {
     // The channel argument gives the low nibble, so 0xF0 with 7 and with 0 selects status 0xF7
     // and 0xF0; the mt branch uses 0xF, giving 0xFF.
     lmidi.deleteEvent(-1,-1,0xF0, 0x7,null);
     lmidi.deleteEvent(-1,-1,0xF0, 0x0,null);
     }
   else if (args[i+1].startsWith("cc"))
     lmidi.deleteEvent(-1,-1,0xB0,-1,new byte[] 
	    {(byte)(new Integer(args[i+1].substring(2))).intValue(),-1 });
    else
     {
     // An unknown -r type stops before any output is written.
     printUsage();
     return;
     }
   }
   else // Unknown parameter
    {
    printUsage();
    return;
    }
   }
  String lstr=args[args.length-1];
  // The suffix check ignores case, so "song.MID" and "x.midi" are written as binary. The length
  // guards keep substring from getting a negative index.
  if (lstr.length()>3 && lstr.substring(lstr.length()-4).equalsIgnoreCase(".MID")
   || lstr.length()>4 && lstr.substring(lstr.length()-5).equalsIgnoreCase(".MIDI"))
   saveMIDI(lmidi,true,lstr); // Write as Standard MIDI-File
  else
   saveMIDI(lmidi,false,lstr); // Write as ASCII-file
  }
 else // Unknown parameter
  {
  printUsage();
  return;
  }
}
}
