package wad.com.wadviewer;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class C_TextureManager
{
	private byte[] m_Playpal;
    public	S_ThingInfo[] m_ThingInfos;
    public	String[]	m_FlatNames;
    public	S_DoomGfx[]	m_Sprites;
    public	S_DoomGfx[]	m_T1Patches;
    public	S_DoomGfx[]	m_T2Patches;
    public	int[]		m_FlatTexHandles;
    public 	int[] m_AllTextures;
	
	public boolean			m_HereticWad = false;
	
	
	public C_TextureManager()
	{
		m_Playpal	= new byte[256*3];
	}
	
	
	// --------------------------------------------------------------------------------
	// Loads textures from a series of WAD files (last = mod).
	// --------------------------------------------------------------------------------
	public void LoadWads( C_WadFile[] WadFiles, Resources RH, C_Graphics Graphics, boolean GLLinear, boolean GLMipmap )
	{
		// -- The IWAD's slot is empty when its file could not be loaded.
		m_HereticWad = ( null != WadFiles[ 0 ] ) && WadFiles[ 0 ].GetFirstLumpIndex( "TINTTAB" ) >= 0;
		
		// -- Load the playpal from the last WAD.
		LoadPlaypal( WadFiles );
		LoadFlats( WadFiles, Graphics, GLLinear, GLMipmap );
		LoadTexturesFromWads( WadFiles, Graphics, GLLinear, GLMipmap );
		LoadSprites( WadFiles, Graphics, RH, ( m_HereticWad ? R.raw.sprite_info_heretic : R.raw.sprite_info ), GLLinear, GLMipmap );
	}
	
	
	// --------------------------------------------------------------------------------
	// Loads the playpal from the last WAD.
	// --------------------------------------------------------------------------------
	public boolean LoadPlaypal( C_WadFile[] WadFiles )
	{
		int	WI, LumpIndex, WC;
		C_WadFile		Wad = null;
		C_WadFile.S_Lump	Lump;
	
		// -- Go through each WAD, last first, to find the PLAYPAL.
		WC = WadFiles.length;
		LumpIndex = -1;
		for( WI = WC - 1; WI >= 0; WI-- )
		{
			Wad = WadFiles[ WI ];
			
			if( null == Wad )
				continue;
			
			LumpIndex = Wad.GetFirstLumpIndex( "PLAYPAL" );
			if( LumpIndex >= 0 )
				break;
		}
		if( LumpIndex < 0 )
		{
    		// -- Should never happen...
			Log.e( "WadViewer", "Error: No PLAYPAL lump found!" );
			return false;
		}
		
		// -- Load the palette from out of the WAD file.
		Lump = Wad.GetLump( LumpIndex );
		return LoadPlaypalLump( Lump, Wad.GetFileName() );
	}

	
	// --------------------------------------------------------------------------------
	// Loads the PLAYPAL.
	// --------------------------------------------------------------------------------
	public boolean LoadPlaypalLump( C_WadFile.S_Lump Lump, String FileName )
	{
		File	WadFileHandle;
		FileInputStream	InS;
		
		// -- Get an open handle to the file.
		WadFileHandle = new File( FileName );

		try
		{
			// -- Create input stream and seek to appropriate file offset.
			InS = new FileInputStream( WadFileHandle );
			InS.skip( Lump.m_FileOffset );
			
			// -- Read in the palette.
			InS.read( m_Playpal );
			InS.close();
		}
		catch( FileNotFoundException Ex )
		{
			Log.e( "WadViewer", "Error loading PLAYPAL! File " + FileName + " not found!" );
			return false;
		}
		catch( IOException Ex )
		{
			Log.e( "WadViewer", "Error loading PLAYPAL from file " + FileName + "!" );
			return false;
		}
	
		return true;
	}

	
	// --------------------------------------------------------------------------------
	// Loads all flats found in the WAD file.
	// --------------------------------------------------------------------------------
	public boolean LoadFlats( C_WadFile[] WadFiles, C_Graphics Graphics, boolean GLLinear, boolean GLMipmap )
	{
		int	WC, WI, FStartIndex, FEndIndex, I, J, NumLumps, NumFlats, Z, Y, FlatIdx, MovePos, MoveIdx;
		C_WadFile.S_Lump[] Lumps, Flats;
		C_WadFile.S_Lump	Lump;
		C_WadFile	WadFile;
		String		LumpName;
		
		// -- Calculate the amount of lumps in between the range.
		WC = WadFiles.length;
		NumLumps = 0;
		for( WI = 0; WI < WC; WI++ )
		{
			WadFile = WadFiles[ WI ];
			
			if( null == WadFile )
				continue;
			
			FStartIndex	= WadFile.GetFirstLumpIndex( "F_START" );
			if( FStartIndex < 0 )
				FStartIndex	= WadFile.GetFirstLumpIndex( "FF_START" );
			FEndIndex	= WadFile.GetFirstLumpIndex( "F_END" );
			if( FEndIndex < 0 )
				FEndIndex	= WadFile.GetFirstLumpIndex( "FF_END" );
			if( FStartIndex < 0 || FEndIndex <= 0 )
				continue;
			
			NumLumps += FEndIndex - FStartIndex;
		}
		
		// -- Get all lumps in between the F_START/F_END range.
		Flats = new C_WadFile.S_Lump[ NumLumps ];
		NumFlats = 0;
		for( WI = 0; WI < WC; WI++ )
		{
			WadFile = WadFiles[ WI ];
			
			if( null == WadFile )
				continue;
			
			FStartIndex	= WadFile.GetFirstLumpIndex( "F_START" );
			if( FStartIndex < 0 )
				FStartIndex	= WadFile.GetFirstLumpIndex( "FF_START" );
			FEndIndex	= WadFile.GetFirstLumpIndex( "F_END" );
			if( FEndIndex < 0 )
				FEndIndex	= WadFile.GetFirstLumpIndex( "FF_END" );
			if( FStartIndex < 0 || FEndIndex <= 0 )
				continue;
			
			// -- Go through all lumps and record the flat list.
			Lumps	= WadFile.GetLumpsBetween( FStartIndex, FEndIndex );
			NumLumps= Lumps.length;
			for( I = 0; I < NumLumps; I++ )
			{
				LumpName = Lumps[ I ].m_NameString;
				
				// -- Make sure skip over f1/f2/f3 flats.
				if( LumpName.compareTo( "F1_START" ) == 0 || LumpName.compareTo( "F1_END" ) == 0 ||
					LumpName.compareTo( "F2_START" ) == 0 || LumpName.compareTo( "F2_END" ) == 0 ||
					LumpName.compareTo( "F3_START" ) == 0 || LumpName.compareTo( "F3_END" ) == 0 )
				{
					continue;
				}
				
				Flats[ NumFlats ] = Lumps[ I ];
				Flats[ NumFlats ].m_SourceWadIndex = WI;
				NumFlats++;
			}
		}
		
		// -- Get rid of any overridden flats.
		for( I = 0; I < ( NumFlats - 1 ); I++ )
		{
			// -- Get next.
			LumpName = Flats[ I ].m_NameString;
			
			// -- See if there's an override.
			Y = I + 1;
			while( Y < NumFlats )
			{
				if( LumpName.compareTo( Flats[ Y ].m_NameString ) == 0 )
				{
					// -- Yes, override. Relocate override to first slot, and move everything up.
					Flats[ I ] = Flats[ Y ];
					MovePos = Y;
					while( MovePos < ( NumFlats - 1 ) )
					{
						MoveIdx = MovePos + 1;
						Flats[ MovePos ] = Flats[ MoveIdx ];
						MovePos = MoveIdx;
					}
					
					NumFlats--;
				}

				Y++;
			}
		}
		
		// -- Store flat names.
		m_FlatNames = new String[ NumFlats ];
		for( I = 0; I < NumFlats; I++ )
		{
			m_FlatNames[ I ] = Flats[ I ].m_NameString;
		}
		m_FlatTexHandles = new int[ NumFlats ];
		
		// -- Load flats from the WAD.
		byte[] Pixel8s = new byte[ 64*64 ];
		int[] Pixel32s = new int[ 64*64 ];
		File	WadFileHandle;
		FileInputStream	InS;
		for( WI = 0; WI < WC; WI++ )
		{
			WadFile = WadFiles[ WI ];
			
			if( null == WadFile )
				continue;
			
			// -- Read each flat lump.
			for( FlatIdx = 0; FlatIdx < NumFlats; FlatIdx++ )
			{
				Lump = Flats[ FlatIdx ];
				
				// -- Only load the lumps that came from this WAD.
				if( Lump.m_SourceWadIndex != WI )
					continue;

				// -- Get an open handle to the file.
				WadFileHandle = new File( WadFile.GetFileName() );

				try
				{
					// -- Create input stream and seek to appropriate file offset.
					InS = new FileInputStream( WadFileHandle );
					InS.skip( Lump.m_FileOffset );
					
					// -- Read in 64*64 pixels = 1 flat.
					InS.read( Pixel8s );
					J = 0;
					for( I = 0; I < ( 64*64 ); I++ )
					{
						Z = ( ( Pixel8s[ I ] < 0 ) ? ( Pixel8s[ I ] + 256 ) : Pixel8s[ I ] );
						Pixel32s[ J ] = GetColorFromPlaypal( Z );
						J++;
					}

					// -- Load texture.
					Graphics.QueueLoadTexture( Pixel32s, 64, 64, GLLinear, GLMipmap );
	    			while( Graphics.QueuedTextureLoad() ) { }
	    			m_FlatTexHandles[ FlatIdx ] = Graphics.GetQueuedTextureID();
	    	
					// -- Close handle to the file.
					InS.close();
				}
				catch( FileNotFoundException Ex )
				{
					Log.e( "WadViewer", "Error loading flats! File " + WadFile.GetFileName() + " not found!" );
					return false;
				}
				catch( IOException Ex )
				{
					Log.e( "WadViewer", "Error loading flats from file " + WadFile.GetFileName() + "!" );
					return false;
				}
				
				// -- Call the garbage collector.
	            System.gc();
			}
		}
	
		return true;
	}

	
	// --------------------------------------------------------------------------------
	// Converts a color index to a 32-bit color.
	// --------------------------------------------------------------------------------
	private int GetColorFromPlaypal( int ColorIdx )
	{
		int	Color = 0;
		
		// -- Create color.
		Color = 0xFFFFFFFF;
		ColorIdx *= 3;
		
		// -- Red.
		Color &= 0xFF00FFFF;
		Color |= ( ( ( m_Playpal[ ColorIdx ] < 0 ) ? ( m_Playpal[ ColorIdx ] + 256 ) : m_Playpal[ ColorIdx ] ) << 16 );
		
		// -- Green.
		ColorIdx++;
		Color &= 0xFFFF00FF;
		Color |= ( ( ( m_Playpal[ ColorIdx ] < 0 ) ? ( m_Playpal[ ColorIdx ] + 256 ) : m_Playpal[ ColorIdx ] ) << 8 );
		
		// -- Blue.
		ColorIdx++;
		Color &= 0xFFFFFF00;
		Color |= ( ( ( m_Playpal[ ColorIdx ] < 0 ) ? ( m_Playpal[ ColorIdx ] + 256 ) : m_Playpal[ ColorIdx ] ) << 0 );
		
		return Color;
	}

	
	// --------------------------------------------------------------------------------
	// Loads the Doom patches listed in the last PNAMES up to the requested WAD index.
	// --------------------------------------------------------------------------------
	public S_DoomGfx[] LoadPatchesUpToWad( C_WadFile[] WadFiles, C_Graphics Graphics, int LastWadIndex )
	{
		C_WadFile.S_Lump PNames;
		int WI, WIC, LI, NumWads, LumpIndex, NumPatches, MaxPatchSize, I;
		File	WadFileHandle;
		byte[]	IntBuff = new byte[ 4 ];
		byte[]	PatchName8 = new byte[ 8 ];
		String[]	PatchNames = null;
		S_DoomGfx[]	Patches8 = null;
		String	WadFileName = "", PatchName = "", FileName;
		C_WadFile 	WadFile = null;
		RandomAccessFile	WadFileRA = null;
		boolean	Found;
		
		// -- Find the last PNAMES lump up to the requested wad.
		NumWads = WadFiles.length;
		for( WI = LastWadIndex; WI >= 0; WI-- )
		{    	
			WadFile = WadFiles[ WI ];
			
			if( null == WadFile )
				continue;
			
			// -- Find the PNAMES lump.
			LumpIndex = WadFile.GetFirstLumpIndex( "PNAMES" );
			if( LumpIndex < 0 )
				continue;
			PNames = WadFile.GetLump( LumpIndex );
			WadFileName = WadFile.GetFileName();
			WadFileHandle = new File( WadFileName );
	
			// -- Allocate list of patches (S_DoomGfx's).
			try
			{
				try
				{
					FileInputStream InS = new FileInputStream( WadFileHandle );
					InS.skip( PNames.m_FileOffset );
					InS.read( IntBuff );
					NumPatches = C_Util.ByteToInt( IntBuff );
					LI = 0;
					PatchNames	  = new String[ NumPatches ];
					Patches8	  = new S_DoomGfx[ NumPatches ];
					MaxPatchSize  = 0;
					while( LI < NumPatches )
					{
						InS.read( PatchName8 );
						PatchName = "";
						for( I = 0; I < 8; I++ )
						{
							if( PatchName8[ I ] == 0 )
								break;
					
							PatchName += (char)PatchName8[ I ];
						}
						
						PatchNames[ LI ] = PatchName;
						
						// -- To save memory, find the largest lump we need to support for these patches.
						for( WIC = NumWads - 1; WIC >= 0; WIC-- )
						{
							WadFile = WadFiles[ WIC ];
							
							if( null == WadFile )
								continue;
							
							LumpIndex = WadFile.GetNextLumpIndex( PatchName, 0 );
							if( LumpIndex >= 0 )
							{
								if( WadFile.GetLump( LumpIndex ).m_Size > MaxPatchSize )
									MaxPatchSize = WadFile.GetLump( LumpIndex ).m_Size;
								break;
							}
						}
						
						LI++;
					}
					InS.close();
					
					// -- Allocate lump buffer.
					m_LumpBuffer = new byte[ MaxPatchSize ];
					
					// -- Load each patch.
					for( LI = 0; LI < NumPatches; LI++ )
					{
						PatchName = PatchNames[ LI ];
						
						// -- Load the patch from the last WAD containing it.
						Found = false;
						for( WIC = NumWads - 1; WIC >= 0; WIC-- )
						{
							WadFile = WadFiles[ WIC ];
							
							if( null == WadFile )
								continue;
							
							LumpIndex = WadFile.GetNextLumpIndex( PatchName, 0 );
							if( LumpIndex >= 0 )
							{
								Found = true;
								break;
							}
						}
						if( !Found )
							continue;
						
						// -- Get file name.
						FileName = WadFile.GetFileName();
						
						// -- Create file handle.
						WadFileHandle = new File( FileName );
		
						try
						{
							// -- Open the file and seek to start of patch.
							WadFileRA = new RandomAccessFile( WadFileHandle, "r" );
							PNames = WadFile.GetLump( LumpIndex );
							
							// -- Load the lump from file.
							Patches8[ LI ] = new S_DoomGfx();
							Patches8[ LI ].m_NameString = PNames.m_NameString;
							Patches8[ LI ].LoadFromFile( WadFileRA, PNames.m_FileOffset, PNames.m_Size, false );
							WadFileRA.close();
						}
						catch( FileNotFoundException Ex )
						{
							Log.e( "WadViewer", "Error loading patches! File " + WadFileName + " not found!" );
							return Patches8;
						}
					}
				}
				catch( FileNotFoundException Ex )
				{
					Log.e( "WadViewer", "Error loading PNAMES! File " + WadFileName + " not found!" );
					return Patches8;
				}
			}
			catch( IOException Ex )
			{
				Log.e( "WadViewer", "Error loading PNAMES from file " + WadFileName + "!" );
				return Patches8;
			}
	
			break;
		}

		return Patches8;
	}
	
	
	// --------------------------------------------------------------------------------
	// Loads all textures from the Doom WAD.
	// --------------------------------------------------------------------------------
	public boolean LoadTexturesFromWads( C_WadFile[] WadFiles, C_Graphics Graphics, boolean GLLinear, boolean GLMipmap )
	{
		int	I, NumWads, LumpIndex;
		C_WadFile.S_Lump	Texture1Lump, Texture2Lump;
		String	T1FileName	= "", T2FileName = "";
		
		// -- Go through all WADs and find the last WAD to contain texture1/texture2.
		Texture1Lump	= null;
		Texture2Lump	= null;
		NumWads			= WadFiles.length;
		for( I = 0; I < NumWads; I++ )
		{
			if( null == WadFiles[ I ] )
				continue;
			
			// -- Keep track of any TEXTURE1 lumps.
			LumpIndex = WadFiles[ I ].GetFirstLumpIndex( "TEXTURE1" );
			if( LumpIndex >= 0 )
			{
				Texture1Lump = WadFiles[ I ].GetLump( LumpIndex );
				Texture1Lump.m_SourceWadIndex = I;
			}
			
			// -- Keep track of any TEXTURE2 lumps.
			LumpIndex = WadFiles[ I ].GetFirstLumpIndex( "TEXTURE2" );
			if( LumpIndex >= 0 )
			{
				Texture2Lump = WadFiles[ I ].GetLump( LumpIndex );
				Texture2Lump.m_SourceWadIndex = I;
			}
		}
		if( Texture1Lump == null )
			return false;

		// -- Load all texture patches first!
		m_T1Patches = LoadPatchesUpToWad( WadFiles, Graphics, Texture1Lump.m_SourceWadIndex );
		T1FileName = WadFiles[ Texture1Lump.m_SourceWadIndex ].GetFileName();
		if( Texture2Lump != null )
		{
			T2FileName = WadFiles[ Texture2Lump.m_SourceWadIndex ].GetFileName();
			m_T2Patches = LoadPatchesUpToWad( WadFiles, Graphics, Texture2Lump.m_SourceWadIndex );
		}
		else
		{
			T2FileName = T1FileName;
		}
		
		// -- Load textures.
		return LoadTextures( Texture1Lump, Texture2Lump, Graphics, T1FileName, T2FileName, GLLinear, GLMipmap );
	}


	// --------------------------------------------------------------------------------
	// Loads a texture with the name specified.
	// --------------------------------------------------------------------------------
	public int LoadTextureFromLump( C_WadFile WadFile, String LumpName, C_Graphics Graphics, boolean GLLinear, boolean GLMipmap )
	{
		C_WadFile.S_Lump	Lump;
		RandomAccessFile	WadFileRA;
		String				FileName;
		S_DoomGfx			Gfx;
		
		// -- Create file handle.
		FileName = WadFile.GetFileName();
		File WadFileHandle = new File( FileName );
		
		try
		{
			WadFileRA = new RandomAccessFile( WadFileHandle, "r" );
			Lump = WadFile.GetLump( WadFile.GetFirstLumpIndex( LumpName ) );
			Gfx = new S_DoomGfx();
			Gfx.m_NameString = Lump.m_NameString;
			Gfx.LoadFromFile( WadFileRA, Lump.m_FileOffset, Lump.m_Size, true );
			WadFileRA.close();

			return LoadTextureFromDoomGfx( Gfx, Graphics, false, false, GLLinear, GLMipmap );
		}
		catch( FileNotFoundException Ex )
		{
			Log.e( "WadViewer", "Error loading patches! File " + FileName + " not found!" );
			return -1;
		}
		catch( IOException Ex )
		{
			Log.e( "WadViewer", "Error loading patches from file " + FileName + "! (" + Ex.getMessage() + ")" );
			return -1;
		}
	}
	
	
	// --------------------------------------------------------------------------------
	// Loads a raw 320x200 title picture into a 512x256 texture.
	// --------------------------------------------------------------------------------
	public int LoadHereticTitle( C_WadFile WadFile, String LumpName, C_Graphics Graphics, boolean GLLinear, boolean GLMipmap )
	{
		C_WadFile.S_Lump	Lump;
		byte[]	Buffer8 = new byte[ 64000 ];
		int[]	Buffer32 = new int[ 131072 ];
		int	X, Y, I, Idx8, Idx32;
		File	WadFileHandle;
		FileInputStream	InS;
		
		// -- Lump.
		Lump		= WadFile.GetLump( WadFile.GetFirstLumpIndex( LumpName ) );
		
		// -- Load in 64000 pixel bytes.
		WadFileHandle = new File( WadFile.GetFileName() );
		try
		{
			InS = new FileInputStream( WadFileHandle );
			InS.skip( Lump.m_FileOffset );
			InS.read( Buffer8 );
			
			// -- Create 32-bit pixels.
			Idx8	= 0;
			for( Y = 0; Y < 200; Y++ )
			{
				Idx32 = ( Y * 512 );
				for( X = 0; X < 320; X++ )
				{
					I = ( ( Buffer8[ Idx8 ] < 0 ) ? ( Buffer8[ Idx8 ] + 256 ) : Buffer8[ Idx8 ] );
					Idx8++;
					Buffer32[ Idx32 ] = GetColorFromPlaypal( I );
					Idx32++;
				}
			}
			
			// -- Load texture.
			Graphics.QueueLoadTexture( Buffer32, 512, 256, GLLinear, GLMipmap );
    		while( Graphics.QueuedTextureLoad() ) { }
    		I = Graphics.GetQueuedTextureID();
           	
			InS.close();
		}
		catch( FileNotFoundException Ex )
		{
			Log.e( "WadViewer", "Error loading flats! File " + WadFile.GetFileName() + " not found!" );
			return -1;
		}
		catch( IOException Ex )
		{
			Log.e( "WadViewer", "Error loading flats from file " + WadFile.GetFileName() + "!" );
			return -1;
		}
		
		// -- Call the garbage collector.
		System.gc();

		return I;
	}
	
	
	// --------------------------------------------------------------------------------
	// Loads a texture from a Doom graphic...
	// --------------------------------------------------------------------------------
	public int LoadTextureFromDoomGfx( S_DoomGfx TGfx, C_Graphics Graphics, boolean WrapVertically, boolean GLDirect, boolean GLLinear, boolean GLMipmap )
	{
		int		Pow2W, Pow2H, I, J, NumPixels, Y, Idx32, Idx32Bot, Pixel;
		int[]	Pixel32;
		int[]	AveragesT, AveragesB;
		float	W;
		
		// -- Get dimensions as powers of two.
		Pow2W = 1;
		Pow2H = 1;
		while( Pow2W < TGfx.m_Width )
			Pow2W *= 2;
		while( Pow2H < TGfx.m_Height )
			Pow2H *= 2;
		if( WrapVertically )
			Pow2H *= 2;
		NumPixels = Pow2W * Pow2H;
		
		// -- Create 32 bit pixel buffer.
		Pixel32 = new int[ NumPixels ];
		for( I = 0; I < NumPixels; I++ )
			Pixel32[ I ] = 0;
		
		// -- Load patch.
		ApplyPatch( TGfx, 0, 0, Pixel32, Pow2W, Pow2H );
		
		if( WrapVertically )
		{
			// -- Apply patch.
			ApplyPatch( TGfx, 0, TGfx.m_Height, Pixel32, Pow2W, Pow2H );
			
			// -- Average out top and bottom.
			Idx32	= 0;
			Idx32Bot= ( Pow2H - 1 ) * Pow2W;
			AveragesT = new int[ 3 ];
			AveragesB = new int[ 3 ];
			AveragesT[ 0 ] = 0;
			AveragesT[ 1 ] = 0;
			AveragesT[ 2 ] = 0;
			AveragesB[ 0 ] = 0;
			AveragesB[ 1 ] = 0;
			AveragesB[ 2 ] = 0;
			for( I = 0; I < Pow2W; I++ )
			{
				AveragesT[ 0 ] += ( Pixel32[ Idx32 ] ) & 0x000000FF;
				AveragesT[ 1 ] += ( ( Pixel32[ Idx32 ] ) & 0x0000FF00 ) >> 8;
				AveragesT[ 2 ] += ( ( Pixel32[ Idx32 ] ) & 0x00FF0000 ) >> 16;
				AveragesB[ 0 ] += ( Pixel32[ Idx32Bot ] ) & 0x000000FF;
				AveragesB[ 1 ] += ( ( Pixel32[ Idx32Bot ] ) & 0x0000FF00 ) >> 8;
				AveragesB[ 2 ] += ( ( Pixel32[ Idx32Bot ] ) & 0x00FF0000 ) >> 16;
				Idx32++;
				Idx32Bot++;
			}
			AveragesT[ 0 ] /= Pow2W;
			AveragesT[ 1 ] /= Pow2W;
			AveragesT[ 2 ] /= Pow2W;
			AveragesB[ 0 ] /= Pow2W;
			AveragesB[ 1 ] /= Pow2W;
			AveragesB[ 2 ] /= Pow2W;
			
			// -- Apply blend.
			J = Pow2H / 16;
			for( Y = 0; Y < J; Y++ )
			{
				Idx32	= Y * Pow2W;
				Idx32Bot= ( ( Pow2H - 1 ) - Y ) * Pow2W;
				W = (float)Y / (float)J;
				for( I = 0; I < Pow2W; I++ )
				{
					Pixel = Pixel32[ I + Idx32 ];
					Pixel32[ I + Idx32 ]	= ( ( (int)( (float)( ( ( Pixel & 0x00FF0000 ) >> 16 ) - AveragesT[ 2 ] ) * W ) + AveragesT[ 2 ] ) << 16 )
											| ( ( (int)( (float)( ( ( Pixel & 0x0000FF00 ) >> 8 ) - AveragesT[ 1 ] ) * W ) + AveragesT[ 1 ] ) << 8 )
											| ( (int)( (float)( ( Pixel & 0x000000FF ) - AveragesT[ 0 ] ) * W ) + AveragesT[ 0 ] )
											| 0xFF000000;
					Pixel = Pixel32[ I + Idx32Bot ];
					Pixel32[ I + Idx32Bot ]	= ( (int)( (float)( ( Pixel & 0x000000FF ) - AveragesB[ 0 ] ) * W ) + AveragesB[ 0 ] )
											| 0xFF000000
											| ( ( (int)( (float)( ( ( Pixel & 0x0000FF00 ) >> 8 ) - AveragesB[ 1 ] ) * W ) + AveragesB[ 1 ] ) << 8 )
											| ( ( (int)( (float)( ( ( Pixel & 0x00FF0000 ) >> 16 ) - AveragesB[ 2 ] ) * W ) + AveragesB[ 2 ] ) << 16 );
				}
			}
		}
		
		// -- Load texture.
		if( !GLDirect )
		{
			Graphics.QueueLoadTexture( Pixel32, Pow2W, Pow2H, GLLinear, GLMipmap );
			
			// -- Wait for queue.
    		while( Graphics.QueuedTextureLoad() ) { }
    		I = Graphics.GetQueuedTextureID();
		}
		else
		{
			I = C_Graphics.LoadTextureFromBuffer( Pixel32, Pow2W, Pow2H, GLLinear, GLMipmap );
		}
		
		return I;
	}


	// --------------------------------------------------------------------------------
	// Loads a texture with the patch name specified. (Looks in T1 and T2 lists)
	// --------------------------------------------------------------------------------
	public int LoadTextureFromPatch( String PatchName, C_Graphics Graphics, boolean WrapVertically, boolean GLDirect, boolean GLLinear, boolean GLMipmap )
	{
		int			I, J, PC;
		S_DoomGfx[] Patches;
		S_DoomGfx	TGfx;
		
		// -- Loop through patch lists.
		for( I = 0; I < 2; I++ )
		{
			if( I > 0 )
				Patches = m_T2Patches;
			else
				Patches = m_T1Patches;
			if( null == Patches )
				continue;
			
			// -- Find the first patch with this name.
			PC = Patches.length;
			for( J = 0; J < PC; J++ )
			{
				TGfx = Patches[ J ];
				
				if( null != TGfx && TGfx.m_NameString.compareTo( PatchName ) == 0 )
					return LoadTextureFromDoomGfx( TGfx, Graphics, WrapVertically, GLDirect, GLLinear, GLMipmap );
			}
		}
		
		return m_Textures[ 0 ].m_TextureHandle;
	}
	
	
	// --------------------------------------------------------------------------------
	// Loads a doom picture at the specified offset.
	// --------------------------------------------------------------------------------
	private void ApplyPatch( S_DoomGfx Gfx, int X, int Y, int[] Pixel32, int Pow2W, int Pow2H )
	{
		int	J, R, C, RC, RT, RB, Rows, Idx32, ColorIdx, Pixel8i;
		S_DoomGfx.S_Column	Column;
		
		// -- A patch that no WAD holds was left empty and draws nothing.
		if( null == Gfx )
			return;
		
		// -- Draw in the patch.
		for( C = 0; C < Gfx.m_Width; C++ )
		{
			Column	= Gfx.m_Columns[ C ];
			
			// -- Loop through all posts in this column.
			RC = ( Column.m_Posts.length >> 1 );
			J = 0;
			for( R = 0; R < RC; R++ )
			{
				RT = Column.m_Posts[ J ];
				J++;
				RB = Column.m_Posts[ J ];
				J++;
				
				// -- Scan through rows to append to picture.
				for( Rows = RT; Rows < RB; Rows++ )
				{
					if( ( C + X ) < 0 || ( Rows + Y ) < 0 || ( C + X ) >= Pow2W || ( Rows + Y ) >= Pow2H )
						continue;
					
					Idx32	= ( ( Rows + Y ) * Pow2W ) + ( C + X );
					ColorIdx= ( ( Rows * Gfx.m_Width ) + C );
					Pixel8i	= Gfx.m_Pixels8Bit[ ColorIdx ];
					if( Pixel8i < 0 )
						Pixel8i += 256;
					Pixel32[ Idx32 ] = GetColorFromPlaypal( Pixel8i );
				}
			}
		}
	}

	
	// --------------------------------------------------------------------------------
	// A wall texture composed of patches.
	// --------------------------------------------------------------------------------
	public class S_Texture
	{
		public int m_Width;				// -- width of final texture.
		public int m_Height;			// -- height of texture.
		public String	m_TextureNameString;	// -- name of the texture.
		public byte[]	m_TextureName = new byte[ 8 ];			// -- name of the texture.
		public int	m_TextureHandle;			// -- OpenGL handle.
		public boolean	m_HasTransparentPixels;		// -- set if this texture has transparent pixels (and needs special render).
	}
	public S_Texture	m_Textures[];
	
	
	// --------------------------------------------------------------------------------
	// Loads all textures in the T1 and T2 lists.
	// --------------------------------------------------------------------------------
	public boolean LoadTextures( C_WadFile.S_Lump T1, C_WadFile.S_Lump T2, C_Graphics Graphics, String T1FileName, String T2FileName, boolean GLLinear, boolean GLMipmap )
	{
		// -- Handles to the T1 and T2 files.
    	File				WadFileHandle	= new File( T1FileName );
    	File				WadFileHandle2	= new File( T2FileName );
    	RandomAccessFile	WadFile 		= null;
    	RandomAccessFile	WadFile2 		= null;
    	
    	// -- Allocate buffers for reading in data.
    	byte[]	IntBuff		= new byte[	4 ];
    	byte[]	Int2Buff	= new byte[	2 ];
    	int[]	TexDefOffsets= null;
    	int	NumTexDefs, NumTextures1, NumTextures2, NumTextures, I, J, X, Y, PatchFileIndex, XPO, YPO, PatchCount;
    	int TexLumpIdx, PIdx;
    	int	MaxWidth, MaxHeight, MaxSize;
    	boolean LoadT2, IsSky;
    	int[] Pixels = null;
		
		try
		{
			WadFile = new RandomAccessFile( WadFileHandle, "r" );
			
			if( T1FileName.compareTo( T2FileName ) != 0 )
				WadFile2 = new RandomAccessFile( WadFileHandle2, "r" );
			else
				WadFile2 = WadFile;
			
			// -- Read in number of textures.
			WadFile.seek( T1.m_FileOffset );
			WadFile.read( IntBuff );
			NumTextures1 = C_Util.ByteToInt( IntBuff );
			LoadT2 = ( null != T2 );
			
			if( LoadT2 )
			{
				// -- Read in the number of textures listed for this lump.
				WadFile2.seek( T2.m_FileOffset );
				WadFile2.read( IntBuff );
				NumTextures2 = C_Util.ByteToInt( IntBuff );
			}
			else
			{
				NumTextures2 = 0;
			}
			
			// -- Allocate texture list.
	    	NumTextures = NumTextures1 + NumTextures2;
	    	m_Textures = new S_Texture[ NumTextures ];
			
	    	NumTextures = 0;
	    	for( TexLumpIdx = 0; TexLumpIdx < ( LoadT2 ? 2 : 1 ); TexLumpIdx++ )
	    	{
				// -- Read from the T2 file on the second pass, closing the T1 file unless it is the same.
				if( TexLumpIdx > 0 && WadFile != WadFile2 )
					WadFile.close();
				if( TexLumpIdx > 0 )
					WadFile = WadFile2;
	    		
				// -- First the T1 patches, then any T2 patches.
				if( TexLumpIdx > 0 )
					WadFile.seek( T2.m_FileOffset );
				else
					WadFile.seek( T1.m_FileOffset );
				WadFile.read( IntBuff );
				NumTexDefs = C_Util.ByteToInt( IntBuff );
				
				// -- Allocate lists.
				TexDefOffsets	= new int[ NumTexDefs ];			// -- byte offset to each texture.
				// -- Load offsets.
				for( I = 0; I < NumTexDefs; I++ )
				{
					WadFile.read( IntBuff );
					if( NumTextures > 0 )
						TexDefOffsets[ I ] = T2.m_FileOffset + C_Util.ByteToInt( IntBuff );
					else
						TexDefOffsets[ I ] = T1.m_FileOffset + C_Util.ByteToInt( IntBuff );
				}
				
				// -- Find largest texture so we can size the buffer.
				MaxSize = 0;
				for( I = 0; I < NumTexDefs; I++ )
				{
					WadFile.seek( TexDefOffsets[ I ] + 12 );
					WadFile.read( Int2Buff );
					MaxWidth = C_Util.ByteToShort( Int2Buff, true );
					WadFile.read( Int2Buff );
					MaxHeight = C_Util.ByteToShort( Int2Buff, true );
					if( ( MaxWidth * MaxHeight ) > MaxSize )
						MaxSize = ( MaxWidth * MaxHeight );
				}
				
				// -- Allocate pixel buffer.
				Pixels = new int[ MaxSize ];
	    		
				// -- Now read the texture definition and save the texture data.
				for( I = 0; I < NumTexDefs; I++ )
				{
					m_Textures[ NumTextures ] = new S_Texture();
					
					// -- Read texture name.
					WadFile.seek( TexDefOffsets[ I ] );
					WadFile.read( m_Textures[ NumTextures ].m_TextureName );
					m_Textures[ NumTextures ].m_TextureNameString = "";
					for( X = 0; X < 8; X++ )
					{
						if( m_Textures[ NumTextures ].m_TextureName[ X ] == 0 )
							break;
						
						m_Textures[ NumTextures ].m_TextureNameString += (char)m_Textures[ NumTextures ].m_TextureName[ X ];
					}
					// -- Special case.
					IsSky = ( m_Textures[ NumTextures ].m_TextureNameString.compareTo( "SKY1" ) == 0 );
					WadFile.skipBytes( 4 );
		    	
					// -- Read in texture width.
					WadFile.read( Int2Buff );
					m_Textures[ NumTextures ].m_Width = C_Util.ByteToShort( Int2Buff, true );
		    	
					// -- Read in texture height.
					WadFile.read( Int2Buff );
					m_Textures[ NumTextures ].m_Height = C_Util.ByteToShort( Int2Buff, true );
					WadFile.skipBytes( 4 );
					
					// -- Read in number of patches which compose this texture.
					WadFile.read( Int2Buff );
					PatchCount = C_Util.ByteToShort( Int2Buff, true );
					
					// -- Set pixels to zeros.
					MaxWidth	= m_Textures[ NumTextures ].m_Width;
					MaxHeight	= m_Textures[ NumTextures ].m_Height;
					MaxSize		= MaxWidth*MaxHeight;
					for( J = 0; J < MaxSize; J++ )
						Pixels[ J ] = 0;
					
					// -- Load in each patch.
					for( PIdx = 0; PIdx < PatchCount; PIdx++ )
					{
						// -- Read the X offset to apply patch.
						WadFile.read( Int2Buff );
						XPO = C_Util.ByteToShort( Int2Buff, true );
						
						// -- Read the Y offset to apply patch.
						WadFile.read( Int2Buff );
						YPO = C_Util.ByteToShort( Int2Buff, true );
						
						// -- Get patch index.
						WadFile.read( Int2Buff );
						PatchFileIndex	= C_Util.ByteToShort( Int2Buff, true );
						
						// -- Skip over rest of patch header.
						WadFile.skipBytes( 4 );

						// -- Sky correction.
						if( IsSky )
						{
							XPO = 0;
							YPO = 0;
						}
						
						// -- Put texture onto this texture.
						ApplyPatch( ( ( TexLumpIdx > 0 ) ? m_T2Patches[ PatchFileIndex ] : m_T1Patches[ PatchFileIndex ] ), XPO, YPO, Pixels, MaxWidth, MaxHeight );
					}
					
					FixTransparentPixels( Pixels, MaxWidth, MaxHeight );
					
					// -- Load texture.
					Graphics.QueueLoadTexture( Pixels, MaxWidth, MaxHeight, GLLinear, GLMipmap );
	    			while( Graphics.QueuedTextureLoad() ) { }
					m_Textures[ NumTextures ].m_TextureHandle = Graphics.GetQueuedTextureID();
					
					// -- See if it has any transparent pixels.
					m_Textures[ NumTextures ].m_HasTransparentPixels = false;
					for( Y = 0; Y < m_Textures[ NumTextures ].m_Height; Y++ )
					for( X = 0; X < m_Textures[ NumTextures ].m_Width; X++ )
					{
						if( Pixels[ ( Y*MaxWidth ) + X ] == 0 )
						{
							m_Textures[ NumTextures ].m_HasTransparentPixels = true;
							break;
						}
					}
					
					NumTextures++;
					
					// -- Call the garbage collector.
		            System.gc();
				}
	    	}		
		}
		catch( FileNotFoundException Ex )
		{
			Log.e( "WadViewer", "Error loading flats! File " + T1FileName + " not found!" );
			return false;
		}
		catch( IOException Ex )
		{
			Log.e( "WadViewer", "Error loading flats from file " + T1FileName + "!" );
			return false;
		}
		finally
		{
			// -- Close the files still open (closing one twice does nothing).
			try
			{
				if( null != WadFile )
					WadFile.close();
				if( null != WadFile2 )
					WadFile2.close();
			}
			catch( IOException Ex )
			{
			}
		}
    	
    	return true;
	}
	
			
	// --------------------------------------------------------------------------------
	// Placement of one sprite frame of a thing.
	// --------------------------------------------------------------------------------
	public class S_AngleInfo
	{
		public int		m_SpriteIndex;
		public int		m_TextureOffset;
		public float 	m_Left, m_Right;
		public float 	m_Top, m_Bottom;
		public boolean	m_Flip;
		public float	m_LiftTop, m_LiftBottom;
	}
    public class S_ThingInfo
    {
    	public S_ThingInfo()
    	{
    		m_Glow = false;
    		m_Hanging = false;
    		m_IsSpawnPoint = false;
		}
    	
    	public float	m_Radius;
    	public float	m_Height;
    	public S_AngleInfo[]	m_AngleInfos;
    	public boolean m_Glow;
    	public boolean m_Hanging;
    	public boolean m_IsSpawnPoint;
    }
    
	public class S_DoomGfx
	{
		public String m_NameString;
		public	int		m_Width;
		public	int		m_Height;
		public	int		m_OffsetX;
		public	int		m_OffsetY;
		public int		m_TextureHandle;
		
		private	class S_Column
		{
			public short[] m_Posts;			// -- each post start is [ 2*Idx ]
											// -- each post END is [ 2*Idx + 1 ]
		}

		private S_Column[] m_Columns;
		private byte[]	   m_Pixels8Bit;

		public boolean LoadFromFile( RandomAccessFile WadFile, int LumpOffset, int LumpSize, boolean CreateLumpBuff )
		{
			int Pos, X, PIdx, PostSize, PostEnd = 0, NumPosts, P;
			int[]	ColumnOffsets;
			int		PostStart, YTop, PostIdx;

			try
			{
				WadFile.seek( LumpOffset );
				
				// -- Allocate lump buffer.
				if( CreateLumpBuff )
	    			m_LumpBuffer = new byte[ LumpSize ];
				WadFile.read( m_LumpBuffer, 0, LumpSize );
				
				// -- Read in width and height.
		    	m_Width = C_Util.ByteToShortArray( m_LumpBuffer, 0, true );
		    	m_Height= C_Util.ByteToShortArray( m_LumpBuffer, 2, true );

		    	// -- Get drawing offset.
		    	m_OffsetX = C_Util.ByteToShortArray( m_LumpBuffer, 4, true );
		    	m_OffsetY = C_Util.ByteToShortArray( m_LumpBuffer, 6, true );
		    	
		        // ----------------------------------------
		        // Allocate space for picture columns.
				m_Columns = new S_Column[ m_Width ];
				m_Pixels8Bit = new byte[ ( m_Width * m_Height ) ];
				byte[] PostBuff = new byte[ m_Height + 2 ];
				
				// ----------------------------------------
				// Read in column offsets.
				Pos = 8;
		    	ColumnOffsets = new int[ m_Width ];
				for( X = 0; X < m_Width; X++ )
				{
					ColumnOffsets[ X ] = C_Util.ByteToIntArray( m_LumpBuffer, Pos );
					Pos += 4;
				}
				
				// ----------------------------------------
				// This is done twice. The first time just counts the rows and
				// the second time actually reads in the data.
				for( X = 0; X < m_Width; X++ )
				{
					// ----------------------------------------
					// Zero this out every time!
					YTop = 0;
			        
					// ----------------------------------------
					// Read in the counts of rows for this column.
					// First byte = row start. Second byte = row count.
					// Note 255 terminates the column read-in.
					Pos		= ColumnOffsets[ X ];
					NumPosts= 0;
					do 
					{
						YTop	 = ( m_LumpBuffer[ Pos ] < 0 ? ( m_LumpBuffer[ Pos ] + 256 ) : m_LumpBuffer[ Pos ] );
						Pos++;
						if( Pos < LumpSize )
						{
							PostSize = ( m_LumpBuffer[ Pos ] < 0 ? ( m_LumpBuffer[ Pos ] + 256 ) : m_LumpBuffer[ Pos ] );
							Pos++;
						}
						else
							PostSize = 0;
						Pos += PostSize;
						Pos += 2;
				        
						// ----------------------------------------
						// Detect 255 (0xFF) terminated columns.
						if( YTop == 255 )
							break;
						
						NumPosts++;
						PostEnd = YTop + PostSize;
					}
					while( PostEnd < m_Height );
					
					// ----------------------------------------
					// Make space for this, which allows for faster rendering later on.
					m_Columns[ X ] = new S_Column();
					m_Columns[ X ].m_Posts = new short[ ( NumPosts * 2 ) ];
				}
				
			    // ----------------------------------------
				// Read in each column's data.
				for( X = 0; X < m_Width; X++ )
				{
					// ----------------------------------------
					// (Re)start at the column start.
					Pos		= ColumnOffsets[ X ];
					PostIdx = 0;
					do 
					{
						PostStart = ( m_LumpBuffer[ Pos ] < 0 ) ? ( m_LumpBuffer[ Pos ] + 256 ) : m_LumpBuffer[ Pos ];
						Pos++;
						if( PostStart != 255 )
						{
							// ----------------------------------------
							// Read post start and end.
							PostSize = ( m_LumpBuffer[ Pos ] < 0 ) ? ( m_LumpBuffer[ Pos ] + 256 ) : m_LumpBuffer[ Pos ];
							Pos++;
							PostEnd	 = PostStart + PostSize;
							
							// ----------------------------------------
							// Start of column post, end of column post.
							m_Columns[ X ].m_Posts[ PostIdx++ ] = (short)PostStart;
							m_Columns[ X ].m_Posts[ PostIdx++ ] = (short)PostEnd;
							
							// ----------------------------------------
							// Pad byte?
							Pos++;
							
							// ----------------------------------------
							// Copy each pixel of the post.
							PIdx = ( ( PostStart * m_Width ) + X );
							for( P = 0; P < PostSize; P++ )
							{
								m_Pixels8Bit[ PIdx ] = m_LumpBuffer[ Pos ];
								PIdx += m_Width;
								Pos++;
							}
							
							// ----------------------------------------
							// Skip past garbage byte.
							Pos++;
						}
					}
					while( PostStart != 255 && PostEnd < m_Height );
				}
			}
			catch( FileNotFoundException Ex )
			{
				Log.e( "WadViewer", "Error loading Doom Gfx! File not found!" );
				return false;
			}
			catch( IOException Ex )
			{
				Log.e( "WadViewer", "Error loading Doom Gfx! (" + Ex.getMessage() + ")" );
				return false;
			}
			
			return true;
		}		
	}
	private byte[]		m_LumpBuffer;			// -- Reused when needed by allocating when opening WAD.
	
	
	// --------------------------------------------------------------------------------
	// Loads the sprites from the WAD files.
	// --------------------------------------------------------------------------------
	private boolean LoadSprites( C_WadFile[] WadFiles, C_Graphics Graphics, Resources RH, int SpriteInfoRawID, boolean GLLinear, boolean GLMipmap )
	{
		int	WI, WC, LI, ID, MaxID, I, LumpCount, NIdx, AIdx, TC, Found, Offset, J, NumSprites, Y, X;
		int PitchW, PitchH, Idx32, NumPosts, PostStart, PostEnd, PIdx;
		C_WadFile		WadFile;
		C_WadFile.S_Lump[] Lumps;
		C_WadFile.S_Lump	Lump;
		RandomAccessFile	WadFileRA;
		File	WadFileHandle;
		String	FileName;
		InputStream	InS;
		int[]	Pixel32;
		Element			SpriteElm;
		Element			ThingElm;
		
		// -- Load the names of all lumps containing sprites.
		try
		{
			InS = RH.openRawResource( SpriteInfoRawID );
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(InS);
			InS.close();
			doc.getDocumentElement().normalize();
			NodeList ThingNodes = doc.getElementsByTagName( "thing" );
			LumpCount = 0;
			for( LI = 0; LI < ThingNodes.getLength(); LI++ )
			{
				ThingElm = (Element)ThingNodes.item( LI );
				LumpCount += ThingElm.getElementsByTagName( "sprite" ).getLength();
			}
			String[]	SpriteLumpNames = new String[ LumpCount ];
			Element		ThingRoot = null;
			NodeList	NL = null;
			NodeList	NL2 = null;
			MaxID		= 0;
			NIdx		= 0;
			for( LI = 0; LI < ThingNodes.getLength(); LI++ )
			{
				ThingRoot = (Element)ThingNodes.item( LI );
				
				// -- Get ID.
				ID = Integer.parseInt( ThingRoot.getAttribute( "id" ) );
				if( ID > MaxID )
					MaxID = ID;
				
				NL = ThingRoot.getElementsByTagName( "sprite" );
				for( AIdx = 0; AIdx < NL.getLength(); AIdx++ )
				{
					SpriteElm = (Element)NL.item( AIdx );
					
					// -- Get image lump name.
					SpriteLumpNames[ NIdx ] = SpriteElm.getAttribute( "lumpname" );
					
					NIdx++;
				}
			}
			// -- Get rid of duplicate lump names.
			I = 0;
			while( I < LumpCount )
			{			
				// -- See if there's a duplicate.
				J = I + 1;
				while( J < LumpCount )
				{
					if( SpriteLumpNames[ I ].compareTo( SpriteLumpNames[ J ] ) == 0 )
					{
						// -- Yes, duplicate. Replace it with the last name and shrink the list.
						SpriteLumpNames[ J ] = SpriteLumpNames[ LumpCount - 1 ];
						LumpCount--;
						J--;
					}
					
					J++;
				}
				
				I++;
			}
			
			// -- Get lumps from the WAD files.
			Lumps = new C_WadFile.S_Lump[ LumpCount ];
			WC = WadFiles.length;
			// -- First fill so we know if we already got it.
			for( I = 0; I < LumpCount; I++ )
				Lumps[ I ] = null;
			// -- Go through all wads.
			for( WI = WC - 1; WI >= 0; WI-- )
			{
				WadFile = WadFiles[ WI ];
				
				if( null == WadFile )
					continue;
				
				// -- Find all lumps on the list.
				for( I = 0; I < LumpCount; I++ )
				{
					// -- Already got one?
					if( null != Lumps[ I ] )
						continue;
					
					// -- Find next lump with this name.
					LI = WadFile.GetFirstLumpIndex( SpriteLumpNames[ I ] );
					if( LI < 0 )
						continue;
					
					// -- Got it!
					Lumps[ I ] = WadFile.GetLump( LI );
					Lumps[ I ].m_SourceWadIndex = WI;
				}
			}

			// -- Load sprites in matching WAD groups of lumps.
			m_Sprites = new S_DoomGfx[ LumpCount ];
			for( WI = 0; WI < WC; WI++ )
			{
				WadFile = WadFiles[ WI ];
				
				if( null == WadFile )
					continue;
				
	            if( WadFile.GetFileName().isEmpty() )
	            	continue;

				// -- Get an open handle to the file.
	    		FileName = WadFile.GetFileName();
				WadFileHandle = new File( FileName );
				
				try
				{
 					// -- Open the file.
					WadFileRA = new RandomAccessFile( WadFileHandle, "r" );
					
					// -- Each sprite lump.
					for( I = 0; I < LumpCount; I++ )
					{
						Lump = Lumps[ I ];
						if( null == Lump )
							continue;
						
						// -- Make sure the lump came from this wad.
						if( Lump.m_SourceWadIndex != WI )
							continue;
					
						// -- Load the lump from file.
						m_Sprites[ I ] = new S_DoomGfx();
						m_Sprites[ I ].m_NameString = Lump.m_NameString;
						// -- The shared buffer is sized for the wall patches; a larger sprite gets its own.
						m_Sprites[ I ].LoadFromFile( WadFileRA, Lump.m_FileOffset, Lump.m_Size, ( null == m_LumpBuffer || Lump.m_Size > m_LumpBuffer.length ) );

						// -- Get the next width/height by power of 2.
						PitchW = 1;
						while( PitchW < m_Sprites[ I ].m_Width )
							PitchW *= 2;
						PitchH = 1;
						while( PitchH < m_Sprites[ I ].m_Height )
							PitchH *= 2;
						
						// -- Allocate 32 bit pixel buffer, cleared to transparent.
						Pixel32 = new int[ PitchW * PitchH ];
						for( Idx32 = 0; Idx32 < ( PitchW * PitchH ); Idx32++ )
							Pixel32[ Idx32 ] = 0;
						
						// -- Go through each column.
						for( X = 0; X < m_Sprites[ I ].m_Width; X++ )
						{
							// -- Go through each post.
							NumPosts = m_Sprites[ I ].m_Columns[ X ].m_Posts.length >> 1;
							J = 0;
							for( Y = 0; Y < NumPosts; Y++ )
							{
								PostStart = m_Sprites[ I ].m_Columns[ X ].m_Posts[ J ];
								J++;
								PostEnd	 = m_Sprites[ I ].m_Columns[ X ].m_Posts[ J ];
								J++;
								// -- Go through each row and create pixel in same row in next buffer.
								for( PIdx = PostStart; PIdx < PostEnd; PIdx++ )
								{
									Pixel32[ ( PIdx * PitchW ) + X ] = m_Sprites[ I ].m_Pixels8Bit[ ( PIdx * m_Sprites[ I ].m_Width ) + X ] < 0 ? ( m_Sprites[ I ].m_Pixels8Bit[ ( PIdx * m_Sprites[ I ].m_Width ) + X ] + 256 ) : m_Sprites[ I ].m_Pixels8Bit[ ( PIdx * m_Sprites[ I ].m_Width ) + X ];
									Pixel32[ ( PIdx * PitchW ) + X ] = GetColorFromPlaypal( Pixel32[ ( PIdx * PitchW ) + X ] );
								}
							}
						}
						
						// -- Fix transparent pixels.
						FixTransparentPixels( Pixel32, PitchW, PitchH );

						// -- Load texture.
						Graphics.QueueLoadTexture( Pixel32, PitchW, PitchH, GLLinear, GLMipmap );
						while( Graphics.QueuedTextureLoad() ) { }
						m_Sprites[ I ].m_TextureHandle = Graphics.GetQueuedTextureID();
					}
					
					// -- Close the file.
					WadFileRA.close();
				}
		    	catch( FileNotFoundException Ex )
		    	{
		    		Log.e( "WadViewer", "Error loading sprites! File " + FileName + " not found!" );
		    		return false;
		    	}
		    	catch( IOException Ex )
		    	{
		    		Log.e( "WadViewer", "Error loading sprites from file " + FileName + "! (" + Ex.getMessage() + ")" );
		    		return false;
		    	}
			}

			// -- Load thing info.
			m_ThingInfos = new S_ThingInfo[ MaxID + 1 ];
			S_ThingInfo	ThingInfo;
			for( LI = 0; LI < ThingNodes.getLength(); LI++ )
			{
				ThingElm = (Element)ThingNodes.item( LI );
				ThingInfo				= new S_ThingInfo();
				ThingInfo.m_Radius		= Float.parseFloat( ThingElm.getAttribute( "radius" ) );
				ThingInfo.m_Height		= Float.parseFloat( ThingElm.getAttribute( "height" ) );
				if( ThingElm.hasAttribute( "glow" ) )
					ThingInfo.m_Glow = true;
				if( ThingElm.hasAttribute( "hanging" ) )
					ThingInfo.m_Hanging = true;
				if( ThingElm.hasAttribute( "spawnpoint" ) )
					ThingInfo.m_IsSpawnPoint = true;
				
				NL2 = ThingElm.getElementsByTagName( "sprite" );
				TC	= NL2.getLength();
				ThingInfo.m_AngleInfos = new S_AngleInfo[ TC ];
				for( AIdx = 0; AIdx < TC; AIdx++ )
				{
					ThingInfo.m_AngleInfos[ AIdx ]	= new S_AngleInfo();

					SpriteElm			= (Element)NL2.item( AIdx );

					// -- Find matching sprite lump name.
					String LumpName = SpriteElm.getAttribute( "lumpname" );
					NumSprites	= m_Sprites.length;
					Found = 0;
					Offset= 0;
					for( J = 0; J < NumSprites; J++ )
					{
						if( null == m_Sprites[ J ] )
							continue;
						
						if( null == m_Sprites[ J ].m_NameString )
						{
							Offset ++;
							continue;
						}
						
						if( m_Sprites[ J ].m_NameString.compareTo( LumpName ) == 0 )
						{
							Found = J;
							break;
						}
						else
						{
							Offset++;
						}
					}
					ThingInfo.m_AngleInfos[ AIdx ].m_SpriteIndex = Found;
					ThingInfo.m_AngleInfos[ AIdx ].m_TextureOffset = Offset;
					I = ThingInfo.m_AngleInfos[ AIdx ].m_SpriteIndex;
					ThingInfo.m_AngleInfos[ AIdx ].m_Left	= -C_Util.SCALE * m_Sprites[ I ].m_OffsetX;
					ThingInfo.m_AngleInfos[ AIdx ].m_Top	= C_Util.VERTICAL_SCALE * m_Sprites[ I ].m_OffsetY;
					ThingInfo.m_AngleInfos[ AIdx ].m_Right	= ThingInfo.m_AngleInfos[ AIdx ].m_Left + ( C_Util.SCALE * m_Sprites[ I ].m_Width );
					ThingInfo.m_AngleInfos[ AIdx ].m_Bottom	= ThingInfo.m_AngleInfos[ AIdx ].m_Top  - ( C_Util.VERTICAL_SCALE * m_Sprites[ I ].m_Height );
					if( ThingInfo.m_AngleInfos[ AIdx ].m_Bottom >= 0.0f )
					{
						ThingInfo.m_AngleInfos[ AIdx ].m_LiftBottom = ThingInfo.m_AngleInfos[ AIdx ].m_Bottom;
						ThingInfo.m_AngleInfos[ AIdx ].m_LiftTop	= ThingInfo.m_AngleInfos[ AIdx ].m_Top;
					}
					else
					{
						ThingInfo.m_AngleInfos[ AIdx ].m_LiftBottom = 0.0f;
						ThingInfo.m_AngleInfos[ AIdx ].m_LiftTop	= ( C_Util.VERTICAL_SCALE * m_Sprites[ I ].m_Height );
					}
					ThingInfo.m_AngleInfos[ AIdx ].m_Flip	= SpriteElm.hasAttribute( "flip" );
				}
				
				ID = Integer.parseInt( ThingElm.getAttribute( "id" ) );
				m_ThingInfos[ ID ] = ThingInfo;
			}
		}
		catch( Exception Ex )
		{
			Ex.printStackTrace();
			return false;
		}
		
		return true;
	}
	

	// --------------------------------------------------------------------------------
	// Fixes pixels on texture-master to allow for linear filtering that smoothly
	// fades out the edges of transparent pixels.
	// --------------------------------------------------------------------------------
	private void FixTransparentPixels( int[] Pixel32, int PitchW, int PitchH )
	{
		int	Idx32, X, Y, I, AlphaMask, XIdx, R, G, B, RT, GT, BT, NumT;
		
		// -- Fix any transparent pixes.
		Y = 0;
		while( Y < PitchH )
		{
			X = 0;
			while( X < PitchW )
			{
				Idx32 = ( Y * PitchW ) + X;
				
				// -- See if we need to correct transparent pixels: alpha below 0x80, so the top bit
				// -- is clear and the masked value is not negative.
				AlphaMask = 0xFF000000;
				I = ( Pixel32[ Idx32 ] & AlphaMask );
				if( I >= 0 )
				{
					// -- Pixel was already transparent or not present.
					Pixel32[ Idx32 ] = 0x80000000;
					
					// -- Find the average of surrounding pixels.
					NumT = 0;
					R = 0;
					G = 0;
					B = 0;
					RT = 0;
					GT = 0;
					BT = 0;
					
					// -- West
					if( X > 0 )
					{
						XIdx = Idx32 - 1;
						if( ( Pixel32[ XIdx ] & AlphaMask ) < 0 )
						{
							NumT = 1;
							R = ( ( Pixel32[ XIdx ] & 0x00FF0000 ) >> 16 );
							G = ( ( Pixel32[ XIdx ] & 0x0000FF00 ) >> 8 );
							B = ( Pixel32[ XIdx ] & 0x000000FF );
						}
					}
					// -- East
					if( X < ( PitchW - 1 ) )
					{
						XIdx = Idx32 + 1;
						if( ( Pixel32[ XIdx ] & AlphaMask ) < 0 )
						{
							NumT++;
							RT = ( ( Pixel32[ XIdx ] & 0x00FF0000 ) >> 16 );
							GT = ( ( Pixel32[ XIdx ] & 0x0000FF00 ) >> 8 );
							BT = ( Pixel32[ XIdx ] & 0x000000FF );
							R += RT;
							G += GT;
							B += BT;
						}
					}
					// -- North
					if( Y > 0 )
					{
						XIdx = Idx32 - PitchW;
						if( ( Pixel32[ XIdx ] & AlphaMask ) < 0 )
						{
							NumT++;
							RT = ( ( Pixel32[ XIdx ] & 0x00FF0000 ) >> 16 );
							GT = ( ( Pixel32[ XIdx ] & 0x0000FF00 ) >> 8 );
							BT = ( Pixel32[ XIdx ] & 0x000000FF );
							R += RT;
							G += GT;
							B += BT;
						}
					}
					// -- South
					if( Y < ( PitchH - 1 ) )
					{
						XIdx = Idx32 + PitchW;
						if( ( Pixel32[ XIdx ] & AlphaMask ) < 0 )
						{
							NumT++;
							RT = ( ( Pixel32[ XIdx ] & 0x00FF0000 ) >> 16 );
							GT = ( ( Pixel32[ XIdx ] & 0x0000FF00 ) >> 8 );
							BT = ( Pixel32[ XIdx ] & 0x000000FF );
							R += RT;
							G += GT;
							B += BT;
						}
					}
					
					// -- Fix color.
					if( NumT > 0 )
					{
						R /= NumT;
						G /= NumT;
						B /= NumT;
						Pixel32[ Idx32 ] = ( R << 16 ) | 0x80000000 | ( G << 8 ) | B;
					}
				}
				
				X++;
			}
			
			Y++;
		}
	}
	
	
	// --------------------------------------------------------------------------------
	// Updates the filtering settings of all textures.
	// --------------------------------------------------------------------------------
	public void UpdateTextureSettings( boolean Filtering, boolean Mipmapping )
	{
		if( null == m_AllTextures )
			return;
		
		// -- Loop through all textures and update settings.
		for( int Texture : m_AllTextures )
		{		
			GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, Texture );
			
			if( Filtering )
			{
				if( Mipmapping )
				{
					GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR );
					GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
				}
				else
				{
					GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
					GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
				}
			}
			else
			{
				if( Mipmapping )
				{
					GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST_MIPMAP_NEAREST );
					GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST );
				}
				else
				{
					GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST );
					GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST );
				}
			}
			
			GLES20.glGenerateMipmap( GLES20.GL_TEXTURE_2D );
		}
	}
	
	
	// --------------------------------------------------------------------------------
	// Creates list of each level texture for later deletion.
	// --------------------------------------------------------------------------------
	public void AllocateGlobalTextureTable( int NumSprites )
	{
		int	FlatCount	= m_FlatTexHandles.length;
		int WallCount	= m_Textures.length;
		int SprCount	= m_Sprites.length;
		
		// -- Get the amount of textures to use.
		m_AllTextures = new int[ FlatCount + WallCount + SprCount ];
		
		// -- Make list of textures to use.
		int	I, Idx;
		Idx = 0;
		for( I = 0; I < FlatCount; I++ )
		{
			m_AllTextures[ Idx ] = m_FlatTexHandles[ I ];
			Idx++;
		}
		for( I = 0; I < WallCount; I++ )
		{
			m_AllTextures[ Idx ] = m_Textures[ I ].m_TextureHandle;
			Idx++;
		}
		for( I = 0; I < SprCount; I++ )
		{
			if( m_Sprites[ I ] != null )
			{
				m_AllTextures[ Idx ] = m_Sprites[ I ].m_TextureHandle;
				Idx++;
			}
		}
	}
	
	
	// --------------------------------------------------------------------------------
	// Unloads all textures.
	// --------------------------------------------------------------------------------
	public void UnloadTextures()
	{
		// -- Delete all textures.
		if( null != m_AllTextures )
			GLES20.glDeleteTextures( m_AllTextures.length, m_AllTextures, 0 );
		
		// -- Release all textures.
		m_T1Patches = null;
		m_T2Patches = null;
		m_Textures = null;
		m_Sprites = null;
		m_AllTextures = null;
		m_FlatTexHandles = null;
    	
		// -- Call the garbage collector.
    	System.gc();
	}
	
	public S_Texture GetTextureNamed( String TextureName )
	{
		int I, TC = m_Textures.length;
		
		for( I = 0; I < TC; I++ )
		{
			if( m_Textures[ I ].m_TextureNameString.compareTo( TextureName ) == 0 )
				return m_Textures[ I ];
		}
		
		return null;
	}

}
