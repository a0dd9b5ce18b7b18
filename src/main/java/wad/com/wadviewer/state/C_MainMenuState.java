/*
 * Drives the app's VR main menu as a state machine: the title screen, building a WAD list,
 * choosing files, choosing a map and a ready screen before handing off to the map viewer.
 * m_MenuState indexes m_MainMenus. Every change of state or text must be followed by
 * RefreshFontBuffer, because Render draws menu text only from the shared font buffer. Loading WADs
 * and maps runs on worker threads that clear the volatile m_Loading flag. Meanwhile Update polls
 * that flag and spends part of each frame uploading queued textures. The WAD list is kept in
 * SharedPreferences between sessions.
 */
package wad.com.wadviewer.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Environment;
import android.util.Log;

import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;

import wad.com.wadviewer.C_Font;
import wad.com.wadviewer.C_Graphics;
import wad.com.wadviewer.C_Map;
import wad.com.wadviewer.C_Options;
import wad.com.wadviewer.C_Quat;
import wad.com.wadviewer.C_RenderBuffer;
import wad.com.wadviewer.C_TextureManager;
import wad.com.wadviewer.C_Vector;
import wad.com.wadviewer.C_WadFile;
import wad.com.wadviewer.I_MenuCallbackTarget;
import wad.com.wadviewer.R;
import wad.com.wadviewer.S_Data;
import wad.com.wadviewer.WadViewerActivity;
import wad.com.wadviewer.menu.C_Button;
import wad.com.wadviewer.menu.C_Cursor;
import wad.com.wadviewer.menu.C_PauseMenu;
import wad.com.wadviewer.menu.C_TextView;
import wad.com.wadviewer.menu.C_VidWindow;
import wad.com.wadviewer.menu.C_View;

/**
 * Game state for the menu scene; it also receives button results from its windows, since each
 * C_VidWindow and the pause menu are built with this object as their callback target.
 */
public class C_MainMenuState implements I_GameState, I_MenuCallbackTarget
{
	/**
	 * Worker task started from MenuCallback once a map name is picked; it reads m_LevelToGoTo,
	 * m_WadToLoadMap and m_GraphicsToLoadMap, which must be set before the thread starts.
	 */
	class MapLoader implements Runnable
	{
		public void run()
		{
			// Queues the automap texture; UpdateMapLoading on the frame thread keeps calling
			// LoadQueuedTextures during M_LOADING_MAP, which serves that queue.
			LoadAutomap( m_WadToLoadMap, m_GraphicsToLoadMap );
			m_ParentActivity.LoadSky( m_LevelToGoTo, m_ParentActivity.GetTextureManager(), m_GraphicsToLoadMap );
			
			// Clearing the flag last lets UpdateMapLoading leave M_LOADING_MAP only after both the
			// automap and the sky are done.
			m_Loading = false;
		}
	}
	
	/**
	 * Worker task started when the WAD list is confirmed; loads every listed file, then the title
	 * picture and the map flags that depend on the loaded WADs.
	 */
	class WadLoader implements Runnable
	{
		public void run()
		{
			m_ParentActivity.LoadWads( m_WadList );
			
			m_TitlepicVisible = LoadTitlepic( m_ParentActivity.GetTextureManager(), m_ParentActivity.GetGraphics() );
			// Must follow LoadWads, because both the Doom 2 test and the map lookup read the
			// loaded m_Wads array.
			FindMapNames( IsUsingDoom2Wad() );
			
			// UpdateWadLoading sees this and moves to the first map page of the loaded kind.
			m_Loading = false;
		}
	}
	
	private C_RenderBuffer m_MainMenuModel;
	private C_RenderBuffer m_WadModel;
	private C_RenderBuffer m_TitlepicModel;
	private C_RenderBuffer m_AutomapModel;
	
	/**
	 * GL texture names returned by C_Graphics.LoadTexture and LoadCubeMap in Load; they are bound
	 * by handle in Render.
	 */
	private int m_MainMenuTexHandle;
	private int m_MainMenuBumpTexHandle;
	private int m_MainMenuCubeTexHandle;
	private int m_WadTexHandle;
	private int m_WadBumpTexHandle;
	
	/**
	 * One window per menu state, indexed by the M_ constants; M_LOADING_MAP shares the
	 * M_LOADING_WADS window, and M_GOING_TO_MAP has no window because nothing is drawn in that
	 * state.
	 */
	private C_VidWindow[] m_MainMenus;
	private C_Cursor m_PauseMenuCursor;
	
	/**
	 * -1 means no title picture texture exists yet; LoadTitlepic deletes the old texture only when
	 * this is 0 or more.
	 */
	private int m_TitlepicTextureID;
	private boolean m_TitlepicVisible;
	private boolean m_AutomapVisible;
	
	private boolean m_VRMode;
	/**
	 * Number of Update calls left in M_GOING_TO_MAP before GoToMap is called; set to 2, so the
	 * switch happens on the second Update after selection.
	 */
	private int m_CountdownTimer;
	
	/**
	 * Menu states; the map select pages E1 to MAPS3 must stay consecutive because PgUp/PgDn step
	 * by plus or minus one and CheckMapsExist subtracts M_SELECT_MAP_E1 to index its tables.
	 */
	private final int M_TITLE           = 0;
	private final int M_SELECT_WADS     = 1;
	private final int M_FILE_SELECT     = 2;
	private final int M_SELECT_MAP_E1   = 3;
	private final int M_SELECT_MAP_E2   = 4;
	private final int M_SELECT_MAP_E3   = 5;
	private final int M_SELECT_MAP_E4   = 6;
	private final int M_SELECT_MAP_E5   = 7;
	private final int M_SELECT_MAP_MAPS1= 8;
	private final int M_SELECT_MAP_MAPS2= 9;
	private final int M_SELECT_MAP_MAPS3= 10;
	private final int M_READY           = 11;
	private final int M_LOADING_WADS    = 12;
	private final int M_LOADING_MAP     = 13;
	private final int M_TUTORIAL_LEFT   = 14;
	private final int M_TUTORIAL_RIGHT  = 15;
	private final int M_TUTORIAL        = 16;
	private final int M_GOING_TO_MAP    = 17;
	private final int M_SIZE            = 18;
	
	private int m_MenuState = M_TITLE;
	
	/**
	 * When set, Render clears the frame and draws nothing else, then resets the flag, so it blanks
	 * exactly one rendered frame.
	 */
	private boolean m_BlackHack = false;
	
