/*
 * A glowing textured quad marking where the look ray meets a video window. Each frame the caller
 * runs Reset, then ResetVidWindowState, then UpdateVidWindow for each window, then Shift, and
 * finally Render. Once a window makes the cursor visible, later windows that frame are told the
 * cursor is elsewhere. Shift rebuilds the drawn quad from an untransformed copy, so repeated
 * frames never compound a transform.
 */
package wad.com.wadviewer.menu;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;

import wad.com.wadviewer.C_Graphics;
import wad.com.wadviewer.C_Quat;
import wad.com.wadviewer.C_RenderBuffer;
import wad.com.wadviewer.C_Vector;
import wad.com.wadviewer.C_Vector2;

public class C_Cursor
{
	/**
	 * INVISIBLE means no window has claimed the cursor this frame; Render draws nothing in that
	 * state.
	 */
	private enum E_CursorState
	{
		INVISIBLE,
		VISIBLE,
		HIGHLIGHT
	}
	
	private C_RenderBuffer m_Buffer;
	/**
	 * The quad centred on the origin, kept unchanged as the source for every Shift.
	 */
	private C_RenderBuffer m_OriginalBuffer;
	
	private C_Vector m_CursorPos;
	private C_Quat m_CursorRotation;
	private C_Vector m_LastPos;
	private float m_CursorBrightness;
	
	private float m_ClosestDistance;
	private E_CursorState m_CursorState;
	
	private int m_TextureID;
	
	public boolean IsVisible()
	{
		return m_CursorState != E_CursorState.INVISIBLE;
	}
	
	/**
	 * Both buffers get the same quad, 2*aCursorRadius on a side, centred on the origin and
	 * covering the full texture.
	 */
	public C_Cursor(int aTexture, float aCursorRadius, C_Graphics aGraphics, Context aContext, Resources aResources)
	{
		m_Buffer = new C_RenderBuffer();
		m_OriginalBuffer = new C_RenderBuffer();
		m_CursorPos = new C_Vector();
		m_CursorRotation = new C_Quat(0.0f, 0.0f, 0.0f, 1.0f);
		m_LastPos = new C_Vector();
		m_CursorBrightness = 1.0f;
		
		m_TextureID = C_Graphics.LoadTexture(aContext, aTexture, true);
	
		// Create the buffer that gets drawn
		m_Buffer.Allocate(6, true);
		m_Buffer.Reset();
		m_Buffer.AddQuad(new C_Vector(-aCursorRadius, aCursorRadius, 0.0f),
							   new C_Vector(-aCursorRadius, -aCursorRadius, 0.0f),
                               new C_Vector(aCursorRadius, -aCursorRadius, 0.0f),
                               new C_Vector(aCursorRadius, aCursorRadius, 0.0f),
                               new C_Vector2(0.0f, 0.0f),
                               new C_Vector2(0.0f, 1.0f),
                               new C_Vector2(1.0f, 1.0f),
                               new C_Vector2(1.0f, 0.0f), 1.0f, 1);
		
		// Create the untransformed original buffer
		m_OriginalBuffer.Allocate(6, true);
		m_OriginalBuffer.Reset();
		m_OriginalBuffer.AddQuad(new C_Vector(-aCursorRadius, aCursorRadius, 0.0f),
							   new C_Vector(-aCursorRadius, -aCursorRadius, 0.0f),
                               new C_Vector(aCursorRadius, -aCursorRadius, 0.0f),
                               new C_Vector(aCursorRadius, aCursorRadius, 0.0f),
                               new C_Vector2(0.0f, 0.0f),
                               new C_Vector2(0.0f, 1.0f),
                               new C_Vector2(1.0f, 1.0f),
                               new C_Vector2(1.0f, 0.0f), 1.0f, 1);
	}
	
	public void Reset()
	{
		m_ClosestDistance = Float.MAX_VALUE;
		m_CursorState =  E_CursorState.INVISIBLE;
		// Keeps the position from before this frame's windows move the cursor.
		m_LastPos.Set(m_CursorPos);
	}
	
	public void Shift()
	{
		// Move the original quad to the cursor position and rotation
		m_Buffer.SetShifted(m_OriginalBuffer, m_CursorPos, m_CursorRotation);
		
		// Only triangles 0 to 2 are tinted, which is the single quad, with brightness on all three
		// channels.
		m_Buffer.TintColors(m_CursorBrightness, m_CursorBrightness, m_CursorBrightness, 1.0f, 0, 2, true);
		m_Buffer.Put();
	}
	
