import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Writes small MIDI and MIDITXT files and runs MIDIConverter.main on them as a user would.
 */
abstract class MIDIFixture
{
 @Rule public TemporaryFolder folder=new TemporaryFolder();

 // The converter keeps its settings in MIDIUtil; each test starts from the program's defaults.
 @Before public void resetSettings()
 {
  MIDIUtil.setNumerator(4);
  MIDIUtil.setDenominator(2);
  MIDIUtil.setComments(true);
  MIDIUtil.setGerman(false);
  MIDIUtil.setProgramOffset(1);
  MIDIUtil.setBarOffset(0);
 }

 static byte[] bytes(int... values)
 {
  byte b[]=new byte[values.length];
  for (int i=0;i<values.length;i++) b[i]=(byte)values[i];
  return b;
 }

 static byte[] concat(byte[]... parts)
 {
  ByteArrayOutputStream out=new ByteArrayOutputStream();
  for (byte[] part : parts) out.write(part,0,part.length);
  return out.toByteArray();
 }

 // An MTrk chunk around the given delta times and events.
 static byte[] track(int... events)
 {
  int n=events.length;
  return concat(bytes('M','T','r','k',n>>24,n>>16,n>>8,n),bytes(events));
 }

 // A format 1 Standard MIDI file with two division bytes.
 static byte[] smf(int div1,int div2,byte[]... tracks)
 {
  return concat(bytes('M','T','h','d',0,0,0,6,0,1,0,tracks.length,div1,div2),concat(tracks));
 }

 File file(String name,byte[] data) throws IOException
 {
  File f=new File(folder.getRoot(),name);
  Files.write(f.toPath(),data);
  return f;
 }

 File file(String name,String text) throws IOException
 {
  return file(name,text.getBytes());
 }

 File file(String name)
 {
  return new File(folder.getRoot(),name);
 }

 static String text(File f) throws IOException
 {
  return new String(Files.readAllBytes(f.toPath()));
 }

 // Runs the converter with file arguments and returns what it printed.
 static String run(Object... args)
 {
  String sargs[]=new String[args.length];
  for (int i=0;i<args.length;i++)
   sargs[i]=(args[i] instanceof File) ? ((File)args[i]).getPath() : (String)args[i];
  PrintStream old=System.out;
  ByteArrayOutputStream out=new ByteArrayOutputStream();
  System.setOut(new PrintStream(out,true));
  try
   {
   MIDIConverter.main(sargs);
   }
  finally
   {
   System.setOut(old);
   }
  return out.toString();
 }

 // Converts data, written as NAME.mid, to NAME.txt and back to .mid, checks that the bytes come
 // back and returns the text.
 String roundTrip(String name,byte[] data) throws IOException
 {
  File txt=file(name+".txt");
  File out=file(name+"-back.mid");
  run(file(name+".mid",data),txt);
  run(txt,out);
  assertBytes(data,out);
  return text(txt);
 }

 static void assertBytes(byte[] expected,File f) throws IOException
 {
  assertArrayEquals(expected,Files.readAllBytes(f.toPath()));
 }
}
