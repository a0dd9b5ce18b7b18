/*
 * Runs the app end to end through C_AppDriver with a generated Heretic IWAD in its wads folder.
 * The test adds and loads the WAD through the menus, then checks the Heretic flag, the uploaded
 * pod sprite and the 512-wide title texture. Finally it picks E1M1 and checks the sky.
 */
package wad.com.wadviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Job 16 (Heretic WADs)
@RunWith(RobolectricTestRunner.class)
public class HereticTest
{
  private C_AppDriver m_App;

  @After
  public void Stop()
  {
    // This pauses, stops and destroys the activity after each test.
    m_App.Close();
  }

  @Test
  public void HereticIwadLoadsItsSpritesTitleAndSky() throws Exception
  {
    File lWad = new File(RuntimeEnvironment.getApplication().getCacheDir(), "heretic.wad");
    m_App = C_AppDriver.Launch(C_WadBuilder.HereticIwad(lWad));
    m_App.AddWads("heretic.wad");
    m_App.LoadWads();
    // State 3 is the lowest state that LoadWads waits for, so the map menu has been reached.
    assertEquals(3, m_App.MenuState());

    C_TextureManager lTextures = m_App.m_Activity.GetTextureManager();
    assertTrue(lTextures.m_HereticWad);
    C_TextureManager.S_DoomGfx lPod = lTextures.m_Sprites[lTextures.m_ThingInfos[2035].m_AngleInfos[0].m_SpriteIndex];
    assertEquals("PPODA0", lPod.m_NameString);
    // A positive handle shows the sprite was given a texture.
    assertTrue(lPod.m_TextureHandle > 0);
    assertEquals(true, C_AppDriver.Get(m_App.MainMenu(), "m_TitlepicVisible"));
    assertEquals(512, (int) (Integer) C_AppDriver.Get(m_App.m_Activity.GetGraphics(), "m_QueueWidth"));

    // The sky is the last texture the map loader uploads: SKY1, 16 wide
    m_App.PickMap("E1M1");
    assertTrue((Integer) C_AppDriver.Get(m_App.State("m_WadViewState"), "m_SpecialSkyTexHandle") > 0);
    assertEquals(16, (int) (Integer) C_AppDriver.Get(m_App.m_Activity.GetGraphics(), "m_QueueWidth"));
  }
}
