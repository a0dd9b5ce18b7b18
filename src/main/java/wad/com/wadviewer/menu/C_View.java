package wad.com.wadviewer.menu;

import android.content.res.Resources;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import wad.com.wadviewer.C_Font;
import wad.com.wadviewer.C_RenderBuffer;
import wad.com.wadviewer.C_Vector2;
import wad.com.wadviewer.I_MenuCallbackTarget;

/**
 * Base menu element built from a DOM element. Its children are grouped by control type in a fixed
 * order.
 */
public class C_View
{
    protected C_View[] m_Children;      // all children, grouped by control type
    protected C_Vector2 m_Pos = new C_Vector2();    // position of this menu item in parent menu item's window
    protected C_Vector2 m_Size = new C_Vector2();   // size of this menu
    protected String m_Name = "Unknown";            // name of this menu element for lookup
    protected float m_MenuAlpha = 1; // our global alpha multiplier

    I_MenuCallbackTarget m_CallbackTarget;


    //! Default constructor for type (from DOM description).
    public C_View(Element theElem, C_Font theFont, Resources theResources, I_MenuCallbackTarget theCallbackTarget)
    {
        m_CallbackTarget = theCallbackTarget;

        // initialize name, size and position from XML
        if (theElem.hasAttribute("title")) m_Name   = theElem.getAttribute("title");
        // If both are present, name takes precedence over title.
        if (theElem.hasAttribute("name" )) m_Name   = theElem.getAttribute("name" );
        // A missing attribute keeps its default: position 0,0 and size 0,0. A non-numeric value
        // throws NumberFormatException.
        if (theElem.hasAttribute("x"    )) m_Pos.x  = Float.parseFloat(theElem.getAttribute("x"));
        if (theElem.hasAttribute("y"    )) m_Pos.y  = Float.parseFloat(theElem.getAttribute("y"));
        if (theElem.hasAttribute("width" )) m_Size.x= Float.parseFloat(theElem.getAttribute("width"));
        if (theElem.hasAttribute("height")) m_Size.y= Float.parseFloat(theElem.getAttribute("height"));

        // all descendant elements, collected into their respective containers
        NodeList aFonts     = theElem.getElementsByTagName("font");
        // These lists hold all descendants, not just direct children, so nested controls are
        // collected at this level too.
        NodeList aTextViews = theElem.getElementsByTagName("textview");
        NodeList aButtons   = theElem.getElementsByTagName("button");
        NodeList aImageButtons = theElem.getElementsByTagName("imagebutton");
        NodeList aImageViews   = theElem.getElementsByTagName("imageview");

        // determine how many we need and those that require additional parameters
        // we need this first as it determines the size of the control children pointer array
        // its also the way it's put into the m_Children array
        int aNumTextViews   = aTextViews.getLength();
        int aNumButtons     = aButtons  .getLength();
        int aNumImageButtons= aImageButtons.getLength();
        int aNumImageViews  = aImageViews  .getLength();

        // variables we need in the mean time
        float aScale = 1;

        // if theres a scale
        if (aFonts.getLength() > 0 && ((Element)aFonts.item(0)).hasAttribute("scale"))
            aScale = Float.parseFloat(((Element)aFonts.item(0)).getAttribute("scale"));

        // allocate controls array and attach all menu items
        m_Children = new C_View[aNumTextViews + aNumButtons + aNumImageButtons + aNumImageViews];
        // idx continues across all four loops in the order text views, buttons, image buttons,
        // image views. With 2 text views and 1 button, the button sits at index 2.
        int idx = 0;

        // all text views
        for (int i = 0; i < aNumTextViews; i++, idx++)
        {
            m_Children[idx] = new C_TextView((Element)aTextViews.item(i), theFont, aScale, theResources, m_CallbackTarget);
        }

        // all buttons
        for (int i = 0; i < aNumButtons; i++, idx++)
        {
            m_Children[idx] = new C_Button((Element)aButtons.item(i), theFont, aScale, true, theResources, m_CallbackTarget);
        }

        // all image buttons
        for (int i = 0; i < aNumImageButtons; i++, idx++)
        {
            Element aElem = (Element)aImageButtons.item(i);
            // These four bounds are required on every image button.
            float aLeft = Float.parseFloat(aElem.getAttribute("left"));
            float aRight= Float.parseFloat(aElem.getAttribute("right"));
            float aTop  = Float.parseFloat(aElem.getAttribute("top"));
            float aBottom=Float.parseFloat(aElem.getAttribute("bottom"));
            m_Children[idx] = new C_ImageButton(aElem, theFont, aScale, aLeft, aRight, aTop, aBottom, theResources, m_CallbackTarget);
        }

        // all image views
        for (int i = 0; i < aNumImageViews; i++, idx++)
        {
            Element aElem = (Element)aImageViews.item(i);
            // Image views also require the r, g and b attributes.
            float aLeft = Float.parseFloat(aElem.getAttribute("left"));
            float aRight= Float.parseFloat(aElem.getAttribute("right"));
            float aTop  = Float.parseFloat(aElem.getAttribute("top"));
            float aBottom=Float.parseFloat(aElem.getAttribute("bottom"));
            float aR    = Float.parseFloat(aElem.getAttribute("r"));
            float aG    = Float.parseFloat(aElem.getAttribute("g"));
            float aB    = Float.parseFloat(aElem.getAttribute("b"));
            m_Children[idx] = new C_ImageViewHack(aElem, theFont, aScale, aLeft, aRight, aTop, aBottom, aR, aG, aB, theResources, m_CallbackTarget);
        }
    }