	public void ResetVidWindowState()
	{
		m_CursorState = E_CursorState.INVISIBLE;
	}
	
	/**
	 * Moves the cursor onto this window when the camera is in front of it (window-space z above
	 * 0.001). Otherwise nothing is changed, not even the window's cursor.
	 */
	public void UpdateVidWindow(C_VidWindow aWindow, C_Vector aPos, C_Vector aLookDir, float aFadeDist)
	{
		// Don't do anything if we already found a hit this frame
		if (m_CursorState != E_CursorState.INVISIBLE)
		{
			// A far-off position so this window shows no cursor while another window holds it.
			aWindow.SetCursor(false, new C_Vector2(Float.MAX_VALUE, Float.MAX_VALUE), 0.0f);
			return;
		}
		
		// Swap the look dir's y and z axes
		C_Vector lookDir = new C_Vector(aLookDir.x, aLookDir.z, aLookDir.y);
		
		C_Quat rot = aWindow.GetRotation();
		C_Quat invRot = rot.Inverse();
		
		C_Vector windowPos = aWindow.GetPos();
		
		// Test for whether this is a forward-facing point
		C_Vector windowSpacePos = aPos.Minus(windowPos);
		invRot.RotateVec(windowSpacePos);
		C_Vector2 min = aWindow.GetPos2D();
		C_Vector2 max = min.Plus(aWindow.GetSize());
		
		boolean facingForwards = false;
		if (windowSpacePos.z > 0.001f)
		{
			facingForwards = true;
		}
		
		if (facingForwards)
		{
			// Intersect the look dir with a plane 0.1 in front of the window
			// Look direction in window space
			invRot.RotateVec(lookDir);

			// Scales the ray so it goes from the camera's depth to 0.1 in front of the window. For
			// example, depth 2.1 and direction (0.2, 0.1, -0.5) give a factor of 2/0.5 = 4, so the
			// offset is (0.8, 0.4, -2).
			lookDir.x = lookDir.x * (windowSpacePos.z - 0.1f) / -lookDir.z;
			lookDir.y = lookDir.y * (windowSpacePos.z - 0.1f) / -lookDir.z;
			lookDir.z = -(windowSpacePos.z - 0.1f);
			
			// Rotate back into world space
			rot.RotateVec(lookDir);
			m_CursorPos = aPos.Plus(lookDir);
			
			// Align the cursor with the window
			m_CursorRotation = rot;

			windowSpacePos = m_CursorPos.Minus(windowPos);
			invRot.RotateVec(windowSpacePos);
			
			// Visible if the cursor lies within the window bounds
			if (windowSpacePos.x > min.x && windowSpacePos.y < -min.y &&
				windowSpacePos.x < max.x && windowSpacePos.y > -max.y)
			{
				m_CursorState = E_CursorState.VISIBLE;
			}
			
			// Fade out near the window edges
			float fadeXMin = (windowSpacePos.x - min.x) * aFadeDist;
			float fadeXMax = (max.x - windowSpacePos.x) * aFadeDist;
			float fadeYMin = (-windowSpacePos.y - min.y) * aFadeDist;
			float fadeYMax = (max.y + windowSpacePos.y) * aFadeDist;
			
			m_CursorBrightness = Math.min(fadeXMin, fadeXMax);
			m_CursorBrightness = Math.min(m_CursorBrightness, fadeYMin);
			m_CursorBrightness = Math.min(m_CursorBrightness, fadeYMax);
			m_CursorBrightness = Math.min(m_CursorBrightness, 1.0f);
			
			// The window is told the position and brightness even when the cursor lies outside its
			// bounds.
			aWindow.SetCursor(m_CursorState == E_CursorState.VISIBLE, new C_Vector2(windowSpacePos), m_CursorBrightness);
		}
	}
	
	public void Render(C_Graphics aGraphics)
	{
		if (m_CursorState == E_CursorState.INVISIBLE)
			return;
		
		// Additive blend, no depth writes
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_TextureID);
		// ONE/ONE blending adds the glow to the scene. With depth writes off, the cursor never
		// hides geometry drawn after it.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
		
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glDepthMask(false);
		m_Buffer.RenderGlow(aGraphics);
		GLES20.glDepthMask(true);
		GLES20.glDisable(GLES20.GL_BLEND);
	}
}
