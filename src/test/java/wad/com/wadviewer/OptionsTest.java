/*
 * Launches the app on a Heretic IWAD built in the cache and keeps the pause-menu state object. The
 * menu helpers read the shown page, and Click aims from the origin at a button's centre, placed
 * through the window's rotation, its position and the menu's yaw, then taps. One test flips each
 * option and checks its setting, its label text and the saved preferences, with the texture
 * manager replaced so rebuilds can be counted. The other tests cover recentering and opening
 * options and credits from inside a loaded map, then returning to it.
 */
package wad.com.wadviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.google.vr.sdk.base.GvrView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wad.com.wadviewer.menu.C_TextView;
import wad.com.wadviewer.menu.C_VidWindow;
import wad.com.wadviewer.menu.C_View;

// Jobs 12 (options menu, from the main menu and from a map) and 13 (recenter)
@RunWith(RobolectricTestRunner.class)
public class OptionsTest
{
  /**
   * All clicks aim from here, so targets are given in the same frame as the menu windows.
   */
  private static final C_Vector ORIGIN = new C_Vector(0.0f, 0.0f, 0.0f);

  private C_AppDriver m_App;
  private Object m_Pause;

  @Before
  public void Start() throws Exception
  {
    File lWad = new File(RuntimeEnvironment.getApplication().getCacheDir(), "room.wad");
    m_App = C_AppDriver.Launch(C_WadBuilder.HereticIwad(lWad));
    // This state object stays the same while its fields change, so the page index and windows are
    // read from it again on each use.
    m_Pause = m_App.State("m_PauseMenuState");
  }

  @After
  public void Stop()
  {
    m_App.Close();
  }

  private int PauseMenu()
  {
    return (Integer) C_AppDriver.Get(m_Pause, "m_MenuState");
  }

  private C_VidWindow Window()
  {
    // The page shown is the entry of m_MainMenus at index m_MenuState.
    return ((C_VidWindow[]) C_AppDriver.Get(m_Pause, "m_MainMenus"))[PauseMenu()];
  }

  /** Aims at the named view of the shown menu, which is turned about the vertical by its yaw, and taps. */
  private void Click(String pName)
  {
    C_View lView = Window().GetMainWindow().GetViewNamed(pName);
    // The view's centre, with its y negated, is taken as a point in the window's own plane at z 0.
    C_Vector lPoint = new C_Vector(lView.GetPos().x + lView.GetSize().x / 2.0f,
                                   -(lView.GetPos().y + lView.GetSize().y / 2.0f), 0.0f);
    Window().GetRotation().RotateVec(lPoint);
    // The point is turned by the window's rotation and then moved by its position, giving its
    // place before the menu's yaw.
    lPoint = lPoint.Plus(Window().GetPos());
    double lYaw = (Float) C_AppDriver.Get(m_Pause, "m_PauseMenuRotation");
    // A turn by yaw about the vertical axis: x' = x cos + z sin and z' = z cos - x sin, so yaw 0
    // leaves the point as it is.
    m_App.AimAtPoint(ORIGIN, new C_Vector((float) (lPoint.x * Math.cos(lYaw) + lPoint.z * Math.sin(lYaw)), lPoint.y,
                                          (float) (lPoint.z * Math.cos(lYaw) - lPoint.x * Math.sin(lYaw))));
    m_App.Tap();
  }

  /** Opens the options menu with the feet menu of the title screen. */
  private void OpenOptions()
  {
    Object lFeet = C_AppDriver.Get(m_App.MainMenu(), "m_PauseMenu");
    m_App.Click(((C_VidWindow[]) C_AppDriver.Get(lFeet, "m_PauseMenus"))[0], "options", ORIGIN);
    assertEquals("PAUSE_MENU", m_App.State("m_GameState").toString());
    assertEquals(1, PauseMenu());
  }

  /** Whether the named button of the shown menu prints pText. */
  private void AssertLabel(String pName, String pText)
  {
    C_TextView lView = (C_TextView) Window().GetMainWindow().GetViewNamed(pName);
    C_RenderBuffer lExpected = new C_RenderBuffer();
    // The expected label is printed with the main font into a fresh buffer; only as many texture
    // coordinates as it holds are compared, so the button's buffer may run longer.
    m_App.m_Activity.GetData().m_MainFont.PrintToBuffer(pText, 0.0f, 0.0f, 1.0f, lExpected, false);
    assertArrayEquals(pText, lExpected.m_TexCoords,
                      Arrays.copyOf(lView.GetRenderBuffer().m_TexCoords, lExpected.m_TexCoords.length), 0.0f);
    assertEquals(pText, pText.length(), (int) (Integer) C_AppDriver.Get(lView, "m_TextLength"));
  }

