/*
 * A non-interactive image: it keeps the base image quad but tints it with a fixed colour. It
 * replaces UpdateUI so the element is never hit-tested and never recoloured.
 */
package wad.com.wadviewer.menu;

import android.content.res.Resources;

import org.w3c.dom.Element;

import wad.com.wadviewer.C_Font;
import wad.com.wadviewer.C_RenderBuffer;
import wad.com.wadviewer.C_Vector2;
import wad.com.wadviewer.I_MenuCallbackTarget;

public class C_ImageViewHack extends C_ImageButton
{
	public C_ImageViewHack(Element anElement, C_Font aFont, float aFontScale, float aUVLeft, float aUVRight, float aUVTop, float aUVBottom, float aColorRed, float aColorGreen, float aColorBlue, Resources aResources, I_MenuCallbackTarget aCallbackTarget)
	{
		super(anElement, aFont, aFontScale, aUVLeft, aUVRight, aUVTop, aUVBottom, aResources, aCallbackTarget);
		// Overrides SetImage's 0.7 grey on the quad's two triangles; this colour reaches the font
		// buffer through AddToRenderBuffer.
		m_Buffer.TintColors(aColorRed, aColorGreen, aColorBlue, 1.0f, 0, 2, false);
	}
	
	/**
	 * Writes no tint into aFontBuffer, so the copied colour stays, and never returns a click
	 * string.
	 */
	public String UpdateUI(C_Vector2 aPressPos, boolean aPressingScreen, boolean aClickingScreen, C_RenderBuffer aFontBuffer)
	{		
		return "";
	}
}
