/*
 * Opens a real MIDIFrame around each test, fills its fields and fires the Convert button's action,
 * then reads the written file and the text area. The frame's constructor redirects System.out into
 * its text area. For that reason, openWindow saves the old stream and closeWindow restores it,
 * disposes the window and clears the static mText.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Needs a display: run under xvfb-run, as the README's test command does.
public class MIDIFrameTest extends MIDIFixture
{
 PrintStream	out;
 MIDIFrame	frame;

 @Before public void openWindow()
 {
  // The stream must be saved before the constructor replaces it.
  out=System.out;
  frame=new MIDIFrame();
 }

 @After public void closeWindow()
 {
  frame.dispose();
  MIDIFrame.mText=null;
  System.setOut(out);
 }

 void convert()
 {
  // The ActionEvent is delivered to the button's listener, so actionPerformed runs the conversion.
  frame.convertButton.dispatchEvent(new ActionEvent(frame.convertButton,ActionEvent.ACTION_PERFORMED,"Convert"));
 }

 @Test public void convertWritesTheFileWithTheChosenEdit() throws Exception
 {
  File read=file("read.mid",smf(1,0x80,track(0,0xc0,5, 0,0x90,0x3b,0x64, 0x60,0x80,0x3b,0x40, 0,0xff,0x2f,0)));
  File write=file("write.txt");
  frame.readField.setText(read.getPath());
  frame.editChoice.select("-r type");
  frame.editField.setText("pc");
  frame.writeField.setText(write.getPath());
  // German on must show note 0x3b as H3 in the text.
  frame.germanBox.setState(true);
  frame.commentsBox.setState(false);
  convert();
  String txt=text(write);
  assertTrue(txt.startsWith("          MIDITXT\n"));
  assertTrue(txt.contains("NoteOn           1   H3 100"));
  // The "-r" choice with "pc" removes the Program event.
  assertFalse(txt.contains("Program "));
  assertTrue(MIDIFrame.mText.getText().endsWith("Conversion ended.\n"));
 }

 @Test public void emptyReadFileShowsNotFound() throws Exception
 {
  File write=file("write.mid");
  frame.writeField.setText(write.getPath());
  convert();
  // An empty ReadFile field reaches the converter as an empty name, is reported as not found, and
  // no write file is created.
  assertTrue(MIDIFrame.mText.getText().contains("File '' not found."));
  assertFalse(write.exists());
 }
}
