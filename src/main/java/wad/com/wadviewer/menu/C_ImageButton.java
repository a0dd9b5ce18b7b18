/*
 * A button whose buffer holds one textured quad, cut from a given UV rectangle, in place of text.
 * The base constructor first lays out the text from the element, and SetImage then replaces it.
 * The outline is never shown, because false is passed and the "outline" attribute can only turn it
 * off.
 */
package wad.com.wadviewer.menu;

import android.content.res.Resources;

import org.w3c.dom.Element;

import wad.com.wadviewer.C_Font;
import wad.com.wadviewer.C_Vector;
import wad.com.wadviewer.C_Vector2;
import wad.com.wadviewer.I_MenuCallbackTarget;

public class C_ImageButton extends C_Button
{
	public C_ImageButton(Element anElement, C_Font aFont, float aFontScale, float aUVLeft, float aUVRight, float aUVTop, float aUVBottom, Resources aResources, I_MenuCallbackTarget aCallbackTarget)
	{
		super(anElement, aFont, aFontScale, false, aResources, aCallbackTarget);
		SetImage(aUVLeft, aUVRight, aUVTop, aUVBottom);
	}
	
	public void SetImage(float aUVLeft, float aUVRight, float aUVTop, float aUVBottom)
	{
		// Set to 1 so the inherited count of two triangles per character covers exactly this one
		// quad when ranges are recorded and tinted.
		m_TextLength = 1;
		
		float left = m_Pos.x;
		float top = m_Pos.y;
		float width = m_Size.x;
		float height = m_Size.y;
		
		m_Buffer.Reset();
		m_Buffer.Allocate(2, false);
		m_Buffer.AddQuad(new C_Vector(left, top, 0.0f),
						 new C_Vector(left, top - height, 0.0f),
                         new C_Vector(left + width, top - height, 0.0f),
                         new C_Vector(left + width, top, 0.0f),
			 			 new C_Vector2(aUVLeft, aUVTop),
                         new C_Vector2(aUVLeft, aUVBottom),
                         new C_Vector2(aUVRight, aUVBottom),
                         new C_Vector2(aUVRight, aUVTop), 1.0f, 0);
	
		// Grey is the starting colour only; the inherited UpdateUI recolours this range in the
		// font buffer every frame.
		m_Buffer.TintColors(0.7f, 0.7f, 0.7f, 1.0f, 0, m_TextLength * 2, false);
	}
	

}
