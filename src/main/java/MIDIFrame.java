import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.OutputStream;
import java.io.PrintStream;

////////////////////////////////////////////////////////////////////////////////
// Window of MIDIConverter, opened when it is started without arguments. Convert
// runs the conversion of the command line with the fields as its arguments.
////////////////////////////////////////////////////////////////////////////////
public class MIDIFrame extends Frame implements ActionListener
{
/**
 * Null until the window exists; the converter appends its progress dots and, while the window is
 * open, all it prints.
 */
static TextArea	mText=null;

TextField	readField=new TextField(40);
Choice		editChoice=new Choice();
TextField	editField=new TextField(40);
TextField	writeField=new TextField(40);
Checkbox	commentsBox=new Checkbox("Comments",true);
Checkbox	germanBox=new Checkbox("German note names",false);
Button		convertButton=new Button("Convert");

public MIDIFrame()
{
 super("MIDIConverter");
 editChoice.add("none");
 editChoice.add("-d delFile");
 editChoice.add("-i insFile");
 editChoice.add("-r type");
 Panel	lpanel=new Panel(new GridLayout(5,2));
 lpanel.add(new Label("ReadFile:"));
 lpanel.add(readField);
 lpanel.add(editChoice);
 lpanel.add(editField);
 lpanel.add(new Label("WriteFile:"));
 lpanel.add(writeField);
 lpanel.add(commentsBox);
 lpanel.add(germanBox);
 lpanel.add(new Label(""));
 lpanel.add(convertButton);
 add(lpanel,BorderLayout.NORTH);
 mText=new TextArea(15,60);
 mText.setEditable(false);
 add(mText,BorderLayout.CENTER);
 convertButton.addActionListener(this);
 addWindowListener(new WindowAdapter()
  {
  public void windowClosing(WindowEvent e)
   {
   System.exit(0);
   }
  });
 // What the converter prints goes to the text area.
 System.setOut(new PrintStream(new OutputStream()
  {
  public void write(int b)
   {
   mText.append(String.valueOf((char)b));
   }
  public void write(byte b[],int off,int len)
   {
   mText.append(new String(b,off,len));
   }
  },true));
 pack();
 setVisible(true);
}

//
// Convert: the same conversion as the command line
public void actionPerformed(ActionEvent e)
{
 MIDIUtil.setComments(commentsBox.getState());
 MIDIUtil.setGerman(germanBox.getState());
 if (editChoice.getSelectedIndex()==0)
  MIDIConverter.main(new String[] {readField.getText(),writeField.getText()});
 else // "-d", "-i" or "-r" and its argument
  MIDIConverter.main(new String[] {readField.getText(),editChoice.getSelectedItem().substring(0,2),
                                   editField.getText(),writeField.getText()});
 mText.append("Conversion ended.\n");
}
}
