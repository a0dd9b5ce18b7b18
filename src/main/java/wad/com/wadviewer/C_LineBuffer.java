/*
 * Collects coloured 3D line segments into plain float arrays, copies them into native-order direct
 * FloatBuffers, and draws them as GL_LINES. Allocate must run first, because AddLine, Put and
 * Render all use the arrays and buffers it creates. Call Put after the last AddLine and before
 * Render so that the GL buffers hold the current data. Reset only sets the count back to zero; the
 * old floats stay in the arrays until later AddLine calls overwrite them.
 */
package wad.com.wadviewer;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

///////////////////////////////////////////////////////////////////////////////
//
///////////////////////////////////////////////////////////////////////////////
public class C_LineBuffer
{
    /**
     * Staging arrays that AddLine fills; Put copies them into the direct buffers that GL reads.
     */
    private float[]     m_Coords;
    private float[]     m_Colors;
    /**
     * Number of filled slots, which Render uses as the draw count; it never goes above m_MaxLines.
     */
    private int         m_NumLines  = 0;
    private int         m_MaxLines  = 0;
    private FloatBuffer m_GLVertices;
    private FloatBuffer m_GLColors;

    private static final int    COORDS_PER_VERTEX   = 3; // x y z

    final         int    BYTES_PER_FLOAT   = 4;
    /**
     * Works out to 6 floats per line (two xyz endpoints); COLORS_PER_LINE works out to 8 floats
     * (two RGBA colours).
     */
    final         int    FLOATS_PER_LINE   = 2 * COORDS_PER_VERTEX;
    final         int    COLORS_PER_LINE   = 2 * C_Util.FLOATS_PER_COLOR;

    
    
    ///////////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////////
    public C_LineBuffer()
    {
    }
    


    ///////////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////////
    public void Allocate( int maxLines )
    {
        // Sizes everything from maxLines: with 100 lines the vertex buffer is 4*6*100 = 2400 bytes
        // and the colour buffer 4*8*100 = 3200 bytes.
        m_MaxLines = maxLines;
        m_NumLines = 0;
        
        ByteBuffer temp;

        // Allocate memory
        temp = ByteBuffer.allocateDirect( BYTES_PER_FLOAT*FLOATS_PER_LINE*m_MaxLines );
        // GL reads the direct buffer's bytes as they are, so the floats must be stored in the
        // device's native byte order.
        temp.order( ByteOrder.nativeOrder() );
        m_GLVertices = temp.asFloatBuffer();

        temp = ByteBuffer.allocateDirect( BYTES_PER_FLOAT*COLORS_PER_LINE*m_MaxLines );
        temp.order( ByteOrder.nativeOrder() );
        m_GLColors = temp.asFloatBuffer();
        
        // Allocate temporary buffers
        m_Coords = new float[ FLOATS_PER_LINE*m_MaxLines ];
        m_Colors = new float[ COLORS_PER_LINE*m_MaxLines ];
    }



    ///////////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////////
    public void Reset()
    {
        m_NumLines = 0;
    }

    

    ///////////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////////
    public void AddLine( C_Vector v0, C_Vector v1, C_Vector c0, C_Vector c1 )
    {
        // Once the buffer is full, further lines are dropped without any error.
        if( m_NumLines >= m_MaxLines )
            return;
        
        // Each line has fixed-size slots, so the third line (m_NumLines = 2) starts at coordinate
        // 12 and colour 16.
        int i = m_NumLines * FLOATS_PER_LINE;
        int c = m_NumLines * COLORS_PER_LINE;
        
        m_Coords[ i++ ] = v0.x;
        m_Coords[ i++ ] = v0.y;
        m_Coords[ i++ ] = v0.z;
        
        m_Coords[ i++ ] = v1.x;
        m_Coords[ i++ ] = v1.y;
        m_Coords[ i++ ] = v1.z;
        
        m_Colors[ c++ ] = c0.x;
        m_Colors[ c++ ] = c0.y;
        m_Colors[ c++ ] = c0.z;
        // Alpha is always 1; only the x, y, z of each colour vector are used as its first three
        // channels.
        m_Colors[ c++ ] = 1.0f;
        
        m_Colors[ c++ ] = c1.x;
        m_Colors[ c++ ] = c1.y;
        m_Colors[ c++ ] = c1.z;
        m_Colors[ c++ ] = 1.0f;

        m_NumLines++;
    }



    ///////////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////////
    public void Put()
    {
        // Copies the whole array, unused slots included, which exactly fills the buffer; resetting
        // the position to 0 lets GL read from the start and lets the next Put write from the start
        // again.
        m_GLVertices.put( m_Coords );
        m_GLVertices.position( 0 );

        m_GLColors.put( m_Colors );
        m_GLColors.position( 0 );
    }



    ///////////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////////
    public void Render( C_Graphics graphics )
    {
        graphics.SetLineData( m_GLVertices, m_GLColors );

        // Two vertices per line, so 10 lines draw 20 vertices.
        GLES20.glDrawArrays( GLES20.GL_LINES, 0, m_NumLines*C_Util.VERTICES_PER_LINE );
    }

    

    public int GetNumLines()
    {
        return m_NumLines;
    }
}
