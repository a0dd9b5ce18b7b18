/*
 * Previews the line geometry held in S_Data inside the sky, and returns to the main menu on
 * select. Update puts a camera three units back along the gaze each frame. Render draws the sky
 * with the eye view, then the lines with a translation-only view built from that camera, so the
 * lines shift as the head turns.
 */
package wad.com.wadviewer.state;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.google.vr.sdk.base.HeadTransform;

import wad.com.wadviewer.C_Graphics;
import wad.com.wadviewer.C_Options;
import wad.com.wadviewer.C_TextureManager;
import wad.com.wadviewer.C_Vector;
import wad.com.wadviewer.WadViewerActivity;

public class C_PreviewState implements I_GameState
{
  // Composition
  private WadViewerActivity m_ParentActivity;

  private C_Vector m_CameraPos = new C_Vector();
  
  // When set, the preview lines are not rendered.
  private boolean m_BlackHack = false;
  
  public C_PreviewState( WadViewerActivity a_ParentActivity )
  {
    m_ParentActivity = a_ParentActivity;
  }
  
  public void Load( C_Graphics a_Graphics, Resources a_Resources, Context a_Context )
  {
  }

  public void Init()
  {
  }
  
  public void Update( boolean a_Pressing, boolean a_Select, boolean a_Holding, C_Vector a_Forward, HeadTransform a_HeadTransform, float a_TimeDelta, C_Graphics a_Graphics, C_TextureManager a_TextureManager, C_Options a_Options )
  {
    // With forward (0, 1, 0) this gives (0, -3, 0).
    m_CameraPos = a_Forward.Times( -3.0f );
    
    if ( a_Select )
    {
      m_ParentActivity.ReturnToMainMenu();
    }
    
    // The flag is cleared on every Update, and nothing in this class sets it.
    m_BlackHack = false;
  }
  
  public void Render( C_Graphics a_Graphics, C_TextureManager a_TextureManager, float [] a_HeadView, float [] a_EyeView, boolean a_RightEye )
  {
    GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );

    // Set the face culling order to front faces
    GLES20.glCullFace( GLES20.GL_FRONT );

    // Enable face culling
    GLES20.glEnable( GLES20.GL_CULL_FACE );

    // Set the camera position (View matrix)
    a_Graphics.SetModelViewFromMatrix( a_EyeView );
    
    // Render the sky
    a_Graphics.SetGlowShaderParams();
    GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, m_ParentActivity.GetData().m_SkyTexHandle );
    m_ParentActivity.GetData().m_SkyModel.RenderGlow( a_Graphics );

    if ( m_BlackHack )
    {
      return;
    }
    
    // Set the camera position (View matrix)
    Matrix.setIdentityM( a_HeadView, 0 );
    // Negates the camera position and swaps y and z to move from world axes to GL axes. Camera (0,
    // -3, 0) becomes a translation of (0, 0, 3).
    Matrix.translateM( a_HeadView, 0, -m_CameraPos.x, -m_CameraPos.z, -m_CameraPos.y );

    a_Graphics.SetModelViewFromMatrix( a_HeadView );

    a_Graphics.SetLineShaderParams();
    m_ParentActivity.GetData().m_PreviewLineBuffer.Render( a_Graphics );
  }
}
