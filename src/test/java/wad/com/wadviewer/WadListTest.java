/*
 * Checks the main menu's WAD slots and the file picker, then that options and the WAD list outlive
 * a relaunch. Each test launches its own app through C_AppDriver with WAD files built by
 * WadRulesTest.DoomWad, and Stop closes it after the test. Private menu fields are read by name
 * through C_AppDriver.Get, and views are reached either by name with ClickMainMenu or, for the
 * options menu, by aiming at a point computed in ClickOptions.
 */
package wad.com.wadviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wad.com.wadviewer.menu.C_VidWindow;
import wad.com.wadviewer.menu.C_View;

// Jobs 4 (WAD list) and 14 (settings kept)
@RunWith(RobolectricTestRunner.class)
public class WadListTest
{
  /**
   * Read and write storage are denied and granted together, and the same array goes into the
   * permission result.
   */
  private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
                                               Manifest.permission.WRITE_EXTERNAL_STORAGE};
  private static final C_Vector ORIGIN = new C_Vector(0.0f, 0.0f, 0.0f);

  private C_AppDriver m_App;

  @After
  public void Stop()
  {
    m_App.Close();
  }

  private String[] WadList()
  {
    return (String[]) C_AppDriver.Get(m_App.MainMenu(), "m_WadList");
  }

  /** The length of the text that the named view of the current main menu shows. */
  private int TextLength(String pName)
  {
    // MainMenuWindow takes the menu state as its index, so the view is looked up in whichever main
    // menu is shown now.
    C_View lView = m_App.MainMenuWindow(m_App.MenuState()).GetMainWindow().GetViewNamed(pName);
    return (Integer) C_AppDriver.Get(lView, "m_TextLength");
  }

  @Test
  public void FilesAreAddedIwadFirstRefusedOrRemoved() throws Exception
  {
    File lJunk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "junk.wad");
    Files.write(lJunk.toPath(), "JUNK and more".getBytes());
    // Six files in all; the junk file starts with "JUNK" instead of a WAD header, so it can be
    // listed in the picker but is refused when picked.
    m_App = C_AppDriver.Launch(WadRulesTest.DoomWad("doom.wad", true, "E1M1"),
                               WadRulesTest.DoomWad("extra.PWD", false, "E1M2"),
                               WadRulesTest.DoomWad("p1.wad", false), WadRulesTest.DoomWad("p22.wad", false),
                               WadRulesTest.DoomWad("p333.wad", false), lJunk);
    m_App.ClickMainMenu("continue");

    // Without the storage permission, add asks for it; granting it in the dialog, which pauses
    // the app, opens the file menu
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
    // With the permission denied, the click only files request 420 and the menu state stays at 1.
    m_App.ClickMainMenu("loadwad0");
    assertEquals(1, m_App.MenuState());
    assertEquals(420, shadowOf(m_App.m_Activity).getLastRequestedPermission().requestCode);
    // The pause before the grant and the resume after it stand in for the system dialog covering
    // the activity.
    m_App.m_Controller.pause();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    m_App.m_Activity.onRequestPermissionsResult(420, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED,
                                                                             PackageManager.PERMISSION_GRANTED});
    m_App.m_Controller.resume();
    assertEquals(2, m_App.MenuState());

    // Six files: five on the first page, one on the second
    String[] lFiles = (String[]) C_AppDriver.Get(m_App.MainMenu(), "m_FileList");
    assertEquals(6, lFiles.length);
    // The first page shows five entries, file0 to file4, so file4 holds the fifth name.
    assertEquals(lFiles[4].length(), TextLength("file4"));
    m_App.ClickMainMenu("pagedown");
    // The second page starts at offset 5, so its file0 shows the sixth name and file1 is empty.
    assertEquals(5, (int) (Integer) C_AppDriver.Get(m_App.MainMenu(), "m_FileOffset"));
    assertEquals(lFiles[5].length(), TextLength("file0"));
    assertEquals(0, TextLength("file1"));
    m_App.ClickMainMenu("pagedown");
    // A further pagedown keeps the offset at 5, as there is no third page.
    assertEquals(5, (int) (Integer) C_AppDriver.Get(m_App.MainMenu(), "m_FileOffset"));
    m_App.ClickMainMenu("pageup");
    assertEquals(lFiles[0].length(), TextLength("file0"));

    // A PWAD, then the IWAD, which goes first; a file with neither header is refused
    m_App.PickFile("p1.wad");
    m_App.ClickMainMenu("loadwad1");
    m_App.PickFile("doom.wad");
    m_App.ClickMainMenu("loadwad2");
    m_App.PickFile("extra.PWD");
    m_App.ClickMainMenu("loadwad3");
    m_App.PickFile("junk.wad");
    assertEquals(1, m_App.MenuState());
    // Each pick returns to menu state 1; doom.wad, added second, is listed first because it is the
    // IWAD, and the refused junk file leaves slot 3 empty.
    assertArrayEquals(new String[] {"doom.wad", "p1.wad", "extra.PWD", null}, java.util.Arrays.copyOf(WadList(), 4));
    // Filled slots show Remove and the first empty one shows Add.
    assertEquals("Remove".length(), TextLength("loadwad2"));
    assertEquals("Add".length(), TextLength("loadwad3"));

    // Remove closes the gap
    m_App.ClickMainMenu("loadwad1");
    // Removing slot 1 drops p1.wad and moves extra.PWD up from slot 2, leaving no gap.
    assertArrayEquals(new String[] {"doom.wad", "extra.PWD", null}, java.util.Arrays.copyOf(WadList(), 3));
    assertEquals("extra.PWD".length(), TextLength("wad1"));
    assertEquals("-".length(), TextLength("wad2"));

    // With every file listed or gone, the file menu says so
    for (String lName : new String[] {"p1.wad", "p22.wad", "p333.wad", "junk.wad"})
    {
      // doom.wad and extra.PWD stay in the folder but are already listed, so nothing is left to
      // offer.
      Files.delete(new File(C_AppDriver.WadsFolder(), lName).toPath());
    }
    m_App.ClickMainMenu("loadwad2");
    assertEquals(0, TextLength("file0"));
    assertEquals("No .WAD files found.".length(), TextLength("nofiles"));
  }

  /** Aims at the named view of the shown options menu, which is turned about the vertical by its yaw, and taps. */
  private void ClickOptions(String pName)
  {
    Object lPause = m_App.State("m_PauseMenuState");
    // m_MenuState indexes m_MainMenus, giving the options window that is shown.
    C_VidWindow lWindow = ((C_VidWindow[]) C_AppDriver.Get(lPause, "m_MainMenus"))[(Integer) C_AppDriver.Get(lPause, "m_MenuState")];
    C_View lView = lWindow.GetMainWindow().GetViewNamed(pName);
    // The view's centre, with y negated, is turned by the window's rotation and moved by its
    // position.
    C_Vector lPoint = new C_Vector(lView.GetPos().x + lView.GetSize().x / 2.0f,
                                   -(lView.GetPos().y + lView.GetSize().y / 2.0f), 0.0f);
    lWindow.GetRotation().RotateVec(lPoint);
    lPoint = lPoint.Plus(lWindow.GetPos());
    double lYaw = (Float) C_AppDriver.Get(lPause, "m_PauseMenuRotation");
    // Rotates the point about the vertical by the yaw: x' = x cos + z sin and z' = z cos − x sin;
    // at a yaw of π/2 the point (1, 0, 0) becomes (0, 0, −1).
    m_App.AimAtPoint(ORIGIN, new C_Vector((float) (lPoint.x * Math.cos(lYaw) + lPoint.z * Math.sin(lYaw)), lPoint.y,
                                          (float) (lPoint.z * Math.cos(lYaw) - lPoint.x * Math.sin(lYaw))));
    m_App.Tap();
  }

  @Test
  public void ANewLaunchStartsWithTheSavedWadListAndOptions() throws Exception
  {
    m_App = C_AppDriver.Launch(WadRulesTest.DoomWad("doom.wad", true, "E1M1"),
                               WadRulesTest.DoomWad("extra.wad", false, "E1M2"));
    // The value before the toggle; the relaunch must show its opposite.
    boolean lSpawnPoints = m_App.m_Activity.GetOptions().m_ShowSpawnPoints;
    Object lFeet = C_AppDriver.Get(m_App.MainMenu(), "m_PauseMenu");
    m_App.Click(((C_VidWindow[]) C_AppDriver.Get(lFeet, "m_PauseMenus"))[0], "options", ORIGIN);
    ClickOptions("graphics");
    ClickOptions("spawnpointsbutton");
    ClickOptions("back");
    ClickOptions("backtomain");
    assertEquals("MAIN_MENU", m_App.State("m_GameState").toString());
    // extra.wad is added first, yet the list saved and read back has doom.wad first.
    m_App.AddWads("extra.wad", "doom.wad");
    m_App.LoadWads();
    m_App.Close();

    // The relaunch copies no files, so the WAD list and options come only from what the first run
    // saved.
    m_App = C_AppDriver.Launch();
    assertEquals(!lSpawnPoints, m_App.m_Activity.GetOptions().m_ShowSpawnPoints);
    assertArrayEquals(new String[] {"doom.wad", "extra.wad", null}, java.util.Arrays.copyOf(WadList(), 3));
    m_App.ClickMainMenu("continue");
    assertEquals("extra.wad".length(), TextLength("wad1"));

    // A listed file that is gone since is left out of the load, which still ends at the map menu
    Files.delete(new File(C_AppDriver.WadsFolder(), "extra.wad").toPath());
    m_App.LoadWads();
    assertEquals(3, m_App.MenuState());
    assertEquals(null, m_App.m_Activity.GetData().m_Wads[1]);
  }
}
