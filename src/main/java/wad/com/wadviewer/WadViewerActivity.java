/*
 * Runs the viewer as a GVR stereo activity that owns the graphics helper, texture manager,
 * options, shared data and five state objects (main menu, WAD view, pause menu, recenter,
 * preview), one of which m_GameState selects. Each frame, onNewFrame measures the time step, turns
 * touch events into press, click and hold flags, and updates the selected state with the head's
 * forward direction; onDrawEye then builds a model-view matrix per eye and lets the same state
 * render. State changes go through the GoTo and Return methods, which Init the target state before
 * switching m_GameState. GL resources load in onSurfaceCreated, and storage permission is checked
 * at creation so the wads folder can be made.
 */
package wad.com.wadviewer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;

import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.GvrActivity;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;
import com.google.vr.sdk.base.Viewport;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;

import wad.com.wadviewer.state.C_MainMenuState;
import wad.com.wadviewer.state.C_PauseMenuState;
import wad.com.wadviewer.state.C_PreviewState;
import wad.com.wadviewer.state.C_RecenterState;
import wad.com.wadviewer.state.C_WadViewState;

// -------------------------------------------------------------------------------------------------
/**
 * WadViewer's activity
 */
// -------------------------------------------------------------------------------------------------
public class WadViewerActivity extends GvrActivity implements GvrView.StereoRenderer
{
  // -----------------------------------------------------------------------------------------------
  // Private enums
  // -----------------------------------------------------------------------------------------------
  private enum E_GameState
  {
    /**
     * Only MAIN_MENU, WAD_VIEW, PAUSE_MENU, RECENTER and PREVIEW have cases in onNewFrame and
     * onDrawEye; any other value updates and draws nothing.
     */
    LOADING, VIEW_MENU, MAIN_MENU, WAD_VIEW, PAUSE_MENU, RECENTER, PREVIEW
  };
  
  // -----------------------------------------------------------------------------------------------
  // Private constants
  // -----------------------------------------------------------------------------------------------
  private static final String TAG = "WadViewerActivity";

  final int COORDS_PER_VERTEX = 3;
  
  /**
   * These helpers are created once in the constructor and handed out by the getters below, so all
   * states share the same instances.
   */
  private C_Graphics     m_Graphics;
  private C_TextureManager m_TextureManager;
  private C_Options      m_Options;
  private S_Data         m_Data;
  
  /**
   * Head forward direction with y and z swapped; refreshed in onNewFrame and reused in onDrawEye
   * for the eye offset.
   */
  private C_Vector        m_MoveDir;
  
  /**
   * The touch listener writes these through OnTouchDown and OnTouchUp, and UpdateClickHold turns
   * them into the per-frame flags given to the active state.
   */
  private boolean        m_PressingScreen;
  /**
   * Seconds the current press has lasted, summed from frame time steps and compared with
   * C_Util.CLICK_HOLD_TIME.
   */
  private float          m_HoldTime;
  private boolean        m_ClickingScreen;
  private boolean        m_HoldingScreen;
  private boolean        m_StoppedPressingScreen;
  
  /**
   * 4x4 matrices in the column-major float layout that android.opengl.Matrix uses; allocated in
   * onCreate and rebuilt for each eye.
   */
  private float[]        m_ModelViewMatrix;
  private float[]        m_SkyMatrix;

  /**
   * Nanosecond timestamp of the previous frame start, from which the time step is computed.
   */
  private long           m_NanoTime;

  private C_MainMenuState  m_MainMenuState;
  private C_WadViewState   m_WadViewState;
  private C_PauseMenuState m_PauseMenuState;
  private C_RecenterState  m_RecenterState;
  private C_PreviewState   m_PreviewState;
  
  /**
   * Selects the state object that onNewFrame updates and onDrawEye renders.
   */
  private E_GameState    m_GameState;
  
  /**
   * Frame and eye counters appended to the GL error-check labels, so a logged error can be tied to
   * a frame.
   */
  private int            DebugCount;
  int                    DebugCount2;
  
  private int            ScreenshotCounter;
  
