/*
 * Wraps the GLES20 state for a stereo viewer: four shader programs (a multi-texture main program,
 * plus line, glow and bump programs), the camera and eye matrices, and texture creation from
 * resources, pixel arrays and six-face cube maps. On the GL thread, the Init*Shader methods
 * compile and link each program and cache its uniform and attribute locations in fields. Per
 * frame, UpdateHeadTransform sets the camera, UpdateEyeTransform derives the view and projection
 * for one eye, and SetModelViewFromMatrix combines them with a model matrix into the model-view
 * and MVP arrays. A Set*ShaderParams call then makes one program current and uploads those shared
 * matrices. The matching Set*Data call points that program's attributes at client-side float
 * buffers before drawing. Pixel textures can be handed in through a single queued slot and
 * uploaded later by LoadQueuedTexture.
 */
package wad.com.wadviewer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.HeadTransform;

import java.nio.FloatBuffer;

import wad.com.wadviewer.state.C_WadViewState;

public class C_Graphics
{
    //STATIC VARIABLES
    private static final String TAG = "WadViewerActivity";
    /**
     * Near and far clip distances passed to Eye.getPerspective in UpdateEyeTransform; geometry
     * nearer than 0.1 or farther than 4000 units is clipped.
     */
    private static final float Z_NEAR = 0.1f;
    private static final float Z_FAR = 4000.0f;
    /**
     * Z position of the camera in UpdateHeadTransform; it sits just in front of the origin and
     * looks at it, so the camera matrix is only a small shift along Z.
     */
    private static final float CAMERA_Z = 0.01f;

    //MEMBER VARIABLES
    private int m_MaxTextures;

    /**
     * m_Camera, m_View and m_Perspective are public and read by outside code; m_View is rewritten
     * for each eye, and m_Perspective is reassigned to whatever Eye.getPerspective returns, so a
     * reference taken earlier may not see later values.
     */
    public float[] m_Camera = new float[16];
    public float[] m_View = new float[16];
    private float[] m_HeadView = new float[16];
    /**
     * The model, model-view and MVP arrays are filled only by SetModelViewFromMatrix and are
     * uploaded as they stand by every Set*ShaderParams call, so they must be set before the
     * program params for each draw.
     */
    private float[] m_ModelViewProjection = new float[16];
    private float[] m_Model = new float[16];
    private float[] m_ModelView = new float[16];
    public float[] m_Perspective = new float[16];

    /**
     * Handle of the linked main program and its cached locations; they hold usable values only
     * after InitMainShader has run with a current GL context.
     */
    private int m_MainProgram;
    private int m_MainModelParam;
    private int m_MainModelViewParam;
    private int m_MainModelViewProjectionParam;
    private int m_MainPositionParam;
    private int m_MainFireflyParam;
    private int m_MainColorParam;
    private int m_MainTextureParam;
    private int m_MainTextureIndexParam;
    private int m_MainTexCoordParam;
    /**
     * One sampler location per unit, for u_MultiTex0 up to u_MultiTex(m_MaxTextures-1), sized in
     * InitMainShader.
     */
    private int[] m_MultiTexParam;

    //Texture loads are slow, so this allows one to be run per-frame
    private volatile boolean m_QueuedTextureLoad = false;
    /**
     * Pending upload written by QueueLoadTexture; there is one slot, so queuing again before
     * LoadQueuedTexture runs overwrites the earlier pixels and settings.
     */
    private int[] m_QueuePixels;
    private int m_QueueWidth;
    private int m_QueueHeight;
    private boolean m_QueueLinearFilter;
    private boolean m_QueueMipMap;
    /**
     * Handle made by the most recent LoadQueuedTexture; it keeps that value until the next queued
     * load replaces it.
     */
    private int m_QueuedTextureID;
    /**
     * Line program and its locations, filled by InitLineShader; it takes only position and color
     * attributes besides the three matrices.
     */
    private int m_LineProgram;
    private int m_LineModelParam;
    private int m_LineModelViewParam;
    private int m_LineModelViewProjectionParam;
    private int m_LinePositionParam;
    private int m_LineColorParam;

