package fugitive.game;

import java.io.DataInputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * A Canvas that also runs as a Runnable. running and phase are volatile so that a write on one
 * thread is seen by the other without locking.
 */
public final class GameWorld extends Canvas implements Runnable {

    public volatile boolean running;
    public volatile int     phase;

    public int[]            cheatSeq;
    public int[]            aiPrevState;
    public int[]            lapCount;
    public int[]            totalFrames;
    public static String    statusText2;

    private boolean         loadFailed;
    public CarAppearance    aiMeshBase;
    public boolean          screenDirty;

    public Mesh[]           worldMeshes;
    public Appearance[]     worldAppearances;
    public VertexBuffer[]   worldVertexBuffers;
    public TriangleStripArray[] worldStripArrays;
    public PolygonMode      polyMode;
    public CompositingMode  blendMode;
    public Image[]          bgImages;
    public byte[][]         rawInput;

    public int              selectedIndex;
    public int              languageIndex;
    public CarAppearance    renderMesh;
    public CarAppearance    carState;

    public int              numSplines;
    public short            totalPathVerts;
    public short[]          pathVertexIdx;

    public short[]          numMovesPerGroup;
    /**
     * Indexed as [group 0-2][move][4 shorts].
     */
    public short[][][]      moveFlends;

    public short            numContacts;
    public short            numContactEntries;
    public short[]          contactRanges;
    public short[][]        contactSides;
    /**
     * Indexed as [contact][side 0-3][record][4 shorts]. The side counts are kept in contactSides.
     */
    public short[][][][]    contactXzArray;

    public short            spline2dCount;
    
