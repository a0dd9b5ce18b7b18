/*
 * Contract for each screen state: Load once with resources, Init on each entry, then Update with
 * input and gaze and Render for each eye. The states shown need Load to run before Init.
 */
package wad.com.wadviewer.state;

import android.content.Context;
import android.content.res.Resources;

import com.google.vr.sdk.base.HeadTransform;

import wad.com.wadviewer.C_Graphics;
import wad.com.wadviewer.C_Options;
import wad.com.wadviewer.C_TextureManager;
import wad.com.wadviewer.C_Vector;

// A poor-man's finite state machine
public interface I_GameState
{
  void Load( C_Graphics a_Graphics, Resources a_Resources, Context a_Context );
  
  void Init();

  void Update( boolean a_Pressing, boolean a_Select, boolean a_Holding, C_Vector a_Forward, HeadTransform a_HeadTransform, float a_TimeDelta, C_Graphics a_Graphics, C_TextureManager a_TextureManager, C_Options a_Options );

  void Render( C_Graphics a_Graphics, C_TextureManager a_TextureManager, float [] a_HeadView, float [] a_EyeView, boolean a_RightEye );
}
