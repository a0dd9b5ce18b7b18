/*
 * Loads a bitmap font from a texture and a raw text resource of integers: the atlas width and
 * height, then each printable character's pixel edges, stored as texture fractions. PrintToBuffer
 * lays out one textured quad per character from left to right. GetSize measures the same layout
 * without drawing it.
 */
package wad.com.wadviewer;

import android.content.Context;
import android.content.res.Resources;

public class C_Font {
	/**
	 * Numbers are read in order: width, then height, then a left,right pair for every character
	 * from ' ' to '~', then a top,bottom pair for each. Lefts and rights are widened by one pixel.
	 * Example: at width 512, a left of 33 becomes 32/512 = 0.0625.
	 */
	public C_Font(int TextureID, int FontDataID, C_Graphics Graphics, Context TheContext, Resources AppResources)
	{
		m_TextureID = C_Graphics.LoadTexture(TheContext, TextureID, true, false);
		String FontData = C_Util.ReadRawTextFile(AppResources, FontDataID);
		StartSearch(FontData);
						
		float FontWidth = GetNextNumber();
		float FontHeight = GetNextNumber();
		
		// Converts width fractions into height units. Example: a 512x256 atlas gives 2.
		m_WidthScale = FontWidth / FontHeight;
	
		for (int i = 0; i < MAX_ASCII_CHARS; i++)
		{
			m_Lefts[i] = (GetNextNumber() - 1) / FontWidth;
			m_Rights[i] = (GetNextNumber() + 1) / FontWidth;
		}

		for (int i = 0; i < MAX_ASCII_CHARS; i++)
		{
			m_Tops[i] = GetNextNumber() / FontHeight;
			m_Bottoms[i] = GetNextNumber() / FontHeight;
		}
	}
	
	public int GetTextureID()
	{
		return m_TextureID;
	}
	
	private void StartSearch(String SearchString)
	{
		m_SearchString = SearchString;
		m_SearchOffset = 0;
	}
	
	/**
	 * Skips non-digits, then reads one run of digits, so '-' and '.' act as separators. At the end
	 * of the text the substring is empty and Integer.parseInt throws.
	 */
	private int GetNextNumber()
	{
		int SearchLength = m_SearchString.length();
		int SearchOffset = m_SearchOffset;
		while ((SearchOffset < SearchLength) &&
		       ((m_SearchString.charAt(SearchOffset) < '0') ||
		    	(m_SearchString.charAt(SearchOffset) > '9')))
		{
			SearchOffset++;
		}
		
		int FoundNumberOffset = SearchOffset;
		
		while ((SearchOffset < SearchLength) &&
			   ((m_SearchString.charAt(SearchOffset) >= '0') &&
			    (m_SearchString.charAt(SearchOffset) <= '9')))
		{
			SearchOffset++;
		}
		
		String NumberString = m_SearchString.substring(FoundNumberOffset, SearchOffset);
		m_SearchOffset = SearchOffset;
		
		return(Integer.parseInt(NumberString));
	}
	
	/**
	 * Reallocates only when the buffer's capacity is not two triangles per character. Quads grow
	 * downward from StartY, with height equal to the UV height times HeightScale and width scaled
	 * by m_WidthScale to keep pixel proportions. Characters must lie between ' ' and '~'.
	 */
	public void PrintToBuffer(String StringToPrint, float StartX, float StartY, float HeightScale, C_RenderBuffer BufferToUse, boolean bDynamic)
	{
		int StringLength = StringToPrint.length();
		int TrisNeeded = StringLength * 2;
		if (BufferToUse.GetMaxTris() != TrisNeeded)
		{
			BufferToUse.Allocate(TrisNeeded, bDynamic);
		}

		float CurrentX = StartX;

		for (int i = 0; i < StringLength; i++)
		{
			// Index 0 is the space, matching the order of the constructor's table.
			int CharOffset = StringToPrint.charAt(i) - ' ';
			float UL = m_Lefts[CharOffset];
			float UR = m_Rights[CharOffset];
			float VB = m_Bottoms[CharOffset];
			float VT = m_Tops[CharOffset];

			C_Vector V1 = new C_Vector(CurrentX, StartY, 0.0f);
			C_Vector V2 = new C_Vector(CurrentX, StartY - (VB - VT) * HeightScale, 0.0f);
			float Width = (UR - UL) * HeightScale;
			C_Vector V3 = new C_Vector(CurrentX + Width * m_WidthScale, StartY - (VB - VT) * HeightScale, 0.0f);
			C_Vector V4 = new C_Vector(CurrentX + Width * m_WidthScale, StartY, 0.0f);

			BufferToUse.AddQuad(V1, V2, V3, V4,
					new C_Vector2(UL, VT), new C_Vector2(UL, VB), new C_Vector2(UR, VB), new C_Vector2(UR, VT), 1.0f, 0);

			CurrentX += Width * m_WidthScale;
		}
	}
	
	/**
	 * Sums the glyph widths but takes the tallest height, scaled as in PrintToBuffer.
	 */
	public C_Vector2 GetSize(String StringToPrint, float HeightScale)
	{
		float TotalWidth = 0.0f;
		float MaxHeight = 0.0f;
		int StringLength = StringToPrint.length();
		for (int i=0;i<StringLength;i++)
		{
			int CharOffset = StringToPrint.charAt(i) - ' ';
			float Width = m_Rights[CharOffset] - m_Lefts[CharOffset];
			float Height = m_Bottoms[CharOffset] - m_Tops[CharOffset];
			TotalWidth += Width;
			if (Height > MaxHeight)
			{
				MaxHeight = Height;
			}
		}
		
		return new C_Vector2(TotalWidth * HeightScale * m_WidthScale, MaxHeight * HeightScale);
	}
	
	// Variables //
	private final int MAX_ASCII_CHARS = ('~'-' ')+1;
	private int m_TextureID;
	private float m_Lefts[] = new float[MAX_ASCII_CHARS];
	private float m_Rights[] = new float[MAX_ASCII_CHARS];
	private float m_Tops[] = new float[MAX_ASCII_CHARS];
	private float m_Bottoms[] = new float[MAX_ASCII_CHARS];
	private float m_WidthScale;
	private String m_SearchString;
	private int m_SearchOffset;
}