    // Loads the path, move and contact tables of the selected resource; returns the number of shorts read or -1.
    private int loadResourceData() {
        short[] dataShorts;

        if (getResourceName(selectedIndex) == null) 
            return -1;
        try {
            DataInputStream data_input = new DataInputStream(getClass().getResourceAsStream("/" + getResourceName(selectedIndex)));

            // available() is taken as the whole resource length. An odd last byte is dropped, so
            // 41 bytes give 20 shorts.
            int i = data_input.available() >> 1;
            dataShorts = new short[i];

            for (int v = 0; v < i; v++) {
                // little-endian 16-bit values
                dataShorts[v] = (short) (data_input.readUnsignedByte() | (data_input.readUnsignedByte() << 8));
            }
            data_input.close();
        } catch (Exception e) {return -1;}
        
        // The old tables are dropped before gc so the collector can reclaim them before the new
        // ones are allocated. Parsing runs outside the try block, so truncated data throws out of
        // the method instead of returning -1, and these fields stay null.
        pathVertexIdx = null;
        numMovesPerGroup = null;
        moveFlends = null;
        contactRanges = null;
        contactSides = null;
        contactXzArray = null;
        System.gc();

        int index = 1; // first short is skipped
        
        spline2dCount = dataShorts[index];
        numMovesPerGroup = new short[3];

        index += 1;
        totalPathVerts = dataShorts[index];
        index += 1;

        // Counts are signed shorts. A stored value above 32767 reads as negative and the
        // allocation throws.
        pathVertexIdx = new short[totalPathVerts];

        for (int mi = 0; mi < totalPathVerts; mi++, index+=1) {
            pathVertexIdx[mi] = dataShorts[index];
        }

        // Three move groups follow, each a count and then that many records of 4 shorts. With 2
        // path vertices and one move per group, index reaches 20 after the third group.
        moveFlends = new short[3][][];

        short move_count = dataShorts[index]; // 1st move info
        numMovesPerGroup[0] = move_count;
        index += 1;

        moveFlends[0] = new short[numMovesPerGroup[0]][4];

        for (int mi = 0; mi < numMovesPerGroup[0]; mi++) {
            for (int m4 = 0; m4 < 4; m4++, index+= 1) {
                moveFlends[0][mi][m4] = dataShorts[index];
            }
        }

        move_count = dataShorts[index]; // 2nd move info
        numMovesPerGroup[1] = move_count;
        index += 1;

        moveFlends[1] = new short[numMovesPerGroup[1]][4];

        for (int mi = 0; mi < numMovesPerGroup[1]; mi++) {
            for (int m4 = 0; m4 < 4; m4++, index+= 1) {
                moveFlends[1][mi][m4] = dataShorts[index];
            }
        }

        move_count = dataShorts[index]; // 3rd move info
        numMovesPerGroup[2] = move_count;
        index += 1;

        moveFlends[2] = new short[numMovesPerGroup[2]][4];

        for (int mi = 0; mi < numMovesPerGroup[2]; mi++) {
            for (int m4 = 0; m4 < 4; m4++, index += 1) {
                moveFlends[2][mi][m4] = dataShorts[index];
            }
        }

        numContacts = dataShorts[index]; index += 1;
        numContactEntries = dataShorts[index]; index += 1;

        // contactSides[i][k] keeps the record count of side k, and contactXzArray[i][k] holds
        // those records, 4 shorts each.
        contactSides = new short[numContacts][4];
        contactRanges = new short[numContactEntries];
        for (int ri = 0; ri < numContactEntries; ri++, index += 1) {
            contactRanges[ri] = dataShorts[index];
        }

        contactXzArray = new short[numContacts][4][][];

        for (int i = 0; i < numContacts; i++) {
            contactSides[i][0] = dataShorts[index];
            contactXzArray[i][0] = new short[contactSides[i][0]][4];

            index += 1;
            for (int i1 = 0; i1 < contactSides[i][0]; i1++) {
                for (int i2 = 0; i2 < 4; i2++, index += 1) {
                    contactXzArray[i][0][i1][i2] = dataShorts[index];
                }
            }

            contactSides[i][1] = dataShorts[index];
            index += 1;
            contactXzArray[i][1] = new short[contactSides[i][1]][4];
            for (int i1 = 0; i1 < contactSides[i][1]; i1++) {
                for (int i2 = 0; i2 < 4; i2++, index += 1) {
                    contactXzArray[i][1][i1][i2] = dataShorts[index];
                }
            }

            contactSides[i][2] = dataShorts[index];
            index += 1;
            contactXzArray[i][2] = new short[contactSides[i][2]][4];

            for (int i1 = 0; i1 < contactSides[i][2]; i1++) {
                for (int i2 = 0; i2 < 4; i2++, index += 1) {
                    contactXzArray[i][2][i1][i2] = dataShorts[index];
                }
            }

            contactSides[i][3] = dataShorts[index];
            index += 1;
            contactXzArray[i][3] = new short[contactSides[i][3]][4];

            for (int i1 = 0; i1 < contactSides[i][3]; i1++) {
                for (int i2 = 0; i2 < 4; i2++, index += 1) {
                    contactXzArray[i][3][i1][i2] = dataShorts[index];
                }
            }
        }

        System.gc();

        // This is the position after the last short read, counting the skipped first one. Trailing
        // data is not checked.
        return index;
    }

    // Reads the lines of a UTF-8 text resource into strings; returns the number of lines filled.
    private int loadStrings(String[] strings, String filename, int max_entries) {
        
        // strings must hold at least max_entries slots. Every slot is cleared before reading.
        for (int i = 0; i < max_entries; i++) {
            strings[i] = null;
        }

        int str_index_idx = 0;
        boolean reading = true;
        boolean stringsDone = false;

        try {
            DataInputStream data_stream = new DataInputStream(getClass().getResourceAsStream("/" + filename));
            InputStreamReader stream_reader = new InputStreamReader(data_stream, "UTF-8");
                
            while (!stringsDone) {
                if (strings[str_index_idx] == null) {
                    strings[str_index_idx] = "";
                }

                if (!reading) {
                    switch (languageIndex) {
                        case 0:  strings[str_index_idx++] = "English!";  break;
                        case 1:  strings[str_index_idx++] = "French!";   break;
                        case 2:  strings[str_index_idx++] = "Italian!";  break;
                        case 3:  strings[str_index_idx++] = "German!";   break;
                        case 4:  strings[str_index_idx++] = "Spanish!";  break;
                        default: strings[str_index_idx++] = "Random!";   break;
                    }
                } else { // add chars until a line feed; carriage returns are skipped
                    // Each character passes through charToIndex before it is stored.
                    int read_char = stream_reader.read();
                    char c = (char) read_char;

                    if (read_char <= -1)  {
                        reading = false;
                        stringsDone = true;
                    } else if (c != '\n' && c != '\r') {
                        strings[str_index_idx] = strings[str_index_idx] + (char) charToIndex(read_char);
                    } else if (c == '\n' && ++str_index_idx < max_entries) {
                        strings[str_index_idx] = "";
                    }
                }
                if (str_index_idx >= max_entries) {
                    stringsDone = true;
                }
            }
            stream_reader.close();
        }  catch (Exception e) {
            e.printStackTrace();
            assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_utils.hpp", 514, e.toString());
        } catch (Error e) {
            assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_utils.hpp", 514, e.toString());
        }

        // The result is the number of line feeds seen, up to max_entries. "a\nb\n" gives 2, while
        // "a\nb" gives 1 with "b" still stored in slot 1. A read failure is reported through
        // assertZeroWithError, and the lines read so far are returned.
        return str_index_idx;
    }

