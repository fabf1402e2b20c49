/*
 * Holds one track's events as MIDIEvent objects in a Vector. The Vector is filled either from a
 * binary MTrk chunk or from the text format, depending on MIDIUtil.FILETYPE, and the events can be
 * written back in either form. Events are kept in time order, each deltaTime counting ticks since
 * the event before it, and insertEvent and deleteEvent adjust neighbouring deltas so every
 * absolute position stays the same. Binary reading and writing pass the previous event's status on
 * to the next event, and toMIDI calls size to write the chunk length before the events.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class MIDITrack
{
	/**
	 * Cleared when text input has no track left or a binary chunk is not a track.
	 */
	public boolean valid() {return valid;}	

	public int trackNumber() {return trackNumber;}

	public void setTrackNumber(int trackNumber) {this.trackNumber = trackNumber;}

	public MIDITrack (FileInputStream fis) throws MIDIException
	{
		if (MIDIUtil.FILETYPE) fromMIDI(fis);
		else fromTXT(fis);
	}

	int trackNumber = 0;
	boolean valid = true;
	/**
	 * Events in playing order; each deltaTime is relative to the preceding element, the first
	 * one's to zero.
	 */
	Vector eventVector = new Vector();	

	void fromTXT(FileInputStream fis) throws MIDIException
	{
		String readString = MIDIUtil.getNextValidToken(fis);
		if (readString.equals("EOF")) {valid = false; return;}
		// The first token of a text track is its number; the "EOF" token returned at end of input
		// means no track is left.
		trackNumber = new Integer(readString).intValue();
		// lTime[0] is a byte count and lTime[1] an end flag, both updated by MIDIEvent while
		// reading.
		int lTime[] = new int[2];
		MIDIEvent tempEvent;
		int it = 0;
		// lTime[1] becomes non-zero when the end of the track is reached
		while (lTime[1] == 0)
		{
			tempEvent = new MIDIEvent(0, lTime, fis);
			// The event that sets the end flag is not stored.
			if (lTime[1] == 0 && tempEvent.valid()) eventVector.addElement(tempEvent);
			// Appends a progress dot every 250 events when the frame's text area exists.
			if (null != MIDIFrame.mText) if (++it % 250 == 0) {MIDIFrame.mText.append(".");}
		}
	}

	void fromMIDI(FileInputStream fis) throws MIDIException 
	{
		try
		{
			int oldStatus = 0;
			// A chunk with another id is skipped whole using its 4-byte length.
			if (MIDIUtil.getString(4, fis).equals("MTrk"))
			{
				int length = MIDIUtil.getInt(4, fis);
				MIDIEvent tempEvent;
				int lTime[] = new int[2];
				// Each event advances lTime[0] by the bytes it consumed (getVarLen adds one per
				// byte), so reading stops once the chunk length is used up.
				while ((length - lTime[0]) > 0)
				{
					tempEvent = new MIDIEvent(oldStatus, lTime, fis);
					// The status is handed to the next event so it can reuse it when it has none
					// of its own.
					oldStatus = tempEvent.status;
					if (tempEvent.valid()) eventVector.addElement(tempEvent);
				}
			}
			else
			{
				fis.skip(MIDIUtil.getInt(4, fis));
				System.out.println("Unknown track ignored.\n");
				valid = false;
			}
		}
		catch(IOException e) {throw new MIDIException("Could not read MIDI-file.\n");}
	}

	public void toTXT(FileOutputStream fos) throws MIDIException
	{
		MIDIUtil.putString("          Track ", fos);
		Integer tNumber = new Integer(trackNumber);
		MIDIUtil.putString(tNumber.toString()+"\n", fos);
		tNumber = new Integer(MIDIUtil.BAROFFSET);
		// The start timestamp uses the bar:beat:tick layout getAbsTime parses; with BAROFFSET 1 it
		// reads 0001:1:000.
		MIDIUtil.putString("000"+tNumber.toString()+":1:000\n", fos);
		Enumeration eventEnumeration = eventVector.elements();
		MIDIEvent tempEvent;
		int it = 0;
		while (eventEnumeration.hasMoreElements())
		{	
			tempEvent = (MIDIEvent) eventEnumeration.nextElement();
			tempEvent.toTXT(trackNumber, fos);
			if (null != MIDIFrame.mText) if (++it%400 == 0) {MIDIFrame.mText.append(".");}
		}
	}

	public void toMIDI(FileOutputStream fos) throws MIDIException
	{
		int oldStatus = 0;
		MIDIUtil.putString("MTrk", 4, fos);
		// size includes the 8-byte chunk header, which the length field excludes.
		MIDIUtil.putInt(size()-8, 4, fos);
		Enumeration eventEnumeration = eventVector.elements();
		MIDIEvent tempEvent;
		while (eventEnumeration.hasMoreElements())
		{	
			tempEvent = (MIDIEvent) eventEnumeration.nextElement();
			tempEvent.toMIDI(oldStatus, fos);
			oldStatus = tempEvent.status;
		}
	}

	public int size() throws MIDIException
	{
		// Starts at 8 for the id and length; each event's size depends on the previous status, as
		// in toMIDI.
		int length = 8;
		int oldStatus = 0;
		Enumeration eventEnumeration = eventVector.elements();
		MIDIEvent tempEvent;
		while (eventEnumeration.hasMoreElements())
		{	
			tempEvent = (MIDIEvent) eventEnumeration.nextElement();
			length += tempEvent.size(oldStatus);
			oldStatus = tempEvent.status;
		}
		return length;
	}

	void insertEvent(MIDIEvent event)
	{
		// With an empty list the new event's delta is its absolute time.
		event.deltaTime = event.absTime;
		// Removes events at the same time with the same status kind and channel, so the new event
		// replaces them.
		deleteEvent(event, event.status & 0xf);
		int i = 0;
		boolean inserted = false;
		while (i < eventVector.size())
		{
			MIDIEvent currentEvent = (MIDIEvent) eventVector.elementAt(i);
			// Example: events at 100 and 150 (delta 50), inserting at 120: at the second,
			// deltaDiff is -30, so the new delta becomes 20 and the later event's 30. Events at an
			// equal time stay before the new one.
			int deltaDiff = event.absTime - currentEvent.absTime;
			if (deltaDiff < 0)
			{
				event.deltaTime = currentEvent.deltaTime + deltaDiff;
				currentEvent.deltaTime = -deltaDiff;
				eventVector.insertElementAt(event, i);		
				inserted = true;
				break;
			}
			else event.deltaTime = deltaDiff;
			++i;			
		}
		if (!inserted) eventVector.insertElementAt(event, i);
	}

	/**
	 * Builds a probe event where -1 in absTime, status or channel matches anything and a null db
	 * matches any data; a data byte 0xFF becomes -1 and also matches anything.
	 */
	void deleteEvent(int absTime, int status, int channel, byte[] db)
	{
		MIDIEvent tempEvent = new MIDIEvent();
		tempEvent.absTime = absTime;
		tempEvent.status = status;
		if (db != null)
		{
			tempEvent.dataVector = new Vector();
			for (int i = 0; i < db.length; ++i) tempEvent.dataVector.addElement(new Integer(db[i]));
		}
		deleteEvent(tempEvent, channel);
	}

	void deleteEvent(MIDIEvent event, int channel)
	{
		int i = 0;
		while (i < eventVector.size())
		{
			boolean matches = true;
			MIDIEvent currentEvent = (MIDIEvent) eventVector.elementAt(i);
			// When a channel is given with any status, system and meta events (status 0xF0 and up)
			// are not matched.
			if ((event.absTime == -1 || event.absTime == currentEvent.absTime) && (event.status == -1 || (event.status & 0xf0) == (currentEvent.status & 0xf0)) && (!(channel != -1 && event.status == -1 && currentEvent.status >= 0xF0)) && (channel == -1 || channel == (currentEvent.status & 0xf)))
			{
				if (event.dataVector != null)
				{
					if (event.dataVector.size() == currentEvent.dataVector.size())
					{
						for (int j = 0; j < currentEvent.dataVector.size(); ++j)
						{
							Integer compareData1 = (Integer)event.dataVector.elementAt(j);
							Integer compareData2 = (Integer)currentEvent.dataVector.elementAt(j);
							if (compareData1.intValue() != -1 && compareData1.intValue() != compareData2.intValue())
							{
								matches = false;
							}
						}
					}
					else matches = false;
				}
			}
			else matches = false;
			if (matches)
			{
				// The removed delta is added to the following event so it keeps its absolute time.
				if (currentEvent.deltaTime > 0 && eventVector.size() > i+1)
				{
					MIDIEvent nextEvent = (MIDIEvent) eventVector.elementAt(i+1);
					nextEvent.deltaTime += currentEvent.deltaTime;
				}
				// Stepping the index back makes the element moved into this slot get checked too.
				eventVector.removeElementAt(i--);
			}
		++i;
		}

	}
}