  // -----------------------------------------------------------------------------------------------
  /**
   * Constructor
   */
  // -----------------------------------------------------------------------------------------------
  public WadViewerActivity()
  {
    // All helpers and states are created here, before onCreate and before any GL context exists;
    // their GL resources are loaded later in Load.
    m_Graphics = new C_Graphics();
    m_TextureManager = new C_TextureManager();
    m_Options = new C_Options();
    m_Data = new S_Data();
    
    m_MoveDir = new C_Vector();
    
    m_PressingScreen = false;
    m_HoldTime = 0;
    m_ClickingScreen = false;
    m_HoldingScreen = false;
    m_StoppedPressingScreen = false;
    
    // Each state receives the activity, so it can reach the shared helpers and the state-change
    // methods.
    m_MainMenuState  = new C_MainMenuState(this);
    m_WadViewState   = new C_WadViewState(this);
    m_PauseMenuState = new C_PauseMenuState(this);
    m_RecenterState  = new C_RecenterState(this);
    m_PreviewState   = new C_PreviewState(this);
    
    // The app starts in the main menu; Load calls its Init once the surface exists.
    m_GameState = E_GameState.MAIN_MENU;
    
    DebugCount = 0;
    DebugCount2 = 0;
    
    ScreenshotCounter = 0;
  }
  
  // -----------------------------------------------------------------------------------------------
  /**
   * Public functions to get on the fly components
   */
  // -----------------------------------------------------------------------------------------------
  public C_TextureManager GetTextureManager()
  {
    return m_TextureManager;
  }
  
  public C_Graphics GetGraphics()
  {
    return m_Graphics;
  }
  
  public S_Data GetData()
  {
    return m_Data;
  }
  
  public C_Options GetOptions()
  {
    return m_Options;
  }
  
  // -----------------------------------------------------------------------------------------------
  /**
   * Called at the app's creation
   */
  // -----------------------------------------------------------------------------------------------
  @Override
  public void onCreate(Bundle pSavedInstanceState)
  {
    super.onCreate(pSavedInstanceState);
    
    // Options load first because initializeGvrView reads m_ShowCardboardIntro from them.
    m_Options.LoadOptions(this);
    
    initializeGvrView();
    
    // Seeds the frame timer so the first onNewFrame measures from creation; that first step is
    // capped at C_Util.MAX_TIME_STEP like any other.
    m_NanoTime = System.nanoTime();
    
    // Create modelview and sky matrices
    m_ModelViewMatrix = new float[16];
    // Both matrices must exist before the first onDrawEye, which writes into them.
    m_SkyMatrix = new float[16];
    
    // When both storage permissions are already held, the folder is made now; otherwise a request
    // goes out with code 69, and onRequestPermissionsResult makes the folder when that code comes
    // back.
    if (CheckForPermission(69))
    {
      CreateWadsFolder();
    }
  }
  
  // -----------------------------------------------------------------------------------------------
  /**
   * Initialize GVR view
   */
  // -----------------------------------------------------------------------------------------------
  public void initializeGvrView()
  {
    setContentView(R.layout.common_ui);

    GvrView gvrView = (GvrView) findViewById(R.id.gvr_view);
    // Asks for 8 bits each of red, green, blue and alpha, a 16-bit depth buffer and an 8-bit
    // stencil buffer.
    gvrView.setEGLConfigChooser(8, 8, 8, 8, 16, 8);

    // The activity is its own stereo renderer, so GVR calls onSurfaceCreated, onNewFrame and
    // onDrawEye on its GL thread.
    gvrView.setRenderer(this);
    gvrView.setTransitionViewEnabled(m_Options.m_ShowCardboardIntro);

    // Associate a runnable task with the Cardboard back button.
    gvrView.setOnCardboardBackButtonListener(
      new Runnable()
      {
        @Override
        public void run()
        {
          // The Cardboard back button behaves like the system back button.
          onBackPressed();
        }
      });

    setGvrView(gvrView);
  }
  
