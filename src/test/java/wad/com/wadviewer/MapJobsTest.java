package wad.com.wadviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import wad.com.wadviewer.menu.C_VidWindow;

// Jobs 8 (enter the map), 9 (move), 10 (doors, lifts, teleporters) and 11 (in-map menu and
// automap), in the row of rooms of C_WadBuilder
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest
{
  private C_AppDriver m_App;
  private Object m_View;
  private C_Map m_Map;

  @Before
  public void Start() throws Exception
  {
    File lWad = C_WadBuilder.DoomIwad(new File(RuntimeEnvironment.getApplication().getCacheDir(), "row.wad"));
    m_App = C_AppDriver.Launch(lWad);
    m_App.AddWads("row.wad");
    m_App.LoadWads();
    m_App.PickMap("E1M1");
    m_View = m_App.State("m_WadViewState");
  }

  @After
  public void Stop()
  {
    m_App.Close();
  }

  private C_Vector Player()
  {
    return (C_Vector) C_AppDriver.Get(m_View, "m_PlayerPos");
  }

  private String State(String pField)
  {
    return C_AppDriver.Get(m_View, pField).toString();
  }

  /** Whether the player stands at map point (x, y), within pError, on the floor of room pRoom. */
  private void AssertAt(float pX, float pY, float pError, int pRoom)
  {
    C_Vector lPlayer = Player();
    assertEquals(pX, lPlayer.x / 0.03f, pError);
    assertEquals(pY, lPlayer.y / -0.03f, pError);
    assertEquals(pRoom, C_AppDriver.Get(m_View, "m_FloorSectorUnderPlayer"));
    assertEquals(C_WadBuilder.ROW_SECTORS[pRoom][0] * 0.036f, lPlayer.z, 0.001f);
  }

  /** Aims from the player's eyes at map point (x, y) at height pHeight. */
  private void AimAtMap(float pX, float pY, float pHeight)
  {
    C_Vector lPlayer = Player();
    m_App.AimAtPoint(new C_Vector(lPlayer.x, lPlayer.z + 1.7f, lPlayer.y),
                     new C_Vector(pX * 0.03f, pHeight * 0.036f, pY * -0.03f));
  }

  private double FeetYaw()
  {
    return (Float) C_AppDriver.Get(C_AppDriver.Get(m_View, "m_PauseMenu"), "m_PauseMenuRotation");
  }

  /** Clicks the feet menu's window pIndex: automap, options, exit. */
  private void Feet(int pIndex, String pName)
  {
    Object lFeet = C_AppDriver.Get(m_View, "m_PauseMenu");
    m_App.ClickTurned(((C_VidWindow[]) C_AppDriver.Get(lFeet, "m_PauseMenus"))[pIndex], pName, FeetYaw());
  }

  /** Clicks the named button of the shown options menu. */
  private void Pause(String pName)
  {
    Object lPause = m_App.State("m_PauseMenuState");
    C_VidWindow[] lMenus = (C_VidWindow[]) C_AppDriver.Get(lPause, "m_MainMenus");
    m_App.ClickTurned(lMenus[(Integer) C_AppDriver.Get(lPause, "m_MenuState")], pName,
                      (Float) C_AppDriver.Get(lPause, "m_PauseMenuRotation"));
  }

  /** Clicks the named buttons of the options menu opened from the map, the last going back to it. */
  private void Options(String... pNames)
  {
    Feet(1, "options");
    for (String lName : pNames)
    {
      Pause(lName);
    }
    assertEquals("WAD_VIEW", m_App.State("m_GameState").toString());
  }

  @Test
  public void ContinueGoesThroughTheWarningIntoTheMapAtThePlayerStart()
  {
    m_App.ClickMainMenu("continue");
    assertEquals(16, m_App.MenuState());
    m_App.ClickMainMenu("continue");
    m_App.WaitFor(() -> "WAD_VIEW".equals(m_App.State("m_GameState").toString()), 60);
    assertFalse(m_App.m_Activity.getSharedPreferences("Options", 0).getBoolean("showwarning", true));

    m_Map = (C_Map) C_AppDriver.Get(m_View, "m_Map");
    assertEquals(6, m_Map.GetNumSubsectors());
    assertEquals(5, m_Map.GetNumNodes());
    assertTrue(m_Map.GetNumTris() > 0);
    assertArrayEquals(new int[]{3}, (int[]) C_AppDriver.Get(m_Map, "m_DoorSectors"));
    assertArrayEquals(new int[]{5}, (int[]) C_AppDriver.Get(m_Map, "m_LiftSectors"));
    Object lBuffers = C_AppDriver.Get(m_View, "m_RenderBufferManager");
    assertTrue(((int[]) C_AppDriver.Get(lBuffers, "m_TextureTable")).length > 0);
    AssertAt(128, 128, 0.0f, 1);
    // The player 1 start is placed as a sprite; the teleport landing has none
    assertEquals(1, m_Map.GetSubsector(1).GetNumSprites());
    assertEquals(1, m_Map.GetSubsector(1).GetSprite(0).GetType());
    assertEquals(0, m_Map.GetSubsector(4).GetNumSprites());
    // SKY1, loaded when the map was picked
    assertTrue((Integer) C_AppDriver.Get(m_View, "m_SpecialSkyTexHandle") > 0);
    m_App.Frames(30);
    for (ShadowLog.LogItem lItem : ShadowLog.getLogs())
    {
      assertTrue(lItem.tag + ": " + lItem.msg, lItem.type < Log.ERROR);
    }

    // With the warning seen, continue goes straight into the map
    Feet(2, "exit");
    assertEquals(11, m_App.MenuState());
    m_App.ClickMainMenu("continue");
    m_App.WaitFor(() -> "WAD_VIEW".equals(m_App.State("m_GameState").toString()), 10);
    AssertAt(128, 128, 0.0f, 1);
  }

  @Test
  public void HoldWalksAlongTheGazeFliesTeleportsAndPassesWallsWithNoclip()
  {
    m_App.EnterMap();
    // East up the step to the closed door, then back west, falling off the step
    m_App.Aim(-90.0, 0.0);
    m_App.Hold(2.1);
    m_App.Frames(30);
    AssertAt(304, 128, 10.0f, 2);
    assertTrue(Player().x / 0.03f <= 304.01f);
    m_App.Aim(90.0, 0.0);
    m_App.Hold(1.4);
    m_App.Frames(30);
    AssertAt(200, 128, 40.0f, 1);

    Options("controls", "flybutton", "back", "back");
    m_App.Aim(0.0, 40.0);
    m_App.Hold(1.5);
    float lTop = Player().z;
    assertTrue(lTop > 1.0f);
    assertTrue(Player().y / -0.03f > 180.0f);
    m_App.Aim(0.0, -45.0);
    m_App.Hold(1.2);
    assertTrue(Player().z < lTop - 0.5f);

    Options("controls", "teleportbutton", "back", "back");
    AimAtMap(200, 100, 8);
    m_App.Tap();
    AssertAt(200, 100, 0.5f, 1);

    Options("controls", "walkbutton", "noclipbutton", "back", "back");
    m_App.Aim(0.0, 0.0);
    m_App.Hold(2.2);
    assertTrue(Player().y / -0.03f > 272.0f);
  }

  @Test
  public void DoorAndLiftOpenOnAClickAndTheTeleporterMovesThePlayer()
  {
    m_App.EnterMap();
    // West over the teleporter line to the landing, walking on there towards the door
    m_App.Aim(90.0, 0.0);
    m_App.Hold(2.0);
    m_App.WaitFor(() -> "REST".equals(State("m_TeleportState")), 5);
    AssertAt(410, 128, 45.0f, 4);

    m_Map = (C_Map) C_AppDriver.Get(m_View, "m_Map");
    final C_Map.S_Sector lDoor = m_Map.GetSector(3);
    final C_Map.S_Sector lLift = m_Map.GetSector(5);
    AimAtMap(352, 128, 90);
    m_App.Tap();
    assertEquals(C_Map.DoorState.OPENING, lDoor.m_DoorState);
    AimAtMap(512, 128, 48);
    m_App.Tap();
    assertEquals(C_Map.LiftState.LOWERING, lLift.m_LiftState);
    final Set<Object> lSeen = new HashSet<>();
    m_App.WaitFor(() ->
    {
      lSeen.add(lDoor.m_DoorState);
      lSeen.add(lLift.m_LiftState);
      return lDoor.m_DoorState == C_Map.DoorState.CLOSED && lLift.m_LiftState == C_Map.LiftState.REST;
    }, 30);
    assertTrue(lSeen.contains(C_Map.DoorState.OPEN));
    assertTrue(lSeen.contains(C_Map.LiftState.LOWERED));
    assertEquals(24 * 0.036f, lDoor.m_CurrentCeilingHeight, 0.001f);
    assertEquals(72 * 0.036f, lLift.m_CurrentFloorHeight, 0.001f);
  }

  @Test
  public void FeetMenuOpensTheAutomapToTeleportThenOptionsAndExit()
  {
    m_App.EnterMap();
    Feet(0, "automap");
    assertEquals("ON", State("m_AutomapState"));
    m_App.ClickTurned((C_VidWindow) C_AppDriver.Get(m_View, "m_MapMenu"), "teleport", FeetYaw());
    assertEquals("TELEPORT", State("m_AutomapState"));

    // Where map point (200, 200) is drawn: the 512-pixel picture spans the disc's square, 20.9
    // wide, north away from the viewer; the disc is 10 down and 10 ahead, tilted up by 45 degrees
    S_Data lData = m_App.m_Activity.GetData();
    float lScale = 20.909f * lData.m_AutomapZoomScale;
    C_Vector lPoint = new C_Vector(lScale * (200 - lData.m_AutomapZoomX), 0.0f,
                                   -lScale * (200 - lData.m_AutomapZoomY));
    new C_Quat(0.383f, 0.0f, 0.0f, 0.924f).RotateVec(lPoint);
    lPoint = lPoint.Plus(new C_Vector(0.0f, -10.0f, -10.0f));
    m_App.AimTurned(lPoint, FeetYaw());
    m_App.Tap();
    m_App.WaitFor(() -> "REST".equals(State("m_TeleportState")), 5);
    AssertAt(200, 200, 3.0f, 1);
    assertEquals("OFF", State("m_AutomapState"));

    // The you-are-here marker shows where the player landed, seen from the eyes where the map was
    // clicked
    Feet(0, "automap");
    float[] lMarker = ((C_RenderBuffer) C_AppDriver.Get(m_View, "m_YouAreHereShifted")).m_Coords;
    C_Vector lCentre = new C_Vector();
    for (int i = 0; i < lMarker.length; i += 3)
    {
      lCentre.Add(new C_Vector(lMarker[i], lMarker[i + 1], lMarker[i + 2]));
    }
    assertTrue(lCentre.Normalized().Dot(lPoint.Normalized()) > 0.9995f);

    // A click off the map closes it
    m_App.ClickTurned((C_VidWindow) C_AppDriver.Get(m_View, "m_MapMenu"), "teleport", FeetYaw());
    m_App.Aim(0.0, 30.0);
    m_App.Tap();
    assertEquals("OFF", State("m_AutomapState"));
    AssertAt(200, 200, 3.0f, 1);

    Feet(1, "options");
    assertEquals("PAUSE_MENU", m_App.State("m_GameState").toString());
    Pause("back");
    assertEquals("WAD_VIEW", m_App.State("m_GameState").toString());
    Feet(2, "exit");
    assertEquals("MAIN_MENU", m_App.State("m_GameState").toString());
    assertEquals(11, m_App.MenuState());
  }
}
