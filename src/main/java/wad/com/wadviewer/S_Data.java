/*
 * Holds the resources that the viewer's states share: the loaded WAD files, the main font and
 * cursor, render buffers for text, the sky model and preview lines, plus automap, sky and option
 * values. The constructor only makes empty buffers and a WAD table of MAX_FILES null slots.
 * LoadGlobalData then loads the textures, font, cursor and sky model; the activity calls it from
 * its surface-creation callback. LoadWads fills the WAD slots from file names found in the wads
 * folder on external storage.
 */
package wad.com.wadviewer;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import wad.com.wadviewer.menu.C_Cursor;

// -------------------------------------------------------------------------------------------------
/**
 * Global data shared between the states
 */
// -------------------------------------------------------------------------------------------------
public class S_Data
{
  // -----------------------------------------------------------------------------------------------
  // Public constants
  // -----------------------------------------------------------------------------------------------
  public static final int MAX_FILES = 8;
  
  // -----------------------------------------------------------------------------------------------
  // Public variables
  // -----------------------------------------------------------------------------------------------
  public C_WadFile [] m_Wads;
  
  public C_Font   m_MainFont;
  public C_Cursor m_Cursor;
  
  /**
   * Texture handle returned by C_Graphics.LoadTexture for the cursor image.
   */
  public int m_CursorTextureID;
  
  // Render buffers
  public C_RenderBuffer m_MainFontBuffer;
  public C_RenderBuffer m_SkyModel;
  public C_LineBuffer   m_PreviewLineBuffer;
  
  // Other stuff
  public boolean m_CheatNoclip;
  public boolean m_VRMode;
  
  // Automap variables
  public int     m_AutomapTextureHandle;
  public float   m_AutomapZoomScale;
  public float   m_AutomapZoomX;
  public float   m_AutomapZoomY;
  
  // Sky stuff
  public int m_SkyTexHandle;
  
  // -----------------------------------------------------------------------------------------------
  // Constructor
  // -----------------------------------------------------------------------------------------------
  S_Data()
  {
    m_MainFontBuffer = new C_RenderBuffer();
    m_SkyModel = new C_RenderBuffer();
    m_PreviewLineBuffer = new C_LineBuffer();
    
    // Noclip starts off and VR mode starts on.
    m_CheatNoclip = false;
    m_VRMode = true;
    
    // A null slot means no WAD is loaded at that index; LoadWads also puts null back when a file
    // fails to load.
    m_Wads = new C_WadFile[MAX_FILES];
    for (int i = 0; i < MAX_FILES; ++i)
    {
      m_Wads[i] = null;
    }
  }
  
  // -----------------------------------------------------------------------------------------------
  /**
   * Load needed global data
   */
  // -----------------------------------------------------------------------------------------------
  public void LoadGlobalData(C_Graphics  pGraphics, 
                             Resources   pResources,
                             Context     pContext)
  {
    // Both texture handles and the font, cursor and sky model are created here rather than in the
    // constructor, once graphics and resources are available.
    m_CursorTextureID  = C_Graphics.LoadTexture(pContext, R.drawable.cursor, true);
    m_MainFont = new C_Font(R.drawable.calibri_extra,
                            R.raw.calibri,
                            pGraphics,
                            pContext,
                            pResources);
    m_Cursor   = new C_Cursor(R.drawable.cursor,
                              0.2f,
                              pGraphics,
                              pContext,
                              pResources);
    m_MainFontBuffer.Allocate(6144, true);
    m_SkyModel.LoadFBX(pResources, R.raw.pausemenu_sky, "Sphere", true);
    
    m_SkyTexHandle = C_Graphics.LoadTexture(pContext, R.drawable.pause_menu_bg, true);
  }
  
  // -----------------------------------------------------------------------------------------------
  /**
   * Load IWAD and other WADs
   */
  // -----------------------------------------------------------------------------------------------
  public void LoadWads(String [] pWadNames, Resources pResources)
  {
    // Count names up to the first unassigned or empty string
    int lStringCount;
    // pWadNames must hold a null or empty entry after the last name, with at most MAX_FILES (8)
    // names before it, since each counted name fills the slot at the same index. Example: a.wad,
    // b.wad and an empty string give a count of 2; names after the empty one are ignored, and
    // slots past the count keep what they held.
    for (lStringCount = 0;
         pWadNames[lStringCount] != null && pWadNames[lStringCount].length() > 0;
         ++lStringCount) ;

    // Load each named file
    for (int lFileIndex = 0; lFileIndex < lStringCount; ++lFileIndex)
    {
      // Allocate new WAD
      m_Wads[lFileIndex] = new C_WadFile();
      
      System.gc();
      
      // Load WAD from the wads folder
      {
        // Same folder the activity creates at start-up: the external storage root plus /wads/.
        String lWadFileName =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/wads/" +
                                                      pWadNames[lFileIndex];
        // Slot lFileIndex holds the file named at the same index in pWadNames, or stays empty when
        // that file is gone or not a WAD.
        if (!m_Wads[lFileIndex].LoadFile(lWadFileName))
        {
          m_Wads[lFileIndex] = null;
        }
      }
    }
  }
};
