/*
 * Builds Doom-format WAD files and checks C_WadFile and the main menu's WAD rules against them.
 * DoomWad writes a WAD into the app's cache folder, Load reads it back and fails the test if the
 * read fails, and Call runs a private menu method by name through reflection. The menu tests take
 * m_MainMenuState from an activity that is built but not created, set its fields or data directly
 * and call its methods one by one, so their order matters: FindMapNames runs before CheckMapsExist
 * reads the pages.
 */
package wad.com.wadviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Rules of jobs 4 and 5: the WAD header check, the WAD directory and lump look-up, the file filter,
// IsUsingDoom2Wad and CheckMapsExist
@RunWith(RobolectricTestRunner.class)
public class WadRulesTest
{
  /**
   * A Doom-format WAD: palette, TITLEPIC, the wall patch with its texture WALL, the skies SKY1,
   * SKY2 and RSKY1 (16, 32 and 64 wide), the sprite PLAYA1, the flat FLOOR, and a room for each
   * map with a player 2 start as its second thing.
   */
  public static File DoomWad(String pName, boolean pIwad, String... pMaps) throws IOException
  {
    // The S_ and F_ markers are zero-length lumps, so only PLAYA1 and FLOOR lie between them.
    C_WadBuilder lWad = new C_WadBuilder().Lump("PLAYPAL", C_WadBuilder.Palette())
                                          .Lump("TITLEPIC", C_WadBuilder.Patch(32, 20, 7))
                                          .Lump("PNAMES", C_WadBuilder.PNames("WALLP", "SKY1", "SKY2", "RSKY1"))
                                          .Lump("TEXTURE1", C_WadBuilder.Texture1("WALL", 64, 64))
                                          .Lump("WALLP", C_WadBuilder.Patch(64, 64, 100))
                                          .Lump("SKY1", C_WadBuilder.Patch(16, 8, 1))
                                          .Lump("SKY2", C_WadBuilder.Patch(32, 8, 2))
                                          .Lump("RSKY1", C_WadBuilder.Patch(64, 8, 3))
                                          .Lump("S_START", new byte[0])
                                          .Lump("PLAYA1", C_WadBuilder.Patch(16, 32, 50))
                                          .Lump("S_END", new byte[0])
                                          .Lump("F_START", new byte[0])
                                          .Lump("FLOOR", C_WadBuilder.Filled(4096, 20))
                                          .Lump("F_END", new byte[0]);
    for (String lMap : pMaps)
    {
      lWad.Room(lMap, 2);
    }
    return lWad.Write(new File(RuntimeEnvironment.getApplication().getCacheDir(), pName), pIwad);
  }

  private static C_WadFile Load(File pFile)
  {
    C_WadFile lWad = new C_WadFile();
    // A file that fails to load fails the test here, so callers always get a loaded WAD.
    assertTrue(lWad.LoadFile(pFile.getPath()));
    return lWad;
  }

  private static Object Call(Object pObject, String pMethod, Object... pArgs) throws Exception
  {
    // Takes the first declared method with the name, ignoring parameter types and inherited
    // methods, so overloads are not told apart; setAccessible lets private methods run.
    for (Method lMethod : pObject.getClass().getDeclaredMethods())
    {
      if (lMethod.getName().equals(pMethod))
      {
        lMethod.setAccessible(true);
        return lMethod.invoke(pObject, pArgs);
      }
    }
    throw new AssertionError("no method " + pMethod);
  }

  @Test
  public void OnlyIwadAndPwadHeadersWithADirectoryInTheFileAreWads() throws Exception
  {
    File lIwad = DoomWad("i.wad", true, "E1M1");
    assertTrue(Load(lIwad).IWAD());
    assertFalse(Load(DoomWad("p.wad", false)).IWAD());

    byte[] lBytes = Files.readAllBytes(lIwad.toPath());
    File lBad = new File(lIwad.getParent(), "bad.wad");
    lBytes[0] = 'J';
    Files.write(lBad.toPath(), lBytes);
    assertFalse(new C_WadFile().LoadFile(lBad.getPath()));
    // A lump count whose directory would run past the end of the file
    lBytes[0] = 'P';
    // With a valid PWAD id again, byte 5 is the second byte of the little-endian lump count, so a
    // count below 256 grows by 256, and at 16 bytes per directory entry the directory runs past
    // the end.
    lBytes[5] = 1;
    Files.write(lBad.toPath(), lBytes);
    assertFalse(new C_WadFile().LoadFile(lBad.getPath()));
    // A file that does not exist also gives false.
    assertFalse(new C_WadFile().LoadFile(new File(lIwad.getParent(), "none.wad").getPath()));
  }

