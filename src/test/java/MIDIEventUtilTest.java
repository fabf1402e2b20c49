/*
 * Exercises the channel-event conversions through whole-file runs: binary to aligned text lines,
 * text back to the same bytes, German note names together with ProgramOffset, and tokens that must
 * be rejected. The fixture resets MIDIUtil before each test, so the German switch set here does
 * not carry into other tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class MIDIEventUtilTest extends MIDIFixture
{
 // Two tracks in running status, one EndOfTrack a track, as the program writes them.
 static final byte[] SONG=smf(1,0x80,
  track(0,0xff,0x58,4,4,2,24,8, 0,0xff,0x51,3,0x07,0xa1,0x20, 0,0xff,0x03,4,'S','o','n','g',
   0,0xf0,5,0x7e,0x7f,9,1,0xf7, 0,0xff,0x2f,0),
  track(0,0xcf,0, 0,0xbf,7,100, 0,0x9f,0x3c,0x64, 0x60,0x3d,0x50, 0x82,0x20,0x8f,0x3c,0x40,
   0,0x3d,0x40, 10,0xef,0,0x40, 5,0xdf,0x30, 0x83,0x10,0xaf,0,16, 0,0xff,0x2f,0));

 @Test public void binaryToText() throws Exception
 {
  File out=file("song.txt");
  run(file("song.mid",SONG),out);
  String txt=text(out);
  // Status nibble f is channel 16. Note 0x3c = 60 gives C4. The running-status 0x3d lands at tick
  // 96. Delta 0x82,0x20 = 288 reaches tick 384, shown as beat 2. PitchBend comes 10 ticks later.
  // AfterTouch on note 0 (C-1) comes 5+400 ticks later, at 799, which is beat 3 tick 31.
  String lines[]={"          MIDITXT\n","Format 1\nNumTracks 2\nDivision 384\n",
   "          TimeSignature   4/4 24 8\n","          Tempo           500000",
   "          SequenzeName    \"Song\"\n","          SystemExclusive f0 7e 7f 09 01 f7 END",
   "          Track 2\n0000:1:000\n          Program         16   1\n",
   "          Control         16   7 100\n","          NoteOn          16   C4 100\n0000:1:096\n",
   "          NoteOn          16  C#4  80\n","0000:2:000\n          NoteOff         16   C4  64\n",
   "0000:2:010\n          PitchBend       16  8192\n","          Pressure        16  48\n",
   "0000:3:031\n          AfterTouch      16  C-1  16\n"};
  for (String line : lines)
   assertTrue(line,txt.contains(line));
 }

 @Test public void textBackToTheSameBytes() throws Exception
 {
  // Running status, the SysEx and the meta events must all be written back byte for byte.
  roundTrip("song",SONG);
 }

 @Test public void germanNoteNamesAndProgramOffset() throws Exception
 {
  String head="MIDITXT\nFormat 1\nNumTracks 1\nDivision 384\n";
  // In German names, H3 is index 11 in octave 3, so (3+1)*12+11 = 59 = 0x3b.
  String body="Track 1\n0000:1:000\nNoteOn 1 H3 100\nProgram 1 5\n";
  byte[] offset0=smf(1,0x80,track(0,0x90,0x3b,0x64, 0,0xc0,5, 0,0xff,0x2f,0));
  // The ProgramOffset header line sets the offset, so the text value 5 is stored as 5 with offset
  // 0 and as 4 with offset 1.
  byte[] offset1=smf(1,0x80,track(0,0x90,0x3b,0x64, 0,0xc0,4, 0,0xff,0x2f,0));
  MIDIUtil.setGerman(true);
  File out=file("german0.mid");
  run(file("german0.txt",head+"ProgramOffset 0\n"+body),out);
  assertBytes(offset0,out);
  out=file("german1.mid");
  run(file("german1.txt",head+"ProgramOffset 1\n"+body),out);
  assertBytes(offset1,out);
  out=file("german.txt");
  // The stored byte 4 plus offset 1 prints as Program 5.
  run(file("german.mid",offset1),out);
  assertTrue(text(out).contains("NoteOn           1   H3 100\n          Program          1   5\n"));
  MIDIUtil.setGerman(false);
  // The file created above is read again, now with English names, so note 59 prints as B3.
  run(file("german.mid"),out);
  assertTrue(text(out).contains("NoteOn           1   B3 100\n"));
 }

 @Test public void badTokensAreSyntaxErrors() throws Exception
 {
  String head="MIDITXT\nNumTracks 1\nTrack 1\n";
  // X is no note name, H is no note name while German is off, channels must lie in 1 to 16, "loud"
  // is not a number, and Pressure lacks its value.
  String events[]={"NoteOn 1 X4 100","NoteOn 1 H4 100","NoteOn 17 C4 100","NoteOn 0 C4 100",
   "Control 1 7 loud","Pressure 1"};
  for (int i=0;i<events.length;i++)
   {
   File out=file("bad"+i+".mid");
   String printed=run(file("bad"+i+".txt",head+events[i]+"\n"),out);
   assertTrue(events[i],printed.contains("Syntax error in MIDITXT-file."));
   // A rejected event leaves no write file.
   assertFalse(events[i],out.exists());
   }
 }
}
