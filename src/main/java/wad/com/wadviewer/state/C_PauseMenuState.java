/*
 * Runs the in-headset pause menu as six gaze-driven windows, of which only the one indexed by
 * m_MenuState is shown and takes input. Load builds every window and the credits model, and Load
 * must run before Init or any refresh because those read m_MainMenus. Each change of window or
 * button text is followed by RefreshFontBuffer, which rebuilds the main font buffer shared through
 * S_Data. Update turns the gaze into menu space for the shared cursor, and Render draws the text
 * and cursor rotated by the same yaw. Texture filter changes are held until the graphics window is
 * left, then applied on a later Update.
 */
package wad.com.wadviewer.state;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;

import wad.com.wadviewer.C_Font;
import wad.com.wadviewer.C_Graphics;
import wad.com.wadviewer.C_Options;
import wad.com.wadviewer.C_Quat;
import wad.com.wadviewer.C_RenderBuffer;
import wad.com.wadviewer.C_TextureManager;
import wad.com.wadviewer.C_Vector;
import wad.com.wadviewer.I_MenuCallbackTarget;
import wad.com.wadviewer.R;
import wad.com.wadviewer.S_Data;
import wad.com.wadviewer.WadViewerActivity;
import wad.com.wadviewer.menu.C_Button;
import wad.com.wadviewer.menu.C_Cursor;
import wad.com.wadviewer.menu.C_PauseMenu;
import wad.com.wadviewer.menu.C_VidWindow;
import wad.com.wadviewer.menu.C_View;

public class C_PauseMenuState implements I_GameState, I_MenuCallbackTarget
{
  private WadViewerActivity m_ParentActivity;
  /**
   * Yaw in radians about the vertical axis at which the menu sits. Update uses it to turn the gaze
   * into menu space, and Render uses it to rotate the drawn text, so both stay aligned.
   */
  private float m_PauseMenuRotation = 0.0f;
  /**
   * Set by Init so that the first Update after entering this state turns the menu to face the
   * current gaze.
   */
  private boolean m_ResetRotation = false;
  
  private C_VidWindow [] m_MainMenus;
  
  /**
   * Indices into m_MainMenus. M_SIZE is the array length, so a new window needs an index below it
   * and M_SIZE raised to match.
   */
  private final int M_MAIN      = 0;
  private final int M_MAINMENU  = 1;
  private final int M_CONTROLS  = 2;
  private final int M_GRAPHICS  = 3;
  private final int M_VR        = 4;
  private final int M_CREDITS   = 5;
  private final int M_SIZE      = 6;
  
  /**
   * Every assignment to this is followed by RefreshFontBuffer, because the shared font buffer only
   * ever holds the text of this window.
   */
  private int m_MenuState = M_MAIN;
  
  /**
   * Picks the root window that back and credits return to, M_MAINMENU when true and M_MAIN when
   * false. It is also passed on when going to the recenter screen.
   */
  private boolean m_FromMainMenu = false;
  
  /**
   * Pending filter settings edited in the graphics window. They are copied from C_Options when
   * that window opens and written back only when it is left with a change.
   */
  private boolean m_SetLinearFilter;
  private boolean m_SetMipMap;
  
  // When set, the next frame renders only a cleared screen while texture settings change.
  private boolean m_BlackHack = false;
  /**
   * Set together with m_BlackHack. The next Update clears it and pushes the pending filter
   * settings to the texture manager.
   */
  private boolean m_UpdateTextureSettings = false;
  
  private C_RenderBuffer m_CreditsModel = new C_RenderBuffer();
  /**
   * Stays -1 until Load fills it.
   */
  private int            m_CreditsTextureID = -1;
  
  
  public C_PauseMenuState( WadViewerActivity a_ParentActivity )
  {
    m_ParentActivity = a_ParentActivity;
  }
  
