/*
 * Builds and holds the CPU-side arrays and native float buffers for one batch of triangles (or
 * lines) and draws them with GLES 2.0. Geometry comes in through AddTri, AddLine, AddQuad,
 * AddFromRenderBuffer or LoadFBX, which parses an FBX text resource and splits its polygons into
 * triangles. Each add writes into parallel float arrays at the slot given by m_NumTris and then
 * advances that counter. Put, PutLines or PutColors copies the arrays into the direct buffers, and
 * the Render methods hand those buffers to C_Graphics before glDrawArrays. Allocate or
 * AllocateLines must run first, and Put must follow edits before they show on screen.
 */
package wad.com.wadviewer;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class C_RenderBuffer
{
	/**
	 * Count of filled triangle slots (line slots after AllocateLines); every add method writes at
	 * this index and the Render methods draw this many.
	 */
	private int m_NumTris = 0;
	/**
	 * Capacity set by Allocate or AllocateLines; adds past it are dropped without error.
	 */
	private int m_MaxTris = 0;

	public FloatBuffer m_GLVertices;
	public float[] m_Coords;
	/**
	 * Per-vertex xyz values kept alongside m_Coords, filled by the eleven-argument AddTri or with
	 * random values in [-1, 1) by AddFromRenderBuffer.
	 */
	public float[] m_Fireflies;
	private FloatBuffer m_GLColors;
	public float[] m_Colors;
	private FloatBuffer m_GLTexCoords;
	public float[] m_TexCoords;
	private FloatBuffer m_GLTextureIndices;
	public float[] m_TextureIndices;
	/**
	 * Integer copy of the texture index per vertex, which ComputeTextureIndexTable reads;
	 * m_TextureIndices holds the same values as floats for the GL buffer.
	 */
	public int[] m_OriginalTextureIndices;
	public int[] m_OriginalTextureIndexTable;
	public FloatBuffer m_GLFireflies;
	private FloatBuffer m_GLNormals;
	public float[] m_Normals;
	private FloatBuffer m_GLTangents;
	public float[] m_Tangents;

	/**
	 * Resets the count and sizes every array for numTris triangles. When making_GL_stuff is false
	 * the direct buffers keep whatever they held before, so Put and the Render methods need an
	 * earlier call with true.
	 */
	public void	Allocate(int numTris, boolean making_GL_stuff)
	{
		m_MaxTris = numTris;
		m_NumTris = 0;

		if (making_GL_stuff)
		{
			// Allocate FloatBuffers.
			ByteBuffer bb = ByteBuffer.allocateDirect(numTris * C_Util.VERTICES_PER_TRI * C_Util.FLOATS_PER_VERTEX * C_Util.BYTES_PER_FLOAT);
			// Direct buffers in native byte order are what GLES20 attribute pointers can read from
			// Java; a heap or big-endian buffer would give wrong data on little-endian devices.
			ByteBuffer ob = ByteBuffer.allocateDirect(numTris * C_Util.VERTICES_PER_TRI * C_Util.FLOATS_PER_VERTEX * C_Util.BYTES_PER_FLOAT);
			ByteBuffer cb = ByteBuffer.allocateDirect(numTris * C_Util.VERTICES_PER_TRI * C_Util.FLOATS_PER_COLOR * C_Util.BYTES_PER_FLOAT);
			ByteBuffer tb = ByteBuffer.allocateDirect(numTris * C_Util.VERTICES_PER_TRI * C_Util.FLOATS_PER_TEX_COORD * C_Util.BYTES_PER_FLOAT);
			ByteBuffer xb = ByteBuffer.allocateDirect(numTris * C_Util.VERTICES_PER_TRI * C_Util.FLOATS_PER_TEX_INDEX * C_Util.BYTES_PER_FLOAT);
			ByteBuffer nb = ByteBuffer.allocateDirect(numTris * C_Util.VERTICES_PER_TRI * C_Util.FLOATS_PER_NORMAL * C_Util.BYTES_PER_FLOAT);
			ByteBuffer zb = ByteBuffer.allocateDirect(numTris * C_Util.VERTICES_PER_TRI * C_Util.FLOATS_PER_TANGENT * C_Util.BYTES_PER_FLOAT);
			bb.order(ByteOrder.nativeOrder());
			ob.order(ByteOrder.nativeOrder());
			cb.order(ByteOrder.nativeOrder());
			tb.order(ByteOrder.nativeOrder());
			xb.order(ByteOrder.nativeOrder());
			nb.order(ByteOrder.nativeOrder());
			zb.order(ByteOrder.nativeOrder());
			m_GLVertices = bb.asFloatBuffer();
			m_GLFireflies = ob.asFloatBuffer();
			m_GLColors = cb.asFloatBuffer();
			m_GLTexCoords = tb.asFloatBuffer();
			m_GLTextureIndices = xb.asFloatBuffer();
			m_GLNormals = nb.asFloatBuffer();
			m_GLTangents = zb.asFloatBuffer();
		}

		// Allocate floats.
		m_Coords = new float[numTris * C_Util.VERTICES_PER_TRI * C_Util.FLOATS_PER_VERTEX];
		m_Fireflies = new float[numTris * C_Util.VERTICES_PER_TRI * C_Util.FLOATS_PER_VERTEX];
		m_Colors = new float[numTris * C_Util.VERTICES_PER_TRI * C_Util.FLOATS_PER_COLOR];
		m_TexCoords = new float[numTris * C_Util.VERTICES_PER_TRI * C_Util.FLOATS_PER_TEX_COORD];
		m_TextureIndices = new float[numTris * C_Util.TEX_INDICES_PER_TRI];
		m_OriginalTextureIndices = new int[numTris * C_Util.TEX_INDICES_PER_TRI];
		m_Normals = new float[numTris * C_Util.VERTICES_PER_TRI * C_Util.FLOATS_PER_NORMAL];
		m_Tangents = new float[numTris * C_Util.VERTICES_PER_TRI * C_Util.FLOATS_PER_TANGENT];
	}

	/**
	 * Line variant of Allocate: m_MaxTris and m_NumTris then count lines, and only vertex, colour,
	 * texture-coordinate and texture-index storage is made, so PutLines rather than Put matches
	 * this layout.
	 */
	public void	AllocateLines(int numLines)
	{
		m_MaxTris = numLines;
		m_NumTris = 0;

		// Allocate FloatBuffers.
		ByteBuffer bb = ByteBuffer.allocateDirect(numLines * C_Util.VERTICES_PER_LINE * C_Util.FLOATS_PER_VERTEX * C_Util.BYTES_PER_FLOAT);
		ByteBuffer cb = ByteBuffer.allocateDirect(numLines * C_Util.VERTICES_PER_LINE * C_Util.FLOATS_PER_COLOR * C_Util.BYTES_PER_FLOAT);
		ByteBuffer tb = ByteBuffer.allocateDirect(numLines * C_Util.VERTICES_PER_LINE * C_Util.FLOATS_PER_TEX_COORD * C_Util.BYTES_PER_FLOAT);
		ByteBuffer xb = ByteBuffer.allocateDirect(numLines * C_Util.VERTICES_PER_LINE * C_Util.FLOATS_PER_TEX_INDEX * C_Util.BYTES_PER_FLOAT);
		bb.order(ByteOrder.nativeOrder());
		cb.order(ByteOrder.nativeOrder());
		tb.order(ByteOrder.nativeOrder());
		xb.order(ByteOrder.nativeOrder());
		m_GLVertices = bb.asFloatBuffer();
		m_GLColors = cb.asFloatBuffer();
		m_GLTexCoords = tb.asFloatBuffer();
		m_GLTextureIndices = xb.asFloatBuffer();

		// Allocate floats.
		m_Coords = new float[numLines * C_Util.VERTICES_PER_LINE * C_Util.FLOATS_PER_VERTEX];
		m_Colors = new float[numLines * C_Util.VERTICES_PER_LINE * C_Util.FLOATS_PER_COLOR];
		m_TexCoords = new float[numLines * C_Util.VERTICES_PER_LINE * C_Util.FLOATS_PER_TEX_COORD];
		m_TextureIndices = new float[numLines * C_Util.TEX_INDICES_PER_LINE];
		m_OriginalTextureIndices = new int[numLines * C_Util.TEX_INDICES_PER_LINE];
	}

	/**
	 * Empties the buffer without freeing or clearing the arrays; later adds overwrite the old data
	 * from slot zero.
	 */
	public void	Reset()
	{
		m_NumTris = 0;
	}

	public void	AddTri(C_Vector a, C_Vector b, C_Vector c, C_Vector2 ua, C_Vector2 ub, C_Vector2 uc, C_Vector fa, C_Vector fb, C_Vector fc, float l, int tex)
	{
			// Once full, further triangles are dropped silently, as in the AddTri below.
			if (m_NumTris >= m_MaxTris)
				return;

			// Firefly data uses the same nine-floats-per-triangle offset as m_Coords, so both
			// arrays stay aligned per vertex.
			int v = C_Util.FLOATS_PER_TRI * m_NumTris;

			m_Fireflies[v++] = fa.x; m_Fireflies[v++] = fa.y; m_Fireflies[v++] = fa.z;
			m_Fireflies[v++] = fb.x; m_Fireflies[v++] = fb.y; m_Fireflies[v++] = fb.z;
			m_Fireflies[v++] = fc.x; m_Fireflies[v++] = fc.y; m_Fireflies[v++] = fc.z;

			AddTri(a, b, c, ua, ub, uc, l, tex);
	}

	/**
	 * Writes one triangle at slot m_NumTris: nine coordinate floats, six texture-coordinate
	 * floats, twelve colour floats (grey level l with alpha 1 for each vertex) and three texture
	 * indices. For example, at m_NumTris = 2 with nine floats per triangle, coordinates go to
	 * indices 18..26.
	 */
	public void	AddTri(C_Vector a, C_Vector b, C_Vector c, C_Vector2 ua, C_Vector2 ub, C_Vector2 uc, float l, int tex)
	{
		if (m_NumTris >= m_MaxTris)
			return;

		int v = C_Util.FLOATS_PER_TRI * m_NumTris, t = C_Util.TEX_COORDS_PER_TRI * m_NumTris, f = C_Util.COLORS_PER_TRI * m_NumTris, x = C_Util.TEX_INDICES_PER_TRI * m_NumTris;

		m_Coords[v++] = a.x; m_Coords[v++] = a.y; m_Coords[v++] = a.z;
		m_Coords[v++] = b.x; m_Coords[v++] = b.y; m_Coords[v++] = b.z;
		m_Coords[v++] = c.x; m_Coords[v++] = c.y; m_Coords[v++] = c.z;

		m_TexCoords[t++] = ua.x; m_TexCoords[t++] = ua.y;
		m_TexCoords[t++] = ub.x; m_TexCoords[t++] = ub.y;
		m_TexCoords[t++] = uc.x; m_TexCoords[t++] = uc.y;

		m_Colors[f++] = l; m_Colors[f++] = l; m_Colors[f++] = l; m_Colors[f++] = 1;
		m_Colors[f++] = l; m_Colors[f++] = l; m_Colors[f++] = l; m_Colors[f++] = 1;
		m_Colors[f++] = l; m_Colors[f++] = l; m_Colors[f++] = l; m_Colors[f++] = 1;

		m_TextureIndices[x++] = tex; m_TextureIndices[x++] = tex; m_TextureIndices[x++] = tex;

		// The offset was advanced by the previous line, so it is recomputed before filling the
		// integer copy at the same slot.
		x = C_Util.TEX_INDICES_PER_TRI * m_NumTris;
		m_OriginalTextureIndices[x++] = tex; m_OriginalTextureIndices[x++] = tex; m_OriginalTextureIndices[x++] = tex;

		m_NumTris++;
	}

	/**
	 * Same as AddTri but for two-vertex lines, used with buffers set up by AllocateLines;
	 * m_NumTris counts lines here.
	 */
	public void	AddLine(C_Vector a, C_Vector b, C_Vector2 ua, C_Vector2 ub, float l, int tex)
	{
		if (m_NumTris >= m_MaxTris)
			return;

		int v = C_Util.FLOATS_PER_LINE * m_NumTris, t = C_Util.TEX_COORDS_PER_LINE * m_NumTris, f = C_Util.COLORS_PER_LINE * m_NumTris, x = C_Util.TEX_INDICES_PER_LINE * m_NumTris;

		m_Coords[v++] = a.x; m_Coords[v++] = a.y; m_Coords[v++] = a.z;
		m_Coords[v++] = b.x; m_Coords[v++] = b.y; m_Coords[v++] = b.z;

		m_TexCoords[t++] = ua.x; m_TexCoords[t++] = ua.y;
		m_TexCoords[t++] = ub.x; m_TexCoords[t++] = ub.y;

		m_Colors[f++] = l; m_Colors[f++] = l; m_Colors[f++] = l; m_Colors[f++] = 1;
		m_Colors[f++] = l; m_Colors[f++] = l; m_Colors[f++] = l; m_Colors[f++] = 1;

		m_TextureIndices[x++] = tex; m_TextureIndices[x++] = tex;

		x = C_Util.TEX_INDICES_PER_LINE * m_NumTris;
		m_OriginalTextureIndices[x++] = tex; m_OriginalTextureIndices[x++] = tex;

		m_NumTris++;
	}

	/**
	 * Splits the quad a-b-c-d along the diagonal a-c into triangles (a,b,c) and (a,c,d). Each half
	 * is checked against capacity on its own, so with one free slot only the first half is stored.
	 */
	public void	AddQuad(C_Vector a, C_Vector b, C_Vector c, C_Vector d, C_Vector2 ua, C_Vector2 ub, C_Vector2 uc, C_Vector2 ud, float l, int tex)
	{
		AddTri(a, b, c, ua, ub, uc, l, tex);
		AddTri(a, c, d, ua, uc, ud, l, tex);
	}

	public void	AddQuad(C_Vector a, C_Vector b, C_Vector c, C_Vector d, C_Vector2 ua, C_Vector2 ub, C_Vector2 uc, C_Vector2 ud, C_Vector fa, C_Vector fb, C_Vector fc, C_Vector fd, float l, int tex)
	{
		AddTri(a, b, c, ua, ub, uc, fa, fb, fc, l, tex);
		AddTri(a, c, d, ua, uc, ud, fa, fc, fd, l, tex);
	}

	/**
	 * Sets the y of all three vertices of triangle t; y sits at offset 1 of each xyz triple, and
	 * the next vertices are 3 and 6 floats further. With nine floats per triangle, t = 2 writes
	 * indices 19, 22 and 25.
	 */
	public void	SetTriY(int t, float y)
	{
		int v = t * C_Util.FLOATS_PER_TRI + 1;
		m_Coords[v] = y;
		m_Coords[v + 3] = y;
		m_Coords[v + 6] = y;
	}

	/**
	 * Line version of SetTriY: the two y values of line t, three floats apart.
	 */
	public void	SetLineY(int t, float y)
	{
		int v = t * C_Util.FLOATS_PER_LINE + 1;
		m_Coords[v] = y;
		m_Coords[v + 3] = y;
	}

	/**
	 * v is a vertex index over the whole buffer, not a triangle index.
	 */
	public void SetVertexY(int v, float y)
	{
		int vert = C_Util.FLOATS_PER_VERTEX * v + 1;
		m_Coords[vert] = y;
	}

	/**
	 * Changes the second texture coordinate of vertex v; offset 1 within its pair.
	 */
	public void SetTexY(int v, float y)
	{
		int vert = C_Util.FLOATS_PER_TEX_COORD * v + 1;
		m_TexCoords[vert] = y;
	}

	/**
	 * Appends all of rb's triangles after this buffer's current ones, copying coordinates, texture
	 * coordinates, colours and both texture-index arrays, then advances m_NumTris by rb's count.
	 * It does not compare against m_MaxTris, so the caller must have allocated room for both sets.
	 */
	public void	AddFromRenderBuffer(C_RenderBuffer rb)
	{
		int v1 = m_NumTris * C_Util.FLOATS_PER_TRI;
		int t1 = m_NumTris * C_Util.TEX_COORDS_PER_TRI;
		int f1 = m_NumTris * C_Util.COLORS_PER_TRI;
		int x1 = m_NumTris * C_Util.TEX_INDICES_PER_TRI;
		int v2 = 0;
		int t2 = 0;
		int f2 = 0;
		int x2 = 0;
		int v1e = v1 + rb.m_NumTris * C_Util.FLOATS_PER_TRI;
		int t1e = t1 + rb.m_NumTris * C_Util.TEX_COORDS_PER_TRI;
		int f1e = f1 + rb.m_NumTris * C_Util.COLORS_PER_TRI;
		int x1e = x1 + rb.m_NumTris * C_Util.TEX_INDICES_PER_TRI;

		while (v1 < v1e)
		{
			// Each copied coordinate gets a fresh random firefly value in [-1, 1) instead of
			// anything from rb.
			m_Fireflies[v1] = (float)Math.random() * 2 - 1;
			m_Coords[v1++] = rb.m_Coords[v2++];
		}
		while (t1 < t1e)
			m_TexCoords[t1++] = rb.m_TexCoords[t2++];
		while (f1 < f1e)
			m_Colors[f1++] = rb.m_Colors[f2++];
		while (x1 < x1e)
			m_TextureIndices[x1++] = rb.m_TextureIndices[x2++];
		// The previous loop moved x1 to the end, so the start and end are recomputed for the
		// integer index copy.
		x1 = m_NumTris * C_Util.TEX_INDICES_PER_TRI;
		x1e = x1 + rb.m_NumTris * C_Util.TEX_INDICES_PER_TRI;
		x2 = 0;
		while (x1 < x1e)
			m_OriginalTextureIndices[x1++] = rb.m_OriginalTextureIndices[x2++];

		m_NumTris += rb.m_NumTris;
	}

	/**
	 * Fills one tangent and one normal per triangle and repeats each for its three vertices,
	 * giving flat shading. The tangent solves edge = dU*T + dV*B for T using the two edges from
	 * vertex a and their UV differences; it is left unnormalised, while the normal (b-a)x(c-a) is
	 * normalised. It reads only the first m_NumTris triangles, so run it after all geometry is
	 * added and before Put.
	 */
	public void	ComputeTangents()
	{
		int t = 0, n = 0;
		for (int i = 0; i < m_NumTris; i++)
		{
			int ib = i * C_Util.FLOATS_PER_TRI, iu = i * C_Util.TEX_COORDS_PER_TRI;
			C_Vector a = new C_Vector(m_Coords[ib + 0], m_Coords[ib + 1], m_Coords[ib + 2]);
			C_Vector b = new C_Vector(m_Coords[ib + 3], m_Coords[ib + 4], m_Coords[ib + 5]);
			C_Vector c = new C_Vector(m_Coords[ib + 6], m_Coords[ib + 7], m_Coords[ib + 8]);
			C_Vector2 ua = new C_Vector2(m_TexCoords[iu + 0], m_TexCoords[iu + 1]);
			C_Vector2 ub = new C_Vector2(m_TexCoords[iu + 2], m_TexCoords[iu + 3]);
			C_Vector2 uc = new C_Vector2(m_TexCoords[iu + 4], m_TexCoords[iu + 5]);
			C_Vector D_ab = b.Minus(a);
			C_Vector D_ac = c.Minus(a);
			C_Vector2 UD_ab = ub.Minus(ua);
			C_Vector2 UD_ac = uc.Minus(ua);
			float f = 1.f / (UD_ab.x * UD_ac.y - UD_ac.x * UD_ab.y); // Negative values mirror the mapping.
			C_Vector tangent = D_ab.Times(UD_ac.y).Minus(D_ac.Times(UD_ab.y)).Times(f);
			m_Tangents[t++] = tangent.x;
			m_Tangents[t++] = tangent.y;
			m_Tangents[t++] = tangent.z;
			m_Tangents[t++] = tangent.x;
			m_Tangents[t++] = tangent.y;
			m_Tangents[t++] = tangent.z;
			m_Tangents[t++] = tangent.x;
			m_Tangents[t++] = tangent.y;
			m_Tangents[t++] = tangent.z;

			C_Vector normal = b.Minus(a).Cross(c.Minus(a));
			normal.Normalize();
			m_Normals[n++] = normal.x;
			m_Normals[n++] = normal.y;
			m_Normals[n++] = normal.z;
			m_Normals[n++] = normal.x;
			m_Normals[n++] = normal.y;
			m_Normals[n++] = normal.z;
			m_Normals[n++] = normal.x;
			m_Normals[n++] = normal.y;
			m_Normals[n++] = normal.z;
		}
	}

	/**
	 * Loads without the up-facing light factor, so every triangle gets light level 1.
	 */
	public	void	LoadFBX(Resources RS, int resource_id, String object_name, boolean making_GL_stuff)
	{
		LoadFBX(RS, resource_id, object_name, making_GL_stuff, false);
	}

	/**
	 * Finds the Geometry node whose property is the quoted string "Geometry::" plus object_name,
	 * reads its vertex, polygon index, UV and UV index arrays, and builds triangles from them. If
	 * no node matches it logs an error and returns before Allocate, so the buffer keeps its
	 * earlier contents. On success it computes tangents and normals and uploads to GL when
	 * making_GL_stuff is true.
	 */
	public	void	LoadFBX(Resources RS, int resource_id, String object_name, boolean making_GL_stuff, boolean add_point_lighting)
	{
		boolean object_found = false;

		String geometry_property = "\"Geometry::" + object_name + "\"";

		// Read the FBX file.
		String fbx = C_Util.ReadRawTextFile(RS, resource_id);

		// Find the geometry information in the FBX string.
		C_FBXNode topNode = new C_FBXNode();
		C_FBXNode objectsNode = topNode.FirstNodeNamed(fbx, "Objects");
		C_FBXNode geometryNode = objectsNode.FirstNodeNamed(fbx, "Geometry");
		while (geometryNode.IsValid())
		{
			if (geometryNode.HasProperty(fbx, geometry_property))
			{
				object_found = true;
				break;
			}
			geometryNode = objectsNode.NextNodeNamed(fbx, "Geometry");
		}

		if (!object_found)
		{
			Log.e("WadViewer", "ERROR: Cannot find object named '" + object_name + "' in FBX model resource (" + resource_id + ")!");
			return;
		}

		C_FBXNode verticesNode = geometryNode.FirstNodeNamed(fbx, "Vertices");
		C_FBXNode indexNode = geometryNode.FirstNodeNamed(fbx, "PolygonVertexIndex");
		C_FBXNode layerNode = geometryNode.FirstNodeNamed(fbx, "LayerElementUV");
		C_FBXNode uvNode = layerNode.FirstNodeNamed(fbx, "UV");
		C_FBXNode uvIndexNode = layerNode.FirstNodeNamed(fbx, "UVIndex");

		float[] vertices = verticesNode.GetFloatArray(fbx);
		int[] vertexIndices = indexNode.GetIntArray(fbx);
		float[] uvs = uvNode.GetFloatArray(fbx);
		int[] uvIndices = uvIndexNode.GetIntArray(fbx);

		// Example: a quad then a triangle give 7 indices with 2 negatives, so 7 - 4 = 3 triangles
		// are allocated.
		int size = vertexIndices.length; // Length of the POLYGON-based index array.
		int negativesCounter = 0;
		for (int i = 0; i < size; i++)
		{
			if (vertexIndices[i] < 0)
				negativesCounter++;
		}

		Allocate(size - (2 * negativesCounter), making_GL_stuff); // A polygon of n vertices gives n - 2 triangles.
		// a and uVa hold the fan's first vertex and UV offsets; b and uVb hold the previous
		// vertex; k counts vertices read so far in the current polygon.
		int a = 0, b = 0, uVa = 0, uVb = 0, i = 0, k = 0;
		boolean last_of_polygon = false;

		// Each polygon is split into a fan of triangles around its first vertex.
		while (i < size)
		{
			int ii = vertexIndices[i] * C_Util.FLOATS_PER_VERTEX;
			// UV indices are one per polygon corner and are never negated, so they index uvs
			// directly.
			int uu = uvIndices[i] * C_Util.FLOATS_PER_TEX_COORD;
			if (ii < 0)
			{
				// A negative index marks the last vertex of a polygon (stored as -index - 1).
				last_of_polygon = true;
				// ii already holds the negative index times the vertex stride. With three floats
				// per vertex, stored -5 gives ii = -15, and -3 - (-15) = 12, the offset of vertex
				// 4.
				ii = -3 - ii;
			}
			if (k == 0)
			{
				a = ii;
				uVa = uu;
			}
			else
			{
				// The second corner only becomes b; every corner from the third on closes a
				// triangle (first, previous, current) and then becomes the new previous.
				if (k != 1)
				{
					int c = ii;
					float x1 = vertices[a];
					float y1 = vertices[a + 1];
					float z1 = vertices[a + 2];
					float x2 = vertices[b];
					float y2 = vertices[b + 1];
					float z2 = vertices[b + 2];
					float x3 = vertices[c];
					float y3 = vertices[c + 1];
					float z3 = vertices[c + 2];
					float u1 = uvs[uVa];
					float v1 = uvs[uVa + 1];
					float u2 = uvs[uVb];
					float v2 = uvs[uVb + 1];
					float u3 = uvs[uu];
					float v3 = uvs[uu + 1];
					// Axes are remapped so the file's z becomes y and its y becomes -z; the same
					// mapping applies to all three points.
					C_Vector P1 = new C_Vector(x1, z1, -y1);
					C_Vector P2 = new C_Vector(x2, z2, -y2);
					C_Vector P3 = new C_Vector(x3, z3, -y3);
					C_Vector TN = (P2.Minus(P1)).Cross(P3.Minus(P1));
					TN.Normalize();
					float light_level = 1;
					if (add_point_lighting)
						light_level = 0.6f + 0.4f * TN.y;
					// V is flipped with 1 - v, and texture index 0 is stored for every triangle.
					AddTri(P1, P2, P3, new C_Vector2(u1, 1.0f - v1), new C_Vector2(u2, 1.0f - v2), new C_Vector2(u3, 1.0f - v3), light_level,  0);
				}
				b = ii;
				uVb = uu;
			}

			// Iterate.
			k++;
			// Resetting k only after the increment lets the next index start a new fan as its
			// first vertex.
			if (last_of_polygon)
			{
				last_of_polygon = false;
				k = 0;
			}
			i++;
		}

		ComputeTangents();

		if (making_GL_stuff)
			Put();
	}

	/**
	 * Copies every CPU array into its direct buffer from position 0 and rewinds each, since GL
	 * reads from the buffer position. All seven buffers must exist, which only Allocate with
	 * making_GL_stuff true provides.
	 */
	public	void	Put()
	{
		m_GLVertices.put(m_Coords);
		((Buffer) m_GLVertices).position(0);
		m_GLColors.put(m_Colors);
		((Buffer) m_GLColors).position(0);
		m_GLTexCoords.put(m_TexCoords);
		((Buffer) m_GLTexCoords).position(0);
		m_GLTextureIndices.put(m_TextureIndices);
		((Buffer) m_GLTextureIndices).position(0);
		m_GLNormals.put(m_Normals);
		((Buffer) m_GLNormals).position(0);
		m_GLTangents.put(m_Tangents);
		((Buffer) m_GLTangents).position(0);
		m_GLFireflies.put(m_Fireflies);
		((Buffer) m_GLFireflies).position(0);
	}

	/**
	 * Upload for buffers from AllocateLines, which has no normal, tangent or firefly buffers.
	 */
	public	void	PutLines()
	{
		m_GLVertices.put(m_Coords);
		((Buffer) m_GLVertices).position(0);
		m_GLColors.put(m_Colors);
		((Buffer) m_GLColors).position(0);
		m_GLTexCoords.put(m_TexCoords);
		((Buffer) m_GLTexCoords).position(0);
		m_GLTextureIndices.put(m_TextureIndices);
		((Buffer) m_GLTextureIndices).position(0);
	}

	/**
	 * Uploads just the colours, for changes that touch nothing else.
	 */
	public	void	PutColors()
	{
		m_GLColors.put(m_Colors);
		((Buffer) m_GLColors).position(0);
	}

	/**
	 * Lists the distinct texture indices in order of first appearance, taking the first vertex of
	 * each triangle slot. It scans every allocated slot, not only the m_NumTris filled ones, and
	 * unfilled slots hold 0. Example: slots with 5, 5, 2, 5, 7 give the table [5, 2, 7].
	 */
	public	void	ComputeTextureIndexTable()
	{
		int size = m_OriginalTextureIndices.length / C_Util.TEX_INDICES_PER_TRI;
		int[] ti = new int[size];
		int tiUsed = 0;

		for (int i = 0; i < size; i++)
		{
			int index = m_OriginalTextureIndices[i * C_Util.TEX_INDICES_PER_TRI];
			boolean new_index = true;
			for (int j = 0; j < tiUsed; j++)
			{
				if (ti[j] == index)
				{
					new_index = false;
					break;
				}
			}
			if (new_index)
				ti[tiUsed++] = index;
		}

		m_OriginalTextureIndexTable = new int[tiUsed];

		for (int i = 0; i < tiUsed; i++)
			m_OriginalTextureIndexTable[i] = ti[i];
	}

	public	void	Render(C_Graphics G)
	{
		if (m_NumTris > 0)
		{
			// C_Graphics gets the buffers the main shader uses; the draw count is three vertices
			// per filled triangle.
			G.SetMainData(m_GLVertices, m_GLColors, m_GLTexCoords, m_GLTextureIndices, m_GLFireflies);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, C_Util.VERTICES_PER_TRI * m_NumTris);
		}
	}

	public	void	RenderLineGlow(C_Graphics G)
	{
		// Unlike the other Render methods this one has no empty check and draws the line buffers
		// as triangles.
		G.SetLineData(m_GLVertices, m_GLColors);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, C_Util.VERTICES_PER_TRI * m_NumTris);
	}

	public	void	RenderGlow(C_Graphics G)
	{
		if (m_NumTris > 0)
		{
			G.SetGlowData(m_GLVertices, m_GLTexCoords, m_GLColors);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, C_Util.VERTICES_PER_TRI * m_NumTris);
		}
	}

	public	void	RenderBump(C_Graphics G)
	{
		if (m_NumTris > 0)
		{
			G.SetBumpData(m_GLVertices, m_GLTexCoords, m_GLNormals, m_GLTangents);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, C_Util.VERTICES_PER_TRI * m_NumTris);
		}
	}

	/**
	 * Current fill count, which is the start slot for the next add.
	 */
	public	int	GetNumTris()
	{
		return m_NumTris;
	}

	public	int	GetMaxTris()
	{
		return m_MaxTris;
	}

	/**
	 * Moves the fill count without writing data and without clamping to m_MaxTris, for callers
	 * that fill the public arrays themselves.
	 */
	public	void	IncNumTris(int i)
	{
		m_NumTris += i;
	}

	/**
	 * Adds v to vertices v0 up to but not including v1; these are vertex indices, so one triangle
	 * spans three.
	 */
	public	void	Shift(C_Vector v, int v0, int v1)
	{
			int vi = v0 * C_Util.FLOATS_PER_VERTEX, vie = v1 * C_Util.FLOATS_PER_VERTEX;
			while (vi < vie)
			{
				m_Coords[vi++] += v.x;
				m_Coords[vi++] += v.y;
				m_Coords[vi++] += v.z;
			}
	}

	/**
	 * Writes rb's vertices rotated by q and then moved by v into this buffer. It covers as many
	 * vertices as this buffer's m_Coords holds, so rb must hold at least that many, and only
	 * coordinates change.
	 */
	public	void	SetShifted(C_RenderBuffer rb, C_Vector v, C_Quat q)
	{
			int n = 0, i = 0, r = 0, vert_n = m_Coords.length / C_Util.FLOATS_PER_VERTEX;
			while (n < vert_n)
			{
				C_Vector c = new C_Vector(rb.m_Coords[r++], rb.m_Coords[r++], rb.m_Coords[r++]);
				q.RotateVec(c);
				m_Coords[i++] = c.x + v.x;
				m_Coords[i++] = c.y + v.y;
				m_Coords[i++] = c.z + v.z;
				n++;
			}
	}

	/**
	 * Rotates vertices v0 up to v1 (exclusive) in place; l trails i so each vertex is written back
	 * over the three floats just read.
	 */
	public	void	Rotate(C_Quat q, int v0, int v1)
	{
			int i = v0 * C_Util.FLOATS_PER_VERTEX, e = v1 * C_Util.FLOATS_PER_VERTEX, l = i;
			while (i < e)
			{
				C_Vector v = new C_Vector(m_Coords[i++], m_Coords[i++], m_Coords[i++]);
				q.RotateVec(v);
				m_Coords[l++] = v.x;
				m_Coords[l++] = v.y;
				m_Coords[l++] = v.z;
			}
	}

	public	void	TintColors(float r, float g, float b, float a, int t0, int t1, boolean send_to_GL)
	{
		// t0 and t1 are triangle indices, unlike the vertex indices of Shift and Rotate. For example,
		// t0 = 2 and t1 = 3 writes colours 24..35, the three vertices of triangle 2.
		int ci = t0 * C_Util.COLORS_PER_TRI, vi = t0 * C_Util.VERTICES_PER_TRI, ve = t1 * C_Util.VERTICES_PER_TRI;
		while (vi < ve)
		{
			m_Colors[ci++] = r;
			m_Colors[ci++] = g;
			m_Colors[ci++] = b;
			m_Colors[ci++] = a;
			vi++;
		}

		// Uploads the whole colour array, not just the tinted range, so any other colour edits go
		// out too.
		if (send_to_GL)
		{
			m_GLColors.put(m_Colors);
			((Buffer) m_GLColors).position(0);
		}
	}
}
