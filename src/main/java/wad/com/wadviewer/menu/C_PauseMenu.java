/*
 * Owns the pause-menu video windows placed around the camera and drives them each frame.
 * RefreshFontBuffer appends every window's geometry to a shared font buffer. Update turns the
 * menu's yaw to follow the look direction within a limit, places the cursor using the look
 * direction in menu space, and has each window recolour its part of that buffer. Render then draws
 * the buffer additively, followed by the cursor.
 */
package wad.com.wadviewer.menu;

import android.content.res.Resources;
import android.opengl.GLES20;

import wad.com.wadviewer.C_Font;
import wad.com.wadviewer.C_Graphics;
import wad.com.wadviewer.C_Quat;
import wad.com.wadviewer.C_RenderBuffer;
import wad.com.wadviewer.C_Vector;
import wad.com.wadviewer.I_MenuCallbackTarget;
import wad.com.wadviewer.R;

public class C_PauseMenu
{
	private C_VidWindow[] m_PauseMenus;
	private float m_PauseMenuRotation;
	
	public C_PauseMenu()
	{
		m_PauseMenuRotation = 0.0f;
	}
	
	/**
	 * A full menu has three windows at fixed poses. Otherwise a single options window takes the
	 * map window's pose.
	 */
	public void LoadMenus(Resources aResources, I_MenuCallbackTarget aCallbackTarget, C_Font aFont, boolean aFullMenu)
	{
		C_Vector map_pos = new C_Vector(-1.00000000f, -6.304960f, -4.868880f);
		C_Quat map_rel = new C_Quat(-0.50200000f, 0.0f, 0.0f, 0.865000000f);
		
		C_Vector options_pos = new C_Vector(-4.14992000f, -6.304960f, -2.735704f);
		C_Quat options_rel = new C_Quat(-0.464000000f, 0.33100000f, 0.19200000f, 0.799000000f);
		
		C_Vector exit_pos = new C_Vector(2.77570320f, -6.304960f, -4.149920f);
		C_Quat exit_rel = new C_Quat(-0.464000000f, -0.3310000f, -0.19200000f, 0.799000000f);
		
		if (aFullMenu)
		{
			m_PauseMenus = new C_VidWindow[3];
			m_PauseMenus[0] = new C_VidWindow(R.raw.pause_map, aFont, map_pos, map_rel, aResources, aCallbackTarget);
			m_PauseMenus[1] = new C_VidWindow(R.raw.pause_options, aFont, options_pos, options_rel, aResources, aCallbackTarget);
			m_PauseMenus[2] = new C_VidWindow(R.raw.pause_exit, aFont, exit_pos, exit_rel, aResources, aCallbackTarget);
		}
		else
		{
			m_PauseMenus = new C_VidWindow[1];
			m_PauseMenus[0] = new C_VidWindow(R.raw.pause_options, aFont, map_pos, map_rel, aResources, aCallbackTarget);
		}
	}
	
	/**
	 * Takes the yaw of the look direction, and if the current yaw is more than aMax from it (dot
	 * below cos aMax), pulls it to aMax on its own side. For example, with aMax 0.5, look yaw 1.0
	 * and current 0.2, the dot is cos 0.8, about 0.70, which is below 0.88. The perpendicular test
	 * gives sin 0.8 > 0, so the result is 0.5.
	 */
	public static float UpdateRotation(C_Vector aDirection, float aCurrentRotation, float aMax)
	{
		// Keep the menu rotation within aMax of the look direction
		float worldRotation = (float)Math.atan2(-aDirection.x, -aDirection.y);
		C_Vector desiredMenuView = new C_Vector((float)Math.cos(worldRotation), (float)Math.sin(worldRotation), 0.0f);
		C_Vector currentMenuView = new C_Vector((float)Math.cos(aCurrentRotation), (float)Math.sin(aCurrentRotation), 0.0f);
		float currentDot = desiredMenuView.Dot(currentMenuView);
		float maxDot = (float)Math.cos(aMax);
		if (currentDot < maxDot)
		{
			C_Vector flippedMenuView = new C_Vector(-currentMenuView.y, currentMenuView.x, 0.0f);
			float flippedDot = desiredMenuView.Dot(flippedMenuView);
			if (flippedDot > 0.0f)
				return worldRotation - aMax;
			else
				return worldRotation + aMax;
		}
		
		// Within range, no change
		return aCurrentRotation;
	}
	
