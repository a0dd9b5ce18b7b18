package wad.com.wadviewer.state;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;

import wad.com.wadviewer.C_Font;
import wad.com.wadviewer.C_Graphics;
import wad.com.wadviewer.C_Map;
import wad.com.wadviewer.C_Options;
import wad.com.wadviewer.C_Quat;
import wad.com.wadviewer.C_RenderBuffer;
import wad.com.wadviewer.C_RenderBufferManager;
import wad.com.wadviewer.C_TextureManager;
import wad.com.wadviewer.C_Util;
import wad.com.wadviewer.C_Vector;
import wad.com.wadviewer.C_Vector2;
import wad.com.wadviewer.C_WadFile;
import wad.com.wadviewer.I_MenuCallbackTarget;
import wad.com.wadviewer.R;
import wad.com.wadviewer.S_Data;
import wad.com.wadviewer.WadViewerActivity;
import wad.com.wadviewer.menu.C_Cursor;
import wad.com.wadviewer.menu.C_PauseMenu;
import wad.com.wadviewer.menu.C_VidWindow;

public class C_WadViewState implements I_GameState, I_MenuCallbackTarget{
	private C_Map m_Map = new C_Map();
	private C_RenderBufferManager m_RenderBufferManager = new C_RenderBufferManager();

	private C_Vector m_PlayerPos = new C_Vector();
	private float m_Speed = 0.0f;
	private float m_VerticalSpeed = 0.0f;

	private boolean m_RefreshMapModel = true;
	private boolean m_UpdatingDoors = false;
	private boolean m_FirstFrame = true;

	private boolean m_FirstTimeLoading = true;

	private int m_FloorSectorUnderPlayer = 0;
	private boolean m_RememberFloorHeight = false;


	//////////////////////////////////////////////////////////////
	// Debugging stuff for motion records
	//////////////////////////////////////////////////////////////
	private final int MAX_RECORD_FRAMES = 7200;
	private enum E_RecordState
	{
		WAITING_TO_RECORD,
		RECORDING,
		WAITING_TO_PLAY,
		PLAYING,
	}
	private E_RecordState m_RecordState = E_RecordState.WAITING_TO_RECORD;
	private int m_RecordFrames = 0;
	private int m_PlaybackFrame = 0;
	private int m_WaitFrame = 0;
	private C_Vector[] m_RecordPlayerPos;
	private C_Vector[] m_RecordMoveDir;
	private HeadTransform[] m_RecordHeadTransform;
	private float[] m_RecordView;
	private float[] m_RecordPerspective;
	private float[] m_RecordCamera;

	public final C_Vector GetPlayerPos() {
		// During playback the recorded position of the current frame is returned instead of the
		// live one.
		if (m_RecordState == E_RecordState.PLAYING) {
			return m_RecordPlayerPos[m_PlaybackFrame];
		} else {
			return m_PlayerPos;
		}
	}

	public HeadTransform GetRecordHackHeadTransform(HeadTransform head) {
		if (m_RecordState == E_RecordState.PLAYING) {
			return m_RecordHeadTransform[m_PlaybackFrame];
		}
		return head;
	}

	public void UpdateEyeRecordHack(C_Graphics graphics) {
		if (m_RecordState == E_RecordState.RECORDING) {
			// Frame n's matrices live at n*16 to n*16+15. Playback restores view and camera but
			// not perspective.
			int matI = m_RecordFrames*16;
			for (int i = 0; i < 16; ++i) {
				m_RecordView[matI] = graphics.m_View[i];
				m_RecordCamera[matI] = graphics.m_Camera[i];
				m_RecordPerspective[matI] = graphics.m_Perspective[i];
				++matI;
			}
		} else if (m_RecordState == E_RecordState.PLAYING) {
			int matI = m_PlaybackFrame*16;
			for (int i = 0; i < 16; ++i) {
				graphics.m_View[i] = m_RecordView[matI];
				graphics.m_Camera[i] = m_RecordCamera[matI];
				++matI;
			}
		}
	}

	//////////////////////////////////////////////////////////////
	// automap
	//////////////////////////////////////////////////////////////
	private C_RenderBuffer m_SkyModel = new C_RenderBuffer();
	private C_RenderBuffer m_MapCircle = new C_RenderBuffer();
	private C_RenderBuffer m_YouAreHereModel = new C_RenderBuffer();
	private C_RenderBuffer m_YouAreHereShifted = new C_RenderBuffer();
	private C_RenderBuffer m_TeleportShifted = new C_RenderBuffer();
	private C_RenderBuffer m_DoorIconModel = new C_RenderBuffer();

	//////////////////////////////////////////////////////////////
	// debug
	//////////////////////////////////////////////////////////////
	private C_RenderBuffer m_TexTestModel = new C_RenderBuffer();

	//////////////////////////////////////////////////////////////
	// tetra thing during teleportal
	//////////////////////////////////////////////////////////////
	private C_RenderBuffer m_FadeTetra = new C_RenderBuffer();

	//////////////////////////////////////////////////////////////
	// value which is set to non-negative if there is a door
	// sector hit check.
	//////////////////////////////////////////////////////////////
	private int m_DoorSector = -1;
	private int m_LiftSector = -1;
	private float m_DoorIconRed = 1.0f;
	private float m_DoorIconGreen = 1.0f;
	private float m_DoorIconBlue = 1.0f;
	private float m_DoorIconFade = 1.0f;

	//////////////////////////////////////////////////////////////
	// Where do you need to shoot in order to interact.
	//////////////////////////////////////////////////////////////
	private C_Vector m_RayHitPos = new C_Vector(0.0f, 0.0f, 0.0f);
	private float m_RayHitRotation;

	//////////////////////////////////////////////////////////////
	// special warp - specific to doom
	//////////////////////////////////////////////////////////////
	private boolean m_SpecialWarpLift = false;
	private boolean m_SpecialWarpDrop = false;
	private C_Vector m_SpecialWarpPos = new C_Vector(0.0f, 0.0f, 0.0f);

	//////////////////////////////////////////////////////////////
	// fading out and in around a teleport
	//////////////////////////////////////////////////////////////
	private enum TeleportState
	{
		REST,
		FADING_OUT,
		FADING_IN,
	}
	private TeleportState m_TeleportState = TeleportState.REST;
	private float m_TeleportFade = 0.0f;
	private C_Vector m_TeleportPos = new C_Vector();

	private final float TELEPORT_FADE_SPEED = 4.0f;

	//////////////////////////////////////////////////////////////
	// automap is turned on or is turned on when you do
	// an actual teleport.
	//////////////////////////////////////////////////////////////
	private enum AutomapState
	{
		OFF,
		GOTO_ON,
		ON,
		GOTO_TELEPORT,
		TELEPORT,
		TELEPORTING,
	}
	private AutomapState m_AutomapState = AutomapState.OFF;

	//////////////////////////////////////////////////////////////
	// For rendering the sky
	//////////////////////////////////////////////////////////////
	final int SKY_DETAIL = 16;

	//////////////////////////////////////////////////////////////
	// Handle to the special sky texture.
	//////////////////////////////////////////////////////////////
	private int m_SpecialSkyTexHandle = 0;

	//////////////////////////////////////////////////////////////
	// "you are here" marker texture
	//////////////////////////////////////////////////////////////
	private int m_YouAreHereTexHandle = 0;

	//////////////////////////////////////////////////////////////
	// the "door" icon. But it does double duty for the
	// lift and door too.
	//////////////////////////////////////////////////////////////
	private int m_DoorIconTexHandle = 0;
	private int m_LiftIconTexHandle = 0;
	private int m_WarpIconTexHandle = 0;
	private int m_UpTexHandle = 0;

	//////////////////////////////////////////////////////////////
	// List of stuff to pause you
	//////////////////////////////////////////////////////////////
	private C_PauseMenu m_PauseMenu = new C_PauseMenu();
	private C_VidWindow m_MapMenu;
	private boolean m_FlippyFlip = false;

	//////////////////////////////////////////////////////////////
	// Lines along the view ray.
	//////////////////////////////////////////////////////////////
	private final int MAX_BLOCKMAP_LINES = 1024;
	private int[] m_UsedLines = new int[MAX_BLOCKMAP_LINES];
	private int m_NumBlockmapLines = 0;

	//////////////////////////////////////////////////////////////
	// For the warp thing
	//////////////////////////////////////////////////////////////
	private final int MAX_HIT_SECTORS = 128;
	private int[] m_HitSectors = new int[MAX_HIT_SECTORS];
	private int m_NumHitSectors = 0;

	//////////////////////////////////////////////////////////////
	// Need to know the pupil distance
	//////////////////////////////////////////////////////////////
	private float m_PupilDistance;

	//////////////////////////////////////////////////////////////
	// reference to WadViewActivity to get settings like textures.
	//////////////////////////////////////////////////////////////
	private WadViewerActivity m_ParentActivity;

	public C_WadViewState(WadViewerActivity parentActivity) {
		m_ParentActivity = parentActivity;
	}

	/**
	 * Load the state assets.
	 */
	@Override
	public void Load(C_Graphics graphics, Resources res, Context context) {
		//////////////////////////////////////////////////////////////
		// load the sky geometry
		//////////////////////////////////////////////////////////////
		LoadSky();

		//////////////////////////////////////////////////////////////
		// load the automap, which is basically just a circle with
		// a texture in it.
		//////////////////////////////////////////////////////////////
		LoadAutomap(res);
		
		//////////////////////////////////////////////////////////////
		// quad with door texture.
		//////////////////////////////////////////////////////////////
		LoadDoorIcon(res);
		
		//////////////////////////////////////////////////////////////
		// tetra teleporter.
		//////////////////////////////////////////////////////////////
		LoadFadeTetra(res);
		
		//////////////////////////////////////////////////////////////
		// Just a debugging method, a row of texture test quads.
		//////////////////////////////////////////////////////////////
		LoadDebugCrap(res);

		//////////////////////////////////////////////////////////////
		// reserve space for a long time of records for debugging.
		//////////////////////////////////////////////////////////////
		m_RecordPlayerPos = new C_Vector[MAX_RECORD_FRAMES];
		// Each matrix buffer holds 16 floats per frame, 115,200 floats (about 450 KB). At 60
		// frames per second the buffers hold two minutes.
		m_RecordMoveDir = new C_Vector[MAX_RECORD_FRAMES];
		m_RecordHeadTransform = new HeadTransform[MAX_RECORD_FRAMES];
		m_RecordView = new float[16 * MAX_RECORD_FRAMES];
		m_RecordPerspective = new float[16 * MAX_RECORD_FRAMES];
		m_RecordCamera = new float[16 * MAX_RECORD_FRAMES];

		for (int i = 0; i < MAX_RECORD_FRAMES; ++i) {
			m_RecordPlayerPos[i] = new C_Vector();
			m_RecordMoveDir[i] = new C_Vector();
		}

		//////////////////////////////////////////////////////////////
		// Make menus for pause.
		//////////////////////////////////////////////////////////////
		final C_Font font = m_ParentActivity.GetData().m_MainFont;
		m_PauseMenu.LoadMenus(res, this, font, true);

		//////////////////////////////////////////////////////////////
		// Load vid window for automap menu.
		//////////////////////////////////////////////////////////////
		C_Vector menuPosition = new C_Vector(-0.f, -6.30496f, -4.86888f);
		C_Quat menuOrientation = new C_Quat(-0.383f, 0.000f, 0.000f, 0.924f); // 45 deg pitch
		m_MapMenu = new C_VidWindow(R.raw.automap, font, menuPosition, menuOrientation, res, this);

		//////////////////////////////////////////////////////////////
		// "you are here" marker texture
		//////////////////////////////////////////////////////////////
		m_YouAreHereTexHandle = C_Graphics.LoadTexture(context, R.drawable.youarehere, true);

		//////////////////////////////////////////////////////////////
		// door icon
		//////////////////////////////////////////////////////////////
		m_DoorIconTexHandle = C_Graphics.LoadTexture(context, R.drawable.ui_open, true);

		//////////////////////////////////////////////////////////////
		// lift lower icon
		//////////////////////////////////////////////////////////////
		m_LiftIconTexHandle = C_Graphics.LoadTexture(context, R.drawable.ui_lower, true);

		//////////////////////////////////////////////////////////////
		// warp icon
		//////////////////////////////////////////////////////////////
		m_WarpIconTexHandle = C_Graphics.LoadTexture(context, R.drawable.ui_warp, true);

		//////////////////////////////////////////////////////////////
		// up icon
		//////////////////////////////////////////////////////////////
		m_UpTexHandle = C_Graphics.LoadTexture(context, R.drawable.ui_up, true);

		//////////////////////////////////////////////////////////////
		// need to know pupil distance and this should never change.
		//////////////////////////////////////////////////////////////
		final GvrView gvrView = (GvrView)m_ParentActivity.findViewById(R.id.gvr_view);
		// This must be read before LoadMap, which passes it to GenerateGLBuffers.
		m_PupilDistance = gvrView.getInterpupillaryDistance();

	}

