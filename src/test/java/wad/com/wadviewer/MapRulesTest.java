package wad.com.wadviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wad.com.wadviewer.state.C_WadViewState;

// Rules of jobs 9 and 10 on the row of rooms of C_WadBuilder: the sector at a point, collision
// against one-sided and too-low lines, door and lift states, teleport lines and the teleport
// destination check
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest
{
  private C_WadViewState m_View;
  private C_Map m_Map;
  private C_Vector m_Player;

  @Before
  public void Start() throws Exception
  {
    // Graphics whose queued textures count as uploaded at once, so the loaders run on this thread
    C_Graphics lGraphics = new C_Graphics()
    {
      @Override
      public boolean QueuedTextureLoad()
      {
        return false;
      }

      @Override
      public int GetMaxTextures()
      {
        return 8;
      }
    };
    File lFile = C_WadBuilder.DoomIwad(new File(RuntimeEnvironment.getApplication().getCacheDir(), "row.wad"));
    C_WadFile[] lWads = new C_WadFile[S_Data.MAX_FILES];
    lWads[0] = new C_WadFile();
    assertTrue(lWads[0].LoadFile(lFile.getPath()));
    C_TextureManager lTextures = new C_TextureManager();
    lTextures.LoadWads(lWads, RuntimeEnvironment.getApplication().getResources(), lGraphics, true, true);
    m_View = new C_WadViewState(Robolectric.buildActivity(WadViewerActivity.class).get());
    assertTrue(m_View.LoadMap("E1M1", lWads[0], lTextures, lGraphics, RuntimeEnvironment.getApplication()));
    m_Map = (C_Map) C_AppDriver.Get(m_View, "m_Map");
    m_Player = (C_Vector) C_AppDriver.Get(m_View, "m_PlayerPos");
  }

  private Object Call(String pMethod, Object... pArgs) throws Exception
  {
    for (Method lMethod : C_WadViewState.class.getDeclaredMethods())
    {
      if (lMethod.getName().equals(pMethod))
      {
        lMethod.setAccessible(true);
        return lMethod.invoke(m_View, pArgs);
      }
    }
    throw new AssertionError("no method " + pMethod);
  }

  private static C_Vector2 World(float pX, float pY)
  {
    return new C_Vector2(pX * 0.03f, pY * -0.03f);
  }

  /** Stands the player on the floor of room pRoom at map point (x, y), walking along (dx, dy). */
  private void Collide(int pRoom, float pX, float pY, float pDX, float pDY) throws Exception
  {
    m_Player.Set(World(pX, pY), m_Map.GetSector(pRoom).m_CurrentFloorHeight);
    C_AppDriver.Set(m_View, "m_FloorSectorUnderPlayer", pRoom);
    Call("UpdatePlayerCollision", new C_Vector2(pDX, pDY));
  }

  private void AssertAt(float pX, float pY, int pRoom)
  {
    assertEquals(pX, m_Player.x / 0.03f, 0.01f);
    assertEquals(pY, m_Player.y / -0.03f, 0.01f);
    assertEquals(pRoom, C_AppDriver.Get(m_View, "m_FloorSectorUnderPlayer"));
  }

  @Test
  public void SectorAtAPointIsTheRoomHoldingIt()
  {
    float[][] lPoints = {{-64, 128}, {-127, 1}, {1, 255}, {255, 1}, {288, 128}, {336, 200}, {353, 10}, {575, 255}};
    int[] lRooms = {0, 0, 1, 1, 2, 3, 4, 5};
    for (int i = 0; i < lPoints.length; i++)
    {
      assertEquals(lRooms[i], m_Map.GetSectorIndexAt(World(lPoints[i][0], lPoints[i][1])));
    }
  }

  @Test
  public void OneSidedWallsPushThePlayerOutToItsRadius() throws Exception
  {
    Collide(1, 128, 250, 0, 1);
    AssertAt(128, 240, 1);
    Collide(0, -120, 100, -1, 0);
    AssertAt(-112, 100, 0);
    Collide(1, 128, 8, 0, -1);
    AssertAt(128, 16, 1);
  }

  @Test
  public void TwoSidedLinesBlockOnlyWhenTheOpeningIsTooLow() throws Exception
  {
    // A step up of 16 is passed and its floor taken; the closed door is an opening of 0
    Collide(1, 250, 128, 1, 0);
    AssertAt(250, 128, 2);
    Collide(2, 310, 128, 1, 0);
    AssertAt(304, 128, 2);
    // Open, the door's ceiling is 4 below the lowest ceiling next to it
    C_Map.S_Sector lDoor = m_Map.GetSector(3);
    lDoor.m_CurrentCeilingHeight = lDoor.m_UpperDoorHeight;
    Collide(2, 310, 128, 1, 0);
    AssertAt(310, 128, 2);
    // A door closing on the player opens again
    lDoor.m_CurrentCeilingHeight = 1.0f;
    lDoor.m_DoorState = C_Map.DoorState.CLOSING;
    Collide(2, 310, 128, 1, 0);
    assertEquals(C_Map.DoorState.OPENING, lDoor.m_DoorState);
  }

  @Test
  public void DoorsOpenThenCloseAndLiftsLowerThenRise()
  {
    C_Map.S_Sector lDoor = m_Map.GetSector(3);
    C_Map.S_Sector lLift = m_Map.GetSector(5);
    m_Map.OpenDoor(3);
    m_Map.LowerLift(5);
    List<String> lDoorStates = new ArrayList<>(Arrays.asList("OPENING"));
    List<String> lLiftStates = new ArrayList<>(Arrays.asList("LOWERING"));
    float lDoorTop = 0.0f;
    float lLiftBottom = Float.MAX_VALUE;
    for (int i = 0; i < 150; i++)
    {
      m_Map.UpdateDoors(0.1f);
      if (!lDoor.m_DoorState.toString().equals(lDoorStates.get(lDoorStates.size() - 1)))
      {
        lDoorStates.add(lDoor.m_DoorState.toString());
      }
      if (!lLift.m_LiftState.toString().equals(lLiftStates.get(lLiftStates.size() - 1)))
      {
        lLiftStates.add(lLift.m_LiftState.toString());
      }
      lDoorTop = Math.max(lDoorTop, lDoor.m_CurrentCeilingHeight);
      lLiftBottom = Math.min(lLiftBottom, lLift.m_CurrentFloorHeight);
      if (i == 65 || i == 95)
      {
        // Up after 1.5 s and open for 8; down after 0.7 s and lowered for 6
        assertEquals(C_Map.DoorState.OPEN, lDoor.m_DoorState);
        assertEquals((i == 65) ? C_Map.LiftState.LOWERED : C_Map.LiftState.REST, lLift.m_LiftState);
      }
    }
    assertEquals(Arrays.asList("OPENING", "OPENING_LASTFRAME", "OPEN", "CLOSING", "CLOSING_LASTFRAME", "CLOSED"),
                 lDoorStates);
    assertEquals(Arrays.asList("LOWERING", "LOWERING_LASTFRAME", "LOWERED", "RISING", "RISING_LASTFRAME", "REST"),
                 lLiftStates);
    assertEquals(124 * 0.036f, lDoorTop, 0.001f);
    assertEquals(24 * 0.036f, lDoor.m_CurrentCeilingHeight, 0.001f);
    // The lift goes down to the lowest floor next to it and back up
    assertEquals(24 * 0.036f, lLiftBottom, 0.001f);
    assertEquals(72 * 0.036f, lLift.m_CurrentFloorHeight, 0.001f);
  }

  @Test
  public void TeleportLinesMoveThePlayerWhenCrossedFromTheFront() throws Exception
  {
    Collide(0, -10, 128, 1, 0);
    assertEquals("REST", C_AppDriver.Get(m_View, "m_TeleportState").toString());
    Collide(1, 10, 128, -1, 0);
    assertEquals("FADING_OUT", C_AppDriver.Get(m_View, "m_TeleportState").toString());
    // To the landing thing in the sector of the line's tag
    C_Vector lTarget = (C_Vector) C_AppDriver.Get(m_View, "m_TeleportPos");
    assertEquals(448.0f, lTarget.x / 0.03f, 0.01f);
    assertEquals(128.0f, lTarget.y / -0.03f, 0.01f);
  }

  @Test
  public void TeleportDestinationsKeepClearOfOneSidedWalls() throws Exception
  {
    assertTrue((Boolean) Call("LastMinuteTeleportCheck", World(128, 128)));
    assertTrue((Boolean) Call("LastMinuteTeleportCheck", World(258, 128)));
    assertFalse((Boolean) Call("LastMinuteTeleportCheck", World(128, 250)));
    assertFalse((Boolean) Call("LastMinuteTeleportCheck", World(570, 128)));
  }
}