	public void Update(boolean aPressingScreen, boolean aClickingScreen, C_Vector aLookDir, C_Vector aCameraPos, C_Cursor aCursor, C_RenderBuffer aFontBuffer)
	{	
		int numPauseMenus = m_PauseMenus.length;
		
		// Full brightness when the look z is within 0.12 of -0.86, fading 0.1 per 0.01 beyond
		// that. For example, z = -0.7 gives 0.6. There is no lower clamp.
		float alpha = 2.2f - Math.abs(aLookDir.z - -0.86f) * 10.0f;
		if (alpha > 1.0f)
			alpha = 1.0f;
		
		// Three windows allow the menu to lag further behind the look direction.
		float maxAngle = 0.5f;
		if (numPauseMenus > 1)
			maxAngle = 0.9f;
		m_PauseMenuRotation = UpdateRotation(aLookDir, m_PauseMenuRotation, maxAngle);
		
		// Rotate the look direction into menu space
		C_Vector localLookDir = GetLocalMoveDir(aLookDir);
		
		// Clears the cursor state first, so the first window hit in the loop claims the cursor.
		aCursor.Reset();
		aCursor.ResetVidWindowState();
		
		for (int i = 0; i < numPauseMenus; i++)
		{
			aCursor.UpdateVidWindow(m_PauseMenus[i], aCameraPos, localLookDir, 8.0f);
		}
		
		// Runs after every window, so the quad is built at the final cursor position.
		aCursor.Shift();

		for (int i = 0; i < numPauseMenus; i++)
		{
			m_PauseMenus[i].SetMenuAlpha(alpha);
			m_PauseMenus[i].UpdateUI(aPressingScreen, aClickingScreen, aFontBuffer);
		}
	}
	
	public void Render(C_Graphics aGraphics, C_Font aFont, C_RenderBuffer aFontBuffer, C_Cursor aCursor)
	{
		// Setup a translucent additive blend mode, bind the text renderer texture
		aGraphics.SetGlowShaderParams();
		// With the depth test off, the additive text draws over the scene. It is turned back on
		// only after the cursor has also been drawn.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthMask(false);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
		GLES20.glEnable(GLES20.GL_BLEND);
		
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, aFont.GetTextureID());
		
		// Finally render the additive text quads
		aFontBuffer.RenderGlow(aGraphics);
		
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDepthMask(true);
		
		aCursor.Render(aGraphics);
		
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	}
	
	public void RefreshFontBuffer(C_RenderBuffer aFontBuffer)
	{
		int numPauseMenus = m_PauseMenus.length;
		for (int i = 0; i < numPauseMenus; i++)
		{
			m_PauseMenus[i].AddToRenderBuffer(aFontBuffer);
		}
	}
	
	public float GetPauseMenuRotation()
	{
		return m_PauseMenuRotation;
	}
	
	/**
	 * Rotates the look direction's x/y by the menu yaw about z, leaving z as it is. It returns a
	 * new vector and does not change aLookDir.
	 */
	public C_Vector GetLocalMoveDir(C_Vector aLookDir)
	{
		float cosMenu = (float)Math.cos(m_PauseMenuRotation);
		float sinMenu = (float)Math.sin(m_PauseMenuRotation);
		C_Vector worldDir = aLookDir;
		return new C_Vector(worldDir.x * cosMenu - worldDir.y * sinMenu, worldDir.y * cosMenu + worldDir.x * sinMenu, worldDir.z);
	}
}
