import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MIDISystemUtilTest extends MIDIFixture
{
 @Test public void keySignatureWithFlatsBothWays() throws Exception
 {
  byte[] key=smf(1,0x80,track(0,0xff,0x59,2,0xfe,0, 0,0xff,0x2f,0));
  assertTrue(roundTrip("key",key).contains("          KeySignature      2 flat  major\n"));
 }

 @Test public void textAboveAsciiBothWays() throws Exception
 {
  // c3 a9 is "é" in UTF-8, the charset that the tests run in; the next line must stay whole.
  byte[] text=smf(1,0x80,track(0,0xff,0x01,2,0xc3,0xa9, 0x60,0x90,0x3c,0x64, 0,0xff,0x2f,0));
  assertTrue(roundTrip("text",text).contains("          Text            \"é\"\n0000:1:096\n"));
 }
}
