// Stand-in for the Google VR SDK's GvrActivity (the SDK is served by no registry here): it ties
// the GvrView's render thread to the activity's resume and pause.
package com.google.vr.sdk.base;

import android.app.Activity;

public class GvrActivity extends Activity
{
  private GvrView m_GvrView;

  public void setGvrView(GvrView pGvrView)
  {
    m_GvrView = pGvrView;
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    if (m_GvrView != null) m_GvrView.onResume();
  }

  @Override
  protected void onPause()
  {
    if (m_GvrView != null) m_GvrView.onPause();
    super.onPause();
  }

  @Override
  protected void onDestroy()
  {
    if (m_GvrView != null) m_GvrView.shutdown();
    super.onDestroy();
  }

  public void onCardboardTrigger()
  {
  }
}
