/*
 * Drives a launched app through C_AppDriver and checks the title screen: after 30 frames the game
 * is in MAIN_MENU with menu state 0; continue moves to menu state 1; vrmode turns the GvrView's
 * m_VRMode off and a tap turns it back on; and the options button of the first feet menu enters
 * PAUSE_MENU marked as coming from the main menu. Start launches a fresh app before each test and
 * Stop closes it after, so no test sees another's state.
 */
package wad.com.wadviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import wad.com.wadviewer.menu.C_VidWindow;

// Jobs 1 (start) and 3 (title screen)
@RunWith(RobolectricTestRunner.class)
public class TitleScreenTest
{
  private C_AppDriver m_App;

  @Before
  public void Start() throws Exception
  {
    m_App = C_AppDriver.Launch();
  }

  @After
  public void Stop()
  {
    m_App.Close();
  }

  @Test
  public void StartsOnTheTitleScreenAndKeepsDrawing()
  {
    m_App.Frames(30);
    assertEquals("MAIN_MENU", m_App.State("m_GameState").toString());
    assertEquals(0, m_App.MenuState());
    for (ShadowLog.LogItem lItem : ShadowLog.getLogs())
    {
      // Log.ERROR is the lowest error priority, so verbose to warning items pass, while error and
      // assert items fail with their tag and message.
      assertTrue(lItem.tag + ": " + lItem.msg, lItem.type < Log.ERROR);
    }
  }

  @Test
  public void ContinueOpensTheWadList()
  {
    m_App.ClickMainMenu("continue");
    assertEquals(1, m_App.MenuState());
  }

  @Test
  public void VrModeSwitchesBetweenStereoAndMono()
  {
    m_App.ClickMainMenu("vrmode");
    assertEquals(false, C_AppDriver.Get(m_App.m_Activity.findViewById(R.id.gvr_view), "m_VRMode"));
    m_App.Tap();
    assertEquals(true, C_AppDriver.Get(m_App.m_Activity.findViewById(R.id.gvr_view), "m_VRMode"));
  }

  @Test
  public void OptionsAtTheFeetOpenTheOptionsMenu()
  {
    Object lFeetMenu = C_AppDriver.Get(m_App.MainMenu(), "m_PauseMenu");
    C_VidWindow lOptions = ((C_VidWindow[]) C_AppDriver.Get(lFeetMenu, "m_PauseMenus"))[0];
    m_App.Click(lOptions, "options", new C_Vector(0.0f, 0.0f, 0.0f));
    assertEquals("PAUSE_MENU", m_App.State("m_GameState").toString());
    assertEquals(true, C_AppDriver.Get(m_App.State("m_PauseMenuState"), "m_FromMainMenu"));
  }
}
