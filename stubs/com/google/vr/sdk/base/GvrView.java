// Stand-in for the Google VR SDK's GvrView (the SDK is served by no registry here; it is a device
// and renderer host). While resumed, one render thread calls the renderer about 60 times a second;
// the head's orientation is the rotation of the device's rotation-vector sensor. GL itself is the
// host's GLES20. A plain "Back" button over the view runs the back button listener.
package com.google.vr.sdk.base;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import javax.microedition.khronos.egl.EGLConfig;

public class GvrView extends FrameLayout implements SensorEventListener
{
  public interface StereoRenderer
  {
    void onNewFrame(HeadTransform pHeadTransform);
    void onDrawEye(Eye pEye);
    void onFinishFrame(Viewport pViewport);
    void onSurfaceChanged(int pWidth, int pHeight);
    void onSurfaceCreated(EGLConfig pConfig);
    void onRendererShutdown();
  }

  private static final String TAG = "GvrView";
  private static final float INTERPUPILLARY_DISTANCE = 0.064f;
  private static final long FRAME_NANOS = 1000000000L / 60;

  private StereoRenderer m_Renderer;
  private Thread m_RenderThread;
  private volatile boolean m_Running;
  private boolean m_SurfaceCreated;
  private volatile boolean m_VRMode = true;

  // Device to world rotation of the latest sensor reading, and the turn that recentering adds
  private final float[] m_Sensor = new float[16];
  private final float[] m_Recenter = new float[16];

  private final HeadTransform m_HeadTransform = new HeadTransform();
  private final Eye m_LeftEye = new Eye(Eye.Type.LEFT);
  private final Eye m_RightEye = new Eye(Eye.Type.RIGHT);
  private final Eye m_MonoEye = new Eye(Eye.Type.MONOCULAR);
  private final Viewport m_Viewport = new Viewport();

  public GvrView(Context pContext)
  {
    this(pContext, null);
  }

  public GvrView(Context pContext, AttributeSet pAttributes)
  {
    super(pContext, pAttributes);
    Matrix.setIdentityM(m_Sensor, 0);
    Matrix.setIdentityM(m_Recenter, 0);
  }

  public void setRenderer(StereoRenderer pRenderer)
  {
    m_Renderer = pRenderer;
  }

  /**
   * This stub ignores every argument, while the SDK's GvrView uses them to choose the EGL
   * configuration of its surface.
   */
  public void setEGLConfigChooser(int pRed, int pGreen, int pBlue, int pAlpha, int pDepth, int pStencil)
  {
  }

  /**
   * An empty body in this stub; in the SDK this turns on or off the transition screen shown before
   * the view is placed in a viewer.
   */
  public void setTransitionViewEnabled(boolean pEnabled)
  {
  }

  public void setVRModeEnabled(boolean pEnabled)
  {
    m_VRMode = pEnabled;
  }

  /**
   * A fixed 0.064 in this stub, unlike the SDK, which takes the distance from the parameters of
   * the viewer in use.
   */
  public float getInterpupillaryDistance()
  {
    return INTERPUPILLARY_DISTANCE;
  }

  public void setOnCardboardBackButtonListener(final Runnable pListener)
  {
    Button lBack = new Button(getContext());
    lBack.setText("Back");
    lBack.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View pView)
      {
        pListener.run();
      }
    });
    addView(lBack, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                                    Gravity.TOP | Gravity.START));
  }

  /** Turns the current heading, about the vertical axis, to straight ahead. */
  public synchronized void recenterHeadTracker()
  {
    float lHeading = (float) Math.toDegrees(Math.atan2(m_Sensor[8], m_Sensor[10]));
    Matrix.setRotateM(m_Recenter, 0, -lHeading, 0.0f, 1.0f, 0.0f);
  }

  @Override
  public synchronized void onSensorChanged(SensorEvent pEvent)
  {
    float[] lRowMajor = new float[16];
    SensorManager.getRotationMatrixFromVector(lRowMajor, pEvent.values);
    Matrix.transposeM(m_Sensor, 0, lRowMajor, 0);
  }

  @Override
  public void onAccuracyChanged(Sensor pSensor, int pAccuracy)
  {
  }

  private synchronized void UpdateHead()
  {
    Matrix.multiplyMM(m_HeadTransform.m_Orientation, 0, m_Recenter, 0, m_Sensor, 0);
  }

  void onResume()
  {
    SensorManager lSensors = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
    Sensor lRotation = lSensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    if (lRotation != null)
    {
      lSensors.registerListener(this, lRotation, SensorManager.SENSOR_DELAY_GAME);
    }

    m_Running = true;
    m_RenderThread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        RenderLoop();
      }
    }, "GvrRenderThread");
    m_RenderThread.setDaemon(true);
    m_RenderThread.start();
  }

  void onPause()
  {
    m_Running = false;
    if (m_RenderThread != null && m_RenderThread != Thread.currentThread())
    {
      try
      {
        m_RenderThread.join();
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
      }
    }
    m_RenderThread = null;
    ((SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
  }

  void shutdown()
  {
    onPause();
    if (m_SurfaceCreated)
    {
      m_Renderer.onRendererShutdown();
    }
  }

  private void RenderLoop()
  {
    try
    {
      if (!m_SurfaceCreated)
      {
        // This stub passes null, while the SDK gives the renderer the EGLConfig its surface was
        // created with.
        m_Renderer.onSurfaceCreated(null);
        m_SurfaceCreated = true;
      }
      m_Renderer.onSurfaceChanged(getWidth(), getHeight());

      while (m_Running)
      {
        long lStart = System.nanoTime();
        DrawFrame();
        long lLeft = FRAME_NANOS - (System.nanoTime() - lStart);
        if (lLeft > 0)
        {
          Thread.sleep(lLeft / 1000000L, (int) (lLeft % 1000000L));
        }
      }
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
    catch (RuntimeException e)
    {
      // On a device the app would crash here; the frames stop.
      Log.e(TAG, "Renderer failed", e);
      throw e;
    }
  }

  private void DrawFrame()
  {
    UpdateHead();
    m_Renderer.onNewFrame(m_HeadTransform);

    float[] lHeadView = new float[16];
    m_HeadTransform.getHeadView(lHeadView, 0);
    float lAspect = (getHeight() > 0) ? (float) getWidth() / getHeight() : 1.0f;
    if (m_VRMode)
    {
      m_LeftEye.Set(lHeadView, INTERPUPILLARY_DISTANCE, lAspect / 2.0f);
      m_RightEye.Set(lHeadView, INTERPUPILLARY_DISTANCE, lAspect / 2.0f);
      m_Renderer.onDrawEye(m_LeftEye);
      m_Renderer.onDrawEye(m_RightEye);
    }
    else
    {
      m_MonoEye.Set(lHeadView, 0.0f, lAspect);
      m_Renderer.onDrawEye(m_MonoEye);
    }
    m_Renderer.onFinishFrame(m_Viewport);
  }
}
