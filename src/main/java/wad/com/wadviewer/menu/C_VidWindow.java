package wad.com.wadviewer.menu;

import android.content.res.Resources;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import wad.com.wadviewer.C_Font;
import wad.com.wadviewer.C_Quat;
import wad.com.wadviewer.C_RenderBuffer;
import wad.com.wadviewer.C_Util;
import wad.com.wadviewer.C_Vector;
import wad.com.wadviewer.C_Vector2;
import wad.com.wadviewer.I_MenuCallbackTarget;

/**
 * A menu panel placed in 3D space, built from the "window" elements of an XML resource. Its
 * triangles go into a shared render buffer and are then rotated and moved to m_Position.
 */
public class C_VidWindow
{

    private C_View[] m_Windows;
    private C_Vector2 m_Size  = new C_Vector2(1,1);    // size of our main window
    private C_Vector2 m_Pos2D = new C_Vector2(0,0);
    /**
     * Starts far outside any window extent, so no control counts as under the cursor until
     * SetCursor is called.
     */
    private C_Vector2 m_CursorPos = new C_Vector2(Float.MAX_VALUE,Float.MAX_VALUE);
    private float m_CursorBrightness;
    private boolean m_CursorVisible = false;

    private C_Vector m_Position;    // this is the position in the game's coord system
    private C_Quat m_Rotation;      // this is the rotation in the game's coord system
    private int m_RenderBufferOffset;
    private int m_RenderBufferEnd;

    private I_MenuCallbackTarget m_CallbackTarget;

    public C_VidWindow(int theXMLWindowRsrcID, C_Font theFont, C_Vector theCentre, C_Quat theRotation, Resources theResources, I_MenuCallbackTarget theCallbackTarget)
    {
        m_CallbackTarget = theCallbackTarget;
        m_Position = theCentre;
        m_Rotation = theRotation;

        // Any failure while loading is printed and swallowed, and the panel then has no views.
        try {

            InputStream aFile = theResources.openRawResource(theXMLWindowRsrcID);
            DocumentBuilderFactory aDocBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder aDocBuilder = aDocBuilderFactory.newDocumentBuilder();
            Document doc = aDocBuilder.parse (aFile);
            aFile.close();

            // normalize text representation
            doc.getDocumentElement().normalize ();

            // our windows
            NodeList aWindows = doc.getElementsByTagName("window");
            // getElementsByTagName returns only elements, so each slot gets a view.
            m_Windows = new C_View[aWindows.getLength()];

            // build a view for each window element
            for (int i = 0; i < aWindows.getLength(); i++)
            {
                Node aWindow = aWindows.item(i);
                if (aWindow.getNodeType() == Node.ELEMENT_NODE)
                {
                    C_View aView = new C_View((Element)aWindow,   theFont, theResources, theCallbackTarget);

                    // Every window overwrites these values, so the last window wins. With widths
                    // 100 then 200, m_Size.x ends as 200.
                    m_Size .Set(aView.GetSize());   // copy size and pos of the view
                    m_Pos2D.Set(aView.GetPos() );

                    m_Windows[i] = aView;
                }
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    public C_Vector  GetPos     () { return m_Position; }
    public C_Vector2 GetSize    () { return m_Size; }       // returns the window's 2D size
    public C_Vector2 GetPos2D   () { return m_Pos2D; }      // returns the window's 2D position
    public C_Quat    GetRotation() { return m_Rotation; }

    /**
     * Records this panel's range in vertex indices (triangles times 3). With 10 triangles already
     * in the buffer, the offset is 30. Rotating before shifting turns the panel about its own
     * origin, then moves it into place.
     */
    public void AddToRenderBuffer(C_RenderBuffer theRenderBuffer)
    {
        // remember this before adding our windows. Its the first triangle in our
        // reserved block
        m_RenderBufferOffset = theRenderBuffer.GetNumTris() * C_Util.VERTICES_PER_TRI;


        // add all windows
        for (int i = 0; i < m_Windows.length; i++) m_Windows[i].AddToRenderBuffer(theRenderBuffer);

        // and remember the last triangle at the end of this
        m_RenderBufferEnd = theRenderBuffer.GetNumTris() * C_Util.VERTICES_PER_TRI;

        // now rotate all the new triangles
        theRenderBuffer.Rotate(m_Rotation, m_RenderBufferOffset, m_RenderBufferEnd);

        // and shift all the new triangles
        theRenderBuffer.Shift(m_Position, m_RenderBufferOffset, m_RenderBufferEnd);
    }

    /**
     * Needs at least one window element.
     */
    public C_View GetMainWindow()
    { return m_Windows[0]; }

    public void SetCursor(boolean theVisible, C_Vector2 theCursor, float theCursorBrightness)
    {
        m_CursorVisible = theVisible;
        // Stores the caller's vector, so later changes to it move the cursor.
        m_CursorPos = theCursor;
        m_CursorBrightness = theCursorBrightness;
    }

    public void HideCursor() { m_CursorVisible = false; }

    public void SetMenuAlpha(float theAlpha)
    {
        // call same method on all subwindows
        for (int i = 0; i < m_Windows.length; i++)
            m_Windows[i].SetMenuAlpha(theAlpha);
    }

    public void UpdateUI(boolean pressed, boolean pressedReleased, C_RenderBuffer theRenderBuffer)
    {
        // While the cursor is hidden, press states are dropped so no control can fire, but
        // controls are still updated.
        if (!m_CursorVisible)
            pressed = pressedReleased = false;

        String aCallback = "";
        for (int i = 0; i < m_Windows.length; i++)
        {
            // update the window's controls
            aCallback = m_Windows[i].UpdateUI(m_CursorPos, pressed, pressedReleased, theRenderBuffer);

            // The first non-empty callback wins, and later windows are not updated this frame.
            if (!aCallback.isEmpty())
                break;  // perform callback action, stop looking for controls
        }

        // transfer the colors to the render buffer
        theRenderBuffer.PutColors();

        if (!aCallback.isEmpty())
            m_CallbackTarget.MenuCallback(aCallback);
    }
}