    // Builds the textured strip geometry of the current track section.
    private boolean buildMeshes() {
        try {
            int actualMeshStart = 0;

            System.gc();

            switch (renderMesh.trackMode) {
                // Each mode maps to its mesh table start, mostly 0x10 below the mode (0x1d1 gives
                // 0x1c1). The four modes 0x1d7, 0x1f0, 0x209 and 0x222 map only 8 below.
                case 0x1d1 -> actualMeshStart = 0x1c1;
                case 0x1d3 -> actualMeshStart = 0x1c3;
                case 0x1d5 -> actualMeshStart = 0x1c5;
                case 0x1d7 -> actualMeshStart = 0x1cf;
                case 0x1ea -> actualMeshStart = 0x1da;
                case 0x1ec -> actualMeshStart = 0x1dc;
                case 0x1ee -> actualMeshStart = 0x1de;
                case 0x1f0 -> actualMeshStart = 0x1e8;
                case 0x203 -> actualMeshStart = 0x1f3;
                case 0x205 -> actualMeshStart = 0x1f5;
                case 0x207 -> actualMeshStart = 0x1f7;
                case 0x209 -> actualMeshStart = 0x201;
                case 0x21c -> actualMeshStart = 0x20c;
                case 0x21e -> actualMeshStart = 0x20e;
                case 0x220 -> actualMeshStart = 0x210;
                case 0x222 -> actualMeshStart = 0x21a;
                // An unlisted mode is reported here. If assertZero returns, the start stays 0.
                default ->  
                    assertZero(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 0x14f);
            }

            int bgStart = readShortAt(actualMeshStart);
            short bgCount = readShort(bgStart);
            int[]     bgData = new int[bgCount * 4];
            Texture2D[] bgTextures = createTextures(bgStart, bgCount, bgData);
            Appearance[] bgAppearances = new Appearance[bgTextures.length];
            for (int c = 0; c < bgAppearances.length; c++) {
                bgAppearances[c] = new Appearance();
                bgAppearances[c].setTexture(0, bgTextures[c]);
                bgAppearances[c].setPolygonMode(polyMode);
                bgAppearances[c].setCompositingMode(blendMode);
            }

            // The field order in the data matches the order of these readShort calls, so they must
            // not be reordered.
            short atlasIdxStripCount    = readShort(bgStart);
            short cornerIdxStripCount   = readShort(bgStart);
            short centerIdxStripCount   = readShort(bgStart);

            int[]     cornerVertexIdx = new int[cornerIdxStripCount * 2];
            int[]     centerVertexIdx = new int[centerIdxStripCount * 2];

            int[]     atlasUVs        = new int[atlasIdxStripCount * 3];
            int[]     cornerUVs       = new int[cornerIdxStripCount * 3];
            int[]     centerUVs       = new int[centerIdxStripCount * 3];

            int[]     stripWidthIdx   = new int[atlasIdxStripCount]; 
            int[]     stripHeightIdx  = new int[atlasIdxStripCount];

            int nextCornerIdxStrip = 0;
            int nextCenterIdxStrip = 0;

            // Each atlas strip carries 3 UV values, a width and a height. These are followed by
            // width corner records and height center records, each of 2 indices and 3 UVs. The
            // widths summed over all strips must not exceed cornerIdxStripCount, and the heights
            // must not exceed centerIdxStripCount, or the writes run out of bounds and the build
            // fails.
            for (int stripIdx = 0; stripIdx < atlasIdxStripCount; stripIdx++) {
                
                atlasUVs[stripIdx * 3 + 0]  = readShort(bgStart);
                atlasUVs[stripIdx * 3 + 1]  = readShort(bgStart);
                atlasUVs[stripIdx * 3 + 2]  = readShort(bgStart);

                stripWidthIdx[stripIdx]     = readShort(bgStart);
                stripHeightIdx[stripIdx]    = readShort(bgStart);

                for (int j = 0; j < stripWidthIdx[stripIdx]; j++) {

                    cornerVertexIdx[nextCornerIdxStrip * 2 + 0] = readShort(bgStart);
                    cornerVertexIdx[nextCornerIdxStrip * 2 + 1] = readShort(bgStart);

                    cornerUVs[nextCornerIdxStrip * 3 + 0] = readShort(bgStart);
                    cornerUVs[nextCornerIdxStrip * 3 + 1] = readShort(bgStart);
                    cornerUVs[nextCornerIdxStrip * 3 + 2] = readShort(bgStart);
                    ++nextCornerIdxStrip;
                }
                for (int i = 0; i < stripHeightIdx[stripIdx]; i++) {
                    centerVertexIdx[nextCenterIdxStrip * 2 + 0] = readShort(bgStart);
                    centerVertexIdx[nextCenterIdxStrip * 2 + 1] = readShort(bgStart);
                    
                    centerUVs[nextCenterIdxStrip* 3 + 0] = readShort(bgStart);
                    centerUVs[nextCenterIdxStrip* 3 + 1] = readShort(bgStart);
                    centerUVs[nextCenterIdxStrip* 3 + 2] = readShort(bgStart);
                    ++nextCenterIdxStrip;
                }
            }

            short shapeCount  = readShort(bgStart);
            short layerCount  = readShort(bgStart);

            int stripIdxCount  = 0;
            int normalsCount = 0;
            int totalObjectCount  = 0;

            System.out.println("******************* Total objects: " + shapeCount);
            
            worldMeshes          = new Mesh[shapeCount];
            worldAppearances     = new Appearance[shapeCount];
            worldVertexBuffers   = new VertexBuffer[shapeCount];
            worldStripArrays     = new TriangleStripArray[shapeCount];

            for (int trackLoopIdx = 0; trackLoopIdx < layerCount; trackLoopIdx++) {
                short v1 = readShort(bgStart);
                short v2 = readShort(bgStart);
                short v3 = readShort(bgStart);
                // v3 ranges follow, each a pair of (first point, range index).
                int[] sub_objects_count = new int[v3];
                int[] sub_objects_index = new int[v3];

                for (int i = 0; i < v3; i++) {
                    sub_objects_count[i] = readShort(bgStart);
                    sub_objects_index[i] = readShort(bgStart);
                }

                short sub_objects   = readShort(bgStart);
                // Five values per path point: three from hashPacked and two shorts.
                int[]     sub_objects_unknown = new int[sub_objects * 5];

                short reuse = readShort(bgStart);
                
                // Only a reuse of 5 is accepted. This is the only path that returns false.
                if (reuse != 5) {
                    assertZero(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 0x1db);
                    return false;
                }
                
                int[]     swizzledIdx    = new int[layerCount * sub_objects];

                for (int parts = 0; parts < sub_objects; parts++) {
                    int v = hashPacked(bgStart);
                    int w = hashPacked(bgStart);
                    int x = hashPacked(bgStart);
                    int y = readShort(bgStart);
                    int z = readShort(bgStart);

                    sub_objects_unknown[(parts * 5) + 0] = v;
                    sub_objects_unknown[(parts * 5) + 1] = w;
                    sub_objects_unknown[(parts * 5) + 2] = x;
                    sub_objects_unknown[(parts * 5) + 3] = y;
                    sub_objects_unknown[(parts * 5) + 4] = z;
                }
                short[] trackRotationPathPts = buildPathData(sub_objects_unknown, sub_objects);

                // The gc calls between stages free the previous stage's temporaries before the
                // next large per-layer arrays are allocated.
                System.gc();
                // Per point, stripWidthIdx[v1] positions of 3 shorts each. For example, 10 points
                // with width 2 need 60 shorts.
                short[] filetimeObj = new short[sub_objects * stripWidthIdx[v1] * 3];

                buildVertexColors(sub_objects_unknown, sub_objects, trackRotationPathPts, cornerVertexIdx, stripIdxCount, stripWidthIdx[v1],
                                    true, filetimeObj, v3, sub_objects_count, sub_objects_index);
                System.gc();

                short[] filetimePb = new short[sub_objects * stripHeightIdx[v1] * 3];
                buildVertexColors(sub_objects_unknown, sub_objects, trackRotationPathPts, centerVertexIdx, normalsCount, stripHeightIdx[v1],
                   false, filetimePb, v3, sub_objects_count, sub_objects_index);
                System.gc();
                
                int numPbCostumes3 = reuse * 2;
                
                // allocated but never used
                new VertexArray(numPbCostumes3, 3, 2);
                new VertexArray(numPbCostumes3, 2, 2);
                
                // A full window of 5 points is one strip of 10 indices, 0 to 9. The same
                // TriangleStripArray is shared by every object of the window.
                int[] stripIndices = new int[numPbCostumes3];

                for (int i = 0; i < stripIndices.length; i++) {
                    stripIndices[i] = i;
                }

                int[] stripLengths = new int[] {
                        numPbCostumes3
                };
                TriangleStripArray triangleStripArray = new TriangleStripArray(stripIndices, stripLengths);
                
                int face_r_start0 = -1;
                short[] rz0 = new short[2];
                
                short[] rr_0 = new short[stripWidthIdx[v1] * 2];
                short[] rr_1 = new short[stripHeightIdx[v1] * 2];

                int vi = 0;
                while (vi < sub_objects -1) {

                    // sub_objects_count holds the first point of each range. The range index
                    // starts at -1, so the first entry must be 0, or no range is selected and
                    // sub_objects_index[-1] throws. It advances by at most one range per window.
                    if (face_r_start0+1 < sub_objects_count.length && vi >= sub_objects_count[face_r_start0+1])
                        ++face_r_start0;
                    
                    int rr_t1 = ((vi+1) * 5);
                    // consecutive points at the same position skip a whole strip
                    if (sub_objects_unknown[vi*5 + 0] == sub_objects_unknown[rr_t1 + 0]
                        && sub_objects_unknown[vi*5 + 1] == sub_objects_unknown[rr_t1 + 1]
                        && sub_objects_unknown[vi*5 + 2] == sub_objects_unknown[rr_t1 + 2]) {
                            vi += reuse -1;
                    } else {
                        // last strip is shorter
                        if (vi + reuse > sub_objects) {
                            // Two vertices per point: a window starting at point 8 of 11 keeps 3
                            // points and gets 6 vertices.
                            numPbCostumes3 = (sub_objects-vi) * 2;
                            new VertexArray(numPbCostumes3, 3, 2);
                            new VertexArray(numPbCostumes3, 2, 2);
                            stripIndices = new int[numPbCostumes3];

                            for (int i = 0; i < stripIndices.length; i++) {
                                stripIndices[i] = i;
                            }
                            
                            stripLengths = new int[] {
                                    numPbCostumes3
                            };
                            triangleStripArray = new TriangleStripArray(stripIndices, stripLengths);
                        }

                        int face_r_idx0 = 0;
                        short[] rr_5 = new short[numPbCostumes3 * 3];

                        // positions are stored as (x, z, -y)
                        for (int ii = vi; ii < vi + reuse && ii < sub_objects; ii++, face_r_idx0++) {

                            // trackRotationPathPts holds two positions per point: edge 0 at
                            // (ii*2)*3 and edge 1 at (ii*2+1)*3. Point 4 uses offsets 24 and 27.
                            int rr_3 = (ii * 2 + 0) * 3;
                            int rr_4 = (ii * 2 + 1) * 3;
                            
                            // Atlas strip: for each point, the vertex from edge 1 is written
                            // before edge 0. Swapping the two writes of a point flips the winding
                            // of every triangle in the strip.
                            rr_5[face_r_idx0 * 3 + 0] = trackRotationPathPts[rr_4 + 0];
                            rr_5[face_r_idx0 * 3 + 1] = trackRotationPathPts[rr_4 + 2];
                            rr_5[face_r_idx0 * 3 + 2] = (short) -trackRotationPathPts[rr_4 + 1];

                            face_r_idx0++;
                            rr_5[face_r_idx0 * 3 + 0] = trackRotationPathPts[rr_3 + 0];
                            rr_5[face_r_idx0 * 3 + 1] = trackRotationPathPts[rr_3 + 2];
                            rr_5[face_r_idx0 * 3 + 2] = (short) -trackRotationPathPts[rr_3 + 1];
                        }

                        VertexArray numPbCostumes = new VertexArray(numPbCostumes3, 3, 2);
                        numPbCostumes.set(0, numPbCostumes3, rr_5);

                        VertexBuffer vertexBuffer = new VertexBuffer();
                        // Positions are shorts scaled by 1/32, so a stored 64 is 2.0 units.
                        vertexBuffer.setPositions(numPbCostumes, 0.03125F, null);

                        // The atlas UV triple is picked by strip v1 plus the current range's
                        // index. Its first value p1 also selects the appearance, and with it the
                        // texture.
                        int nameCostumeIndex = v1 + sub_objects_index[face_r_start0];
                        int p1 = atlasUVs[nameCostumeIndex*3 + 0];
                        int p2 = atlasUVs[nameCostumeIndex*3 + 1];
                        int p3 = atlasUVs[nameCostumeIndex*3 + 2];

                        applyTexCoords(false, numPbCostumes3, rr_5, vertexBuffer, bgData, p1, p2, p3, new VertexArray(numPbCostumes3, 2, 2), rz0, 0, true);
                        
                        worldAppearances[totalObjectCount] = bgAppearances[p1];
                        worldVertexBuffers[totalObjectCount] = vertexBuffer;
                        worldStripArrays[totalObjectCount] = triangleStripArray;

                        // Maps the reuse - 1 segments of this window to the window's first (atlas)
                        // object. At layer 0 with vi = 4, slots 4 to 7 all hold the same index.
                        for (int mp = 0; mp < reuse -1; mp++) {
                            swizzledIdx[(trackLoopIdx * (sub_objects -1)) + vi + mp] = totalObjectCount;
                        }
                        
                        int curr_vindex = totalObjectCount + 1;
                        face_r_idx0 = 0;

                        for (int ii = vi; ii < vi + reuse && ii < sub_objects; ii++, face_r_idx0++) {
                            int i3B = (ii * 2 + 0) * 3;
                            int i3B_t = (ii*stripWidthIdx[v1] + 0) * 3;
                            
                            rr_5[face_r_idx0 * 3 + 0] = trackRotationPathPts[i3B + 0];
                            rr_5[face_r_idx0 * 3 + 1] = trackRotationPathPts[i3B + 2];
                            rr_5[face_r_idx0 * 3 + 2] = (short) -trackRotationPathPts[i3B + 1];
                            
                            face_r_idx0++;
                            rr_5[face_r_idx0 * 3 + 0] = filetimeObj[i3B_t + 0];
                            rr_5[face_r_idx0 * 3 + 1] = filetimeObj[i3B_t + 2];
                            rr_5[face_r_idx0 * 3 + 2] = (short) -filetimeObj[i3B_t + 1];
                        }

                        numPbCostumes = new VertexArray(numPbCostumes3, 3, 2);
                        numPbCostumes.set(0, numPbCostumes3, rr_5);

                        vertexBuffer = new VertexBuffer();
                        vertexBuffer.setPositions(numPbCostumes, 0.03125F, null);

                        nameCostumeIndex = stripIdxCount + sub_objects_index[face_r_start0] * stripWidthIdx[v1];
                        p1 = cornerUVs[nameCostumeIndex*3 + 0];
                        p2 = cornerUVs[nameCostumeIndex*3 + 1];
                        p3 = cornerUVs[nameCostumeIndex*3 + 2];

                        // rr_0 holds two entries per corner column, and each column passes eax * 2
                        // as its offset into it. rr_1 does the same for center columns.
                        applyTexCoords(false, numPbCostumes3, rr_5, vertexBuffer, bgData, p1, p2, p3, new VertexArray(numPbCostumes3, 2, 2), rr_0, 0, true);
                        
                        worldAppearances[curr_vindex] = bgAppearances[p1];
                        worldVertexBuffers[curr_vindex] = vertexBuffer;
                        worldStripArrays[curr_vindex] = triangleStripArray;
                        int e = curr_vindex + 1;

                        for (int eax = 1; eax < stripWidthIdx[v1]; eax++) {
                            face_r_idx0 = -1;
                            
                            for (int ii = vi; ii < vi + reuse && ii < sub_objects; ii++) {

                                int filetimeObj_w_idx0 = (ii * stripWidthIdx[v1] + eax - 1) * 3;
                                int filetimeObj_w_idx1 = (ii * stripWidthIdx[v1] + eax) * 3;

                                // pre-increment because the index starts at -1
                                face_r_idx0++;
                                rr_5[face_r_idx0] = (short) filetimeObj[filetimeObj_w_idx0 + 0];
                                face_r_idx0++;
                                rr_5[face_r_idx0] = (short) filetimeObj[filetimeObj_w_idx0 + 2];
                                face_r_idx0++;
                                rr_5[face_r_idx0] = (short) -filetimeObj[filetimeObj_w_idx0 + 1];
                                
                                face_r_idx0++;
                                rr_5[face_r_idx0] = (short) filetimeObj[filetimeObj_w_idx1 + 0];
                                face_r_idx0++;
                                rr_5[face_r_idx0] = (short) filetimeObj[filetimeObj_w_idx1 + 2];
                                face_r_idx0++;
                                rr_5[face_r_idx0] = (short) -filetimeObj[filetimeObj_w_idx1 + 1];
                            }

                            numPbCostumes = new VertexArray(numPbCostumes3, 3, 2);
                            numPbCostumes.set(0, numPbCostumes3, rr_5);
                            
                            vertexBuffer = new VertexBuffer();
                            vertexBuffer.setPositions(numPbCostumes, 0.03125F, null);

                            nameCostumeIndex = stripIdxCount + eax + (sub_objects_index[face_r_start0] * stripWidthIdx[v1]);
                            p1 = cornerUVs[nameCostumeIndex*3 + 0];
                            p2 = cornerUVs[nameCostumeIndex*3 + 1];
                            p3 = cornerUVs[nameCostumeIndex*3 + 2];
                            
                            applyTexCoords(false, numPbCostumes3, rr_5, vertexBuffer, bgData, p1, p2, p3, 
                            new VertexArray(numPbCostumes3, 2, 2), rr_0, eax * 2, true);
                            
                            worldAppearances[e] = bgAppearances[p1];
                            worldVertexBuffers[e] = vertexBuffer;
                            worldStripArrays[e] = triangleStripArray;
                            e++;
                        }
                        
                        int face_r_i = -1;
                        for (int ii = vi; ii < vi + reuse && ii < sub_objects; ii++) {
                            
                            int filetimePb_i0 = (ii * stripHeightIdx[v1] + 0) * 3;
                            int pathPts_i1 = ((ii * 2) + 1) * 3;
                            
                            face_r_i++;
                            rr_5[face_r_i] = (short) filetimePb[filetimePb_i0 + 0];
                            face_r_i++;
                            rr_5[face_r_i] = (short) filetimePb[filetimePb_i0 + 2];
                            face_r_i++;
                            rr_5[face_r_i] = (short) -filetimePb[filetimePb_i0 + 1];

                            face_r_i++;
                            rr_5[face_r_i] = (short) trackRotationPathPts[pathPts_i1 + 0];
                            face_r_i++;
                            rr_5[face_r_i] = (short) trackRotationPathPts[pathPts_i1 + 2];
                            face_r_i++;
                            rr_5[face_r_i] = (short) -trackRotationPathPts[pathPts_i1 + 1];
                        }

                        numPbCostumes = new VertexArray(numPbCostumes3, 3, 2);
                        numPbCostumes.set(0, numPbCostumes3, rr_5);
                        vertexBuffer = new VertexBuffer();
                        vertexBuffer.setPositions(numPbCostumes, 0.03125F, null);
                        
                        nameCostumeIndex = normalsCount + (sub_objects_index[face_r_start0] * stripHeightIdx[v1]);
                        p1 = centerUVs[nameCostumeIndex*3 + 0];
                        p2 = centerUVs[nameCostumeIndex*3 + 1];
                        p3 = centerUVs[nameCostumeIndex*3 + 2];

                        e++;
                        applyTexCoords(false, numPbCostumes3, rr_5, vertexBuffer, bgData, p1, p2, p3, 
                                                 new VertexArray(numPbCostumes3, 2, 2), rr_1, 0, false);
                        
                        worldAppearances[e-1] = bgAppearances[p1];
                        worldVertexBuffers[e-1] = vertexBuffer;
                        worldStripArrays[e-1] = triangleStripArray;

                        for (int eax = 1; eax < stripHeightIdx[v1]; eax++) {

                            int enbp0= -1;
                            for (int ii = vi; ii < vi + reuse && ii < sub_objects; ii++) {

                                // Center columns take column eax before eax - 1, the reverse of
                                // the corner columns. Reversing either order flips that column's
                                // triangles.
                                int pbidx0 = (ii * stripHeightIdx[v1] + eax) * 3;
                                int pbidx1 = (ii * stripHeightIdx[v1] + eax - 1) * 3;

                                enbp0++;
                                rr_5[enbp0] = (short) filetimePb[pbidx0 + 0];
                                enbp0++;
                                rr_5[enbp0] = (short) filetimePb[pbidx0 + 2];
                                enbp0++;
                                rr_5[enbp0] = (short) -filetimePb[pbidx0 + 1];
                                
                                enbp0++;
                                rr_5[enbp0] = (short) filetimePb[pbidx1 + 0];
                                enbp0++;
                                rr_5[enbp0] = (short) filetimePb[pbidx1 + 2];
                                enbp0++;
                                rr_5[enbp0] = (short) -filetimePb[pbidx1 + 1];
                            }

                            numPbCostumes = new VertexArray(numPbCostumes3, 3, 2);
                            numPbCostumes.set(0, numPbCostumes3, rr_5);
                            vertexBuffer = new VertexBuffer();
                            vertexBuffer.setPositions(numPbCostumes, 0.03125F, null);

                            nameCostumeIndex = normalsCount + eax + (sub_objects_index[face_r_start0] * stripHeightIdx[v1]);
                            p1 = centerUVs[nameCostumeIndex*3 + 0];
                            p2 = centerUVs[nameCostumeIndex*3 + 1];
                            p3 = centerUVs[nameCostumeIndex*3 + 2];
                            
                            applyTexCoords(false, numPbCostumes3, rr_5, vertexBuffer, bgData, p1, p2, p3, 
                                                     new VertexArray(numPbCostumes3, 2, 2), rr_1, eax * 2, false);
                            
                            worldAppearances[e] = bgAppearances[p1];
                            worldVertexBuffers[e] = vertexBuffer;
                            worldStripArrays[e] = triangleStripArray;
                            e++;
                        }
                        // Each window emits w + h + 1 objects: one atlas strip, w corner strips
                        // and h center strips. With w = 2 and h = 3 a window fills 6 consecutive
                        // slots, so shapeCount must cover the total over all windows of all
                        // layers.
                        totalObjectCount = e;
                        // Windows advance by reuse - 1 points, so each window starts on the last
                        // point of the previous one and the strips join without a gap. With 11
                        // points the windows are 0-4, 4-8 and a shortened 8-10.
                        vi += reuse - 1;
                    }
                }

                // Moves the corner and center UV row offsets past the rows this layer used. For
                // example, width 2 with v2 = 3 advances the corner rows by 6.
                stripIdxCount   += stripWidthIdx[v1] * v2;
                normalsCount    += stripHeightIdx[v1] * v2;

                carState.buildMesh(trackRotationPathPts, sub_objects, swizzledIdx, true);
            }

            selectMode(actualMeshStart); 
        } catch (Exception e) {
            e.printStackTrace();
            assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 0x3aa, e.toString());
            // Any exception or error while building sets loadFailed, yet the method still returns
            // true. Callers must check loadFailed as well as the result.
            loadFailed = true;
        } catch (Error e) {
            assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 0x3aa, e.toString());
            loadFailed = true;
        }
        System.gc();
        return true;
    }

}
