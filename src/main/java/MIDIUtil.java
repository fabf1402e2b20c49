/*
 * Keeps conversion settings in static fields shared by the whole program, among them time
 * signature, tempo and timing base. It also supplies the byte-level helpers the track and event
 * classes use. Reading covers big-endian fixed-width integers, variable-length quantities, raw
 * strings, lines, and whitespace-separated tokens where a token starting with // skips the rest of
 * its line; writing mirrors these. getTicks and getAbsTime turn a bar:beat:tick timestamp into
 * absolute ticks from the current settings, so those must be set before text is parsed.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MIDIUtil
{
	static int NUMERATOR = 4;
	/**
	 * Exponent of two used by getTicks; with 2, one beat is DIVISION ticks.
	 */
	static int DENOMINATOR = 2;
	static int TEMPO = 500000;
	static int SMPTE = 1;
	static int DIVISION = 384;
	/**
	 * true makes MIDITrack read binary MIDI, false the text format.
	 */
	static boolean FILETYPE = false;
	static boolean COMMENTS = true;
	static boolean GERMAN = false;
	static int PROGRAMOFFSET = 1;
	static int BAROFFSET = 0;

	public static void setNumerator(int n) {NUMERATOR = n;}

	public static void setDenominator(int d) {DENOMINATOR = d;}

	public static void setTempo(int t) {TEMPO = t;}

	public static void setSmpte(int s) {SMPTE = s;}

	public static void setDivision(int d) {DIVISION = d;}

	public static void setComments(boolean b) {COMMENTS = b;}

	public static void setFileType(boolean ft) {FILETYPE = ft;}
	
	public static void setGerman(boolean g) {GERMAN = g;}
	
	/**
	 * Any positive value becomes 1 and anything else 0, as in setBarOffset.
	 */
	public static void setProgramOffset(int po) {if (po > 0) PROGRAMOFFSET = 1; else PROGRAMOFFSET = 0;  }

	public static void setBarOffset(int bo) {if (bo > 0) BAROFFSET = 1; else BAROFFSET = 0;  }

	public static double getTicks()
	{
		double ticks = 0;
		// Ticks per beat is DIVISION*4 shifted right by DENOMINATOR: 384 and 2 give 384, while
		// DENOMINATOR 3 gives 192.
		if (SMPTE == 1) ticks = ((DIVISION << 2) >> DENOMINATOR);
		else ticks = (double)TEMPO * ((SMPTE * DIVISION << 2) >> DENOMINATOR) / 1000000;
		return ticks;
	}

	public static int getAbsTime(String ts) throws MIDIException
	{
		try
		{
			int absTime = 0;
			// Expects "BBBB:b:ttt"; any parse or index error becomes a MIDIException, while a
			// too-large beat or tick is clamped rather than rejected.
			int bar = (new Integer(ts.substring(0, 4))).intValue() - BAROFFSET;
			int beat = (new Integer(ts.substring(5, 6))).intValue() - 1;
			if(beat >= NUMERATOR) beat = NUMERATOR - 1;
			int tick = (new Integer(ts.substring(7, 10))).intValue();
			if (SMPTE == 1 && tick >= DIVISION) tick = DIVISION - 1;
			else if (SMPTE > 1 && tick >= (DIVISION * SMPTE)) tick = (DIVISION * SMPTE) - 1;
			// With defaults, "0002:3:010" gives 2*1536 + 2*384 + 10 = 3850.
			absTime = bar * (int)(getTicks() * NUMERATOR) + (int)(getTicks() * beat) + tick;
			return absTime;
		}	
		catch(Exception e) {throw new MIDIException("No valid TimeStamp.\n");}
	}

	public static int getInt(int n, FileInputStream fis) throws MIDIException
	{
		int chr;
		int ret = 0;
		try
		{
			// Reads n bytes most significant first: 00 00 01 80 gives 384.
			for (int i = 1; i < n; ++i)
			{
				chr = fis.read();
				ret += chr;
				ret <<= 8;
			}
			chr = fis.read();
			ret += chr;
		}
		catch(IOException e) {throw new MIDIException("File error: could not read.\n");}
		return ret;
	}

	public static void putInt(int value, int len, FileOutputStream fos) throws MIDIException
	{
		byte[] byteArray = new byte[len];
		for(int b = 0; b < len; ++b)
		{
			// Fills the array from its end so the lowest byte is written last; higher bits are
			// dropped, and 384 with len 2 writes 01 80.
			byteArray[len-(1+b)] = (byte)(value & 0xff);
			value >>= 8;
		}
		try
		{
			fos.write(byteArray);	
		}
		catch(IOException e) {throw new MIDIException("File error: could not write.\n");}
	}

	public static int getVarLen(int lTime[], FileInputStream fis) throws MIDIException
	{
		int value = 0;
		int chr = 0x80;
		try
		{
			// Each byte adds 7 bits; a set high bit means another byte follows.
			while (0x80 == (chr & 0x80)) 
			{
				chr = fis.read();
				// A file that ends inside the value cannot be read on.
				if (chr < 0) throw new MIDIException("File error: could not read.\n");
				++lTime[0];
				value = (value<<7) | (chr & 0x7f);
			}
		}
		catch(IOException e) {throw new MIDIException("File error: could not read.\n");}
		// 0xFFFFFFF is the largest value four 7-bit groups can hold.
		if (value > 0xfffffff) throw new MIDIException("Illegal VariableLengthCode.\n");
		return value;
	}

	public static void putVarLen(int value, FileOutputStream fos) throws MIDIException
	{
		if (value > 0xfffffff) throw new MIDIException("Illegal VariableLengthCode.\n");
		// Four bytes suffice because of the limit checked above.
		byte[] byteArray = new byte[4];
		int var = value;
		int count = 0;
		while (var >= 128)
		{
			// Groups are stored lowest first, each flagged as continued; index 0, written last,
			// has its flag cleared and the array is written in reverse. Example: 128 is stored as
			// 00 81 and written as 81 00.
			byteArray[count++] = (byte)((var & 0x7f) | 0x80);
			var >>= 7;
		}
		byteArray[count++] = (byte)((var & 0x7f) | 0x80);
		byteArray[0] &= 0x7f;
		try
		{
			for (int i = count; i > 0; --i)
			{
				fos.write(byteArray[i-1]);
		
			}
		}
		catch(IOException e) {throw new MIDIException("File error: could not write.\n");}
	}

	public static String getString(int n, FileInputStream fis) throws MIDIException
	{
		byte[] byteArray = new byte[n];
		try
		{
			// Bytes are decoded with the platform default charset.
			fis.read(byteArray);
		}
		catch(IOException e) {throw new MIDIException("File error: could not read.\n");}
		String ret = new String(byteArray);
		return ret;
	}

	public static void putString(String value, int len, FileOutputStream fos) throws MIDIException
	{
		byte[] byteArray = value.getBytes();
		try
		{
			// Writes only the first len bytes of the encoded string.
			for (int i = 0; i < len; ++i) fos.write(byteArray[i]);
		}
		catch(IOException e) {throw new MIDIException("File error: could not write.\n");}		
	}

	public static void putString(String value, FileOutputStream fos) throws MIDIException
	{
		int len = value.getBytes().length;
		putString(value, len, fos);
	}

	public static void putComment(String value, FileOutputStream fos) throws MIDIException
	{
		String dashes = new String("--------");
		// Thirty-two dashes, the value and twenty-four dashes, cut to 59 characters so comment
		// lines have a fixed width and a long value is truncated.
		String synopsis = new String("//"+dashes+dashes+dashes+dashes+" "+value+" "+dashes+dashes+dashes);
		try
		{
			synopsis = synopsis.substring(0, 59);
		}
		catch(Exception e) {throw new MIDIException("Wrong String index.\n");}

		synopsis = synopsis.concat("\n");
		putString(synopsis, fos);
	}

	public static void putCopyright(FileOutputStream fos) throws MIDIException
	{
		// Writes a fixed block of // comment lines.
		putString("//\n// created by MIDIConverter\n", fos);
		putString("// (c)2000 Alex Sample\n", fos);
		putString("// author@mail.example\n//\n", fos);
	}

	public static String getLine(FileInputStream fis) throws MIDIException
	{
		String line = new String();
		byte bt[] = new byte[1];
		int chr;
		try
		{
			while (true)
			{
				bt[0] = (byte)(chr = fis.read());
				// Returns null only when input ends before any byte; otherwise the line without
				// its '\n', each byte turned into a character on its own.
				if ((line.length() == 0) && (chr < 0)) return null;
				if (((char) bt[0] == '\n') || (chr < 0)) return line;
				line = line.concat(new String(bt));
			}
		}
		catch(IOException e) {throw new MIDIException("File error: could not read.\n");}
	}

	public static void skipLine(FileInputStream fis) throws MIDIException
	{
		int bt = 0;
		try
		{
			// Consumes through the next '\n', or stops at end of input.
			while (bt != '\n')
			{
				bt = fis.read();
				if (bt <= -1) return;
			}
		}
		catch(IOException e) {throw new MIDIException("File error: could not read.\n");}
	}

	public static String getNextToken(FileInputStream fis) throws MIDIException
	{
		String nextToken = new String();
		boolean start = false;
		boolean quoteStart = false;
		int chr = 0;
		// The bytes are decoded as one token, so a character of several bytes stays whole.
		ByteArrayOutputStream tokenBytes = new ByteArrayOutputStream();
		try
		{			
			while (true)	
			{
				chr = fis.read();
				if (chr < 0) break;
				// Quote characters stay in the token and toggle whether spaces and tabs are kept;
				// a line end still ends the token.
				if (chr == '"') quoteStart = !quoteStart;
				if ((chr == '\n') || (chr == '\r'))
				{
					// The line end is left unread, so a skipLine after this token ends on its line.
					if (start) {fis.getChannel().position(fis.getChannel().position() - 1); break;}
					else continue;
				}
				// Leading blanks and line ends are skipped; after the first other byte, a blank or
				// line end ends the token.
				if ((chr == ' ') || (chr == '\t'))
				{
					if (quoteStart) {tokenBytes.write(chr); continue;}
					if (start) break;
					else continue;
				}
				if (!start) start = true;
				tokenBytes.write(chr);
			}
			nextToken = tokenBytes.toString();
			// "EOF" is returned only when input ends before any token byte.
			if ((chr < 0) && (nextToken.length() == 0)) nextToken = nextToken.concat("EOF"); 
		}
		catch(IOException e) {throw new MIDIException("File error: could not read.\n");}
		return nextToken;
	}

	public static String getNextValidToken(FileInputStream fis) throws MIDIException
	{
		String nextToken = null;
		try
		{
			boolean valid = false;
			while (!valid)	
			{
				nextToken = MIDIUtil.getNextToken(fis);
				// A lone "/" is an ordinary token; "//" and longer tokens start a comment whose
				// line is skipped.
				if (nextToken.length() > 1 && nextToken.startsWith("//")) MIDIUtil.skipLine(fis);
				else valid = true;
			}
		}
		catch (Exception e) {throw new MIDIException("String handling error.\n");}
		return nextToken;
	}
}
