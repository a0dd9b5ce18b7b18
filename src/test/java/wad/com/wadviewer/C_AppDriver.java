package wad.com.wadviewer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.vr.sdk.base.GvrView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import wad.com.wadviewer.menu.C_VidWindow;
import wad.com.wadviewer.menu.C_View;

// -------------------------------------------------------------------------------------------------
/**
 * Test helper: runs the app as a user would, on the Google VR stand-in. The head is aimed through
 * the rotation-vector sensor and clicks are taps on the GvrView; the app's state is read back by
 * reflection.
 */
// -------------------------------------------------------------------------------------------------
public class C_AppDriver
{
  public static final C_Vector MENU_EYE = new C_Vector(0.0f, 1.7f, 0.0f);

  public final ActivityController<WadViewerActivity> m_Controller;
  public final WadViewerActivity m_Activity;
  private final SensorManager m_SensorManager;
  private final Sensor m_RotationSensor;

  private C_AppDriver()
  {
    Context lContext = RuntimeEnvironment.getApplication();
    m_SensorManager = (SensorManager) lContext.getSystemService(Context.SENSOR_SERVICE);
    m_RotationSensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    shadowOf(m_SensorManager).addSensor(m_RotationSensor);

    String[] lPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
                             Manifest.permission.WRITE_EXTERNAL_STORAGE};
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(lPermissions);
    m_Controller = Robolectric.buildActivity(WadViewerActivity.class).create();
    m_Activity = m_Controller.get();
  }

  /** Starts the app with the given files copied into its wads folder, and waits for frames. */
  public static C_AppDriver Launch(File... pWads) throws Exception
  {
    File lFolder = WadsFolder();
    lFolder.mkdirs();
    for (File lWad : pWads)
    {
      Files.copy(lWad.toPath(), new File(lFolder, lWad.getName()).toPath(),
                 StandardCopyOption.REPLACE_EXISTING);
    }
    C_AppDriver lDriver = new C_AppDriver();
    lDriver.m_Controller.start().resume().visible();
    lDriver.Frames(3);
    return lDriver;
  }

  public static File WadsFolder()
  {
    return new File(Environment.getExternalStorageDirectory(), "wads");
  }

  public void Close()
  {
    m_Controller.pause().stop().destroy();
  }

  // -----------------------------------------------------------------------------------------------
  // Time
  // -----------------------------------------------------------------------------------------------

  private int FrameCount()
  {
    return (Integer) Get(m_Activity, "DebugCount");
  }

  /** Lets the render thread draw pCount more frames. */
  public void Frames(int pCount)
  {
    final int lTarget = FrameCount() + pCount;
    WaitFor(() -> FrameCount() >= lTarget, 60);
  }

  /** Runs frames until the condition holds, failing after pSeconds. */
  public void WaitFor(BooleanSupplier pCondition, int pSeconds)
  {
    long lEnd = System.currentTimeMillis() + 1000L * pSeconds;
    while (!pCondition.getAsBoolean())
    {
      assertTrue("timed out", System.currentTimeMillis() < lEnd);
      shadowOf(Looper.getMainLooper()).idle();
      SystemClock.sleep(5);
    }
  }

  // -----------------------------------------------------------------------------------------------
  // Head and screen
  // -----------------------------------------------------------------------------------------------

  /** Turns the head by yaw about the vertical axis, then pitch up, in degrees. */
  public void Aim(double pYaw, double pPitch)
  {
    double lY = Math.toRadians(pYaw) / 2.0;
    double lP = Math.toRadians(pPitch) / 2.0;
    // Quaternion of the yaw (about y) times the pitch (about x)
    float[] lValues = {(float) (Math.cos(lY) * Math.sin(lP)),
                       (float) (Math.sin(lY) * Math.cos(lP)),
                       (float) (-Math.sin(lY) * Math.sin(lP)),
                       (float) (Math.cos(lY) * Math.cos(lP))};
    SensorEvent lEvent = SensorEventBuilder.newBuilder()
                                           .setSensor(m_RotationSensor)
                                           .setValues(lValues)
                                           .setTimestamp(System.nanoTime())
                                           .build();
    ((ShadowSensorManager) shadowOf(m_SensorManager)).sendSensorEventToListeners(lEvent);
    Frames(2);
  }

  /** Aims the head from pEye (GL axes, y up) at a point in GL axes. */
  public void AimAtPoint(C_Vector pEye, C_Vector pPoint)
  {
    C_Vector lDir = pPoint.Minus(pEye).Normalized();
    Aim(Math.toDegrees(Math.atan2(-lDir.x, -lDir.z)), Math.toDegrees(Math.asin(lDir.y)));
  }

  /** Aims the head from pEye at the middle of the named view of a menu window. */
  public void AimAt(C_VidWindow pWindow, String pName, C_Vector pEye)
  {
    C_View lView = pWindow.GetMainWindow().GetViewNamed(pName);
    assertTrue("no view " + pName, lView != null);
    C_Vector lPoint = new C_Vector(lView.GetPos().x + lView.GetSize().x / 2.0f,
                                   -(lView.GetPos().y + lView.GetSize().y / 2.0f),
                                   0.0f);
    pWindow.GetRotation().RotateVec(lPoint);
    AimAtPoint(pEye, lPoint.Plus(pWindow.GetPos()));
  }

  private void Touch(int pAction)
  {
    GvrView lView = m_Activity.findViewById(R.id.gvr_view);
    long lNow = SystemClock.uptimeMillis();
    MotionEvent lEvent = MotionEvent.obtain(lNow, lNow, pAction, 100.0f, 100.0f, 0);
    lView.dispatchTouchEvent(lEvent);
    lEvent.recycle();
  }

  /** A tap: a click at the next frame. */
  public void Tap()
  {
    Touch(MotionEvent.ACTION_DOWN);
    Frames(2);
    Touch(MotionEvent.ACTION_UP);
    Frames(3);
  }

  /** Holds the screen for pSeconds. */
  public void Hold(double pSeconds)
  {
    Touch(MotionEvent.ACTION_DOWN);
    long lEnd = System.currentTimeMillis() + (long) (pSeconds * 1000);
    WaitFor(() -> System.currentTimeMillis() >= lEnd, (int) pSeconds + 30);
    Touch(MotionEvent.ACTION_UP);
    Frames(3);
  }

  /**
   * Aims from the origin at pPoint of a menu that is turned by pYaw radians about the vertical, as
   * the menus that follow the gaze are.
   */
  public void AimTurned(C_Vector pPoint, double pYaw)
  {
    AimAtPoint(new C_Vector(0.0f, 0.0f, 0.0f),
               new C_Vector((float) (pPoint.x * Math.cos(pYaw) + pPoint.z * Math.sin(pYaw)), pPoint.y,
                            (float) (pPoint.z * Math.cos(pYaw) - pPoint.x * Math.sin(pYaw))));
  }

  /** Aims from the origin at the named view of a window turned by pYaw, and taps. */
  public void ClickTurned(C_VidWindow pWindow, String pName, double pYaw)
  {
    C_View lView = pWindow.GetMainWindow().GetViewNamed(pName);
    assertTrue("no view " + pName, lView != null);
    C_Vector lPoint = new C_Vector(lView.GetPos().x + lView.GetSize().x / 2.0f,
                                   -(lView.GetPos().y + lView.GetSize().y / 2.0f), 0.0f);
    pWindow.GetRotation().RotateVec(lPoint);
    AimTurned(lPoint.Plus(pWindow.GetPos()), pYaw);
    Tap();
  }

  /** Aims at the named view of a menu window and taps. */
  public void Click(C_VidWindow pWindow, String pName, C_Vector pEye)
  {
    AimAt(pWindow, pName, pEye);
    Tap();
  }

  // -----------------------------------------------------------------------------------------------
  // The main menu
  // -----------------------------------------------------------------------------------------------

  public Object MainMenu()
  {
    return State("m_MainMenuState");
  }

  public int MenuState()
  {
    return (Integer) Get(MainMenu(), "m_MenuState");
  }

  public C_VidWindow MainMenuWindow(int pState)
  {
    return ((C_VidWindow[]) Get(MainMenu(), "m_MainMenus"))[pState];
  }

  /** Aims at the named view of the current main menu window and taps. */
  public void ClickMainMenu(String pName)
  {
    Click(MainMenuWindow(MenuState()), pName, MENU_EYE);
  }

  /** From the title screen: adds each file of the wads folder to the WAD list, in this order. */
  public void AddWads(String... pFileNames)
  {
    ClickMainMenu("continue");
    for (int i = 0; i < pFileNames.length; i++)
    {
      ClickMainMenu("loadwad" + i);
      PickFile(pFileNames[i]);
    }
  }

  /** In the file menu: pages down to the named file and picks it. */
  public void PickFile(String pFileName)
  {
    String[] lFiles = (String[]) Get(MainMenu(), "m_FileList");
    int lIndex = java.util.Arrays.asList(lFiles).indexOf(pFileName);
    assertTrue(pFileName + " is not listed", lIndex >= 0);
    while (lIndex >= (Integer) Get(MainMenu(), "m_FileOffset") + 5)
    {
      ClickMainMenu("pagedown");
    }
    ClickMainMenu("file" + (lIndex - (Integer) Get(MainMenu(), "m_FileOffset")));
  }

  /** From the WAD list: loads the WADs and waits for the map menu. */
  public void LoadWads()
  {
    ClickMainMenu("continue");
    WaitFor(() -> MenuState() >= 3 && MenuState() <= 10, 300);
  }

  /** From a map menu: picks the map and waits for the ready screen. */
  public void PickMap(String pMap)
  {
    ClickMainMenu(pMap);
    WaitFor(() -> MenuState() == 11, 120);
  }

  /** From the ready screen: continue, through the tutorial warning if it shows; waits for the map. */
  public void EnterMap()
  {
    ClickMainMenu("continue");
    if (MenuState() == 16)
    {
      ClickMainMenu("continue");
    }
    WaitFor(() -> "WAD_VIEW".equals(State("m_GameState").toString()), 60);
  }

  // -----------------------------------------------------------------------------------------------
  // The app's state
  // -----------------------------------------------------------------------------------------------

  public Object State(String pName)
  {
    return Get(m_Activity, pName);
  }

  public static Object Get(Object pObject, String pField)
  {
    try
    {
      return FindField(pObject.getClass(), pField).get(pObject);
    }
    catch (IllegalAccessException e)
    {
      throw new AssertionError(e);
    }
  }

  public static void Set(Object pObject, String pField, Object pValue)
  {
    try
    {
      FindField(pObject.getClass(), pField).set(pObject, pValue);
    }
    catch (IllegalAccessException e)
    {
      throw new AssertionError(e);
    }
  }

  private static Field FindField(Class<?> pClass, String pField)
  {
    for (Class<?> c = pClass; c != null; c = c.getSuperclass())
    {
      try
      {
        Field lField = c.getDeclaredField(pField);
        lField.setAccessible(true);
        return lField;
      }
      catch (NoSuchFieldException e)
      {
        // look in the superclass
      }
    }
    throw new AssertionError("no field " + pField + " in " + pClass);
  }
}
