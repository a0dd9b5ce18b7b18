/*
 * Redistributes the triangles of source C_RenderBuffers into pages, where each page is its own
 * C_RenderBuffer that uses at most m_PageSize distinct textures. As a result, each page can bind
 * its textures to units 0..pageSize-1 and store a per-vertex unit number. Add records each
 * distinct global texture index in first-seen order in m_TextureTable and derives from it the
 * reverse map m_GlobalToLocal. A texture's table position divided by the page size picks its page,
 * and the remainder picks its unit. The expected order is Allocate once, then Reset, one or more
 * Add calls, Put, and then Render for each frame.
 */
package wad.com.wadviewer;

import android.opengl.GLES20;
import android.util.Log;

///////////////////////////////////////////////////////////////////////////////
//
///////////////////////////////////////////////////////////////////////////////
public class C_RenderBufferManager
{
    private C_RenderBuffer[]    m_RenderBuffers;
    private int[]               m_TextureTable;     // maps local index to global index
    private float[]             m_GlobalToLocal;    // maps global index to local index
    /**
     * Number of distinct textures gathered since the last Reset; it is also the next free slot in
     * m_TextureTable.
     */
    public int                  m_NumTableTextures  = 0;
    public int                  m_DebugHighlight    = 0;

    /**
     * Maximum number of textures per page, which is also the number of texture units a page binds.
     */
    private int m_PageSize;
    
    ///////////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////////
    public C_RenderBufferManager()
    {
    }
    
    
    
