// Stand-in for the Google VR SDK's Eye (the SDK is served by no registry here): one eye's view,
// the head view shifted by half the interpupillary distance, and a fixed field of view.
package com.google.vr.sdk.base;

import android.opengl.Matrix;

public class Eye
{
  public static class Type
  {
    public static final int MONOCULAR = 0;
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
  }

  private static final float FIELD_OF_VIEW_Y = 90.0f;

  private final int m_Type;
  private final float[] m_EyeView = new float[16];
  private final float[] m_Perspective = new float[16];
  private float m_Aspect = 1.0f;

  Eye(int pType)
  {
    m_Type = pType;
  }

  void Set(float[] pHeadView, float pInterpupillaryDistance, float pAspect)
  {
    // The left eye sits half the distance to the left, so the world moves right in its view.
    float lShift = 0.0f;
    if (m_Type == Type.LEFT)  lShift =  pInterpupillaryDistance / 2.0f;
    if (m_Type == Type.RIGHT) lShift = -pInterpupillaryDistance / 2.0f;
    float[] lTranslate = new float[16];
    Matrix.setIdentityM(lTranslate, 0);
    Matrix.translateM(lTranslate, 0, lShift, 0.0f, 0.0f);
    Matrix.multiplyMM(m_EyeView, 0, lTranslate, 0, pHeadView, 0);
    m_Aspect = pAspect;
  }

  public int getType()
  {
    return m_Type;
  }

  public float[] getEyeView()
  {
    return m_EyeView;
  }

  public float[] getPerspective(float pNear, float pFar)
  {
    Matrix.perspectiveM(m_Perspective, 0, FIELD_OF_VIEW_Y, m_Aspect, pNear, pFar);
    return m_Perspective;
  }
}
