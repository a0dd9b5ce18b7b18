/*
 * Loads a map's vertices, linedefs, sidedefs, sectors, things, segs, subsectors, partition nodes
 * and blockmap from lumps of a WAD file, then builds render data from them. GenerateGLBuffers must
 * follow loading: it computes partition lines, clips each subsector's convex floor polygon out of
 * its ancestors' partition lines and its own segs, grows node bounding boxes from the resulting
 * triangles, and places sprites. ComputeDoorData marks door and lift sectors and the subsectors
 * they touch. OpenDoor, LowerLift and UpdateDoors then move sector heights, and a subsector
 * rewrites its vertex heights and texture coordinates while its count of moving neighbours is
 * positive. Each frame, UpdateInitialCulling clears the occlusion lists and DrawFinal walks the
 * node tree near side first, adding each drawn subsector's closed lines as angular blockers that
 * hide farther node boxes.
 */
package wad.com.wadviewer;

import android.util.Log;

import com.google.vr.sdk.base.HeadTransform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Every map array is a field here and the record classes are inner classes, so S_Node,
 * S_Subsector, S_Linedef and the rest index m_Nodes, m_Segs, m_Sidedefs and m_Sectors of their
 * enclosing C_Map directly. The arrays must be loaded before any of those methods run.
 */
public class C_Map {
    //raw map data
    private int m_PlayerX, m_PlayerY;

    /**
     * Records refer to each other by index into these arrays: a linedef's m_V0 and m_V1 into
     * m_Vertexes, its sidedef fields into m_Sidedefs, a sidedef's m_SectorIndex into m_Sectors, a
     * seg's m_LinedefIndex into m_Linedefs, and a subsector's m_StartIndex into m_Segs. The
     * loaders fill each array in file order so these indices line up.
     */
    private S_Vertex[] m_Vertexes;
    private S_Linedef[] m_Linedefs;
    private S_Sidedef[] m_Sidedefs;
    private S_Sector[] m_Sectors;
    private S_Thing[] m_Things;
    private S_Seg[] m_Segs;
    private S_Subsector[] m_Subsectors;
    private S_Node[] m_Nodes;
    /**
     * Created up front so GetBlockmap never returns null; when no blockmap lump is given, its
     * m_Blocks stays null and its header fields stay zero.
     */
    private S_Blockmap m_Blockmap = new S_Blockmap();

    /**
     * Capacity of the line array in GenerateConvexHull, which holds one line per ancestor
     * partition plus one per seg of the subsector being built, so tree depth plus seg count must
     * stay within it.
     */
    final int MAX_SUBSECTOR_LINES = 1024;

    //doors
    private int[] m_DoorSectors;
    /**
     * Compact lists of sector indices filled by ComputeDoorData and walked by UpdateDoors; both
     * stay null until ComputeDoorData has run.
     */
    private int[] m_LiftSectors;

    //blocking queue for occlusion
    private C_WallBlocking m_WallBlocking = new C_WallBlocking();

    //debug data
    int m_DebugIndex = 0;
    /**
     * Cleared at the start of DrawFinal. m_DebugIndex, also cleared there, is advanced after every
     * child slot of the tree walk and compared with the caller's subVisiblePosition to pick one
     * node for the debug flag.
     */
    int m_NumRenders = 0;

    //fireflies
    private int m_FireflyCounter = 0;

    //automap
    private C_Automap m_Automap = new C_Automap();

    //debugging
    private boolean m_HideAllFloors = false;
    private boolean m_HideAllCeilings = false;

    private int m_CurrentNodeIndex = 0;

    /**
     * Each lump is read by opening the file again, skipping to the lump's offset and reading
     * 16-bit fields record by record. Record counts are the lump size divided by the record size,
     * so trailing bytes that do not fill a whole record are ignored. Things, segs, subsectors,
     * nodes and blockmap are optional; their arrays stay null when the lump is null. On a file
     * error the message is logged and the method returns normally, leaving any arrays it had
     * started with null entries.
     */
    public void LoadMapFromFile(C_WadFile.S_Lump vertexLump, C_WadFile.S_Lump linedefLump, C_WadFile.S_Lump sidedefLump,
                C_WadFile.S_Lump sectorLump, C_WadFile.S_Lump thingLump, C_WadFile.S_Lump segLump,
                C_WadFile.S_Lump subsectorLump, C_WadFile.S_Lump nodeLump, C_WadFile.S_Lump blockmapLump,
                String wadPath, String[] flatNames, int[] flatTexHandles, C_TextureManager.S_Texture[] textures) {
        int i;

        // Four bytes per vertex, two 16-bit coordinates; a 40-byte lump gives 10 vertices.
        int numVertices = vertexLump.m_Size / 4;
        m_Vertexes = new S_Vertex[numVertices];

        // Fourteen bytes per linedef, matching the seven 16-bit fields read in the loop below.
        int numLinedefs = linedefLump.m_Size / 14;
        m_Linedefs = new S_Linedef[numLinedefs];

        // Thirty bytes per sidedef: two offsets, three 8-byte texture names and a sector index, 2
        // + 2 + 8 + 8 + 8 + 2.
        int numSidedefs = sidedefLump.m_Size / 30;
        m_Sidedefs = new S_Sidedef[numSidedefs];

        // Twenty-six bytes per sector: two heights, two 8-byte flat names, then light, special and
        // tag, 2 + 2 + 8 + 8 + 2 + 2 + 2.
        int numSectors = sectorLump.m_Size / 26;
        m_Sectors = new S_Sector[numSectors];

        int numThings = 0;
        if (thingLump != null)
        {
            // Ten bytes per thing, five 16-bit fields.
            numThings = thingLump.m_Size / 10;
            m_Things = new S_Thing[numThings];
        }

        int numSegs = 0;
        if (segLump != null)
        {
            // Twelve bytes per seg, six 16-bit fields.
            numSegs = segLump.m_Size / 12;
            m_Segs = new S_Seg[numSegs];
        }

        int numSubsectors = 0;
        if (subsectorLump != null)
        {
            // Four bytes per subsector: a seg count and the index of its first seg.
            numSubsectors = subsectorLump.m_Size / 4;
            m_Subsectors = new S_Subsector[numSubsectors];
        }

        int numNodes = 0;
        if (nodeLump != null)
        {
            // Twenty-eight bytes per node: four partition values, two bounding boxes of four
            // values each, and two child references, fourteen 16-bit fields in all.
            numNodes = nodeLump.m_Size / 28;
            m_Nodes = new S_Node[numNodes];
        }

        File wadFile = new File(wadPath);
        // One reusable two-byte buffer; every 16-bit field below goes through it and is decoded by
        // ByteToShort.
        byte[] twoBytes = new byte[2];
        try
        {
            FileInputStream fileInput;

            //process vertices
            fileInput = new FileInputStream(wadFile);
            // Each lump gets a fresh stream positioned from the start of the file, so the lumps
            // can be read in any order regardless of where they sit.
            fileInput.skip(vertexLump.m_FileOffset);
            for (i = 0; i < numVertices; i++)
            {
                m_Vertexes[i] = new S_Vertex();

                fileInput.read(twoBytes);
                // Coordinates are decoded signed, so 0xFFFF becomes -1 rather than 65535.
                m_Vertexes[i].x = (short) ByteToShort(twoBytes, false);

                fileInput.read(twoBytes);
                m_Vertexes[i].y = (short)ByteToShort(twoBytes, false);
            }
            fileInput.close();

            //linedefs
            fileInput = new FileInputStream(wadFile);
            fileInput.skip(linedefLump.m_FileOffset);
            for (i = 0; i < numLinedefs; i++)
            {
                m_Linedefs[i] = new S_Linedef();

                fileInput.read(twoBytes);
                // Vertex indices are decoded unsigned, so values above 32767 stay positive and
                // still index m_Vertexes.
                m_Linedefs[i].m_V0 = ByteToShort(twoBytes, true);

                fileInput.read(twoBytes);
                m_Linedefs[i].m_V1 = ByteToShort(twoBytes, true);

                fileInput.read(twoBytes);
                m_Linedefs[i].m_Flags = ByteToShort(twoBytes, true);

                fileInput.read(twoBytes);
                m_Linedefs[i].m_Type = ByteToShort(twoBytes, true);

                fileInput.read(twoBytes);
                m_Linedefs[i].m_Tag = ByteToShort(twoBytes, true);

                fileInput.read(twoBytes);
                // Sidedef indices are decoded signed: 0xFFFF becomes -1, which is what the many
                // `>= 0` checks in this class treat as a missing side.
                m_Linedefs[i].m_FrontSidedef = ByteToShort(twoBytes, false);

                fileInput.read(twoBytes);
                m_Linedefs[i].m_BackSidedef = ByteToShort(twoBytes, false);
            }
            fileInput.close();

            //sidedefs
            int j;

            fileInput = new FileInputStream(wadFile);
            fileInput.skip(sidedefLump.m_FileOffset);
            for (i = 0; i < numSidedefs; i++)
            {
                m_Sidedefs[i] = new S_Sidedef();

                fileInput.read(twoBytes);
                m_Sidedefs[i].m_X = (short) ByteToShort(twoBytes, false);

                fileInput.read(twoBytes);
                m_Sidedefs[i].m_Y = (short) ByteToShort(twoBytes, false);

                // Each read fills the sidedef's 8-byte name array in place; zero bytes in it are
                // dropped later when FindTextureIndices builds the name strings.
                fileInput.read(m_Sidedefs[i].m_UpperTexture);
                fileInput.read(m_Sidedefs[i].m_LowerTexture);
                fileInput.read(m_Sidedefs[i].m_MiddleTexture);
                fileInput.read(twoBytes);
                // Decoded unsigned, so the sector index is never negative.
                m_Sidedefs[i].m_SectorIndex = ByteToShort(twoBytes, true);

                // Passing the flat count as the first index places wall textures after all flats
                // in one shared index space; AddWall and GenerateConvexHull subtract numflats
                // again to reach m_Textures. Without the name tables the sidedef keeps its -1
                // defaults.
                if (textures != null && flatNames != null)
                    m_Sidedefs[i].FindTextureIndices(textures, flatNames.length);
            }
            fileInput.close();

            //sectors
            fileInput = new FileInputStream(wadFile);
            fileInput.skip(sectorLump.m_FileOffset);
            for (i = 0; i < numSectors; i++)
            {
                m_Sectors[i] = new S_Sector();

                fileInput.read(twoBytes);
                m_Sectors[i].m_FloorHeight = (short) ByteToShort(twoBytes, false);
                // Each height is kept as the raw map value and as a scaled float; a raw 128
                // becomes 4.608. The current value starts equal to the original and is the one
                // doors and lifts move, while the original is the rest position they return to.
                m_Sectors[i].m_OriginalFloorHeight = m_Sectors[i].m_FloorHeight * 0.036f;
                m_Sectors[i].m_CurrentFloorHeight = m_Sectors[i].m_OriginalFloorHeight;

                fileInput.read(twoBytes);
                m_Sectors[i].m_CeilingHeight = (short) ByteToShort(twoBytes, false);
                m_Sectors[i].m_OriginalCeilingHeight = m_Sectors[i].m_CeilingHeight * 0.036f;
                m_Sectors[i].m_CurrentCeilingHeight = m_Sectors[i].m_OriginalCeilingHeight;

                fileInput.read(m_Sectors[i].m_FloorFlat);
                fileInput.read(m_Sectors[i].m_CeilingFlat);

                fileInput.read(twoBytes);
                m_Sectors[i].m_LightLevel = (short) ByteToShort(twoBytes, false);

                fileInput.read(twoBytes);
                m_Sectors[i].m_Special = ByteToShort(twoBytes, true);

                fileInput.read(twoBytes);
                m_Sectors[i].m_Tag = ByteToShort(twoBytes, true);

                // Without flat names the flat indices keep their int default of 0 and the name
                // strings stay null.
                if (flatNames != null)
                    m_Sectors[i].FindFlatIndices(flatNames, flatTexHandles);
            }
            fileInput.close();

            if (thingLump != null)
            {
                //things
                fileInput = new FileInputStream(wadFile);
                fileInput.skip(thingLump.m_FileOffset);
                for (i = 0; i < numThings; i++)
                {
                    m_Things[i] = new S_Thing();

                    fileInput.read(twoBytes);
                    m_Things[i].m_X = (short) ByteToShort(twoBytes, false);

                    fileInput.read(twoBytes);
                    m_Things[i].m_Y = (short) ByteToShort(twoBytes, false);

                    fileInput.read(twoBytes);
                    m_Things[i].m_Angle = (short) ByteToShort(twoBytes, false);

                    fileInput.read(twoBytes);
                    m_Things[i].m_Type = (short) ByteToShort(twoBytes, false);

                    fileInput.read(twoBytes);
                    m_Things[i].m_SpawnFlags = (short) ByteToShort(twoBytes, false);

                    // The player start is the last thing of type 1 in the lump; with none,
                    // GetPlayerX and GetPlayerY return 0. The values stay in raw map units.
                    if (m_Things[i].m_Type == 1)
                    {
                        m_PlayerX = m_Things[i].m_X;
                        m_PlayerY = m_Things[i].m_Y;
                    }
                }
                fileInput.close();
            }

            if (segLump != null)
            {
                //segs
                fileInput = new FileInputStream(wadFile);
                fileInput.skip(segLump.m_FileOffset);
                for (i = 0; i < numSegs; i++)
                {
                    m_Segs[i] = new S_Seg();

                    fileInput.read(twoBytes);
                    // Seg vertex indices are decoded signed and cast to short, so they index
                    // m_Vertexes correctly only up to 32767.
                    m_Segs[i].m_V0 = (short) ByteToShort(twoBytes, false);

                    fileInput.read(twoBytes);
                    m_Segs[i].m_V1 = (short) ByteToShort(twoBytes, false);

                    fileInput.read(twoBytes);
                    m_Segs[i].m_Angle = (short) ByteToShort(twoBytes, false);

                    fileInput.read(twoBytes);
                    m_Segs[i].m_LinedefIndex = (short) ByteToShort(twoBytes, false);

                    fileInput.read(twoBytes);
                    // The drawing code treats direction 0 as the seg running along the linedef's
                    // front sidedef and any other value as the back one.
                    m_Segs[i].m_Direction = (short) ByteToShort(twoBytes, false);

                    fileInput.read(twoBytes);
                    m_Segs[i].m_LinedefOffset = (short) ByteToShort(twoBytes, false);
                }
                fileInput.close();
            }

            if (subsectorLump != null)
            {
                //ssectors
                fileInput = new FileInputStream(wadFile);
                fileInput.skip(subsectorLump.m_FileOffset);
                for (i = 0; i < numSubsectors; i++)
                {
                    m_Subsectors[i] = new S_Subsector();

                    fileInput.read(twoBytes);
                    // A subsector owns m_NumSegs consecutive segs starting at m_StartIndex in
                    // m_Segs.
                    m_Subsectors[i].m_NumSegs = (short) ByteToShort(twoBytes, false);

                    fileInput.read(twoBytes);
                    m_Subsectors[i].m_StartIndex = (short) ByteToShort(twoBytes, false);
                }
                fileInput.close();
            }

            if (nodeLump != null)
            {
                //nodes
                fileInput = new FileInputStream(wadFile);
                fileInput.skip(nodeLump.m_FileOffset);
                for (i = 0; i < numNodes; i++)
                {
                    m_Nodes[i] = new S_Node();

                    fileInput.read(twoBytes);
                    m_Nodes[i].m_X0 = (short) ByteToShort(twoBytes, false);

                    fileInput.read(twoBytes);
                    m_Nodes[i].m_Y0 = (short) ByteToShort(twoBytes, false);

                    fileInput.read(twoBytes);
                    m_Nodes[i].m_DX = (short) ByteToShort(twoBytes, false);

                    fileInput.read(twoBytes);
                    m_Nodes[i].m_DY = (short) ByteToShort(twoBytes, false);

                    fileInput.read(twoBytes);
                    // Box edges are scaled, with top and bottom also negated, exactly as
                    // GeneratePartitionLine scales and negates the partition start, so boxes and
                    // partition lines share one float space.
                    short b0 = (short) ByteToShort(twoBytes, false);
                    m_Nodes[i].m_aabb0Top = b0 * -C_Util.SCALE;

                    fileInput.read(twoBytes);
                    b0 = (short) ByteToShort(twoBytes, false);
                    m_Nodes[i].m_aabb0Bottom = b0 * -C_Util.SCALE;

                    fileInput.read(twoBytes);
                    b0 = (short) ByteToShort(twoBytes, false);
                    m_Nodes[i].m_aabb0Left = b0 * C_Util.SCALE;

                    fileInput.read(twoBytes);
                    b0 = (short) ByteToShort(twoBytes, false);
                    m_Nodes[i].m_aabb0Right = b0 * C_Util.SCALE;

                    fileInput.read(twoBytes);
                    b0 = (short) ByteToShort(twoBytes, false);
                    m_Nodes[i].m_aabb1Top = b0 * -C_Util.SCALE;

                    fileInput.read(twoBytes);
                    b0 = (short) ByteToShort(twoBytes, false);
                    m_Nodes[i].m_aabb1Bottom = b0 * -C_Util.SCALE;

                    fileInput.read(twoBytes);
                    b0 = (short) ByteToShort(twoBytes, false);
                    m_Nodes[i].m_aabb1Left = b0 * C_Util.SCALE;

                    fileInput.read(twoBytes);
                    b0 = (short) ByteToShort(twoBytes, false);
                    m_Nodes[i].m_aabb1Right = b0 * C_Util.SCALE;

                    fileInput.read(twoBytes);
                    // Children are decoded signed and kept as short: a set high bit makes the
                    // value negative, which marks a subsector reference. 0x8005 becomes -32763,
                    // and masking with 0x7FFF gives subsector 5; non-negative values are node
                    // indices.
                    m_Nodes[i].m_Child0 = (short) ByteToShort(twoBytes, false);

                    fileInput.read(twoBytes);
                    m_Nodes[i].m_Child1 = (short) ByteToShort(twoBytes, false);
                }
                fileInput.close();
            }

            if (blockmapLump != null)
            {
                // The blockmap is read with random access because each block list is reached by a
                // pointer, which needs seeks forward and back within the lump.
                RandomAccessFile rawFile = new RandomAccessFile(wadFile, "r");
                rawFile.seek(blockmapLump.m_FileOffset);

                rawFile.read(twoBytes);
                m_Blockmap.m_X = (short) ByteToShort(twoBytes, false);

                rawFile.read(twoBytes);
                m_Blockmap.m_Y = (short) ByteToShort(twoBytes, false);

                rawFile.read(twoBytes);
                m_Blockmap.m_Columns = (short) ByteToShort(twoBytes, false);

                rawFile.read(twoBytes);
                m_Blockmap.m_Rows = (short) ByteToShort(twoBytes, false);
                // Ten columns by twelve rows give 120 blocks, whose pointers need 8 + 240 = 248
                // bytes; a lump smaller than that fails the check below.
                int numBlocks = m_Blockmap.m_Rows * m_Blockmap.m_Columns;
                long blockmapEnd = (long) blockmapLump.m_FileOffset + blockmapLump.m_Size;

                //each block needs a two byte pointer after the eight byte header
                if (numBlocks < 0 || 8L + 2L * numBlocks > blockmapLump.m_Size)
                {
                    // The file is closed before throwing; the exception is caught at the end of
                    // the method and logged like any other read error.
                    rawFile.close();
                    throw new IOException("Invalid blockmap size");
                }

                // Pointers count 2-byte words from the lump start, which is why every seek below
                // multiplies them by two.
                int[] blockPointers = new int[numBlocks];

                for (i = 0; i < numBlocks; i++)
                {
                    rawFile.read(twoBytes);
                    blockPointers[i] = ByteToShort(twoBytes, false);
                }

                m_Blockmap.m_Blocks = new S_Blocklist[numBlocks];
                for (i = 0; i < numBlocks; i++)
                {
                    // First pass over this block's list: count entries without storing them.
                    rawFile.seek(blockmapLump.m_FileOffset + blockPointers[i] * 2);

                    //skip the first entry of the block list
                    rawFile.read(twoBytes);
                    // The first entry of each list is read and ignored, and counting starts after
                    // it.
                    int numBlockLines = 0;

                    while (true)
                    {
                        // Stops at the lump end as well as at the terminator, so a list without a
                        // terminator cannot run past the lump into other data.
                        if (rawFile.getFilePointer() + 2 > blockmapEnd || rawFile.read(twoBytes) < 2)
                            break;

                        // Decoded unsigned so the terminator compares as 0xFFFF; a signed decode
                        // would give -1 and never match.
                        int linedefIndex = ByteToShort(twoBytes, true);

                        if (linedefIndex == 0xFFFF)
                            break;

                        numBlockLines++;
                    }

                    // Second pass: with the count known, the list is allocated exactly and the
                    // file is sent back to just after the skipped first entry.
                    m_Blockmap.m_Blocks[i] = new S_Blocklist(numBlockLines);
                    rawFile.seek(blockmapLump.m_FileOffset + blockPointers[i] * 2 + 2);

                    for (j = 0; j < numBlockLines; j++)
                    {
                        rawFile.read(twoBytes);
                        // Stored as short, so line indices above 32767 are held as negative values
                        // in m_LineIndices.
                        m_Blockmap.m_Blocks[i].m_LineIndices[j] = (short) ByteToShort(twoBytes, true);
                    }
                }

                rawFile.close();
            }

        } catch (FileNotFoundException error) {
            // Both handlers only log; callers get no signal, and the arrays keep whatever was read
            // before the failure.
            Log.e("WadViewer", "ERROR: File " + wadPath + " not found!");
        } catch (IOException error) {
            Log.e("WadViewer", "Error opening file " + wadPath + "!");
        }
    }

