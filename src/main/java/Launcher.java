/*
 * Holds shared screen geometry, a string table with placeholder substitution, word wrapping for a
 * given font and a fixed-point sine table. The instance fields read the static canvas when
 * constructed, so canvas must be assigned before any Launcher is created. loadStrings must run
 * before any string lookup, and initSinTable before getSin.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Launcher 
{	
	public static GameCanvas canvas;
	
	/**
	 * Evaluated at construction from the static canvas.
	 */
	public int screenWidth = canvas.getWidth();
	public int screenHeight = canvas.getHeight();
	public int centerX = screenWidth >> 1;
	public int centerY = screenHeight >> 1;
	
	public static String[] strings;	
	
	public static short[] sinTable = null;
	public static int angleSteps = 360;
	public static int halfAngle = 0;
	public static int quarterAngle = 0;
		
	public void reset()
	{
	}
	
	public void keyPressed( int keyCode, int action )
	{		
	}	
	
	public void update() throws Exception
	{
	}
	
	public void paint( Graphics g )
	{
	}
	
	/**
	 * Returns the lines of text, each fitting width pixels in font, splitting at spaces, at
	 * explicit newlines and around wide characters.
	 */
	public static final String[] wrapText( String text, int width, Font font )
	{
		Vector v = new Vector();
	  
		int start = 0;
		int end = 0;
		int newline = 0;
		int linebreak = 0;
		int textLength = text.length();
		String line = null;
		String previousLine = null;
		
		do 
		{			
			newline = text.indexOf( '\n', end );
			
			// Extends the current line one break position at a time until it overflows or reaches
			// a newline.
			do 
			{					
				linebreak = end;
				previousLine = line;
				
				// advance to the next possible break position
				end = nextLineBreak( text, end );
				
				// A newline ahead of the next break ends the segment there.
				if( newline > -1 && newline < end )
				{
					end = newline;
				}
				
				line = text.substring( start, end ).trim();
				int w = font.stringWidth( line );
				
				// line too wide: cut the word or fall back to the previous break
				if( w > width ) 
				{
					// No earlier break fits, so the single word is cut at the longest prefix that
					// fits. If even one character is too wide, the line is kept whole.
					if( linebreak == start ) 
					{
						for( int i = line.length() - 1; i > 0; i--) 
						{
							String sub = line.substring(0, i);
							w = font.stringWidth( sub );
							
							if( w <= width ) 
							{
								end = linebreak + i;
								line = sub;
								
								break;
							}
						}
					}
					else
					{				
						// Steps back to the last break that still fit.
						end = linebreak;
						line = previousLine;
					}
					
					break;
				}
				else if( end == newline )
				{
					// Skips the newline so the next line starts after it.
					end++;
					break;
				}
			} while (end < textLength);
						
			v.addElement( line );
			
			start = end;                
			
		} while (end < textLength);
		
		String[] array = new String[ v.size() ];		
		v.copyInto( array );
		
		return array;
	}
	
	/**
	 * Returns the exclusive end of the segment starting at c. A wide character at c is a segment
	 * by itself; otherwise the segment runs just past the next space, or to the end of the string,
	 * but stops before any wide character.
	 */
	private static int nextLineBreak( String s, int c )
	{
		int n;
				
		char ch = s.charAt( c );
		if( isWideChar( ch ) )
		{
			return c + 1;
		}
		
		// indexOf returns 0 only for a leading space at index 0, which is stepped over.
		while( ( n = s.indexOf( ' ', c ) ) == 0 )
		{
			c++;
		}		
		
		if( n == -1 )
		{
			n = s.length();
		}
		else
		{
			n++;
		}
		
		for( int i = c + 1; i < n; i++ )
		{
			if( isWideChar( s.charAt( i ) ) )
			{
				return i;
			}
		}
		
		return n;
	}
	
	/**
	 * Characters in these Unicode blocks (CJK and fullwidth forms) may break after any character.
	 */
	private static boolean isWideChar( int c )
	{
		if( 
			(c >= 0x2E80 && c < 0xAC00 ) || 
			(c >= 0xF900 && c < 0xFB00 ) || 
			(c >= 0xFF00 && c < 0xFFE0 ) 
		  )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Returns the number of strings loaded.
	 */
	public static final int loadStrings( String path, boolean numberedIndex ) throws Exception
	{		
		strings = ( new GameStrings() ).strings;
		
		return strings.length;
	}
	
	public static final String getString(int stringIndex)
	{
		return getFormattedString(stringIndex, false);
	}
	
	/**
	 * An out-of-range id yields a visible "?: id" marker instead of a string.
	 */
	public static final String getFormattedString( int id, boolean bKeys)
	{
		if( id < strings.length )
		{
			String text = strings[id];
			
			// substitute key name placeholders
			if (bKeys) {
                text = replace(text, "%K5", formatSingle(20, canvas.keyNameOf(16)), true);
                text = replace(text, "%K0", canvas.keyNameOf(32), true);
                text = replace(text, "%K7", canvas.keyNameOf(256), true);
                text = replace(text, "%K9", canvas.keyNameOf(512), true);
                if( text.indexOf("%KM") != -1 )
                {
                    StringBuffer key = new StringBuffer();
                    // String 17 is filled with the names of the four keys for masks 1, 2, 4 and 8,
                    // then joined by '/' to string 18.
                    key.append(formatString(17, new String[]{
                            canvas.keyNameOf(1),
                            canvas.keyNameOf(2),
                            canvas.keyNameOf(4),
                            canvas.keyNameOf(8)
                    }));
                    if (key.length() > 0) {
                        key.append('/');
                    }
                    key.append(getString(18));
                    text = replace(text, "%KM", key.toString(), true);
                }
            }
						
			return text;
		}
		else
		{
			return "?: " + id;
		}
	}
	
	// replace %U in string with the passed values
	public static final String formatString( int id, String[] values)
	{
		String text = getString(id);
		
		for( int i = 0; i < values.length; i++ ) 
		{
			text = replace(text, "%U", values[i], false);
		}
		
		return text;
	}

    public static final String formatSingle( int id, String data) {
        return replace(getString(id), "%U", data, false);
    }

    /**
     * With all false only the first match is replaced.
     */
    public static final String replace( String text, String pattern, String data, boolean all )
	{
		int index;                
		String string = text;
		for( ; (index = string.indexOf(pattern)) != -1; )
		{
			string = new StringBuffer().append( string.substring(0, index) ).append(data).append(string.substring(index + pattern.length())).toString();
			if(!all)
				break;
		}

		return string;
	}
	
	// sine table in 1024-scaled fixed point, built with an incremental oscillator
	public static final void initSinTable()
	{
		halfAngle = angleSteps >> 1;
		quarterAngle = halfAngle >> 1;
		sinTable = new short[angleSteps];
		// b is about 360/2π: 3600000/2/31415 = 57, so x starts at 1024*57 = 58368.
		int b = angleSteps * 10000 / 2 / 31415;
		int x = 1024 * b;
		int i = 0;		
		for(int angle = 0; angle < angleSteps; angle++)
		{
			// Angle 0 gives 0, after which i becomes 1024; angle 1 gives 1024/57 = 17, about
			// 1024·sin 1°.
			int j = i / b;
			sinTable[angle] = (short)j;
			x -= j;
			i += x / b;
		}

		// These indexes assume 360 steps; they set the half-turn and three-quarter-turn entries to
		// exactly 0 and -1024.
		sinTable[180] = 0;
		sinTable[270] = -1024;		
	}
	
	public static final short getSin(int x)
	{
		// Angles of 360 and above wrap around, so 450 reads entry 90.
		x %= 360;
		
		return sinTable[x];
	}
}
