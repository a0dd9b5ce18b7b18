/*
 * Reads a WAD file's 12-byte header and its lump directory into memory and answers name- and
 * index-based queries over that directory; lump data itself is never read here. LoadFile must
 * succeed before any query method is called, since each one reads m_Lumps. The header gives the
 * IWAD or PWAD kind, the lump count and the directory offset, and each 16-byte directory entry
 * becomes an S_Lump holding the data offset, size and 8-byte name. Name lookups treat the
 * directory as ordered, so marker lumps can bound blocks: a search starts at one marker and may
 * stop at another.
 */
package wad.com.wadviewer;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// -------------------------------------------------------------------------------------------------
/**
 * Wad file class
 */
// -------------------------------------------------------------------------------------------------
public class C_WadFile
{
  // -----------------------------------------------------------------------------------------------
  // Public inner classes
  // -----------------------------------------------------------------------------------------------
  public class S_Lump
  {
    /**
     * Byte position of the lump's data inside the WAD, taken from its directory entry.
     */
    public int    m_FileOffset;
    public int    m_Size;
    /**
     * Raw 8-byte name from the directory; m_NameString is built from it with zero bytes dropped.
     */
    public byte [] m_Name = new byte[8];
    public String m_NameString;
    public int    m_SourceWadIndex;
  };
  
  // -----------------------------------------------------------------------------------------------
  // Member variables
  // -----------------------------------------------------------------------------------------------
  private boolean       m_IWAD;
  /**
   * Stored before the file is opened, so GetFileName returns the path even when loading fails.
   */
  private String        m_PathName;
  /**
   * One entry per directory record, in file order; null until a load gets past header validation.
   */
  private S_Lump []     m_Lumps;
  
  // -----------------------------------------------------------------------------------------------
  // Public functions
  // -----------------------------------------------------------------------------------------------
  public boolean LoadFile(String pPathName)
  {
    m_PathName = pPathName;
    
    File lFile = new File(pPathName);
    
    try
    {
      FileInputStream lIStream = new FileInputStream(lFile);
      byte [] buffer = new byte[4];
      
      // get WAD type
      lIStream.read(buffer);
      boolean lValid = false;
      if (buffer[1] == 'W' &&
          buffer[2] == 'A' &&
          buffer[3] == 'D')
      {
        if (buffer[0] == 'I')
        {
          m_IWAD = true;
          lValid = true;
        }
        else if (buffer[0] == 'P')
        {
          m_IWAD = false;
          lValid = true;
        }
      }
      
      // check for error
      if (!lValid)
      {
        Log.e("WadViewer",
              "ERROR: File " + pPathName + " is not a valid WAD file!");
        lIStream.close();
        return false;
      }
      
      // get number of lumps
      lIStream.read(buffer);
      // After the 4-byte tag the header holds the lump count and then the directory offset, each a
      // little-endian 32-bit integer.
      int lNumLumps = ByteToInt(buffer);
      
      // get directory offset
      lIStream.read(buffer);
      int lDirOffset = ByteToInt(buffer);
      
      // the directory (16 bytes per lump) has to fit inside the file
      long lDirSpace = lFile.length() - Math.max(lDirOffset, 12);
      // The bytes from the directory offset (at least 12, the header size) to the end of the file
      // bound the count. Example: a 1000-byte file with offset 500 allows 31 lumps (496 bytes) and
      // rejects 32 (512); the long multiply keeps a huge count from wrapping.
      if (lNumLumps < 0 || (long)lNumLumps * 16 > lDirSpace)
      {
        Log.e("WadViewer",
              "ERROR: File " + pPathName + " has an invalid lump directory!");
        lIStream.close();
        return false;
      }
      
      // read the lumps
      m_Lumps = new S_Lump[lNumLumps];
      // The 12 header bytes are already consumed, so skipping the offset minus 12 lands on the
      // first directory entry; the loop then reads the entries back to back.
      lIStream.skip(lDirOffset - 12);
      for (int i = 0; i < lNumLumps; ++i)
      {
        m_Lumps[i] = new S_Lump();
        
        lIStream.read(buffer);
        m_Lumps[i].m_FileOffset = ByteToInt(buffer);
        
        lIStream.read(buffer);
        m_Lumps[i].m_Size = ByteToInt(buffer);
        
        // Each entry is the offset, the size, then an 8-byte name, 16 bytes in all.
        lIStream.read(m_Lumps[i].m_Name, 0, 8);
        
        m_Lumps[i].m_NameString = "";
        // Zero bytes are dropped wherever they appear and each other byte becomes one char, so a
        // name padded with zeros, such as MAP01 followed by three zeros, becomes MAP01.
        for (int j = 0; j < 8; ++j)
        {
          if (m_Lumps[i].m_Name[j] != 0)
            m_Lumps[i].m_NameString += (char)m_Lumps[i].m_Name[j];
        }
      }
      
      // close the file
      if (lIStream != null) lIStream.close();
       
      return true;
    }
    catch (FileNotFoundException ex)
    {
      // FileNotFoundException is caught ahead of IOException because it is a subclass of it; both
      // paths log and return false.
      Log.e("WadViewer", "ERROR: File " + pPathName + " not found!");
      return false;
    }
    catch (IOException ex)
    {
      Log.e("WadViewer", "Error opening file " + pPathName + "!");
      return false;
    }
  }
  