    /**
     * Assembles two bytes little-endian, first byte low and second byte high. Bytes {0x34, 0x12}
     * give 0x1234 = 4660; bytes {0xFF, 0xFF} give 65535 with unsigned true, or -1 after the sign
     * step below.
     */
    private int ByteToShort(byte[] bytes, boolean unsigned)
    {
        int value = 0;

        for (int i = 0; i < 2; i++)
        {
            // Java bytes are signed, so 0xFF arrives as -1 and must be lifted back to 255 before
            // shifting, or the OR would smear ones into the high bits.
            int currentByte = bytes[i];
            if (currentByte < 0)
                currentByte += 256; //sign bit

            // i << 3 is 0 then 8, so byte 0 lands in bits 0-7 and byte 1 in bits 8-15.
            value |= currentByte << (i << 3);
        }

        //values are sign-extended only when unsigned is false (opposite of C_Util.ByteToShort)
        if (!unsigned && (value & 0x8000) != 0)
            value -= 65536;

        return value;
    }

    /**
     * Same decoding as ByteToShort with the byte order reversed: the first byte is shifted by 8
     * and the second by 0, so bytes {0x12, 0x34} give 0x1234 = 4660.
     */
    private int LEByteToShort(byte[] bytes, boolean unsigned)
    {
        int value = 0;

        for (int i = 0; i < 2; i++)
        {
            int currentByte = bytes[i];
            if (currentByte < 0)
                currentByte += 256; //sign bit

            value |= currentByte << (8 - (i << 3));
        }

        //values are sign-extended only when unsigned is false (opposite of C_Util.ByteToShort)
        if (!unsigned && (value & 0x8000) != 0)
            value -= 65536;

        return value;
    }

    /**
     * Must run after LoadMapFromFile, and the order inside matters: partition lines first because
     * hull building and the subsector lookup read m_P0, m_P1 and m_Normal; hulls next because
     * bounding-box growth reads their triangle coordinates; boxes before AABB corners; sprites
     * last because they need the tree lookup.
     */
    public void GenerateGLBuffers(C_TextureManager textures, float pupilDistance)
    {
        int i;

        // Allocates the blocker arrays; DrawFinal adds blockers into them, so this must have run
        // before the first draw.
        m_WallBlocking.InitDebug();

        int numNodes = m_Nodes.length;
        // The root is the last node in the lump; every traversal in this class starts there.
        int root = numNodes - 1;
        int numLinedefs = m_Linedefs.length;

        // Converts every node's raw partition into scaled float endpoints and a unit normal.
        for (i = 0; i < numNodes; i++)
            m_Nodes[i].GeneratePartitionLine();

        //compute linedef lengths
        for (i = 0; i < numLinedefs; i++)
        {
            S_Linedef current = m_Linedefs[i];
            S_Vertex verta = m_Vertexes[current.m_V0];
            S_Vertex vertb = m_Vertexes[current.m_V1];

            C_Vector2 a = new C_Vector2(verta.x, verta.y);
            C_Vector2 b = new C_Vector2(vertb.x, vertb.y);

            // Length in raw map units, because the vertices are used unscaled here.
            current.m_Length = b.Minus(a).Length();
        }

        // Room for 1024 ancestor levels, two points each; GenerateConvexHulls writes slot
        // processLevel * 2 and * 2 + 1.
        C_Vector2[] hullPoints = new C_Vector2[1024 * 2];
        GenerateConvexHulls(root, 0, hullPoints, 0, textures);

        //generate bounding boxes for culling
        m_Nodes[root].ExpandBoundingBox();
        // Padding is applied once from the root and recurses to every node, so each box grows by
        // the same amount, scaled by the pupil distance.
        m_Nodes[root].ExpandBoundingBoxExtra(C_Util.BOUNDING_BOX_EXPAND_SCALE * pupilDistance);

        // Corners are taken only after both growth steps so culling uses the final padded boxes.
        for (i = 0; i < numNodes; i++)
            m_Nodes[i].GenerateAABBs();

        // Sprites need each subsector's first sector and a working tree lookup, so they are placed
        // last.
        LoadSprites(textures);
    }

    /**
     * Works in three passes because each subsector's sprite array is sized exactly: count things
     * per subsector, allocate, then create sprites, with AllocateSprites resetting each count so
     * the third pass refills from zero.
     */
    private void LoadSprites(C_TextureManager textures)
    {
        //first run through + count how many are needed in each subsector
        int numThings = m_Things.length;
        for (int i = 0; i < numThings; i++)
        {
            S_Thing current = m_Things[i];
            // Thing positions are converted like vertices in GenerateConvexHull, x scaled and y
            // scaled then negated, so the tree lookup agrees with the built geometry.
            int subsectorIndex = GetSubsectorAt(new C_Vector2(current.m_X * C_Util.SCALE, -C_Util.SCALE * current.m_Y), m_Nodes.length - 1);

            // Every thing is counted, including types the add pass skips, so a sprite array can
            // end in null slots; DrawSprites checks for null.
            m_Subsectors[subsectorIndex].AddSpriteCount();
        }

        //now allocate sprites for each subsector
        int numSubsectors = m_Subsectors.length;
        for (int i = 0; i < numSubsectors; i++)
            m_Subsectors[i].AllocateSprites();

        //now add sprites
        int numThingInfos = textures.m_ThingInfos.length;
        for (int i = 0; i < numThings; i++)
        {
            S_Thing current = m_Things[i];

            //sanity check
            int type = current.m_Type;
            // Types beyond the info table and types with no info are skipped, so they get no
            // sprite.
            if (type < numThingInfos)
            {
                if (textures.m_ThingInfos[type] == null)
                    continue;

                C_Vector2 pos = new C_Vector2(current.m_X * C_Util.SCALE, -C_Util.SCALE * current.m_Y);
                int subsectorIndex = GetSubsectorAt(pos, m_Nodes.length - 1);
                // Integer division turns the thing's facing into a frame offset: an angle of 90
                // gives (450 - 90) / 45 = 8, 0 gives 10, 45 gives 9 and 270 gives 4.
                // UpdateBillboard later adds this and reduces it modulo the frames per thing.
                int angle = (450 - current.m_Angle) / 45;

                m_Subsectors[subsectorIndex].AddSprite(pos, type, angle, textures);
            }
        }
    }