  // -----------------------------------------------------------------------------------------------
  /**
   * Check for and request storage read/write permissions
   */
  // -----------------------------------------------------------------------------------------------
  public boolean CheckForPermission(int pRequestCode)
  {
    // Returns true only when neither permission reads as denied; otherwise both are requested
    // together, and the answer arrives later in onRequestPermissionsResult with pRequestCode.
    int lResultRead  = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
    int lResultWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    
    if (lResultRead  != PackageManager.PERMISSION_DENIED &&
        lResultWrite != PackageManager.PERMISSION_DENIED)
    {
      return true;
    }
    else
    {
      ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                                     Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pRequestCode);
      return false;
    }
  }
  
  // -----------------------------------------------------------------------------------------------
  /**
   * Callback: Permission request result
   */
  // -----------------------------------------------------------------------------------------------
  @Override
  public void onRequestPermissionsResult(int    pRequestCode,
                                         String [] pPermissions,
                                         int [] pGrantResults)
  {
    // Code 69 is the start-up request from onCreate; the folder is attempted whatever the user
    // chose.
    if (pRequestCode == 69)
    {
      CreateWadsFolder();
    }
    else if (pRequestCode == 420)
    {
      // For code 420, the main menu hears only of a grant of the first permission in the request;
      // an empty result array, which Android sends when the request is cancelled, notifies
      // nothing.
      if (pGrantResults.length > 0 && pGrantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        m_MainMenuState.MenuCallback("permissiongranted");
      }
    }
  }
  
  // -----------------------------------------------------------------------------------------------
  /**
   * Callback: Surface created
   */
  // -----------------------------------------------------------------------------------------------
  @Override
  public void onSurfaceCreated(EGLConfig config)
  {
    // Runs on the GL thread with a fresh context, so every texture, buffer and shader is created
    // from here.
    Load();
  }

  // -----------------------------------------------------------------------------------------------
  /**
   * Load graphics
   */
  // -----------------------------------------------------------------------------------------------
  private void Load()
  {
    C_Graphics.CheckGLError("Load begin");
    
    // Load global data
    m_Data.LoadGlobalData(m_Graphics,
                          getResources(),
                          getApplicationContext());
    
    // Global data loads before the states, and each state's Load then runs with the same graphics,
    // resources and application context.
    m_MainMenuState.Load(m_Graphics,
                         getResources(),
                         getApplicationContext());
    m_WadViewState.Load(m_Graphics,
                        getResources(),
                        getApplicationContext());
    m_PauseMenuState.Load(m_Graphics,
                          getResources(),
                          getApplicationContext());
    m_RecenterState.Load(m_Graphics,
                         getResources(),
                         getApplicationContext());
    m_PreviewState.Load(m_Graphics,
                        getResources(),
                        getApplicationContext());
    
    // Only the main menu, the starting state, is initialized here; the other states get Init when
    // the activity switches to them.
    m_MainMenuState.Init();
    
    // Create shaders
    C_Graphics.CheckGLError("make shaders begin");
    Resources lResources = getResources();
    m_Graphics.InitLineShader(lResources);
    m_Graphics.InitGlowShader(lResources);
    m_Graphics.InitBumpShader(lResources);
    C_Graphics.CheckGLError("make shaders end");
    
    // Setup touches
    findViewById(R.id.gvr_view).setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent)
      {
        // getAction is not masked, so only plain down and up events change touch state; moves,
        // cancels and secondary-pointer actions fall through and are ignored.
        switch (motionEvent.getAction())
        {
          case MotionEvent.ACTION_DOWN:
            OnTouchDown();
            break;
          case MotionEvent.ACTION_UP:
            OnTouchUp();
            break;

          case MotionEvent.ACTION_CANCEL:
          case MotionEvent.ACTION_MOVE:
          default:
          {
          }
        }

        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
      }
    });
    
    C_Graphics.CheckGLError("Load end");
  }

  // -----------------------------------------------------------------------------------------------
  /**
   * Create /wads/ folder if it does not exist
   */
  // -----------------------------------------------------------------------------------------------
  private void CreateWadsFolder()
  {
    // Same path that S_Data.LoadWads reads WAD files from.
    File lFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/wads/");

    try
    {
      // mkdir makes only the last path element and leaves an existing folder as it is.
      lFile.mkdir();
    }
    catch(Exception exception)
    {
      // Failures are ignored
    }
  }
  
  // -----------------------------------------------------------------------------------------------
  /**
   * Load IWAD and other WADs
   */
  // -----------------------------------------------------------------------------------------------
  public void LoadWads(String [] pWadNames)
  {
    // The WAD slots are filled first, with null where a load failed; the texture manager then
    // builds textures from that same array with the filtering and mipmap options.
    m_Data.LoadWads(pWadNames, getResources());
    
    m_TextureManager.LoadWads(m_Data.m_Wads,
                              getResources(),
                              m_Graphics,
                              m_Options.m_BilinearFilter,
                              m_Options.m_MipMap);
  }
  
  // -----------------------------------------------------------------------------------------------
  /**
   * Load a given map
   */
  // -----------------------------------------------------------------------------------------------
  public void GoToMap(String pMapName, C_WadFile pWad)
  {
    // m_GameState changes only after the map is loaded and the WAD view is initialized.
    m_WadViewState.FirstTimeLoad();
    
    m_WadViewState.LoadMap(pMapName,
                           pWad,
                           m_TextureManager,
                           m_Graphics,
                           getApplicationContext());
    m_WadViewState.Init();
    
    m_GameState = E_GameState.WAD_VIEW;
  }
  
  // -----------------------------------------------------------------------------------------------
  /**
   * Load sky texture
   */
  // -----------------------------------------------------------------------------------------------
  public void LoadSky(String pTexName, C_TextureManager pTextureManager, C_Graphics pGraphics)
  {
    m_WadViewState.LoadSky(pTexName, pTextureManager, pGraphics);
  }
  
  // -----------------------------------------------------------------------------------------------
  /**
   * Call for state change
   */
  // -----------------------------------------------------------------------------------------------
  public void GoToPauseMenu(boolean pFromMain)
  {
    // pFromMain reaches the state before its Init, and m_GameState changes last, the same order
    // GoToRecenter and GoToPreview follow.
    m_PauseMenuState.SetFromMainMenu(pFromMain);
    m_PauseMenuState.Init();
    
    m_GameState = E_GameState.PAUSE_MENU;
  }
  
  // -----------------------------------------------------------------------------------------------
  /**
   * Call for state change
   */
  // -----------------------------------------------------------------------------------------------
  public void GoToRecenter(boolean pFromMain)
  {
    m_RecenterState.SetFromMainMenu(pFromMain);
    m_RecenterState.Init();

    m_GameState = E_GameState.RECENTER;
  }
  
  // -----------------------------------------------------------------------------------------------
  /**
   * Call for state change
   */
  // -----------------------------------------------------------------------------------------------
  public void GoToPreview()
  {
    m_PreviewState.Init();
    
    m_GameState = E_GameState.PREVIEW;
  }
  
  // -----------------------------------------------------------------------------------------------
  /**
   * Recenters view
   */
  // -----------------------------------------------------------------------------------------------
  public void Recenter()
  {
    GvrView gvrView = (GvrView) findViewById(R.id.gvr_view);
    // Resets GVR head tracking so the current facing becomes forward.
    gvrView.recenterHeadTracker();
  }
  
  // -----------------------------------------------------------------------------------------------
  /**
   * Pause menu callback - Return to map
   */
  // -----------------------------------------------------------------------------------------------
  public void ReturnToMap()
  {
    // Re-initializes the WAD view without reloading, so the map from the last GoToMap is shown
    // again.
    m_WadViewState.Init();
    
    m_GameState = E_GameState.WAD_VIEW;
  }
  
  // -----------------------------------------------------------------------------------------------
  /**
   * Pause menu callback - Return to main menu
   */
  // -----------------------------------------------------------------------------------------------
  public void ReturnToMainMenu()
  {
    // Nothing is unloaded here; only the menu is re-initialized before the switch.
    m_MainMenuState.Init();
    
    m_GameState = E_GameState.MAIN_MENU;
  }
  
  // -----------------------------------------------------------------------------------------------
  /**
   * Called at frame start. Prepares frame and updates everything.
   */
  // -----------------------------------------------------------------------------------------------
  @Override
  public void onNewFrame(HeadTransform pHeadTransform)
  {
    C_Graphics.CheckGLError("onNewFrame " + DebugCount);
    
    // Time step in seconds since the previous frame start. Example: 16,666,667 ns gives about
    // 0.0167 s; longer gaps are cut to C_Util.MAX_TIME_STEP so a stall does not produce one huge
    // step.
    float lDT = (float)(System.nanoTime() - m_NanoTime) / 1e9f;
    if (lDT > C_Util.MAX_TIME_STEP) lDT = C_Util.MAX_TIME_STEP;
    m_NanoTime = System.nanoTime();
    
    // Update click/hold
    UpdateClickHold(lDT);
    
    // Get head transform
    pHeadTransform = m_WadViewState.GetRecordHackHeadTransform(pHeadTransform);
    // In every game state, the transform used from here on is the one returned by
    // GetRecordHackHeadTransform, not necessarily the one GVR passed in.
    m_Graphics.UpdateHeadTransform(pHeadTransform);
    
    // Forward vector
    float [] lForward = new float[3];
    pHeadTransform.getForwardVector(lForward, 0);
    // The GL forward vector (x, y up, z) is stored as (x, z, y). Example: looking straight ahead,
    // the forward vector (0, 0, -1) becomes (0, -1, 0).
    m_MoveDir.Set(lForward[0], lForward[2], lForward[1]);
    
    // Update current state
    switch (m_GameState)
    {
      // Each state gets the same inputs: the three touch flags, the movement direction, the head
      // transform, the time step and the shared helpers.
      case MAIN_MENU:
        m_MainMenuState.Update(m_PressingScreen,
                               m_ClickingScreen,
                               m_HoldingScreen,
                               m_MoveDir,
                               pHeadTransform,
                               lDT,
                               m_Graphics,
                               m_TextureManager,
                               m_Options);
        break;
      case WAD_VIEW:
        m_WadViewState.Update(m_PressingScreen,
                              m_ClickingScreen,
                              m_HoldingScreen,
                              m_MoveDir,
                              pHeadTransform,
                              lDT,
                              m_Graphics,
                              m_TextureManager,
                              m_Options);
        break;
      case PAUSE_MENU:
        m_PauseMenuState.Update(m_PressingScreen,
                                m_ClickingScreen,
                                m_HoldingScreen,
                                m_MoveDir,
                                pHeadTransform,
                                lDT,
                                m_Graphics,
                                m_TextureManager,
                                m_Options);
        break;
      case RECENTER:
        m_RecenterState.Update(m_PressingScreen,
                               m_ClickingScreen,
                               m_HoldingScreen,
                               m_MoveDir,
                               pHeadTransform,
                               lDT,
                               m_Graphics,
                               m_TextureManager,
                               m_Options);
        break;
      case PREVIEW:
        m_PreviewState.Update(m_PressingScreen,
                              m_ClickingScreen,
                              m_HoldingScreen,
                              m_MoveDir,
                              pHeadTransform,
                              lDT,
                              m_Graphics,
                              m_TextureManager,
                              m_Options);
        break;
    }
    
    // Reset sky matrix
    Matrix.setIdentityM(m_SkyMatrix, 0);
    
    // A click only lasts one frame
    if (m_ClickingScreen)  m_ClickingScreen  = false;
    
    C_Graphics.CheckGLError("onNewFrame " + (DebugCount++) + " end");
  }
  
  // -----------------------------------------------------------------------------------------------
  /**
   * Update click/hold details
   */
  // -----------------------------------------------------------------------------------------------
  private synchronized void UpdateClickHold(float lDT)
  {
    // The touch methods run on the UI thread, so these fields are shared under the lock. A release
    // ends the press at once (OnTouchUp), so the release frame adds no hold time. A press
    // of 0.6 s or less becomes a click; a longer one already set m_HoldingScreen and gives no
    // click. Example: 0.3 s gives a click, 1 s gives a hold from 0.6 s on.
    if (m_StoppedPressingScreen)
    {
      m_StoppedPressingScreen = false;
      m_HoldingScreen = false;
      // Click
      m_ClickingScreen = (m_HoldTime <= C_Util.CLICK_HOLD_TIME);
    }
    if (m_PressingScreen)
    {
      m_HoldTime += lDT;
      if (m_HoldTime > C_Util.CLICK_HOLD_TIME)
        m_HoldingScreen = true;
    }
  }
  
  // -----------------------------------------------------------------------------------------------
  /**
   * Draws the given EYE
   */
  // -----------------------------------------------------------------------------------------------
  @Override
  public void onDrawEye(Eye pEye)
  {
    C_Graphics.CheckGLError("onDrawEye " + DebugCount2);
    
    // Enable depth testing and clear the depth buffer
    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    // Only the depth buffer is cleared here, once per eye.
    GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
    
    // Update graphics for this eye
    m_Graphics.UpdateEyeTransform(pEye);
    m_Graphics.UpdateEyeRecordHack(m_WadViewState);
    
    C_Graphics.CheckGLError("a " + DebugCount2);
    
    // Make playerpos & offsets
    C_Vector lPlayerPos = new C_Vector();
    
    switch (m_GameState)
    {
      case MAIN_MENU:
        // The main menu puts the eye 1.7 above the origin; states other than the main menu and WAD
        // view leave lPlayerPos as newly constructed.
        lPlayerPos.Set(0f, 0.0f, 1.7f);
        break;
      case WAD_VIEW:
        lPlayerPos.Set(m_WadViewState.GetPlayerPos());
        // Adds the same 1.7 eye height above the player's position.
        lPlayerPos.z += 1.7f;
        break;
    }
    C_Vector lOffset = m_MoveDir.Times(-0.1f);
    
    // Update sky and model view matrices
    Matrix.setIdentityM(m_SkyMatrix, 0);
    lPlayerPos = lPlayerPos.Negative().Plus(lOffset);
    Matrix.setIdentityM(m_ModelViewMatrix, 0);
    // translateM gets x, z, y in that order, undoing the y/z swap used for m_MoveDir, so the
    // position's z, where the 1.7 eye height was added, becomes GL's up axis.
    Matrix.translateM(m_ModelViewMatrix,
                      0,
                      lPlayerPos.x,
                      lPlayerPos.z,
                      lPlayerPos.y);
    
    C_Graphics.CheckGLError("b " + DebugCount2);
    
    // Draw in current state
    switch (m_GameState)
    {
      case MAIN_MENU:
        m_MainMenuState.Render(m_Graphics,
                               m_TextureManager,
                               m_ModelViewMatrix,
                               m_SkyMatrix,
                               false);
        break;
      case WAD_VIEW:
        // Only the WAD view learns which eye is being drawn; the other states always get false.
        boolean lRightEye = (pEye.getType() == Eye.Type.RIGHT);
        m_WadViewState.Render(m_Graphics,
                              m_TextureManager,
                              m_ModelViewMatrix,
                              m_SkyMatrix,
                              lRightEye);
        break;
      case PAUSE_MENU:
        m_PauseMenuState.Render(m_Graphics,
                                m_TextureManager,
                                m_ModelViewMatrix,
                                m_SkyMatrix,
                                false);
        break;
      case RECENTER:
        m_RecenterState.Render(m_Graphics,
                               m_TextureManager,
                               m_ModelViewMatrix,
                               m_SkyMatrix,
                               false);
        break;
      case PREVIEW:
        m_PreviewState.Render(m_Graphics,
                              m_TextureManager,
                              m_ModelViewMatrix,
                              m_SkyMatrix,
                              false);
        break;
    }
    
    C_Graphics.CheckGLError("onDrawEye " + (DebugCount2++) + " end");
  }
  
  // -----------------------------------------------------------------------------------------------
  /**
   * Start pressing on screen
   */
  // -----------------------------------------------------------------------------------------------
  private synchronized void OnTouchDown()
  {
    // Each new press restarts the hold timer and clears any click or hold left from the previous
    // one. A release that no frame has handled yet still gives its click, unless it ended a hold.
    m_StoppedPressingScreen = m_StoppedPressingScreen && (m_HoldTime <= C_Util.CLICK_HOLD_TIME);
    m_PressingScreen = true;
    m_ClickingScreen = false;
    m_HoldingScreen = false;
    m_HoldTime = 0;
  }
  
  // -----------------------------------------------------------------------------------------------
  /**
   * Stop pressing on screen
   */
  // -----------------------------------------------------------------------------------------------
  private synchronized void OnTouchUp()
  {
    // The press ends here; UpdateClickHold turns the flag into a click or the end of a hold at the
    // next frame start, even when a new press has begun since.
    m_PressingScreen = false;
    m_StoppedPressingScreen = true;
  }

  // -----------------------------------------------------------------------------------------------
  // Unused renderer callbacks
  // -----------------------------------------------------------------------------------------------
  
  @Override
  public void onCardboardTrigger() {}
  /**
   * These empty overrides mean that nothing happens on a surface resize, at frame end or at
   * renderer shutdown.
   */
  @Override
  public void onSurfaceChanged(int pWidth, int pHeight) {}
  @Override
  public void onFinishFrame(Viewport viewport) {}
  @Override
  public void onRendererShutdown() {}

};