	private void LoadDoorIcon(Resources res) {
		// Sizes passed to Allocate count triangles here: one quad is two.
		m_DoorIconModel.Allocate(2, true);
		m_DoorIconModel.Reset();
		final float DOOR_ICON_HEIGHT = 0.5f;
		final float DOOR_ICON_WIDTH = 0.5f;
		// This is a unit quad, 0.08 in front of its origin.
		final C_Vector doorTopLeft = new C_Vector(-DOOR_ICON_WIDTH, DOOR_ICON_HEIGHT, 0.08f);
		final C_Vector doorBottomLeft = new C_Vector(-DOOR_ICON_WIDTH, -DOOR_ICON_HEIGHT, 0.08f);
		final C_Vector doorBottomRight = new C_Vector(DOOR_ICON_WIDTH, -DOOR_ICON_HEIGHT, 0.08f);
		final C_Vector doorTopRight = new C_Vector(DOOR_ICON_WIDTH, DOOR_ICON_HEIGHT, 0.08f);
		final C_Vector2 leftV = new C_Vector2(0.0f, 0.0f);
		final C_Vector2 rightV = new C_Vector2(0.0f, 1.0f);
		final C_Vector2 rightU = new C_Vector2(1.0f, 1.0f);
		final C_Vector2 leftU = new C_Vector2(1.0f, 0.0f);

		m_DoorIconModel.AddQuad(doorTopLeft, doorBottomLeft, doorBottomRight, doorTopRight,
				leftV, rightV, rightU, leftU, 1.0f, 0);
		
		m_DoorIconModel.Put();
	}

	private void LoadDebugCrap(Resources res) {
		final int COL32X32 = 32;
		m_TexTestModel.Allocate(COL32X32, true);
		m_TexTestModel.Reset();
		final C_Vector2 leftV = new C_Vector2(0.0f, 0.0f);
		final C_Vector2 rightV = new C_Vector2(0.0f, 1.0f);
		final C_Vector2 rightU = new C_Vector2(1.0f, 1.0f);
		final C_Vector2 leftU = new C_Vector2(1.0f, 0.0f);
		float x0, x1, y0, y1;
		final float depth = -2.0f;
		// The debug row is 16 unit quads side by side from x -8 to 8, and quad u uses texture
		// index u; u 0 spans -8..-7 and u 15 spans 7..8.
		for (int u = 0; u < (COL32X32/2); ++u)
		{
			x0 = u-(COL32X32/4.0f);
			x1 = x0+1.0f;
			y0 = 0.5f;
			y1 = -0.5f;
			final C_Vector topLeft = new C_Vector(x0, y0, depth);
			final C_Vector bottomLeft = new C_Vector(x0, y1, depth);
			final C_Vector bottomRight = new C_Vector(x1, y1, depth);
			final C_Vector topRight = new C_Vector(x1, y0, depth);
			m_TexTestModel.AddQuad(topLeft, bottomLeft, bottomRight, topRight,
					leftV, rightV, rightU, leftU, 1.0f, u);
		}
		m_TexTestModel.Put();
	}

	/**
	 * Black tetrahedron used to fade the view around teleports.
	 */
	private void LoadFadeTetra(Resources res) {
		m_FadeTetra.LoadFBX(res, R.raw.fadetetra, "FadeTetra", true);
		// The tetrahedron starts black; UpdateTeleport retints vertices 0 to 3 every frame during
		// a fade.
		m_FadeTetra.TintColors(0.0f, 0.0f, 0.0f, 1.0f, 0, 4, true);
	}

	private void LoadAutomap(Resources res) {
		m_MapCircle.LoadFBX(res, R.raw.mainmenu_newer, "MapCircle", true);
		//////////////////////////////////////////////////////////////
		// shift and rotate this thing, in order to get it out of the way.
		//////////////////////////////////////////////////////////////
		C_Vector offset = new C_Vector(0.0f, -10.0f, -10.0f);
		C_Quat rotation = new C_Quat(0.383f, 0.0f, 0.0f, 0.924f); // 45 deg pitch
		m_MapCircle.SetShifted(m_MapCircle, offset, rotation);
		m_MapCircle.Put();

		//////////////////////////////////////////////////////////////
		// the yourarehere model
		//////////////////////////////////////////////////////////////
		m_YouAreHereModel.Allocate(2, false);
		m_YouAreHereModel.Reset();
		final float HAND_WIDTH = 0.25f;
		final float HAND_HEIGHT = 1.45f;
		final float HAND_THICK = 0.25f;
		final C_Vector2 leftV = new C_Vector2(0.0f, 1.0f);
		final C_Vector2 rightV = new C_Vector2(0.0f, 0.0f);
		final C_Vector2 rightU = new C_Vector2(1.0f, 0.0f);
		final C_Vector2 leftU = new C_Vector2(1.0f, 1.0f);
		// The marker quad lies flat at y -1.45 and measures 0.5 by 0.5.
		C_Vector topLeft = new C_Vector(-HAND_THICK, -HAND_HEIGHT, -HAND_WIDTH);
		C_Vector bottomLeft = new C_Vector(-HAND_THICK, -HAND_HEIGHT, HAND_WIDTH);
		C_Vector bottomRight = new C_Vector(HAND_THICK, -HAND_HEIGHT, HAND_WIDTH);
		C_Vector topRight = new C_Vector(HAND_THICK, -HAND_HEIGHT, -HAND_WIDTH);
		m_YouAreHereModel.AddQuad(topLeft, bottomLeft, bottomRight, topRight, leftV, rightV, rightU, leftU, 1.0f, 0);

		// The markers start as zero-size quads, and SetShifted then copies m_YouAreHereModel into
		// them. Green marks the player; yellow marks the teleport target.
		m_YouAreHereShifted.Allocate(2, true);
		m_YouAreHereShifted.Reset();
		topLeft = new C_Vector(0.0f, 0.0f, 0.0f);
		bottomLeft = new C_Vector(0.0f, 0.0f, 0.0f);
		bottomRight = new C_Vector(0.0f, 0.0f, 0.0f);
		topRight = new C_Vector(0.0f, 0.0f, 0.0f);
		m_YouAreHereShifted.AddQuad(topLeft, bottomLeft, bottomRight, topRight, leftV, rightV, rightU, leftU, 1.0f, 0);
		final C_Vector zeroV = new C_Vector(0.0f, 0.0f, 0.0f);
		final C_Quat identityQuat = new C_Quat(0.0f, 0.0f, 0.0f, 1.0f);
		m_YouAreHereShifted.SetShifted(m_YouAreHereModel, zeroV, identityQuat);
		m_YouAreHereShifted.TintColors(0.0f, 1.0f, 0.0f, 1.0f, 0, 2, false);
		m_YouAreHereShifted.Put();

		m_TeleportShifted.Allocate(2, true);
		m_TeleportShifted.Reset();
		topLeft = new C_Vector(0.0f, 0.0f, 0.0f);
		bottomLeft = new C_Vector(0.0f, 0.0f, 0.0f);
		bottomRight = new C_Vector(0.0f, 0.0f, 0.0f);
		topRight = new C_Vector(0.0f, 0.0f, 0.0f);
		m_TeleportShifted.AddQuad(topLeft, bottomLeft, bottomRight, topRight, leftV, rightV, rightU, leftU, 1.0f, 0);
		m_TeleportShifted.SetShifted(m_YouAreHereModel, zeroV, identityQuat);
		m_TeleportShifted.TintColors(1.0f, 1.0f, 0.0f, 1.0f, 0, 2, false);
		m_TeleportShifted.Put();
	}

	private void LoadSky() {
		// There are 16 segments, each a floor triangle, a ceiling triangle and a side quad: 4
		// triangles each, 64 in total.
		m_SkyModel.Allocate(SKY_DETAIL * 4, true);
		float leftX, rightX, leftZ, rightZ;
		float leftTexU, rightTexU;
		// The caps use fixed texture coordinates; only the side quad varies U.
		float farTopV = 0.999f;
		float farBotV = 0.999f;
		float uMax = 4.0f;
		float vMax = 1.0f;
		float yFloor = -1200.0f;
		float yCeiling = 1128.0f;
		float middleRadius = 1280.0f;
		for (int i = 0; i < SKY_DETAIL; ++i)
		{
			//// scales from 0 to -4
			leftTexU = i*uMax/-SKY_DETAIL;
			rightTexU = (i+1)*uMax/-SKY_DETAIL;
			// The angle step is 2π/16, about 0.393 rad. Segment 1 spans 0.393 to 0.785 with U
			// -0.25 to -0.5, so the texture wraps four times around.
			final float leftF = i * 6.2831855f / SKY_DETAIL;
			leftZ = middleRadius * (float)Math.sin(leftF);
			leftX = middleRadius * (float)Math.cos(leftF);
			final float rightF = 6.2831855f * (i+1) / SKY_DETAIL;
			rightZ = middleRadius * (float)Math.sin(rightF);
			rightX = middleRadius * (float)Math.cos(rightF);

			// floor
			final C_Vector topPos = new C_Vector(0.f, yFloor, 0.f);
			final C_Vector rightPos = new C_Vector(rightX, yFloor, rightZ);
			final C_Vector leftPos = new C_Vector(leftX, yFloor, leftZ);
			final C_Vector2 topTexCoord = new C_Vector2(0.0f, farTopV);
			final C_Vector2 rightTexCoord = new C_Vector2(0.0f, farBotV);
			final C_Vector2 leftTexCoord = new C_Vector2(0.0f, farTopV);

			m_SkyModel.AddTri(topPos, rightPos, leftPos, topTexCoord, rightTexCoord, leftTexCoord, 1.0f, 0);

			// ceil
			final C_Vector topPos2 = new C_Vector(0.f, yCeiling, 0.f);
			final C_Vector rightPos2 = new C_Vector(rightX, yCeiling, rightZ);
			final C_Vector leftPos2 = new C_Vector(leftX, yCeiling, leftZ);
			final C_Vector2 leftTexCoord2 = new C_Vector2(0.0f, 0.0f);
			final C_Vector2 botTexCoord2 = new C_Vector2(0.0f, 0.0f);
			final C_Vector2 rightTexCoord2 = new C_Vector2(0.0f, 0.0f);

			m_SkyModel.AddTri(topPos2, leftPos2, rightPos2, leftTexCoord2, botTexCoord2, rightTexCoord2, 1.0f, 0);

			// side
			final C_Vector topRight = new C_Vector(rightX, yCeiling, rightZ);
			final C_Vector bottomRight = new C_Vector(rightX, yFloor, rightZ);
			final C_Vector bottomLeft = new C_Vector(leftX, yFloor, leftZ);
			final C_Vector topLeft = new C_Vector(leftX, yCeiling, leftZ);
			final C_Vector2 leftV = new C_Vector2(leftTexU, 0.0f);
			final C_Vector2 rightV = new C_Vector2(leftTexU, vMax);
			final C_Vector2 rightU = new C_Vector2(rightTexU, vMax);
			final C_Vector2 leftU = new C_Vector2(rightTexU, 0.0f);

			m_SkyModel.AddQuad(topLeft, bottomLeft, bottomRight, topRight,
					leftV, rightV, rightU, leftU, 1.0f, 0);
		}
		m_SkyModel.Put();
	}

	public boolean LoadMap(String mapName, C_WadFile wadFile, C_TextureManager textureManager, C_Graphics graphics, Context context) {
		C_WadFile.S_Lump vertexLump = wadFile.GetNextLumpWithName(mapName, "VERTEXES");
		C_WadFile.S_Lump linedefLump = wadFile.GetNextLumpWithName(mapName, "LINEDEFS");
		C_WadFile.S_Lump sidedefLump = wadFile.GetNextLumpWithName(mapName, "SIDEDEFS");
		C_WadFile.S_Lump sectorLump = wadFile.GetNextLumpWithName(mapName, "SECTORS");
		C_WadFile.S_Lump thingLump = wadFile.GetNextLumpWithName(mapName, "THINGS");
		C_WadFile.S_Lump segLump = wadFile.GetNextLumpWithName(mapName, "SEGS");
		C_WadFile.S_Lump ssectorLump = wadFile.GetNextLumpWithName(mapName, "SSECTORS");
		C_WadFile.S_Lump nodeLump = wadFile.GetNextLumpWithName(mapName, "NODES");
		C_WadFile.S_Lump blockmapLump = wadFile.GetNextLumpWithName(mapName, "BLOCKMAP");
		// All nine lumps must exist; otherwise the method returns false and changes no state.
		if ((null != vertexLump) && (null != linedefLump) && (null != sidedefLump)
		  && (null != sectorLump) && (null != thingLump) && (null != segLump)
		  && (null != ssectorLump) && (null != nodeLump) && (null != blockmapLump)) {
			m_Map.LoadMapFromFile(vertexLump, linedefLump, sidedefLump, sectorLump, thingLump, segLump,
					ssectorLump, nodeLump, blockmapLump, wadFile.GetFileName(),
					textureManager.m_FlatNames, textureManager.m_FlatTexHandles, textureManager.m_Textures);
			// The presence of TINTTAB alone enables transparency.
			boolean transparencyAllowed = (wadFile.GetFirstLumpIndex("TINTTAB") >= 0);
			m_Map.ComputeDoorData(mapName, transparencyAllowed);
			// World = map * 0.03 with y negated, so map (1000, 500) becomes world (30, -15).
			final C_Vector2 playerTopDownPos = new C_Vector2(m_Map.GetPlayerX() * C_Util.SCALE, m_Map.GetPlayerY() * -C_Util.SCALE);
			m_PlayerPos.x = playerTopDownPos.x;
			m_PlayerPos.y = playerTopDownPos.y;
			m_PlayerPos.z = 0.0f;
			int maxTextures = graphics.GetMaxTextures();
			// The global texture table must be allocated before GenerateGLBuffers.
			textureManager.AllocateGlobalTextureTable(maxTextures);
			m_Map.GenerateGLBuffers(textureManager, m_PupilDistance);

			//////////////////////////////////////////////////////////////
			// start the player on the ground please.
			//////////////////////////////////////////////////////////////
			m_FloorSectorUnderPlayer = m_Map.GetSectorIndexAt(playerTopDownPos);
			C_Map.S_Sector floorSector = m_Map.GetSector(m_FloorSectorUnderPlayer);
			// The start height is the original floor height, before any lift moved.
			m_PlayerPos.z = floorSector.m_OriginalFloorHeight;

			//////////////////////////////////////////////////////////////
			// for the renderbuffer manager
			//////////////////////////////////////////////////////////////
			int totalTexs = textureManager.m_AllTextures.length;
			int usedTexs = m_Map.GetNumUsedTextures(totalTexs, textureManager);
			int maxMappedPerPage = maxTextures;
			int trisPerPage = m_Map.GetMaxTrisInTexturePage(textureManager, maxMappedPerPage);
			m_RenderBufferManager.Allocate(usedTexs, totalTexs, maxMappedPerPage, trisPerPage);
			return true;
		}
		return false;
	}