    /**
     * Glow program and its locations, filled by InitGlowShader; one sampler plus position, texture
     * coordinate and color attributes.
     */
    private int m_GlowProgram;
    private int m_GlowModelParam;
    private int m_GlowModelViewParam;
    private int m_GlowModelViewProjectionParam;
    private int m_GlowPositionParam;
    private int m_GlowTexCoordParam;
    private int m_GlowColorParam;
    private int m_GlowTextureParam;

    /**
     * Bump program and its locations, filled by InitBumpShader; three samplers plus position,
     * texture coordinate, normal and tangent attributes.
     */
    private int m_BumpProgram;
    private int m_BumpModelParam;
    private int m_BumpModelViewParam;
    private int m_BumpModelViewProjectionParam;
    private int m_BumpPositionParam;
    private int m_BumpTexCoordParam;
    private int m_BumpNormalParam;
    private int m_BumpTangentParam;
    private int m_BumpTextureParam;
    private int m_BumpNormalMapParam;
    private int m_BumpCubeMapParam;


    /**
     * Creates no GL objects; all GL work waits for the Init*Shader calls, which need a current
     * context.
     */
    public C_Graphics()
    {

    }

    public float[] GetViewMatrix()
    {
        return m_View;
    }


    public int GetMaxTextures()
    {
        return m_MaxTextures;
    }