	private C_PauseMenu m_PauseMenu = new C_PauseMenu();
	private C_RenderBuffer m_PauseMenuFontBuffer = new C_RenderBuffer();
	
	/**
	 * Names of WAD files under the external wads folder, filled from slot 0 with no gaps;
	 * GetNumWads stops at the first null. Slot 0 holds the IWAD when one has been added.
	 */
	private String m_WadList[] = new String[ S_Data.MAX_FILES ];
	private String m_FileList[];
	
	/**
	 * First file shown on the file select page; it moves in steps of 5 because that page has five
	 * file buttons.
	 */
	private int m_FileOffset = 0;

	private String m_LevelToGoTo;
	private C_WadFile m_WadToLoadMap;
	/**
	 * Map page to return to when the ready screen is cancelled.
	 */
	private int m_PreviousMapState = M_SELECT_MAP_E1;
	
	/**
	 * Updated on every Update outside M_GOING_TO_MAP, so MapLoader uses the graphics object of the
	 * latest frame.
	 */
	private C_Graphics m_GraphicsToLoadMap;

	/**
	 * 45 flags cover five episodes of nine maps (indices 0 to 44); MAPxx flags use indices 1 to
	 * 32.
	 */
	private final int MAX_MAPS = 45;
	private boolean m_HasMap[] = new boolean[ MAX_MAPS ];
	
	/**
	 * Volatile because it is written by the loader threads and read by Update on the frame thread.
	 */
	private volatile boolean m_Loading = false;
	private WadLoader m_WadLoader = new WadLoader();
	private MapLoader m_MapLoader = new MapLoader();
	
	private WadViewerActivity m_ParentActivity;
	
	/**
	 * Only creates empty render buffers and sets defaults; models, textures and windows come later
	 * in Load.
	 */
	public C_MainMenuState( WadViewerActivity parentActivity )
	{
		m_MainMenuModel  = new C_RenderBuffer();
		m_WadModel       = new C_RenderBuffer();
		m_TitlepicModel  = new C_RenderBuffer();
		m_AutomapModel   = new C_RenderBuffer();
		
		m_TitlepicTextureID = -1;
		m_TitlepicVisible   = false;
		m_AutomapVisible    = false;
		
		m_VRMode = true;
		
		this.m_ParentActivity = parentActivity;
	}

	@Override
	public void Load( C_Graphics graphics, Resources res, Context context )
	{
		// Clears stale entries; LoadWadList at the end of Load overwrites every slot from
		// preferences anyway.
		for ( int i = 0; i < S_Data.MAX_FILES; i++ )
		{
			m_WadList[ i ] = null;
		}
		
		m_MainMenuModel.LoadFBX( res, R.raw.mainmenu_scifi, "BakedMenu", true );
		m_WadModel     .LoadFBX( res, R.raw.mainmenu_scifi, "WADTitle.001", true );
		
		m_MainMenuTexHandle     = C_Graphics.LoadTexture( context, R.drawable.scifi      , true, false );
		m_MainMenuBumpTexHandle = C_Graphics.LoadTexture( context, R.drawable.scifi_normal, true, false );
		m_WadTexHandle          = C_Graphics.LoadTexture( context, R.drawable.wad        , true, false );
		m_WadBumpTexHandle      = C_Graphics.LoadTexture( context, R.drawable.wad_normal , true, false );
		
		m_MainMenuCubeTexHandle = C_Graphics.LoadCubeMap
		(
			context,
			R.drawable.cube_top,
			R.drawable.cube_north,
			R.drawable.cube_west,
			R.drawable.cube_east,
			R.drawable.cube_south,
			R.drawable.cube_bottom
		);
		
		m_TitlepicModel.LoadFBX( res, R.raw.mainmenu_scifi, "Titlepic.001", true );
		m_AutomapModel .LoadFBX( res, R.raw.mainmenu_scifi, "Automap", true );

		C_Vector center   = new  C_Vector( -4.f, 4.f, -7.f );
		C_Quat   center_q = new   C_Quat ( 0.f, 0.f, 0.f, 1.f );
		C_Vector left     = new C_Vector( -8.06218f, 4.f,-0.03589820f );
		C_Quat   left_q   = new   C_Quat ( 0.f, 1.f /2.f, 0.f, 0.866025f );
		C_Vector right    = new  C_Vector( 4.06218f, 4.f, -6.96410f );
		C_Quat   right_q  = new   C_Quat ( 0.f,-1.f /2.f, 0.f, 0.866025f );
		
		// Windows must exist before RefreshFontBuffer below, which indexes m_MainMenus by
		// m_MenuState.
		m_MainMenus       = new  C_VidWindow[ M_SIZE ];
		// Every window shares the main font. The two tutorial windows sit to the left and right of
		// the centre window and are turned to face it.
		m_MainMenus[ M_TITLE ]            = new  C_VidWindow( R.raw.title            , m_ParentActivity.GetData().m_MainFont, center  , center_q, res, this );
		m_MainMenus[ M_SELECT_WADS ]      = new  C_VidWindow( R.raw.select_wads      , m_ParentActivity.GetData().m_MainFont, center  , center_q, res, this );
		m_MainMenus[ M_FILE_SELECT ]      = new  C_VidWindow( R.raw.file_select      , m_ParentActivity.GetData().m_MainFont, center  , center_q, res, this );
		m_MainMenus[ M_SELECT_MAP_E1 ]    = new  C_VidWindow( R.raw.maps_e1          , m_ParentActivity.GetData().m_MainFont, center  , center_q, res, this );
		m_MainMenus[ M_SELECT_MAP_E2 ]    = new  C_VidWindow( R.raw.maps_e2          , m_ParentActivity.GetData().m_MainFont, center  , center_q, res, this );
		m_MainMenus[ M_SELECT_MAP_E3 ]    = new  C_VidWindow( R.raw.maps_e3          , m_ParentActivity.GetData().m_MainFont, center  , center_q, res, this );
		m_MainMenus[ M_SELECT_MAP_E4 ]    = new  C_VidWindow( R.raw.maps_e4          , m_ParentActivity.GetData().m_MainFont, center  , center_q, res, this );
		m_MainMenus[ M_SELECT_MAP_E5 ]    = new  C_VidWindow( R.raw.maps_e5          , m_ParentActivity.GetData().m_MainFont, center  , center_q, res, this );
		m_MainMenus[ M_SELECT_MAP_MAPS1 ] = new  C_VidWindow( R.raw.maps_maps1       , m_ParentActivity.GetData().m_MainFont, center  , center_q, res, this );
		m_MainMenus[ M_SELECT_MAP_MAPS2 ] = new  C_VidWindow( R.raw.maps_maps2       , m_ParentActivity.GetData().m_MainFont, center  , center_q, res, this );
		m_MainMenus[ M_SELECT_MAP_MAPS3 ] = new  C_VidWindow( R.raw.maps_maps3       , m_ParentActivity.GetData().m_MainFont, center  , center_q, res, this );
		m_MainMenus[ M_READY ]            = new  C_VidWindow( R.raw.ready            , m_ParentActivity.GetData().m_MainFont, center  , center_q, res, this );
		m_MainMenus[ M_LOADING_WADS ]     = new  C_VidWindow( R.raw.loading          , m_ParentActivity.GetData().m_MainFont, center  , center_q, res, this );
		m_MainMenus[ M_LOADING_MAP ]      = m_MainMenus[ M_LOADING_WADS ];
		m_MainMenus[ M_TUTORIAL_LEFT ]    = new  C_VidWindow( R.raw.tutorial2_shiftright, m_ParentActivity.GetData().m_MainFont, left, left_q, res, this );
		m_MainMenus[ M_TUTORIAL_RIGHT ]   = new  C_VidWindow( R.raw.tutorial2_shiftleft, m_ParentActivity.GetData().m_MainFont, right, right_q, res, this );
		m_MainMenus[ M_TUTORIAL ]         = new  C_VidWindow( R.raw.warning, m_ParentActivity.GetData().m_MainFont, center, center_q, res, this );
		
		m_PauseMenu.LoadMenus( res, this, m_ParentActivity.GetData().m_MainFont, false );
		
		RefreshFontBuffer();
		
		// The pause menu keeps its own font buffer, filled once here and updated by
		// m_PauseMenu.Update afterwards.
		m_PauseMenuFontBuffer.Allocate( 6, true );
		m_PauseMenuFontBuffer.Reset();
		m_PauseMenu.RefreshFontBuffer( m_PauseMenuFontBuffer );
		m_PauseMenuFontBuffer.Put();
		
		m_PauseMenuCursor = new C_Cursor( R.drawable.cursor, 0.2f, graphics, context, res );
		
		// Restores the WAD list saved by SaveWadList in an earlier session.
		LoadWadList();
	}
	
