/*
 * A menu button that draws tinted text and an optional nine-slice outline, and reports its "click"
 * attribute string when a click lands on it. AddToRenderBuffer copies both buffers into a shared
 * font buffer and records the triangle range they occupy. Each frame, UpdateUI hit-tests the press
 * point and recolours only that range. UpdateUI therefore depends on AddToRenderBuffer having been
 * called first. m_WasPressingScreen carries the previous frame's press state, so the pressed look
 * starts only on a new press over the button.
 */
package wad.com.wadviewer.menu;

import android.content.res.Resources;

import org.w3c.dom.Element;

import wad.com.wadviewer.C_Font;
import wad.com.wadviewer.C_RenderBuffer;
import wad.com.wadviewer.C_Util;
import wad.com.wadviewer.C_Vector;
import wad.com.wadviewer.C_Vector2;
import wad.com.wadviewer.I_MenuCallbackTarget;

public class C_Button extends C_TextView
{
	/**
	 * True from a press that begins over the button until the press ends, the pointer leaves, or a
	 * click is reported.
	 */
	private boolean m_Clicking;
	/**
	 * Press state from the previous UpdateUI call, used to detect the frame on which a press
	 * begins.
	 */
	private boolean m_WasPressingScreen;
	
	private C_RenderBuffer m_OutlineBuffer;
	protected boolean m_ShowOutline;
	
	/**
	 * Idle, hover and pressed colours; UpdateUI multiplies each by m_MenuAlpha before tinting.
	 */
	protected final float NORMAL_R = 0.3f;
	protected final float NORMAL_G = 0.6f;
	protected final float NORMAL_B = 1.0f;
	
	protected final float HIGHLIGHT_R = 1.0f;
	protected final float HIGHLIGHT_G = 0.85f;
	protected final float HIGHLIGHT_B = 0.2f;
	
	protected final float CLICK_R = 1.0f;
	protected final float CLICK_G = 1.0f;
	protected final float CLICK_B = 1.0f;
	
	private String m_ClickFunction;
	
	public C_Button(Element anElement, C_Font aFont, float aFontScale, boolean aDrawOutline, Resources aResources, I_MenuCallbackTarget aCallbackTarget)
	{
		super(anElement, aFont, aFontScale, aResources, aCallbackTarget);
		m_Clicking = false;
		m_WasPressingScreen = false;
		m_OutlineBuffer = new C_RenderBuffer();
		
		m_ClickFunction = anElement.getAttribute("click");
		
		// Override in case we don't want to show this
		m_ShowOutline = aDrawOutline;
		// Only the exact value "false" turns the outline off; any other value keeps aDrawOutline.
		if (anElement.hasAttribute("outline"))
		{
			if (anElement.getAttribute("outline").compareTo("false") == 0)
			{
				m_ShowOutline = false;
			}
		}
		
		if (m_ShowOutline)
		{		
			// 16 triangles is eight quads of two triangles: the nine-slice border without its
			// centre.
			m_OutlineBuffer.Allocate(16, false);
			CreateOutline(C_Util.BUTTON_OUTLINE_SIZE);
		}
		
		// Counts are in triangles, two per character, so a 4-letter label tints triangles 0 to 8.
		m_Buffer.TintColors(NORMAL_R, NORMAL_G, NORMAL_B, 1.0f, 0, m_TextLength * 2, false);
		if (m_ShowOutline)
		{
			m_OutlineBuffer.TintColors(NORMAL_R, NORMAL_G, NORMAL_B, 1.0f, 0, 16, false);
		}
	}
	