  	public void LoadSky(String mapName, C_TextureManager textureManager, C_Graphics graphics) {
		//////////////////////////////////////////////////////////////
		// Bilinear and mip mapping need to be set
		// from the options.
	  	//////////////////////////////////////////////////////////////
		C_Options options = m_ParentActivity.GetOptions();
		boolean bilinear = options.m_BilinearFilter;
		boolean mipmapped = options.m_MipMap;

		//////////////////////////////////////////////////////////////
		// Episode maps pick the sky from the episode number,
		// other maps from the map number.
	  	//////////////////////////////////////////////////////////////
	  	if (mapName.charAt(0) == 'E') {
			char episodeC = mapName.charAt(1);
			if (textureManager.m_HereticWad) {
				// When m_HereticWad is set, episode digits 1 to 5 map through this table; E4 uses
				// SKY1 and E5 uses SKY3. Other digits fall outside the table.
				char[] skyChars = {'1', '2', '3', '1', '3'};
				int index = episodeC-'1';
				episodeC = skyChars[index];
			}
			m_SpecialSkyTexHandle = textureManager.LoadTextureFromPatch("SKY"+episodeC, graphics, true, false, bilinear, mipmapped);
	  	} else {
	  		int levelC0 = mapName.charAt(3)-'0';
	  		int levelC1 = mapName.charAt(4)-'0';
	  		// MAP15 gives 15 and RSKY2. Maps 1 to 11 use RSKY1, 12 to 20 use RSKY2, and 21 and up
	  		// use RSKY3.
	  		final int mapID = levelC0*10 + levelC1;
	  		char skyC = '1';
	  		if (mapID >= 21) {
	  			skyC = '3';
	  		} else if (mapID >= 12) {
	  			skyC = '2';
	  		}
	  		m_SpecialSkyTexHandle = textureManager.LoadTextureFromPatch("RSKY"+skyC, graphics, true, false, bilinear, mipmapped);
	  	}
	}

	/**
	 * Load assets that the game can't function without,
	 * like shaders.
	 */
	public void FirstTimeLoad() {
		C_Graphics.CheckGLError("FirstTimeLoad");
		if (m_FirstTimeLoading) {
			//////////////////////////////////////////////////////////////
			// This is all stuff you don't want to load twice.
			//////////////////////////////////////////////////////////////
			m_FirstTimeLoading = false;
			m_ParentActivity.GetGraphics().InitMainShader(m_ParentActivity.getResources());
		}
	}

	/**
	 * Let the system know you have booted to this state.
	 */
	@Override
	public void Init() {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_ParentActivity.GetData().m_AutomapTextureHandle);
		// The automap texture is clamped so its edges do not repeat across the circle.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

