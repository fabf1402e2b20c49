/*
 * Runs the converter's delete, insert and remove options through MIDIConverter.main with the
 * fixture's run helper, each test writing small format-1 files into the temporary folder. Delete
 * and insert are checked byte for byte against the expected SMF. Remove is checked by which
 * keyword lines stay in the text output for each type code. The licence and help flags are checked
 * only by what gets printed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class MIDIConverterTest extends MIDIFixture
{
 @Test public void deleteRemovesEventsOfDelFileAndDropsEmptiedTrack() throws Exception
 {
  // Track 1 plays note 0x3c on channel 1 and track 2 plays note 0x3e on channel 2, each off 0x60
  // ticks later, with division 0x0180 = 384.
  File read=file("read.mid",smf(1,0x80,
   track(0,0x90,0x3c,0x64, 0x60,0x80,0x3c,0x40, 0,0xff,0x2f,0),
   track(0,0x91,0x3e,0x64, 0x60,0x81,0x3e,0x40, 0,0xff,0x2f,0)));
  // The first track holds only track 1's NoteOn, while the second matches all of track 2, so every
  // event of track 2 is deleted and the expected header counts one track.
  File del=file("del.mid",smf(1,0x80,
   track(0,0x90,0x3c,0x64, 0x60,0xff,0x2f,0),
   track(0,0x91,0x3e,0x64, 0x60,0x81,0x3e,0x40, 0,0xff,0x2f,0)));
  File out=file("out.mid");
  // The edit file follows its flag and comes before the write file.
  run(read,"-d",del,out);
  // The NoteOff keeps its time (its delta takes the deleted NoteOn's); track 2 is gone.
  assertBytes(concat(bytes('M','T','h','d',0,0,0,6,0,1,0,1,1,0x80),
   track(0x60,0x80,0x3c,0x40, 0,0xff,0x2f,0)),out);
 }

 @Test public void insertAddsEventsAtTheirTimesAndNewTracks() throws Exception
 {
  // The delta 0x81,0x40 is a variable-length number, 1*128+64 = 192 ticks.
  File read=file("read.mid",smf(1,0x80,
   track(0,0x90,0x3c,0x64, 0x81,0x40,0x80,0x3c,0x40, 0,0xff,0x2f,0)));
  File ins=file("ins.mid",smf(1,0x80,
   track(0x60,0x90,0x40,0x50, 0,0xff,0x2f,0),
   track(0,0xff,0x03,2,'X','Y', 0,0xff,0x2f,0)));
  File out=file("out.mid");
  run(read,"-i",ins,out);
  // The inserted NoteOn at tick 96 splits the 192-tick delta into 0x60+0x60 and is written in
  // running status, with no 0x90 byte, and the text track becomes track 2.
  assertBytes(smf(1,0x80,
   track(0,0x90,0x3c,0x64, 0x60,0x40,0x50, 0x60,0x80,0x3c,0x40, 0,0xff,0x2f,0),
   track(0,0xff,0x03,2,'X','Y', 0,0xff,0x2f,0)),out);
  // With 96 ticks a quarter note, 0x18 ticks are 0x60 of ReadFile's 384, in the added track too.
  File ins96=file("ins96.mid",smf(0,0x60,
   track(0x18,0x90,0x40,0x50, 0,0xff,0x2f,0),
   track(0x18,0xff,0x03,2,'X','Y', 0,0xff,0x2f,0)));
  run(read,"-i",ins96,out);
  // The first track is unchanged; only the added track's delta of 0x18 is scaled by 384/96 = 4 to
  // 0x60.
  assertBytes(smf(1,0x80,
   track(0,0x90,0x3c,0x64, 0x60,0x40,0x50, 0x60,0x80,0x3c,0x40, 0,0xff,0x2f,0),
   track(0x60,0xff,0x03,2,'X','Y', 0,0xff,0x2f,0)),out);
 }

 @Test public void removeDeletesEventsByType() throws Exception
 {
  // One event of each removable type: a name meta, a SysEx, Program 5, Controls 7 and 10 (the
  // second in running status), NoteOn, AfterTouch, Pressure, PitchBend and NoteOff.
  File read=file("read.mid",smf(1,0x80,track(
   0,0xff,0x03,1,'N', 0,0xf0,3,0x43,0x10,0xf7, 0,0xc0,5, 0,0xb0,7,100, 0,10,64,
   0,0x90,0x3c,0x64, 0x10,0xa0,0x3c,0x20, 0x10,0xd0,0x30, 0x10,0xe0,0,0x40,
   0x10,0x80,0x3c,0x40, 0,0xff,0x2f,0)));
  // The spacing pins channel and controller number, so each Control entry matches one controller
  // only.
  String lines[]={"SequenzeName","SystemExclusive","Program ","Control          1   7 ",
   "Control          1  10 ","NoteOn ","AfterTouch ","Pressure ","PitchBend ","NoteOff "};
  // Each row is a type code followed by the lines it must remove: cc takes both controllers, cc7
  // only controller 7, and nt both note events.
  String removes[][]={{"mt","SequenzeName"},{"sy","SystemExclusive"},{"pc","Program "},
   {"cc","Control          1   7 ","Control          1  10 "},{"cc7","Control          1   7 "},
   {"nt","NoteOn ","NoteOff "},{"at","AfterTouch "},{"pr","Pressure "},{"pb","PitchBend "}};
  for (String remove[] : removes)
   {
   File out=file(remove[0]+".txt");
   run(read,"-r",remove[0],out);
   String txt=text(out);
   for (String line : lines)
    {
    // A line counts as removed exactly when its row lists it, so each run checks that the listed
    // lines vanish and that the others stay.
    boolean removed=java.util.Arrays.asList(remove).contains(line);
    assertEquals(remove[0]+" "+line,!removed,txt.contains(line));
    }
   assertTrue(txt.contains("EndOfTrack"));
   }
  File out=file("xx.txt");
  // An unknown type code prints the usage and writes no file.
  assertTrue(run(read,"-r","xx",out).contains("USAGE"));
  assertFalse(out.exists());
 }

 @Test public void licenceAndUsage()
 {
  assertTrue(run("-l").contains("GNU General Public License"));
  assertTrue(run("-h").contains("USAGE"));
  // With only three arguments, b.mid sits where the type belongs and no write file is given.
  assertTrue(run("a.mid","-r","b.mid").contains("USAGE"));
 }
}
