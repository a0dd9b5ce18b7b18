/*
 * Shared layout constants, world and movement tuning values, line flag masks and special type
 * numbers for the viewer, plus helpers that decode little-endian integers and read text resources.
 * Buffer classes size and step through their arrays using the per-triangle and per-line counts.
 * Those counts are written as literals, so each one must stay equal to its product (floats per
 * element times vertices per primitive) or the copy loops in C_RenderBufferManager will go out of
 * step. The byte helpers read 2 or 4 bytes starting at index 0 or at a given offset.
 */
package wad.com.wadviewer;

import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

///////////////////////////////////////////////////////////////////////////////
//
// General utilities, mostly related to reading various bits from a byte array.
//
///////////////////////////////////////////////////////////////////////////////
public final class C_Util
{
    public static final int   BYTES_PER_FLOAT		= 4;        

    /**
     * 9 = 3 floats * 3 vertices, 6 = 2 texture coordinates * 3, and 12 = 4 colour floats * 3.
     */
    public static final int   FLOATS_PER_TRI        = 9;
    public static final int   TEX_COORDS_PER_TRI    = 6;
    public static final int   COLORS_PER_TRI        = 12;
    public static final int   FLOATS_PER_COLOR      = 4;
    public static final int   FLOATS_PER_VERTEX     = 3;    
    public static final int   VERTICES_PER_TRI      = 3;
    /**
     * 6 = 3 * 2 vertices and 8 = 4 * 2; C_LineBuffer works out the same two values from its own
     * constants.
     */
    public static final int   FLOATS_PER_LINE       = 6;        
    public static final int   COLORS_PER_LINE       = 8;        
	public static final int   VERTICES_PER_LINE		= 2;        

    public static final int   FLOATS_PER_NORMAL     = 3;
    public static final int   FLOATS_PER_TANGENT    = 3;
    /**
     * These two are derived rather than literal, so they follow any change to their factors: 3 * 3
     * = 9 each.
     */
    public static final int   NORMALS_PER_TRI       = FLOATS_PER_NORMAL * VERTICES_PER_TRI;
    public static final int   TANGENTS_PER_TRI      = FLOATS_PER_TANGENT * VERTICES_PER_TRI;
    public static final int   FLOATS_PER_TEX_COORD  = 2;
    /**
     * 4 = 2 texture coordinates * 2 line vertices.
     */
    public static final int   TEX_COORDS_PER_LINE   = 4;
    public static final int   FLOATS_PER_TEX_INDEX  = 1;
    public static final int   TEX_INDICES_PER_TRI   = FLOATS_PER_TEX_INDEX * VERTICES_PER_TRI;
    public static final int   TEX_INDICES_PER_LINE  = FLOATS_PER_TEX_INDEX * VERTICES_PER_LINE;
    
    /**
     * 9 floats * 4 bytes = 36 bytes of position data per triangle.
     */
    public static final int   BYTES_PER_TRI         = FLOATS_PER_TRI       * BYTES_PER_FLOAT;
    
    public static final float SCALE             = 0.03f;
    /**
     * Evaluates to 0.036, 1.2 times the horizontal scale.
     */
    public static final float VERTICAL_SCALE    = SCALE * 1.2f;
    public static final int   PLAYER_HEIGHT     = 56;
    public static final int   PLAYER_RADIUS     = 16;
    
    public static final float GOOGLE_MAGIC_FACTOR = 0.0f;
    
    public static final float MAGIC_FACTOR = 0.1f;
    
    public static final float FIREFLY_DISTANCE  = 1.0f;
    public static final float CLIP_DISTANCE		= 1e-3f;
    
    public static final float    BUTTON_OUTLINE_SIZE                = 0.15f;
    
    public static final float    BOUNDING_BOX_EXPAND_SCALE          = 1.1f;
    public static final float    VIS_BLOCKER_LOOK_SCALE             = 1.1f;
    
    public static final float CLICK_HOLD_TIME = 0.6f;
    
    public static final float MAX_TIME_STEP = 0.5f;
    
    public static final int   MAX_FONT_CHARACTERS = 1024;
    
    public static final int   AUTOMAP_TEX_SIZE_LOW 		= 256;
    public static final int   AUTOMAP_TEX_SIZE_MED 		= 512;
    public static final int   AUTOMAP_TEX_SIZE_HIGH 	= 1024;
    
    public static final int     BLOCKMAP_GRID_SIZE      = 128;
    /**
     * C_RenderBufferManager.Allocate cuts any larger per-page request down to this value and logs
     * an error.
     */
    public static final int     MAX_TRIS_IN_RENDER_BUFFER = 32768;
    
    /**
     * A squared distance, so it can be compared with LengthSq without a square root; it matches a
     * distance of 0.2.
     */
    public static final float   SPRITE_TOO_CLOSE_DISTANCE_SQ = 0.04f;