  // Little-endian 4 byte integer
  private int ByteToInt(byte [] lBuffer)
  {
    int lResult = 0;
    for (int i = 0; i < 4; ++i)
    {
      int lByte = lBuffer[i];
      // Java bytes are signed, so negative values are moved into 0..255 before being placed.
      // Example: bytes -1, 1, 0, 0 give 255 + (1 << 8) = 511.
      if (lByte < 0) lByte += 256;
      // Byte i lands in bits 8i to 8i+7, least significant byte first; a top byte of 128 or more
      // makes the result negative.
      lResult |= lByte << (i * 8);
    }
    return lResult;
  }
  
  public String GetFileName()
  {
    return m_PathName;
  }

  public boolean IWAD()
  {
    return m_IWAD;
  }

  /**
   * Finds the first lump named pBlockName, then the first lump named pName at or after it; both
   * comparisons are exact and case-sensitive. If the marker is missing, the search starts past the
   * end and null is returned, as it is when pName does not follow the marker.
   */
  public S_Lump GetNextLumpWithName(String pBlockName, String pName)
  {
    // Get lump count
    int lNumLumps = m_Lumps.length;
    
    // Get index of block start
    int lIndexStart = 0;
    for ( ; lIndexStart < lNumLumps; lIndexStart++)
    {
      if(m_Lumps[lIndexStart].m_NameString.compareTo(pBlockName) == 0)
        break;
    }
    
    // Search for the desired lump
    for (int i = lIndexStart; i < lNumLumps; ++i)
    {
      if (m_Lumps[i].m_NameString.compareTo(pName) == 0)
        return m_Lumps[i];
    }
    return null;
  }
  
  /**
   * Index of the first lump whose name equals pBlockName exactly, or -1 when none does.
   */
  public int GetFirstLumpIndex(String pBlockName)
  {
    // Get lump count
    int lNumLumps = m_Lumps.length;
    
    // Search for the desired lump
    for (int i = 0; i < lNumLumps; ++i)
    {
      if (m_Lumps[i].m_NameString.compareTo(pBlockName) == 0)
        return i;
    }
    
    return -1;
  }
  
  /**
   * Works like GetFirstLumpIndex but is case-insensitive and starts at pStartIndex inclusive, so
   * pStartIndex itself is returned when it matches; to find the next repeat, a caller must pass
   * the previous hit plus one. A negative start counts as 0.
   */
  public int GetNextLumpIndex(String pBlockName, int pStartIndex)
  {
    // Get lump count
    int lNumLumps = m_Lumps.length;
    
    if (pStartIndex < 0) pStartIndex = 0;
    
    // Search for the desired lump
    for (int i = pStartIndex; i < lNumLumps; ++i)
    {
      if (m_Lumps[i].m_NameString.compareToIgnoreCase(pBlockName) == 0)
        return i;
    }
    
    return -1;
  }

  /**
   * An out-of-range index throws ArrayIndexOutOfBoundsException; the returned S_Lump is the stored
   * object itself.
   */
  public final S_Lump GetLump(int pIndex)
  {
    return m_Lumps[pIndex];
  }

  
  /**
   * Returns the lumps strictly between the two indexes, with both ends excluded. Example: 3 and 7
   * give the three lumps at 4, 5 and 6.
   */
  public S_Lump [] GetLumpsBetween(int pIndexFirst, int pIndexLast)
  {
    S_Lump [] lResult = new S_Lump[pIndexLast - pIndexFirst - 1];
    
    int j = 0;
    for (int i = pIndexFirst + 1; i < pIndexLast; ++i, ++j)
      lResult[j] = m_Lumps[i];
    
    return lResult;
  }
  
  /**
   * Collects, in directory order, each lump with a positive size from the first lump named
   * pBlockStartName up to but not including the next one named pBlockEndName. The start marker
   * counts too when its size is positive. A missing start marker gives an empty array, and a
   * missing end marker runs on to the end of the directory.
   */
  public S_Lump [] GetLumpsBetween(String pBlockStartName, String pBlockEndName)
  {
    // Declare array for results
    S_Lump [] lResult;
    
    // Get lump count
    int lNumLumps = m_Lumps.length;
    
    // Get index of block start
    int lIndexStart = 0;
    for ( ; lIndexStart < lNumLumps; lIndexStart++)
    {
      if(m_Lumps[lIndexStart].m_NameString.compareTo(pBlockStartName) == 0)
        break;
    }
    
    // Count the desired lumps
    int lCount = 0;
    // The first pass only counts, so the result array can be sized exactly; the second pass
    // repeats the same walk and fills it.
    for (int i = lIndexStart; i < lNumLumps; ++i)
    {
      S_Lump lLump = m_Lumps[i];
      if(lLump.m_NameString.compareTo(pBlockEndName) == 0)
        break;
      else if (lLump.m_Size > 0)
        ++lCount;
    }
    
    // Allocate result with correct size
    lResult = new S_Lump[lCount];
    
    // Fill results array
    lCount = 0;
    // lIndexStart still points at the start marker, so this walk matches the counting pass step
    // for step.
    for ( ; lIndexStart < lNumLumps; lIndexStart++)
    {
      S_Lump lLump = m_Lumps[lIndexStart];
      if(lLump.m_NameString.compareTo(pBlockEndName) == 0)
        break;
      else if (lLump.m_Size > 0)
      {
        lResult[lCount] = lLump;
        ++lCount;
      }
    }
    
    return lResult;
  }
}
