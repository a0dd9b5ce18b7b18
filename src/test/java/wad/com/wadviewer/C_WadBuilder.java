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
 * that the loaders read: palette, flat, patches with their texture, sprites, and maps with valid
 * nodes: a square room, and a row of rooms with a teleporter, a step, a door and a lift.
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

  // -----------------------------------------------------------------------------------------------
  // A row of rooms
  // -----------------------------------------------------------------------------------------------

  /** West edges of the rooms of Row, and the east end; every room spans y 0 to 256. */
  public static final int[] ROW_X = {-128, 0, 256, 320, 352, 512, 576};
  /** Floor and ceiling of each room, and its tag. */
  public static final int[][] ROW_SECTORS = {{8, 128, 0}, {8, 128, 0}, {24, 128, 0}, {24, 24, 0},
                                             {24, 128, 7}, {72, 128, 5}};
  /** Type, tag, the room in front and the one behind of each line between two rooms. */
  public static final int[][] ROW_LINES = {{97, 7, 1, 0}, {0, 0, 1, 2}, {1, 0, 2, 3}, {1, 0, 4, 3},
                                           {62, 5, 4, 5}};

  /**
   * A row of rooms along x, each one sector and one subsector: the teleporter pad (0), the start
   * room (1, floor 8, player 1 start at 128, 128), a step up of 16 (2), a closed door (3), the room
   * with the teleport landing at 448, 128 (4, tag 7) and a lift 48 above it (5, tag 5). Between them: a
   * teleporter line to tag 7 crossed westwards out of room 1, a plain line, a door line on each
   * side of the door, and a lift line to tag 5. All other walls are one-sided; the blockmap lists
   * every line in each block.
   */
  public C_WadBuilder Row(String pMap)
  {
    int lRooms = ROW_SECTORS.length;
    int lNumLines = 2 * lRooms + 2 + ROW_LINES.length;
    ByteBuffer lLines = Buffer(14 * lNumLines);
    ByteBuffer lSides = Buffer(30 * (lNumLines + ROW_LINES.length));
    ByteBuffer lSegs = Buffer(12 * 4 * lRooms);
    ByteBuffer lNodes = Buffer(28 * (lRooms - 1));
    ByteBuffer lSectors = Buffer(26 * lRooms);
    ByteBuffer lVertexes = Buffer(4 * 2 * (lRooms + 1));
    int lSide = 0;
    for (int i = 0; i <= lRooms; i++)
    {
      lVertexes.put(Shorts(ROW_X[i], 0, ROW_X[i], 256));
    }
    // Lines: the south walls, the north walls, the west and the east end, then the lines between
    // rooms, each from v0 to v1 with its front on the right
    for (int i = 0; i < lRooms; i++)
    {
      lLines.put(Shorts(2 * i + 2, 2 * i, 1, 0, 0, lSide++, -1));
      lSides.put(Side("WALL", "-", i));
      lSectors.put(Shorts(ROW_SECTORS[i][0], ROW_SECTORS[i][1])).put(Name("FLOOR")).put(Name("FLOOR"))
              .put(Shorts(160, 0, ROW_SECTORS[i][2]));
    }
    for (int i = 0; i < lRooms; i++)
    {
      lLines.put(Shorts(2 * i + 1, 2 * i + 3, 1, 0, 0, lSide++, -1));
      lSides.put(Side("WALL", "-", i));
    }
    lLines.put(Shorts(0, 1, 1, 0, 0, lSide++, -1, 2 * lRooms + 1, 2 * lRooms, 1, 0, 0, lSide++, -1));
    lSides.put(Side("WALL", "-", 0)).put(Side("WALL", "-", lRooms - 1));
    for (int i = 0; i < ROW_LINES.length; i++)
    {
      int lRoom = Math.max(ROW_LINES[i][2], ROW_LINES[i][3]);
      boolean lEastFront = ROW_LINES[i][2] == lRoom;
      lLines.put(Shorts(lEastFront ? 2 * lRoom : 2 * lRoom + 1, lEastFront ? 2 * lRoom + 1 : 2 * lRoom, 4,
                        ROW_LINES[i][0], ROW_LINES[i][1], lSide, lSide + 1));
      lSides.put(Side("-", "WALL", ROW_LINES[i][2])).put(Side("-", "WALL", ROW_LINES[i][3]));
      lSide += 2;
    }
    // Each room's segs, clockwise from its north wall
    for (int i = 0; i < lRooms; i++)
    {
      int lWest = (i == 0) ? 2 * lRooms : 2 * lRooms + 1 + i;
      int lEast = (i == lRooms - 1) ? 2 * lRooms + 1 : 2 * lRooms + 2 + i;
      boolean lWestBack = (i > 0) && (ROW_LINES[i - 1][3] == i);
      boolean lEastBack = (i < lRooms - 1) && (ROW_LINES[i][3] == i);
      lSegs.put(Shorts(2 * i + 1, 2 * i + 3, 0, lRooms + i, 0, 0,
                       2 * i + 3, 2 * i + 2, -16384, lEast, lEastBack ? 1 : 0, 0,
                       2 * i + 2, 2 * i, -32768, i, 0, 0,
                       2 * i, 2 * i + 1, 16384, lWest, lWestBack ? 1 : 0, 0));
    }
    // Node i splits at the west edge of room i + 1: east of it (the front) is node i + 1 or the
    // last room, west of it room i; the last node is the root, so nodes are stored east first
    for (int i = lRooms - 2; i >= 0; i--)
    {
      int lX = ROW_X[i + 1];
      lNodes.put(Shorts(lX, 0, 0, 256, 256, 0, lX, ROW_X[lRooms], 256, 0, ROW_X[0], lX,
                        (i == lRooms - 2) ? 0x8000 + lRooms - 1 : lRooms - 3 - i, 0x8000 + i));
    }
    ByteBuffer lBlockmap = Buffer(2 * (4 + 18 + 2 + lNumLines)).put(Shorts(-136, -8, 6, 3));
    for (int i = 0; i < 18; i++)
    {
      lBlockmap.putShort((short) 22);
    }
    lBlockmap.putShort((short) 0);
    for (int i = 0; i < lNumLines; i++)
    {
      lBlockmap.putShort((short) i);
    }
    lBlockmap.putShort((short) -1);
    Lump(pMap, new byte[0]);
    Lump("THINGS", Shorts(128, 128, 90, 1, 7, 448, 128, 0, 14, 7));
    Lump("LINEDEFS", lLines.array());
    Lump("SIDEDEFS", lSides.array());
    Lump("VERTEXES", lVertexes.array());
    Lump("SEGS", lSegs.array());
    Lump("SSECTORS", SubsectorsOf4(lRooms));
    Lump("NODES", lNodes.array());
    Lump("SECTORS", lSectors.array());
    Lump("REJECT", new byte[(lRooms * lRooms + 7) / 8]);
    return Lump("BLOCKMAP", lBlockmap.array());
  }

  private static byte[] Side(String pMiddle, String pOther, int pSector)
  {
    return Buffer(30).put(Shorts(0, 0)).put(Name(pOther)).put(Name(pOther)).put(Name(pMiddle))
                     .put(Shorts(pSector)).array();
  }

  private static byte[] SubsectorsOf4(int pCount)
  {
    ByteBuffer lOut = Buffer(4 * pCount);
    for (int i = 0; i < pCount; i++)
    {
      lOut.put(Shorts(4, 4 * i));
    }
    return lOut.array();
  }

  /**
   * A Doom-format IWAD: palette, the wall patch and SKY1, the sprite PLAYA1, the flat FLOOR and
   * the row of rooms as E1M1.
   */
  public static File DoomIwad(File pFile) throws IOException
  {
    return new C_WadBuilder().Lump("PLAYPAL", Palette())
                             .Lump("PNAMES", PNames("WALLP", "SKY1"))
                             .Lump("TEXTURE1", Texture1("WALL", 64, 64))
                             .Lump("WALLP", Patch(64, 64, 100))
                             .Lump("SKY1", Patch(16, 8, 1))
                             .Lump("S_START", new byte[0])
                             .Lump("PLAYA1", Patch(16, 32, 50))
                             .Lump("S_END", new byte[0])
                             .Lump("F_START", new byte[0])
                             .Lump("FLOOR", Filled(4096, 20))
                             .Lump("F_END", new byte[0])
                             .Row("E1M1")
                             .Write(pFile, true);
  }
}
