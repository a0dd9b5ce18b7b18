// Stand-in for the Google VR SDK's HeadTransform (the SDK is served by no registry here): the
// head's orientation as a 4x4 column-major rotation, looking down -z with y up at identity.
package com.google.vr.sdk.base;

import android.opengl.Matrix;

public class HeadTransform
{
  final float[] m_Orientation = new float[16];

  public HeadTransform()
  {
    Matrix.setIdentityM(m_Orientation, 0);
  }

  /** World to head: the inverse, so the transpose, of the orientation. */
  public void getHeadView(float[] pHeadView, int pOffset)
  {
    Matrix.transposeM(pHeadView, pOffset, m_Orientation, 0);
  }

  public void getForwardVector(float[] pForward, int pOffset)
  {
    for (int i = 0; i < 3; i++) pForward[pOffset + i] = -m_Orientation[8 + i];
  }

  public void getRightVector(float[] pRight, int pOffset)
  {
    for (int i = 0; i < 3; i++) pRight[pOffset + i] = m_Orientation[i];
  }
}
