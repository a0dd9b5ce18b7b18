/*
 * Drives the app through C_AppDriver with two built WADs on hand: one holding maps E1M1, E2M1 and
 * E5M1, and a MAP01 IWAD. Before each test the first WAD is added and loaded, and the app is
 * closed after each test. One test checks what a load builds (palette, flat, wall texture, player
 * sprite, title picture), how PgUp and PgDn move between map pages, and that returning to the WAD
 * list unloads everything. It then reloads the MAP01 IWAD with an odd PWAD. The other tests pick a
 * map and cancel back to its page, and show the preview until a tap.
 */
package wad.com.wadviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wad.com.wadviewer.menu.C_View;

// Jobs 5 (load WADs), 6 (pick a map) and 7 (preview)
@RunWith(RobolectricTestRunner.class)
public class MapMenuTest
{
  private C_AppDriver m_App;
  private C_TextureManager m_Textures;

  @Before
  public void Start() throws Exception
  {
    // Both WADs are handed to Launch up front, but only doom.wad is loaded here; doom2.wad is
    // added in the first test.
    m_App = C_AppDriver.Launch(WadRulesTest.DoomWad("doom.wad", true, "E1M1", "E2M1", "E5M1"),
                               WadRulesTest.DoomWad("doom2.wad", true, "MAP01"));
    // The manager is held by reference, so the same object is read after loading, after unloading
    // (its arrays become null) and after the second load.
    m_Textures = m_App.m_Activity.GetTextureManager();
    m_App.AddWads("doom.wad");
    // Each test therefore starts on the first map page, menu state 3.
    m_App.LoadWads();
  }

  @After
  public void Stop()
  {
    m_App.Close();
  }

  @Test
  public void LoadingShowsTheFirstPageOfItsKindAndPagesOnlyToMaps() throws Exception
  {
    // State 3 is the E1 page, the first page with maps in this WAD.
    assertEquals(3, m_App.MenuState());
    assertArrayEquals(C_WadBuilder.Palette(), (byte[]) C_AppDriver.Get(m_Textures, "m_Playpal"));
    assertArrayEquals(new String[] {"FLOOR"}, m_Textures.m_FlatNames);
    assertTrue(m_Textures.m_FlatTexHandles[0] > 0);
    assertEquals("WALL", m_Textures.m_Textures[0].m_TextureNameString);
    assertTrue(m_Textures.m_Textures[0].m_TextureHandle > 0);
    // The player sprite is reached through thing info 1, whose first angle gives the index into
    // m_Sprites.
    C_TextureManager.S_DoomGfx lPlayer = m_Textures.m_Sprites[m_Textures.m_ThingInfos[1].m_AngleInfos[0].m_SpriteIndex];
    assertEquals("PLAYA1", lPlayer.m_NameString);
    assertTrue(lPlayer.m_TextureHandle > 0);
    assertEquals(true, C_AppDriver.Get(m_App.MainMenu(), "m_TitlepicVisible"));
    assertTrue((Integer) C_AppDriver.Get(m_App.MainMenu(), "m_TitlepicTextureID") > 0);

    // E1 has no page before it, E2 follows, E3 has no maps
    m_App.ClickMainMenu("PgUp");
    assertEquals(3, m_App.MenuState());
    m_App.ClickMainMenu("PgDn");
    assertEquals(4, m_App.MenuState());
    m_App.ClickMainMenu("PgDn");
    // It stays at 4 even though the WAD also holds E5M1.
    assertEquals(4, m_App.MenuState());

    // Back to the WAD list, which unloads
    m_App.ClickMainMenu("SelectWads");
    assertEquals(1, m_App.MenuState());
    // Every slot is expected empty: the array equals a fresh array of MAX_FILES nulls.
    assertArrayEquals(new C_WadFile[S_Data.MAX_FILES], m_App.m_Activity.GetData().m_Wads);
    assertNull(m_Textures.m_Textures);
    assertNull(m_Textures.m_Sprites);

    // A MAP01 IWAD shows the MAPxx pages; the episode flags of the last load offer no page before.
    // Its PWAD's texture names a patch that no WAD holds, and its sprite is larger than any patch.
    new C_WadBuilder().Lump("PNAMES", C_WadBuilder.PNames("GONE"))
                      .Lump("TEXTURE1", C_WadBuilder.Texture1("WALL", 64, 64))
                      .Lump("S_START", new byte[0])
                      .Lump("PLAYA1", C_WadBuilder.Patch(128, 128, 50))
                      .Lump("S_END", new byte[0])
                      .Write(new File(C_AppDriver.WadsFolder(), "odd.wad"), false);
    // The WAD list (state 1) is where loadwad0 is clicked, before the next two files are added and
    // loaded.
    m_App.ClickMainMenu("loadwad0");
    m_App.AddWads("doom2.wad", "odd.wad");
    m_App.LoadWads();
    // State 8 is the MAPxx page this load opens on.
    assertEquals(8, m_App.MenuState());
    assertTrue(m_Textures.m_Textures[0].m_TextureHandle > 0);
    lPlayer = m_Textures.m_Sprites[m_Textures.m_ThingInfos[1].m_AngleInfos[0].m_SpriteIndex];
    // A width of 128 shows the PWAD's PLAYA1 took the place of the IWAD's sprite, and it still got
    // a texture handle.
    assertEquals(128, lPlayer.m_Width);
    assertTrue(lPlayer.m_TextureHandle > 0);
    // Loading leaves no WAD file open
    for (File lOpen : new File("/proc/self/fd").listFiles())
    {
      assertFalse(lOpen.getCanonicalPath().startsWith(C_AppDriver.WadsFolder().getCanonicalPath()));
    }
    m_App.ClickMainMenu("PgUp");
    // On the MAPxx page neither page button moves away from state 8.
    assertEquals(8, m_App.MenuState());
    m_App.ClickMainMenu("PgDn");
    assertEquals(8, m_App.MenuState());
  }