    /**
     * Picks a texture count the device supports in both the vertex and fragment stages, then
     * compiles the matching fragment variant. It links the program, leaves it current and caches
     * all of its locations. Each CheckGLError throws at the first stage that raised a GL error.
     */
    public void InitMainShader(Resources resources)
    {
        //Check max texture amount
        int[] maxVertInt = new int[1];
        int[] maxFragInt = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS, maxVertInt, 0);
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, maxFragInt, 0);
        // Taking the smaller of the vertex and fragment unit limits keeps the count valid in both
        // stages.
        int maxTextures = Math.min(maxVertInt[0], maxFragInt[0]);

        // Rounds down to the largest power of two not above the limit, matching the power-of-two
        // variants in GetFragShaderInt: a limit of 12 goes 1, 2, 4, 8 and stops because 15 is not
        // below 12, giving 8; a limit of 16 gives 16; a limit of 0 leaves 1.
        m_MaxTextures = 1;
        while (m_MaxTextures * 2 - 1 < maxTextures)
        {
            m_MaxTextures *= 2;
        }


        // Throws if an earlier GL call left an error flag, so that error is not blamed on this
        // shader.
        CheckGLError("Precheck");

        m_MainProgram = GLES20.glCreateProgram();

        int vertexShader = LoadGLShader(resources, GLES20.GL_VERTEX_SHADER, R.raw.multitex_vertex);
        // The fragment source is chosen by the rounded count; a count above 64 falls to the
        // default case and gets the one-texture source.
        int fragShader = LoadGLShader(resources, GLES20.GL_FRAGMENT_SHADER, GetFragShaderInt(m_MaxTextures));

        CheckGLError("Load");


        GLES20.glAttachShader(m_MainProgram, vertexShader);
        GLES20.glAttachShader(m_MainProgram, fragShader);
        GLES20.glLinkProgram(m_MainProgram);
        GLES20.glUseProgram(m_MainProgram);

        CheckGLError("Params start");

        // Locations are looked up by the names declared in the shader sources; a name the shader
        // lacks, or one the linker dropped as unused, returns -1.
        m_MainModelParam = GLES20.glGetUniformLocation(m_MainProgram, "u_Model");
        m_MainModelViewParam = GLES20.glGetUniformLocation(m_MainProgram, "u_MVMatrix");
        m_MainModelViewProjectionParam = GLES20.glGetUniformLocation(m_MainProgram, "u_MVP");

        CheckGLError("Params mid");

        m_MainPositionParam = GLES20.glGetAttribLocation(m_MainProgram, "a_Position");
        m_MainFireflyParam = GLES20.glGetAttribLocation(m_MainProgram, "a_Firefly");
        m_MainColorParam = GLES20.glGetAttribLocation(m_MainProgram, "a_Color");
        m_MainTexCoordParam = GLES20.glGetAttribLocation(m_MainProgram, "a_TexCoord");
        m_MainTextureIndexParam = GLES20.glGetAttribLocation(m_MainProgram, "a_TextureIndex");

        m_MainTextureParam = GLES20.glGetUniformLocation(m_MainProgram, "u_Texture");
        CheckGLError("MainTex");

        // Each sampler gets its own location; with m_MaxTextures of 8 this queries u_MultiTex0
        // through u_MultiTex7.
        m_MultiTexParam = new int[m_MaxTextures];
        for (int i = 0; i < m_MaxTextures; i++)
        {
            m_MultiTexParam[i] = GLES20.glGetUniformLocation(m_MainProgram, "u_MultiTex" + i);
            CheckGLError("MultiTex " + i);
        }

        CheckGLError("MultiTex");
    }

    /**
     * Builds the line program from its raw vertex and fragment sources and caches its locations;
     * unlike InitMainShader it makes no CheckGLError calls, so a GL error here surfaces at the
     * next check.
     */
    public void InitLineShader(Resources resources)
    {
        m_LineProgram = GLES20.glCreateProgram();

        int vertexShader = LoadGLShader(resources, GLES20.GL_VERTEX_SHADER, R.raw.lines_vertex);
        int fragShader = LoadGLShader(resources, GLES20.GL_FRAGMENT_SHADER, R.raw.lines_fragment);

        GLES20.glAttachShader(m_LineProgram, vertexShader);
        GLES20.glAttachShader(m_LineProgram, fragShader);
        GLES20.glLinkProgram(m_LineProgram);
        GLES20.glUseProgram(m_LineProgram);

        m_LineModelParam = GLES20.glGetUniformLocation(m_LineProgram, "u_Model");
        m_LineModelViewParam = GLES20.glGetUniformLocation(m_LineProgram, "u_MVMatrix");
        m_LineModelViewProjectionParam = GLES20.glGetUniformLocation(m_LineProgram, "u_MVP");

        m_LinePositionParam = GLES20.glGetAttribLocation(m_LineProgram, "a_Position");
        m_LineColorParam = GLES20.glGetAttribLocation(m_LineProgram, "a_Color");
    }

    /**
     * Builds the glow program the same way and caches its matrix, attribute and single sampler
     * locations.
     */
    public void InitGlowShader(Resources resources)
    {
        m_GlowProgram = GLES20.glCreateProgram();

        int vertexShader = LoadGLShader(resources, GLES20.GL_VERTEX_SHADER, R.raw.glow_vertex);
        int fragShader = LoadGLShader(resources, GLES20.GL_FRAGMENT_SHADER, R.raw.glow_fragment);

        GLES20.glAttachShader(m_GlowProgram, vertexShader);
        GLES20.glAttachShader(m_GlowProgram, fragShader);
        GLES20.glLinkProgram(m_GlowProgram);
        GLES20.glUseProgram(m_GlowProgram);

        m_GlowModelParam = GLES20.glGetUniformLocation(m_GlowProgram, "u_Model");
        m_GlowModelViewParam = GLES20.glGetUniformLocation(m_GlowProgram, "u_MVMatrix");
        m_GlowModelViewProjectionParam = GLES20.glGetUniformLocation(m_GlowProgram, "u_MVP");

        m_GlowPositionParam = GLES20.glGetAttribLocation(m_GlowProgram, "a_Position");
        m_GlowTexCoordParam = GLES20.glGetAttribLocation(m_GlowProgram, "a_TexCoord");
        m_GlowColorParam = GLES20.glGetAttribLocation(m_GlowProgram, "a_Color");

        m_GlowTextureParam = GLES20.glGetUniformLocation(m_GlowProgram, "u_Texture");
    }

    /**
     * Builds the bump program, whose vertices carry a normal and a tangent besides position and
     * texture coordinates, and which samples a base texture, a normal map and a cube map.
     */
    public void InitBumpShader(Resources resources)
    {
        m_BumpProgram = GLES20.glCreateProgram();

        int vertexShader = LoadGLShader(resources, GLES20.GL_VERTEX_SHADER, R.raw.bump_vertex);
        int fragShader = LoadGLShader(resources, GLES20.GL_FRAGMENT_SHADER, R.raw.bump_fragment);

        GLES20.glAttachShader(m_BumpProgram, vertexShader);
        GLES20.glAttachShader(m_BumpProgram, fragShader);
        GLES20.glLinkProgram(m_BumpProgram);
        GLES20.glUseProgram(m_BumpProgram);

        m_BumpModelParam = GLES20.glGetUniformLocation(m_BumpProgram, "u_Model");
        m_BumpModelViewParam = GLES20.glGetUniformLocation(m_BumpProgram, "u_MVMatrix");
        m_BumpModelViewProjectionParam = GLES20.glGetUniformLocation(m_BumpProgram, "u_MVP");

        m_BumpPositionParam = GLES20.glGetAttribLocation(m_BumpProgram, "a_Position");
        m_BumpTexCoordParam = GLES20.glGetAttribLocation(m_BumpProgram, "a_TexCoord");
        m_BumpNormalParam = GLES20.glGetAttribLocation(m_BumpProgram, "a_Normal");
        m_BumpTangentParam = GLES20.glGetAttribLocation(m_BumpProgram, "a_Tangent");

        m_BumpTextureParam = GLES20.glGetUniformLocation(m_BumpProgram, "u_Texture");
        m_BumpNormalMapParam = GLES20.glGetUniformLocation(m_BumpProgram, "u_NormalMap");
        m_BumpCubeMapParam = GLES20.glGetUniformLocation(m_BumpProgram, "u_CubeMap");
    }

    /**
     * Makes the main program current, enables its five attribute arrays, ties samplers to units
     * and uploads the three shared matrices; maxTextures must not exceed the m_MaxTextures used at
     * init, or m_MultiTexParam is indexed past its end.
     */
    public void SetShaderParams(int maxTextures)
    {
        GLES20.glUseProgram(m_MainProgram);

        GLES20.glEnableVertexAttribArray(m_MainPositionParam);
        GLES20.glEnableVertexAttribArray(m_MainFireflyParam);
        GLES20.glEnableVertexAttribArray(m_MainColorParam);
        GLES20.glEnableVertexAttribArray(m_MainTexCoordParam);
        GLES20.glEnableVertexAttribArray(m_MainTextureIndexParam);

        GLES20.glUniform1i(m_MainTextureParam, 0);

        // Sampler u_MultiTex i is tied to unit i, so a texture bound on unit 3 is what u_MultiTex3
        // samples; glUniform1i writes to the current program, which is why glUseProgram comes
        // first.
        for (int i = 0; i < maxTextures; i++)
        {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glUniform1i(m_MultiTexParam[i], i);
        }

        // Leaves unit 0 active so later glBindTexture calls land on the unit that u_Texture reads.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // Uploads the matrices last computed by SetModelViewFromMatrix; transpose is false because
        // android.opengl.Matrix already uses the column-major layout GL expects.
        GLES20.glUniformMatrix4fv(m_MainModelParam, 1, false, m_Model, 0);
        GLES20.glUniformMatrix4fv(m_MainModelViewParam, 1, false, m_ModelView, 0);
        GLES20.glUniformMatrix4fv(m_MainModelViewProjectionParam, 1, false, m_ModelViewProjection, 0);

    }

    /**
     * Same sequence for the line program: make it current, enable its position and color arrays,
     * upload the shared matrices; it has no samplers.
     */
    public void SetLineShaderParams()
    {
        GLES20.glUseProgram(m_LineProgram);

        GLES20.glEnableVertexAttribArray(m_LinePositionParam);
        GLES20.glEnableVertexAttribArray(m_LineColorParam);

        GLES20.glUniformMatrix4fv(m_LineModelParam, 1, false, m_Model, 0);
        GLES20.glUniformMatrix4fv(m_LineModelViewParam, 1, false, m_ModelView, 0);
        GLES20.glUniformMatrix4fv(m_LineModelViewProjectionParam, 1, false, m_ModelViewProjection, 0);
    }

    /**
     * Makes the glow program current and ties its single sampler to unit 0 before uploading the
     * shared matrices.
     */
    public void SetGlowShaderParams()
    {
        GLES20.glUseProgram(m_GlowProgram);
        GLES20.glEnableVertexAttribArray(m_GlowPositionParam);
        GLES20.glEnableVertexAttribArray(m_GlowTexCoordParam);
        GLES20.glEnableVertexAttribArray(m_GlowColorParam);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUniform1i(m_GlowTextureParam, 0);

        GLES20.glUniformMatrix4fv(m_GlowModelParam, 1, false, m_Model, 0);
        GLES20.glUniformMatrix4fv(m_GlowModelViewParam, 1, false, m_ModelView, 0);
        GLES20.glUniformMatrix4fv(m_GlowModelViewProjectionParam, 1, false, m_ModelViewProjection, 0);

    }

    /**
     * Makes the bump program current, enables its four attribute arrays, assigns samplers and
     * uploads the shared matrices; a CheckGLError follows every call, so a thrown error's label
     * names the exact step that raised it.
     */
    public void SetBumpShaderParams()
    {
        CheckGLError("fuck");
        GLES20.glUseProgram(m_BumpProgram);
        CheckGLError("m_BumpProgram");

        GLES20.glEnableVertexAttribArray(m_BumpPositionParam);
        CheckGLError("m_BumpPositionParam");
        GLES20.glEnableVertexAttribArray(m_BumpTexCoordParam);
        CheckGLError("m_BumpTexCoordParam");
        GLES20.glEnableVertexAttribArray(m_BumpNormalParam);
        CheckGLError("m_BumpNormalParam");
        GLES20.glEnableVertexAttribArray(m_BumpTangentParam);
        CheckGLError("m_BumpTangentParam");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUniform1i(m_BumpTextureParam, 0);
        CheckGLError("m_BumpTextureParam");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glUniform1i(m_BumpNormalMapParam, 0);
        CheckGLError("m_BumpNormalMapParam");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glUniform1i(m_BumpCubeMapParam, 0);
        CheckGLError("m_BumpCubeMapParam");

        GLES20.glUniformMatrix4fv(m_BumpModelParam, 1, false, m_Model, 0);
        CheckGLError("m_BumpModelParam");
        GLES20.glUniformMatrix4fv(m_BumpModelViewParam, 1, false, m_ModelView, 0);
        CheckGLError("m_BumpModelViewParam");
        GLES20.glUniformMatrix4fv(m_BumpModelViewProjectionParam, 1, false, m_ModelViewProjection, 0);
        CheckGLError("m_BumpModelViewProjectionParam");
    }

    /**
     * Points each main-program attribute at a client-side buffer; stride 0 means each buffer is
     * tightly packed, and every buffer must cover each vertex the next draw reads. Call it after
     * SetShaderParams, which enabled these arrays and made the program current.
     */
    public void SetMainData(FloatBuffer posBuffer, FloatBuffer colorBuffer, FloatBuffer texCoordBuffer, FloatBuffer texIndexBuffer, FloatBuffer fireflyBuffer)
    {
        GLES20.glVertexAttribPointer(m_MainPositionParam, C_Util.FLOATS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, posBuffer);
        // The firefly attribute takes as many components per vertex as the position does.
        GLES20.glVertexAttribPointer(m_MainFireflyParam, C_Util.FLOATS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, fireflyBuffer);
        GLES20.glVertexAttribPointer(m_MainColorParam, C_Util.FLOATS_PER_COLOR, GLES20.GL_FLOAT, false, 0, colorBuffer);
        GLES20.glVertexAttribPointer(m_MainTexCoordParam, C_Util.FLOATS_PER_TEX_COORD, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glVertexAttribPointer(m_MainTextureIndexParam, C_Util.FLOATS_PER_TEX_INDEX, GLES20.GL_FLOAT, false, 0, texIndexBuffer);
        // Re-ties u_Texture to unit 0; this writes to whichever program is current, so the main
        // program must be current.
        GLES20.glUniform1i(m_MainTextureParam, 0);
    }

    /**
     * Sets the glow program's three attribute pointers from tightly packed client buffers and ties
     * its sampler to unit 0; the glow program must be current.
     */
    public void SetGlowData(FloatBuffer posBuffer, FloatBuffer texCoordBuffer, FloatBuffer colorBuffer)
    {
        GLES20.glVertexAttribPointer(m_GlowPositionParam, C_Util.FLOATS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, posBuffer);
        GLES20.glVertexAttribPointer(m_GlowTexCoordParam, C_Util.FLOATS_PER_TEX_COORD, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glVertexAttribPointer(m_GlowColorParam, C_Util.FLOATS_PER_COLOR, GLES20.GL_FLOAT, false, 0, colorBuffer);
        GLES20.glUniform1i(m_GlowTextureParam, 0);
    }

    /**
     * Sets the bump program's four attribute pointers from tightly packed client buffers; call it
     * after SetBumpShaderParams, with the bump program current.
     */
    public void SetBumpData(FloatBuffer posBuffer, FloatBuffer texCoordBuffer, FloatBuffer normalBuffer, FloatBuffer tangentBuffer)
    {
        GLES20.glVertexAttribPointer(m_BumpPositionParam, C_Util.FLOATS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, posBuffer);
        GLES20.glVertexAttribPointer(m_BumpTexCoordParam, C_Util.FLOATS_PER_TEX_COORD, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glVertexAttribPointer(m_BumpNormalParam, C_Util.FLOATS_PER_NORMAL, GLES20.GL_FLOAT, false, 0, normalBuffer);
        GLES20.glVertexAttribPointer(m_BumpTangentParam, C_Util.FLOATS_PER_TANGENT, GLES20.GL_FLOAT, false, 0, tangentBuffer);

        // Final sampler assignment: base texture on unit 0, normal map on unit 1, cube map on unit
        // 2; these replace the values written by SetBumpShaderParams, so the textures must be
        // bound to these three units.
        GLES20.glUniform1i(m_BumpTextureParam, 0);
        GLES20.glUniform1i(m_BumpNormalMapParam, 1);
        GLES20.glUniform1i(m_BumpCubeMapParam, 2);
    }

    /**
     * Only position and color feed the line program, both tightly packed; call after
     * SetLineShaderParams.
     */
    public void SetLineData(FloatBuffer posBuffer, FloatBuffer colorBuffer)
    {
        GLES20.glVertexAttribPointer(m_LinePositionParam, C_Util.FLOATS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, posBuffer);
        GLES20.glVertexAttribPointer(m_LineColorParam, C_Util.FLOATS_PER_COLOR, GLES20.GL_FLOAT, false, 0, colorBuffer);
    }

    /**
     * Reads the shader source from a raw resource, compiles it as the given type and returns the
     * handle; it throws a RuntimeException if creation or compilation fails, so callers never
     * receive a 0 handle.
     */
    public int LoadGLShader(Resources resources, int type, int resId)
    {
        String code = C_Util.ReadRawTextFile(resources, resId);
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);

        final int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

        // If the compilation failed, delete the shader.
        if (compileStatus[0] == 0)
        {
            // The info log goes to logcat before the shader is deleted, since it cannot be read
            // afterwards.
            Log.e(TAG, "Error compiling shader: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }

        // Catches both a failed compile and glCreateShader returning 0.
        if (shader == 0)
        {
            throw new RuntimeException("Error creating shader.");
        }
        return shader;
    }

    /**
     * Same as the four-argument form with mipmaps turned on.
     */
    public static int LoadTexture(Context context, int resId, boolean linearFilter)
    {
        return LoadTexture(context, resId, linearFilter, true);
    }

    /**
     * Creates a 2D texture from a drawable resource and leaves it bound on the active unit. The
     * bitmap is decoded without scaling, the filters are set from the two flags, level 0 is
     * uploaded and the mip chain is built when asked. Throws if no texture name could be
     * generated.
     */
    public static int LoadTexture(Context context, int resId, boolean linearFilter, boolean mipMap)
    {
        final int[] textureHandle = new int[1];
        GLES20.glGenTextures(1, textureHandle, 0);

        if (textureHandle[0] != 0)
        {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false keeps the decoded size equal to the image's pixel size, whatever
            // density folder the resource sits in.
            options.inScaled = false;   //No pre-scaling

            options.inDither = false;

            // Read in the resource
            final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);

            // Bind to the texture in OpenGL
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);

            // Set filtering
            if (linearFilter)
            {
                // Linear with mipmaps blends within and between levels, and nearest with mipmaps
                // takes one texel from the closest level. Without mipmaps the min filter must
                // avoid mipmap modes, since a texture with a mipmap min filter and only level 0 is
                // incomplete in GL.
                if (mipMap)
                {
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                }
                else
                {
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                }
            }
            else
            {
                if (mipMap)
                {
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST_MIPMAP_NEAREST);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
                }
                else
                {
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
                }
            }

            // Load the bitmap into the bound texture.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

            //Generate the mip maps
            if (mipMap)
            {
                // Builds the remaining levels from level 0, which the mipmap min filters chosen
                // above require.
                GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
            }


            // Recycle the bitmap, since its data has been loaded into OpenGL.
            bitmap.recycle();
        }

        // Only a failed glGenTextures reaches this with a 0 handle.
        if (textureHandle[0] == 0)
        {
            throw new RuntimeException("Error loading texture.");
        }

        return textureHandle[0];
    }

    /**
     * Builds a cube-map texture from six drawable resources decoded without scaling, uses linear
     * filtering with no mipmaps, and frees all six bitmaps once they are uploaded.
     */
    public static int LoadCubeMap(Context context, int rt, int lf, int up, int dn, int ft, int bk)
    {
        final int[] textureHandle = new int[1];
        GLES20.glGenTextures(1, textureHandle, 0);

        if (textureHandle[0] != 0)
        {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;   //No pre-scaling

            options.inDither = false;

            // Read in the resources
            Bitmap[] bitmaps = new Bitmap[6];
            // Bitmaps are decoded in argument order rt, lf, up, dn, ft, bk into indexes 0 to 5.
            // The upload below maps them to faces by index: +X from 3 (dn), -X from 2 (up), +Y
            // from 0 (rt), -Y from 5 (bk), +Z from 4 (ft) and -Z from 1 (lf).
            bitmaps[0] = BitmapFactory.decodeResource(context.getResources(), rt, options);
            bitmaps[1] = BitmapFactory.decodeResource(context.getResources(), lf, options);
            bitmaps[2] = BitmapFactory.decodeResource(context.getResources(), up, options);
            bitmaps[3] = BitmapFactory.decodeResource(context.getResources(), dn, options);
            bitmaps[4] = BitmapFactory.decodeResource(context.getResources(), ft, options);
            bitmaps[5] = BitmapFactory.decodeResource(context.getResources(), bk, options);

            // Bind to the texture in OpenGL
            GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, textureHandle[0]);

            // Set filtering

            GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            // Both filters are linear and no mip levels are built, so each face needs only level 0
            // for the cube map to be complete.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);


            // Load the bitmap into the bound texture.

            GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X, 0, bitmaps[3], 0);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_X, 0, bitmaps[2], 0);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Y, 0, bitmaps[0], 0);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y, 0, bitmaps[5], 0);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Z, 0, bitmaps[4], 0);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z, 0, bitmaps[1], 0);


            // All six bitmaps are freed after upload; GL keeps its own copy of the face data.
            for (int i = 0; i < 6; i++)
            {
                bitmaps[i].recycle();
            }
        }

        if (textureHandle[0] == 0)
        {
            throw new RuntimeException("Error loading texture.");
        }

        return textureHandle[0];
    }

    //Note: doesn't recycle pixels
    public static int LoadTextureFromBuffer(int[] pixels, int width, int height, boolean linearFilter, boolean mipMap)
    {
        // Wraps the ARGB pixel array in a width by height bitmap and uploads it the way
        // LoadTexture does. pixels must hold at least width*height entries in row-major order with
        // stride width; for example, 64 by 32 needs 2048 ints.
        final int[] textureHandle = new int[1];
        GLES20.glGenTextures(1, textureHandle, 0);

        if (textureHandle[0] != 0)
        {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            // Bind to the texture in OpenGL
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);

            // Set filtering
            if (linearFilter)
            {
                // Same filter table as in LoadTexture.
                if (mipMap)
                {
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                }
                else
                {
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                }
            }
            else
            {
                if (mipMap)
                {
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST_MIPMAP_NEAREST);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
                }
                else
                {
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
                }
            }

            // Load the bitmap into the bound texture.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

            //Generate the mip maps
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);

            // Only the temporary bitmap is freed; the caller's pixels array is left as it is.
            bitmap.recycle();
        }

        if (textureHandle[0] == 0)
        {
            throw new RuntimeException("Error loading texture.");
        }

        return textureHandle[0];
    }

    /**
     * Stores a pending pixel upload without touching GL, so it can be called off the GL thread.
     * The volatile flag is written last, so a thread that reads it as true also sees the fields
     * written before it.
     */
    public void QueueLoadTexture(int[] pixels, int width, int height, boolean linearFilter, boolean mipMap)
    {
        //Set up the data
        m_QueuePixels = pixels;
        m_QueueWidth = width;
        m_QueueHeight = height;
        m_QueueLinearFilter = linearFilter;
        m_QueueMipMap = mipMap;

        //Set the flag
        m_QueuedTextureLoad = true;
    }

    /**
     * Tells the GL side whether a pending upload is waiting for LoadQueuedTexture.
     */
    public boolean QueuedTextureLoad()
    {
        return m_QueuedTextureLoad;
    }

    /**
     * Must run on the GL thread. Uploads the pending pixels, records the handle for
     * GetQueuedTextureID, then clears the flag so the same data is not uploaded twice. If
     * LoadTextureFromBuffer throws, the flag stays set.
     */
    public void LoadQueuedTexture()
    {
        m_QueuedTextureID = LoadTextureFromBuffer(m_QueuePixels, m_QueueWidth, m_QueueHeight, m_QueueLinearFilter, m_QueueMipMap);
        m_QueuedTextureLoad = false;
    }

    public int GetQueuedTextureID()
    {
        return m_QueuedTextureID;
    }

    /**
     * Binds the handle on the active unit, then deletes it; GL resets a deleted texture's bindings
     * to 0, so that unit holds no 2D texture afterwards, and deleting 0 or an unused name is
     * ignored.
     */
    public static void DeleteTexture(int textureHandle)
    {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle);
        int[] temp = new int[1];
        temp[0] = textureHandle;
        GLES20.glDeleteTextures(1, temp, 0);
    }

    /**
     * Reads one GL error flag and, if it is set, logs it with the label and throws. The label
     * therefore points at the step just run. Each glGetError call clears only one flag.
     */
    public static void CheckGLError(String label)
    {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR)
        {
            Log.e(TAG, label + ": glError " + error);
            throw new RuntimeException(label + ": glError " + error);
        }
    }

    /**
     * Rebuilds the fixed camera matrix, at (0, 0, CAMERA_Z) looking at the origin with +Y up, and
     * copies the head pose into m_HeadView; call it once per frame before UpdateEyeTransform.
     */
    public void UpdateHeadTransform(HeadTransform hdTf)
    {
        // Set the camera position and viewing direction
        Matrix.setLookAtM(m_Camera, 0, 0.0f, 0.0f, CAMERA_Z, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);

        hdTf.getHeadView(m_HeadView, 0);
    }

    /**
     * m_View = eyeView * m_Camera, so the camera is applied to a point first and the eye's view
     * second. Call this for each eye before SetModelViewFromMatrix.
     */
    public void UpdateEyeTransform(Eye eye)
    {
        Matrix.multiplyMM(m_View, 0, eye.getEyeView(), 0, m_Camera, 0);

        m_Perspective = eye.getPerspective(Z_NEAR, Z_FAR);
    }

    /**
     * Hands this object to the C_WadViewState method of the same name, which receives access to
     * the public matrices here.
     */
    public void UpdateEyeRecordHack(C_WadViewState wadViewState)
    {
        wadViewState.UpdateEyeRecordHack(this);
    }

    /**
     * Copies the first 16 entries of modelMat into m_Model, then derives m_ModelView = m_View *
     * model and m_ModelViewProjection = m_Perspective * m_ModelView; m_View and m_Perspective must
     * already hold the current eye's values.
     */
    public void SetModelViewFromMatrix(float[] modelMat)
    {
        for (int i = 0; i < 16; i++)
        {
            m_Model[i] = modelMat[i];
        }

        // Matrix.multiplyMM gives undefined results when the output overlaps an input, which is
        // why each product goes to its own array.
        Matrix.multiplyMM(m_ModelView, 0, m_View, 0, modelMat, 0);
        Matrix.multiplyMM(m_ModelViewProjection, 0, m_Perspective, 0, m_ModelView, 0);
    }

    //STATICS
    //Int keys to fragment shaders with static arrays for multiple textures
    private static int GetFragShaderInt(int maxTextures)
    {
        // Maps a power-of-two texture count to the raw fragment shader with that many samplers;
        // any other count, such as 3 or 128, takes the default branch and gets the one-texture
        // source.
        switch (maxTextures)
        {
            default:
            case 1:
                return R.raw.multitex_fragment_1;
            case 2:
                return R.raw.multitex_fragment_2;
            case 4:
                return R.raw.multitex_fragment_4;
            case 8:
                return R.raw.multitex_fragment_8;
            case 16:
                return R.raw.multitex_fragment_16;
            case 32:
                return R.raw.multitex_fragment_32;
            case 64:
                return R.raw.multitex_fragment_64;
        }
    }
}