  public void Load( C_Graphics a_Graphics, Resources a_Resources, Context a_Context )
  {
    // Credits
    C_Vector creditsPos = new C_Vector( -4.0f, 4f, -7.0f );
    C_Quat creditsRot = new C_Quat( 0.0f, 0.0f, 0.0f, 1.0f );
    // Same for the rest.
    C_Vector pausePos = new C_Vector( -4.0f, -3.60992f, -8.63776f );
    // Only x and w are nonzero, so every pause window is turned about the x axis only, while the
    // credits window uses the identity rotation.
    C_Quat pauseRot = new C_Quat( -0.383f, 0.0f, 0.0f, 0.924f );
    
    // Every window shares the main font and has this object as its callback target; MenuCallback
    // tells them apart through m_MenuState.
    m_MainMenus = new C_VidWindow[M_SIZE];
    C_Font mainFont = m_ParentActivity.GetData().m_MainFont;
    m_MainMenus[M_MAIN] = new C_VidWindow( R.raw.pause_main, mainFont, pausePos, pauseRot, a_Resources, this );
    m_MainMenus[M_MAINMENU] = new C_VidWindow( R.raw.pause_mainmenu, mainFont, pausePos, pauseRot, a_Resources, this );
    m_MainMenus[M_CONTROLS] = new C_VidWindow( R.raw.pause_controls, mainFont, pausePos, pauseRot, a_Resources, this );
    m_MainMenus[M_GRAPHICS] = new C_VidWindow( R.raw.pause_graphics, mainFont, pausePos, pauseRot, a_Resources, this );
    m_MainMenus[M_VR]       = new C_VidWindow( R.raw.pause_vr, mainFont, pausePos, pauseRot, a_Resources, this );
    m_MainMenus[M_CREDITS]  = new C_VidWindow( R.raw.credits, mainFont, creditsPos, creditsRot, a_Resources, this );
    
    // Credits model.
    m_CreditsModel.LoadFBX( a_Resources, R.raw.credits_model, "Baked", true );
    m_CreditsTextureID = C_Graphics.LoadTexture( a_Context, R.drawable.credits_baked, true, false );
    
    RefreshFontBuffer();
  }
  
  /**
   * Clears the main font buffer from S_Data, appends the current window's text and calls Put.
   * C_RecenterState fills the same buffer, so this must run again whenever this state is
   * re-entered.
   */
  private void RefreshFontBuffer()
  {
    C_RenderBuffer fontBuffer = m_ParentActivity.GetData().m_MainFontBuffer;
    fontBuffer.Reset();
    m_MainMenus[m_MenuState].AddToRenderBuffer( fontBuffer );
    fontBuffer.Put();
  }
  
  /**
   * Only picks the root window. It does not refresh the font buffer, so Init or another refresh
   * has to follow before the new window is drawn.
   */
  public void SetFromMainMenu( boolean a_FromMainMenu )
  {
    m_FromMainMenu = a_FromMainMenu;
    
    if ( m_FromMainMenu )
    {
      m_MenuState = M_MAINMENU;
    }
    else
    {
      m_MenuState = M_MAIN;
    }
  }
  
  /**
   * Another state may have refilled the shared font buffer, so it is rebuilt here for the current
   * window.
   */
  public void Init()
  {
    m_ResetRotation = true;
    RefreshFontBuffer();
  }
  
