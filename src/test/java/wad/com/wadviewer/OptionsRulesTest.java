/*
 * Covers two pieces of plain logic. C_PauseMenu.UpdateRotation takes a gaze vector, the menu's
 * current yaw and a limit, and returns the menu's new yaw: a yaw within the limit of the gaze
 * heading stays as it is, and one outside it is pulled to the limit, measured the short way round.
 * C_Options loads from and saves to an activity's storage, and defaults apply when nothing has
 * been saved.
 */
package wad.com.wadviewer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wad.com.wadviewer.menu.C_PauseMenu;

// Rules of jobs 12 and 14: what the options keep, and how a menu turns to follow the gaze
@RunWith(RobolectricTestRunner.class)
public class OptionsRulesTest
{
  /** Game axes (z up): the gaze at heading pHeading, 0 looking down -y. */
  private static C_Vector Gaze(double pHeading)
  {
    // Heading 0 gives (0, -1, -0.5); the constant -0.5 tilts the gaze down without changing its
    // heading.
    return new C_Vector((float) -Math.sin(pHeading), (float) -Math.cos(pHeading), -0.5f);
  }

  @Test
  public void MenuStaysWithinTheLimitOfTheGazeTurningByTheShortWay()
  {
    // Gaze 0, yaw 0.5, limit 0.9: 0.5 is inside the limit, so it is kept. In the next two cases
    // yaw ±1.0 is clamped to ±0.5.
    assertEquals(0.5f, C_PauseMenu.UpdateRotation(Gaze(0.0), 0.5f, 0.9f), 1e-5f);
    assertEquals(0.5f, C_PauseMenu.UpdateRotation(Gaze(0.0), 1.0f, 0.5f), 1e-5f);
    assertEquals(-0.5f, C_PauseMenu.UpdateRotation(Gaze(0.0), -1.0f, 0.5f), 1e-5f);
    // Gaze 2.0, yaw 0.0, limit 0.8: 2.0 apart, so the yaw is pulled to 2.0 - 0.8 = 1.2.
    assertEquals(1.2f, C_PauseMenu.UpdateRotation(Gaze(2.0), 0.0f, 0.8f), 1e-5f);
    // Across the half turn: 3.0 and -3.0 are 0.28 apart
    assertEquals(-3.0f, C_PauseMenu.UpdateRotation(Gaze(3.0), -3.0f, 0.5f), 1e-5f);
    // Yaw -2.5 is 2π - 5.5 ≈ 0.78 from gaze 3.0 the short way, beyond 0.5, so the result is 3.0 +
    // 0.5 = 3.5, past π and not wrapped back.
    assertEquals(3.5f, C_PauseMenu.UpdateRotation(Gaze(3.0), -2.5f, 0.5f), 1e-5f);
  }

  @Test
  public void SavedOptionsLoadBackAndUnsavedOnesTakeTheirDefaults()
  {
    WadViewerActivity lActivity = Robolectric.buildActivity(WadViewerActivity.class).create().get();
    C_Options lOptions = new C_Options();
    // Nothing has been saved for this fresh activity yet, so every value read here is a default.
    lOptions.LoadOptions(lActivity);
    boolean[] lDefaults = {lOptions.m_ShowTutorials, lOptions.m_ShowCardboardIntro, lOptions.m_BilinearFilter,
                           lOptions.m_MipMap, lOptions.m_ShowSpawnPoints};
    assertEquals("[true, true, false, true, true]", java.util.Arrays.toString(lDefaults));

    lOptions.m_ShowTutorials = false;
    lOptions.m_ShowCardboardIntro = false;
    lOptions.m_BilinearFilter = true;
    lOptions.m_MipMap = false;
    lOptions.m_ShowSpawnPoints = false;
    lOptions.m_ControlType = C_Options.ControlType.TELEPORT;
    lOptions.SaveOptions(lActivity);

    C_Options lLoaded = new C_Options();
    lLoaded.LoadOptions(lActivity);
    boolean[] lSaved = {lLoaded.m_ShowTutorials, lLoaded.m_ShowCardboardIntro, lLoaded.m_BilinearFilter,
                        lLoaded.m_MipMap, lLoaded.m_ShowSpawnPoints};
    assertEquals("[false, false, true, false, false]", java.util.Arrays.toString(lSaved));
    // The control type loads back as WALK, although TELEPORT was set before saving.
    assertEquals(C_Options.ControlType.WALK, lLoaded.m_ControlType);
  }
}
