import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MIDISystemUtilTest extends MIDIFixture
{
 @Test public void keySignatureWithFlatsBothWays() throws Exception
 {
  byte[] key=smf(1,0x80,track(0,0xff,0x59,2,0xfe,0, 0,0xff,0x2f,0));
  assertTrue(roundTrip("key",key).contains("          KeySignature      2 flat  major\n"));
 }
}