    /**
     * Single-bit masks meant to be tested with &, so several can be set in one flag value.
     */
    public final static int F_IMPASSABLE	= 0x01;
    
    public final static int F_UPPER_UNPEGGED	= 0x08;
    public final static int F_LOWER_UNPEGGED	= 0x10;
    
    public final static int TYPE_DOOR                   = 1;
    public final static int TYPE_DOOR_RED               = 28;
    public final static int TYPE_DOOR_BLUE              = 26;
    public final static int TYPE_DOOR_YELLOW            = 27;
    public final static int TYPE_SWITCH_DOOR_RED_STAY_FAST  = 134;
    public final static int TYPE_SWITCH_DOOR_BLUE_STAY_FAST = 99;
    public final static int TYPE_SWITCH_DOOR_YELLOW_STAY_FAST = 136;
    public final static int TYPE_DOOR_STAY              = 31;
    public final static int TYPE_DOOR_RED_STAY          = 33;
    public final static int TYPE_DOOR_BLUE_STAY         = 32;
    public final static int TYPE_SWITCH_DOOR_STAY       = 61;
    public final static int TYPE_DOOR_YELLOW_STAY       = 34;
    public final static int TYPE_WALK_DOOR              = 90;
    public final static int TYPE_WALK_DOOR_STAY         = 2;
    public final static int TYPE_WALK_DOOR_STAY_FAST    = 109;
    public final static int TYPE_S1_DOOR_STAY 	    	= 103;
    public final static int TYPE_DOOR_FAST   			= 117;
    public final static int TYPE_SWITCH_DOOR_FAST     	= 114;

    public final static int DOOR_LIP		= 4;
    public final static float DOOR_SPEED	= 2.4f;
    public final static float DOOR_TIME		= 8.0f;
    
    public final static float LIFT_SPEED	= 2.4f;
    public final static float LIFT_TIME		= 6.0f;
    
    public final static int TYPE_TELEPORT_W1   = 39;
    public final static int TYPE_TELEPORT_WR   = 97;
    public final static int TYPE_TELEPORT_EXIT = 14;
    
    public final static int   SPRITE_ANGLES_PER_THING    = 8;
    
    public final static int   SPECIAL_DOOR      = 0;
    public final static int   SPECIAL_LIFT      = 1;
    
    ///////////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////////
    public static int ByteToShort( byte[] data, boolean sign )
    {
        int temp = 0;
        
        for( int i = 0; i < 2; i++ )
        {
            int j = data[i];
              
            // Java bytes are signed, so 0xFF arrives as -1; adding 256 turns it back into 255
            // before the shift and OR.
            if( j < 0 )
                j += 256;
            
            temp |= j << (i * 8);
        }
        
        if( sign )
        {
            // If bit 15 is set, subtracting 0x10000 gives the two's-complement value: 0x8000
            // becomes -32768.
            if( ( 0x8000 & temp ) != 0 )
                temp = temp - 0x10000;
        }
        
        return temp;
    }

    
    
    ///////////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////////
    public static int ByteToInt( byte[] data )
    {
        int temp = 0;
        
        for( int i = 0; i < 4; i++ )
        {
            int j = data[i];
              
            if( j < 0 )
                j += 256;
            
            temp |= j << (i * 8);
        }
        
        return temp;
    }
    
    
    
    ///////////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////////
    public static int ByteToShortArray( byte[] data, int offset, boolean sign )
    {
        int temp = 0;
        
        for( int i = 0; i < 2; i++ )
        {
            int j = data[i + offset];
              
            if( j < 0 )
                j += 256;
            
            temp |= j << (i * 8);
        }
        
        if( sign )
        {
            if( ( 0x8000 & temp ) != 0 )
                temp = temp - 0x10000;
        }
        
        return temp;
    }
    
    
    
    ///////////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////////
    public static int ByteToIntArray( byte[] data, int offset )
    {
        int temp = 0;
        
        for( int i = 0; i < 4; i++ )
        {
            int j = data[i + offset];
              
            if( j < 0 )
                j += 256;
            
            temp |= j << (i * 8);
        }
        
        return temp;
    }
    
    
    
    ///////////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////////
    public static String ReadRawTextFile( Resources res, int id )
    {
        // Uses the platform default charset. Every line, including the last, gets a "\n" added,
        // and CRLF line endings come out as a plain "\n".
        InputStream stream = res.openRawResource( id );
        
        try
        {
            BufferedReader reader = new BufferedReader( new InputStreamReader( stream ) );
            StringBuilder buffer = new StringBuilder();
            String line;

            while( ( line = reader.readLine() ) != null ) 
            {
                buffer.append( line ).append( "\n" );
            }

            reader.close();
            
            return buffer.toString();
        }
        catch( IOException e ) 
        {
            e.printStackTrace();
        }

        // Returned only after an IOException, so callers must handle null.
        return null;
    }
}