	/**
	 * Rebuilds the shared main font buffer from the current window plus tutorial windows chosen by
	 * state. Ready and tutorial states add none, map pages and map loading add only the right one,
	 * and the early menus add both.
	 */
	private void RefreshFontBuffer()
	{
		C_RenderBuffer menuFont = m_ParentActivity.GetData().m_MainFontBuffer;
		
		menuFont.Reset();
		
		m_MainMenus[ m_MenuState ].AddToRenderBuffer(  menuFont  );
		
		switch ( m_MenuState )
		{
		case M_TITLE:
		case M_SELECT_WADS:
		case M_FILE_SELECT:
		case M_LOADING_WADS:
			m_MainMenus[ M_TUTORIAL_LEFT ].AddToRenderBuffer(  menuFont  );
			// falls through: these menus show both tutorial windows
		case M_SELECT_MAP_E1:
		case M_SELECT_MAP_E2:
		case M_SELECT_MAP_E3:
		case M_SELECT_MAP_E4:
		case M_SELECT_MAP_E5:
		case M_SELECT_MAP_MAPS1:
		case M_SELECT_MAP_MAPS2:
		case M_SELECT_MAP_MAPS3:
		case M_LOADING_MAP:
			m_MainMenus[ M_TUTORIAL_RIGHT ].AddToRenderBuffer(  menuFont  );
			break;
		}
		// Put makes the rebuilt buffer current; Render draws whatever was last put here.
		menuFont.Put();
	}
	
	@Override
	public void Init()
	{
		C_Graphics.CheckGLError( "Init begin" );
		
		// Run again on entering this state, because other states may have rebuilt the shared font
		// buffer meanwhile.
		RefreshFontBuffer();
		
		C_Graphics.CheckGLError( "Init end" );
	}
	
	/**
	 * Per-frame logic; in M_GOING_TO_MAP it only counts down, otherwise it moves the cursor, feeds
	 * input to the current window and handles loading or the pause menu.
	 */
	@Override
	public void Update( boolean pressing, boolean clicked, boolean holding, C_Vector gaze, HeadTransform headTransform, float deltaTime, C_Graphics graphics, C_TextureManager textureManager, C_Options options )
	{
		if ( m_MenuState != M_GOING_TO_MAP )
		{
			m_GraphicsToLoadMap = graphics;
			
			// the cursor follows the gaze ray cast from the camera position
			C_Cursor cursor = m_ParentActivity.GetData().m_Cursor;
			C_Vector cameraPos = new C_Vector( 0.f, 1.7f, 0.f ); // camera height in the menu scene
			
			// The shared cursor is reset each frame and then placed on the current window only, so
			// hits on windows of other states are never seen.
			cursor.Reset();
			cursor.ResetVidWindowState();

			cursor.UpdateVidWindow( m_MainMenus[ m_MenuState ], cameraPos, gaze, 2.f );
			cursor.Shift();
			
			C_RenderBuffer menuFont = m_ParentActivity.GetData().m_MainFontBuffer;
			
			// Passes this frame's press and click to the window, which may call MenuCallback and
			// change m_MenuState.
			m_MainMenus[ m_MenuState ].UpdateUI( pressing, clicked, menuFont );
			
			// Loading states poll the worker thread and upload queued textures instead of serving
			// the pause menu.
			if ( m_MenuState == M_LOADING_WADS )
			{
				UpdateWadLoading( deltaTime, graphics );
			}
			else if ( m_MenuState == M_LOADING_MAP )
			{
				UpdateMapLoading( deltaTime, graphics );
			}
			else
			{
				// update pause menu
				C_Vector camPos = new C_Vector( 0,0,0 );
	            m_PauseMenu.Update( pressing, clicked, gaze, camPos, m_PauseMenuCursor, m_PauseMenuFontBuffer );
			}
		}
		else
		{
			// Example: after selection the timer is 2; the first Update leaves 1 and the second
			// reaches 0 and calls GoToMap. Render draws nothing meanwhile.
			m_CountdownTimer--;
			if ( m_CountdownTimer <= 0 )
			{
				// Set before GoToMap, so coming back to this state shows the ready screen rather
				// than the countdown.
				m_MenuState = M_READY;
				m_ParentActivity.GoToMap( m_LevelToGoTo, m_WadToLoadMap );
			}
		}
	}
	