    /**
     * Getters return the internal vectors, so changing the result changes the view.
     */
    public final C_Vector2 GetPos      () { return m_Pos; }
    public void ResetPos                 () { m_Pos.Set(0,0); }
    public final C_Vector2 GetSize     () { return m_Size; }
    public final String GetName     () { return m_Name; }

    /**
     * Stores the alpha and passes it down to every descendant.
     */
    public void SetMenuAlpha(float theAlpha)
    {
        m_MenuAlpha = theAlpha;

        // set menu alpha on all our children
        int aNumChildren = m_Children.length;
        for (int i = 0; i < aNumChildren; i++)
            m_Children[i].SetMenuAlpha(theAlpha);
    }

    //! Places this menu item into the buffer
    public void AddToRenderBuffer(C_RenderBuffer theBuf)
    {
        int aNumChildren = m_Children.length;

        // hand this item onto all children
        for (int i = 0; i < aNumChildren; i++ )
        {
            m_Children[i].AddToRenderBuffer(theBuf);
        }
    }

    //! Passes the cursor state and position on to all children, which may
    //! perform some action or trigger a call to the global callback.
    //! Returns a string callback, or an empty string if nothing happened
    public String UpdateUI(C_Vector2 theCursorPos,  boolean isKeyDown, boolean isKeyUp, C_RenderBuffer theRenderBuffer)
    {

        // Stops at the first child that returns a callback, and later children are not updated
        // this call.
        int aNumChildren = m_Children.length;

        // hand this item onto all children
        for (int i = 0; i < aNumChildren; i++ )
        {
            String aMenuCallback = m_Children[i].UpdateUI(theCursorPos, isKeyDown, isKeyUp, theRenderBuffer);
            if (!aMenuCallback.isEmpty())
                return aMenuCallback;
        }
        return "";
    }

    /**
     * Finds the direct child view with the given name, or null if there is none.
     */
    public C_View GetViewNamed(String theName)
    {
        // check each child for name matching and return if found
        int aNumChildren = m_Children.length;
        // Searches direct children only. The match is exact and case-sensitive, and with duplicate
        // names the first one wins.
        for (int i = 0; i < aNumChildren; i++)
        {
            if (m_Children[i].m_Name.compareTo(theName) == 0)
                return m_Children[i];
        }
        return null;
    }
}
