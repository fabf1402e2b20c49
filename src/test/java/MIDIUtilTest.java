/*
 * Checks how the text reader handles comments, and that a binary file cut inside a delta time is
 * reported rather than converted.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class MIDIUtilTest extends MIDIFixture
{
 @Test public void commentToTheLineEndKeepsTheNextLine() throws Exception
 {
  File out=file("comment.mid");
  run(file("comment.txt","MIDITXT\nNumTracks 1\nTrack 1\n//\nNoteOn 1 C4 100 //loud\n0000:2:000\nNoteOff 1 C4 64\n"),out);
  // The delta 0x83,0 = 384 ticks, which is beat 2, shows that the time line after the comments was
  // still read.
  assertBytes(smf(1,0x80,track(0,0x90,0x3c,0x64, 0x83,0,0x80,0x3c,0x40, 0,0xff,0x2f,0)),out);
 }

 @Test(timeout=10000) public void fileEndingInsideATimeIsReported() throws Exception
 {
  File out=file("cut.txt");
  // The track ends on 0x83, whose high bit asks for another delta byte; the timeout fails the test
  // if that read never ends.
  assertTrue(run(file("cut.mid",smf(1,0x80,track(0,0x90,0x3c,0x64, 0x83))),out).contains("Error reading file"));
  assertFalse(out.exists());
 }
}