		RefreshFontBuffer();
		m_FirstFrame = true;
	}

	/**
	 * Update method for wadviewstate, does things like player motion and doors.
	 * @param moving Passed on to the menus and used to tint the door icon.
	 * @param trigger This is true if the trigger has been pushed.
	 * @param walkThrough Starts walking in walk or fly mode.
	 * @param moveDir Direction the player is looking, used for movement and ray casting.
	 * @param eye Head transformation, used for culling.
	 * @param timeStep In seconds.
	 * @param graphics all the graphics for OpenGL calls.
	 */
	@Override
	public void Update(boolean moving, boolean trigger, boolean walkThrough, C_Vector moveDir,
					   HeadTransform eye, float timeStep, C_Graphics graphics,
					   C_TextureManager textureManager, C_Options options) {
		// The player is updated first, so culling and the ray use this frame's position.
		UpdatePlayer(timeStep, moveDir, moving, trigger, walkThrough);
		if (trigger) {
			++m_RenderBufferManager.m_DebugHighlight;
		}
		C_Vector scaledMoveDir = moveDir.Times(0.1f);
		C_Vector eyePos = new C_Vector(m_PlayerPos);
		eyePos.z += 1.7f; // put the ray at a somewhere eye level
		// The ray starts 0.1 along the view direction.
		eyePos.Add(scaledMoveDir);
		// The map is redrawn only when UpdatePlayer asked for it.
		if (m_RefreshMapModel) {
			m_Map.UpdateInitialCulling(eye);
			float[] rightV = new float[3];
			eye.getRightVector(rightV, 0);
			// offset to the other eye
			C_Vector eyeOffset = new C_Vector(rightV[0], rightV[1], rightV[2]).Times(m_PupilDistance*1.1f);
			// Only the x and z of the right vector are used, scaled by 1.1 times the pupil
			// distance.
			C_Vector2 rightOffset = new C_Vector2(eyeOffset.x, eyeOffset.z);
			C_Vector2 currentPos = new C_Vector2(eyePos);
			m_Map.DrawFinal(currentPos, rightOffset, moveDir, graphics, m_RenderBufferManager, textureManager, options, m_PupilDistance, m_RenderBufferManager.m_DebugHighlight);
		}

		//////////////////////////////////////////////////////////////
		// update the menu system
		//////////////////////////////////////////////////////////////
		C_Vector noOffset = new C_Vector(0.0f, 0.0f, 0.0f);
		C_RenderBuffer mainFontRenderBuffer = m_ParentActivity.GetData().m_MainFontBuffer;
		C_Cursor cursor = m_ParentActivity.GetData().m_Cursor;
		if (m_AutomapState == AutomapState.ON)
		{
			//////////////////////////////////////////////////////////////
			// the automap has its own menu.
			//////////////////////////////////////////////////////////////
			C_Vector adjustedDir = m_PauseMenu.GetLocalMoveDir(moveDir);
			cursor.Reset();
			cursor.ResetVidWindowState();
			cursor.UpdateVidWindow(m_MapMenu, noOffset, adjustedDir, 8.0f);
			cursor.Shift();
			m_MapMenu.UpdateUI(moving, trigger, mainFontRenderBuffer);
		}
		else
		{
			m_PauseMenu.Update(moving, trigger, moveDir, noOffset, cursor, mainFontRenderBuffer);
		}
		// The markers are only updated while the automap is not off.
		if (m_AutomapState != AutomapState.OFF) {
			UpdateYouAreHere(trigger, walkThrough, moveDir);
		}
	}

	/**
	 * Draw the state.
	 * @param graphics all the graphics for OpenGL calls.
	 * @param viewMatrix View Matrix generated by rendering
	 * @param headEyeMatrix generated by rendering.
	 */
	@Override
	public void Render(C_Graphics graphics, C_TextureManager textureManager, float[] viewMatrix, float[] headEyeMatrix, boolean rightEye) {
		//////////////////////////////////////////////////////////////
		// Put the head eye transformation in the model matrix.
		//////////////////////////////////////////////////////////////
		graphics.SetModelViewFromMatrix(headEyeMatrix);
		// The sky is drawn with the headEyeMatrix set above; the map switches to viewMatrix
		// afterwards.
		graphics.SetShaderParams(graphics.GetMaxTextures());
		// For the first 30 frames of recording or waiting to play, a solid frame replaces the
		// scene: red while recording, green while waiting to play.
		if (m_WaitFrame < 30) {
			if (m_RecordState == E_RecordState.RECORDING) {
				//////////////////////////////////////////////////////////////
				// Solid color while waiting to record or play back.
				//////////////////////////////////////////////////////////////
				GLES20.glClearColor(1.0f, 0.0f, 0.0f, 1.0f);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
				return;
			} else if (m_RecordState == E_RecordState.WAITING_TO_PLAY) {
				GLES20.glClearColor(0.0f, 1.0f, 0.0f, 1.0f);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
				return;
			}
		}
		//////////////////////////////////////////////////////////////
		// Draw the sky.
		//////////////////////////////////////////////////////////////
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_SpecialSkyTexHandle);
		// The sky is drawn with depth test and depth writes off, so it never hides anything drawn
		// later. Both are restored before the map.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthMask(false);
		m_SkyModel.Render(graphics);
		GLES20.glDepthMask(true);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glCullFace(GLES20.GL_BACK);
		GLES20.glEnable(GLES20.GL_CULL_FACE);

		//////////////////////////////////////////////////////////////
		// Draw the map.
		//////////////////////////////////////////////////////////////
		graphics.SetModelViewFromMatrix(viewMatrix);
		graphics.SetShaderParams(graphics.GetMaxTextures());
		m_RenderBufferManager.Render(graphics, textureManager);

		float[] headPlayerPos = new float[16];
		float[] warpPlayerPos = new float[16];
		float[] toPlayerPos = new float[16];
		//////////////////////////////////////////////////////////////
		// Start from a copy of the view matrix.
		//////////////////////////////////////////////////////////////
		int i = 0;
		while (i < 16) {
			toPlayerPos[i] = viewMatrix[i];
			++i;
		}
		S_Data data = m_ParentActivity.GetData();
		C_Options options = m_ParentActivity.GetOptions();

		C_Cursor cursor = data.m_Cursor;
		// The icon is hidden while the cursor is shown. In teleport mode it is drawn even when no
		// door or lift is aimed at.
		if ((cursor.IsVisible() == false)
			&&((m_DoorSector >= 0)
			||(m_LiftSector >= 0)
			||(options.m_ControlType == C_Options.ControlType.TELEPORT))) {
			float iconFrontV = 0.0f;
			// The texture is chosen in priority order: door, lift, special warp, plain warp.
			int iconTextureID;
			boolean layIconFlat = false;
			if (m_DoorSector >= 0) {
				iconTextureID = m_DoorIconTexHandle;
			} else if (m_LiftSector >= 0) {
				iconTextureID = m_LiftIconTexHandle;
			} else if (m_SpecialWarpLift || m_SpecialWarpDrop) {
				iconTextureID = m_UpTexHandle;
			} else {
				iconTextureID = m_WarpIconTexHandle;
				// lay the warp icon flat, slightly above the floor.
				layIconFlat = true;
				iconFrontV = 0.01f;
			}
			// GL y is up, so the hit height z goes in the y slot and the map y in z.
			Matrix.translateM(toPlayerPos, 0,
					m_RayHitPos.x, (m_RayHitPos.z+ iconFrontV), m_RayHitPos.y);
			if (m_SpecialWarpDrop) {
				// The drop icon is turned upside down about Z, then yawed to the line.
				Matrix.rotateM(headPlayerPos, 0, toPlayerPos, 0, 180.0f, 0.0f, 0.0f, 1.0f);
				Matrix.rotateM(headPlayerPos, 0, headPlayerPos, 0, (float) Math.toDegrees(m_RayHitRotation), 0.0f, -1.0f, 0.0f);
			} else if (layIconFlat) {
				Matrix.rotateM(headPlayerPos, 0, toPlayerPos, 0, -90.0f, 1.0f, 0.0f, 0.0f);
			} else {
				Matrix.rotateM(headPlayerPos, 0, toPlayerPos, 0, (float) Math.toDegrees(m_RayHitRotation), 0.0f, 1.0f, 0.0f);
			}
			GLES20.glDepthMask(false); // turn off depth mask for the translucent rendering
			GLES20.glEnable(GLES20.GL_BLEND);
			//////////////////////////////////////////////////////////////
			// Special warping
			//////////////////////////////////////////////////////////////
			if (m_SpecialWarpLift || m_SpecialWarpDrop) {
				// toPlayerPos already holds the hit translation, so it is rebuilt from viewMatrix
				// before translating to the warp target.
				i = 0;
				while (i < 16) {
					toPlayerPos[i] = viewMatrix[i];
					++i;
				}
				Matrix.translateM(toPlayerPos, 0,
						m_SpecialWarpPos.x, (m_SpecialWarpPos.z + iconFrontV), m_SpecialWarpPos.y);
				Matrix.rotateM(warpPlayerPos, 0, toPlayerPos, 0, -90.0f, 1.0f, 0.0f, 0.0f);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_WarpIconTexHandle);
				graphics.SetModelViewFromMatrix(warpPlayerPos);
				graphics.SetShaderParams(graphics.GetMaxTextures());
				// The warp target is drawn at full tint. The tint is then set to the faded colour
				// for the main icon drawn next.
				m_DoorIconModel.TintColors(m_DoorIconRed, m_DoorIconGreen, m_DoorIconBlue, 1.0f, 0, 2, true);
				m_DoorIconModel.Render(graphics);
				float warpRed = m_DoorIconRed*m_DoorIconFade;
				float warpGreen = m_DoorIconGreen*m_DoorIconFade;
				float warpBlue = m_DoorIconBlue*m_DoorIconFade;
				m_DoorIconModel.TintColors(warpRed, warpGreen, warpBlue, 1.0f, 0, 2, true);
			}
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, iconTextureID);
			graphics.SetModelViewFromMatrix(headPlayerPos);
			graphics.SetShaderParams(graphics.GetMaxTextures());
			m_DoorIconModel.Render(graphics);
			GLES20.glDisable(GLES20.GL_BLEND);
			GLES20.glDepthMask(true);
		}

		//////////////////////////////////////////////////////////////
		// Draw automap and stuff, turned with the pause menu.
		//////////////////////////////////////////////////////////////
		Matrix.rotateM(toPlayerPos, 0, headEyeMatrix, 0, (float) Math.toDegrees(m_PauseMenu.GetPauseMenuRotation()), 0.0f, 1.0f, 0.0f);
		graphics.SetModelViewFromMatrix(toPlayerPos);
		if (m_AutomapState != AutomapState.OFF)
		{
			graphics.SetShaderParams(graphics.GetMaxTextures());
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_ParentActivity.GetData().m_AutomapTextureHandle);
			// The automap layers are drawn without depth testing in this order: circle, markers,
			// then text and cursor only in ON.
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			GLES20.glDepthMask(false);
			m_MapCircle.Render(graphics);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_YouAreHereTexHandle);
			GLES20.glEnable(GLES20.GL_BLEND);
			m_YouAreHereShifted.Render(graphics);
			if ((m_AutomapState == AutomapState.TELEPORT)||(m_AutomapState == AutomapState.TELEPORTING))
			{
				m_TeleportShifted.Render(graphics);
			}
			if (m_AutomapState == AutomapState.ON)
			{
				graphics.SetGlowShaderParams();
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, data.m_MainFont.GetTextureID());
				data.m_MainFontBuffer.RenderGlow(graphics);
				cursor.Render(graphics);
			}
			GLES20.glDisable(GLES20.GL_BLEND);
			GLES20.glDepthMask(true);
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		}
		else
		{
			// back to the toplevel display
			m_PauseMenu.Render(graphics, data.m_MainFont,
					data.m_MainFontBuffer, cursor);
		}

		if (m_TeleportState != TeleportState.REST)
		{
			//////////////////////////////////////////////////////////////
			// draw a fade in fade out thing around the teleport.
			//////////////////////////////////////////////////////////////
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			graphics.SetLineShaderParams();// the tint is stored in the vertex.
			m_FadeTetra.RenderLineGlow(graphics);
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			GLES20.glDisable(GLES20.GL_BLEND);
		}

		C_Graphics.CheckGLError("drawing map!");
		// The view matrix is left set for whatever draws next.
		graphics.SetModelViewFromMatrix(viewMatrix);
	}

	private void UpdatePlayerMotion(float timeStep, C_Vector moveDir,
									boolean moving, boolean trigger, boolean walkThrough) {
		C_Options options = m_ParentActivity.GetOptions();
		switch (options.m_ControlType)
		{
			case WALK:
				UpdatePlayerMotionWalk(timeStep, moveDir, moving, trigger, walkThrough);
				break;
			case FLY:
				// for the moment, fly and walk are the same.
				UpdatePlayerMotionWalk(timeStep, moveDir, moving, trigger, walkThrough);
				break;
			case TELEPORT:
				UpdatePlayerMotionTeleport(timeStep, moveDir, moving, trigger, walkThrough);
				break;
			default:
				break;
		}
	}

	private void UpdatePlayerMotionTeleport(float timeStep, C_Vector moveDir,
											boolean moving, boolean trigger, boolean walkThrough) {
		// Teleporting is just changing the player position on the map.
		// If trigger pressed, and not aiming at a door or lift,
		// teleport to valid position where you're aiming.
		if (trigger && (m_DoorSector < 0) && (m_LiftSector < 0)) {
			C_Vector teleportPos;
			if (!m_SpecialWarpLift && !m_SpecialWarpDrop) {
				teleportPos = m_RayHitPos;
			} else {
				teleportPos = m_SpecialWarpPos;
			}
			// -Float.MAX_VALUE means the ray hit nothing this frame, so there is nowhere to jump.
			if (teleportPos.z > -Float.MAX_VALUE) {
				if (LastMinuteTeleportCheck(new C_Vector2(teleportPos))) {
					m_PlayerPos.Set(teleportPos);
					m_RefreshMapModel = true;
				}
			}
		}
	}

	private boolean LastMinuteTeleportCheck(C_Vector2 teleportPos) {
		C_Map.S_Blockmap blockmap = m_Map.GetBlockmap();
		// The destination is in world units; the blockmap and the vertexes are in map units.
		teleportPos = new C_Vector2(teleportPos.x / C_Util.SCALE, teleportPos.y / -C_Util.SCALE);
		//////////////////////////////////////////////////////////////
		// Where to start, where to end?
		//////////////////////////////////////////////////////////////
		int minC = (int)((teleportPos.x-C_Util.PLAYER_RADIUS-blockmap.m_X)/C_Util.BLOCKMAP_GRID_SIZE);
		int maxC = (int)((teleportPos.x+C_Util.PLAYER_RADIUS-blockmap.m_X)/C_Util.BLOCKMAP_GRID_SIZE);
		int minR = (int)((teleportPos.y-C_Util.PLAYER_RADIUS-blockmap.m_Y)/C_Util.BLOCKMAP_GRID_SIZE);
		int maxR = (int)((teleportPos.y+C_Util.PLAYER_RADIUS-blockmap.m_Y)/C_Util.BLOCKMAP_GRID_SIZE);
		if (minC < 0) minC = 0;
		if (minR < 0) minR = 0;
		if (maxC > blockmap.m_Columns - 1) maxC = blockmap.m_Columns - 1;
		if (maxR > blockmap.m_Rows - 1) maxR = blockmap.m_Rows - 1;
		//////////////////////////////////////////////////////////////
		// Make sure the destination is not too close to a one
		// sided line, using the closest point on each line segment.
		//////////////////////////////////////////////////////////////
		C_Vector2 lineSegment = new C_Vector2(); // Vector from line start to end.
		C_Vector2 pointVector = new C_Vector2(); // Vector from line start to player pos.
		C_Vector2 pointS;
		for (int r = minR; r <= maxR; ++r) {
			for (int c = minC; c <= maxC; ++c) {
				int index = r*blockmap.m_Columns+c;
				C_Map.S_Blocklist blocklist = blockmap.m_Blocks[index];
				int numLines = blocklist.m_LineIndices.length;
				for (int li = 0; li < numLines; ++li) {
					C_Map.S_Linedef linedef = m_Map.GetLinedef(blocklist.m_LineIndices[li]);
					// Only lines missing a side are solid walls, so only those can reject a
					// destination.
					if ((linedef.m_FrontSidedef < 0) || (linedef.m_BackSidedef < 0)) {
						C_Map.S_Vertex vs = m_Map.GetVertex(linedef.m_V0);
						C_Map.S_Vertex ve = m_Map.GetVertex(linedef.m_V1);
						lineSegment.Set(ve.x - vs.x, ve.y-vs.y);
						pointVector.Set(teleportPos.x - vs.x, teleportPos.y - vs.y);
						final float lineLengthSq = lineSegment.LengthSq();
						float projection = pointVector.Dot(lineSegment)/lineLengthSq;
						if (projection < 0) projection = 0.0f;
						if (projection > 1) projection = 1.0f;
						C_Vector2 projImpact = lineSegment.Times(projection);
						pointS = new C_Vector2(vs.x + projImpact.x, vs.y + projImpact.y);
						final float playerCWSDistSq = pointS.Minus(teleportPos).LengthSq() * C_Util.SCALE * C_Util.SCALE;
						// This is a squared distance in world units, so the minimum clearance is
						// about 0.432 (0.432 squared is 0.186624), 14.4 map units. Any one-sided
						// line closer than that rejects the jump.
						if (playerCWSDistSq < 0.18662399f) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Walking and flying movement. There's a speed var that is set
	 * when walkThrough is pressed and counts down to zero.
	 * @param timeStep In seconds.
	 * @param moveDir Movement direction.
	 * @param moving Not used here.
	 * @param trigger Not used here.
	 * @param walkThrough Starts walking.
	 */
	private void UpdatePlayerMotionWalk(float timeStep, C_Vector moveDir,
											boolean moving, boolean trigger, boolean walkThrough) {
		// Speed resets to 4 on each walkThrough and drops by 0.8 per call regardless of timeStep,
		// so one press lasts five frames: 4, 3.2, 2.4, 1.6, 0.8. At timeStep 1/60 that covers
		// 12/60 = 0.2 world units along moveDir.
		if (walkThrough) {
			m_Speed = 4.0f;
		}
		C_Vector usedMoveDir = new C_Vector(moveDir);
		C_Options options = m_ParentActivity.GetOptions();
		if (options.m_ControlType != C_Options.ControlType.FLY) {
			// Outside fly mode the vertical component is dropped; height then comes only from
			// gravity and floors.
			usedMoveDir.z = 0.0f;
		}
		C_Vector moveAmount = usedMoveDir.Times(m_Speed*timeStep);
		m_PlayerPos.Add(moveAmount);
		m_Speed -= 0.8f;
		if (m_Speed < 0.0f) {
			m_Speed = 0.0f;
		}

		//////////////////////////////////////////////////////////////
		// gravity
		//////////////////////////////////////////////////////////////
		if (options.m_ControlType != C_Options.ControlType.FLY) {
			// Gravity accumulates in m_VerticalSpeed until the floor check below replaces it.
			m_VerticalSpeed -= 9.8f*timeStep;
			m_PlayerPos.z += m_VerticalSpeed*timeStep;
		}

		//////////////////////////////////////////////////////////////
		// Moving the player position related to the sectors is done later.
		//////////////////////////////////////////////////////////////
		S_Data data = m_ParentActivity.GetData();
		// Floor handling always runs in walk and teleport modes, and in fly mode only without
		// noclip.
		if ((options.m_ControlType != C_Options.ControlType.FLY)
			||(!data.m_CheatNoclip)) {
			C_Map.S_Sector floorSector = m_Map.GetSector(m_FloorSectorUnderPlayer);
			final float floorHeight = floorSector.m_CurrentFloorHeight;
			if (m_PlayerPos.z < floorHeight) {
				// below the floor, step back up onto it.
				final float steppingHeight = 0.8640001f;
				// Sinking more than the stepping height below the floor snaps the player up to
				// that depth. The player then rises at 1.5 units per second, capped at the floor;
				// at timeStep 0.016 that is 0.024 per frame.
				final float lowestHeight = floorHeight - steppingHeight;
				if (m_PlayerPos.z < lowestHeight) {
					m_PlayerPos.z = lowestHeight;
				}
				final float stepSpeed = timeStep*1.5f;
				m_PlayerPos.z += stepSpeed;
				if (m_PlayerPos.z > floorHeight) {
					m_PlayerPos.z = floorHeight;
				}
			}
			//////////////////////////////////////////////////////////////
			// Standing on the floor, move along with lifts.
			//////////////////////////////////////////////////////////////
			final float LIFT_HACK_DETECT = 0.1f;
			// Within 0.1 of the floor, vertical speed is replaced rather than added to. Falling
			// stops, and lifts carry the player at 2.4 units per second.
			if (m_PlayerPos.z <= (floorHeight + LIFT_HACK_DETECT)) {
				if (floorSector.m_LiftState == C_Map.LiftState.LOWERING) {
					m_VerticalSpeed = -C_Util.LIFT_SPEED;
				} else if (floorSector.m_LiftState == C_Map.LiftState.RISING) {
					m_VerticalSpeed = C_Util.LIFT_SPEED;
				} else {
					m_VerticalSpeed = 0;
				}
			}
		}
	}

	private void UpdatePlayer(float timestep, C_Vector moveDir, boolean moving, boolean trigger, boolean walkThrough) {
		C_Options options = m_ParentActivity.GetOptions();
		//////////////////////////////////////////////////////////////
		// Start with the assumption that the map model is
		// not going to need to be recalculated.
		//////////////////////////////////////////////////////////////
		m_RefreshMapModel = false;

		//////////////////////////////////////////////////////////////
		// this should always be done for all the modes and now should
		// be done before the player motion, since player motion
		// needs to know about the warp data.
		//////////////////////////////////////////////////////////////
		final boolean computeSectors = true;
		UpdateRayIntersection(moveDir, computeSectors, true);

		//////////////////////////////////////////////////////////////
		// Figure out what to do when the user presses
		// the trigger button or "the screen" or whatever.
		//////////////////////////////////////////////////////////////
		UpdatePlayerMotion(timestep, moveDir, moving, trigger, walkThrough);

		//////////////////////////////////////////////////////////////
		// Update once, when the map is first seen.
		//////////////////////////////////////////////////////////////
		if (m_FirstFrame) {
			m_FirstFrame = false;
			// The very first update always rebuilds the map model, even with no movement.
			m_RefreshMapModel = true;
		} else {
			//////////////////////////////////////////////////////////////
			// When teleporting, leave it to the teleport motion.
			// Otherwise, you're moving if the speed is greater than nothing.
			//////////////////////////////////////////////////////////////
			if (options.m_ControlType == C_Options.ControlType.TELEPORT) {
				// do nothing
			} else {
				m_RefreshMapModel = (m_Speed > 0.0f);
			}
		}
		//////////////////////////////////////////////////////////////
		// Collide when moving or when doors are moving.
		//////////////////////////////////////////////////////////////
		if (m_RefreshMapModel || m_UpdatingDoors) {
			// Collision gets a 2D direction with y negated into map orientation. It is used only
			// for crossing teleporter lines.
			UpdatePlayerCollision(new C_Vector2(moveDir.x, -moveDir.y));
		}

		//////////////////////////////////////////////////////////////
		// if there's a door in the center of the screen,
		// then you can open it.
		//////////////////////////////////////////////////////////////
		UpdateDoorControls(moving, trigger);

		//////////////////////////////////////////////////////////////
		// update door heights, if doors are in the process of opening up.
		// includes lifts.
		//////////////////////////////////////////////////////////////
		m_UpdatingDoors = UpdateDoors(timestep);
		// Moving doors or lifts rebuild the model and, through m_UpdatingDoors, keep collision
		// running on the next frame.
		m_RefreshMapModel |= m_UpdatingDoors;

		//////////////////////////////////////////////////////////////
		// update all the teleportation stuffs.
		//////////////////////////////////////////////////////////////
		m_RefreshMapModel |= UpdateTeleport(timestep);
	}

	/**
	 * Simple player collisions for walking around,
	 * no Quake-style collisions.
	 */
	private void UpdatePlayerCollision(C_Vector2 moveDir) {
		//////////////////////////////////////////////////////////////
		// Noclip skips collisions unless flying.
		//////////////////////////////////////////////////////////////
		S_Data data = m_ParentActivity.GetData();
		if ((m_ParentActivity.GetOptions().m_ControlType == C_Options.ControlType.FLY)
			|| (!data.m_CheatNoclip)) {

			C_Map.S_Blockmap blockmap = m_Map.GetBlockmap();

			// Collision works in map units: world x is divided by 0.03 and world y by -0.03. World
			// (3, -6) becomes (100, 200).
			C_Vector2 playerPos = new C_Vector2(m_PlayerPos.x / C_Util.SCALE, m_PlayerPos.y / -C_Util.SCALE);

			//////////////////////////////////////////////////////////////
			// Where to start, where to end?
			//////////////////////////////////////////////////////////////
			int minC = (int) ((playerPos.x - C_Util.PLAYER_RADIUS - blockmap.m_X) / C_Util.BLOCKMAP_GRID_SIZE);
			int maxC = (int) ((playerPos.x + C_Util.PLAYER_RADIUS - blockmap.m_X) / C_Util.BLOCKMAP_GRID_SIZE);
			int minR = (int) ((playerPos.y - C_Util.PLAYER_RADIUS - blockmap.m_Y) / C_Util.BLOCKMAP_GRID_SIZE);
			int maxR = (int) ((playerPos.y + C_Util.PLAYER_RADIUS - blockmap.m_Y) / C_Util.BLOCKMAP_GRID_SIZE);
			if (minC < 0) minC = 0;
			if (minR < 0) minR = 0;
			if (maxC > blockmap.m_Columns - 1) maxC = blockmap.m_Columns - 1;
			if (maxR > blockmap.m_Rows - 1) maxR = blockmap.m_Rows - 1;

			// The vector along the line. You need this for the perpendicular.
			C_Vector2 lineSegment = new C_Vector2(); // Vector from line start to end.
			// The vector from the line start to the player.
			C_Vector2 pointVector = new C_Vector2(); // Vector from line start to player pos.
			C_Vector2 pointS; // The actual closest point on the line. Just the line
			// start plus the impact along the segment.

			//////////////////////////////////////////////////////////////
			// Push the player out of every nearby line that blocks.
			//////////////////////////////////////////////////////////////
			boolean hitCollision = false;
			boolean pushedOut = false;
			for (int r = minR; r <= maxR; ++r) {
				for (int c = minC; c <= maxC; ++c) {
					m_Map.GetSector(m_FloorSectorUnderPlayer);
					int index = r * blockmap.m_Columns + c;
					C_Map.S_Blocklist blocklist = blockmap.m_Blocks[index];
					int numLines = blocklist.m_LineIndices.length;
					// These flags are per cell. Once one line in the cell forces a door or lift,
					// later lines in the same cell with a moving door or lift are also forced and
					// do not block.
					boolean openedDoor = false;
					boolean lifting = false;
					for (int li = 0; li < numLines; ++li) {
						C_Map.S_Linedef linedef = m_Map.GetLinedef(blocklist.m_LineIndices[li]);
						C_Map.S_Vertex vs = m_Map.GetVertex(linedef.m_V0);
						C_Map.S_Vertex ve = m_Map.GetVertex(linedef.m_V1);
						lineSegment.Set(ve.x - vs.x, ve.y - vs.y);
						pointVector.Set(playerPos.x - vs.x, playerPos.y - vs.y);
						final float lineLengthSq = lineSegment.LengthSq();
						// This finds the closest point on the segment; clamping the projection to
						// 0..1 makes the line's ends count as points. A zero-length line gives
						// NaN, the distance test below then fails, and the line is skipped.
						float projection = pointVector.Dot(lineSegment) / lineLengthSq;
						if (projection < 0) projection = 0.0f;
						if (projection > 1) projection = 1.0f;
						C_Vector2 projImpact = lineSegment.Times(projection);
						pointS = new C_Vector2(vs.x + projImpact.x, vs.y + projImpact.y);
						final float playerCWSDistSq = pointS.Minus(playerPos).LengthSq();
						final float PSize = C_Util.PLAYER_RADIUS;
						// The distance is compared squared against 16 squared (256), which avoids
						// a square root.
						if (playerCWSDistSq < (PSize * PSize)) {
							int floorSectorCandidate = m_FloorSectorUnderPlayer;
							float safeFrontFloor;
							float safeFrontCeiling;
							boolean overWall = false;
							boolean alwaysBlockLine = false;
							C_Map.S_Sector frontSector = null;
							C_Map.S_Sidedef frontSidedef = null;
							C_Map.S_Sector backSector = null;
							C_Map.S_Sidedef backSidedef = null;
							// A line missing a side is always solid, whatever the heights.
							if (linedef.m_FrontSidedef < 0) {
								safeFrontCeiling = Float.MAX_VALUE;
								safeFrontFloor = -Float.MAX_VALUE;
								alwaysBlockLine = true;
							} else {
								// Touching any sided line clears the remembered sector, so the
								// point lookup at the end runs again once the player is clear of
								// lines.
								m_RememberFloorHeight = false;
								frontSidedef = m_Map.GetSidedef(linedef.m_FrontSidedef);
								frontSector = m_Map.GetSector(frontSidedef.m_SectorIndex);
								safeFrontFloor = frontSector.m_CurrentFloorHeight;
								safeFrontCeiling = Float.MAX_VALUE;
								if (safeFrontFloor > -Float.MAX_VALUE) {
									floorSectorCandidate = frontSidedef.m_SectorIndex;
								} else {
									safeFrontFloor = -Float.MAX_VALUE;
								}
								if (frontSector.m_CurrentCeilingHeight < Float.MAX_VALUE) {
									safeFrontCeiling = frontSector.m_CurrentCeilingHeight;
								}
								hitCollision = true;
							}
							if (linedef.m_BackSidedef < 0) {
								alwaysBlockLine = true;
							} else {
								m_RememberFloorHeight = false;
								backSidedef = m_Map.GetSidedef(linedef.m_BackSidedef);
								backSector = m_Map.GetSector(backSidedef.m_SectorIndex);
								final float backFloor = backSector.m_CurrentFloorHeight;
								final float backCeiling = backSector.m_CurrentCeilingHeight;
								// The usable opening runs from the higher of the two floors to the
								// lower of the two ceilings. The candidate floor sector follows
								// the higher floor.
								if (backFloor > safeFrontFloor) {
									safeFrontFloor = backFloor;
									floorSectorCandidate = backSidedef.m_SectorIndex;
								}
								if (backCeiling < safeFrontCeiling) {
									safeFrontCeiling = backCeiling;
								}
								hitCollision = true;
							}
							if (data.m_CheatNoclip == false) {
								if (alwaysBlockLine) {
									overWall = true;
								} else {
									float ledge = (safeFrontCeiling - safeFrontFloor);
									// An opening lower than 2.0159001 blocks, unless a door or
									// lift can be moved out of the way.
									if (ledge < 2.0159001f) {
										//////////////////////////////////////////////////////////////
										// No room to pass, so push doors open and
										// lifts down instead of blocking, where possible.
										//////////////////////////////////////////////////////////////
										if (openedDoor || lifting) {
											overWall = false;
										} else {
											overWall = true;
										}

										if (linedef.m_FrontSidedef >= 0) {
											// A closing door on either side is turned back to
											// opening, and a rising lift back to lowering, instead
											// of shutting on the player. That line then does not
											// block.
											if ((frontSector.m_DoorState == C_Map.DoorState.CLOSING)
													|| ((frontSector.m_DoorState != C_Map.DoorState.CLOSED) && openedDoor)) {
												openedDoor = true;
												frontSector.m_DoorState = C_Map.DoorState.OPENING;
												overWall = false;
											} else if ((frontSector.m_LiftState == C_Map.LiftState.RISING)
													|| ((frontSector.m_LiftState != C_Map.LiftState.REST) && lifting)) {
												lifting = true;
												frontSector.m_LiftState = C_Map.LiftState.LOWERING;
												overWall = false;
											}
										}
										if (linedef.m_BackSidedef >= 0) {
											if ((backSector.m_DoorState == C_Map.DoorState.CLOSING)
													|| ((backSector.m_DoorState != C_Map.DoorState.CLOSED) && openedDoor)) {
												openedDoor = true;
												backSector.m_DoorState = C_Map.DoorState.OPENING;
												overWall = false;
											} else if ((backSector.m_LiftState == C_Map.LiftState.RISING)
													|| ((backSector.m_LiftState != C_Map.LiftState.REST) && lifting)) {
												lifting = true;
												backSector.m_LiftState = C_Map.LiftState.LOWERING;
												overWall = false;
											}
										}
									}
									//////////////////////////////////////////////////////////////
									// The ceiling is too low above the player.
									//////////////////////////////////////////////////////////////
									if ((openedDoor == false) && (lifting == false)) {
										// The same height limit is applied from the player's
										// current z to the lowest ceiling.
										if ((safeFrontCeiling - m_PlayerPos.z) < 2.0159001f) {
											overWall = true;
										}
									}
									//////////////////////////////////////////////////////////////
									// Passable line, so the player may stand on the higher floor.
									//////////////////////////////////////////////////////////////
									if (!overWall) {
										// Only a passable line may change the floor sector, so
										// stepping onto a ledge waits until the opening is wide
										// enough.
										m_FloorSectorUnderPlayer = floorSectorCandidate;
									}
								}
							}
							if (overWall) {
								// The player is pushed out to exactly 16 units from the closest
								// point, along the line-to-player direction; a player 10 units
								// away ends up 16 away. playerPos changes inside the loop, so
								// later lines test the pushed position.
								final C_Vector2 newPlayerPos = playerPos.Minus(pointS);
								newPlayerPos.Normalize();
								newPlayerPos.Multiply(C_Util.PLAYER_RADIUS);
								playerPos = pointS.Plus(newPlayerPos);
								pushedOut = true;
							}
							// No new teleport starts while a fade is running, so staying on the
							// line does not restart it every frame.
							if ((m_TeleportState == TeleportState.REST) && (data.m_CheatNoclip == false)) {
								int type = linedef.m_Type;
								if ((type == C_Util.TYPE_TELEPORT_W1)
									|| (type == C_Util.TYPE_TELEPORT_WR)) {
									//////////////////////////////////////////////////////////////
									// Teleporter linedef, only when moving across it
									// in the right direction.
									//////////////////////////////////////////////////////////////
									C_Vector2 teleportDir = new C_Vector2(-lineSegment.y, lineSegment.x);
									final float MIN_TELEPORT_DIR = 0.0001f;
									float teleportDirDot = teleportDir.Dot(moveDir);
									if (teleportDirDot > MIN_TELEPORT_DIR) {
										StartTeleport(linedef.m_Tag);
									}
								}
							}
						}
					}
				}
			}
			//////////////////////////////////////////////////////////////
			// No sided line nearby, so look up the sector under the player.
			//////////////////////////////////////////////////////////////
			if (hitCollision == false) {
				// The point lookup runs once per stretch of time away from lines, guarded by
				// m_RememberFloorHeight.
				if (m_RememberFloorHeight == false) {
					m_RememberFloorHeight = true;
					m_FloorSectorUnderPlayer = m_Map.GetSectorIndexAt(new C_Vector2(m_PlayerPos));
				}
			}
			if (pushedOut) {
				//////////////////////////////////////////////////////////////
				// Move the position out of the wall.
				//////////////////////////////////////////////////////////////
				if (data.m_CheatNoclip == false) {
					// The position is written back only when the player was pushed, converting map
					// units back to world units. With noclip on, the pushed position is discarded.
					m_PlayerPos.x = playerPos.x * C_Util.SCALE;
					m_PlayerPos.y = playerPos.y * -C_Util.SCALE;
				}
			}
			C_Map.S_Sector floorSector = m_Map.GetSector(m_FloorSectorUnderPlayer);
			// If the sector under the player has too little room, a closing door or rising lift
			// there is reversed.
			if ((floorSector.m_CurrentCeilingHeight - floorSector.m_CurrentFloorHeight) < 2.0159001f) {
				if (floorSector.m_LiftState == C_Map.LiftState.RISING) {
					floorSector.m_LiftState = C_Map.LiftState.LOWERING;
				}
				if (floorSector.m_DoorState == C_Map.DoorState.CLOSING) {
					floorSector.m_DoorState = C_Map.DoorState.OPENING;
				}
			}
		}
	}

	private void StartTeleport(int tag) {
		int numThings = m_Map.GetNumThings();
		for (int i = 0; i < numThings; ++i) {
			C_Map.S_Thing thing = m_Map.GetThing(i);
			// teleport landing
			if (thing.m_Type == C_Util.TYPE_TELEPORT_EXIT) {
				final C_Vector2 landingPos = new C_Vector2(thing.m_X * C_Util.SCALE,
														   thing.m_Y * -C_Util.SCALE);
				C_Map.S_Sector thingSector = m_Map.GetSectorAt(landingPos);
				// Every landing thing in a sector with the line's tag is accepted in turn, so the
				// last match wins. If none match, the teleport state is unchanged.
				if (thingSector.m_Tag == tag) {
					// Height is left at 0 here; UpdateTeleport sets it to the floor when the
					// fade-out completes.
					m_TeleportPos.Set(landingPos.x, landingPos.y, 0.0f);
					m_TeleportState = TeleportState.FADING_OUT;
				}
			}
		}
	}

	/**
	 * Adds the lines of one blockmap cell to the used line list,
	 * skipping lines that are already in it.
	 * @param column column
	 * @param row row
	 */
	private void AddBlockmapLines(int column, int row) {
		// Out-of-range cells from the ray walk are ignored rather than clamped.
		if (column < 0) return;
		if (row < 0) return;
		if (m_NumBlockmapLines >= MAX_BLOCKMAP_LINES) return;
		C_Map.S_Blockmap blockmap = m_Map.GetBlockmap();
		if (column >= blockmap.m_Columns) return;
		if (row >= blockmap.m_Rows) return;
		final int index = row*blockmap.m_Columns + column;
		C_Map.S_Blocklist blocklist = blockmap.m_Blocks[index];
		int numBlocklistLines = blocklist.m_LineIndices.length;
		for (int i = 0; i < numBlocklistLines; ++i) {
			short lineIndex = blocklist.m_LineIndices[i];
			boolean uniqueLine = true;
			// Linear duplicate search. With up to 1024 entries this is quadratic, but it keeps
			// each line tested once per frame.
			for (int j = 0; j < m_NumBlockmapLines; ++j) {
				if (m_UsedLines[j] == lineIndex) {
					uniqueLine = false;
					break;
				}
			}
			if (uniqueLine) {
				m_UsedLines[m_NumBlockmapLines] = lineIndex;
				++m_NumBlockmapLines;
				// The method stops once the list is full, and the remaining lines are dropped.
				if (m_NumBlockmapLines >= MAX_BLOCKMAP_LINES) break;
			}
		}
	}

	private void AddHitSector(int sectorIndex) {
		// Once 128 sectors are listed, further sectors are ignored.
		if (m_NumHitSectors >= MAX_HIT_SECTORS) return;
		for (int i = 0; i < m_NumHitSectors; ++i) {
			if (m_HitSectors[i] == sectorIndex) {
				return;
			}
		}
		m_HitSectors[m_NumHitSectors++] = sectorIndex;
	}

	/**
	 * Collects the blockmap lines along the view ray and finds what
	 * the ray hits: doors, lifts, floors and warp targets.
	 * @param moveDir view direction
	 * @param computeSectors also collect the sectors beside hit lines and test their floors
	 * @param debugRay passed on to HitLinedef
	 */
	private void UpdateRayIntersection(C_Vector moveDir, boolean computeSectors, final boolean debugRay) {
		m_NumBlockmapLines = 0;
		C_Map.S_Blockmap blockmap = m_Map.GetBlockmap();
		C_Vector2 startPos = new C_Vector2(m_PlayerPos.x / C_Util.SCALE, m_PlayerPos.y / -C_Util.SCALE);
		C_Vector2 moveDelta = new C_Vector2(moveDir.x / C_Util.SCALE, moveDir.y / -C_Util.SCALE);
		//////////////////////////////////////////////////////////////
		// Where to start, where to end?
		//////////////////////////////////////////////////////////////
		int beginCol = ((int)startPos.x-blockmap.m_X)/C_Util.BLOCKMAP_GRID_SIZE;
		int beginRow = ((int)startPos.y-blockmap.m_Y)/C_Util.BLOCKMAP_GRID_SIZE;
		AddBlockmapLines(beginCol, beginRow);

		C_Vector2 rayDir = new C_Vector2(moveDelta);
		//////////////////////////////////////////////////////////////
		// vertical parallel lines
		//////////////////////////////////////////////////////////////
		float moveDeltaDist;
		boolean fillIn;
		// The first pass steps the ray across vertical cell borders. The distance to the first
		// border is measured along x only; at x 300 in column 2, heading right, it is 384 - 300 =
		// 84.
		if (rayDir.x > 0.0f) {
			moveDeltaDist = (beginCol+1) * C_Util.BLOCKMAP_GRID_SIZE + blockmap.m_X - startPos.x;
			fillIn = true;
		} else if (rayDir.x < 0.0f) {
			moveDeltaDist = beginCol * C_Util.BLOCKMAP_GRID_SIZE + blockmap.m_X - startPos.x;
			fillIn = true;
		} else {
			moveDeltaDist = 1.0f;
			fillIn = false;
		}
		// move along the ray to the first cell border.
		float moveDeltaRatio = moveDeltaDist/rayDir.x;
		rayDir.Multiply(moveDeltaRatio);
		if (fillIn) {
			C_Vector2 current = startPos.Plus(rayDir);
			// Each step advances exactly 128 map units in x, so it enters one new column. The walk
			// stops when the ray length passes 768; a straight x ray starting 84 from the border
			// adds six columns.
			C_Vector2 increment = rayDir.Times(C_Util.BLOCKMAP_GRID_SIZE/Math.abs(rayDir.x));
			float distance = rayDir.Length();
			float incDistance = increment.Length();
			while (distance < 768.0f) {
				int coln = ((int) (current.x) - blockmap.m_X) / C_Util.BLOCKMAP_GRID_SIZE;
				// going left, the border belongs to the cell on the left.
				if (rayDir.x < 0.0f) --coln;
				int rown = ((int) (current.y) - blockmap.m_Y) / C_Util.BLOCKMAP_GRID_SIZE;
				AddBlockmapLines(coln, rown);
				current.Add(increment);
				distance += incDistance;
			}
		}

		AddBlockmapLines(beginCol, beginRow);

		//////////////////////////////////////////////////////////////
		// horizontal parallel lines
		//////////////////////////////////////////////////////////////
		rayDir = new C_Vector2(moveDelta);
		// The second pass does the same across horizontal borders. Between them, both passes
		// collect every cell the ray enters.
		if (rayDir.y > 0.0f) {
			moveDeltaDist = (beginRow+1) * C_Util.BLOCKMAP_GRID_SIZE + blockmap.m_Y - startPos.y;
			fillIn = true;
		} else if (rayDir.y < 0.0f) {
			moveDeltaDist = beginRow * C_Util.BLOCKMAP_GRID_SIZE + blockmap.m_Y - startPos.y;
			fillIn = true;
		} else {
			fillIn = false;
			moveDeltaDist = 1.0f;
		}
		moveDeltaRatio = moveDeltaDist/rayDir.y;
		rayDir.Multiply(moveDeltaRatio);
		if (fillIn) {
			C_Vector2 current = startPos.Plus(rayDir);
			C_Vector2 increment = rayDir.Times(C_Util.BLOCKMAP_GRID_SIZE / Math.abs(rayDir.y));
				float distance = rayDir.Length();
				float incDistance = increment.Length();
				while (distance < 768.0f) {
					int coln = ((int) (current.x) - blockmap.m_X) / C_Util.BLOCKMAP_GRID_SIZE;
					int rown = ((int) (current.y) - blockmap.m_Y) / C_Util.BLOCKMAP_GRID_SIZE;
					// going up, the border belongs to the cell above.
					if (rayDir.y < 0.0f) --rown;
					AddBlockmapLines(coln, rown);
					current.Add(increment);
					distance += incDistance;
				}
		}

		//////////////////////////////////////////////////////////////
		// Ray in map units.
		//////////////////////////////////////////////////////////////
		C_Vector2 rayPos = new C_Vector2(m_PlayerPos.x, m_PlayerPos.y);
		rayDir = new C_Vector2(moveDir.x, moveDir.y);
		final float rayHeight = m_PlayerPos.z + 1.7f;

		//////////////////////////////////////////////////////////////
		// Back to the business of ray intersection.
		//////////////////////////////////////////////////////////////
		m_DoorSector = -1;
		m_LiftSector = -1;
		m_NumHitSectors = 0;
		m_RayHitPos.z = -Float.MAX_VALUE;
		m_SpecialWarpLift = false;
		m_SpecialWarpDrop = false;
		C_Vector warpCandidatePos = new C_Vector(0.0f, 0.0f, 0.0f);

		boolean warping = (m_ParentActivity.GetOptions().m_ControlType == C_Options.ControlType.TELEPORT);

		//////////////////////////////////////////////////////////////
		// iterate over all the lines
		// and check line intersection.
		//////////////////////////////////////////////////////////////
		int sectorTouchedIndex = -1;
		int shortLineIndex = -1;
		float realShortT = Float.MAX_VALUE;
		for (int i = 0; i < m_NumBlockmapLines; ++i) {
			C_Map.S_Linedef linedef = m_Map.GetLinedef(m_UsedLines[i]);
			C_Map.S_Vertex vs = m_Map.GetVertex(linedef.m_V0);
			C_Map.S_Vertex ve = m_Map.GetVertex(linedef.m_V1);
			C_Vector2 v0 = new C_Vector2(vs.x * C_Util.SCALE, vs.y * -C_Util.SCALE);
			C_Vector2 v1 = new C_Vector2(ve.x * C_Util.SCALE, ve.y * -C_Util.SCALE);
			final C_Vector2 intersectionPoint = new C_Vector2();
			// IntersectLines works on infinite lines, so the segment range and the ray direction
			// are checked separately below.
			if (IntersectLines(v0, v1, rayPos, rayPos.Plus(rayDir), intersectionPoint))
			{
				// And secondarily, that means the thing isn't parallel.
				C_Vector2 uu = v1.Minus(v0);
				C_Vector2 qp = intersectionPoint.Minus(v0);
				float lineT = 0.0f;
				if (uu.x != 0.0f) {
					lineT = qp.x / uu.x;
				} else {
					lineT = qp.y / uu.y;
				}
				// lineT keeps the crossing on the segment itself. Parallel lines give an infinite
				// or NaN lineT and fail this test.
				if ((lineT >= 0.0f) && (lineT <= 1.0f)) {
					C_Vector2 catT = intersectionPoint.Minus(rayPos);

					// Only crossings ahead of the viewer count; a crossing behind gives a negative
					// dot product.
					if (catT.Dot(rayDir) > 0.0f) {
						final float distT = catT.Length();
						// Only a crossing nearer than the current best is tested, so m_RayHitPos
						// ends on the closest hit line.
						if (distT < realShortT) {
							// height of the ray where it crosses the line.
							final float rayT = (moveDir.z / (rayDir.Length())) * (distT);
							final float crossHeight = rayT + rayHeight;
							C_Vector2 linedefVec = v1.Minus(v0);
							C_Vector2 perpLine = new C_Vector2(linedefVec.y, -linedefVec.x);
							C_Vector2 rayToLine = v0.Minus(rayPos);
							// The sign of the dot product with the line's perpendicular tells
							// which side the viewer is on; positive is treated as the front.
							float correctSide = rayToLine.Dot(perpLine);
							boolean frontHit = false;
							if (correctSide > 0.0f) frontHit = true;
							int hitSectorIndex = HitLinedef(linedef, crossHeight, frontHit, debugRay);
							if (hitSectorIndex >= 0) {
								// This is the line's angle in radians. When the ray comes from the
								// back it is turned half a turn, so the icon faces the viewer.
								float hitRotation = (float) Math.atan2(-linedefVec.y, linedefVec.x);
								if (!frontHit) {
									hitRotation += (float) Math.PI;
								}
								boolean warpHit = false;
								boolean dropHit = false;
								if (warping) {
									if ((linedef.m_FrontSidedef >= 0) && (linedef.m_BackSidedef >= 0)) {
										C_Map.S_Sidedef front = m_Map.GetSidedef(linedef.m_FrontSidedef);
										C_Map.S_Sidedef back = m_Map.GetSidedef(linedef.m_BackSidedef);
										C_Map.S_Sector frontSector = m_Map.GetSector(front.m_SectorIndex);
										C_Map.S_Sector backSector = m_Map.GetSector(back.m_SectorIndex);
										if (frontHit) {
											// This is a step face: the ray height lies between the
											// near floor and the far floor, so the far floor can
											// be reached by warping up.
											if ((frontSector.m_CurrentFloorHeight <= crossHeight)
													&& (backSector.m_CurrentFloorHeight >= crossHeight)) {
												warpHit = true;
											}
										} else {
											if ((backSector.m_CurrentFloorHeight <= crossHeight)
													&& (frontSector.m_CurrentFloorHeight >= crossHeight)) {
												warpHit = true;
											}
										}
									} // not going to deal with lines that aren't sectors.
									// The stand-off is 16 map units, or 0.48 world units after the
									// 0.03 scale, taken along the line's rotation. With
									// hitRotation 0 it is all on y: (0, 0.48).
									final float standOff = 16.0f;
									float stayAwayX = standOff*((float)Math.sin(hitRotation));
									float stayAwayY = standOff*((float)Math.cos(hitRotation));
									stayAwayX *= C_Util.SCALE;
									stayAwayY *= C_Util.SCALE;
									if (warpHit) {
										//////////////////////////////////////////////////////////////
										// Hit a step face, warp up onto the step.
										//////////////////////////////////////////////////////////////
										warpCandidatePos.Set(intersectionPoint.x-stayAwayX, intersectionPoint.y-stayAwayY, crossHeight);
										if (frontHit) {
											C_Map.S_Sidedef back = m_Map.GetSidedef(linedef.m_BackSidedef);
											C_Map.S_Sector backSector = m_Map.GetSector(back.m_SectorIndex);
											warpCandidatePos.z = backSector.m_CurrentFloorHeight;
										} else {
											C_Map.S_Sidedef front = m_Map.GetSidedef(linedef.m_FrontSidedef);
											C_Map.S_Sector frontSector = m_Map.GetSector(front.m_SectorIndex);
											warpCandidatePos.z = frontSector.m_CurrentFloorHeight;
										}
									} else if ((linedef.m_SpecialType != C_Util.SPECIAL_DOOR) && (linedef.m_SpecialType != C_Util.SPECIAL_LIFT)) {
										//////////////////////////////////////////////////////////////
										// Not a door or lift, warp down in front of the line.
										//////////////////////////////////////////////////////////////
										warpCandidatePos.Set(intersectionPoint.x + stayAwayX, intersectionPoint.y + stayAwayY, crossHeight);
										if (frontHit) {
											if (linedef.m_FrontSidedef >= 0) {
												C_Map.S_Sidedef front = m_Map.GetSidedef(linedef.m_FrontSidedef);
												C_Map.S_Sector frontSector = m_Map.GetSector(front.m_SectorIndex);
												warpCandidatePos.z = frontSector.m_CurrentFloorHeight;
												dropHit = true;
											}
										} else {
											if (linedef.m_BackSidedef >= 0) {
												C_Map.S_Sidedef back = m_Map.GetSidedef(linedef.m_BackSidedef);
												C_Map.S_Sector backSector = m_Map.GetSector(back.m_SectorIndex);
												warpCandidatePos.z = backSector.m_CurrentFloorHeight;
												dropHit = true;
											}
										}
									}
								}
								// Every field describing the best hit is written together, so they
								// always refer to the same line.
								shortLineIndex = m_UsedLines[i];
								m_RayHitPos.Set(intersectionPoint, crossHeight);
								m_RayHitRotation = hitRotation;
								m_SpecialWarpLift = warpHit;
								m_SpecialWarpDrop = dropHit;
								m_SpecialWarpPos.Set(warpCandidatePos);
								sectorTouchedIndex = hitSectorIndex;
								realShortT = distT;
							}
							// The sectors on both sides of each crossed line are gathered even
							// when HitLinedef returned -1. The floor pass below uses them.
							if (computeSectors) {
								if (linedef.m_FrontSidedef >= 0) {
									C_Map.S_Sidedef front = m_Map.GetSidedef(linedef.m_FrontSidedef);
									AddHitSector(front.m_SectorIndex);
								}
								if (linedef.m_BackSidedef >= 0) {
									C_Map.S_Sidedef back = m_Map.GetSidedef(linedef.m_BackSidedef);
									AddHitSector(back.m_SectorIndex);
								}
							}
						}
					}
				}
			}
		}

		//////////////////////////////////////////////////////////////
		// Looking down, check the floors of the sectors along the ray.
		//////////////////////////////////////////////////////////////
		if (computeSectors && (moveDir.z < 0.0f)) {
			// This angle turns the icon to face back along the view direction.
			float rayRotation = (float)Math.atan2(-moveDir.x, -moveDir.y);
			//////////////////////////////////////////////////////////////
			// Add the sector the player is in, too.
			//////////////////////////////////////////////////////////////
			AddHitSector(m_Map.GetSectorIndexAt(rayPos));
			for (int i = 0; i < m_NumHitSectors; ++i) {
				int sectorIndex = m_HitSectors[i];
				C_Map.S_Sector sector = m_Map.GetSector(sectorIndex);
				float floorHeight = sector.m_CurrentFloorHeight;
				// Only floors above the current hit height are tried. With no hit yet, the
				// sentinel lets every floor through.
				if (floorHeight > m_RayHitPos.z) {
					// t is the ray parameter at which the ray drops to the floor. For example, eye
					// height 3.7, floor 0 and moveDir.z -0.5 give t 7.4, so the floor point lies
					// rayDir times 7.4 away.
					float t = (rayHeight - sector.m_CurrentFloorHeight)/(-moveDir.z);
					C_Vector2 planeOffset = new C_Vector2(rayDir).Times(t);
					float tDist = planeOffset.Length();
					if (tDist < realShortT) {
						C_Vector2 planePos = rayPos.Plus(planeOffset);
						// The plane point must lie inside this sector; otherwise the ray met the
						// floor's infinite plane outside the sector.
						if (m_Map.GetSectorIndexAt(planePos) == sectorIndex) {
							m_RayHitPos.Set(planePos, floorHeight);
							m_RayHitRotation = rayRotation;
							m_SpecialWarpLift = false;
							m_SpecialWarpDrop = false;
							realShortT = tDist;
							// A floor hit replaces any line hit, so no door or lift is chosen for
							// it below.
							shortLineIndex = -1;
						}
					}
				}
			}
		}

		//////////////////////////////////////////////////////////////
		// Did you hit a linedef?
		//////////////////////////////////////////////////////////////
		if (shortLineIndex >= 0) {
			C_Map.S_Linedef linedef = m_Map.GetLinedef(shortLineIndex);
			switch (linedef.m_SpecialType) {
				case C_Util.SPECIAL_DOOR: {
					//////////////////////////////////////////////////////////////
					// Door!
					//////////////////////////////////////////////////////////////
					m_DoorSector = sectorTouchedIndex;
				} break;
				case C_Util.SPECIAL_LIFT: {
					//////////////////////////////////////////////////////////////
					// Lift: use the sector with the higher floor.
					//////////////////////////////////////////////////////////////
					m_LiftSector = sectorTouchedIndex;
					if ((linedef.m_FrontSidedef >= 0) && (linedef.m_BackSidedef >= 0)) {
						C_Map.S_Sidedef front = m_Map.GetSidedef(linedef.m_FrontSidedef);
						C_Map.S_Sidedef back = m_Map.GetSidedef(linedef.m_BackSidedef);
						C_Map.S_Sector frontSector = m_Map.GetSector(front.m_SectorIndex);
						C_Map.S_Sector backSector = m_Map.GetSector(back.m_SectorIndex);
						if (frontSector.m_CurrentFloorHeight > backSector.m_CurrentFloorHeight) {
							m_LiftSector = front.m_SectorIndex;
						} else {
							m_LiftSector = back.m_SectorIndex;
						}
					}
				} break;
				default:
					break;
			}
		}
	}

	/**
	 * Checks whether a ray at the given height hits a step, a ceiling
	 * edge or a wall of the linedef.
	 * @param linedef the crossed line
	 * @param heightT height of the ray where it crosses the line.
	 * @param leftSide true when the ray comes from the front side.
	 * @return index of the sector that was hit, or -1.
	 */
	private int HitLinedef(C_Map.S_Linedef linedef, float heightT, boolean leftSide, boolean debugRay)
	{
		float safeCeiling;
		float safeFloor;
		// A line without a front sidedef never counts as a hit.
		if (linedef.m_FrontSidedef >= 0) {
			C_Map.S_Sidedef sidedef = m_Map.GetSidedef(linedef.m_FrontSidedef);
			C_Map.S_Sector sector = m_Map.GetSector(sidedef.m_SectorIndex);
			safeFloor = sector.m_CurrentFloorHeight;
			safeCeiling = sector.m_CurrentCeilingHeight;
			if (linedef.m_BackSidedef >= 0) {
				C_Map.S_Sidedef backSidedef = m_Map.GetSidedef(linedef.m_BackSidedef);
				C_Map.S_Sector backSector = m_Map.GetSector(backSidedef.m_SectorIndex);
				final float backFloorHeight = backSector.m_CurrentFloorHeight;
				// Equal floors mean there is no step, so only the ceiling test below can hit.
				if (sector.m_CurrentFloorHeight == backSector.m_CurrentFloorHeight) {
					// no step.
				} else {
					boolean onStep;
					// From the front, the ray must be between the front floor and the back floor;
					// from the back, the order flips.
					if (leftSide) {
						onStep = (heightT >= safeFloor) && (heightT <= backFloorHeight);
					} else {
						onStep = (heightT >= backFloorHeight) && (heightT <= safeFloor);
					}
					if (onStep) {
						// From the front, only a rising step counts and gives the back sector.
						// From the back, any step in range gives the front sector.
						if ((safeFloor < backFloorHeight) && leftSide) {
							return backSidedef.m_SectorIndex;
						}
						if (!leftSide) {
							return sidedef.m_SectorIndex;
						}
					}
				}
				if (sector.m_CurrentCeilingHeight == backSector.m_CurrentCeilingHeight) {
					//Pass
				} else {
					float backCeiling = backSector.m_CurrentCeilingHeight;
					float smallCeiling = Math.min(safeCeiling, backCeiling);
					float bigCeiling = Math.max(safeCeiling, backCeiling);
					// The same rule applies to the gap between the two ceilings.
					if ((heightT >= smallCeiling) && (heightT <= bigCeiling))
					{
						if ((safeCeiling > backCeiling) && leftSide)
						{
							return backSidedef.m_SectorIndex;
						}
						if (!leftSide) {
							return sidedef.m_SectorIndex;
						}
					}
				}
			} else {
				// A one-sided line is a solid wall: any height between its floor and ceiling hits
				// the front sector.
				if ((heightT >= safeFloor) && (heightT <= safeCeiling))
				{
					return sidedef.m_SectorIndex;
				}
			}
		}
		return -1;
	}

	/**
	 * Intersection point of the infinite lines through p1, p2 and q1, q2.
	 * @return false when both lines are vertical.
	 */
	private boolean IntersectLines(C_Vector2 p1, C_Vector2 p2, C_Vector2 q1, C_Vector2 q2, C_Vector2 resultPoint) {
		// Vertical lines have no slope, so each is handled by fixing x and reading y off the other
		// line.
		if (p1.x == p2.x) {
			if (q1.x == q2.x) {
				resultPoint.Set((float)Math.random(), (float)Math.random());
				return false;
			} else {
				float qm = (q2.y-q1.y)/(q2.x-q1.x);
				float qb = q1.y + qm*(p1.x - q1.x);
				resultPoint.Set(p1.x, qb);
			}
		} else {
			float pm = (p2.y-p1.y)/(p2.x-p1.x);
			if (q1.x == q2.x) {
				float pb = p1.y + pm*(q1.x - p1.x);
				resultPoint.Set(q1.x, pb);
			} else {
				// lines y = pmx + pb; y = qmx + qb;
				float qm = (q2.y-q1.y)/(q2.x-q1.x);
				float pb = p1.y-pm*p1.x;
				float qb = q1.y-qm*q1.x;
				// For parallel, non-vertical lines pm - qm is zero, so x becomes infinite or NaN
				// and true is still returned. The caller's segment test then rejects the result.
				float x = ((qb)-(pb))/(pm-qm);
				float y = pm*x+pb;
				resultPoint.Set(x, y);
			}
		}
		return true;
	}

	/**
	 * Opens the aimed door or lowers the aimed lift when the trigger
	 * is pulled, and tints the icon.
	 * @param moving Tints the icon.
	 * @param trigger Trigger is pulled.
	 */
	private void UpdateDoorControls(boolean moving, boolean trigger) {
		//////////////////////////////////////////////////////////////
		// if no hit then no door.
		//////////////////////////////////////////////////////////////
		C_Map.S_Sector sector = null;
		boolean doorOrLiftBusy = false;
		// Only one of m_DoorSector and m_LiftSector is ever non-negative after
		// UpdateRayIntersection, since both come from the same single hit line.
		if (m_DoorSector >= 0) {
			sector = m_Map.GetSector(m_DoorSector);
			doorOrLiftBusy |= (sector.m_DoorState != C_Map.DoorState.CLOSED);
			if (trigger) {
				// Open the door.
				if (sector.m_DoorState == C_Map.DoorState.CLOSED) {
					m_Map.OpenDoor(m_DoorSector);
				}
			}
		} else if (m_LiftSector >= 0) {
			sector = m_Map.GetSector(m_LiftSector);
			doorOrLiftBusy |= (sector.m_LiftState != C_Map.LiftState.REST);
			if (trigger) {
				// Lower the lift.
				if (sector.m_LiftState == C_Map.LiftState.REST) {
					m_Map.LowerLift(m_LiftSector);
				}
			}
		}

		float doorRed;
		float doorGreen;
		float doorBlue;
		// Tint priority is black while the door or lift is not at rest, yellow when moving is set,
		// and blue otherwise.
		if (doorOrLiftBusy) {
			doorRed = 0.0f;
			doorGreen = 0.0f;
			doorBlue = 0.0f;
		} else if (moving) {
			doorRed = 1.0f;
			doorGreen = 0.85f;
			doorBlue = 0.2f;
		} else {
			doorRed = 0.3f;
			doorGreen = 0.6f;
			doorBlue = 1.0f;
		}
		m_DoorIconModel.TintColors(doorRed, doorGreen, doorBlue, 1.0f, 0, 2, true);
		float fade = 1.0f;
		// The drop icon fades in with distance: fade = (squared distance from the eye point to the
		// hit - 3) * 0.2, clamped to 0..1. It is invisible within about 1.73 and full beyond about
		// 2.83; distance 2 gives (4 - 3) * 0.2 = 0.2.
		if (m_SpecialWarpDrop) {
			C_Vector playerToWarp = new C_Vector(m_PlayerPos);
			playerToWarp.z += 2.016f;
			playerToWarp = m_RayHitPos.Minus(playerToWarp);
			fade = playerToWarp.LengthSq();
			fade -= 3.0f;
			fade *= 0.2f;
			fade = Math.min(fade, 1.0f);
			fade = Math.max(fade, 0.0f);
		}
		m_DoorIconFade = fade;
		m_DoorIconRed = doorRed;
		m_DoorIconGreen = doorGreen;
		m_DoorIconBlue = doorBlue;
	}

	private boolean UpdateDoors(float timestep) {
		return m_Map.UpdateDoors(timestep);
	}

	/**
	 * Fades out, moves the player to the teleport destination
	 * and fades back in.
	 * @param timeStep In seconds.
	 * @return true when the player was moved.
	 */
	private boolean UpdateTeleport(float timeStep) {
		boolean playerMoved = false;
		switch (m_TeleportState)
		{
			case FADING_OUT:
				// At TELEPORT_FADE_SPEED 4, each half of the fade takes 0.25 s.
				m_TeleportFade += (timeStep*TELEPORT_FADE_SPEED);
				if (m_TeleportFade >= 1.0f)
				{
					m_TeleportFade = 1.0f;
					// The player moves only at full fade, with z snapped to the landing sector's
					// floor. The automap is closed and the font buffer is rebuilt for the pause
					// menu.
					m_PlayerPos.Set(m_TeleportPos);
					m_FloorSectorUnderPlayer = m_Map.GetSectorIndexAt(new C_Vector2(m_TeleportPos.x, m_TeleportPos.y));
					C_Map.S_Sector floorSector = m_Map.GetSector(m_FloorSectorUnderPlayer);
					m_PlayerPos.z = floorSector.m_CurrentFloorHeight;
					m_TeleportState = TeleportState.FADING_IN;
					m_AutomapState = AutomapState.OFF;
					RefreshFontBuffer();
					// Returning true makes UpdatePlayer rebuild the map model at the new position.
					playerMoved = true;
				}
				break;
			case FADING_IN:
				m_TeleportFade -= (timeStep*TELEPORT_FADE_SPEED);
				// The fade ends on the first frame below zero, so the value may be slightly
				// negative when REST is reached.
				if (m_TeleportFade < 0.0f)
				{
					m_TeleportState = TeleportState.REST;
				}
				break;
			default:
				break;
		}
		if (m_TeleportState != TeleportState.REST)
		{
			// The fade maps to colours: fade 1 gives (1, 2, 1), 0.5 gives (0, 1, 0) and 0.25 gives
			// (-0.5, 0.5, -0.5). Values outside 0..1 are passed on unclamped.
			float tintR = m_TeleportFade*2.0f-1.0f;
			float tintG = m_TeleportFade*2.0f;
			float tintB = m_TeleportFade*2.0f-1.0f;
			m_FadeTetra.TintColors(tintR, tintG, tintB, 1.0f, 0, 4, true);
		}
		return playerMoved;
	}

	/**
	 * Handles clicks on the automap and places the "you are here"
	 * and teleport markers on it.
	 * @param trigger
	 * @param enableTeleport
	 * @param moveDir
	 */
	private void UpdateYouAreHere(boolean trigger, boolean enableTeleport, C_Vector moveDir) {
		float mapX = m_ParentActivity.GetData().m_AutomapZoomX;
		float mapY = m_ParentActivity.GetData().m_AutomapZoomY;
		// mapScale is the zoom times 23. The marker placement below uses it, while the click hit
		// test uses the zoom alone.
		final float mapScale = m_ParentActivity.GetData().m_AutomapZoomScale*23.0f;

		//////////////////////////////////////////////////////////////
		// Pressing takes you to the teleporter logic.
		// If the position is actually inside the circle.
		// This is done before the GOTO check since it happens
		// within the same turn.
		//////////////////////////////////////////////////////////////
		if (trigger || enableTeleport)
		{
			// Clicks in the GOTO states are ignored. Those states only last until the end of this
			// call, so the click that opened the automap or chose teleport never acts on it.
			if ((m_AutomapState != AutomapState.GOTO_TELEPORT)
				&& (m_AutomapState != AutomapState.GOTO_ON))
			{
				if (m_AutomapState == AutomapState.TELEPORT)
				{
					final float teleportScale = m_ParentActivity.GetData().m_AutomapZoomScale;
					// This uses m_TeleportPos from the previous frame, in map units relative to
					// the zoom centre. With zoom 0.001, an offset of 400 map units gives 0.4,
					// inside the ±0.5 square.
					final float tpX = ((m_TeleportPos.x/C_Util.SCALE)-mapX)*teleportScale;
					final float tpY = ((m_TeleportPos.y/C_Util.SCALE)+mapY)*teleportScale;
					if ((tpX < -0.5f)
						|| (tpX > 0.5f)
						|| (tpY < -0.5f)
						|| (tpY > 0.5f))
					{
						//////////////////////////////////////////////////////////////
						// Didn't hit the map, so cancel out of map mode!
						//////////////////////////////////////////////////////////////
						m_AutomapState = AutomapState.OFF;
						RefreshFontBuffer();
					}
					else
					{
						//////////////////////////////////////////////////////////////
						// Land on the floor of the sector under the marker.
						//////////////////////////////////////////////////////////////
						// The landing height comes from the sector under the marker.
						// UpdateTeleport sets it to the floor again at full fade.
						m_TeleportPos.z = m_Map.GetSectorAt(new C_Vector2(m_TeleportPos)).m_CurrentFloorHeight;
						m_TeleportState = TeleportState.FADING_OUT;
						//////////////////////////////////////////////////////////////
						// Update teleport will actually set automap to off.
						//////////////////////////////////////////////////////////////
						m_AutomapState = AutomapState.TELEPORTING;
					}
				}
				else
				{
					// In ON or TELEPORTING, any click closes the automap.
					m_AutomapState = AutomapState.OFF;
					RefreshFontBuffer();
				}
			}
		}

		//////////////////////////////////////////////////////////////
		// Intersect the view ray with the automap plane.
		//////////////////////////////////////////////////////////////
		C_Vector localMoveDir = m_PauseMenu.GetLocalMoveDir(moveDir);
		// This offset and rotation must match the ones given to m_MapCircle in LoadAutomap, or the
		// markers and the click point drift off the drawn map.
		C_Vector circleOffset = new C_Vector(0.0f, -10.0f, -10.0f);
		C_Quat rotation = new C_Quat(0.383f, 0.0f, 0.0f, 0.924f);
		C_Quat inverseRotation = rotation.Inverse();
		final C_Vector rotatedCircleOffset = new C_Vector(circleOffset);
		inverseRotation.RotateVec(rotatedCircleOffset);
		final float yOffset = rotatedCircleOffset.y;
		m_TeleportPos.Set(localMoveDir);
		inverseRotation.RotateVec(m_TeleportPos);
		// The rotated direction is scaled so its y equals the plane's y, giving the point where
		// the view ray meets the map plane. A ray parallel to the plane has zero y and gives a
		// non-finite point.
		m_TeleportPos.Set((m_TeleportPos.x*yOffset)/m_TeleportPos.y, yOffset, (m_TeleportPos.z*yOffset)/m_TeleportPos.y);
		// Plane units are converted back to map units around the zoom centre, then to world units.
		// The final Set swaps the axes to (x, -z, y), so the plane height lands in z.
		final float ratio = 1.1f / mapScale;
		m_TeleportPos.Multiply(ratio);
		m_TeleportPos.x += mapX;
		m_TeleportPos.z += mapY;
		m_TeleportPos.Multiply(C_Util.SCALE);
		m_TeleportPos.Set(m_TeleportPos.x, -m_TeleportPos.z, m_TeleportPos.y);

		// The player position is converted to map units relative to the zoom centre and scaled
		// onto the circle.
		float youAreHereX = ((m_PlayerPos.x /C_Util.SCALE) - mapX) *mapScale;
		float youAreHereZ = ((m_PlayerPos.y /C_Util.SCALE) + mapY) *mapScale;
		final float tpX = ((m_TeleportPos.x/C_Util.SCALE) - mapX) *mapScale;
		final float tpY = ((m_TeleportPos.y/C_Util.SCALE) + mapY) *mapScale;
		final C_Vector youAreHereRotated = new C_Vector(youAreHereX, 0.0f, youAreHereZ);
		C_Vector tpTriRotated = new C_Vector(tpX, 0.0f, tpY);
		rotation.RotateVec(youAreHereRotated);
		rotation.RotateVec(tpTriRotated);
		final C_Vector youAreHereOffset = youAreHereRotated.Plus(circleOffset);
		final C_Vector tpOffset = tpTriRotated.Plus(circleOffset);
		//////////////////////////////////////////////////////////////
		// The "you are here" marker
		//////////////////////////////////////////////////////////////
		m_YouAreHereShifted.SetShifted(m_YouAreHereModel, youAreHereOffset, rotation);
		m_YouAreHereShifted.Put();

		//////////////////////////////////////////////////////////////
		// The teleport marker
		//////////////////////////////////////////////////////////////
		m_TeleportShifted.SetShifted(m_YouAreHereModel, tpOffset, rotation);
		m_TeleportShifted.Put();

		//////////////////////////////////////////////////////////////
		// Don't enable the teleport arrow until the next frame.
		//////////////////////////////////////////////////////////////
		if (m_AutomapState == AutomapState.GOTO_TELEPORT) {
			m_AutomapState = AutomapState.TELEPORT;
		}
		if (m_AutomapState == AutomapState.GOTO_ON) {
			m_AutomapState = AutomapState.ON;
		}
	}

	/**
	 * The shared font buffer holds one menu at a time. Call this whenever m_AutomapState moves
	 * between OFF and any other value.
	 */
	private void RefreshFontBuffer() {
		C_RenderBuffer mainFontRenderBuffer = m_ParentActivity.GetData().m_MainFontBuffer;
		mainFontRenderBuffer.Reset();
		if (m_AutomapState != AutomapState.OFF) {
			m_MapMenu.AddToRenderBuffer(m_ParentActivity.GetData().m_MainFontBuffer);
		} else {
			m_PauseMenu.RefreshFontBuffer(m_ParentActivity.GetData().m_MainFontBuffer);
		}
		mainFontRenderBuffer.Put();
	}

	/**
	 * Menucallback to help the pause menu
	 * work.
	 * @param msg
	 */
	@Override
	public void MenuCallback(String msg) {
		// automap, options and exit are handled only while the automap is off.
		if (m_AutomapState == AutomapState.OFF) {
			if (msg.compareTo("automap") == 0) {
				m_AutomapState = AutomapState.GOTO_ON;
				RefreshFontBuffer();
			}
			if (msg.compareTo("options") == 0) {
				m_ParentActivity.GoToPauseMenu(false);
			}
			if (msg.compareTo("exit") == 0) {
				m_ParentActivity.ReturnToMainMenu();
			}
		}
		// teleport is accepted in any state; it goes through GOTO_TELEPORT for one frame first.
		if (msg.compareTo("teleport") == 0) {
			m_AutomapState = AutomapState.GOTO_TELEPORT;
		}
	}
}
