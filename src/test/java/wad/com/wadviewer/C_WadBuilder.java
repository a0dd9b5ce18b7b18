package wad.com.wadviewer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

// -------------------------------------------------------------------------------------------------
/**
 * Test helper: writes small WAD files (a header, the lumps, then the directory), with the lumps
 * that the loaders read: palette, flat, patches with their texture, sprites, and a square room map
 * with valid nodes.
 */
// -------------------------------------------------------------------------------------------------
public class C_WadBuilder
{
  private final List<String> m_Names = new ArrayList<>();
  private final List<byte[]> m_Lumps = new ArrayList<>();

  public C_WadBuilder Lump(String pName, byte[] pData)
  {
    m_Names.add(pName);
    m_Lumps.add(pData);
    return this;
  }

  public File Write(File pFile, boolean pIwad) throws IOException
  {
    int lSize = 12;
    for (byte[] lLump : m_Lumps)
    {
      lSize += lLump.length;
    }
    ByteBuffer lOut = Buffer(lSize + 16 * m_Lumps.size());
    lOut.put((pIwad ? "IWAD" : "PWAD").getBytes()).putInt(m_Lumps.size()).putInt(lSize);
    for (byte[] lLump : m_Lumps)
    {
      lOut.put(lLump);
    }
    int lOffset = 12;
    for (int i = 0; i < m_Lumps.size(); i++)
    {
      lOut.putInt(lOffset).putInt(m_Lumps.get(i).length).put(Name(m_Names.get(i)));
      lOffset += m_Lumps.get(i).length;
    }
    pFile.getParentFile().mkdirs();
    try (FileOutputStream lFile = new FileOutputStream(pFile))
    {
      lFile.write(lOut.array());
    }
    return pFile;
  }

  // -----------------------------------------------------------------------------------------------
  // Lump contents
  // -----------------------------------------------------------------------------------------------

  public static ByteBuffer Buffer(int pSize)
  {
    return ByteBuffer.allocate(pSize).order(ByteOrder.LITTLE_ENDIAN);
  }

  public static byte[] Name(String pName)
  {
    byte[] lName = new byte[8];
    System.arraycopy(pName.getBytes(), 0, lName, 0, pName.length());
    return lName;
  }

  /** Little-endian 16-bit values. */
  public static byte[] Shorts(int... pValues)
  {
    ByteBuffer lOut = Buffer(2 * pValues.length);
    for (int lValue : pValues)
    {
      lOut.putShort((short) lValue);
    }
    return lOut.array();
  }

  /** Colour i is (i, 255 - i, i / 2). */
  public static byte[] Palette()
  {
    byte[] lPalette = new byte[768];
    for (int i = 0; i < 256; i++)
    {
      lPalette[i * 3] = (byte) i;
      lPalette[i * 3 + 1] = (byte) (255 - i);
      lPalette[i * 3 + 2] = (byte) (i / 2);
    }
    return lPalette;
  }

  public static byte[] Filled(int pSize, int pColor)
  {
    byte[] lData = new byte[pSize];
    java.util.Arrays.fill(lData, (byte) pColor);
    return lData;
  }

  /** A picture in the patch format, one post a column, all of one colour. */
  public static byte[] Patch(int pWidth, int pHeight, int pColor)
  {
    int lColumn = pHeight + 5;
    ByteBuffer lOut = Buffer(8 + pWidth * (4 + lColumn));
    lOut.putShort((short) pWidth).putShort((short) pHeight).putShort((short) (pWidth / 2)).putShort((short) pHeight);
    for (int x = 0; x < pWidth; x++)
    {
      lOut.putInt(8 + 4 * pWidth + x * lColumn);
    }
    for (int x = 0; x < pWidth; x++)
    {
      lOut.put((byte) 0).put((byte) pHeight).put((byte) 0).put(Filled(pHeight, pColor)).put((byte) 0).put((byte) 255);
    }
    return lOut.array();
  }

  public static byte[] PNames(String... pNames)
  {
    ByteBuffer lOut = Buffer(4 + 8 * pNames.length).putInt(pNames.length);
    for (String lName : pNames)
    {
      lOut.put(Name(lName));
    }
    return lOut.array();
  }

