/*
 * Shows the recenter screen, a background room with two text windows. One window is fixed and kept
 * in the shared main font buffer; the other sits in a private buffer filled once in Load and is
 * turned each frame by the yaw of the gaze. A select recenters the view through the parent
 * activity and returns to the pause menu with the root flag it was given. Load must run before
 * Init, since Init reads the windows that Load builds.
 */
package wad.com.wadviewer.state;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;
import android.opengl.Matrix;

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
import wad.com.wadviewer.WadViewerActivity;
import wad.com.wadviewer.menu.C_VidWindow;

public class C_RecenterState implements I_GameState, I_MenuCallbackTarget
{
  // Composition
  private WadViewerActivity m_ParentActivity;
  
  /**
   * Window 0 goes into the main font buffer shared through S_Data, and window 1 goes into
   * m_RotateFontBuffer.
   */
  private C_VidWindow [] m_TextWindows;
  private C_RenderBuffer m_SkyModel = new C_RenderBuffer();
  private int m_SkyTexHandle;
  private boolean m_FromMainMenu = false;

  private C_RenderBuffer m_RotateFontBuffer = new C_RenderBuffer();
  /**
   * Gaze yaw in radians, recomputed on every Update and applied in Render to the rotating text.
   */
  private float m_NorthRotation = 0.0f;
  
  public C_RecenterState( WadViewerActivity a_ParentActivity )
  {
    m_ParentActivity = a_ParentActivity;
  }
  
  public void Load( C_Graphics a_Graphics, Resources a_Resources, Context a_Context )
  {
      // Set of Main Screen Text
      C_Vector menuPos = new C_Vector( -4.0f, 0f, 0f );
      // Only x and w are nonzero, so both windows are turned about the x axis only.
      C_Quat menuRot = new C_Quat( -0.707f, 0.0f, 0.0f, 0.707f );

      m_TextWindows = new C_VidWindow[2];
      C_Font mainFont = m_ParentActivity.GetData().m_MainFont;
      m_TextWindows[0] = new C_VidWindow( R.raw.recenter_floor, mainFont,
                                      menuPos, menuRot, a_Resources, this );
      m_TextWindows[1] = new C_VidWindow( R.raw.recenter_floor_set, mainFont,
                                      menuPos, menuRot, a_Resources, this );    

      // Sky model
      m_SkyModel.LoadFBX( a_Resources, R.raw.recenter_bg, "Background", true );
      m_SkyTexHandle = C_Graphics.LoadTexture( a_Context, R.drawable.recenter_tex, true, false );
      
      RefreshFontBuffer();
      
      // Set up text rotation
      m_RotateFontBuffer.Allocate( 256, true );
      m_RotateFontBuffer.Reset();
      
      m_TextWindows[1].AddToRenderBuffer( m_RotateFontBuffer );
      m_RotateFontBuffer.Put();
  }
  
  private void RefreshFontBuffer()
  {
    C_RenderBuffer fontBuffer = m_ParentActivity.GetData().m_MainFontBuffer;
    fontBuffer.Reset();
    m_TextWindows[0].AddToRenderBuffer( fontBuffer );
    fontBuffer.Put();
  }
  
  public void SetFromMainMenu( boolean a_FromMainMenu )
  {
    m_FromMainMenu = a_FromMainMenu;
  }
  
  /**
   * The pause menu refills the shared font buffer with its own text, so window 0 is put back on
   * entry.
   */
  public void Init()
  {
    // Refresh Recentered Text.
    RefreshFontBuffer();
  }

  public void Update( boolean a_Pressing, boolean a_Select, boolean a_Holding, C_Vector a_Forward, HeadTransform a_HeadTransform, float a_TimeDelta, C_Graphics a_Graphics, C_TextureManager a_TextureManager, C_Options a_Options )
  {
    // The same yaw formula as the pause menu: forward (0, -1, z) gives 0.
    m_NorthRotation = (float)Math.atan2( -a_Forward.x, -a_Forward.y );
    
    if ( a_Select )
    {
      // Recenters before switching states and passes the root flag, so the pause menu's back leads
      // to the same root.
      m_ParentActivity.Recenter();
      m_ParentActivity.GoToPauseMenu( m_FromMainMenu );
    }
  }

  public void Render( C_Graphics a_Graphics, C_TextureManager a_TextureManager, float [] a_HeadView, float [] a_EyeView, boolean a_RightEye )
  {
    GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );

    // Set the face culling order to front faces
    GLES20.glCullFace( GLES20.GL_FRONT );

    // Enable face culling
    GLES20.glEnable( GLES20.GL_CULL_FACE );

    // The passed head view is replaced by a fixed view that moves the scene 1.7 units down, so
    // head tracking does not move the room here.
    Matrix.setIdentityM( a_HeadView, 0 );
    Matrix.translateM( a_HeadView, 0, 0.0f, -1.7f, 0.0f );
    
    a_Graphics.SetModelViewFromMatrix( a_HeadView );

    a_Graphics.SetGlowShaderParams();
    GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, m_SkyTexHandle );
    m_SkyModel.RenderGlow( a_Graphics );

    // The room is seen from inside, with front faces culled; the text faces the viewer.
    GLES20.glCullFace( GLES20.GL_BACK );

    GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, m_ParentActivity.GetData().m_MainFont.GetTextureID() );

    a_Graphics.SetModelViewFromMatrix( a_HeadView );

    a_Graphics.SetGlowShaderParams();
    GLES20.glDisable( GLES20.GL_DEPTH_TEST );
    // Depth writes are turned off as well as depth tests while the text blends, and both are
    // restored at the end.
    GLES20.glDepthMask( false );
    GLES20.glBlendFunc( GLES20.GL_ONE, GLES20.GL_ONE );
    GLES20.glEnable( GLES20.GL_BLEND );
    m_ParentActivity.GetData().m_MainFontBuffer.RenderGlow( a_Graphics );
    
    //Rotating part
    float [] rotatedMatrix = new float[16];
    // Turns the fixed view about the vertical axis by the gaze yaw, so window 1 follows the head
    // while window 0 stays put.
    Matrix.rotateM( rotatedMatrix, 0, a_HeadView, 0,
                    (float)Math.toDegrees( m_NorthRotation ),
                    0.0f, 1.0f, 0.0f );

    a_Graphics.SetModelViewFromMatrix( rotatedMatrix );

    a_Graphics.SetGlowShaderParams();
    m_RotateFontBuffer.RenderGlow( a_Graphics );
        
    GLES20.glDisable( GLES20.GL_BLEND );
    GLES20.glDepthMask( true );
    GLES20.glEnable( GLES20.GL_DEPTH_TEST );
  }

  /**
   * Both windows get this object as their callback target, but no names are handled.
   */
  public void MenuCallback( String a_Callback )
  {
  }
}