  @Test
  public void EachOptionChangesItsSettingAndLabelAndIsSaved()
  {
    final List<String> lRebuilds = new ArrayList<>();
    // Swapped in before any option is clicked, so every UpdateTextureSettings call is recorded as
    // "filtering mipmapping" in place of a real rebuild.
    C_AppDriver.Set(m_App.m_Activity, "m_TextureManager", new C_TextureManager()
    {
      @Override
      public void UpdateTextureSettings(boolean pFiltering, boolean pMipmapping)
      {
        lRebuilds.add(pFiltering + " " + pMipmapping);
      }
    });
    C_Options lOptions = m_App.m_Activity.GetOptions();
    GvrView lView = m_App.m_Activity.findViewById(R.id.gvr_view);
    m_App.ClickMainMenu("vrmode");
    OpenOptions();

    Click("controls");
    // Controls is page 2.
    assertEquals(2, PauseMenu());
    Click("flybutton");
    assertEquals(C_Options.ControlType.FLY, lOptions.m_ControlType);
    AssertLabel("flybutton", "[ Fly ]");
    AssertLabel("walkbutton", "Walk");
    Click("noclipbutton");
    assertTrue(m_App.m_Activity.GetData().m_CheatNoclip);
    AssertLabel("noclipbutton", "Noclip: ON");
    Click("back");

    // A texture setting switched twice is no change; one switched once rebuilds the textures
    boolean lBilinear = lOptions.m_BilinearFilter;
    boolean lMipMap = lOptions.m_MipMap;
    boolean lSpawnPoints = lOptions.m_ShowSpawnPoints;
    Click("graphics");
    Click("bilinearbutton");
    AssertLabel("bilinearbutton", "Bilinear Filter: " + (lBilinear ? "OFF" : "ON"));
    Click("bilinearbutton");
    Click("back");
    // The bilinear filter was switched twice, so leaving the page triggered no rebuild.
    assertEquals(0, lRebuilds.size());
    Click("graphics");
    Click("mipmapbutton");
    AssertLabel("mipmapbutton", "Mip Mapping: " + (lMipMap ? "OFF" : "ON"));
    // Right after the click only the label changes; m_MipMap still holds its old value.
    assertEquals(lMipMap, lOptions.m_MipMap);
    Click("spawnpointsbutton");
    assertEquals(!lSpawnPoints, lOptions.m_ShowSpawnPoints);
    Click("back");
    // The frames give the change time to apply: exactly one rebuild, with bilinear unchanged and
    // mip-mapping flipped.
    m_App.Frames(3);
    assertEquals(Arrays.asList(lBilinear + " " + !lMipMap), lRebuilds);
    assertEquals(1, PauseMenu());

    // The title screen switched the view to mono
    Click("vr");
    AssertLabel("vrmode", "VR Mode: 2D");
    Click("vrmode");
    assertEquals(true, C_AppDriver.Get(lView, "m_VRMode"));
    AssertLabel("vrmode", "VR Mode: 3D");
    boolean lIntro = lOptions.m_ShowCardboardIntro;
    Click("cardboardintrobutton");
    AssertLabel("cardboardintrobutton", "Cardboard Intro: " + (lIntro ? "OFF" : "ON"));
    Click("back");

    Click("credits");
    // Credits is page 5, and any tap returns to page 1.
    assertEquals(5, PauseMenu());
    m_App.Tap();
    assertEquals(1, PauseMenu());

    Click("backtomain");
    assertEquals("MAIN_MENU", m_App.State("m_GameState").toString());
    SharedPreferences lSaved = m_App.m_Activity.getSharedPreferences("Options", 0);
    // Each key is read with the opposite of the expected value as default, so a missing key fails
    // the check.
    assertEquals(lBilinear, lSaved.getBoolean("bilinearfilter", !lBilinear));
    assertEquals(!lMipMap, lSaved.getBoolean("mipmap", lMipMap));
    assertEquals(!lSpawnPoints, lSaved.getBoolean("showspawnpoints", lSpawnPoints));
    assertEquals(!lIntro, lSaved.getBoolean("showcardboardintro", lIntro));
  }

  @Test
  public void RecenterTurnsTheHeadingStraightAheadAndReturns()
  {
    OpenOptions();
    Click("vr");
    Click("recenter");
    assertEquals("RECENTER", m_App.State("m_GameState").toString());

    // The turning text follows the head
    m_App.Aim(60.0, 0.0);
    Object lRecenter = m_App.State("m_RecenterState");
    // The 60-degree aim shows up in radians as m_NorthRotation.
    assertEquals(Math.toRadians(60.0), (Float) C_AppDriver.Get(lRecenter, "m_NorthRotation"), 0.01);

    m_App.Tap();
    assertEquals("PAUSE_MENU", m_App.State("m_GameState").toString());
    assertEquals(1, PauseMenu());
    C_Vector lForward = (C_Vector) m_App.State("m_MoveDir");
    assertEquals(0.0f, lForward.x, 0.01f);
    // After the tap, forward is (0, -1), heading 0 in game axes.
    assertEquals(-1.0f, lForward.y, 0.01f);
  }

  @Test
  public void FromAMapCreditsAndBackReturnToTheMap()
  {
    m_App.AddWads("room.wad");
    m_App.LoadWads();
    m_App.PickMap("E1M1");
    m_App.ClickMainMenu("continue");
    // Page 16 is the warning, shown only when it has not been seen before.
    if (m_App.MenuState() == 16)
    {
      m_App.ClickMainMenu("continue");
    }
    m_App.WaitFor(() -> "WAD_VIEW".equals(m_App.State("m_GameState").toString()), 60);

    Object lFeet = C_AppDriver.Get(m_App.State("m_WadViewState"), "m_PauseMenu");
    m_App.Click(((C_VidWindow[]) C_AppDriver.Get(lFeet, "m_PauseMenus"))[1], "options", ORIGIN);
    assertEquals("PAUSE_MENU", m_App.State("m_GameState").toString());
    assertEquals(0, PauseMenu());
    Click("credits");
    assertEquals(5, PauseMenu());
    m_App.Tap();
    assertEquals(0, PauseMenu());
    // Set directly on page 0; back returns to the map and stores false under mipmap.
    m_App.m_Activity.GetOptions().m_MipMap = false;
    Click("back");
    assertEquals("WAD_VIEW", m_App.State("m_GameState").toString());
    assertEquals(false, m_App.m_Activity.getSharedPreferences("Options", 0).getBoolean("mipmap", true));
  }
}