  /** TEXTURE1 with one texture made of patch 0 of PNAMES. */
  public static byte[] Texture1(String pName, int pWidth, int pHeight)
  {
    return Buffer(40).putInt(1).putInt(8).put(Name(pName)).putInt(0).putShort((short) pWidth)
                     .putShort((short) pHeight).putInt(0).putShort((short) 1).put(Shorts(0, 0, 0, 1, 0)).array();
  }

  /**
   * A 256 x 256 room of one sector with one-sided walls of texture WALL and flats FLOOR, split at
   * x 128 by one node into two subsectors; the player 1 start at (64, 128) and a thing of pThing at
   * (192, 128).
   */
  public C_WadBuilder Room(String pMap, int pThing)
  {
    Lump(pMap, new byte[0]);
    Lump("THINGS", Shorts(64, 128, 0, 1, 7, 192, 128, 0, pThing, 7));
    Lump("LINEDEFS", Shorts(0, 3, 1, 0, 0, 0, -1, 3, 2, 1, 0, 0, 1, -1,
                            2, 1, 1, 0, 0, 2, -1, 1, 0, 1, 0, 0, 3, -1));
    ByteBuffer lSides = Buffer(4 * 30);
    for (int i = 0; i < 4; i++)
    {
      lSides.put(Shorts(0, 0)).put(Name("-")).put(Name("-")).put(Name("WALL")).put(Shorts(0));
    }
    Lump("SIDEDEFS", lSides.array());
    Lump("VERTEXES", Shorts(0, 0, 256, 0, 256, 256, 0, 256, 128, 0, 128, 256));
    Lump("SEGS", Shorts(5, 2, 0, 1, 0, 128, 2, 1, -16384, 2, 0, 0, 1, 4, -32768, 3, 0, 0,
                        4, 0, -32768, 3, 0, 128, 0, 3, 16384, 0, 0, 0, 3, 5, 0, 1, 0, 0));
    Lump("SSECTORS", Shorts(3, 0, 3, 3));
    Lump("NODES", Shorts(128, 0, 0, 256, 256, 0, 128, 256, 256, 0, 0, 128, 0x8000, 0x8001));
    Lump("SECTORS", Buffer(26).put(Shorts(0, 128)).put(Name("FLOOR")).put(Name("FLOOR"))
                              .put(Shorts(160, 0, 0)).array());
    Lump("REJECT", new byte[1]);
    // A 3 x 3 grid of 128-unit blocks from (-8, -8), every block listing the four walls
    return Lump("BLOCKMAP", Shorts(-8, -8, 3, 3, 13, 13, 13, 13, 13, 13, 13, 13, 13, 0, 0, 1, 2, 3, -1));
  }

  /**
   * A Heretic-format IWAD less its TINTTAB: palette, a raw 320 x 200 TITLE whose pixel (x, y) is
   * colour (x + y) & 255, the wall patch and the skies SKY1, SKY2 and SKY3 (16, 32 and 64 wide),
   * the sprites PLAYA1 and PPODA0, the flat FLOOR, and E1M1 with a pod (type 2035).
   */
  public static C_WadBuilder Heretic()
  {
    byte[] lTitle = new byte[64000];
    for (int i = 0; i < lTitle.length; i++)
    {
      lTitle[i] = (byte) (i % 320 + i / 320);
    }
    return new C_WadBuilder().Lump("PLAYPAL", Palette())
                             .Lump("TITLE", lTitle)
                             .Lump("PNAMES", PNames("WALLP", "SKY1", "SKY2", "SKY3"))
                             .Lump("TEXTURE1", Texture1("WALL", 64, 64))
                             .Lump("WALLP", Patch(64, 64, 100))
                             .Lump("SKY1", Patch(16, 8, 1))
                             .Lump("SKY2", Patch(32, 8, 2))
                             .Lump("SKY3", Patch(64, 8, 3))
                             .Lump("S_START", new byte[0])
                             .Lump("PLAYA1", Patch(16, 32, 50))
                             .Lump("PPODA0", Patch(16, 16, 60))
                             .Lump("S_END", new byte[0])
                             .Lump("F_START", new byte[0])
                             .Lump("FLOOR", Filled(4096, 20))
                             .Lump("F_END", new byte[0])
                             .Room("E1M1", 2035);
  }

  public static File HereticIwad(File pFile) throws IOException
  {
    return Heretic().Lump("TINTTAB", Filled(256, 0)).Write(pFile, true);
  }
}
