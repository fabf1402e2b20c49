import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

// Representation of Standard MIDI-File (SMF). Contains MIDI-tracks. Can be converted to an external format or read from that format.
//

class MIDI
{
/**
 * The format is taken from the global MIDIUtil.FILETYPE, so the caller must set it before
 * constructing.
 */
public MIDI(FileInputStream	lfis) throws MIDIException
{
 if (MIDIUtil.FILETYPE) // binary
	this.fromMIDI(lfis);
 else // ASCII
	this.fromTXT(lfis);
}

//
// Data that will be read/written from/to external format
boolean		RMID=false;
/**
 * Defaults apply when a text header omits a key. SMPTE 1 means metrical timing, and toMIDI writes
 * SMPTE only when it is above 1.
 */
int			format=1, numTracks=1, SMPTE=1, division=384;
Vector	trackVector=new Vector();

//
// Read from specified inputfile <lfis>  in ASCII-format
void fromTXT(FileInputStream	lfis) throws MIDIException
{
 if (!MIDIUtil.getNextValidToken(lfis).equalsIgnoreCase("MIDITXT")) // is MIDITXT?
  throw new MIDIException("No valid MIDITXT-file.\n");

 MIDITrack	ltrack;
 String		ltoken;

 // Offsets are reset before the header is read, so a file without BarOffset or ProgramOffset gets
 // 0 and 1 rather than values left over from an earlier file.
 MIDIUtil.setBarOffset(0);
 MIDIUtil.setProgramOffset(1);
 // The loop ends on, and consumes, the first "Track" token. Any unknown key has the rest of its
 // line skipped.
 while (!(ltoken=MIDIUtil.getNextValidToken(lfis)).equalsIgnoreCase("Track"))
  {
  if (ltoken.equalsIgnoreCase("RMID"))
   this.RMID=true;
   else if (ltoken.equalsIgnoreCase("Format"))
  	this.format=(new Integer(MIDIUtil.getNextValidToken(lfis))).intValue();
  else if (ltoken.equalsIgnoreCase("NumTracks"))
   this.numTracks=(new Integer(MIDIUtil.getNextValidToken(lfis))).intValue();
  else if (ltoken.equalsIgnoreCase("SMPTE"))
   this.SMPTE=(new Integer(MIDIUtil.getNextValidToken(lfis))).intValue();
  else if (ltoken.equalsIgnoreCase("Division"))
   this.division=(new Integer(MIDIUtil.getNextValidToken(lfis))).intValue();
  else if (ltoken.equalsIgnoreCase("ProgramOffset"))
   MIDIUtil.setProgramOffset((new Integer(MIDIUtil.getNextValidToken(lfis))).intValue());
  else if (ltoken.equalsIgnoreCase("BarOffset"))
   MIDIUtil.setBarOffset((new Integer(MIDIUtil.getNextValidToken(lfis))).intValue());
  else
   {
   System.out.println("Unknown header info.");
   MIDIUtil.skipLine(lfis);
   }
  // Timing globals are refreshed on every pass so they match the header before any track is
  // parsed.
  MIDIUtil.setSmpte(this.SMPTE);
  MIDIUtil.setDivision(this.division);
  }
 // Exactly numTracks tracks are read, but invalid ones are dropped, so trackVector can be shorter
 // than numTracks.
 for (int i=0;i<this.numTracks;i++)
  {
  ltrack=new MIDITrack(lfis);
  if (ltrack.valid())
   this.trackVector.addElement(ltrack);
  }

 this.setEndOfTrack();
}

//
// Read from specified inputfile <lfis>  in binary-format
void fromMIDI(FileInputStream	lfis) throws MIDIException
{
 String		ltoken;

try{
 ltoken=MIDIUtil.getString(4,lfis);
 if (ltoken.equals("RIFF"))
  {
  this.RMID=true;
  // The RIFF length is ignored here and recomputed from size() on write.
  lfis.skip(4); // length of data
  if (!MIDIUtil.getString(4,lfis).equals("RMID")) // is RMIDI?
   throw new MIDIException("No valid RMID-file. Unknown header.\n");
  ltoken=MIDIUtil.getString(4,lfis);
  if (ltoken.equals("data")) // the SMF stands in a data chunk
   {
   lfis.skip(4); // length of data
   ltoken=MIDIUtil.getString(4,lfis);
   }
  }

 if (!ltoken.equals("MThd")) // is midi?
  throw new MIDIException("No valid MIDI-file. Header not found.\n");
 // The MThd chunk length must be exactly 6.
 if (MIDIUtil.getInt(4,lfis)!=6) // is midiheader?
  throw new MIDIException("No valid MIDI-file. Unknown header.\n");

 this.format=MIDIUtil.getInt(2,lfis);
 this.numTracks=MIDIUtil.getInt(2,lfis);
 int lbyte=(byte)MIDIUtil.getInt(1,lfis);
 // The first byte is taken as signed. A negative first byte is the negated
 // SMPTE frame rate (-25 gives SMPTE 25), and the next byte is ticks per frame. Otherwise both
 // bytes form ticks per beat, e.g. 0x01 0x00 gives 256.
 if (lbyte>=0) // Ticks per beat
  this.division=(lbyte<<8)+MIDIUtil.getInt(1,lfis);
  else // SMPTE and Ticks/frame
   {
   this.SMPTE=-lbyte;
   this.division=MIDIUtil.getInt(1,lfis);
   }
 MIDIUtil.setSmpte(this.SMPTE);
 MIDIUtil.setDivision(this.division);
 MIDITrack	ltrack;
 for (int i=0;i<this.numTracks;i++)
  {
  ltrack=new MIDITrack(lfis);
  // Numbers are 1-based in file order and assigned before the validity check, so dropped tracks
  // leave gaps.
  ltrack.setTrackNumber(i+1);
  if (ltrack.valid())
   trackVector.addElement(ltrack);
  }
 }

  catch (IOException e)
   {
   // On a read failure setEndOfTrack is never reached.
   throw new MIDIException("Could not read MIDI-file.\n");
   }

 this.setEndOfTrack();
}

//
// Write to specified outputfile <lfos> in ASCII-format
public void toTXT(FileOutputStream	lfos) throws MIDIException
{
 if (MIDIUtil.COMMENTS)
  {
  MIDIUtil.putComment("MIDI FILE IN ASCII",lfos);
  MIDIUtil.putCopyright(lfos);
  MIDIUtil.putComment("HEADER",lfos);
  }
 MIDIUtil.putString("          MIDITXT\n",lfos);
 if (this.RMID)
  MIDIUtil.putString("RMID"+"\n",lfos);
 MIDIUtil.putString("Format "+(new Integer(this.format)).toString(),lfos);
 // This corrects numTracks on the object itself, not only in the output.
 if (this.numTracks!=this.trackVector.size())
  {
  this.numTracks=this.trackVector.size();
  System.out.println("Wrong number of tracks.");
  }
 MIDIUtil.putString("\nNumTracks "+(new Integer(this.numTracks)).toString(),lfos);
 if (this.SMPTE>1)
  MIDIUtil.putString("\nSMPTE "+(new Integer(this.SMPTE)).toString(),lfos);
 MIDIUtil.putString("\nDivision "+(new Integer(this.division)).toString(),lfos);
 // Track output depends on these globals, so they must hold this file's timing first.
 MIDIUtil.setSmpte(this.SMPTE);
 MIDIUtil.setDivision(this.division);
 MIDIUtil.putString("\nProgramOffset "+(new Integer(MIDIUtil.PROGRAMOFFSET)).toString(),lfos);
 MIDIUtil.putString("\nBarOffset "+(new Integer(MIDIUtil.BAROFFSET)).toString()+"\n",lfos);
 MIDITrack	lmtrack;
 for (int i=0;i<this.trackVector.size();i++)
  {
  lmtrack=((MIDITrack)this.trackVector.elementAt(i));
  if (MIDIUtil.COMMENTS)
   {
   String lbaroffset=(new Integer(MIDIUtil.BAROFFSET)).toString();
   String ltracknumber=(new Integer(lmtrack.trackNumber())).toString()+" ";
   // Indexes below 9 get an extra "-" so the banner keeps the same width.
   if (i<9) ltracknumber=ltracknumber+"-";
   MIDIUtil.putComment("TRACK"+ltracknumber+"-- 000"+lbaroffset+" -- 1",lfos);
   }
  lmtrack.toTXT(lfos);
  }
}

//
// Write to specified outputfile <lfos> in binary-format
public void toMIDI(FileOutputStream	lfos) throws MIDIException
{
 if (this.RMID)
  {
  MIDIUtil.putString("RIFF",4,lfos);
  // The RIFF length covers the "RMID" tag (4) plus the whole SMF from size().
  MIDIUtil.putInt(this.size()+4,4,lfos);
  MIDIUtil.putString("RMID",4,lfos);
  }

 MIDIUtil.putString("MThd",4,lfos);
 MIDIUtil.putInt(6,4,lfos);

 MIDIUtil.putInt(this.format,2,lfos);
 if (this.numTracks!=this.trackVector.size())
  {
  this.numTracks=this.trackVector.size();
  System.out.println("Different number of tracks. Header corrected.");
  }
 MIDIUtil.putInt(this.numTracks,2,lfos);
 if (this.SMPTE>1)
  {
  // The frame rate is negated to mirror how fromMIDI decodes it.
  MIDIUtil.putInt(-this.SMPTE,1,lfos);
  MIDIUtil.putInt(this.division,1,lfos);
  }
 else
  MIDIUtil.putInt(this.division,2,lfos);

 Enumeration	lenum=this.trackVector.elements();
 while (lenum.hasMoreElements())
  ((MIDITrack)lenum.nextElement()).toMIDI(lfos);
}

//
//Returns size of instance in bytes
public int size() throws MIDIException
{
 // 14 = "MThd" (4) + length (4) + format, track count and division (2 each). The RIFF wrapper is
 // not counted.
 int lsize=14; // header
 Enumeration	lenum=this.trackVector.elements();
 while (lenum.hasMoreElements())
  lsize=lsize+((MIDITrack)lenum.nextElement()).size();
 return lsize;
}

//
// Enforces valid EOT for each track
void setEndOfTrack()
{
// 47 (0x2F) with status 255 is the end-of-track meta event.
byte			lbyte[]= { 47 };
MIDIEvent		levent, lmevent;
for (int i=0;i<this.trackVector.size();i++)
 {
 levent=new MIDIEvent();
 levent.status=255;
 levent.dataVector=new Vector();
 levent.dataVector.addElement(new Integer(47));
 levent.absTime=0;
 levent.deltaTime=0;
 levent.valid=true;
 MIDITrack	ltrack=((MIDITrack)this.trackVector.elementAt(i));
 // The new end-of-track takes the time of the last event. Any existing one is deleted first, so
 // each track ends with exactly one. An empty track gets it at time 0.
 if (ltrack.eventVector.size()>0)
  {
  lmevent=(MIDIEvent)ltrack.eventVector.elementAt(ltrack.eventVector.size()-1);
  levent.absTime=lmevent.absTime;
  levent.deltaTime=lmevent.absTime;
  ltrack.deleteEvent(-1,255,15,lbyte);
  if (ltrack.eventVector.size()>0)
   {
   lmevent=(MIDIEvent)ltrack.eventVector.elementAt(ltrack.eventVector.size()-1);
   // The delta is measured against whatever is last after the deletion.
   levent.deltaTime=levent.absTime-lmevent.absTime;
   }
  }
 ltrack.insertEvent(levent);
 }
}

//
// Returns time factor to external MIDI-file <lmidi>
double timeCorrect(MIDI	lmidi)
{
// This writes into lmidi: SMPTE 0 is treated as metrical (1).
if (lmidi.SMPTE==0) lmidi.SMPTE=1;
MIDIUtil.setSmpte(lmidi.SMPTE);
MIDIUtil.setDivision(lmidi.division);
double lticks=MIDIUtil.getTicks();
MIDIUtil.setSmpte(this.SMPTE);
MIDIUtil.setDivision(this.division);
// This is the ratio of ticks under this file's timing to ticks under lmidi's. The globals are left
// at this file's values.
return (MIDIUtil.getTicks()/lticks);
}

//
// Inserts external MIDI <lmidi> into this instance
public void insertMIDI(MIDI	lmidi)
{
if (lmidi==null) return;
MIDITrack		lmtrack;
int		lcount=0;

for (int i=0;i<lmidi.trackVector.size();i++)
 {
 lmtrack=(MIDITrack)lmidi.trackVector.elementAt(i);
 int	pos=this.posOfTrack(lmtrack.trackNumber());
 if (pos!=-1)
  { // Track exists
  MIDITrack	ltrack=(MIDITrack)this.trackVector.elementAt(pos);
  for (int j=0;j<lmtrack.eventVector.size();j++)
   {
   MIDIEvent	levent=(MIDIEvent)lmtrack.eventVector.elementAt(j);
   // Events are rescaled in place in lmidi and then shared with this track.
   levent.absTime=(int)(levent.absTime*this.timeCorrect(lmidi));
   ltrack.insertEvent(levent);
   // Prints a progress dot every 400 events when the window is open.
   if (MIDIFrame.mText!=null)
    { lcount++; if ((lcount%400)==0) MIDIFrame.mText.append("."); }
   }
  }
 else
  { // Track does't exist
  // The track object itself is shared with lmidi; its events are rescaled in place like those above.
  int	ltime=0;
  for (int j=0;j<lmtrack.eventVector.size();j++)
   {
   MIDIEvent	levent=(MIDIEvent)lmtrack.eventVector.elementAt(j);
   levent.absTime=(int)(levent.absTime*this.timeCorrect(lmidi));
   levent.deltaTime=levent.absTime-ltime;
   ltime=levent.absTime;
   }
  this.trackVector.addElement(lmtrack);
  this.numTracks++;
  }
 }
this.setEndOfTrack();
}

//
// Deletes events from external MIDI <lmidi> in this instance
public void deleteMIDI(MIDI	lmidi)
{
if (lmidi==null) return;
MIDITrack		lmtrack;

int		lcount=0;
for (int i=0;i<lmidi.trackVector.size();i++)
 {
 lmtrack=(MIDITrack)lmidi.trackVector.elementAt(i);
 int	pos=this.posOfTrack(lmtrack.trackNumber());
 if (pos>=0)
  { // Track exists
  MIDITrack	ltrack=(MIDITrack)this.trackVector.elementAt(pos);
  for (int j=0;j<lmtrack.eventVector.size();j++)
   {
   MIDIEvent	levent=(MIDIEvent)lmtrack.eventVector.elementAt(j);
   levent.absTime=(int)(levent.absTime*this.timeCorrect(lmidi));
   // The channel passed is the low nibble of the status byte.
   ltrack.deleteEvent(levent,levent.status&0xF);
   if (MIDIFrame.mText!=null)
    { lcount++; if ((lcount%550)==0) MIDIFrame.mText.append("."); }
   }
  // A track emptied by the deletion is removed.
  if (ltrack.eventVector.size()==0) // if empty
   this.deleteTrack(lmtrack.trackNumber());
  }
 else // Track does't exist
  System.out.println("Track "+lmtrack.trackNumber()+" not found for edit.\n");
 }
this.setEndOfTrack();
}

//
// Deletes track <itracknumber> from this instance
public void deleteTrack(int	itracknumber)
{
int pos=this.posOfTrack(itracknumber);
if (pos>=0)
 {
 this.trackVector.removeElementAt(pos);
 this.numTracks--;
 }
else
 System.out.println("Track "+itracknumber+" not found for deleting.\n");
}

//
// Returns position of specified track <itracknumber>, -1 if not found
int posOfTrack(int	itracknumber)
{
int pos=-1;
// With duplicate track numbers the last match wins.
for (int i=0;i<this.trackVector.size();i++)
 if (((MIDITrack)this.trackVector.elementAt(i)).trackNumber()==itracknumber)
  pos=i;

return pos;
}

//
// Delete events with specified attributes <itime> (in Ticks), <icmd> (status-byte), <ichannel> (low nibble of <icmd>, -1 for any), <data> from all tracks in <itracknumber> (-1 for all tracks)
public void deleteEvent(int itracknumber, int itime, int icmd, int ichannel, byte data[])
{
	for (int i=0;i<this.trackVector.size();i++)
	{
		MIDITrack	ltrack=(MIDITrack)this.trackVector.elementAt(i);
		int			tracknumber = ltrack.trackNumber();

		if (itracknumber == -1 || itracknumber == tracknumber)
		{
			ltrack.deleteEvent(itime, icmd, ichannel, data);
			if (ltrack.eventVector.size()==0) // if empty
			{ 
				this.deleteTrack(tracknumber);
				// Removal shifts the next track into index i, so it is revisited.
				i--;
			}
		}
	}
	this.setEndOfTrack();
}
}