	/**
	 * Uploads queued textures for a time budget of half the frame time, capped at 1/120 s.
	 * Example: deltaTime 1/30 s gives 1/60 s, which is capped to about 8.33 ms, or 8,333,333 ns.
	 */
	private void LoadQueuedTextures( float deltaTime, C_Graphics graphics )
	{
		float maxLoadTime = deltaTime / 2.f;
		float maxLoadTimeWanted = 1.f / 120.f;
		
		if ( maxLoadTime > maxLoadTimeWanted )
			maxLoadTime = maxLoadTimeWanted; 
		
		long elapsedTimeAllowance = (long)(maxLoadTime * 1000000000.f);
		long startTime = System.nanoTime();

		boolean timeLeft;

		// The loop runs at least once and keeps polling until the budget is used up, even when
		// nothing is queued.
		do
		{
			if ( graphics.QueuedTextureLoad() )
				graphics.LoadQueuedTexture();
			
			long endTime   = System.nanoTime();
			
			timeLeft = endTime - startTime < elapsedTimeAllowance;
		}
		while ( timeLeft );
	}
	
	private void UpdateWadLoading( float deltaTime, C_Graphics graphics  )
	{
		LoadQueuedTextures( deltaTime, graphics );
		
		// The worker thread has finished; the Doom 2 test picks which map page comes first.
		if ( !m_Loading )
		{
			if ( IsUsingDoom2Wad() )
			{
				m_MenuState = M_SELECT_MAP_MAPS1;
			}
			else
			{
				m_MenuState = M_SELECT_MAP_E1;
			}
			
			RefreshFontBuffer();
		}
	}
	
	private void UpdateMapLoading( float deltaTime, C_Graphics graphics  )
	{
		LoadQueuedTextures( deltaTime, graphics );
		
		// The map is loaded, so the ready screen can show the level name.
		if ( !m_Loading )
		{
			UpdateReadyText();
			m_MenuState = M_READY;
			RefreshFontBuffer();
		}
	}
	
	/**
	 * Draws the glowing parts without depth test and with blending, then the bump-mapped room with
	 * depth test, then the pause menu with its own matrix.
	 */
	@Override
	public void Render( C_Graphics graphics, C_TextureManager textures, float[] view, float[] eyeView, boolean rightEye )
	{
		C_Graphics.CheckGLError( "1" );
		
		GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );
		
		if ( m_MenuState != M_GOING_TO_MAP && !m_BlackHack )
		{
			GLES20.glCullFace(  GLES20.GL_BACK  );
			GLES20.glEnable(  GLES20.GL_CULL_FACE  );
	
			// translateM changes the given view array in place, so the caller's array also carries
			// this offset.
			Matrix.translateM( view, 0, 0, 0.1f, 0 ); // small vertical offset of the menu view
			graphics.SetModelViewFromMatrix( view );
			
			C_Graphics.CheckGLError( "2" );
			GLES20.glDisable( GLES20.GL_DEPTH_TEST );
			GLES20.glEnable(  GLES20.GL_BLEND  );
			
			graphics.SetGlowShaderParams();
			
			if ( m_TitlepicVisible )
			{
				// The title picture is shown only after WADs have loaded, which means from the map
				// pages onward.
				switch ( m_MenuState )
				{
				case M_LOADING_WADS:
				case M_TITLE:
				case M_SELECT_WADS:
				case M_FILE_SELECT:
					break;
				default:
					GLES20.glBindTexture(  GLES20.GL_TEXTURE_2D, m_TitlepicTextureID );
					m_TitlepicModel.RenderGlow( graphics );
					break;
				}
			}
			
			C_Graphics.CheckGLError( "3" );

			if ( m_AutomapVisible )
			{
				// The automap preview belongs to a chosen map, so it shows only on the ready and
				// tutorial screens.
				switch ( m_MenuState )
				{
				case M_READY:
				case M_TUTORIAL:
					GLES20.glBindTexture(  GLES20.GL_TEXTURE_2D, m_ParentActivity.GetData().m_AutomapTextureHandle );
					m_AutomapModel.RenderGlow( graphics );
					break;
				default:
					break;
				}
			}
			
			C_Graphics.CheckGLError( "4" );
			
			GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, m_ParentActivity.GetData().m_MainFont.GetTextureID() );
			m_ParentActivity.GetData().m_MainFontBuffer.RenderGlow(  graphics  );
			
			C_Graphics.CheckGLError( "5 it's probably here" );
			m_ParentActivity.GetData().m_Cursor.Render(  graphics  );
			C_Graphics.CheckGLError( "6" );
			
			GLES20.glDisable(  GLES20.GL_BLEND  );
			GLES20.glEnable( GLES20.GL_DEPTH_TEST );
	
