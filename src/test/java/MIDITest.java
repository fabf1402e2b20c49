import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MIDITest extends MIDIFixture
{
 @Test public void smpteDivisionBothWays() throws Exception
 {
  // e7 28: 25 frames a second, 40 ticks a frame, so a quarter note of 500000 us is 500 ticks.
  byte[] smpte=smf(0xe7,0x28,track(0,0x90,0x3c,0x64, 0x87,0x68,0x80,0x3c,0x40, 0,0xff,0x2f,0));
  String txt=roundTrip("smpte",smpte);
  assertTrue(txt.contains("NumTracks 1\nSMPTE 25\nDivision 40\n"));
  assertTrue(txt.contains("0000:3:000\n          NoteOff"));
 }

 @Test public void rmidWrapperKept() throws Exception
 {
  byte[] song=smf(1,0x80,track(0,0x90,0x3c,0x64, 0x60,0x80,0x3c,0x40, 0,0xff,0x2f,0));
  byte[] rmid=concat(bytes('R','I','F','F',0,0,0,song.length+4,'R','M','I','D'),song);
  assertTrue(roundTrip("rmid",rmid).contains("MIDITXT\nRMID\nFormat 1\n"));
 }
}