  public void Update( boolean a_Pressing, boolean a_Select, boolean a_Holding, C_Vector a_Forward, HeadTransform a_HeadTransform, float a_TimeDelta, C_Graphics a_Graphics, C_TextureManager a_TextureManager, C_Options a_Options )
  {
    if ( m_ResetRotation )
    {
      m_ResetRotation = false;
      // Yaw from the horizontal gaze components. Forward (0, -1, z) gives atan2(0, 1) = 0, and
      // forward (1, 0, z) gives -π/2.
      m_PauseMenuRotation = (float)Math.atan2( -a_Forward.x, -a_Forward.y );
    }
    
    // Runs on the first Update after the graphics window was left with a change, so the texture
    // manager is touched here rather than inside the callback.
    if ( m_UpdateTextureSettings )
    {
      m_UpdateTextureSettings = false;
      m_ParentActivity.GetTextureManager().UpdateTextureSettings( m_SetLinearFilter, m_SetMipMap );
    }
    
    // Aim nicely
    float maxAngle = ( m_MenuState == M_CREDITS ) ? 1.3f : 0.9f;
    m_PauseMenuRotation = C_PauseMenu.UpdateRotation( a_Forward, m_PauseMenuRotation, maxAngle );
    
    // Rotate to where the menu stuff is.
    float camCos = (float)Math.cos( m_PauseMenuRotation );
    float camSin = (float)Math.sin( m_PauseMenuRotation );
    
    // Rotates the gaze's x and y by the menu yaw to give the gaze in the frame where the windows
    // sit at fixed positions. With a yaw of π/2 (cos 0, sin 1), forward (1, 0, z) becomes (0, 1,
    // z).
    C_Vector pauseMenuForward = new C_Vector( a_Forward.x * camCos - a_Forward.y * camSin,
                                              a_Forward.y * camCos + a_Forward.x * camSin,
                                              a_Forward.z );
    
    C_Cursor cursor = m_ParentActivity.GetData().m_Cursor;
    // The cursor is shared through S_Data, so its state is reset every frame before it is tested
    // against this state's current window.
    cursor.Reset();
    C_Vector origin = new C_Vector( 0.0f, 0.0f, 0.0f );
    cursor.ResetVidWindowState();
    cursor.UpdateVidWindow( m_MainMenus[m_MenuState], origin, pauseMenuForward, 1.5f );
    cursor.Shift();
    
    // Credits has no button to leave by, so any select returns to the root menu it was opened from.
    if ( a_Select )
    {
      if ( m_MenuState == M_CREDITS )
      {
        m_MenuState = m_FromMainMenu ? M_MAINMENU : M_MAIN;
        RefreshFontBuffer();

        // Clearing the select stops it from reaching the root window's UpdateUI in the same frame,
        // where it could press a button at the cursor.
        a_Select = false;
      }
    }
    
    C_RenderBuffer fontBuffer = m_ParentActivity.GetData().m_MainFontBuffer;
    // The window gets the same font buffer that RefreshFontBuffer fills, so any text it changes
    // lands in what Render draws.
    m_MainMenus[m_MenuState].UpdateUI( a_Pressing, a_Select, fontBuffer );
  }
  
  public void Render( C_Graphics a_Graphics, C_TextureManager a_TextureManager, float [] a_HeadView, float [] a_EyeView, boolean a_RightEye )
  {
    // The clear and the culling setup come before the m_BlackHack check, so a skipped frame still
    // shows a cleared screen.
    GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );

    //Set the face culling order to front faces
    GLES20.glCullFace( GLES20.GL_FRONT );

    //Enable face culling
    GLES20.glEnable( GLES20.GL_CULL_FACE );

    // The flag is cleared here, so only one Render call is skipped.
    if ( m_BlackHack )
    {
      m_BlackHack = false;
      return;
    }
    
    // Set the camera position (View matrix)
    a_Graphics.SetModelViewFromMatrix( a_EyeView );
        
    // Render the sky
    a_Graphics.SetGlowShaderParams();
    
