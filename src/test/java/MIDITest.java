/*
 * Checks header variants: an SMPTE division and the RMID/RIFF wrapper, both converted to text and
 * back to the same bytes, plus a RIFF file with a data chunk read one way, and a non-numeric
 * Division value rejected without output.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class MIDITest extends MIDIFixture
{
 @Test public void smpteDivisionBothWays() throws Exception
 {
  // e7 28: 25 frames a second, 40 ticks a frame, so a quarter note of 500000 us is 500 ticks.
  byte[] smpte=smf(0xe7,0x28,track(0,0x90,0x3c,0x64, 0x87,0x68,0x80,0x3c,0x40, 0,0xff,0x2f,0));
  // The delta 0x87,0x68 = 7*128+104 = 1000 ticks, two quarter notes of 500, which puts the NoteOff
  // at beat 3.
  String txt=roundTrip("smpte",smpte);
  assertTrue(txt.contains("NumTracks 1\nSMPTE 25\nDivision 40\n"));
  assertTrue(txt.contains("0000:3:000\n          NoteOff"));
 }

 @Test public void rmidWrapperKept() throws Exception
 {
  byte[] song=smf(1,0x80,track(0,0x90,0x3c,0x64, 0x60,0x80,0x3c,0x40, 0,0xff,0x2f,0));
  // Both RIFF header fields must come back unchanged in the round trip.
  byte[] rmid=concat(bytes('R','I','F','F',0,0,0,song.length+4,'R','M','I','D'),song);
  assertTrue(roundTrip("rmid",rmid).contains("MIDITXT\nRMID\nFormat 1\n"));
  // A RIFF file with the SMF in a data chunk, lengths little-endian.
  byte[] riff=concat(bytes('R','I','F','F',song.length+12,0,0,0,'R','M','I','D','d','a','t','a',song.length,0,0,0),song);
  File txt=file("riff.txt");
  run(file("riff.rmi",riff),txt);
  assertTrue(text(txt).contains("MIDITXT\nRMID\nFormat 1\n"));
  assertTrue(text(txt).contains("NoteOff"));
 }

 @Test public void nonNumericHeaderValueIsReported() throws Exception
 {
  File out=file("bad.mid");
  // A non-numeric Division is reported as a read error, and no write file is left.
  assertTrue(run(file("bad.txt","MIDITXT\nDivision x\nTrack 1\n"),out).contains("Error reading file"));
  assertFalse(out.exists());
 }
}