	/**
	 * Rebuilds the eight border quads around the rectangle m_Pos/m_Size, with y negated so the
	 * layout's downward y becomes upward. The border is inset into the rectangle. For example, pos
	 * (10,5), size (100,20) and width 2 give the outer edges 10, -5, 110, -25 and the inner edges
	 * 12, -7, 108, -23.
	 */
	private void CreateOutline(float aBorderWidth)
	{
		m_OutlineBuffer.Reset();
		
		float left = m_Pos.x;
		float top = -m_Pos.y;
		float right = m_Pos.x + m_Size.x;
		float bottom = -m_Pos.y - m_Size.y;
		float innerLeft = left + aBorderWidth;
		float innerTop = top - aBorderWidth;
		float innerRight = right - aBorderWidth;
		float innerBottom = bottom + aBorderWidth;
		
		// Texture coordinates are in 32ths of the texture. The edge quads use the same u or v on
		// both sides, so each one stretches a single texel line along its length.
		float uLeft = 28.0f / 32.0f;
		float vTop = 16.0f / 32.0f;
		float uInnerLeft = 30.0f / 32.0f;
		float vInnerTop = 20.0f / 32.0f;
		float uRight = 32.0f / 32.0f;
		float vBottom = 24.0f / 32.0f;
		
		// Nine-slice outline, one quad per slice
		// Top-left
		m_OutlineBuffer.AddQuad(new C_Vector(left, top, 0.0f),
								new C_Vector(left, innerTop, 0.0f),
								new C_Vector(innerLeft, innerTop, 0.0f),
								new C_Vector(innerLeft, top, 0.0f),
								new C_Vector2(uLeft, vTop),
								new C_Vector2(uLeft, vInnerTop),
								new C_Vector2(uInnerLeft, vInnerTop),
								new C_Vector2(uInnerLeft, vTop),
								1.0f, 0);
		
		// Top
		m_OutlineBuffer.AddQuad(new C_Vector(innerLeft, top, 0.0f),
				new C_Vector(innerLeft, innerTop, 0.0f),
				new C_Vector(innerRight, innerTop, 0.0f),
				new C_Vector(innerRight, top, 0.0f),
				new C_Vector2(uInnerLeft, vTop),
				new C_Vector2(uInnerLeft, vInnerTop),
				new C_Vector2(uInnerLeft, vInnerTop),
				new C_Vector2(uInnerLeft, vTop),
				1.0f, 0);
				
		// Top-right
		m_OutlineBuffer.AddQuad(new C_Vector(innerRight, top, 0.0f),
				new C_Vector(innerRight, innerTop, 0.0f),
				new C_Vector(right, innerTop, 0.0f),
				new C_Vector(right, top, 0.0f),
				new C_Vector2(uInnerLeft, vTop),
				new C_Vector2(uInnerLeft, vInnerTop),
				new C_Vector2(uRight, vInnerTop),
				new C_Vector2(uRight, vTop),
				1.0f, 0);
		
		// Left
		m_OutlineBuffer.AddQuad(new C_Vector(left, innerTop, 0.0f),
				new C_Vector(left, innerBottom, 0.0f),
				new C_Vector(innerLeft, innerBottom, 0.0f),
				new C_Vector(innerLeft, innerTop, 0.0f),
				new C_Vector2(uLeft, vInnerTop),
				new C_Vector2(uLeft, vInnerTop),
				new C_Vector2(uInnerLeft, vInnerTop),
				new C_Vector2(uInnerLeft, vInnerTop),
				1.0f, 0);
		
		// Right
		m_OutlineBuffer.AddQuad(new C_Vector(innerRight, innerTop, 0.0f),
				new C_Vector(innerRight, innerBottom, 0.0f),
				new C_Vector(right, innerBottom, 0.0f),
				new C_Vector(right, innerTop, 0.0f),
				new C_Vector2(uInnerLeft, vInnerTop),
				new C_Vector2(uInnerLeft, vInnerTop),
				new C_Vector2(uRight, vInnerTop),
				new C_Vector2(uRight, vInnerTop),
				1.0f, 0);
				
		// Bottom-left
		m_OutlineBuffer.AddQuad(new C_Vector(left, innerBottom, 0.0f),
				new C_Vector(left, bottom, 0.0f),
				new C_Vector(innerLeft, bottom, 0.0f),
				new C_Vector(innerLeft, innerBottom, 0.0f),
				new C_Vector2(uLeft, vInnerTop),
				new C_Vector2(uLeft, vBottom),
				new C_Vector2(uInnerLeft, vBottom),
				new C_Vector2(uInnerLeft, vInnerTop),
				1.0f, 0);
		
		// Bottom
		m_OutlineBuffer.AddQuad(new C_Vector(innerLeft, innerBottom, 0.0f),
				new C_Vector(innerLeft, bottom, 0.0f),
				new C_Vector(innerRight, bottom, 0.0f),
				new C_Vector(innerRight, innerBottom, 0.0f),
				new C_Vector2(uInnerLeft, vInnerTop),
				new C_Vector2(uInnerLeft, vBottom),
				new C_Vector2(uInnerLeft, vBottom),
				new C_Vector2(uInnerLeft, vInnerTop),
				1.0f, 0);
		
		// Bottom-right
		m_OutlineBuffer.AddQuad(new C_Vector(innerRight, innerBottom, 0.0f),
				new C_Vector(innerRight, bottom, 0.0f),
				new C_Vector(right, bottom, 0.0f),
				new C_Vector(right, innerBottom, 0.0f),
				new C_Vector2(uInnerLeft, vInnerTop),
				new C_Vector2(uInnerLeft, vBottom),
				new C_Vector2(uRight, vBottom),
				new C_Vector2(uRight, vInnerTop),
				1.0f, 0);
	}
	