    // Credits replaces the sky with its own model and texture.
    if ( m_MenuState == M_CREDITS )
    {
      GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, m_CreditsTextureID );
      m_CreditsModel.RenderGlow( a_Graphics );
    }
    else
    {
      GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, m_ParentActivity.GetData().m_SkyTexHandle );
      m_ParentActivity.GetData().m_SkyModel.RenderGlow( a_Graphics );
    }
    
    // The sky is seen from inside, with front faces culled; the text and cursor face the viewer.
    GLES20.glCullFace( GLES20.GL_BACK );
    
    // Rotate to where the menu stuff is.
    float [] menuMatrix = new float[16];
    
    // The head view is rotated about the vertical axis by the same yaw that Update used for the
    // gaze, so the drawn text lines up with where the cursor hits. The result goes into a new
    // array, so a_HeadView is not changed.
    Matrix.rotateM( menuMatrix, 0, a_HeadView, 0,
                    (float)Math.toDegrees( m_PauseMenuRotation ),
                    0.0f, 1.0f, 0.0f );

    a_Graphics.SetModelViewFromMatrix( menuMatrix );
    a_Graphics.SetGlowShaderParams();
    GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, m_ParentActivity.GetData().m_MainFont.GetTextureID() );

    // Additive blending with the depth test off lets the glyphs add light over the sky whatever
    // their depth. The depth test is turned back on before the cursor is drawn.
    GLES20.glBlendFunc( GLES20.GL_ONE, GLES20.GL_ONE );
    GLES20.glDisable( GLES20.GL_DEPTH_TEST );
    GLES20.glEnable( GLES20.GL_BLEND );
    m_ParentActivity.GetData().m_MainFontBuffer.RenderGlow( a_Graphics );
    GLES20.glDisable( GLES20.GL_BLEND );
    GLES20.glEnable( GLES20.GL_DEPTH_TEST );
    
    m_ParentActivity.GetData().m_Cursor.Render( a_Graphics );
  };
  
  private C_Font GetMainFont()
  {
    return( m_ParentActivity.GetData().m_MainFont );
  }
  
  /**
   * Looks up the button in the current window. It is only called while m_MenuState is M_CONTROLS,
   * where that button is found.
   */
  private void UpdateCheatText()
  {
    C_View mainView = m_MainMenus[m_MenuState].GetMainWindow();
    C_Font font = GetMainFont();
    
    C_Button noClipButton = (C_Button)mainView.GetViewNamed( "noclipbutton" );
    if ( m_ParentActivity.GetData().m_CheatNoclip )
    {
      noClipButton.SetText( "Noclip: ON", font );
    }
    else
    {
      noClipButton.SetText( "Noclip: OFF", font );
    }
  }
  
  /**
   * Called only while the VR window is current, so both names are looked up in that window.
   */
  private void UpdateVRText()
  {
    C_View mainView = m_MainMenus[m_MenuState].GetMainWindow();
    C_Font font = GetMainFont();
    C_Button button = (C_Button)mainView.GetViewNamed( "vrmode" );
    if ( m_ParentActivity.GetData().m_VRMode )
    {
      button.SetText( "VR Mode: 3D", font );
    }
    else
    {
      button.SetText( "VR Mode: 2D", font );
    }
    button = (C_Button)mainView.GetViewNamed( "cardboardintrobutton" );
    if ( m_ParentActivity.GetOptions().m_ShowCardboardIntro )
    {
      button.SetText( "Cardboard Intro: ON", font );
    }
    else
    {
      button.SetText( "Cardboard Intro: OFF", font );
    }
  }
  
  /**
   * Brackets mark the active control type. This runs after m_MenuState is set to M_CONTROLS, so
   * the buttons are found in that window.
   */
  private void UpdateControlsText()
  {
    C_Font font = GetMainFont();
    C_View mainView = m_MainMenus[m_MenuState].GetMainWindow();
    C_Button walkButton = (C_Button)mainView.GetViewNamed( "walkbutton" );
    C_Button flyButton = (C_Button)mainView.GetViewNamed( "flybutton" );
    C_Button teleportButton = (C_Button)mainView.GetViewNamed( "teleportbutton" );
    
    switch ( m_ParentActivity.GetOptions().m_ControlType )
    {
      case WALK:
        walkButton.SetText( "[ Walk ]", font );
        flyButton.SetText( "Fly", font );
        teleportButton.SetText( "Teleport", font );
      break;
      
      case FLY:
        walkButton.SetText( "Walk", font );
        flyButton.SetText( "[ Fly ]", font );
        teleportButton.SetText( "Teleport", font );
      break;
      
      case TELEPORT:
        walkButton.SetText( "Walk", font );
        flyButton.SetText( "Fly", font );
        teleportButton.SetText( "[ Teleport ]", font );
      break;
    }
  }
  
  /**
   * Filter labels show the pending values and not C_Options, because these only apply on leaving
   * the window. Spawn points shows the option itself, since its toggle writes the option at once.
   */
  private void UpdateGraphicsText()
  {
    C_Options options = m_ParentActivity.GetOptions();
    C_Font font = GetMainFont();
    C_View mainView = m_MainMenus[m_MenuState].GetMainWindow();
    C_Button bilinearButton = (C_Button)mainView.GetViewNamed( "bilinearbutton" );
    C_Button mipMapButton = (C_Button)mainView.GetViewNamed( "mipmapbutton" );
    C_Button spawnPointsButton = (C_Button)mainView.GetViewNamed( "spawnpointsbutton" );

    bilinearButton.SetText( "Bilinear Filter: " + ( ( m_SetLinearFilter ) ? "ON" : "OFF" ), font );
    mipMapButton.SetText( "Mip Mapping: " + ( ( m_SetMipMap ) ? "ON" : "OFF" ), font );
    spawnPointsButton.SetText( "Spawn Points: " + ( ( options.m_ShowSpawnPoints ) ? "SHOW" : "HIDE" ), font );
  }
  
  /**
   * Ignored while a skipped frame is pending, so no window or setting changes before that frame is
   * drawn. The name is checked against one block of separate ifs chosen by the current window.
   * Within a block no two names are equal, so at most one branch runs.
   */
  public void MenuCallback( String a_Callback )
  {
    if ( m_BlackHack )
    {
      return;
    }

    C_Options options = m_ParentActivity.GetOptions();
    S_Data gameData = m_ParentActivity.GetData();
    
    switch ( m_MenuState )
    {
      case M_MAIN:
      case M_MAINMENU:
        // compareTo returning 0 means an exact string match.
        if ( a_Callback.compareTo( "controls" ) == 0 )
        {
          m_MenuState = M_CONTROLS;
          UpdateControlsText();
          RefreshFontBuffer();
        }
        
        if ( a_Callback.compareTo( "graphics" ) == 0 )
        {
          m_MenuState = M_GRAPHICS;
          
          // Seeds the pending values from the current options, so the labels and any later
          // comparison start from what is in use.
          m_SetLinearFilter = options.m_BilinearFilter;
          m_SetMipMap = options.m_MipMap;
          UpdateGraphicsText();
          RefreshFontBuffer();
        }

        if ( a_Callback.compareTo( "vr" ) == 0 )
        {
          m_MenuState = M_VR;
          UpdateVRText();
          RefreshFontBuffer();
        }

        if ( a_Callback.compareTo( "credits" ) == 0 )
        {
          m_MenuState = M_CREDITS;
          RefreshFontBuffer();
        }

        if ( a_Callback.compareTo( "exit" ) == 0 )
        {
          // Ends the whole process, so no options are saved on this path.
          android.os.Process.killProcess( android.os.Process.myPid() );
          System.exit(1);
        }

        if ( a_Callback.compareTo( "back" ) == 0 )
        {
          // Options are saved before handing control back to the parent activity.
          m_ParentActivity.GetOptions().SaveOptions( m_ParentActivity );
          m_ParentActivity.ReturnToMap();
        }
        
        if (  a_Callback.compareTo( "backtomain" ) == 0 )
        {
          m_ParentActivity.GetOptions().SaveOptions( m_ParentActivity );
          m_ParentActivity.ReturnToMainMenu();
        }
      break;

      case M_CONTROLS:
        if ( a_Callback.compareTo( "walk" ) == 0 )
        {
          options.m_ControlType = C_Options.ControlType.WALK;
          UpdateControlsText();
          RefreshFontBuffer();
        }
        
        if ( a_Callback.compareTo( "fly" ) == 0 )
        {
          options.m_ControlType = C_Options.ControlType.FLY;
          UpdateControlsText();
          RefreshFontBuffer();
        }
        
        if ( a_Callback.compareTo( "teleport" ) == 0 )
        {
          options.m_ControlType = C_Options.ControlType.TELEPORT;
          UpdateControlsText();
          RefreshFontBuffer();
        }
        
        if ( a_Callback.compareTo( "noclip" ) == 0 )
        {
          // Noclip lives in S_Data and not in C_Options, and its label is rebuilt in the controls
          // window.
          gameData.m_CheatNoclip = !gameData.m_CheatNoclip;
          UpdateCheatText();
          RefreshFontBuffer();
        }

        if ( a_Callback.compareTo( "back" ) == 0 )
        {
          m_MenuState = m_FromMainMenu ? M_MAINMENU : M_MAIN;
          RefreshFontBuffer();
        }
      break;

      case M_GRAPHICS:
        if ( a_Callback.compareTo( "bilinear" ) == 0 )
        {
          m_SetLinearFilter = !m_SetLinearFilter;
          UpdateGraphicsText();
          RefreshFontBuffer();
        }
        
        if ( a_Callback.compareTo( "mipmap" ) == 0 )
        {
          m_SetMipMap = !m_SetMipMap;
          UpdateGraphicsText();
          RefreshFontBuffer();
        }
        
        if ( a_Callback.compareTo( "spawnpoints" ) == 0 )
        {
          options.m_ShowSpawnPoints = !options.m_ShowSpawnPoints;
          UpdateGraphicsText();
          RefreshFontBuffer();
        }
        
        if ( a_Callback.compareTo( "back" ) == 0 )
        {
          // Writes back and triggers the skipped frame only if something differs. Toggling mip
          // mapping twice leaves it equal to the option, so nothing is applied and no frame is
          // skipped.
          if ( ( m_SetMipMap != options.m_MipMap )
               ||
               ( m_SetLinearFilter != options.m_BilinearFilter ) )
          {
            // Apply the new settings on the next update and skip one rendered frame.
            options.m_MipMap = m_SetMipMap;
            options.m_BilinearFilter = m_SetLinearFilter;
            m_BlackHack = true;
            m_UpdateTextureSettings = true;
          }
          m_MenuState = m_FromMainMenu ? M_MAINMENU : M_MAIN;
          RefreshFontBuffer();
        }
      break;

      case M_VR:
        if ( a_Callback.compareTo( "recenter" ) == 0 )
        {
          // The root flag is passed along, and C_RecenterState hands it back to GoToPauseMenu so
          // back still reaches the same root.
          m_ParentActivity.GoToRecenter( m_FromMainMenu );
        }
        
        if ( a_Callback.compareTo( "vrmode" ) == 0 )
        {
          m_ParentActivity.GetData().m_VRMode = !m_ParentActivity.GetData().m_VRMode;
          
          // The flag in S_Data and the GvrView are changed together, so the view matches the
          // label.
          GvrView gvrView = (GvrView)m_ParentActivity.findViewById( R.id.gvr_view );
          gvrView.setVRModeEnabled( m_ParentActivity.GetData().m_VRMode );
          UpdateVRText();
          RefreshFontBuffer();
        }
        
        if ( a_Callback.compareTo( "cardboardintro" ) == 0 )
        {
          // Only the option is toggled here; it is saved with the other options when the menu is
          // left by back or backtomain.
          m_ParentActivity.GetOptions().m_ShowCardboardIntro = !m_ParentActivity.GetOptions().m_ShowCardboardIntro;
          UpdateVRText();
          RefreshFontBuffer();
        }
        
        if ( a_Callback.compareTo( "back" ) == 0 )
        {
          m_MenuState = m_FromMainMenu ? M_MAINMENU : M_MAIN;
          RefreshFontBuffer();
        }
      break;
    }
  }
}
