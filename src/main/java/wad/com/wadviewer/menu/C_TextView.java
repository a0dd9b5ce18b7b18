/*
 * A text element laid out from XML attributes: text, scale and colour are read, and the text is
 * centred in the view's rectangle in its own buffer. AddToRenderBuffer copies that buffer into a
 * shared font buffer and records the triangle range used, so subclasses can recolour it in place
 * later.
 */
package wad.com.wadviewer.menu;

import android.content.res.Resources;

import org.w3c.dom.Element;

import wad.com.wadviewer.C_Font;
import wad.com.wadviewer.C_RenderBuffer;
import wad.com.wadviewer.C_Vector2;
import wad.com.wadviewer.I_MenuCallbackTarget;

public class C_TextView extends C_View
{
	protected C_RenderBuffer m_Buffer;
	/**
	 * Triangle range in the shared font buffer, end exclusive; it is set only by
	 * AddToRenderBuffer.
	 */
	protected int m_BufferStart;
	protected int m_BufferEnd;
	
	/**
	 * Character count; each character takes two triangles in every range calculation.
	 */
	protected int m_TextLength;
	
	private final float TEXTVIEW_R = 0.7f;
	private final float TEXTVIEW_G = 0.7f;
	private final float TEXTVIEW_B = 0.7f;
	
	protected float m_Red;
	protected float m_Green;
	protected float m_Blue;
	
	protected float m_FontScale;
	
	public C_TextView(Element anElement, C_Font aFont, float aFontScale, Resources aResources, I_MenuCallbackTarget aCallbackTarget)
	{
		super(anElement, aFont, aResources, aCallbackTarget);
		m_Buffer = new C_RenderBuffer();
		m_TextLength = 0;
		
		m_Red = TEXTVIEW_R;
		m_Green = TEXTVIEW_G;
		m_Blue = TEXTVIEW_B;
		
		// Optional attributes override the defaults. A malformed number makes Float.parseFloat
		// throw NumberFormatException.
		if (anElement.hasAttribute("scale"))
		{
			aFontScale = Float.parseFloat(anElement.getAttribute("scale"));
		}
		
		if (anElement.hasAttribute("red"))
		{
			m_Red = Float.parseFloat(anElement.getAttribute("red"));
		}
		
		if (anElement.hasAttribute("green"))
		{
			m_Green = Float.parseFloat(anElement.getAttribute("green"));
		}
		
		if (anElement.hasAttribute("blue"))
		{
			m_Blue = Float.parseFloat(anElement.getAttribute("blue"));
		}
		
		m_FontScale = aFontScale;		
		SetText(anElement.getAttribute("text"), aFont);
	}
	
	public final C_RenderBuffer GetRenderBuffer()
	{
		return m_Buffer;
	}
	
	/**
	 * Centres the text in the rectangle, with y flipped. For example, pos (10,5), size (100,20)
	 * and a text size of (40,8) give left 10+50-20 = 40 and top -5-10+4 = -11.
	 */
	public void SetText(String aText, C_Font aFont)
	{		
		float left = m_Pos.x;
		float top = m_Pos.y;
		float width = m_Size.x;
		float height = m_Size.y;
		
		C_Vector2 textSize = aFont.GetSize(aText, m_FontScale);
		left += width * 0.5f - textSize.x * 0.5f;
		top = -top - height * 0.5f + textSize.y * 0.5f;

		m_Buffer.Reset();
		aFont.PrintToBuffer(aText, left, top, m_FontScale, m_Buffer, false);
		m_TextLength = aText.length();
		
		// Set the text color
		m_Buffer.TintColors(m_Red, m_Green, m_Blue, 1.0f, 0, m_TextLength * 2, false);
	}
	
	public void AddToRenderBuffer(C_RenderBuffer aFontBuffer)
	{
		// Render the buffer's verts to the global scratch buffer
		m_BufferStart = aFontBuffer.GetNumTris();
		m_BufferEnd = m_BufferStart + m_TextLength * 2;
		aFontBuffer.AddFromRenderBuffer(m_Buffer);
	}
}