	/**
	 * Flips the press y, then subtracts m_Pos to get button-local coordinates and tests them
	 * against the size, edges included. For example, pos (10,5), size (100,20) and press (50,-15)
	 * give local (40,10), which is inside.
	 */
	public String UpdateUI(C_Vector2 aPressPos, boolean aPressingScreen, boolean aClickingScreen, C_RenderBuffer aFontBuffer)
	{
		String clickFunction = "";
		
		C_Vector2 pressPos = new C_Vector2(aPressPos.x, -aPressPos.y);
		pressPos.Subtract(m_Pos);
		boolean overlap = (pressPos.x >= 0.0f && pressPos.x <= m_Size.x && pressPos.y >= 0.0f && pressPos.y <= m_Size.y);
		
		float red;
		float green;
		float blue;
					
		if (overlap)
		{
			// Only a press that starts while over the button enters the pressed state, so dragging
			// onto it while held does not.
			if (aPressingScreen && !m_WasPressingScreen)
				m_Clicking = true;
			
			if (!aPressingScreen) 
				m_Clicking = false;
			
			// A click returns this button's string and drops the pressed state, so that frame
			// shows the hover colour.
			if (aClickingScreen)
			{
				clickFunction = m_ClickFunction;
				m_Clicking = false;
			}
					
			if (m_Clicking)
			{
				red = CLICK_R * m_MenuAlpha;
				green = CLICK_G * m_MenuAlpha;
				blue = CLICK_B * m_MenuAlpha;
			}
			else
			{
				red = HIGHLIGHT_R * m_MenuAlpha;
				green = HIGHLIGHT_G * m_MenuAlpha;
				blue = HIGHLIGHT_B * m_MenuAlpha;
			}
		}
		else
		{
			// Leaving the button cancels the press; because of the edge check at 193, re-entering
			// while still held does not restore it.
			m_Clicking = false;
			red = NORMAL_R * m_MenuAlpha;
			green = NORMAL_G * m_MenuAlpha;
			blue = NORMAL_B * m_MenuAlpha;
		}
				
		// Uses the range recorded by the last AddToRenderBuffer into aFontBuffer; before that call
		// the range is unset.
		aFontBuffer.TintColors(red, green, blue, 1.0f, m_BufferStart, m_BufferEnd, false);
		
		// Stored after the checks so that the next call can compare against this frame.
		m_WasPressingScreen = aPressingScreen;
		
		return clickFunction;
	}
	
	/**
	 * Records the triangle range before appending. For example, with 30 triangles already present,
	 * a 4-letter label with an outline gives the range 30 to 54 (8 text triangles plus 16 outline
	 * triangles).
	 */
	public void AddToRenderBuffer(C_RenderBuffer aFontBuffer)
	{
		// Render the buffer's verts to the global scratch buffer
		m_BufferStart = aFontBuffer.GetNumTris();
		if (m_ShowOutline)
			m_BufferEnd = m_BufferStart + m_TextLength * 2 + 16;
		else
			m_BufferEnd = m_BufferStart + m_TextLength * 2;
		
		aFontBuffer.AddFromRenderBuffer(m_Buffer);
		aFontBuffer.AddFromRenderBuffer(m_OutlineBuffer);
	}
}