  @Test
  public void LumpsAreFoundByNameAndWithinTheirMap() throws Exception
  {
    C_WadFile lWad = Load(DoomWad("i.wad", true, "E1M1", "E2M1"));
    int lE2 = lWad.GetFirstLumpIndex("E2M1");
    assertEquals("E2M1", lWad.GetLump(lE2).m_NameString);
    // GetFirstLumpIndex matches the name exactly, while GetNextLumpIndex finds the lower-case name
    // from a start of −3 and finds no E1M1 after E2M1's index.
    assertEquals(-1, lWad.GetFirstLumpIndex("e2m1"));
    assertEquals(lE2, lWad.GetNextLumpIndex("e2m1", -3));
    assertEquals(-1, lWad.GetNextLumpIndex("E1M1", lE2));

    // A map's lumps are the first of their name after its marker
    C_WadFile.S_Lump lVertexes = lWad.GetNextLumpWithName("E2M1", "VERTEXES");
    // VERTEXES is the fourth lump after the map marker, after THINGS, LINEDEFS and SIDEDEFS; its
    // 24 bytes make six vertices of 4 bytes each.
    assertEquals(lWad.GetLump(lE2 + 4).m_FileOffset, lVertexes.m_FileOffset);
    assertTrue(lVertexes.m_FileOffset > lWad.GetNextLumpWithName("E1M1", "VERTEXES").m_FileOffset);
    assertEquals(24, lVertexes.m_Size);
    assertNull(lWad.GetNextLumpWithName("E3M1", "VERTEXES"));

    // The markers have no data, so only the sprite is between them
    C_WadFile.S_Lump[] lSprites = lWad.GetLumpsBetween("S_START", "S_END");
    assertEquals(1, lSprites.length);
    assertEquals("PLAYA1", lSprites[0].m_NameString);
    C_WadFile.S_Lump[] lFlats = lWad.GetLumpsBetween(lWad.GetFirstLumpIndex("F_START"), lWad.GetFirstLumpIndex("F_END"));
    assertEquals("FLOOR", lFlats[0].m_NameString);
    assertEquals(4096, lFlats[0].m_Size);
  }

  @Test
  public void TheFileMenuListsWadAndPwdFilesNotYetInTheList() throws Exception
  {
    // buildActivity without create gives the activity object and its menu state without running
    // its lifecycle.
    Object lMenu = C_AppDriver.Get(Robolectric.buildActivity(WadViewerActivity.class).get(), "m_MainMenuState");
    File lFolder = C_AppDriver.WadsFolder();
    lFolder.mkdirs();
    for (String lName : new String[] {"doom.WAD", "extra.pwd", "readme.txt", "wad", "listed.wad"})
    {
      new File(lFolder, lName).createNewFile();
    }
    ((String[]) C_AppDriver.Get(lMenu, "m_WadList"))[0] = "LISTED.wad";
    Call(lMenu, "GetNewFileList");
    String[] lFiles = (String[]) C_AppDriver.Get(lMenu, "m_FileList");
    Arrays.sort(lFiles);
    assertArrayEquals(new String[] {"doom.WAD", "extra.pwd"}, lFiles);
  }

  @Test
  public void OnlyTheFirstWadDecidesTheKindAndPagesOfTheKindWithMapsAreOffered() throws Exception
  {
    WadViewerActivity lActivity = Robolectric.buildActivity(WadViewerActivity.class).get();
    Object lMenu = C_AppDriver.Get(lActivity, "m_MainMenuState");
    C_WadFile[] lWads = lActivity.GetData().m_Wads;
    assertEquals(false, Call(lMenu, "IsUsingDoom2Wad"));

    // Episodes 1, 2 and 5, and a PWAD with MAP01 after them: pages E1, E2 and E5 only
    lWads[0] = Load(DoomWad("doom.wad", true, "E1M1", "E2M1", "E5M1"));
    lWads[1] = Load(DoomWad("maps.wad", false, "MAP01"));
    assertEquals(false, Call(lMenu, "IsUsingDoom2Wad"));
    // FindMapNames gets the kind that IsUsingDoom2Wad just reported.
    Call(lMenu, "FindMapNames", false);
    boolean[] lPages = new boolean[12];
    for (int i = 2; i <= 11; i++)
    {
      // Indices 0 and 1 are never asked and stay false.
      lPages[i] = (Boolean) Call(lMenu, "CheckMapsExist", i);
    }
    assertArrayEquals(new boolean[] {false, false, false, true, true, false, false, true, false, false, false, false}, lPages);

    // MAP01 and MAP13 in the first WAD, with the episode flags left from the last load: MAPS1 and
    // MAPS2 only
    lWads[0] = Load(DoomWad("doom2.wad", true, "MAP01", "MAP13"));
    lWads[1] = null;
    assertEquals(true, Call(lMenu, "IsUsingDoom2Wad"));
    Call(lMenu, "FindMapNames", true);
    for (int i = 2; i <= 11; i++)
    {
      lPages[i] = (Boolean) Call(lMenu, "CheckMapsExist", i);
    }
    assertArrayEquals(new boolean[] {false, false, false, false, false, false, false, false, true, true, false, false}, lPages);
  }
}