    ///////////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////////
    public int GetPageSize()
    {
    	return m_PageSize;
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////////
    public void Allocate( int textures, int texturesGlobal, int pageSize, int maxTriangles )
    {
        // Each page is allocated with this triangle capacity, so the cap applies per page, not to
        // the total.
        if( maxTriangles > C_Util.MAX_TRIS_IN_RENDER_BUFFER )
        {
            Log.e( "WadViewer", "ERROR: Render buffer with " + maxTriangles + " triangles exceeds the maximum size and will be truncated to " + C_Util.MAX_TRIS_IN_RENDER_BUFFER + "!" );
            maxTriangles =  C_Util.MAX_TRIS_IN_RENDER_BUFFER;
        }
    	
        m_TextureTable		= new int[textures];
        // Indexed by global texture number, so texturesGlobal must be greater than every global
        // index that Add will see.
        m_GlobalToLocal		= new float[texturesGlobal];
        
        m_PageSize = pageSize;
        
        // How many pages do we need to allocate?
        int numPages = ( textures + pageSize-1 ) / pageSize;
        
        // numPages is the ceiling of textures / pageSize: 70 textures with a page size of 16 give
        // (70 + 15) / 16 = 5 pages.
        C_RenderBuffer[] temp = new C_RenderBuffer[ numPages ];
        
        int pageCt = 0;
        
        for( int i = 0; i < numPages; i++ )
        {
            // If memory runs out, the pages already allocated are kept and the loop stops, so
            // there may be fewer pages than requested.
            try
            {
                temp[i] = new C_RenderBuffer();
                temp[i].Allocate( maxTriangles, true );
                pageCt++;
            }
            catch( OutOfMemoryError e )
            {
                Log.e( "WadViewer", "ERROR: Not enough memory to allocate render buffers! Only using " + pageCt + " out of " + numPages + "!" );
                break;
            }
        }   
        
        // Trimmed to the pages that were actually allocated; Add, Put and Render all loop over
        // this length.
        m_RenderBuffers = new C_RenderBuffer[pageCt];
        
        for( int i = 0; i < pageCt; i++ )
            m_RenderBuffers[i] = temp[i];
    }
    
    
    
    ///////////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////////
    public void Reset()
    {
        // Entries in m_GlobalToLocal are not cleared, but Add rewrites the entry for every table
        // texture before reading it.
        m_NumTableTextures = 0;
        
        for( int i = 0; i < m_RenderBuffers.length; i++ )
            m_RenderBuffers[i].Reset();
    }

    
    
    ///////////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////////
    public void Add( C_RenderBuffer buffer )
    {
        // Look up texture information
        int numTextures = buffer.m_OriginalTextureIndexTable.length;
        
        if( numTextures > m_TextureTable.length )
            Log.e( "WadViewer", "ERROR: Render buffer texture overload!" );
            
        for( int i = 0; i < numTextures; i++ )
        {
            int t = buffer.m_OriginalTextureIndexTable[i];
            
            boolean found = false;
            
            // Linear search, so a texture already in the table, whether from this buffer or an
            // earlier Add, keeps its first slot.
            for( int j = 0; j < m_NumTableTextures; j++ )
            {
                if( m_TextureTable[j] == t )
                {
                    found = true;
                    break;
                }
            }
            
            if( !found )
            {
                m_TextureTable[ m_NumTableTextures++ ] = t;
            }
        }

        // Setup global to local index table
        for( int i = 0; i < m_NumTableTextures; i++ )
        {
            // Rebuilt for the whole table each time, so positions from earlier Adds stay the same:
            // a table of [40, 7, 12] sets entries 40 to 0, 7 to 1 and 12 to 2.
            m_GlobalToLocal[ m_TextureTable[i] ] = i;
        }
        
        // Consolidate loop - loop through triangles
        int tri_src     = 0;
        int coord_src   = 0;
        int texcoord_src = 0;
        int color_src   = 0;
        
        int numTris = buffer.GetNumTris();
        
        for( int t = 0; t < numTris; t++ )
        {
            // Reads only the first of the triangle's three per-vertex indices, so that vertex's
            // texture decides the page for the whole triangle.
            int textureIndex    = buffer.m_OriginalTextureIndices[tri_src];
            int tableIndex      = (int)m_GlobalToLocal[ textureIndex ];
            int group           = tableIndex / m_PageSize;
            
            // A page that Allocate ran out of memory for is not drawn; its triangles are skipped.
            if( group >= m_RenderBuffers.length )
            {
                tri_src      += C_Util.TEX_INDICES_PER_TRI;
                coord_src    += C_Util.FLOATS_PER_TRI;
                texcoord_src += C_Util.TEX_COORDS_PER_TRI;
                color_src    += C_Util.COLORS_PER_TRI;
                continue;
            }
            
            C_RenderBuffer dst = m_RenderBuffers[ group ];
            
            // one texture index per vertex
            tri_src += C_Util.TEX_INDICES_PER_TRI;

            // Offsets are taken from the page's current count, so triangles from successive Add
            // calls are appended after earlier ones.
            int tri_dst         = dst.GetNumTris();
            int coord_dst       = tri_dst * C_Util.FLOATS_PER_TRI;
            int tex_coord_dst   = tri_dst * C_Util.FLOATS_PER_TEX_COORD * C_Util.VERTICES_PER_TRI;
            int color_dst       = tri_dst * C_Util.FLOATS_PER_COLOR * C_Util.VERTICES_PER_TRI;
            int tex_index_dst   = tri_dst * C_Util.TEX_INDICES_PER_TRI;
            
            // 3 vertices
            for( int i = 0; i < C_Util.FLOATS_PER_TRI; i++ )
            {
                // Coordinates and firefly positions share the 9-floats-per-triangle layout and are
                // copied with the same indices.
                dst.m_Coords[       coord_dst   ] = buffer.m_Coords[        coord_src   ];
                dst.m_Fireflies[    coord_dst++ ] = buffer.m_Fireflies[     coord_src++ ];
            }
            
            for( int i = 0; i < C_Util.TEX_COORDS_PER_TRI; i++ )
                dst.m_TexCoords[ tex_coord_dst++ ] = buffer.m_TexCoords[ texcoord_src++ ];
            
            for( int i = 0; i < C_Util.COLORS_PER_TRI; i++ )
                dst.m_Colors[ color_dst++ ] = buffer.m_Colors[ color_src++ ];
            
            // The cast happens before the remainder, so this is a float remainder: 37 % 16 gives
            // 5.0, the unit within the page, and it is stored on all three vertices.
            float texIndex = (float)tableIndex % m_PageSize;
            
            for( int i = 0; i < C_Util.TEX_INDICES_PER_TRI; i++ )
                dst.m_TextureIndices[ tex_index_dst++ ] = texIndex;
                
            // Increasing the page's count makes the next triangle sent to this page land in the
            // following slot.
            dst.IncNumTris( 1 );
        }
    }
    
    
    
    ///////////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////////
    public void Put()
    {
        for( int i = 0; i < m_RenderBuffers.length; i++ )
        {
            C_RenderBuffer buf = m_RenderBuffers[i];
            
            // Pages that received no triangles are neither uploaded nor drawn.
            if( buf.GetNumTris() > 0 )
                buf.Put();
        }
    }
    
    
    
    ///////////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////////
    public void Render( C_Graphics graphics, C_TextureManager texManager )
    {
        for( int i = 0; i < m_RenderBuffers.length; i++ )
        {
            C_RenderBuffer buf = m_RenderBuffers[i];
            
            if( buf.GetNumTris() > 0 )
            {
                // Bind textures
                int bindCount = m_NumTableTextures - (m_PageSize*i);
                
                if( m_PageSize < bindCount )
                    bindCount = m_PageSize;
                
                // Because unit 0 is handled last, GL_TEXTURE0 is still the active unit once
                // binding finishes.
                for( int j = bindCount - 1; j >= 0; j-- ) // go backwards, ending on unit #0
                {
                    GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + j );
                    
                    // Table position pageSize*i + j is exactly the slot whose unit number Add
                    // stored as j for page i.
                    int t = m_TextureTable[ m_PageSize*i + j ];
                    
                    GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, texManager.m_AllTextures[ t ] );
                }
                
                buf.Render( graphics );
            }
        }
    }
}