    /**
     * Marks door and lift sectors from linedef types and tags, then for each one records the
     * subsectors whose geometry must be rebuilt while it moves and the height it moves to. Doors
     * rise to just below the lowest neighbouring ceiling; lifts drop according to their lift code.
     */
    public void ComputeDoorData(String mapname, boolean hereticWad)
    {
        //first mark all doors
        int i, j;
        int numSectors = m_Sectors.length;
        // isDoor flags door sectors; isLift holds 0 for none, 1 for lifts lowering to the lowest
        // lower neighbour, or 2 for the highest lower neighbour.
        boolean[] isDoor = new boolean[numSectors];
        int[] isLift = new int[numSectors];

        for (i = 0; i < numSectors; i++)
        {
            isDoor[i] = false;
            isLift[i] = 0;
        }

        int numLinedefs = m_Linedefs.length;
        int numDoors = 0;
        int numLifts = 0;

        for (i = 0; i < numLinedefs; i++)
        {
            S_Linedef current = m_Linedefs[i];
            int tag = current.m_Tag;
            int type = current.m_Type;

            // Only the listed type numbers mark anything; every other linedef type falls through
            // the switch untouched.
            switch (type) {
                //doors found through the linedef's back side
                case 1:
                case 26:
                case 27:
                case 28:
                case 31:
                case 32:
                case 33:
                case 34:
                case 117:
                case 118:
                {
                    //find sector on other side
                    if (current.m_BackSidedef >= 0)
                    {
                        // The door is the sector behind the line; a one-sided line of these types
                        // marks nothing. The isDoor check keeps numDoors at one per sector even
                        // when several lines reach it.
                        j = m_Sidedefs[current.m_BackSidedef].m_SectorIndex;

                        if (!isDoor[j])
                        {
                            isDoor[j] = true;
                            numDoors++;
                        }
                    }
                    break;
                }

                //doors found through the tag
                case 2:
                case 3:
                case 4:
                case 16:
                case 29:
                case 42:
                case 46:
                case 50:
                case 61:
                case 63:
                case 75:
                case 76:
                case 86:
                case 90:
                case 99:
                case 103:
                case 105:
                case 106:
                case 107:
                case 108:
                case 109:
                case 110:
                case 111:
                case 112:
                case 113:
                case 114:
                case 116:
                case 133:
                case 134:
                case 135:
                case 136:
                case 137:
                case 175:
                case 196:
                {
                    // Tag 0 is skipped, so an untagged line never marks all untagged sectors.
                    if (tag != 0)
                    {
                        for (j = 0; j < numSectors; j++)
                        {
                            if (!isDoor[j] && m_Sectors[j].m_Tag == tag)
                            {
                                isDoor[j] = true;
                                numDoors++;
                            }
                        }
                    }
                    break;
                }

                //lifts lowering to the lowest neighbouring floor
                case 10:
                case 21:
                case 23:
                case 37:
                case 38:
                case 60:
                case 62:
                case 82:
                case 84:
                case 88:
                case 120:
                case 121:
                case 122:
                case 123:
                case 159:
                case 177:
                {
                    if (tag != 0)
                    {
                        for (j = 0; j < numSectors; j++)
                        {
                            // The zero check means a sector reached by lines from both lift groups
                            // keeps the code of whichever line came first in the lump.
                            if (isLift[j] == 0 && m_Sectors[j].m_Tag == tag)
                            {
                                isLift[j] = 1;
                                numLifts++;
                            }
                        }
                    }
                    break;
                }

                //lifts lowering to the highest neighbouring floor below them
                case 19:
                case 36:
                case 45:
                case 70:
                case 71:
                case 83:
                case 98:
                case 102:
                {
                    if (tag != 0)
                    {
                        for (j = 0; j < numSectors; j++)
                        {
                            if (isLift[j] == 0 && m_Sectors[j].m_Tag == tag)
                            {
                                isLift[j] = 2;
                                numLifts++;
                            }
                        }
                    }
                    break;
                }
            }
        }

        //there's a few remaining exception cases

        //sectors tagged 666
        int tag666Action = 3;
        if (hereticWad)
            tag666Action = 2;
        else if (mapname.compareTo("E4M6") != 0)
        {
            //a lift unless the map contains a thing of type 72
            tag666Action = 1;
            int numThings = m_Things.length;
            for (j = 0; j < numThings; j++)
            {
                if (m_Things[j].m_Type == 72)
                {
                    tag666Action = 3;
                    break;
                }
            }
        }

        // Only sectors that are not already lifts are considered, so a sector tagged 666 and
        // already set as a lift by a linedef keeps its earlier code.
        for (j = 0; j < numSectors; j++)
        {
            if (isLift[j] == 0 && m_Sectors[j].m_Tag == 666)
            {
                switch (tag666Action) {
                    case 1:
                    case 2:
                        isLift[j] = tag666Action;
                        numLifts++;
                        break;

                    case 3:
                        isDoor[j] = true;
                        numDoors++;
                        break;
                }
            }
        }

        //transfer to compact arrays
        m_DoorSectors = new int[numDoors];
        int curDoor = 0;

        // Every sector's door target starts at the largest float so the minimum search below can
        // only lower it.
        for (i = 0; i < numSectors; i++)
        {
            if (isDoor[i])
                m_DoorSectors[curDoor++] = i;

            m_Sectors[i].m_UpperDoorHeight = Float.MAX_VALUE;
        }

        m_LiftSectors = new int[numLifts];
        int curLift = 0;
        for (i = 0; i < numSectors; i++)
        {
            if (isLift[i] != 0)
            {
                m_LiftSectors[curLift++] = i;

                // Lowest-neighbour lifts start from their own floor and only move lower, so one
                // with no lower neighbour stays at rest height. Highest-below lifts start from
                // -Float.MAX_VALUE and take the largest lower neighbour.
                if (isLift[i] == 1)
                    m_Sectors[i].m_LowerLiftHeight = m_Sectors[i].m_FloorHeight * 0.036f;
                else
                    m_Sectors[i].m_LowerLiftHeight = -Float.MAX_VALUE;
            }
        }

        //now we know what's a door, we need to figure out the shortest ceiling distance
        int numSubsectors = m_Subsectors.length;
        // One slot per subsector is enough because each subsector is listed at most once for a
        // given sector.
        int[] scratchSpace = new int[numSubsectors];
        for (i = 0; i < numSectors; i++)
        {
            // Ordinary sectors get no connected list, which AddRemoveDoorSubsectors relies on by
            // returning early for null.
            if (!isDoor[i] && isLift[i] == 0)
                continue;

            S_Sector curSector = m_Sectors[i];

            //get list of subsectors using this door
            int cur = 0;
            // A subsector counts as connected when any of its segs lies on a linedef with either
            // side in this sector, so subsectors on both sides of the door's lines are included,
            // since their walls change height too. The break stops at the first match, so none is
            // listed twice.
            for (j = 0; j < numSubsectors; j++)
            {
                S_Subsector curSubsector = m_Subsectors[j];

                for (int k = 0; k < curSubsector.m_NumSegs; k++)
                {
                    S_Seg curSeg = m_Segs[curSubsector.m_StartIndex + k];
                    S_Linedef linedef = m_Linedefs[curSeg.m_LinedefIndex];

                    boolean found = false;
                    if (linedef.m_FrontSidedef >= 0)
                    {
                        if (m_Sidedefs[linedef.m_FrontSidedef].m_SectorIndex == i)
                            found = true;
                    }

                    if (linedef.m_BackSidedef >= 0)
                    {
                        if (m_Sidedefs[linedef.m_BackSidedef].m_SectorIndex == i)
                            found = true;
                    }

                    if (found)
                    {
                        scratchSpace[cur++] = j;
                        break;
                    }
                }
            }

            //copy list over
            curSector.m_ConnectedSubsectors = new int[cur];
            for (j = 0; j < cur; j++)
                curSector.m_ConnectedSubsectors[j] = scratchSpace[j];

            //now search through list of lines and determine door's height target
            for (j = 0; j < numLinedefs; j++)
            {
                S_Linedef linedef = m_Linedefs[j];

                // Only two-sided lines give a neighbour to measure against; one-sided lines never
                // set a target or a special type.
                if (linedef.m_FrontSidedef >= 0 && linedef.m_BackSidedef >= 0)
                {
                    S_Sidedef fside = m_Sidedefs[linedef.m_FrontSidedef];
                    S_Sidedef bside = m_Sidedefs[linedef.m_BackSidedef];

                    if (fside.m_SectorIndex == i || bside.m_SectorIndex == i)
                    {
                        if (isDoor[i])
                        {
                            // A sector marked both door and lift is handled as a door here and
                            // never gets lift targets from this loop.
                            linedef.m_SpecialType = C_Util.SPECIAL_DOOR;

                            //capture door's height
                            S_Sector fsector = m_Sectors[fside.m_SectorIndex];
                            S_Sector bsector = m_Sectors[bside.m_SectorIndex];
                            // The target comes from the ceiling on the far side of the line,
                            // whichever side this sector is on.
                            short ceilTarget = (fside.m_SectorIndex == i) ? bsector.m_CeilingHeight : fsector.m_CeilingHeight;
                            // A neighbour ceiling of 128 gives (128 - DOOR_LIP) * 0.036; the
                            // lowest such value over all neighbours becomes the open height.
                            float target = (ceilTarget - C_Util.DOOR_LIP) * 0.036f;
                            if (target < curSector.m_UpperDoorHeight)
                                curSector.m_UpperDoorHeight = target;
                        }
                        else if (isLift[i] != 0)
                        {
                            linedef.m_SpecialType = C_Util.SPECIAL_LIFT;

                            //capture lift's height
                            S_Sector fsector = m_Sectors[fside.m_SectorIndex];
                            S_Sector bsector = m_Sectors[bside.m_SectorIndex];
                            short flrTarget = (fside.m_SectorIndex == i) ? bsector.m_FloorHeight : fsector.m_FloorHeight;
                            float target = flrTarget * 0.036f;
                            // Only neighbours more than 0.001 below the lift's own floor count.
                            // For a lift floor of 64 with neighbours at 0 and 32, code 1 ends at 0
                            // and code 2 at 32 * 0.036 = 1.152.
                            if (target < curSector.m_OriginalFloorHeight - 0.001f)
                            {
                                if (isLift[i] == 1)
                                {
                                    if (target < curSector.m_LowerLiftHeight)
                                        curSector.m_LowerLiftHeight = target;
                                }
                                else
                                {
                                    if (target > curSector.m_LowerLiftHeight)
                                        curSector.m_LowerLiftHeight = target;
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Sets OPENING from any state, so calling it mid-close reverses from the current ceiling
     * height. Each call increments the connected subsectors' update count; the count drops once
     * per completed cycle, at CLOSING_LASTFRAME.
     */
    public void OpenDoor(int doorSectorIndex)
    {
        S_Sector sector = m_Sectors[doorSectorIndex];
        sector.m_DoorState = DoorState.OPENING;

        AddRemoveDoorSubsectors(sector, true);
    }

    /**
     * Lift counterpart of OpenDoor: sets LOWERING from any state and increments the connected
     * subsectors' update count, which drops again at RISING_LASTFRAME.
     */
    public void LowerLift(int sectorIndex)
    {
        S_Sector sector = m_Sectors[sectorIndex];
        sector.m_LiftState = LiftState.LOWERING;

        AddRemoveDoorSubsectors(sector, true);
    }

    /**
     * Advances every door and lift by deltaTime and returns true when any of them changed height
     * or finished a move this call. The OPEN and LOWERED waits alone do not request a redraw.
     */
    public boolean UpdateDoors(float deltaTime)
    {
        float doorSpeed = C_Util.DOOR_SPEED;
        boolean needsRedraw = false;

        int numdoors = m_DoorSectors.length;
        for (int i = 0; i < numdoors; i++)
        {
            int sectorIndex = m_DoorSectors[i];
            S_Sector sector = m_Sectors[sectorIndex];

            switch (sector.m_DoorState) {
                case OPENING:
                    // The ceiling rises DOOR_SPEED * deltaTime per call and is clamped to
                    // m_UpperDoorHeight, so an overshoot is never drawn.
                    sector.m_CurrentCeilingHeight += doorSpeed * deltaTime;
                    if (sector.m_CurrentCeilingHeight > sector.m_UpperDoorHeight)
                    {
                        sector.m_CurrentCeilingHeight = sector.m_UpperDoorHeight;
                        // The extra LASTFRAME state makes the next call request one more redraw
                        // before OPEN, so the clamped final height is shown.
                        sector.m_DoorState = DoorState.OPENING_LASTFRAME;
                        sector.m_DoorTimer = 0.0f;
                    }
                    needsRedraw = true;
                    break;

                case OPENING_LASTFRAME:
                    needsRedraw = true;
                    sector.m_DoorState = DoorState.OPEN;
                    break;

                case OPEN:
                    // The wait counts only time spent in OPEN; the timer is reset when the door
                    // arrives.
                    sector.m_DoorTimer += deltaTime;
                    if (sector.m_DoorTimer > C_Util.DOOR_TIME)
                        sector.m_DoorState = DoorState.CLOSING;
                    break;

                case CLOSING:
                    sector.m_CurrentCeilingHeight -= doorSpeed * deltaTime;
                    if (sector.m_CurrentCeilingHeight < sector.m_OriginalCeilingHeight)
                    {
                        sector.m_CurrentCeilingHeight = sector.m_OriginalCeilingHeight;
                        sector.m_DoorState = DoorState.CLOSING_LASTFRAME;
                    }
                    needsRedraw = true;
                    break;

                case CLOSING_LASTFRAME:
                    // The update count is decremented only after the final closing frame, so the
                    // connected subsectors keep rebuilding until the door is fully shut; the call
                    // also sets m_NeedsModelUpdate so one last rebuild happens.
                    AddRemoveDoorSubsectors(sector, false);

                    sector.m_DoorState = DoorState.CLOSED;
                    needsRedraw = true;
                    break;
            }

        }

        int numLifts = m_LiftSectors.length;
        for (int i = 0; i < numLifts; i++)
        {
            int sectorIndex = m_LiftSectors[i];
            S_Sector sector = m_Sectors[sectorIndex];

            switch (sector.m_LiftState) {
                case LOWERING:
                    // Lifts mirror doors on the floor: lower at LIFT_SPEED to m_LowerLiftHeight,
                    // wait LIFT_TIME, rise back to the original floor.
                    sector.m_CurrentFloorHeight -= deltaTime * C_Util.LIFT_SPEED;
                    if (sector.m_CurrentFloorHeight < sector.m_LowerLiftHeight)
                    {
                        sector.m_CurrentFloorHeight = sector.m_LowerLiftHeight;
                        sector.m_LiftState = LiftState.LOWERING_LASTFRAME;
                        sector.m_LiftTimer = 0.0f;
                    }
                    needsRedraw = true;
                    break;

                case LOWERING_LASTFRAME:
                    needsRedraw = true;
                    sector.m_LiftState = LiftState.LOWERED;
                    break;

                case LOWERED:
                    sector.m_LiftTimer += deltaTime;
                    if (sector.m_LiftTimer > C_Util.LIFT_TIME)
                        sector.m_LiftState = LiftState.RISING;
                    break;

                case RISING:
                    sector.m_CurrentFloorHeight += deltaTime * C_Util.LIFT_SPEED;
                    if (sector.m_CurrentFloorHeight > sector.m_OriginalFloorHeight)
                    {
                        sector.m_CurrentFloorHeight = sector.m_OriginalFloorHeight;
                        sector.m_LiftState = LiftState.RISING_LASTFRAME;
                    }
                    needsRedraw = true;
                    break;

                case RISING_LASTFRAME:
                    // As with doors, the count drops only after the floor is back at rest height,
                    // with one final rebuild requested.
                    AddRemoveDoorSubsectors(sector, false);

                    sector.m_LiftState = LiftState.REST;
                    needsRedraw = true;
                    break;
            }

        }

        return needsRedraw;
    }

    /**
     * Adds or removes one unit from each connected subsector's m_UpdatingDoors, so several moving
     * sectors touching one subsector keep it rebuilding until all are done. Sectors
     * ComputeDoorData never processed have no list and are ignored.
     */
    private void AddRemoveDoorSubsectors(S_Sector door, boolean add)
    {
        if (door.m_ConnectedSubsectors == null)
            return;

        int direction = add ? 1 : -1;

        int numSubsectors = door.m_ConnectedSubsectors.length;
        for (int j = 0; j < numSubsectors; j++)
        {
            int subIndex = door.m_ConnectedSubsectors[j];

            // While this count is positive, DrawFinalRecursive calls UpdateDoorGeometry on the
            // subsector every frame.
            m_Subsectors[subIndex].m_UpdatingDoors += direction;
            m_Subsectors[subIndex].m_NeedsModelUpdate = true;
        }
    }

    /**
     * Uses the sector of the first seg of the subsector containing pos, so pos must be in the same
     * scaled, y-negated space as the geometry.
     */
    public final S_Sector GetSectorAt(C_Vector2 pos)
    {
        return m_Sectors[GetSectorIndexAt(pos)];
    }

    public final int GetSectorIndexAt(C_Vector2 pos)
    {
        int subsectorIndex = GetSubsectorAt(pos, m_Nodes.length - 1);
        return m_Subsectors[subsectorIndex].GetFirstSectorIndex();
    }

    /**
     * Descends from nodeIndex by which side of each partition pos lies on: a dot product with the
     * normal of zero or more goes to child 0, including points exactly on the line. A negative
     * child ends the walk with its low 15 bits as the subsector index.
     */
    private int GetSubsectorAt(C_Vector2 pos, int nodeIndex)
    {
        S_Node current = m_Nodes[nodeIndex];
        C_Vector2 s = pos.Minus(current.m_P0);
        if (current.m_Normal.Dot(s) >= 0.0f)
        {
            if (current.m_Child0 >= 0)
                return GetSubsectorAt(pos, current.m_Child0);
            else
                return current.m_Child0 & 0x7FFF;
        }
        else
        {
            if (current.m_Child1 >= 0)
                return GetSubsectorAt(pos, current.m_Child1);
            else
                return current.m_Child1 & 0x7FFF;
        }
    }

    /**
     * DrawFinal never clears the blocker lists, so this must run before each draw, or last frame's
     * blockers keep hiding nodes.
     */
    public void UpdateInitialCulling(HeadTransform headTransform)
    {
        m_WallBlocking.Reset();

        m_DebugIndex = 0;
    }


    /**
     * Clears the buffer manager, walks the tree from the root adding visible subsectors' buffers,
     * then submits them with Put; blockers gathered during the walk only affect nodes visited
     * later in the same walk.
     */
    public void DrawFinal(C_Vector2 pos, C_Vector2 eyeOffset, C_Vector realDirection, C_Graphics graphics,
                          C_RenderBufferManager bufferManager, C_TextureManager textureManager,
                          C_Options options, float pupilDistance, int subVisiblePosition)
    {
        m_NumRenders = 0;
        m_DebugIndex = 0;

        bufferManager.Reset();

        //firefly
        m_FireflyCounter++;

        //and render!
        int rootNode = m_Nodes.length - 1;
        // The first argument is the root, so each draw covers the whole tree.
        DrawFinalRecursive(rootNode, pos, eyeOffset, realDirection, bufferManager, graphics, textureManager,
            options, pupilDistance, subVisiblePosition);

        bufferManager.Put();
    }

    /**
     * Visits the child on the camera's side of the partition first so nearer subsectors are drawn,
     * and their closed lines become blockers, before farther boxes are tested against those
     * blockers.
     */
    private void DrawFinalRecursive(int nodeIndex, C_Vector2 position, C_Vector2 eyeOffset, C_Vector realDirection,
        C_RenderBufferManager bufferManager, C_Graphics graphics, C_TextureManager textureManager,
        C_Options options, float pupilDistance, int subVisiblePosition)
    {
        S_Node node = m_Nodes[nodeIndex];

        C_Vector2 s = position.Minus(node.m_P0);
        if (node.m_Normal.Dot(s) >= 0.0f)
        {
            // The left flag picks the child's box: true tests child 0's corners 0-3, false tests
            // child 1's corners 4-7.
            if (node.IsVisible(position, true, m_DebugIndex == subVisiblePosition, nodeIndex))
            {
                if (node.m_Child0 >= 0)
                {
                    DrawFinalRecursive(node.m_Child0, position, eyeOffset, realDirection, bufferManager, graphics,
                            textureManager, options, pupilDistance, subVisiblePosition);
                }
                else
                {
                    int childIndex = node.m_Child0 & 0x7FFF;
                    S_Subsector subsector = m_Subsectors[childIndex];

                    // Moving doors and lifts, or one pending rebuild, refresh this subsector's
                    // vertex heights just before it is drawn.
                    if (subsector.m_UpdatingDoors > 0 || subsector.m_NeedsModelUpdate)
                        subsector.UpdateDoorGeometry(textureManager);

                    subsector.DrawTextured(position, eyeOffset, realDirection, bufferManager, graphics, textureManager,
                                options, pupilDistance, childIndex);
                }
            }
            // Advanced after each child slot whether or not it was drawn, so its value is a fixed
            // position in the traversal order and matching subVisiblePosition picks the same slot
            // each frame.
            m_DebugIndex++;

            if (node.IsVisible(position, false, m_DebugIndex == subVisiblePosition, nodeIndex))
            {
                if (node.m_Child1 >= 0)
                {
                    DrawFinalRecursive(node.m_Child1, position, eyeOffset, realDirection, bufferManager, graphics,
                            textureManager, options, pupilDistance, subVisiblePosition);
                }
                else
                {
                    int childIndex = node.m_Child1 & 0x7FFF;
                    S_Subsector subsector = m_Subsectors[childIndex];

                    if (subsector.m_UpdatingDoors > 0 || subsector.m_NeedsModelUpdate)
                        subsector.UpdateDoorGeometry(textureManager);

                    subsector.DrawTextured(position, eyeOffset, realDirection, bufferManager, graphics, textureManager,
                                options, pupilDistance, childIndex);
                }
            }
            m_DebugIndex++;
        }
        else
        {
            // Camera on child 1's side: the same steps run with child 1 first and child 0 second.
            if (node.IsVisible(position, false, m_DebugIndex == subVisiblePosition, nodeIndex))
            {
                if (node.m_Child1 >= 0)
                {
                    DrawFinalRecursive(node.m_Child1, position, eyeOffset, realDirection, bufferManager, graphics,
                            textureManager, options, pupilDistance, subVisiblePosition);
                }
                else
                {
                    int childIndex = node.m_Child1 & 0x7FFF;
                    S_Subsector subsector = m_Subsectors[childIndex];

                    if (subsector.m_UpdatingDoors > 0 || subsector.m_NeedsModelUpdate)
                        subsector.UpdateDoorGeometry(textureManager);

                    subsector.DrawTextured(position, eyeOffset, realDirection, bufferManager, graphics, textureManager,
                                options, pupilDistance, childIndex);
                }
            }
            m_DebugIndex++;

            if (node.IsVisible(position, true, m_DebugIndex == subVisiblePosition, nodeIndex))
            {
                if (node.m_Child0 >= 0)
                {
                    DrawFinalRecursive(node.m_Child0, position, eyeOffset, realDirection, bufferManager, graphics,
                            textureManager, options, pupilDistance, subVisiblePosition);
                }
                else
                {
                    int childIndex = node.m_Child0 & 0x7FFF;
                    S_Subsector subsector = m_Subsectors[childIndex];

                    if (subsector.m_UpdatingDoors > 0 || subsector.m_NeedsModelUpdate)
                        subsector.UpdateDoorGeometry(textureManager);

                    subsector.DrawTextured(position, eyeOffset, realDirection, bufferManager, graphics, textureManager,
                                options, pupilDistance, childIndex);
                }
            }
            m_DebugIndex++;
        }
    }

    /**
     * Occlusion lists in camera-relative slope space. Points are measured from the camera; those
     * with negative y go to the front list and positive y to the back list, each stored as (x
     * divided by distance along y, that distance). A node is hidden when its box's slope range
     * fits inside one blocker on that side.
     */
    private class C_WallBlocking {
        /**
         * Fixed capacity per list; once a list is full, further blockers are dropped rather than
         * merged.
         */
        final int MAX_BLOCKERS = 1024;
        /**
         * Entries past the current counts are stale from earlier frames and are overwritten as new
         * blockers are added.
         */
        private S_Blocker[] m_FBlockers, m_BBlockers;
        private int m_NumFBlockers, m_NumBBlockers;

        /**
         * Allocates both arrays; entries are created lazily by AddBlocker2D.
         */
        public void InitDebug()
        {
            m_FBlockers = new S_Blocker[MAX_BLOCKERS];
            m_BBlockers = new S_Blocker[MAX_BLOCKERS];
        }

        /**
         * Resets only the counts, keeping the arrays for reuse.
         */
        public void Reset()
        {
            m_NumFBlockers = 0;
            m_NumBBlockers = 0;
        }

        /**
         * With both lists empty, IsVisible skips the slope tests and reports every box visible.
         */
        public boolean IsEmpty()
        {
            return (m_NumFBlockers == 0 && m_NumBBlockers == 0);
        }

        /**
         * True when the first entry of both lists spans slopes beyond -999999 and 999999, which
         * only merged blockers reaching infinite slope can do.
         */
        public boolean IsFull()
        {
            if (m_FBlockers[0].Left.x < -999999.0f && m_FBlockers[0].Right.x > 999999.0f &&
                    m_BBlockers[0].Left.x < -999999.0f && m_BBlockers[0].Right.x > 999999.0f)
                return true;

            return false;
        }

        /**
         * Covered means some single blocker, shrunk inward by its pupil margins, contains the
         * whole range from left to right; overlapping several smaller blockers does not count.
         */
        public boolean BlockerCovers(float left, float right, boolean frontBlockers, C_Vector2 cam, int branchNum)
        {
            int i;

            int numBlockers = (frontBlockers) ? m_NumFBlockers : m_NumBBlockers;
            S_Blocker[] blockers = (frontBlockers) ? m_FBlockers : m_BBlockers;
            for (i = 0; i < numBlockers; i++)
            {
                S_Blocker blocker = blockers[i];

                // A blocker spanning -1 to 1 with margins of 0.1 covers only -0.9 to 0.9, so a
                // range of -0.5 to 0.95 is not covered.
                float blockerleft = blocker.Left.x + blocker.PupilSizeLeft;
                float blockerright = blocker.Right.x - blocker.PupilSizeRight;

                if (blockerleft <= left && blockerright >= right)
                    return true;
            }

            return false;
        }

        /**
         * Projects the wall from a to b as seen from cam into the front list, the back list, or
         * both when it crosses the line y = 0 through the camera.
         */
        public void AddBlocker(C_Vector2 a, C_Vector2 b, C_Vector2 cam, float pupilDistance)
        {
            C_Vector2 la = a.Minus(cam);
            C_Vector2 lb = b.Minus(cam);

            if (la.y < 0.0f && lb.y < 0.0f)
            {
                // The stored point is (slope, depth) with depth made positive; a relative point
                // (1, -2) becomes (0.5, 2).
                C_Vector2 aa = new C_Vector2(la.x / -la.y, -la.y);
                C_Vector2 bb = new C_Vector2(lb.x / -lb.y, -lb.y);
                AddBlocker2D(aa, bb, true, pupilDistance);
            }
            else if (la.y > 0.0f && lb.y > 0.0f)
            {
                C_Vector2 aa = new C_Vector2(la.x / la.y, la.y);
                C_Vector2 bb = new C_Vector2(lb.x / lb.y, lb.y);
                AddBlocker2D(aa, bb, false, pupilDistance);
            }

            // A wall with one end exactly at y = 0 and the other at positive y matches none of the
            // branches and adds nothing.
            if ((la.y < 0.0f) != (lb.y < 0.0f))
            {
                C_Vector2 chord = lb.Minus(la);
                // t is where the wall crosses y = 0: for la = (1, -2) and lb = (3, 2), t = -2 / -4
                // = 0.5 and the crossing point is (2, 0).
                float t = la.y / (la.y - lb.y);
                C_Vector2 point = la.Plus(chord.Times(t));
                // The crossing side decides which way the split pieces extend: a crossing at
                // positive x runs each piece out to slope +Float.MAX_VALUE, at tiny depth 0.001.
                float direction = (point.x > 0.0f) ? Float.MAX_VALUE : -Float.MAX_VALUE;
                if (la.y < 0.0f)
                {
                    C_Vector2 aa = new C_Vector2(la.x / -la.y, -la.y);
                    // In the example above the front piece runs from (0.5, 2) to (MAX, 0.001) and
                    // the back piece from (1.5, 2) to the same far end.
                    C_Vector2 bb = new C_Vector2(direction, 0.001f);
                    AddBlocker2D(aa, bb, true, pupilDistance);

                    aa = new C_Vector2(lb.x / lb.y, lb.y);
                    AddBlocker2D(aa, bb, false, pupilDistance);
                }
                else
                {
                    C_Vector2 aa = new C_Vector2(lb.x / -lb.y, -lb.y);
                    C_Vector2 bb = new C_Vector2(direction, 0.001f);
                    AddBlocker2D(aa, bb, true, pupilDistance);

                    aa = new C_Vector2(la.x / la.y, la.y);
                    AddBlocker2D(aa, bb, false, pupilDistance);
                }
            }
        }

        public void AddInverseBlocker(C_Vector2 a, C_Vector2 b)
        {
        }

        /**
         * Adds a slope range to one list after absorbing every existing blocker it overlaps, so
         * the list tends to hold fewer, wider ranges. Each end carries a margin that grows as
         * depth shrinks.
         */
        private void AddBlocker2D(C_Vector2 a, C_Vector2 b, boolean frontBlockers, float pupilDistance)
        {
            int i;

            //compute pupil sizes
            float leftPupil = pupilDistance * 1.1f / a.y;
            // The margin is pupilDistance * 1.1 / depth, scaled by sqrt(slope² + 1) for finite
            // slopes. With pupil distance 0.06, depth 2 and slope 0.5: 0.033 * 1.118 ≈ 0.0369.
            if (a.x > -999999.0f && a.x < 999999.0f)
            {
                float cd = (float)Math.sqrt(a.x * a.x + 1.0f);
                leftPupil *= cd;

                // The cap is eight pupil distances, 0.48 for 0.06; infinite-slope ends skip both
                // the scaling and the cap.
                if (leftPupil > pupilDistance * 32.0f * 0.25f)
                    leftPupil = pupilDistance * 32.0f * 0.25f;
            }

            float rightPupil = pupilDistance * 1.1f / b.y;
            if (b.x > -999999.0f && b.x < 999999.0f)
            {
                float cd = (float)Math.sqrt(b.x * b.x + 1.0f);
                rightPupil *= cd;

                if (rightPupil > pupilDistance * 32.0f * 0.25f)
                    rightPupil = pupilDistance * 32.0f * 0.25f;
            }

            //sanity check
            if (frontBlockers)
            {
                // A full list drops the new blocker instead of merging, so culling only becomes
                // less aggressive.
                if (m_NumFBlockers >= MAX_BLOCKERS)
                    return;
            }
            else
            {
                if (m_NumBBlockers >= MAX_BLOCKERS)
                    return;
            }

            //now merge with and eat any similar blockers
            S_Blocker[] blockers = (frontBlockers) ? m_FBlockers : m_BBlockers;
            // Endpoints are reordered by slope, and each keeps its own margin and depth, so a and
            // b may arrive in either order.
            float left = Math.min(a.x, b.x), right = Math.max(a.x, b.x);
            float leftsize = (a.x < b.x) ? leftPupil : rightPupil, rightsize = (a.x > b.x) ? leftPupil : rightPupil;

            // Depths travel with their endpoints so the shared-vertex test below can match them
            // against existing blockers.
            float leftdepth = (a.x < b.x) ? a.y : b.y;
            float rightdepth = (a.x > b.x) ? a.y : b.y;

            int numBlockers = (frontBlockers) ? m_NumFBlockers : m_NumBBlockers;
            for (i = 0; i < numBlockers; i++)
            {
                S_Blocker blocker = blockers[i];

                float blockerleft = blocker.Left.x, blockerright = blocker.Right.x;

                //now decide if this blocker entirely encloses the new one we're trying to place
                boolean discard = false;

                // Matching depths mark walls meeting at a shared vertex; they join as long as they
                // touch within 0.00001. An existing 0.2 to 0.6 with right depth 3 and a new 0.6 to
                // 1.0 with left depth 3 merge into 0.2 to 1.0.
                if (Float.compare(leftdepth, blocker.Right.y) == 0 || Float.compare(rightdepth, blocker.Left.y) == 0)
                {
                    //node block, discard if adjacent
                    if (right + 0.00001f >= blockerleft && left - 0.00001f <= blockerright)
                        discard = true;
                }
                else
                {
                    //need pupil space around block
                    if (right - leftsize >= blockerleft + blocker.PupilSizeLeft &&
                            left + rightsize <= blockerright - blocker.PupilSizeRight)
                        discard = true;
                }

                // The new range takes the farther edge of each side from the absorbed blocker
                // along with that edge's margin and depth, the old entry is removed by shifting
                // later ones down, and the loop repeats the same slot.
                if (discard)
                {
                    //now decide whether our box extends beyond the edges of the one we're replacing
                    //determine whether our box extends past left of the blocker we're replacing
                    if (left >= blockerleft)
                    {
                        left = blockerleft;
                        leftsize = blocker.PupilSizeLeft;
                        leftdepth = blocker.Left.y;
                    }

                    if (right <= blockerright)
                    {
                        right = blockerright;
                        rightsize = blocker.PupilSizeRight;
                        rightdepth = blocker.Right.y;
                    }

                    //remove from list
                    for (int j = i; j < numBlockers - 1; j++)
                        blockers[j] = blockers[j + 1];

                    if (frontBlockers)
                        m_NumFBlockers--;
                    else
                        m_NumBBlockers--;
                    numBlockers--;

                    // Stepping back means the entry shifted into slot i is also tested against the
                    // widened range.
                    i--;
                }
            }

            //add our block to this list
            blockers[numBlockers] = new S_Blocker();
            // Appends after the survivors; numBlockers already reflects removals, and the capacity
            // check above guarantees a free slot.
            blockers[numBlockers].Left = new C_Vector2(left, leftdepth);
            blockers[numBlockers].PupilSizeLeft = leftsize;
            blockers[numBlockers].Right = new C_Vector2(right, rightdepth);
            blockers[numBlockers].PupilSizeRight = rightsize;

            if (frontBlockers)
                m_NumFBlockers++;
            else
                m_NumBBlockers++;
        }

        /**
         * Left and Right are (slope, depth) pairs and the pupil sizes are the inward margins
         * BlockerCovers subtracts.
         */
        private class S_Blocker {
            C_Vector2 Left, Right;
            float PupilSizeLeft, PupilSizeRight;
        }
    }

    /**
     * Counts each subsector's built triangles plus two per placed sprite, since each sprite is one
     * quad.
     */
    public final int GetNumTris()
    {
        int numSubsectors = m_Subsectors.length;
        int num = 0;
        for (int i = 0; i < numSubsectors; i++)
            num += m_Subsectors[i].GetNumTris() + m_Subsectors[i].GetNumSprites() * 2;

        return num;
    }

    /**
     * numTextures must exceed every index reached here, wall and flat indices and offset sprite
     * indices alike, or the marking throws.
     */
    public final int GetNumUsedTextures(int numTextures, C_TextureManager textureManager)
    {
        int i, j, k;

        boolean[] usage = new boolean[numTextures];

        //first mark all as not used
        for (i = 0; i < numTextures; i++)
            usage[i] = false;

        //first parse walls
        int numSubsectors = m_Subsectors.length;
        for (j = 0; j < numSubsectors; j++)
        {
            // Stepping by three reads one texture index per triangle of the buffer.
            int[] textureIndices = m_Subsectors[j].m_RenderBuffer.m_OriginalTextureIndices;

            int numTris = textureIndices.length;
            for (k = 0; k < numTris; k += 3)
            {
                usage[textureIndices[k]] = true;
            }
        }

        //then mark all sprites as used
        int numThings = m_Things.length;
        // Sprite textures follow all wall textures and flats in the combined index space, the same
        // offset C_Sprite uses when building its buffers.
        int spriteOffset = textureManager.m_Textures.length + textureManager.m_FlatTexHandles.length;
        for (i = 0; i < numThings; i++)
        {
            short type = m_Things[i].m_Type;

            if (type < textureManager.m_ThingInfos.length)
            {
                if (textureManager.m_ThingInfos[type] == null)
                    continue;

                int numAngles = textureManager.m_ThingInfos[type].m_AngleInfos.length;
                for (j = 0; j < numAngles; j++)
                {
                    usage[spriteOffset + textureManager.m_ThingInfos[type].m_AngleInfos[j].m_SpriteIndex] = true;
                }
            }
        }

        //tally results
        int total = 0;
        for (i = 0; i < numTextures; i++)
        {
            if (usage[i])
                total++;
        }

        return total;
    }

    /**
     * Totals triangles per texture, then greedily takes the numTexPages largest totals: totals 5,
     * 9 and 2 with two pages give 9 + 5 = 14. Sprites are counted once for every frame angle of
     * every thing.
     */
    public int GetMaxTrisInTexturePage(C_TextureManager textureManager, int numTexPages)
    {
        int i, j, k;

        int[] totals = new int[textureManager.m_AllTextures.length];

        //first reset all counts
        for (i = 0; i < totals.length; i++)
            totals[i] = 0;

        //first parse walls
        int numSubsectors = m_Subsectors.length;
        for (j = 0; j < numSubsectors; j++)
        {
            int[] textureIndices = m_Subsectors[j].m_RenderBuffer.m_OriginalTextureIndices;

            int numTris = textureIndices.length;
            for (k = 0; k < numTris; k += 3)
            {
                totals[textureIndices[k]]++;
            }
        }

        //then count sprites
        int numThings = m_Things.length;
        int spriteOffset = textureManager.m_Textures.length + textureManager.m_FlatTexHandles.length;
        for (i = 0; i < numThings; i++)
        {
            short type = m_Things[i].m_Type;

            if (type < textureManager.m_ThingInfos.length)
            {
                if (textureManager.m_ThingInfos[type] == null)
                    continue;

                int numAngles = textureManager.m_ThingInfos[type].m_AngleInfos.length;
                for (j = 0; j < numAngles; j++)
                {
                    totals[spriteOffset + textureManager.m_ThingInfos[type].m_AngleInfos[j].m_SpriteIndex]++;
                }
            }
        }

        //search
        int bestOverall = 0;
        // Extra pages beyond the number of non-zero totals add 0, since the search then keeps best
        // at 0.
        for (i = 0; i < numTexPages; i++)
        {
            int best = 0;
            int bestIndex = 0;

            for (j = 0; j < totals.length; j++)
            {
                if (totals[j] > best)
                {
                    best = totals[j];
                    bestIndex = j;
                }
            }

            bestOverall += best;
            totals[bestIndex] = 0;
        }

        return bestOverall;
    }


    public void GenerateConvexHulls(int nodeIndex, int nodeLevel, C_Vector2[] process, int processLevel, C_TextureManager textureManager)
    {
        //get current node
        S_Node current = m_Nodes[nodeIndex];

        // Each ancestor contributes its partition line as a directed pair: start to end on the way
        // to child 0, swapped on the way to child 1, so each subsector is bounded by the
        // half-plane of every ancestor on its side. Slot processLevel is overwritten per visit;
        // only the first processLevel slots are valid below.
        C_Vector2 aa = current.m_P0;
        C_Vector2 bb = current.m_P1;

        //insert into array
        process[processLevel * 2] = aa;
        process[processLevel * 2 + 1] = bb;

        //traverse child0
        if (current.m_Child0 >= 0)
            GenerateConvexHulls(current.m_Child0, nodeLevel + 1, process, processLevel + 1, textureManager);
        else
        {
            int child0num = current.m_Child0 & 0x7FFF;
            // The leaf receives processLevel + 1 valid lines, this node's included.
            m_Subsectors[child0num].GenerateConvexHull(process, processLevel + 1, textureManager, child0num);
        }

        //now swap aa/bb
        process[processLevel * 2] = bb;
        // Reversing the pair flips the side that GenerateConvexHull's clipping keeps, selecting
        // the other half-plane for child 1.
        process[processLevel * 2 + 1] = aa;

        if (current.m_Child1 >= 0)
            GenerateConvexHulls(current.m_Child1, nodeLevel + 1, process, processLevel + 1, textureManager);
        else
        {
            int child1num = current.m_Child1 & 0x7FFF;
            m_Subsectors[child1num].GenerateConvexHull(process, processLevel + 1, textureManager, child1num);
        }

    }

    /**
     * Also sets the zoom centre and scale that LoadPreviewModel reads, so this must run first;
     * before it the zoom values are zero.
     */
    public void DrawAutomap(int[] colorValues, int textureWidth)
    {
        m_Automap.Draw(colorValues, textureWidth);
    }

    public float GetAutomapZoomX()
    {
        return m_Automap.m_ZoomX;
    }

    public float GetAutomapZoomY()
    {
        return m_Automap.m_ZoomY;
    }

    public float GetAutomapZoomScale()
    {
        return m_Automap.m_ZoomScale;
    }

    /**
     * Builds a 3D line drawing of the map in the automap's zoom space: for each linedef,
     * rectangles at floor steps, ceiling steps and one-sided walls, each made of four segments.
     * Horizontal positions use four times the automap scale and heights 1.2 times that.
     */
    public void LoadPreviewModel(C_LineBuffer lines)
    {
        float zx = GetAutomapZoomX();
        float zy = GetAutomapZoomY();
        // Zero until DrawAutomap has run, in which case every point collapses to the origin.
        float zscale = GetAutomapZoomScale() * 4;

        //compute number of line segments
        int numLinedefs = m_Linedefs.length;
        int numLines = 0;

        // The counting pass must use the same conditions as the drawing pass below, because
        // Allocate is sized from it at four segments per counted rectangle.
        for (int i = 0; i < numLinedefs; i++)
        {
            S_Linedef current = m_Linedefs[i];

            if (current.m_FrontSidedef >= 0)
            {
                if (current.m_BackSidedef >= 0)
                {
                    S_Sidedef s0 = m_Sidedefs[current.m_FrontSidedef];
                    S_Sector f0 = m_Sectors[s0.m_SectorIndex];

                    S_Sidedef s1 = m_Sidedefs[current.m_BackSidedef];
                    S_Sector f1 = m_Sectors[s1.m_SectorIndex];

                    if (f0.m_FloorHeight != f1.m_FloorHeight)
                        numLines++;

                    if (f0.m_CeilingHeight != f1.m_CeilingHeight)
                        numLines++;
                }
                else
                    numLines++;
            }
        }

        int numSectors = m_Sectors.length;
        float ceiling, floor;
        ceiling = -Float.MAX_VALUE;
        floor = Float.MAX_VALUE;
        for (int i = 0; i < numSectors; i++)
        {
            S_Sector current = m_Sectors[i];

            if (current.m_CeilingHeight > ceiling)
                ceiling = current.m_CeilingHeight;

            if (current.m_FloorHeight < floor)
                floor = current.m_FloorHeight;
        }

        // Heights are centred on the midpoint between the highest ceiling and lowest floor in the
        // map; with ceilings up to 256 and floors down to -64 the centre is 96.
        float centre = (ceiling + floor) * 0.5f;

        // Four segments per rectangle: two horizontal edges and two vertical links.
        lines.Allocate(numLines * 4);

        for (int i = 0; i < numLinedefs; i++)
        {
            S_Linedef current = m_Linedefs[i];
            S_Vertex v0, v1;

            v0 = m_Vertexes[current.m_V0];
            v1 = m_Vertexes[current.m_V1];

            // Positions are raw map units relative to the automap centre, then scaled.
            float p0x = (v0.x - zx) * zscale;
            float p0y = (v0.y - zy) * zscale;
            float p1x = (v1.x - zx) * zscale;
            float p1y = (v1.y - zy) * zscale;

            if (current.m_FrontSidedef >= 0)
            {
                if (current.m_BackSidedef >= 0)
                {
                    S_Sidedef s0 = m_Sidedefs[current.m_FrontSidedef];
                    S_Sector f0 = m_Sectors[s0.m_SectorIndex];

                    S_Sidedef s1 = m_Sidedefs[current.m_BackSidedef];
                    S_Sector f1 = m_Sectors[s1.m_SectorIndex];

                    if (f0.m_FloorHeight != f1.m_FloorHeight)
                    {
                        C_Vector faceColor = new C_Vector(188.0f / 255.0f, 124.0f / 255.0f, 76.0f / 255.0f);

                        float h0, h1;
                        // A floor of 160 with centre 96 gives (160 - 96) * zscale * 1.2 = 76.8 *
                        // zscale.
                        h0 = (f0.m_FloorHeight - centre) * zscale * 1.2f;
                        h1 = (f1.m_FloorHeight - centre) * zscale * 1.2f;

                        float p0z, p1z;
                        // Map y becomes negative z, matching the orientation of the other
                        // geometry.
                        p0z = -p0y;
                        p1z = -p1y;

                        //floor
                        lines.AddLine(new C_Vector(p0x, h0, p0z), new C_Vector(p1x, h0, p1z), faceColor, faceColor);
                        lines.AddLine(new C_Vector(p0x, h1, p0z), new C_Vector(p1x, h1, p1z), faceColor, faceColor);

                        //link
                        lines.AddLine(new C_Vector(p0x, h0, p0z), new C_Vector(p0x, h1, p0z), faceColor, faceColor);
                        lines.AddLine(new C_Vector(p1x, h0, p1z), new C_Vector(p1x, h1, p1z), faceColor, faceColor);
                    }

                    if (f0.m_CeilingHeight != f1.m_CeilingHeight)
                    {
                        C_Vector faceColor = new C_Vector(252.0f / 255.0f, 252.0f / 255.0f, 0.0f / 255.0f);

                        float h0, h1;
                        h0 = (f0.m_CeilingHeight - centre) * zscale * 1.2f;
                        h1 = (f1.m_CeilingHeight - centre) * zscale * 1.2f;

                        float p0z, p1z;
                        p0z = -p0y;
                        p1z = -p1y;

                        lines.AddLine(new C_Vector(p0x, h0, p0z), new C_Vector(p1x, h0, p1z), faceColor, faceColor);
                        lines.AddLine(new C_Vector(p0x, h1, p0z), new C_Vector(p1x, h1, p1z), faceColor, faceColor);

                        //link
                        lines.AddLine(new C_Vector(p0x, h0, p0z), new C_Vector(p0x, h1, p0z), faceColor, faceColor);
                        lines.AddLine(new C_Vector(p1x, h0, p1z), new C_Vector(p1x, h1, p1z), faceColor, faceColor);
                    }
                }
                else
                {
                    //single sided
                    S_Sidedef s0 = m_Sidedefs[current.m_FrontSidedef];
                    S_Sector f0 = m_Sectors[s0.m_SectorIndex];

                    // One-sided walls are drawn in the same colour the automap uses for them, 252,
                    // 0, 0 here and 0xfffc0000 there; floor and ceiling steps likewise match the
                    // automap's 0xffbc7c4c and 0xfffcfc00.
                    C_Vector faceColor = new C_Vector(252.0f / 255.0f, 0.0f / 255.0f, 0.0f / 255.0f);

                    float h0, h1;
                    h0 = (f0.m_FloorHeight - centre) * zscale * 1.2f;
                    h1 = (f0.m_CeilingHeight - centre) * zscale * 1.2f;

                    float p0z, p1z;
                    p0z = -p0y;
                    p1z = -p1y;

                    //floor and ceiling
                    lines.AddLine(new C_Vector(p0x, h0, p0z), new C_Vector(p1x, h0, p1z), faceColor, faceColor);
                    lines.AddLine(new C_Vector(p0x, h1, p0z), new C_Vector(p1x, h1, p1z), faceColor, faceColor);

                    //link
                    lines.AddLine(new C_Vector(p0x, h0, p0z), new C_Vector(p0x, h1, p0z), faceColor, faceColor);
                    lines.AddLine(new C_Vector(p1x, h0, p1z), new C_Vector(p1x, h1, p1z), faceColor, faceColor);
                }
            }
        }

        // Submits the filled buffer once all rectangles are added.
        lines.Put();
    }

    public int GetNumNodes()
    {
        return m_Nodes.length;
    }

    /**
     * Raw map units of the player start, unscaled and not y-negated.
     */
    public int GetPlayerX()
    {
        return m_PlayerX;
    }

    public int GetPlayerY()
    {
        return m_PlayerY;
    }

    public int GetNumSubsectors()
    {
        return m_Subsectors.length;
    }

    public int GetNumThings()
    {
        return m_Things.length;
    }

    /**
     * Returned by reference; callers see and can change the same object this map uses.
     */
    public final S_Blockmap GetBlockmap()
    {
        return m_Blockmap;
    }

    public final S_Linedef GetLinedef(int index)
    {
        return m_Linedefs[index];
    }

    public final S_Vertex GetVertex(int index)
    {
        return m_Vertexes[index];
    }

    public final S_Sidedef GetSidedef(int index)
    {
        return m_Sidedefs[index];
    }

    public final S_Sector GetSector(int index)
    {
        return m_Sectors[index];
    }

    public final S_Subsector GetSubsector(int index)
    {
        return m_Subsectors[index];
    }

    public final S_Seg GetSeg(int index)
    {
        return m_Segs[index];
    }

    public final S_Thing GetThing(int index)
    {
        return m_Things[index];
    }

    /**
     * A tree node holding the scaled partition line and the bounding boxes of its two children,
     * used both to pick the camera's side and to test each child's box against the occlusion
     * lists.
     */
    public class S_Node {
        public C_Vector2 m_P0 = new C_Vector2(), m_P1 = new C_Vector2();
        public short m_X0, m_Y0, m_DX, m_DY, m_Child0, m_Child1;
        public float m_aabb0Top, m_aabb0Bottom, m_aabb0Left, m_aabb0Right;
        public float m_aabb1Top, m_aabb1Bottom, m_aabb1Left, m_aabb1Right;
        /**
         * Eight corners: 0-3 from child 0's box and 4-7 from child 1's, filled by GenerateAABBs.
         */
        public C_Vector2[] m_AABBs = new C_Vector2[8];
        /**
         * Unit normal of the partition, set by GeneratePartitionLine; positive dot products select
         * child 0.
         */
        public C_Vector2 m_Normal = new C_Vector2();

        /**
         * A child box is visible when either the front or the back half fails to cover it; with no
         * blockers at all everything is visible.
         */
        public boolean IsVisible(C_Vector2 cam, boolean left, boolean debug, int branchNum)
        {
            if (m_WallBlocking.IsEmpty())
                return true;

            //first check one side
            if (IsVisibleFromSide(cam, left, false, debug, branchNum))
                return true;

            //now check the other
            if (IsVisibleFromSide(cam, left, true, debug, branchNum))
                return true;

            return false;
        }

        /**
         * Projects the child box's four corners onto slopes for one half and asks whether a single
         * blocker covers the resulting range. Corners on the wrong side are pushed to depth 0.001,
         * giving very large slopes; a corner relative (1, 3) tested for the front gives slope
         * 1000.
         */
        public boolean IsVisibleFromSide(C_Vector2 cam, boolean left, boolean front, boolean debug, int branchNum)
        {
            //determine bounding points for middle
            int startindex = (left) ? 0 : 4;
            int endindex = startindex + 4;

            float smallest = Float.MAX_VALUE;
            float largest = -Float.MAX_VALUE;

            int recurse = 0;
            for (int i = startindex; i < endindex; i++)
            {
                C_Vector2 adjust = m_AABBs[i].Minus(cam);

                float current = 0.0f;
                if (front)
                {
                    //clamp to -z
                    if (adjust.y > -0.001f)
                    {
                        adjust.y = -0.001f;
                        // A third corner on the wrong side returns false at once: this half cannot
                        // hide a box mostly outside it, and the other half decides.
                        recurse++;

                        if (recurse > 2)
                            return false;
                    }

                    // A corner at relative (2, -4) projects to slope 0.5 on the front half.
                    current = adjust.x / -adjust.y;
                }
                else
                {
                    //clamp to z
                    if (adjust.y < 0.001f)
                    {
                        adjust.y = 0.001f;
                        recurse++;

                        if (recurse > 2)
                            return false;
                    }

                    current = adjust.x / adjust.y;
                }

                if (current < smallest)
                    smallest = current;

                if (current > largest)
                    largest = current;
            }

            if (m_WallBlocking.BlockerCovers(smallest, largest, front, cam, branchNum))
                return false;
            else
                return true;
        }

        /**
         * Scales the partition start and direction into float space with y negated, the same
         * transform as vertices. The normal is the direction rotated a quarter turn: a partition
         * from (0, 0) with direction (1, 0) gives normal (0, 1) for a positive SCALE, so relative
         * point (5, 3) has dot 3 and goes to child 0.
         */
        public void GeneratePartitionLine()
        {
            //convert coordinates to float
            float scale = C_Util.SCALE;
            float aa = scale * m_X0;
            float bb = scale * -m_Y0;
            float cc = scale * m_DX + aa;
            float dd = scale * -m_DY + bb;

            m_P0.Set(aa, bb);
            m_P1.Set(cc, dd);

            C_Vector2 s = m_P1.Minus(m_P0);
            m_Normal.Set(-s.y, s.x);
            m_Normal.Normalize();
        }

        /**
         * Corners run left-top, left-bottom, right-bottom, right-top for each child's box, so
         * IsVisibleFromSide projects a full outline.
         */
        public void GenerateAABBs()
        {
            m_AABBs[0] = new C_Vector2(m_aabb0Left, m_aabb0Top);
            m_AABBs[1] = new C_Vector2(m_aabb0Left, m_aabb0Bottom);
            m_AABBs[2] = new C_Vector2(m_aabb0Right, m_aabb0Bottom);
            m_AABBs[3] = new C_Vector2(m_aabb0Right, m_aabb0Top);

            m_AABBs[4] = new C_Vector2(m_aabb1Left, m_aabb1Top);
            m_AABBs[5] = new C_Vector2(m_aabb1Left, m_aabb1Bottom);
            m_AABBs[6] = new C_Vector2(m_aabb1Right, m_aabb1Bottom);
            m_AABBs[7] = new C_Vector2(m_aabb1Right, m_aabb1Top);
        }

        /**
         * Post-order growth of both boxes: a child node's own two boxes are folded into this
         * node's box for that child, and a leaf's box is grown to every triangle vertex of its
         * subsector, so boxes include geometry the node lump's boxes may leave out.
         */
        private void ExpandBoundingBox()
        {
            if (m_Child0 >= 0)
            {
                S_Node child0 = m_Nodes[m_Child0];
                child0.ExpandBoundingBox();

                if (child0.m_aabb0Left < m_aabb0Left)
                    m_aabb0Left = child0.m_aabb0Left;

                if (child0.m_aabb0Right > m_aabb0Right)
                    m_aabb0Right = child0.m_aabb0Right;

                if (child0.m_aabb0Top < m_aabb0Top)
                    m_aabb0Top = child0.m_aabb0Top;

                if (child0.m_aabb0Bottom > m_aabb0Bottom)
                    m_aabb0Bottom = child0.m_aabb0Bottom;


                // Both of the child's boxes fold into this node's single box for child 0.
                if (child0.m_aabb1Left < m_aabb0Left)
                    m_aabb0Left = child0.m_aabb1Left;

                if (child0.m_aabb1Right > m_aabb0Right)
                    m_aabb0Right = child0.m_aabb1Right;

                if (child0.m_aabb1Top < m_aabb0Top)
                    m_aabb0Top = child0.m_aabb1Top;

                if (child0.m_aabb1Bottom > m_aabb0Bottom)
                    m_aabb0Bottom = child0.m_aabb1Bottom;
            }
            else
            {
                int childIndex = m_Child0 & 0x7fff;

                //compute from all triangles
                float[] floatBuffer = m_Subsectors[childIndex].m_RenderBuffer.m_Coords;
                // A leaf's box is grown from its built triangles, so GenerateConvexHulls must have
                // run first.
                int numTris = m_Subsectors[childIndex].m_RenderBuffer.GetNumTris();

                for (int k = 0; k < numTris * 3; k++)
                {
                    float x, z;
                    // Coordinates are three floats per vertex; only x and z matter for the
                    // plan-view box, and numTris * 3 vertices are read.
                    x = floatBuffer[k * 3];
                    z = floatBuffer[k * 3 + 2];

                    // else-if is enough because each edge only moves outward from the box's
                    // starting values.
                    if (x < m_aabb0Left)
                        m_aabb0Left = x;
                    else if (x > m_aabb0Right)
                        m_aabb0Right = x;

                    if (z < m_aabb0Top)
                        m_aabb0Top = z;
                    else if (z > m_aabb0Bottom)
                        m_aabb0Bottom = z;
                }
            }

            if (m_Child1 >= 0)
            {
                S_Node child1 = m_Nodes[m_Child1];
                child1.ExpandBoundingBox();

                if (child1.m_aabb0Left < m_aabb1Left)
                    m_aabb1Left = child1.m_aabb0Left;

                if (child1.m_aabb0Right > m_aabb1Right)
                    m_aabb1Right = child1.m_aabb0Right;

                if (child1.m_aabb0Top < m_aabb1Top)
                    m_aabb1Top = child1.m_aabb0Top;

                if (child1.m_aabb0Bottom > m_aabb1Bottom)
                    m_aabb1Bottom = child1.m_aabb0Bottom;


                if (child1.m_aabb1Left < m_aabb1Left)
                    m_aabb1Left = child1.m_aabb1Left;

                if (child1.m_aabb1Right > m_aabb1Right)
                    m_aabb1Right = child1.m_aabb1Right;

                if (child1.m_aabb1Top < m_aabb1Top)
                    m_aabb1Top = child1.m_aabb1Top;

                if (child1.m_aabb1Bottom > m_aabb1Bottom)
                    m_aabb1Bottom = child1.m_aabb1Bottom;
            }
            else
            {
                int childIndex = m_Child1 & 0x7fff;

                //compute from all triangles
                float[] floatBuffer = m_Subsectors[childIndex].m_RenderBuffer.m_Coords;
                int numTris = m_Subsectors[childIndex].m_RenderBuffer.GetNumTris();

                for (int k = 0; k < numTris * 3; k++)
                {
                    float x, z;
                    x = floatBuffer[k * 3];
                    z = floatBuffer[k * 3 + 2];

                    if (x < m_aabb1Left)
                        m_aabb1Left = x;
                    else if (x > m_aabb1Right)
                        m_aabb1Right = x;

                    if (z < m_aabb1Top)
                        m_aabb1Top = z;
                    else if (z > m_aabb1Bottom)
                        m_aabb1Bottom = z;
                }
            }
        }

        /**
         * Pads every box of this node and all descendant nodes by fudge on all four sides.
         */
        private void ExpandBoundingBoxExtra(float fudge)
        {
            m_aabb0Left -= fudge;
            m_aabb0Right += fudge;
            m_aabb0Top -= fudge;
            m_aabb0Bottom += fudge;

            m_aabb1Left -= fudge;
            m_aabb1Right += fudge;
            m_aabb1Top -= fudge;
            m_aabb1Bottom += fudge;

            if (m_Child0 >= 0)
                m_Nodes[m_Child0].ExpandBoundingBoxExtra(fudge);

            if (m_Child1 >= 0)
                m_Nodes[m_Child1].ExpandBoundingBoxExtra(fudge);
        }
    }

    /**
     * A billboard for one thing: one two-triangle buffer per frame angle, with only the buffer for
     * the angle chosen by UpdateBillboard sent for drawing.
     */
    public class C_Sprite {
        private int m_Angle = 0;
        private C_Vector m_Position;
        private int m_ThingType;
        private C_RenderBuffer[] m_RenderBuffers;
        private int m_ThingAngle = 0;
        private boolean m_IsSpawnPoint = false;

        /**
         * Builds one quad per frame angle around pos, using the frame's extents and texture
         * coordinates scaled to a power-of-two texture. The hang flag lowers the shared position
         * once, before the first quad is built, so every frame uses the lowered position.
         */
        public C_Sprite(C_Vector pos, int thingType, int angle, C_TextureManager textureManager, float color, boolean hangFromCeiling)
        {
            m_Position = pos;
            m_ThingType = thingType;
            m_ThingAngle = angle;

            // Sprite textures sit after all wall textures and flats in the combined index space.
            int textureOffset = textureManager.m_Textures.length + textureManager.m_FlatTexHandles.length;

            int numAngles = textureManager.m_ThingInfos[thingType].m_AngleInfos.length;
            m_IsSpawnPoint = textureManager.m_ThingInfos[thingType].m_IsSpawnPoint;
            m_RenderBuffers = new C_RenderBuffer[numAngles];

            for (int i = 0; i < numAngles; i++)
            {
                C_TextureManager.S_AngleInfo angleInfo = textureManager.m_ThingInfos[thingType].m_AngleInfos[i];
                C_TextureManager.S_DoomGfx gfx = textureManager.m_Sprites[angleInfo.m_SpriteIndex];

                int texwidth = 1, texheight = 1;
                // Sizes round up to a power of two: a width of 50 gives 64, so the image fills 50
                // / 64 = 0.78125 of the texture horizontally.
                while (texwidth < gfx.m_Width)
                    texwidth *= 2;

                while (texheight < gfx.m_Height)
                    texheight *= 2;

                float spritewidth, spriteheight;
                spritewidth = (float)gfx.m_Width / texwidth;
                spriteheight = (float)gfx.m_Height / texheight;

                float minleft = angleInfo.m_Left;
                float minright = angleInfo.m_Right;
                float mintop = angleInfo.m_Top;
                float minbottom = angleInfo.m_Bottom;
                int texture = textureOffset + angleInfo.m_TextureOffset;

                // Lowered once, by the first frame's height, so it hangs from the ceiling.
                if (hangFromCeiling && (i == 0))
                    m_Position.y -= (mintop - minbottom);

                C_Vector2 a, b, c, d;
                a = new C_Vector2();
                b = new C_Vector2();
                c = new C_Vector2();
                d = new C_Vector2();

                // Mirrored frames swap the horizontal texture coordinates instead of using
                // separate images.
                if (angleInfo.m_Flip)
                {
                    //flipped
                    a.Set(spritewidth, 0.0f);
                    c.Set(spritewidth, spriteheight);
                    d.Set(0.0f, spriteheight);
                    b.Set(0.0f, 0.0f);
                }
                else
                {
                    a.Set(0.0f, 0.0f);
                    c.Set(0.0f, spriteheight);
                    d.Set(spritewidth, spriteheight);
                    b.Set(spritewidth, 0.0f);
                }

                C_Vector zero = new C_Vector(0.0f, 0.0f, 0.0f);

                m_RenderBuffers[i] = new C_RenderBuffer();
                // Two triangles, one quad per frame angle.
                m_RenderBuffers[i].Allocate(2, false);
                m_RenderBuffers[i].AddQuad(m_Position.Plus(new C_Vector(minleft, mintop, 0.0f)),
                                           m_Position.Plus(new C_Vector(minleft, minbottom, 0.0f)),
                                           m_Position.Plus(new C_Vector(minright, minbottom, 0.0f)),
                                           m_Position.Plus(new C_Vector(minright, mintop, 0.0f)),
                                           a, c, d, b,
                                           zero,
                                           zero,
                                           zero,
                                           zero,
                                           color, texture);

                m_RenderBuffers[i].ComputeTextureIndexTable();
            }
        }

        public int GetType()
        {
            return m_ThingType;
        }

        public final C_Vector GetPos()
        {
            return m_Position;
        }

        /**
         * Chooses the frame angle from where the camera is, then rewrites the chosen buffer's six
         * vertices as a quad facing the camera, raised by floorHeight, the sector's current height
         * offset from rest.
         */
        public void UpdateBillboard(C_Vector cam, C_Vector strafe, C_TextureManager textureManager, C_Options option, float floorHeight)
        {
            //determine camera pos
            C_Vector dv = cam.Minus(m_Position);
            // Only the horizontal direction to the camera matters for both the angle choice and
            // the facing.
            dv.y = 0.0f;

            C_TextureManager.S_AngleInfo[] angleInfo = textureManager.m_ThingInfos[m_ThingType].m_AngleInfos;

            if (angleInfo.length >= C_Util.SPRITE_ANGLES_PER_THING)
            {
                //pick one of the 8 sprite angles
                float leftangle = (float) Math.tan(Math.PI * 0.125); //22.5 degrees
                float rightangle = (float) Math.tan(Math.PI * 0.375); //67.5 degrees

                // The slope z over x is compared with tan 22.5 and tan 67.5 degrees, about 0.414
                // and 2.414, to pick one of eight sectors around the thing.
                if (dv.x != 0.0f)
                {
                    float grad = dv.z / dv.x;

                    // With dv = (-1, 0, 0.1) the slope is -0.1, between -0.414 and 0.414, so the
                    // angle is 2 before the thing's facing is added.
                    if (dv.x < 0.0f)
                    {
                        if (grad > rightangle)
                            m_Angle = 0;
                        else if (grad > leftangle)
                            m_Angle = 1;
                        else if (grad > -leftangle)
                            m_Angle = 2;
                        else if (grad > -rightangle)
                            m_Angle = 3;
                        else
                            m_Angle = 4;
                    }
                    else
                    {
                        if (grad > rightangle)
                            m_Angle = 4;
                        else if (grad > leftangle)
                            m_Angle = 5;
                        else if (grad > -leftangle)
                            m_Angle = 6;
                        else if (grad > -rightangle)
                            m_Angle = 7;
                        else
                            m_Angle = 0;
                    }

                    //correct for thing angle
                    m_Angle += m_ThingAngle;
                    // Adding the facing offset from LoadSprites and taking the remainder keeps the
                    // index within the frame count.
                    m_Angle = m_Angle % C_Util.SPRITE_ANGLES_PER_THING;
                }
                else
                {
                    // When the camera is straight along z no facing offset is added.
                    if (dv.z > 0.0f)
                        m_Angle = 4;
                    else
                        m_Angle = 0;
                }
            }
            else
            {
                //single orientation
                m_Angle = 0;
            }

            //compute offsets
            float left, right, top, bottom;
            // Mirrored frames negate and swap the horizontal extents: left -10 and right 20 become
            // -20 and 10.
            if (angleInfo[m_Angle].m_Flip)
            {
                left = -angleInfo[m_Angle].m_Right;
                right = -angleInfo[m_Angle].m_Left;
            }
            else
            {
                left = angleInfo[m_Angle].m_Left;
                right = angleInfo[m_Angle].m_Right;
            }

            // The option picks between two extent sets stored per frame.
            if (option.m_LiftSprites)
            {
                top = angleInfo[m_Angle].m_LiftTop;
                bottom = angleInfo[m_Angle].m_LiftBottom;
            }
            else
            {
                top = angleInfo[m_Angle].m_Top;
                bottom = angleInfo[m_Angle].m_Bottom;
            }

            //collapse if too close
            if (dv.LengthSq() < C_Util.SPRITE_TOO_CLOSE_DISTANCE_SQ)
            {
                // Too close, the quad collapses to zero size so the sprite disappears instead of
                // filling the view.
                right = left;
                top = bottom;
            }

            // floorHeight is a movement offset, not an absolute height; the position already
            // includes the rest height.
            top += floorHeight;
            bottom += floorHeight;

            //determine strafe direction
            C_Vector strfdir = new C_Vector(dv.z, 0.0f, -dv.x);
            // The perpendicular to the camera direction in the horizontal plane, so left and right
            // offsets lay the quad across the line of sight.
            strfdir.Normalize();
            C_Vector leftOffset = strfdir.Times(left);
            C_Vector rightOffset = strfdir.Times(right);
            C_Vector topOffset = new C_Vector(0.0f, top, 0.0f);
            C_Vector bottomOffset = new C_Vector(0.0f, bottom, 0.0f);
            C_Vector ptopleft = m_Position.Plus(leftOffset).Plus(topOffset);
            C_Vector pbottomleft = m_Position.Plus(leftOffset).Plus(bottomOffset);
            C_Vector pbottomright = m_Position.Plus(rightOffset).Plus(bottomOffset);
            C_Vector ptopright = m_Position.Plus(rightOffset).Plus(topOffset);

            //move computed points to buffer
            float[] floatBuffer = m_RenderBuffers[m_Angle].m_Coords;

            // Two triangles, top-left, bottom-left, bottom-right and then top-left, bottom-right,
            // top-right, written straight into the coordinate array at three floats per vertex.
            floatBuffer[0] = ptopleft.x;
            floatBuffer[1] = ptopleft.y;
            floatBuffer[2] = ptopleft.z;

            floatBuffer[3] = pbottomleft.x;
            floatBuffer[4] = pbottomleft.y;
            floatBuffer[5] = pbottomleft.z;

            floatBuffer[6] = pbottomright.x;
            floatBuffer[7] = pbottomright.y;
            floatBuffer[8] = pbottomright.z;

            floatBuffer[9] = ptopleft.x;
            floatBuffer[10] = ptopleft.y;
            floatBuffer[11] = ptopleft.z;

            floatBuffer[12] = pbottomright.x;
            floatBuffer[13] = pbottomright.y;
            floatBuffer[14] = pbottomright.z;

            floatBuffer[15] = ptopright.x;
            floatBuffer[16] = ptopright.y;
            floatBuffer[17] = ptopright.z;
        }

        /**
         * Only the buffer for the last chosen angle is added, so UpdateBillboard must run first in
         * the same frame.
         */
        public void Render(C_RenderBufferManager bufferManager)
        {
            bufferManager.Add(m_RenderBuffers[m_Angle]);
        }
    }

    /**
     * Rasterises the linedefs into a square ARGB texture, centring the map and scaling it so every
     * vertex lies within a circle filling 99 percent of the width.
     */
    private class C_Automap
    {
        public float m_ZoomScale;
        public float m_ZoomX, m_ZoomY;

        /**
         * colorValues must hold at least textureWidth * textureWidth entries, since every one is
         * cleared before lines are drawn.
         */
        public void Draw(int[] colorValues, int textureWidth)
        {
            //compute bounding box
            int numVertices = m_Vertexes.length;
            int minx, miny, maxx, maxy;

            minx = Integer.MAX_VALUE;
            maxx = -Integer.MAX_VALUE;

            miny = Integer.MAX_VALUE;
            maxy = -Integer.MAX_VALUE;

            for (int i = 0; i < numVertices; i++)
            {
                S_Vertex current = m_Vertexes[i];

                if (current.x < minx)
                    minx = current.x;

                if (current.x > maxx)
                    maxx = current.x;

                if (current.y < miny)
                    miny = current.y;

                if (current.y > maxy)
                    maxy = current.y;
            }

            //compute centre
            float minxf = minx;
            float minyf = miny;
            float maxxf = maxx;
            float maxyf = maxy;

            // The centre is the middle of the vertex bounding box, not the vertex average.
            m_ZoomX = (minxf + maxxf) * 0.5f;
            m_ZoomY = (minyf + maxyf) * 0.5f;

            //compute spread
            float largest = 0.0f;
            for (int i = 0; i < numVertices; i++)
            {
                S_Vertex current = m_Vertexes[i];

                float currentx = current.x - m_ZoomX;
                float currenty = current.y - m_ZoomY;

                float currentlen = currentx * currentx + currenty * currenty;
                if (currentlen > largest)
                    largest = currentlen;
            }

            // The farthest vertex distance sets the scale: 1000 units gives 0.99 / 2000 =
            // 0.000495, and with width 512 that vertex lands 253.4 pixels from the centre, inside
            // the 256-pixel half width.
            m_ZoomScale = 1.0f / ((float)Math.sqrt(largest) * 2.0f);
            m_ZoomScale *= 0.99f;

            //and render
            float centre = textureWidth * 0.5f;
            float scale = textureWidth * m_ZoomScale;
            int numlines = m_Linedefs.length;

            //clear texture to black
            for (int i = 0; i < textureWidth * textureWidth; i++)
                colorValues[i] = 0xff000000;

            //draw lines
            for (int i = 0; i < numlines; i++)
            {
                S_Linedef current = m_Linedefs[i];
                S_Vertex v0 = m_Vertexes[current.m_V0];
                S_Vertex v1 = m_Vertexes[current.m_V1];

                // Screen y grows downward, so map y is subtracted to keep north at the top.
                float x0 = centre + scale * (v0.x - m_ZoomX);
                float y0 = centre - scale * (v0.y - m_ZoomY);
                float x1 = centre + scale * (v1.x - m_ZoomX);
                float y1 = centre - scale * (v1.y - m_ZoomY);

                int col;
                if (current.m_FrontSidedef >= 0)
                {
                    if (current.m_BackSidedef >= 0)
                    {
                        //two sided
                        S_Sidedef s0 = m_Sidedefs[current.m_FrontSidedef];
                        S_Sector f0 = m_Sectors[s0.m_SectorIndex];

                        S_Sidedef s1 = m_Sidedefs[current.m_BackSidedef];
                        S_Sector f1 = m_Sectors[s1.m_SectorIndex];

                        // Floor steps take priority over ceiling steps, then plain two-sided
                        // lines, then one-sided walls; a line with no front side gets colour 0.
                        if (f0.m_FloorHeight != f1.m_FloorHeight)
                            col = 0xffbc7c4c;
                        else if (f0.m_CeilingHeight != f1.m_CeilingHeight)
                            col = 0xfffcfc00;
                        else
                            col = 0xff808080;
                    }
                    else
                        col = 0xfffc0000;
                }
                else
                    col = 0;

                //draw line
                DrawLine(x0, y0, x1, y1, col, colorValues, textureWidth);
            }
        }

        /**
         * Steps along whichever axis spans more pixels, moving the other coordinate by the slope
         * each step. From (0, 0) to (4, 2) x spans more, the step is 0.5, and pixels land in rows
         * 0, 0, 1, 1, 2.
         */
        private void DrawLine(float x0, float y0, float x1, float y1, int colour, int[] colorValues, int textureWidth)
        {
            boolean yaxis = false;
            float along, step;

            int minx = (int) Math.min(x0, x1), maxx = (int) Math.max(x0, x1);
            int miny = (int) Math.min(y0, y1), maxy = (int) Math.max(y0, y1);

            // The running coordinate starts at the endpoint with the smaller major-axis value, so
            // the loop can walk upward from the minimum.
            if (maxx - minx > maxy - miny)
            {
                along = (x1 > x0) ? y0 : y1;

                step = (y1 - y0) / (x1 - x0);
            }
            else
            {
                yaxis = true;

                along = (y1 > y0) ? x0 : x1;

                step = (x1 - x0) / (y1 - y0);
            }

            if (!yaxis)
            {
                //step x axis
                int i = minx;
                while (i <= maxx)
                {
                    // Row times width plus column; the running coordinate is truncated, not
                    // rounded.
                    colorValues[(int) along * textureWidth + i] = colour;

                    along += step;
                    i++;
                }
            }
            else
            {
                int i = miny;
                while (i <= maxy)
                {
                    colorValues[i * textureWidth + (int) along] = colour;

                    along += step;
                    i++;
                }
            }
        }
    }

    /**
     * Raw map units, unscaled and with y not negated.
     */
    public class S_Vertex {
        public short x, y;
    }

    /**
     * Two-sided tests compare raw sector heights, the rest heights, not the moving current ones.
     */
    public class S_Linedef {
        public int m_V0, m_V1, m_Flags, m_Type, m_Tag, m_FrontSidedef, m_BackSidedef;
        /**
         * -1 until ComputeDoorData tags lines around doors and lifts.
         */
        public int m_SpecialType = -1;

        /**
         * Set by GenerateGLBuffers in raw map units.
         */
        float m_Length;

        /**
         * Only the side with the taller ceiling can show an upper wall, and only if that side's
         * texture name does not start with a dash and the other sector's ceiling is not sky. Front
         * ceiling 128 against back 96 checks the front sidedef.
         */
        public boolean ShouldDrawUpper()
        {
            if (m_FrontSidedef < 0 || m_BackSidedef < 0)
                return false;

            S_Sidedef fside = m_Sidedefs[m_FrontSidedef];
            S_Sidedef bside = m_Sidedefs[m_BackSidedef];
            S_Sector fsector = m_Sectors[fside.m_SectorIndex];
            S_Sector bsector = m_Sectors[bside.m_SectorIndex];
            if (fsector.m_CeilingHeight > bsector.m_CeilingHeight)
                return (fside.m_UpperTexture[0] != '-' && !bsector.CeilingIsSky());
            else if (fsector.m_CeilingHeight < bsector.m_CeilingHeight)
                return (bside.m_UpperTexture[0] != '-' && !fsector.CeilingIsSky());
            else
                return false;
        }

        /**
         * Only the side with the lower floor can show a lower wall, and only if its texture name
         * does not start with a dash and the other sector's floor is not sky.
         */
        public boolean ShouldDrawLower()
        {
            if (m_FrontSidedef < 0 || m_BackSidedef < 0)
                return false;

            S_Sidedef fside = m_Sidedefs[m_FrontSidedef];
            S_Sidedef bside = m_Sidedefs[m_BackSidedef];
            S_Sector fsector = m_Sectors[fside.m_SectorIndex];
            S_Sector bsector = m_Sectors[bside.m_SectorIndex];
            if (fsector.m_FloorHeight < bsector.m_FloorHeight)
                return (fside.m_LowerTexture[0] != '-' && !bsector.FloorIsSky());
            else if (fsector.m_FloorHeight > bsector.m_FloorHeight)
                return (bside.m_LowerTexture[0] != '-' && !fsector.FloorIsSky());
            else
                return false;
        }
    }

    /**
     * Besides the lump fields, holds the wall extents and texture coordinates GenerateConvexHull
     * and AddWall record so UpdateDoorGeometry can recompute moving walls.
     */
    public class S_Sidedef {
        public short m_X, m_Y;
        public byte[] m_UpperTexture = new byte[8], m_LowerTexture = new byte[8], m_MiddleTexture = new byte[8];
        public int m_SectorIndex;

        /**
         * An index of -1 stays below any flat count, so a texture that was not found never draws.
         */
        public int m_UpperTextureIndex = -1;
        public int m_LowerTextureIndex = -1;
        public int m_MiddleTextureIndex = -1;

        /**
         * Raw-unit extents of the middle wall, written during hull generation and read by
         * UpdateDoorGeometry for the two-sided middle height.
         */
        public int m_WallBottom, m_WallTop;
        public float m_WallBottomT, m_WallTopT, m_WallTexScale;

        public float m_UpperTex, m_LowerTex, m_UpperTexScale, m_LowerTexScale, m_UpperOtherTex, m_LowerOtherTex;

        /**
         * Builds the three names with zero bytes dropped, then matches them case-insensitively
         * against the texture list, storing firstIndex plus the position.
         */
        public void FindTextureIndices(C_TextureManager.S_Texture[] textures, int firstIndex)
        {
            String upper = "";
            String lower = "";
            String middle = "";

            for (byte currentByte : m_UpperTexture)
            {
                if (currentByte != 0)
                    upper += (char) currentByte;
            }

            for (byte currentByte : m_LowerTexture)
            {
                if (currentByte != 0)
                    lower += (char) currentByte;
            }

            for (byte currentByte : m_MiddleTexture)
            {
                if (currentByte != 0)
                    middle += (char) currentByte;
            }

            //set default textures
            int numTextures = textures.length;
            int numFound = 0;

            // The middle index defaults to 0, below the flat count whenever there are flats, so a
            // missing middle texture draws nothing.
            m_MiddleTextureIndex = 0;

            for (int i = 0; i < numTextures; i++)
            {
                if (textures[i].m_TextureNameString.compareToIgnoreCase(upper) == 0)
                {
                    m_UpperTextureIndex = firstIndex + i;

                    numFound++;
                    // The scan stops after the third match; one texture whose name serves two
                    // slots counts twice in the same step.
                    if (numFound > 2)
                        return;
                }

                if (textures[i].m_TextureNameString.compareToIgnoreCase(lower) == 0)
                {
                    m_LowerTextureIndex = firstIndex + i;

                    numFound++;
                    if (numFound > 2)
                        return;
                }

                if (textures[i].m_TextureNameString.compareToIgnoreCase(middle) == 0)
                {
                    m_MiddleTextureIndex = firstIndex + i;

                    numFound++;
                    if (numFound > 2)
                        return;
                }
            }
        }
    }

    /**
     * One convex leaf region: its render buffer holds floor and ceiling fans followed by its
     * walls, plus sprites and the closed lines it contributes to occlusion.
     */
    public class S_Subsector {
        public short m_NumSegs;
        public short m_StartIndex;

        private int m_NumVertices;
        private C_RenderBuffer m_RenderBuffer = new C_RenderBuffer();
        private boolean m_ShouldDrawFloor, m_ShouldDrawCeiling;
        private int m_NumSprites = 0;
        private C_Sprite[] m_Sprites;

        /**
         * Count of moving doors and lifts touching this subsector, and a flag for one more rebuild
         * after the last one stops.
         */
        public int m_UpdatingDoors = 0;
        public boolean m_NeedsModelUpdate = false;

        /**
         * Which stored coordinates AddWall records on the sidedef for later movement.
         */
        private final int WALLS = 0, UPPER = 1, LOWER = 2;

        /**
         * Triangles in the built buffer, as allocated by GenerateConvexHull.
         */
        public int GetNumTris() { return m_RenderBuffer.GetNumTris(); }

        public int GetNumSprites() { return m_NumSprites; }

        public final C_Sprite GetSprite(int index) { return m_Sprites[index]; }

        /**
         * A directed line whose kept part is the parameter range from m_Begin to m_End, used to
         * clip a convex region out of half-planes. Each line keeps the side opposite its normal.
         */
        private class C_Line {
            private C_Vector2 m_P0 = new C_Vector2(), m_P1 = new C_Vector2();
            private C_Vector2 m_SidewaysDir = new C_Vector2(), m_Normal = new C_Vector2();
            private float m_Angle;
            private float m_Begin, m_End;

            /**
             * The normal is the chord turned a quarter turn; a chord (1, 0) gives normal (0, -1),
             * so the kept side is +y.
             */
            C_Line(C_Vector2 p0, C_Vector2 p1)
            {
                m_P0 = p0;
                m_P1 = p1;

                C_Vector2 chord = p1.Minus(p0);
                m_SidewaysDir.Set(chord.y, -chord.x);
                m_Normal = m_SidewaysDir.Normalized();
                m_Angle = (float)Math.atan2(chord.y, chord.x);

                // Initially unbounded in both directions; clipping against other lines narrows the
                // range.
                m_Begin = -Float.MAX_VALUE;
                m_End = Float.MAX_VALUE;
            }

            /**
             * A line clipped away entirely has an empty range and is skipped by all later passes.
             */
            public boolean Exists()
            {
                return (m_End > m_Begin);
            }

            /**
             * Setting begin above end empties the range.
             */
            public void Kill()
            {
                m_Begin = 1.0f;
                m_End = 0.0f;
            }

            public void TruncateBegin(float value)
            {
                if (value > m_Begin)
                    m_Begin = value;
            }

            public void TruncateEnd(float value)
            {
                if (value < m_End)
                    m_End = value;
            }

            /**
             * Intersects the two infinite lines with the determinant formula, then returns the
             * crossing's parameter along this line. Line (0, 0) to (2, 0) against (1, -1) to (1,
             * 1) crosses at (1, 0), parameter 0.5. Parallel lines give a zero denominator, which
             * the caller avoids by checking IsParallelTo first.
             */
            public float RayIntersect(C_Line other)
            {
                float x1, y1, x2, y2, x3, y3, x4, y4;
                x1 = m_P0.x;
                y1 = m_P0.y;
                x2 = m_P1.x;
                y2 = m_P1.y;
                x3 = other.m_P0.x;
                y3 = other.m_P0.y;
                x4 = other.m_P1.x;
                y4 = other.m_P1.y;

                float fx;
                float num1 = ((x1 * y2 - y1 * x2) * (x3 - x4) - (x1 - x2) * (x3 * y4 - y3 * x4));
                float num2 = ((x1 * y2 - y1 * x2) * (y3 - y4) - (y1 - y2) * (x3 * y4 - y3 * x4));
                float denom = ((x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4));

                fx = num1 / denom;
                float fy = num2 / denom;
                C_Vector2 fpos = new C_Vector2(fx, fy);

                //parametric position of the intersection along this line
                fpos = fpos.Minus(m_P0);
                C_Vector2 realChord = m_P1.Minus(m_P0);
                return fpos.Dot(realChord) / realChord.Dot(realChord);
            }

            /**
             * The test uses this line's chord unnormalised against the other's unit normal, so the
             * 0.001 threshold is tighter for longer lines.
             */
            public boolean IsParallelTo(C_Line other)
            {
                C_Vector2 chord = m_P1.Minus(m_P0);
                float dist = chord.Dot(other.m_Normal);

                return (Math.abs(dist) < 0.001f);
            }

            /**
             * Normals less than 60 degrees apart count as the same direction.
             */
            public boolean IsSameDirectionAs(C_Line other)
            {
                return (m_Normal.Dot(other.m_Normal) > 0.5f);
            }

            /**
             * True when moving along this line heads toward the other's normal side, the side it
             * discards, so the far end must be cut.
             */
            public boolean FacingRightHalf(C_Line other)
            {
                C_Vector2 chord = m_P1.Minus(m_P0);

                float dist = chord.Dot(other.m_Normal);

                return (dist > 0.0f);
            }

            /**
             * Parameter 0 is m_P0 and 1 is m_P1; the kept begin point becomes a polygon vertex.
             */
            public C_Vector2 GetParametericBegin()
            {
                C_Vector2 chord = m_P1.Minus(m_P0);

                return m_P0.Plus(chord.Times(m_Begin));
            }

            public C_Vector2 GetParametericEnd()
            {
                C_Vector2 chord = m_P1.Minus(m_P0);

                return m_P0.Plus(chord.Times(m_End));
            }
        }

        /**
         * A seg as an occluder, recording the sectors on either side so blocking can be rechecked
         * each frame as doors move.
         */
        private class S_BlockLine {
            public C_Vector2 m_P0, m_P1;
            public int m_FrontSector, m_BackSector;

            S_BlockLine(C_Vector2 p0, C_Vector2 p1, int frontSector, int backSector)
            {
                m_P0 = p0;
                m_P1 = p1;

                m_FrontSector = frontSector;
                m_BackSector = backSector;
            }

            /**
             * A line blocks when it has only one side, or when either adjacent sector is closed,
             * its current ceiling within 0.001 of its floor, as a shut door is.
             */
            public boolean IsBlocking()
            {
                int sides = 0;

                if (m_FrontSector >= 0)
                {
                    sides++;
                    S_Sector current = m_Sectors[m_FrontSector];
                    if (current.m_CurrentCeilingHeight <= current.m_CurrentFloorHeight + 0.001f)
                        return true;
                }

                if (m_BackSector >= 0)
                {
                    sides++;
                    S_Sector current = m_Sectors[m_BackSector];
                    if (current.m_CurrentCeilingHeight <= current.m_CurrentFloorHeight + 0.001f)
                        return true;
                }

                if (sides < 2)
                    return true;

                return false;
            }

        }

        /**
         * Builds the subsector's convex floor polygon by clipping every ancestor partition line
         * and every seg line against each other; the surviving line starts, sorted by angle around
         * their average, become its vertices. It then allocates the render buffer and writes the
         * floor and ceiling fans followed by each seg's walls.
         */
        void GenerateConvexHull(C_Vector2[] hullPoints, int processLevel, C_TextureManager textureManager, int subsectorIndex)
        {
            S_Seg firstSeg = m_Segs[m_StartIndex];
            S_Linedef linedef = m_Linedefs[firstSeg.m_LinedefIndex];
            // Direction greater than 0 means the back sidedef; if that side is missing the other
            // is used.
            int sidedefIndex = (firstSeg.m_Direction > 0) ? linedef.m_BackSidedef : linedef.m_FrontSidedef;
            if (sidedefIndex < 0)
                sidedefIndex = (firstSeg.m_Direction > 0) ? linedef.m_FrontSidedef : linedef.m_BackSidedef;

            S_Sidedef sidedef = m_Sidedefs[sidedefIndex];
            S_Sector sector = m_Sectors[sidedef.m_SectorIndex];

            float floorHeight = sector.m_OriginalFloorHeight;
            float ceilingHeight = sector.m_OriginalCeilingHeight;
            // Light is scaled from 0-255 to 0-1.
            float lightLevel = sector.m_LightLevel / 255.0f;

            C_Line[] lines = new C_Line[MAX_SUBSECTOR_LINES];
            int numLines = 0;

            // Ancestor partitions come first, oriented by GenerateConvexHulls so each keeps this
            // subsector's side.
            for (int i = 0; i < processLevel; i++)
            {
                C_Vector2 aa = hullPoints[i * 2], bb = hullPoints[i * 2 + 1];

                lines[numLines++] = new C_Line(aa, bb);
            }

            //now add segs
            {
                // Rebuilt with one entry per seg each time the hull is generated; DrawTextured
                // reads it every frame.
                m_BlockLines = new S_BlockLine[m_NumSegs];
                for (int i = 0; i < m_NumSegs; i++)
                {
                    S_Seg current = m_Segs[m_StartIndex + i];

                    S_Vertex a, b;

                    a = m_Vertexes[current.m_V0];
                    b = m_Vertexes[current.m_V1];

                    float scale = C_Util.SCALE;
                    C_Vector2 a2, b2;
                    // Segs are converted with y negated, like the partition lines, so both sets of
                    // lines clip in one space.
                    a2 = new C_Vector2(scale * a.x, -scale * a.y);
                    b2 = new C_Vector2(scale * b.x, -scale * b.y);

                    lines[numLines++] = new C_Line(a2, b2);

                    //and add to blocking list
                    S_Linedef currentLinedef = m_Linedefs[current.m_LinedefIndex];
                    int sector0, sector1;
                    sector0 = (currentLinedef.m_FrontSidedef >= 0) ? m_Sidedefs[currentLinedef.m_FrontSidedef].m_SectorIndex : -1;
                    sector1 = (currentLinedef.m_BackSidedef >= 0) ? m_Sidedefs[currentLinedef.m_BackSidedef].m_SectorIndex : -1;
                    // Sector -1 marks a missing side, which makes IsBlocking report the line as
                    // solid.
                    m_BlockLines[i] = new S_BlockLine(a2, b2, sector0, sector1);
                }
            }

            //process all line intersections
            for (int i = 0; i < numLines; i++)
            {
                // Every pair of surviving lines is compared, order mattering: each comparison
                // clips only line1, and a later line1 can still be clipped or removed by an
                // earlier one.
                C_Line line1 = lines[i];

                if (!line1.Exists())
                    continue;

                for (int j = 0; j < numLines; j++)
                {
                    if (j == i)
                        continue;

                    C_Line line2 = lines[j];

                    if (!line2.Exists())
                        continue;

                    //can't intersect against an identical angle vector
                    if (line1.IsParallelTo(line2))
                    {
                        if (line1.IsSameDirectionAs(line2))
                        {
                            // Of two lines facing the same way, the one lying on the other's
                            // normal side is removed, keeping the tighter bound; exactly
                            // coincident lines remove line2, so one survives.
                            boolean killLine2 = (line2.m_P0.Minus(line1.m_P0).Dot(line1.m_Normal) >= 0.0f);

                            if (killLine2)
                                line2.Kill();
                            else
                            {
                                line1.Kill();
                                // Once line1 is gone nothing more can clip it, so the inner loop
                                // stops.
                                break;
                            }
                        }
                    }
                    else
                    {
                        //find the parametric position of intersection on line 1
                        float param = line1.RayIntersect(line2);

                        // The crossing point ends or starts the kept range depending on which way
                        // this line runs into the other's discarded side.
                        if (line1.FacingRightHalf(line2))
                            //truncate end point
                            line1.TruncateEnd(param);
                        else
                            line1.TruncateBegin(param);
                    }
                }
            }

            //now we need to starburst across the middle
            class C_TriangleVertex {
                C_Vector2 m_Point, m_FireflyPush;
                float m_Angle;

                C_TriangleVertex(C_Vector2 point, float angle)
                {
                    m_Point = point;
                    m_Angle = angle;
                }
            }

            // Room for 1024 polygon vertices.
            C_TriangleVertex[] vertexes = new C_TriangleVertex[1024];

            //determine centre point
            C_Vector2 centre = new C_Vector2(0.0f, 0.0f);
            int numCentre = 0;
            for (int i = 0; i < numLines; i++)
            {
                C_Line current = lines[i];
                if (!current.Exists())
                    continue;

                C_Vector2 begin = current.GetParametericBegin();
                centre.Add(begin);
                numCentre++;
            }
            // The centre is the average of the surviving begin points, used only to sort vertices
            // by angle.
            centre.Multiply(1.0f / numCentre);

            //add vertices to array
            m_NumVertices = 0;
            for (int i = 0; i < numLines; i++)
            {
                C_Line current = lines[i];
                if (!current.Exists())
                    continue;

                // Each surviving line contributes its begin point, the corner where its kept range
                // starts.
                C_Vector2 begin = current.GetParametericBegin();

                C_Vector2 delta = begin.Minus(centre);
                float angle = (float)Math.atan2(delta.y, delta.x);

                vertexes[m_NumVertices++] = new C_TriangleVertex(begin, angle);
            }

            //bubblesort into radial order
            {
                // Sorting by atan2 angle around the centre puts the corners in radial order, which
                // the fan below depends on.
                for (int i = 0; i < m_NumVertices - 1; i++)
                {
                    for (int j = 0; j < m_NumVertices - 1; j++)
                    {
                        C_TriangleVertex v0 = vertexes[j];
                        C_TriangleVertex v1 = vertexes[j + 1];

                        if (v0.m_Angle > v1.m_Angle)
                        {
                            vertexes[j] = v1;
                            vertexes[j + 1] = v0;
                        }
                    }
                }
            }

            //compute fireflies for vertices
            for (int i = 0; i < m_NumVertices; i++)
            {
                C_Vector2 left = vertexes[i].m_Point;
                // The index wraps both ways, so the first and last vertices are neighbours.
                C_Vector2 previous = vertexes[(m_NumVertices + i - 1) % m_NumVertices].m_Point;
                C_Vector2 right = vertexes[(i + 1) % m_NumVertices].m_Point;

                //determine the normal
                C_Vector2 chord = right.Minus(left);
                C_Vector2 sideways = new C_Vector2(chord.y, -chord.x).Normalized();

                //backwards too
                C_Vector2 chordBack = left.Minus(previous);
                C_Vector2 sidewaysBack = new C_Vector2(chordBack.y, -chordBack.x).Normalized();

                // The sum of the two adjacent edges' normals, normalised, points along the
                // corner's bisector; it is stored per vertex and passed into the buffer alongside
                // the positions.
                C_Vector2 direction = sideways.Plus(sidewaysBack).Normalized();

                vertexes[i].m_FireflyPush = direction.Times(1.0f);
            }

            //and now we have some nice clockwise vertices, now create and populate render buffer
            //determine how many tris will be needed
            m_ShouldDrawFloor = !sector.FloorIsSky();
            // Sky floors and ceilings are left out of the buffer, so their triangle counts must be
            // left out too.
            m_ShouldDrawCeiling = !sector.CeilingIsSky();
            // A fan over n corners gives n - 2 triangles per surface: a hexagon gives 4 floor and
            // 4 ceiling triangles.
            int numTris = 0;
            if (m_ShouldDrawFloor)
                numTris += m_NumVertices - 2;
            if (m_ShouldDrawCeiling)
                numTris += m_NumVertices - 2;

            //loop over segs to determine how many sides there will be
            int numflats = textureManager.m_FlatTexHandles.length;
            int numWallTris = 0;
            int j, seg0, midtexindex;
            // This counting loop must apply exactly the same conditions as the wall emission loop
            // below, because the buffer is allocated once from its total.
            for (j = 0; j < m_NumSegs; j++)
            {
                seg0 = m_StartIndex + j;

                S_Seg currentseg = m_Segs[seg0];
                S_Linedef currentlinedef = m_Linedefs[currentseg.m_LinedefIndex];
                sidedefIndex = (currentseg.m_Direction == 0) ? currentlinedef.m_FrontSidedef : currentlinedef.m_BackSidedef;

                if (sidedefIndex < 0)
                    continue;

                S_Sidedef currentSidedef = m_Sidedefs[sidedefIndex];

                int backsideIndex = (currentseg.m_Direction == 0) ? currentlinedef.m_BackSidedef : currentlinedef.m_FrontSidedef;
                boolean backside = (backsideIndex >= 0);
                boolean backceilingsky = false, backfloorsky = false;

                if (backside)
                {
                    S_Sidedef bsidedef = m_Sidedefs[backsideIndex];

                    backceilingsky = m_Sectors[bsidedef.m_SectorIndex].CeilingIsSky();
                    backfloorsky = m_Sectors[bsidedef.m_SectorIndex].FloorIsSky();
                }

                //does the middle texture need computing?
                if (currentSidedef.m_MiddleTextureIndex >= numflats)
                    numWallTris += 2;

                //does the lower wall need computing?
                if (currentSidedef.m_LowerTextureIndex >= numflats && !backfloorsky)
                    numWallTris += 2;

                //does the upper wall need computing?
                if (currentSidedef.m_UpperTextureIndex >= numflats && !backceilingsky)
                    numWallTris += 2;
            }

            //allocate floor and wall tris
            m_RenderBuffer.Allocate(numTris + numWallTris, false);

            //now output tris
            C_TriangleVertex t = vertexes[0];
            // Vertex 0 anchors every fan triangle, so its values are built once.
            C_Vector floortop, ceilingtop, fireflytop;
            C_Vector2 tex;
            floortop = new C_Vector(t.m_Point.x, floorHeight, t.m_Point.y);
            ceilingtop = new C_Vector(t.m_Point.x, ceilingHeight, t.m_Point.y);
            fireflytop = new C_Vector(t.m_FireflyPush.x, 0.0f, t.m_FireflyPush.y);
            // Flat texture coordinates are plan positions divided by 1.92; x = 3.84 gives u = 2.
            tex = new C_Vector2(t.m_Point.x / 1.92f, t.m_Point.y / 1.92f);

            for (int i = 1; i < m_NumVertices - 1; i++)
            {
                //first vertex is anchor
                C_TriangleVertex vertex1 = vertexes[i];
                C_TriangleVertex vertex2 = vertexes[i + 1];

                if (m_ShouldDrawFloor)
                {
                    // Floor triangles run anchor, next, current and ceiling triangles anchor,
                    // current, next, so the two surfaces have opposite winding. Floor and ceiling
                    // alternate per step, which UpdateDoorGeometry relies on when rewriting
                    // heights.
                    m_RenderBuffer.AddTri(floortop,
                            new C_Vector(vertex2.m_Point.x, floorHeight, vertex2.m_Point.y),
                            new C_Vector(vertex1.m_Point.x, floorHeight, vertex1.m_Point.y),
                            tex,
                            new C_Vector2(vertex2.m_Point.x / 1.92f, vertex2.m_Point.y / 1.92f),
                            new C_Vector2(vertex1.m_Point.x / 1.92f, vertex1.m_Point.y / 1.92f),
                            fireflytop,
                            new C_Vector(vertex2.m_FireflyPush.x, 0.0f, vertex2.m_FireflyPush.y),
                            new C_Vector(vertex1.m_FireflyPush.x, 0.0f, vertex1.m_FireflyPush.y),
                            lightLevel,
                            sector.m_FloorFlatIndex);
                }

                if (m_ShouldDrawCeiling)
                {
                    //add ceiling tri
                    m_RenderBuffer.AddTri(ceilingtop,
                            new C_Vector(vertex1.m_Point.x, ceilingHeight, vertex1.m_Point.y),
                            new C_Vector(vertex2.m_Point.x, ceilingHeight, vertex2.m_Point.y),
                            tex,
                            new C_Vector2(vertex1.m_Point.x / 1.92f, vertex1.m_Point.y / 1.92f),
                            new C_Vector2(vertex2.m_Point.x / 1.92f, vertex2.m_Point.y / 1.92f),
                            fireflytop,
                            new C_Vector(vertex1.m_FireflyPush.x, 0.0f, vertex1.m_FireflyPush.y),
                            new C_Vector(vertex2.m_FireflyPush.x, 0.0f, vertex2.m_FireflyPush.y),
                            lightLevel,
                            sector.m_CeilingFlatIndex);
                }
            }

            //now compute and output the walls
            for (j = 0; j < m_NumSegs; j++)
            {
                // The emission order per seg is middle, lower, upper, and UpdateDoorGeometry walks
                // vertices in exactly this order.
                seg0 = m_StartIndex + j;

                //get current seg
                S_Seg currentseg = m_Segs[seg0];
                S_Linedef currentlinedef = m_Linedefs[currentseg.m_LinedefIndex];
                int fsidedefindex = (currentseg.m_Direction == 0) ? currentlinedef.m_FrontSidedef : currentlinedef.m_BackSidedef;

                S_Vertex currentvertex = m_Vertexes[currentseg.m_V0];
                S_Vertex endvertex = m_Vertexes[currentseg.m_V1];
                C_Vector2 v0, v1, v0orig, v1orig;
                v0orig = new C_Vector2(currentvertex.x, currentvertex.y);
                v1orig = new C_Vector2(endvertex.x, endvertex.y);
                float scale = C_Util.SCALE;
                v0 = new C_Vector2(scale * currentvertex.x, -scale * currentvertex.y);
                v1 = new C_Vector2(scale * endvertex.x, -scale * endvertex.y);
                C_Vector2 dist = v1.Minus(v0);
                C_Vector2 normal = new C_Vector2(dist.y, -dist.x);
                // The unit normal sets the facing shade below: 0.7 for walls whose normal lies
                // along x, up to 0.9 along y; a normal of (0.6, 0.8) gives 0.86.
                normal.Normalize();

                //shade walls by their facing
                float facingShade = 0.7f + Math.abs(normal.y) * 0.2f;

                //horizontal texture offsets
                float u0, u1;
                // Front-side segs start at their linedef offset and back-side segs at 0.
                u0 = (currentseg.m_Direction == 0) ? currentseg.m_LinedefOffset : 0.0f;
                // Width in raw map units, so texture repeats follow map distances.
                u1 = u0 + v1orig.Minus(v0orig).Length();

                //does this seg have a side, or should be it be culled back?
                if (fsidedefindex < 0)
                    continue;
                // Segs with no sidedef on their own side produce no wall, as in the counting loop.
                S_Sidedef currentsidedef = m_Sidedefs[fsidedefindex];

                //compute heights of sectors
                short fsectorfloor, fsectorceiling, bsectorfloor, bsectorceiling;
                fsectorfloor = m_Sectors[currentsidedef.m_SectorIndex].m_FloorHeight;
                fsectorceiling = m_Sectors[currentsidedef.m_SectorIndex].m_CeilingHeight;
                float lightlevel = m_Sectors[currentsidedef.m_SectorIndex].m_LightLevel / 255.0f;

                int backsideIndex = (currentseg.m_Direction == 0) ? currentlinedef.m_BackSidedef : currentlinedef.m_FrontSidedef;
                boolean backside = (backsideIndex >= 0);
                boolean backceilingsky = false, backfloorsky = false;
                short backupperbottom, abovebottom, highestceiling;
                if (backside)
                {
                    S_Sidedef bsidedef = m_Sidedefs[backsideIndex];
                    bsectorfloor = m_Sectors[bsidedef.m_SectorIndex].m_FloorHeight;
                    bsectorceiling = m_Sectors[bsidedef.m_SectorIndex].m_CeilingHeight;

                    backceilingsky = m_Sectors[bsidedef.m_SectorIndex].CeilingIsSky();
                    backfloorsky = m_Sectors[bsidedef.m_SectorIndex].FloorIsSky();

                    //highest floor of the two
                    backupperbottom = fsectorfloor;
                    // The opening bottom is the higher of the two floors.
                    if (bsectorfloor != fsectorfloor)
                        backupperbottom = (bsectorfloor > fsectorfloor) ? bsectorfloor : fsectorfloor;

                    //lowest and highest ceiling of the two
                    abovebottom = fsectorceiling;
                    highestceiling = fsectorceiling;
                    // The opening top is the lower of the two ceilings; the higher one is also
                    // kept for the lower-unpegged texture offset.
                    if (bsectorceiling != fsectorceiling)
                    {
                        highestceiling = (bsectorceiling > fsectorceiling) ? bsectorceiling : fsectorceiling;
                        abovebottom = (bsectorceiling < fsectorceiling) ? bsectorceiling : fsectorceiling;
                    }
                }
                else
                {
                    //single sided
                    bsectorfloor = backupperbottom = fsectorfloor;
                    // One-sided walls use the sector's own floor and ceiling for every bound.
                    bsectorceiling = abovebottom = highestceiling = fsectorceiling;
                }

                //does the middle texture need computing?
                if (currentsidedef.m_MiddleTextureIndex >= numflats)
                {
                    // Subtracting the flat count turns the combined index back into an index into
                    // m_Textures.
                    midtexindex = currentsidedef.m_MiddleTextureIndex - numflats;
                    int texbottom, textop;

                    // Lower-unpegged walls put texture offset 0 at the bottom, others at the top:
                    // an opening of 96 gives textop 96 or texbottom -96.
                    if ((currentlinedef.m_Flags & C_Util.F_LOWER_UNPEGGED) != 0)
                    {
                        textop = abovebottom - backupperbottom;
                        texbottom = 0;
                    }
                    else
                    {
                        texbottom = -(abovebottom - backupperbottom);
                        textop = 0;
                    }

                    // Recorded on the sidedef so UpdateDoorGeometry can rebuild the middle height.
                    currentsidedef.m_WallBottom = backupperbottom;
                    currentsidedef.m_WallTop = abovebottom;

                    float sideX = currentsidedef.m_X;
                    // The vertical offset is shifted into the wall position for two-sided walls
                    // and then cleared below so it is not applied twice.
                    short sideY = currentsidedef.m_Y;

                    if (backside)
                    {
                        //two sided middle textures are drawn once, at the texture's own height
                        textop = textureManager.m_Textures[midtexindex].m_Height;

                        // An opening from 0 to 128 with a 64-high texture and no offset gives a
                        // top-anchored strip from 128 down to 64, or a bottom-anchored strip from
                        // 0 up to 64.
                        if ((currentlinedef.m_Flags & C_Util.F_LOWER_UNPEGGED) != 0)
                        {
                            //bottom-anchored
                            currentsidedef.m_WallBottom += sideY;
                            currentsidedef.m_WallTop = currentsidedef.m_WallBottom + textop;
                        }
                        else
                        {
                            //top-anchored
                            currentsidedef.m_WallTop += sideY;
                            currentsidedef.m_WallBottom = currentsidedef.m_WallTop - textop;
                        }

                        //clip to the opening
                        if (currentsidedef.m_WallBottom < backupperbottom)
                        {
                            // Part of the strip hanging below the opening is cut off, and the
                            // texture bottom moves up by the same amount so the image does not
                            // stretch.
                            texbottom = backupperbottom - currentsidedef.m_WallBottom;
                            currentsidedef.m_WallBottom = backupperbottom;
                        }
                        else
                            texbottom = 0;

                        if (currentsidedef.m_WallTop > abovebottom)
                        {
                            // The same on top: the texture top shrinks by the part cut off above
                            // the opening.
                            textop += abovebottom - currentsidedef.m_WallTop;
                            currentsidedef.m_WallTop = abovebottom;
                        }

                        //zero out sidedef Y
                        sideY = 0;
                    }

                    //generate polywall that covers this
                    AddWall(v0, v1,
                            midtexindex, sideX, sideY,
                            currentsidedef.m_WallBottom, currentsidedef.m_WallTop,
                            u0, u1, texbottom, textop,
                            lightlevel * facingShade,
                            numflats, textureManager, currentsidedef, WALLS);
                }

                //does the lower wall need computing?
                if (currentsidedef.m_LowerTextureIndex >= numflats && !backfloorsky)
                {
                    int texbottom, textop;

                    // With lower unpegging the texture is aligned from the higher ceiling,
                    // otherwise from the front floor.
                    if ((currentlinedef.m_Flags & C_Util.F_LOWER_UNPEGGED) != 0)
                    {
                        textop = backupperbottom - highestceiling;
                        texbottom = fsectorfloor - bsectorfloor + textop;
                    }
                    else
                    {
                        texbottom = fsectorfloor - bsectorfloor;
                        textop = 0;
                    }

                    // The lower wall spans from the front floor up to the higher of the two
                    // floors.
                    short lowertop = bsectorfloor < fsectorfloor ? fsectorfloor : bsectorfloor;

                    //generate polywall that covers this
                    AddWall(v0, v1,
                            currentsidedef.m_LowerTextureIndex - numflats, currentsidedef.m_X, currentsidedef.m_Y,
                            fsectorfloor, lowertop,
                            u0, u1, texbottom, textop,
                            lightlevel * facingShade,
                            numflats, textureManager, currentsidedef, LOWER);
                }

                //does the upper wall need computing?
                if (currentsidedef.m_UpperTextureIndex >= numflats && !backceilingsky)
                {
                    // The upper wall spans from the back ceiling up to the higher of the two
                    // ceilings.
                    if (fsectorceiling < bsectorceiling)
                        fsectorceiling = bsectorceiling;

                    int texbottom, textop;

                    // Upper unpegging anchors the texture at the top edge, otherwise at the bottom
                    // edge.
                    if ((currentlinedef.m_Flags & C_Util.F_UPPER_UNPEGGED) != 0)
                    {
                        texbottom = bsectorceiling - fsectorceiling;
                        textop = 0;
                    }
                    else
                    {
                        textop = fsectorceiling - bsectorceiling;
                        texbottom = 0;
                    }

                    //generate polywall that covers this
                    AddWall(v0, v1,
                            currentsidedef.m_UpperTextureIndex - numflats, currentsidedef.m_X, currentsidedef.m_Y,
                            bsectorceiling, fsectorceiling,
                            u0, u1, texbottom, textop,
                            lightlevel * facingShade,
                            numflats, textureManager, currentsidedef, UPPER);
                }
            }

            //compute texture index table
            m_RenderBuffer.ComputeTextureIndexTable();
        }

        /**
         * Rewrites heights and vertical texture coordinates in place from the sectors' current
         * heights, stepping through the buffer in the exact order GenerateConvexHull wrote it.
         * Positions in plan and horizontal texture coordinates stay untouched.
         */
        public void UpdateDoorGeometry(C_TextureManager textureManager)
        {
            int numflats = textureManager.m_FlatTexHandles.length;
            int i, j;

            //work out sector index
            //get current seg
            S_Seg firstSeg = m_Segs[m_StartIndex];
            S_Linedef linedef = m_Linedefs[firstSeg.m_LinedefIndex];
            int sidedefIndex = (firstSeg.m_Direction > 0) ? linedef.m_BackSidedef : linedef.m_FrontSidedef;
            if (sidedefIndex < 0)
                sidedefIndex = (firstSeg.m_Direction > 0) ? linedef.m_FrontSidedef : linedef.m_BackSidedef;

            S_Sidedef sidedef = m_Sidedefs[sidedefIndex];
            S_Sector sector = m_Sectors[sidedef.m_SectorIndex];

            // The fan triangles alternate floor then ceiling per step, exactly as written, so
            // currentIndex tracks triangle slots.
            int currentIndex = 0;
            for (i = 1; i < m_NumVertices - 1; i++)
            {
                if (m_ShouldDrawFloor)
                {
                    m_RenderBuffer.SetTriY(currentIndex, sector.m_CurrentFloorHeight);
                    currentIndex++;
                }

                if (m_ShouldDrawCeiling)
                {
                    m_RenderBuffer.SetTriY(currentIndex, sector.m_CurrentCeilingHeight);
                    currentIndex++;
                }
            }

            //first wall vertex
            i = currentIndex * 3;

            // i now counts vertices, three per triangle, starting after the fans: eight fan
            // triangles put the first wall vertex at 24.
            for (j = 0; j < m_NumSegs; j++)
            {
                int seg0 = m_StartIndex + j;

                //get current seg
                S_Seg currentseg = m_Segs[seg0];
                S_Linedef currentlinedef = m_Linedefs[currentseg.m_LinedefIndex];
                int fsidedefindex = (currentseg.m_Direction == 0) ? currentlinedef.m_FrontSidedef : currentlinedef.m_BackSidedef;

                //does this seg have a side, or should be it be culled back?
                if (fsidedefindex < 0)
                    continue;
                S_Sidedef currentsidedef = m_Sidedefs[fsidedefindex];

                //compute heights of sectors
                float fsectorfloor, fsectorceiling, bsectorfloor, bsectorceiling;
                S_Sector currentsector = m_Sectors[currentsidedef.m_SectorIndex];
                fsectorfloor = currentsector.m_CurrentFloorHeight;
                fsectorceiling = currentsector.m_CurrentCeilingHeight;

                //ceiling movement, scrolls the upper texture
                float diff = currentsector.m_OriginalCeilingHeight - currentsector.m_CurrentCeilingHeight;

                //floor movement relative to the back sector, scrolls the lower texture
                float offset;

                int backsideIndex = (currentseg.m_Direction == 0) ? currentlinedef.m_BackSidedef : currentlinedef.m_FrontSidedef;
                boolean backside = (backsideIndex >= 0);
                boolean backceilingsky = false, backfloorsky = false;
                float backupperbottom, abovebottom;
                if (backside)
                {
                    S_Sidedef bsidedef = m_Sidedefs[backsideIndex];
                    backceilingsky = m_Sectors[bsidedef.m_SectorIndex].CeilingIsSky();
                    backfloorsky = m_Sectors[bsidedef.m_SectorIndex].FloorIsSky();

                    S_Sector backsector = m_Sectors[bsidedef.m_SectorIndex];
                    bsectorfloor = backsector.m_CurrentFloorHeight;
                    bsectorceiling = backsector.m_CurrentCeilingHeight;

                    //a raised back ceiling takes over the upper texture movement
                    if (backsector.m_CurrentCeilingHeight > backsector.m_OriginalCeilingHeight + 0.001f)
                        diff = backsector.m_CurrentCeilingHeight - backsector.m_OriginalCeilingHeight;

                    // The lower texture scrolls by the difference in how far the two floors have
                    // moved from rest; a front floor lowered 1.0 with the back unchanged gives
                    // -1.0.
                    offset = (currentsector.m_CurrentFloorHeight - currentsector.m_OriginalFloorHeight) - (backsector.m_CurrentFloorHeight - backsector.m_OriginalFloorHeight);

                    //highest floor of the two
                    backupperbottom = fsectorfloor;
                    if (bsectorfloor != fsectorfloor)
                        backupperbottom = (bsectorfloor > fsectorfloor) ? bsectorfloor : fsectorfloor;

                    //lowest ceiling of the two
                    abovebottom = fsectorceiling;
                    if (bsectorceiling != fsectorceiling)
                        abovebottom = (bsectorceiling < fsectorceiling) ? bsectorceiling : fsectorceiling;
                }
                else
                {
                    //single sided
                    bsectorfloor = backupperbottom = fsectorfloor;
                    bsectorceiling = abovebottom = fsectorceiling;
                    offset = 0.0f;
                }

                //does the middle texture need computing?
                if (currentsidedef.m_MiddleTextureIndex >= numflats)
                {
                    if (backside)
                    {
                        // The two-sided middle keeps its built height in raw units, converted to
                        // scaled units, and only slides with the opening.
                        float midsize = ((currentsidedef.m_WallTop - currentsidedef.m_WallBottom) * 0.036f);

                        if ((currentlinedef.m_Flags & C_Util.F_LOWER_UNPEGGED) != 0)
                        {
                            //anchored to bottom
                            float walltop = midsize + backupperbottom;

                            // Quad vertices run top, bottom, bottom, top, bottom, top, so offsets
                            // 0, 3 and 5 are the upper edge.
                            m_RenderBuffer.SetVertexY(i++, walltop);
                            m_RenderBuffer.SetVertexY(i++, backupperbottom);
                            m_RenderBuffer.SetVertexY(i++, backupperbottom);
                            m_RenderBuffer.SetVertexY(i++, walltop);
                            m_RenderBuffer.SetVertexY(i++, backupperbottom);
                            m_RenderBuffer.SetVertexY(i++, walltop);
                        }
                        else
                        {
                            //anchored to top
                            float wallbottom = abovebottom - midsize;

                            m_RenderBuffer.SetVertexY(i++, abovebottom);
                            m_RenderBuffer.SetVertexY(i++, wallbottom);
                            m_RenderBuffer.SetVertexY(i++, wallbottom);
                            m_RenderBuffer.SetVertexY(i++, abovebottom);
                            m_RenderBuffer.SetVertexY(i++, wallbottom);
                            m_RenderBuffer.SetVertexY(i++, abovebottom);
                        }
                    }
                    else
                    {
                        //single sided, shift the texture by the sector's height change
                        float highest = (currentsector.m_OriginalCeilingHeight - currentsector.m_OriginalFloorHeight) - (currentsector.m_CurrentCeilingHeight - currentsector.m_CurrentFloorHeight);
                        // The shrinkage of the sector span, scaled to texture units: a rest span
                        // of 4.608 cut to 2.304 with a 128-high texture gives 2.304 * 0.217 = 0.5.
                        highest *= currentsidedef.m_WallTexScale;

                        float texTop, texBottom;
                        if ((currentlinedef.m_Flags & C_Util.F_LOWER_UNPEGGED) != 0)
                        {
                            texTop = currentsidedef.m_WallTopT + highest;
                            texBottom = currentsidedef.m_WallBottomT;
                        }
                        else
                        {
                            texTop = currentsidedef.m_WallTopT;
                            texBottom = currentsidedef.m_WallBottomT - highest;
                        }

                        // Single-sided middle walls rewrite texture coordinates so the image moves
                        // with the pegged edge instead of stretching.
                        m_RenderBuffer.SetTexY(i, texTop);
                        m_RenderBuffer.SetTexY(i + 1, texBottom);
                        m_RenderBuffer.SetTexY(i + 2, texBottom);
                        m_RenderBuffer.SetTexY(i + 3, texTop);
                        m_RenderBuffer.SetTexY(i + 4, texBottom);
                        m_RenderBuffer.SetTexY(i + 5, texTop);

                        //regenerate vertices
                        m_RenderBuffer.SetVertexY(i, abovebottom);
                        m_RenderBuffer.SetVertexY(i + 1, backupperbottom);
                        m_RenderBuffer.SetVertexY(i + 2, backupperbottom);
                        m_RenderBuffer.SetVertexY(i + 3, abovebottom);
                        m_RenderBuffer.SetVertexY(i + 4, backupperbottom);
                        m_RenderBuffer.SetVertexY(i + 5, abovebottom);
                        i += 6;
                    }
                }

                //does the lower wall need computing?
                if (currentsidedef.m_LowerTextureIndex >= numflats && !backfloorsky)
                {
                    float goinDown;
                    // When the back floor is higher the front floor is the one exposing the step,
                    // so its movement shifts the bottom edge instead of the top.
                    boolean lowerlift = bsectorfloor > fsectorfloor;

                    if (lowerlift)
                    {
                        goinDown = -offset;
                        offset = 0.0f;
                    }
                    else
                        goinDown = 0.0f;

                    // Scale converts a height change to texture units, so the lower texture slides
                    // rather than stretches as floors move.
                    float texBottom = currentsidedef.m_LowerTex + goinDown * currentsidedef.m_LowerTexScale;
                    float texTop = currentsidedef.m_LowerOtherTex + offset * currentsidedef.m_LowerTexScale;

                    m_RenderBuffer.SetTexY(i, texTop);
                    m_RenderBuffer.SetTexY(i + 1, texBottom);
                    m_RenderBuffer.SetTexY(i + 2, texBottom);
                    m_RenderBuffer.SetTexY(i + 3, texTop);
                    m_RenderBuffer.SetTexY(i + 4, texBottom);
                    m_RenderBuffer.SetTexY(i + 5, texTop);

                    // The lower wall's top is the higher of the two floors, as built.
                    if (bsectorfloor < fsectorfloor)
                        bsectorfloor = fsectorfloor;

                    m_RenderBuffer.SetVertexY(i, bsectorfloor);
                    m_RenderBuffer.SetVertexY(i + 1, fsectorfloor);
                    m_RenderBuffer.SetVertexY(i + 2, fsectorfloor);
                    m_RenderBuffer.SetVertexY(i + 3, bsectorfloor);
                    m_RenderBuffer.SetVertexY(i + 4, fsectorfloor);
                    m_RenderBuffer.SetVertexY(i + 5, bsectorfloor);
                    i += 6;
                }

                //does the upper wall need computing?
                if (currentsidedef.m_UpperTextureIndex >= numflats && !backceilingsky)
                {
                    // A back sector raised by 2.304 under a 128-high texture shifts the upper
                    // texture by 2.304 * 0.217 = 0.5.
                    float texshift = diff * currentsidedef.m_UpperTexScale;

                    if ((currentlinedef.m_Flags & C_Util.F_UPPER_UNPEGGED) != 0)
                    {
                        //shift the bottom edge
                        float texBottom = currentsidedef.m_UpperTex - texshift;
                        // Unpegged uppers move only their bottom-edge coordinates, offsets 1, 2
                        // and 4; otherwise only the top edge, offsets 0, 3 and 5.
                        m_RenderBuffer.SetTexY(i + 1, texBottom);
                        m_RenderBuffer.SetTexY(i + 2, texBottom);
                        m_RenderBuffer.SetTexY(i + 4, texBottom);
                    }
                    else
                    {
                        //shift the top edge
                        float texTop = currentsidedef.m_UpperOtherTex + texshift;
                        m_RenderBuffer.SetTexY(i, texTop);
                        m_RenderBuffer.SetTexY(i + 3, texTop);
                        m_RenderBuffer.SetTexY(i + 5, texTop);
                    }

                    if (fsectorceiling < bsectorceiling)
                        fsectorceiling = bsectorceiling;

                    m_RenderBuffer.SetVertexY(i, fsectorceiling);
                    m_RenderBuffer.SetVertexY(i + 1, bsectorceiling);
                    m_RenderBuffer.SetVertexY(i + 2, bsectorceiling);
                    m_RenderBuffer.SetVertexY(i + 3, fsectorceiling);
                    m_RenderBuffer.SetVertexY(i + 4, bsectorceiling);
                    m_RenderBuffer.SetVertexY(i + 5, fsectorceiling);
                    i += 6;
                }
            }

            // Cleared only after a full rewrite; a positive door count still forces the next
            // frame's rebuild.
            m_NeedsModelUpdate = false;
        }

        /**
         * Adds one wall quad from p0 to p1 between raw heights bottom and top, mapping texture
         * pixels to coordinates: v = (pixel - sideY) / -texHeight and s = (u + sideX) / texWidth.
         * For a 128-high texture, texBottom -64 and texTop 0 give v from 0.5 to 0, and u from 0 to
         * 96 on a 64-wide texture gives s from 0 to 1.5.
         */
        public void AddWall(C_Vector2 p0, C_Vector2 p1, int textureIndex, float sideX, int sideY, int bottom, int top,
                float u0, float u1, int texBottom, int texTop, float lightLevel, int numFlats,
                C_TextureManager textureManager, S_Sidedef sidedef, int wallType)
        {
            float texWidth = textureManager.m_Textures[textureIndex].m_Width;
            float texHeight = textureManager.m_Textures[textureIndex].m_Height;
            float negHeight = -texHeight;
            float v0 = (texBottom - sideY) / negHeight;
            float v1 = (texTop - sideY) / negHeight;
            float s0 = (u0 + sideX) / texWidth;
            float s1 = (u1 + sideX) / texWidth;

            //remember texture coordinates for door and lift movement
            if (sidedef != null)
            {
                // The recorded coordinates and scale are the rest values that UpdateDoorGeometry
                // offsets from, so a sidedef can hold one set per wall type.
                switch (wallType)
                {
                    case WALLS:
                        sidedef.m_WallBottomT = v0;
                        sidedef.m_WallTopT = v1;
                        // The scale converts a scaled height change to texture units: a 128-high
                        // texture spans 4.608 units, giving 0.217 per unit.
                        sidedef.m_WallTexScale = 1.0f / (texHeight * 0.036f);
                        break;

                    case UPPER:
                        sidedef.m_UpperTexScale = 1.0f / (texHeight * 0.036f);
                        sidedef.m_UpperTex = v0;
                        sidedef.m_UpperOtherTex = v1;
                        break;

                    case LOWER:
                        sidedef.m_LowerTex = v0;
                        sidedef.m_LowerOtherTex = v1;
                        sidedef.m_LowerTexScale = 1.0f / (texHeight * 0.036f);
                        break;

                    default:
                        break;
                }
            }

            // The unit direction along the wall, stored negated at the start corners and as is at
            // the end corners.
            C_Vector2 along = p1.Minus(p0).Normalized().Times(1.0f);
            float bottomY = bottom * 0.036f;
            float topY = top * 0.036f;

            C_Vector a = new C_Vector(p0.x, topY, p0.y);
            C_Vector b = new C_Vector(p0.x, bottomY, p0.y);
            C_Vector c = new C_Vector(p1.x, bottomY, p1.y);
            C_Vector d = new C_Vector(p1.x, topY, p1.y);
            C_Vector fireflyLeft = new C_Vector(-along.x, 0.0f, -along.y);
            C_Vector fireflyRight = new C_Vector(along.x, 0.0f, along.y);
            C_Vector2 ta = new C_Vector2(s0, v1);
            C_Vector2 tb = new C_Vector2(s0, v0);
            C_Vector2 tc = new C_Vector2(s1, v0);
            C_Vector2 td = new C_Vector2(s1, v1);

            // The texture index is shifted back into the combined space after the flats.
            m_RenderBuffer.AddQuad(a, b, c, d, ta, tb, tc, td, fireflyLeft, fireflyLeft, fireflyRight, fireflyRight,
                    lightLevel, textureIndex + numFlats);
        }

        /**
         * Adds the subsector's geometry and sprites, then registers its closed lines as blockers;
         * registering after drawing lets them hide only nodes visited later.
         */
        public void DrawTextured(C_Vector2 position, C_Vector2 eyeOffset, C_Vector realDirection,
                C_RenderBufferManager bufferManager, C_Graphics graphics, C_TextureManager textureManager,
                C_Options options, float pupilDistance, int subsectorIndex)
        {
            bufferManager.Add(m_RenderBuffer);
            DrawSprites(bufferManager, realDirection, new C_Vector(position.x, 0.0f, position.y), textureManager, options);

            //add closed walls to the occlusion blockers
            for (int i = 0; i < m_NumSegs; i++)
            {
                // Blocking is rechecked every frame from the sectors' current heights, so a door
                // blocks while shut and stops blocking as it opens.
                S_BlockLine line = m_BlockLines[i];
                if (line.IsBlocking())
                    m_WallBlocking.AddBlocker(line.m_P0, line.m_P1, position, pupilDistance);
            }
        }

        /**
         * Counting pass of LoadSprites; the count is reset by AllocateSprites.
         */
        public void AddSpriteCount() { m_NumSprites++; }

        /**
         * The array is sized to the counted total and the count restarts at zero so AddSprite
         * fills it from the front.
         */
        public void AllocateSprites()
        {
            m_Sprites = new C_Sprite[m_NumSprites];
            m_NumSprites = 0;
        }

        /**
         * Places a thing on its subsector's floor, or at the ceiling for hanging things, at rest
         * height, and lights it fully if it glows.
         */
        public void AddSprite(C_Vector2 pos, int thingType, int thingAngle, C_TextureManager textureManager)
        {
            S_Sector sector = GetFirstSector();

            C_TextureManager.S_ThingInfo thingInfo = textureManager.m_ThingInfos[thingType];

            // Raw heights converted with the same factor as sector heights; a floor of 64 gives
            // 2.304.
            float height = (thingInfo.m_Hanging) ? sector.m_CeilingHeight * 0.036f : sector.m_FloorHeight * 0.036f;

            float lightlevel = thingInfo.m_Glow ? 1.0f : sector.m_LightLevel / 255.0f;

            C_Vector pos2 = new C_Vector(pos.x, height, pos.y);
            m_Sprites[m_NumSprites++] = new C_Sprite(pos2, thingType, thingAngle, textureManager, lightlevel, thingInfo.m_Hanging);
        }

        /**
         * Rest height of the first sector, not the current one, so a moving lift does not change
         * it.
         */
        public float GetFloorHeight()
        {
            S_Sector sector = GetFirstSector();

            return sector.m_FloorHeight * 0.036f;
        }

        /**
         * Set in GenerateConvexHull, one per seg; null until then.
         */
        private S_BlockLine[] m_BlockLines;

        private final S_Sector GetFirstSector()
        {
            return m_Sectors[GetFirstSectorIndex()];
        }

        /**
         * The sector is taken from the first seg's own side, falling back to the other side if
         * that one is missing.
         */
        private final int GetFirstSectorIndex()
        {
            S_Seg firstSeg = m_Segs[m_StartIndex];
            S_Linedef linedef = m_Linedefs[firstSeg.m_LinedefIndex];
            int sidedefIndex = (firstSeg.m_Direction > 0) ? linedef.m_BackSidedef : linedef.m_FrontSidedef;
            if (sidedefIndex < 0)
                sidedefIndex = (firstSeg.m_Direction > 0) ? linedef.m_FrontSidedef : linedef.m_BackSidedef;

            S_Sidedef sidedef = m_Sidedefs[sidedefIndex];

            return sidedef.m_SectorIndex;
        }

        /**
         * Per frame, passes each sprite the first sector's current height offset from rest, the
         * ceiling offset for hanging things and the floor offset otherwise, so sprites ride lifts
         * and doors. Spawn points are shown only when the option allows.
         */
        public void DrawSprites(C_RenderBufferManager bufferManager, C_Vector direction, C_Vector cam,
                                C_TextureManager textureManager, C_Options options)
        {
            //needs to know direction to face
            C_Vector strafeAxis = new C_Vector(-direction.y, 0.0f, direction.x);
            // Perpendicular to the view direction in the horizontal plane, built from the
            // direction's x and y.
            strafeAxis.Normalize();

            S_Seg firstSeg = m_Segs[m_StartIndex];
            S_Linedef linedef = m_Linedefs[firstSeg.m_LinedefIndex];
            int sidedefIndex = (firstSeg.m_Direction > 0) ? linedef.m_BackSidedef : linedef.m_FrontSidedef;
            if (sidedefIndex < 0)
                sidedefIndex = (firstSeg.m_Direction > 0) ? linedef.m_FrontSidedef : linedef.m_BackSidedef;

            S_Sidedef sidedef = m_Sidedefs[sidedefIndex];
            S_Sector sector = m_Sectors[sidedef.m_SectorIndex];

            float floorHeight, ceilingHeight;
            // Offsets from rest, zero while the sector is still, because sprite positions already
            // include rest height.
            floorHeight = sector.m_CurrentFloorHeight - sector.m_OriginalFloorHeight;
            ceilingHeight = sector.m_CurrentCeilingHeight - sector.m_OriginalCeilingHeight;

            for (C_Sprite currentSprite : m_Sprites)
            {
                // Null slots belong to things counted but skipped in LoadSprites.
                if (currentSprite != null && (options.m_ShowSpawnPoints || !currentSprite.m_IsSpawnPoint))
                {
                    currentSprite.UpdateBillboard(cam, strafeAxis, textureManager, options,
                            textureManager.m_ThingInfos[currentSprite.m_ThingType].m_Hanging ? ceilingHeight : floorHeight);
                    currentSprite.Render(bufferManager);
                }
            }
        }
    }

    /**
     * Linedef indices in one blockmap cell, without the first entry and the terminator.
     */
    public class S_Blocklist
    {
        public short[] m_LineIndices;

        public S_Blocklist(int numIndices) { m_LineIndices = new short[numIndices]; }
    }

    /**
     * Grid origin and size from the lump header, with one block list per cell; the number of lists
     * is rows times columns.
     */
    public class S_Blockmap
    {
        public S_Blocklist[] m_Blocks;
        public short m_X, m_Y, m_Columns, m_Rows;
    }

    /**
     * Raw lump fields; vertex and linedef indices are held as signed shorts.
     */
    public class S_Seg {
        public short m_V0, m_V1, m_Angle, m_LinedefIndex, m_Direction, m_LinedefOffset;
    }

    /**
     * Raw map units and type; facing is in degrees, as the arithmetic in LoadSprites uses it.
     */
    public class S_Thing {
        public short m_X, m_Y, m_Angle, m_Type, m_SpawnFlags;
    }

    /**
     * Cycle for doors: each LASTFRAME state lasts one UpdateDoors call to force one more redraw,
     * CLOSED and OPEN wait for OpenDoor or the timer.
     */
    public enum DoorState { CLOSED, OPENING, OPENING_LASTFRAME, OPEN, CLOSING, CLOSING_LASTFRAME }
    /**
     * Lift counterpart: REST until LowerLift, then down, wait, back up.
     */
    public enum LiftState { REST, LOWERING, LOWERING_LASTFRAME, LOWERED, RISING, RISING_LASTFRAME }

    /**
     * Raw heights are the rest values from the lump; the float fields hold scaled rest and current
     * heights, with current moved by doors and lifts.
     */
    public class S_Sector {
        public short m_FloorHeight, m_CeilingHeight, m_LightLevel;
        public float m_OriginalFloorHeight, m_OriginalCeilingHeight;
        public float m_CurrentFloorHeight, m_CurrentCeilingHeight;
        public int m_Tag, m_Special;
        public byte[] m_FloorFlat = new byte[8], m_CeilingFlat = new byte[8];
        /**
         * Set only for door and lift sectors, by ComputeDoorData.
         */
        public int[] m_ConnectedSubsectors;
        public int m_CeilingFlatIndex, m_FloorFlatIndex;
        public String m_FloorFlatString, m_CeilingFlatString;

        public DoorState m_DoorState = DoorState.CLOSED;
        /**
         * Scaled height the ceiling opens to, the lowest neighbour ceiling less the lip; stays
         * Float.MAX_VALUE for sectors with no two-sided neighbour.
         */
        public float m_UpperDoorHeight;
        public float m_DoorTimer = 0;

        public LiftState m_LiftState = LiftState.REST;
        /**
         * Scaled floor height a lift lowers to, chosen by its lift code in ComputeDoorData.
         */
        public float m_LowerLiftHeight;
        public float m_LiftTimer = 0;

        /**
         * Compares only the first six bytes, so any flat name beginning with F_SKY1 counts as sky.
         */
        public boolean CeilingIsSky()
        {
            return (m_CeilingFlat[0] == 'F' && m_CeilingFlat[1] == '_' && m_CeilingFlat[2] == 'S' && m_CeilingFlat[3] == 'K' &&
                    m_CeilingFlat[4] == 'Y' && m_CeilingFlat[5] == '1');
        }

        public boolean FloorIsSky()
        {
            return (m_FloorFlat[0] == 'F' && m_FloorFlat[1] == '_' && m_FloorFlat[2] == 'S' && m_FloorFlat[3] == 'K' &&
                    m_FloorFlat[4] == 'Y' && m_FloorFlat[5] == '1');
        }

        /**
         * Builds each name up to its first zero byte, then matches case-insensitively; without a
         * match the index keeps its previous value, 0 by default. The flatTexHandles argument is
         * taken but not read here.
         */
        public void FindFlatIndices(String[] flatNames, int[] flatTexHandles)
        {
            m_FloorFlatString = "";
            for (int i = 0; i < 8; i++)
            {
                byte current = m_FloorFlat[i];
                if (current == 0)
                    break;
                m_FloorFlatString += (char)current;
            }

            m_CeilingFlatString = "";
            for (int i = 0; i < 8; i++)
            {
                byte current = m_CeilingFlat[i];
                if (current == 0)
                    break;
                m_CeilingFlatString += (char)current;
            }

            int numFlats = flatNames.length;
            int num = 0;
            for (int i = 0; i < numFlats; i++)
            {
                if (flatNames[i].compareToIgnoreCase(m_FloorFlatString) == 0)
                {
                    m_FloorFlatIndex = i;
                    num++;

                    // The scan stops once two matches are counted; a floor and ceiling with the
                    // same flat both match in one step and end it there.
                    if (num > 1)
                        return;
                }

                if (flatNames[i].compareToIgnoreCase(m_CeilingFlatString) == 0)
                {
                    m_CeilingFlatIndex = i;
                    num++;

                    if (num > 1)
                        return;
                }
            }
        }
    }

}