  @Test
  public void APickedMapShowsItsNameAndAutomapAndCancelReturnsToItsPage()
  {
    m_App.ClickMainMenu("PgDn");
    // The map is picked from page 4, the E2 page.
    m_App.PickMap("E2M1");
    C_View lName = m_App.MainMenuWindow(11).GetMainWindow().GetViewNamed("ready");
    // Four characters, the length of "E2M1".
    assertEquals(4, (int) (Integer) C_AppDriver.Get(lName, "m_TextLength"));
    assertEquals(true, C_AppDriver.Get(m_App.MainMenu(), "m_AutomapVisible"));
    assertTrue(m_App.m_Activity.GetData().m_AutomapTextureHandle > 0);
    // The sky of episode 2, SKY2, is the last texture queued
    assertTrue((Integer) C_AppDriver.Get(m_App.State("m_WadViewState"), "m_SpecialSkyTexHandle") > 0);
    // After that sky is queued, the graphics object's m_QueueWidth is expected to be 32.
    assertEquals(32, (int) (Integer) C_AppDriver.Get(m_App.m_Activity.GetGraphics(), "m_QueueWidth"));

    m_App.ClickMainMenu("cancel");
    // Cancel goes back to state 4, the page the map was picked from, not to the first page.
    assertEquals(4, m_App.MenuState());
  }

  @Test
  public void PreviewShowsTheMapsLinesUntilAClick()
  {
    m_App.PickMap("E1M1");
    m_App.ClickMainMenu("preview");
    assertEquals("PREVIEW", m_App.State("m_GameState").toString());
    // Four one-sided walls, each drawn with four lines
    assertEquals(16, m_App.m_Activity.GetData().m_PreviewLineBuffer.GetNumLines());
    // A tap anywhere ends the preview, returning to the picked map's screen, state 11.
    m_App.Tap();
    assertEquals("MAIN_MENU", m_App.State("m_GameState").toString());
    assertEquals(11, m_App.MenuState());
  }
}