			// Cube map on unit 2, normal map on unit 1 and diffuse on unit 0. The sequence ends on
			// unit 0, so later binds in the glow pass go to unit 0.
			GLES20.glActiveTexture( GLES20.GL_TEXTURE2 );
			GLES20.glBindTexture( GLES20.GL_TEXTURE_CUBE_MAP, m_MainMenuCubeTexHandle );
			GLES20.glActiveTexture( GLES20.GL_TEXTURE1 );
			GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, m_MainMenuBumpTexHandle );    // bump
			GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
			GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, m_MainMenuTexHandle );        // diffuse
			
			C_Graphics.CheckGLError( "setbump" );
			graphics.SetBumpShaderParams();
			C_Graphics.CheckGLError( "66" );
			m_MainMenuModel.RenderBump( graphics );
			C_Graphics.CheckGLError( "666" );
			
			// The WAD title model is drawn only on the title screen, with its own diffuse and
			// normal textures swapped in.
			if ( m_MenuState == M_TITLE )
			{
				GLES20.glActiveTexture( GLES20.GL_TEXTURE1 );
				GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, m_WadBumpTexHandle ); // bump
				
				GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
				GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, m_WadTexHandle ); // diffuse
				m_WadModel.RenderBump( graphics );
			}
			
			C_Graphics.CheckGLError( "7" );
			S_Data data = m_ParentActivity.GetData();
			
			float pauseMatrix[] = new float[ 16 ];
			// Built from the eye-view matrix and the pause rotation only, without the view
			// matrix.
			Matrix.rotateM( pauseMatrix, 0, eyeView, 0, (float)Math.toDegrees(m_PauseMenu.GetPauseMenuRotation()), 0.f, 1.f, 0.f );
			graphics.SetModelViewFromMatrix(  pauseMatrix  );
			m_PauseMenu.Render( graphics, data.m_MainFont, m_PauseMenuFontBuffer, m_PauseMenuCursor );
			
			C_Graphics.CheckGLError( "8" );
		}
		else
		{
			m_BlackHack = false;
		}
	}
	
	
	/**
	 * Runs on the MapLoader thread. It builds a C_Map from four geometry lumps of m_LevelToGoTo,
	 * draws a 512 by 512 automap bitmap and publishes its texture, zoom values and preview lines
	 * through S_Data.
	 */
	private void LoadAutomap( C_WadFile parentFile, C_Graphics graphics )
	{
		C_WadFile.S_Lump vertexes = parentFile.GetNextLumpWithName(   m_LevelToGoTo, "VERTEXES"  );
		C_WadFile.S_Lump linedefs = parentFile.GetNextLumpWithName(   m_LevelToGoTo, "LINEDEFS"  );
		C_WadFile.S_Lump sidedefs = parentFile.GetNextLumpWithName(   m_LevelToGoTo, "SIDEDEFS"  );
		C_WadFile.S_Lump sectors  = parentFile.GetNextLumpWithName(   m_LevelToGoTo, "SECTORS"   );
		
		if ( vertexes == null || linedefs == null || sidedefs == null || sectors == null )
		{
			// No picture for this map, so an earlier map's one is not shown either.
			m_AutomapVisible = false;
			return;
		}
	
		C_Map map = new C_Map();
		// Only geometry is passed; the other lump arguments and the trailing ones are null, as the
		// preview needs only lines and sectors.
		map.LoadMapFromFile
		(
			vertexes,
			linedefs,
			sidedefs,
			sectors,
			null,
			null,
			null,
			null,
			null,
			parentFile.GetFileName(),
			null,
			null,
			null
		);
		
		int []previewBitmap = new int[ 512*512 ];
		map.DrawAutomap( previewBitmap,  512  );
		
		// Uploading needs the frame thread, so the texture is queued and then served by
		// LoadQueuedTextures from UpdateMapLoading.
		graphics.QueueLoadTexture( previewBitmap, 512, 512, true, false );
		// wait until the queued texture has been uploaded
		while ( graphics.QueuedTextureLoad() )
		{
		}
		
		int previewTex = graphics.GetQueuedTextureID();
		
		// A negative id from the queue counts as failure and hides the automap.
		m_AutomapVisible = previewTex >= 0;
		m_ParentActivity.GetData().m_AutomapTextureHandle = previewTex;
		m_ParentActivity.GetData().m_AutomapZoomX = map.GetAutomapZoomX();
		m_ParentActivity.GetData().m_AutomapZoomY = map.GetAutomapZoomY();
		m_ParentActivity.GetData().m_AutomapZoomScale = map.GetAutomapZoomScale();
		
		// Fills the shared preview line buffer for the preview view reached from the ready screen.
		map.LoadPreviewModel(m_ParentActivity.GetData().m_PreviewLineBuffer);
	}

	/**
	 * Decides the kind of map naming from slot 0 only, which holds the IWAD when one was added; a
	 * MAP01 lump there means MAPxx names, otherwise ExMy.
	 */
	private boolean IsUsingDoom2Wad()
	{
		C_WadFile[] wads = m_ParentActivity.GetData().m_Wads;
		
		if ( wads[ 0 ] != null )
		{
			return wads[ 0 ].GetFirstLumpIndex( "MAP01" ) >= 0;
		}
		
		return false;
	}
	
	/**
	 * Counts entries up to the first null. Because slots are kept without gaps, this is also the
	 * first free slot, or MAX_FILES when full.
	 */
	private int GetNumWads()
	{
		for ( int i = 0; i < S_Data.MAX_FILES; i++ )
		{
			if ( m_WadList[ i ] == null )
			{
				return i;
			}
		}
		
		return S_Data.MAX_FILES;
	}
	
	/**
	 * Reads only the first four bytes of the file in the external wads folder. Missing, unreadable
	 * or wrongly headed files are logged and not added.
	 */
	private void AddWad( String fileName )
	{
		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/wads/" + fileName;
		
		File file = new File(filePath);
		
		boolean isIwad = false;
		boolean isValidWad = false;
		try 
		{
			FileInputStream fin = new FileInputStream( file );
			byte[] headerBytes = new byte[ 4 ];
			
			fin.read( headerBytes );
			
			// header must be "IWAD" or "PWAD"
			if ( headerBytes[ 1 ] == 87 && headerBytes[ 2 ] == 65 && headerBytes[ 3 ] == 68 )
			{
				// The first header byte separates the two valid kinds; only an IWAD is marked
				// isIwad.
				if ( headerBytes[ 0 ] == 73 )
				{
					isValidWad = true;
					isIwad = true;
				}
				else if ( headerBytes[ 0 ] == 80 )
				{
					isValidWad = true;
				}
			}

			fin.close();
		}
		catch ( FileNotFoundException exc )
		{
			Log.e( "WadViewer", "ERROR: File " + fileName + " not found!" );
			return;
		}
		catch ( IOException exc )
		{
			Log.e( "WadViewer", "Error opening file " + fileName + "!" );
			return;
		}
		
		if ( isValidWad )
		{
			int num = GetNumWads();
			// An IWAD goes to slot 0 and the old slot 0 entry moves to the end. Example: [p1, p2]
			// plus an IWAD gives num 2 and [iwad, p2, p1].
			if ( isIwad )
			{
				m_WadList[ num ] = m_WadList[ 0 ];
				m_WadList[ 0 ] = fileName;
			}
			else
			{
				m_WadList[ num ] = fileName;
			}		
		}
		else
		{
			Log.e( "WadViewer", "ERROR: " + fileName + " is not a valid WAD file!" );
		}
	}
	
	/**
	 * Shifts later entries down one slot and nulls the old last slot, keeping the list without
	 * gaps. Example: [a, b, c] with i = 0 becomes [b, c, c], then [b, c, null]. Called only for a
	 * non-null slot.
	 */
	private void RemoveWad( int i )
	{
		int numWads = GetNumWads();
		
		while ( i < numWads-1 )
		{
			m_WadList[ i ] = m_WadList[ i+1 ];
			i++;
		}
		
		m_WadList[ numWads-1 ] = null;
	}
	
	
	/**
	 * Lists names in the wads folder ending in .wad or .pwd, case-insensitively, that are not
	 * already in m_WadList.
	 */
	private void GetNewFileList()
	{
		class FileFilter implements FilenameFilter
		{
			public boolean accept(File dir, String name)
			{
				name = name.toLowerCase();
				
				for ( int i = 0; i < S_Data.MAX_FILES; i++ )
				{
					if ( m_WadList[ i ] != null )
					{
						if ( m_WadList[ i ].toLowerCase().compareTo(  name  ) == 0 )
						{
							return false;
						}
					}
				}
				
		        return name.endsWith( ".wad" ) || name.endsWith( ".pwd" );
		    }
		}
		
		FileFilter wadFilter = new FileFilter();

		String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		File wadsFolder = new File( sdPath + "/wads" );
		m_FileList = wadsFolder.list( wadFilter );
		// File.list returns null when the folder is missing or cannot be read; an empty array
		// keeps the page code working.
		if ( m_FileList == null )
		{
			m_FileList = new String[ 0 ];
		}
	}
	
	/**
	 * Fills the five buttons file0 to file4 from m_FileOffset; slots past the end get empty text.
	 * Example: 7 files at offset 5 fill file0 and file1 with files 5 and 6.
	 */
	private void UpdateFileMenuText()
	{
		C_View mainMenu = m_MainMenus[ M_FILE_SELECT ].GetMainWindow();
		int numFiles = m_FileList.length;
		C_Font font = GetMainFont();
		
		for ( int i = 0; i < 5; i++ )
		{
			C_Button button = (C_Button)mainMenu.GetViewNamed( "file" + Integer.toString( i ) );
			String text = "";
			if ( i + m_FileOffset < numFiles )
			{
				text = GetTruncatedFileName( m_FileList[ i + m_FileOffset ] );
			}
			button.SetText( text, font );
		}
		
		C_TextView noFiles = (C_TextView)mainMenu.GetViewNamed( "nofiles" );
		if ( numFiles > 0 )
		{
			noFiles.SetText( "", font );
		}
		else
		{
			noFiles.SetText( "No .WAD files found.", font );
		}
	}
	
	/**
	 * Shortens names whose part before ".wad" is over 16 characters to the first 14, two dots and
	 * the rest from the extension on. Example: "averyverylongname.wad" has the extension at 17 and
	 * gives "averyverylongn...wad".
	 */
	private String GetTruncatedFileName(  String fileName )
	{
		int extensionLoc = fileName.toLowerCase().lastIndexOf( ".wad" );
		// Without ".wad" the cut point is the end of the name, so a long name keeps only 14
		// characters and the two dots.
		if ( extensionLoc < 0 )
			extensionLoc = fileName.toLowerCase().length();
		
		if ( extensionLoc > 16 )
		{
			return fileName.substring( 0, 14 ) + ".." + fileName.substring( extensionLoc );
		}
		else
		{
			return fileName;
		}
	}
	
	private void UpdateReadyText()
	{
		C_Font font = GetMainFont();
		C_TextView textView = (C_TextView)m_MainMenus[ M_READY ].GetMainWindow().GetViewNamed( "ready" );
		textView.SetText( m_LevelToGoTo, font );
	}
	
	/**
	 * Shows up to six list slots as labels "wad0".. with a button that says Remove for a filled
	 * slot and Add for an empty one; MenuCallback reads the same digit back from "loadwadN".
	 */
	private void UpdateWadListText()
	{
		C_View mainMenu = m_MainMenus[ M_SELECT_WADS ].GetMainWindow();
		int numWads = m_WadList.length;
		C_Font font = GetMainFont();
		
		for ( int i = 0; i < Math.min( numWads, 6 ); i++ )
		{
			C_TextView wadTextView   = (  C_TextView  )mainMenu.GetViewNamed( "wad"     + Integer.toString( i ) );
			C_Button   wadLoadButton = (  C_Button    )mainMenu.GetViewNamed( "loadwad" + Integer.toString( i ) );
			
			if ( m_WadList[ i ] != null )
			{
				wadTextView.SetText(  GetTruncatedFileName( m_WadList[ i ] ), font  );
				wadLoadButton.SetText(  "Remove", font  );
			}
			else
			{
				wadTextView.SetText(  "-", font  );
				wadLoadButton.SetText(  "Add", font  );
			}
		}
	}
	
	/**
	 * Fills m_HasMap from every loaded WAD. MAPxx flags go at their map number 1 to 32. ExMy flags
	 * go at (x-1)*9 + (y-1), for example E2M3 at 11. Flags of the other kind are left as they
	 * were.
	 */
	private void FindMapNames( boolean isDoom2 )
	{
		if ( isDoom2 )
		{
			C_WadFile[] wads = m_ParentActivity.GetData().m_Wads;
			
			for ( int map = 1; map <= 32; map++ )
			{
				m_HasMap[ map ] = false;
				String mapName = "MAP";
				if ( map < 10 )
				{
					mapName += "0";
				}
				
				mapName += Integer.toString( map );
				
				for ( int i = 0; i < wads.length; i++ )
				{
					if ( wads[ i ] != null )
					{
						if ( wads[ i ].GetFirstLumpIndex( mapName ) >= 0 )
						{
							m_HasMap[ map ] = true;
							break;
						}
					}
				}
			}
		}
		else
		{
			C_WadFile[] wads = m_ParentActivity.GetData().m_Wads;
			
			int mapIndex = 0;
			for ( int e = 1; e <= 5; e++ )
			{
				for ( int map = 1; map <= 9; map++ )
				{
					m_HasMap[ mapIndex ] = false;
					String mapName = "E" + Integer.toString( e ) + "M" + Integer.toString( map );
					
					for ( int i = 0; i < wads.length; i++ )
					{
						if ( wads[ i ] != null )
						{
							if ( wads[ i ].GetFirstLumpIndex( mapName ) >= 0 )
							{
								m_HasMap[ mapIndex ] = true;
								break;
							}
						}
					}
					
					mapIndex++;
				}
			}
		}
	}
	
	/**
	 * Tells whether a map page has at least one map, so PgUp/PgDn skip to it only then.
	 */
	private boolean CheckMapsExist( int menuState )
	{
		// first map index and map count per map select menu
		final int mapOffsets[] = { 0,  9, 18, 27, 36,  1, 13, 25, 0 };
		final int NUM_MAPS[] = { 9,  9,  9, 9,  9, 12, 12,  8, 0 };
		
		// The menu state is turned into a table index, E1 = 0 through MAPS3 = 7. Index 8 has a
		// count of 0, so PgDn from MAPS3 finds no maps. The MAPS pages start at 1, 13 and 25
		// because MAPxx flags are stored by map number. The flags hold only the loaded kind of
		// map, so there is no page before E1 and pages of the other kind have no maps.
		if ( menuState < M_SELECT_MAP_E1 || ( menuState >= M_SELECT_MAP_MAPS1 ) != IsUsingDoom2Wad() )
		{
			return false;
		}
		
		// Example: M_SELECT_MAP_E3 becomes index 2, which checks m_HasMap[18..26], that is E3M1 to
		// E3M9. M_SELECT_MAP_MAPS2 becomes index 6 and checks MAP13 to MAP24.
		menuState -= M_SELECT_MAP_E1;
		
		int start = mapOffsets[ menuState ];
		int numToCheck = NUM_MAPS[ menuState ];
		
		for ( int i = 0; i < numToCheck; i++ )
		{
			if ( m_HasMap[ start + i ] )
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Runs on the WadLoader thread. It searches the loaded WADs from last to first, so a later
	 * file's title picture wins, and loads the first TITLEPIC or TITLE lump found. It returns
	 * whether a texture id of 0 or more came back.
	 */
	private boolean LoadTitlepic( C_TextureManager textureManager, C_Graphics graphics )
	{
		if ( m_TitlepicTextureID >= 0 )
		{
			C_Graphics.DeleteTexture( m_TitlepicTextureID );
		}
		
		C_WadFile[] ourWads = m_ParentActivity.GetData().m_Wads;
		C_Options options   = m_ParentActivity.GetOptions();
		
		boolean bilinearFilter = options.m_BilinearFilter;
		boolean mipMapping     = options.m_MipMap;
		
		for ( int i = ourWads.length - 1; i >= 0; i-- )
		{
			C_WadFile parentFile = ourWads[ i ];

			if ( parentFile != null )
			{
				if ( parentFile.GetFirstLumpIndex( "TITLEPIC" ) >= 0 )
				{
					// Texture filtering follows the user's bilinear and mipmap options.
					m_TitlepicTextureID = textureManager.LoadTextureFromLump(  parentFile, "TITLEPIC", graphics, bilinearFilter, mipMapping );
					
					if ( m_TitlepicTextureID < 0 )
						return false;
					else
						return true;
				}
				else if ( parentFile.GetFirstLumpIndex( "TITLE" ) >= 0 ) // Heretic is where that's from
				{
					m_TitlepicTextureID = textureManager.LoadHereticTitle( parentFile, "TITLE", graphics, bilinearFilter, mipMapping );
					
					if ( m_TitlepicTextureID < 0 )
						return false;
					else
						return true;
				}
			}
		}
		
		return false;
	}
	
	private C_Font GetMainFont()
	{
		return m_ParentActivity.GetData().m_MainFont;
	}
	
	/**
	 * Reads keys "wad0" onward from the private "WadList" preferences; a missing key reads as
	 * null, which keeps the list without gaps when written by SaveWadList.
	 */
	private void LoadWadList()
	{
		SharedPreferences prefs = m_ParentActivity.getSharedPreferences(  "WadList", Context.MODE_PRIVATE  );
		int numWads = m_WadList.length;
		
		for ( int i = 0; i < numWads; i++ )
		{
			m_WadList[ i ] = prefs.getString(  "wad" + i, null  );
		}
	}
	
	/**
	 * Writes every slot, including null ones; in SharedPreferences a null string removes the key,
	 * so an emptied slot reads back as null.
	 */
	private void SaveWadList()
	{
		SharedPreferences prefs = m_ParentActivity.getSharedPreferences(  "WadList", Context.MODE_PRIVATE  );
		SharedPreferences.Editor prefsEditor = prefs.edit();
		
		prefsEditor.putInt(  "version", 1  );
		
		int numWads = m_WadList.length;
		
		for ( int i = 0; i < numWads; i++ )
		{
			prefsEditor.putString(  "wad" + i, m_WadList[ i ]  );
		}
		
		// commit writes synchronously, so the list is stored before the loader thread starts.
		prefsEditor.commit();
	}

	/**
	 * Handles results from menu buttons and the activity. "options" works in any state; every
	 * other result is read according to the current menu state.
	 */
	@Override
	public void MenuCallback( String result )
	{
		C_Graphics.CheckGLError( "MenuCallback for some reason" );
		if ( result.compareTo( "options" ) == 0 )
		{
			m_ParentActivity.GoToPauseMenu( true );
		}
		else
		{
			switch ( m_MenuState )
			{
			//// MAIN MENU
			case M_TITLE:
				if ( result.compareTo( "continue" ) == 0 )
				{
					m_MenuState = M_SELECT_WADS;
					UpdateWadListText();
					RefreshFontBuffer();
				}

				// Toggles the shared VR flag and applies it to the GvrView in the layout.
				if ( result.compareTo( "vrmode" ) == 0 )
				{
					GvrView gvrView = (GvrView)m_ParentActivity.findViewById( R.id.gvr_view );
					
					m_ParentActivity.GetData().m_VRMode = !m_ParentActivity.GetData().m_VRMode;
					
					gvrView.setVRModeEnabled(m_ParentActivity.GetData().m_VRMode);
				}
				break;
			/////// select wads menu.
			case M_SELECT_WADS:
				boolean openFileMenu = false;
				
				// Going on needs at least one WAD; the list is saved first and m_Loading is set
				// before the thread starts, so the next Update cannot see a finished load too
				// early.
				if ( result.compareTo( "continue" ) == 0 && m_WadList[ 0 ] != null )
				{
					SaveWadList();
					m_MenuState = M_LOADING_WADS;
					RefreshFontBuffer();
					m_Loading = true;
					
					Thread ourThread = new Thread( m_WadLoader );
					ourThread.setPriority( Thread.NORM_PRIORITY );
					ourThread.start();
				}
				
				// Arrives as a result once access to storage has been granted, and then opens the
				// file page as an Add would.
				if ( result.compareTo( "permissiongranted" ) == 0 )
				{
					openFileMenu = true;
				}
				
				if ( result.startsWith( "loadwad" ) )
				{
					// The digit after "loadwad" is the list slot; a filled slot is removed and an
					// empty one opens the file page, if the permission check passes.
					int loc = result.charAt( 7 ) - '0';
					if ( m_WadList[ loc ] != null )
					{
						RemoveWad( loc );
						UpdateWadListText();
						RefreshFontBuffer();
					}
					else
					{
						if ( m_ParentActivity.CheckForPermission( 420 ) )
						{
							openFileMenu = true;
						}
					}
				}

				if ( openFileMenu )
				{
					m_MenuState = M_FILE_SELECT;
					m_FileOffset = 0;
					GetNewFileList();
					UpdateFileMenuText();
					RefreshFontBuffer();
				}
				
				break;
			//// FILE SELECT MENU
			case M_FILE_SELECT:
				if ( result.compareTo( "cancel" ) == 0 )
				{
					m_MenuState = M_SELECT_WADS;
					RefreshFontBuffer();
				}
				
				if ( result.startsWith( "selectfile" ) )
				{
					// The digit after "selectfile" is the button index, offset by the page.
					// Example: "selectfile3" at offset 5 picks file 8.
					int loc = result.charAt( 10 ) - '0' + m_FileOffset;
					if ( loc < m_FileList.length )
					{
						AddWad( m_FileList[ loc ] );
						m_MenuState = M_SELECT_WADS;
						UpdateWadListText();
						RefreshFontBuffer();
					}
				}
				
				// Pages move by five. Example with 12 files: offsets 0, 5 and 10, and at 10
				// pagedown stops because 10 is not below 7.
				if ( result.compareTo( "pageup" ) == 0 && m_FileOffset > 0 )
				{
					m_FileOffset -= 5;
					UpdateFileMenuText();
					RefreshFontBuffer();
				}
				
				if ( result.compareTo( "pagedown" ) == 0 && m_FileOffset < m_FileList.length - 5 )
				{
					m_FileOffset += 5;
					UpdateFileMenuText();
					RefreshFontBuffer();
				}
				
				break;
			//// SELECT MAP MENUs
			case M_SELECT_MAP_E1:
			case M_SELECT_MAP_E2:
			case M_SELECT_MAP_E3:
			case M_SELECT_MAP_E4:
			case M_SELECT_MAP_E5:
			case M_SELECT_MAP_MAPS1:
			case M_SELECT_MAP_MAPS2:
			case M_SELECT_MAP_MAPS3:
				if ( result.compareTo( "PgUp" ) == 0 )
				{
					// select previous menu if it has maps under it
					if ( CheckMapsExist( m_MenuState - 1 ) )
					{
						m_MenuState--;
						RefreshFontBuffer();
					}
				}
				else if ( result.compareTo( "PgDn" ) == 0 )
				{
					// select next menu if it has maps under it
					if ( CheckMapsExist( m_MenuState + 1 ) )
					{
						m_MenuState++;
						RefreshFontBuffer();
					}
				}
				else if ( result.compareTo( "SelectWads" ) == 0 )
				{
					// Returning to the WAD list drops all loaded WADs and their textures, so the
					// next continue loads them again.
					C_WadFile ourWads[] = m_ParentActivity.GetData().m_Wads;
					for ( int i = 0; i < ourWads.length; i++ )
					{
						ourWads[ i ] = null;
					}
					
					System.gc();
					
					m_ParentActivity.GetTextureManager().UnloadTextures();
					
					m_MenuState = M_SELECT_WADS;
					RefreshFontBuffer();
				}
				else
				{
					// Any other result is taken as a map lump name. Searching from the last WAD
					// lets a later file's version of the map win; the map loader then runs as the
					// WAD loader does.
					C_WadFile ourWads[] = m_ParentActivity.GetData().m_Wads;
					for ( int i = ourWads.length - 1; i >= 0; i-- )
					{
						C_WadFile parentFile = ourWads[ i ];

						if ( parentFile != null )
						{
							if ( parentFile.GetFirstLumpIndex( result ) >= 0 )
							{
								m_LevelToGoTo = result;
								m_PreviousMapState = m_MenuState;
								m_WadToLoadMap = parentFile;
								m_MenuState = M_LOADING_MAP;
								RefreshFontBuffer();
								m_Loading = true;
								
								Thread ourThread = new Thread( m_MapLoader );
								ourThread.setPriority( Thread.NORM_PRIORITY );
								ourThread.start();
								
								break;
							}
						}
					}
				}
				
				break;
			//// READY MENU
			case M_READY:
				if ( result.compareTo( "preview" ) == 0 )
				{
					m_ParentActivity.GoToPreview();
				}
				
				if ( result.compareTo( "continue" ) == 0 )
				{
					// The WAD holding the level is found again the same way, last file first,
					// before the map is entered.
					C_WadFile ourWads[] = m_ParentActivity.GetData().m_Wads;
					for ( int i = ourWads.length - 1; i >= 0; i-- )
					{
						C_WadFile parentFile = ourWads[ i ];

						if ( parentFile != null )
						{
							if ( parentFile.GetFirstLumpIndex( m_LevelToGoTo ) >= 0 )
							{
								m_WadToLoadMap = parentFile;
								// While tutorials are shown, the warning comes first; its continue
								// goes on to the map.
								if ( m_ParentActivity.GetOptions().m_ShowTutorials )
								{
									m_MenuState = M_TUTORIAL;
									RefreshFontBuffer();
								}
								else
								{
									m_MenuState = M_GOING_TO_MAP;
									m_CountdownTimer = 2;
								}
								break;
							}
						}
					}
				}
				
				// Returns to the page the map was picked from, kept in m_PreviousMapState.
				if ( result.compareTo( "cancel" ) == 0 )
				{
					m_MenuState = m_PreviousMapState;
					RefreshFontBuffer();
				}
				
				break;
			case M_TUTORIAL:
				// Continuing turns tutorials off and saves the options, so this warning is skipped
				// on later map entries.
				if ( result.compareTo( "continue" ) == 0 )
				{
					m_ParentActivity.GetOptions().m_ShowTutorials = false;
					m_ParentActivity.GetOptions().SaveOptions( m_ParentActivity );
					m_MenuState = M_GOING_TO_MAP;
					m_CountdownTimer = 2;
				}
				
				break;
			default:
				break;
			}
		}
	}
}
