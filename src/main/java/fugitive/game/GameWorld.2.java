package fugitive.game;

import com.ixtatec.ff43d.FF43D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.rms.RecordStore;

public final class GameWorld extends Canvas implements Runnable {
    public static int currentState;
    public static String STATE_INTRO;
    public static String STATE_PAUSED;
    public static boolean flagA;
    public static boolean flagB;
    public volatile boolean flagC;
    public boolean flagD;
    public boolean flagE;
    public boolean skipLoader;
    public long lastShowTime;
    public short[][] segmentVertexCounts;
    public boolean isActive;
    public int dataCount;
    public int[][] buffers;
    public int[] buffer2;
    public int[] sounds;
    public int[] iconIds;
    public int[] angles;
    public int[] soundIds;
    public static String STATE_DEMO1;
    public static String STATE_DEMO2;
    private static FF43D engine;
    public CarAppearance renderer;
    public Transform cameraTransform;
    public CompositingMode blendMode;
    public Thread gameThread;
    public CarAppearance archive;

    /**
     * Only logs; execution continues after a failed check.
     */
    public static void assertTrue(boolean condition, String s, int line) {
        if (!condition) {
            logOrShow("Assert", s + " Line=" + line);
        }
    }

    /**
     * Logs when x is zero, so passing 0 always logs.
     */
    public static void assertZero(int x, String s, int line) {
        if (x == 0) {
            logOrShow("Assert", s + " Line=" + line);
        }
    }

    public static void assertZeroWithError(int x, String s, int line, String message) {
        if (x == 0) {
            logOrShow("Assert", s + " Line=" + line + " Error: " + message);
        }
    }

    /**
     * Returns text unchanged when it fits in maxWidth - availableWidth. Otherwise it drops one
     * character at a time and appends "...". The space must be at least as wide as "..." itself,
     * or the loop runs out of characters.
     */
    private String fitText(String text, int availableWidth, int maxWidth) {
        int length = text.length();
        int textWidth = renderer.measureText(text, 0, length);
        int ellipsisWidth = renderer.measureText("...", 0, 3);
        new String(text);
        if (textWidth <= maxWidth - availableWidth) {
            return text;
        }
        // Drop trailing characters until the text followed by "..." fits
        for (; textWidth + ellipsisWidth > maxWidth - availableWidth; textWidth = renderer.measureText(text, 0, length)) {
            text = text.substring(0, length - 1);
            length = text.length();
        }
        return new StringBuffer().append(text).append("...").toString();
    }

    /**
     * Uses 4 ints of properties per texture and sets the first two to 0, so properties needs at
     * least 4*numTx entries. Each name is a count from readChar followed by that many readChar
     * calls.
     */
    private Texture2D[] createTextures(int input, int numTx, int[] properties) {
        StringBuffer nameBuffer = new StringBuffer();
        Texture2D[] textures = new Texture2D[numTx];
 
        int look;
        int name; 
        int nbChars; 
        int h=0; 
        
        while ( h<numTx ) {
            properties[h*4+0] = 0;
            properties[h*4+1] = 0;
            // Read the length-prefixed name
            name = 0;
            look = h++;
            nbChars = readChar(input);
            while ( name<nbChars ) {
                name +=1;
                nameBuffer.append(readChar(input));
            }
            String s = nameBuffer.toString();
            // Cleared so the next name does not start with this one.
            nameBuffer.setLength( 0 );
            textures[look] = createTexture(s, loadImage(s), false);
 
        }
        return textures;
    } 

    private void applyTexCoords(boolean closed, int vertCount, short[] position, VertexBuffer outBuff, int[] texturesProperties, int textureInd, int stallPos, int nbUVs, VertexArray vertArray, short[] textureUpTill, int stallID, boolean flipT) {
        float[] texScale = new float[3];
        texScale[0] = (float)texturesProperties[textureInd*4+0];
        texScale[1] = (float)texturesProperties[textureInd*4+1];
        texScale[2] = 0;

        // Equals 256/nbUVs. With nbUVs=256 this is 1, so two edges of 1 unit each give (1+1)*128 =
        // 256 below, which is one full texture repeat at the 1/256 scale.
        float texcoordDelta = 1.f/(nbUVs*0.00390625f);

        short[] texCoord = new short[2*vertCount];
        int tstart = 0;
        int tstep = 1;
        if (flipT) {
            tstart = 1;
            tstep = 0;
        }
        // First coordinate alternates between 256 and 0 across the strip
        for (int t=tstart;t<vertCount;t+=2) {
            texCoord[t*2+0] = (short)256;
        }
        for (int t=tstep;t<vertCount;t+=2) {
            texCoord[t*2+0] = 0;
        }
        short sLeft = 0;
        short sRight = 0;
        
        // Continue from the second coordinates reached by the previous strip
        texCoord[ 1] = textureUpTill[stallID];
        texCoord[ 3] = textureUpTill[stallID+1];

        // vertCount must be even, since each step reads vertex t+1.
        for (int t=2;t<vertCount;t+=2) {
            // Get the length between current vertex and previous one
            int x = t;
            int tm2 = x - 2;
            int tm1 = x - 1;
            int tp1=  x + 1;
            float toPreviousVertexDelta2 = (position[ x*3 + 0]- position[ tm2*3+ 0]);
            float toPreviousVertexDelta1 = (position[ x*3 + 1]- position[ tm2*3+ 1]);
            float toPreviousVertexDelta0 = (position[ x*3 + 2]- position[ tm2*3+ 2]);
            toPreviousVertexDelta2*=0.03125f;
            toPreviousVertexDelta1*=0.03125f;
            toPreviousVertexDelta0*=0.03125f;
            float toPreviousVertexDelta = 
                fastSqrt(toPreviousVertexDelta2*toPreviousVertexDelta2+
                                        toPreviousVertexDelta1*toPreviousVertexDelta1+
                                        toPreviousVertexDelta0*toPreviousVertexDelta0);

            // Length between the opposite vertex and its previous one
            float toNextVertexDelta2 = (position[ tp1*3 + 0]- position[ tm1*3+ 0]);
            float toNextVertexDelta1 = (position[ tp1*3 + 1]- position[ tm1*3+ 1]);
            float toNextVertexDelta0 = (position[ tp1*3 + 2]- position[ tm1*3+ 2]);
            toNextVertexDelta2*=0.03125f;
            toNextVertexDelta1*=0.03125f;
            toNextVertexDelta0*=0.03125f;
            float toNextVertexDelta = 
                fastSqrt(toNextVertexDelta2*toNextVertexDelta2+
                                      toNextVertexDelta1*toNextVertexDelta1+
                                      toNextVertexDelta0*toNextVertexDelta0);
            // Averaging both edge lengths makes the two sides advance by the same amount.
            // Coordinates are stored as short, so the running sum within one strip must stay below
            // 32768.
            float texDelta = (toPreviousVertexDelta+toNextVertexDelta)*(texcoordDelta*128.f);
            texCoord[x*2+1] = sLeft = (short)(texDelta+texCoord[tm2*2+1]);
            texCoord[tp1*2+1] = sRight = (short)(texDelta+texCoord[tm1*2+1]);
        }
        // Keeping only 0..255 drops whole repeats, so the carried value never grows across strips.
        // With two or fewer vertices, sLeft and sRight stay 0 and the carry restarts at 0.
        textureUpTill[stallID] = (short)(sLeft&0xFF);
        textureUpTill[stallID+1] = (short)(sRight&0xFF);
        vertArray.set(0,vertCount,texCoord);
        outBuff.setTexCoords(0,vertArray,0.00390625f,texScale);
    }

    /**
     * Writes 3 shorts per path point and band. The chosen edge point from tangents is moved
     * outward along the edge direction and raised by the band's offsets, interpolated between this
     * stall's lod row and the next. skidInfo holds ascending stall start indices, lod holds one
     * row per stall, and segments holds two ints per entry. numPathCtrlPts must be at least 3.
     */
    private void buildVertexColors(int[] position, int numPathCtrlPts, short[] tangents, int[] segments, int numSegPts, int numSegmentsB, boolean mirror, short[] out, int  bufferSize, int[] skidInfo, int[] lod) {
        float alpha=0.f;
        float[] direction=new float[2];
         
        float[] normalA=new float[3];
        int firstNextStall = numSegPts + lod[0]*numSegmentsB;
        int thisStall = firstNextStall;
        int nextStall=0;
        int currentSS=numPathCtrlPts;

        for (int i=0;i<numPathCtrlPts;++i) {

            int x = i*6;

            // Compute the direction from current path vertex to current T vertex
            direction[0] = (float)tangents[x]*0.03125f-(float)position[i*5+0]*0.00390625f;
            direction[1] = (float)tangents[x+1]*0.03125f-(float)position[i*5+1]*0.00390625f;
            float norm = direction[0]*direction[0]+direction[1]*direction[1];
            float rnorm = invSqrt(norm);

            direction[0] *= rnorm;
            direction[1] *= rnorm;

            if (nextStall<bufferSize) {

                if (i>=skidInfo[nextStall]) {
                    // New stall
                    alpha = 0.f;
                    nextStall++;
                    if (nextStall!=bufferSize) {
                        currentSS = skidInfo[nextStall]-skidInfo[nextStall-1];
                        thisStall = numSegPts + lod[nextStall-1]*numSegmentsB;
                        firstNextStall = numSegPts + lod[nextStall]*numSegmentsB;
                    } else {
                        // Compute current stall length
                        currentSS = numPathCtrlPts-skidInfo[nextStall-1];
                        firstNextStall = numSegPts + lod[nextStall-1]*numSegmentsB;
                        thisStall = firstNextStall;
                    }
                } else {
                    // Progress inside the current stall
                    alpha = currentSS-(skidInfo[nextStall]-i);
                    alpha /= currentSS;
                }
            }
            // Interpolate the band offsets between both stalls
            for (int band=0;band<numSegmentsB;++band) {

                int thisStallOffset  = (band+thisStall)*2;
                int firstNextStallOffset   = (band+firstNextStall)*2;
                normalA[0]  = direction[0];
                normalA[1]  = direction[1];
                normalA[0]  *= segments[thisStallOffset]+alpha*(segments[firstNextStallOffset]-segments[thisStallOffset]);
                normalA[1]  *= segments[thisStallOffset]+alpha*(segments[firstNextStallOffset]-segments[thisStallOffset]);
                normalA[2]  = segments[thisStallOffset+1]+alpha*(segments[firstNextStallOffset+1]-segments[thisStallOffset+1]);
                normalA[0]  *= 0.00390625f;
                normalA[1]  *= 0.00390625f;
                normalA[2]  *= 0.00390625f;
 
                if (!mirror) {
                    normalA[0] += ((float)(tangents[x+3]))*0.03125f;
                    normalA[1] += ((float)(tangents[x+4]))*0.03125f;
                    normalA[2] += ((float)(tangents[x+5]))*0.03125f;
                } else {
                    normalA[0] += ((float)(tangents[x]))*0.03125f;
                    normalA[1] += ((float)(tangents[x+1]))*0.03125f;
                    normalA[2] += ((float)(tangents[x+2]))*0.03125f;
                }
 
                // Save data in buffer
                int y = i*numSegmentsB*3 + band*3;
                // Multiplying by 32 returns to the scale in which tangents is stored.
                out[y+0] = (short)(normalA[0]*32.f);
                out[y+1] = (short)(normalA[1]*32.f);
                out[y+2] = (short)(normalA[2]*32.f);

            }
        }

        // Copy the first row into the last three rows
        for (int j=0;j<numSegmentsB;++j) { 
            int x = j*3;
            int y = (numPathCtrlPts-1)*numSegmentsB*3+x;
            out[y]   = out[x];
            out[y+1] = out[x+1];
            out[y+2] = out[x+2];
        }
        for (int j=0;j<numSegmentsB;++j) { 
            int x = j*3;
            int y = (numPathCtrlPts-2)*numSegmentsB*3+x;
            out[y]   = out[x];
            out[y+1] = out[x+1];
            out[y+2] = out[x+2];
        }
        for (int j=0;j<numSegmentsB;++j) { 
            int x = j*3;
            int y = (numPathCtrlPts-3)*numSegmentsB*3+x;
            out[y]   = out[x];
            out[y+1] = out[x+1];
            out[y+2] = out[x+2];
        }


    }

    /**
     * Reads five ints per point: x, y, z, then an edge distance and a bank value. Writes six
     * shorts per point, a left and a right edge point, at 1/8 of the input scale. numPathCtrlPts
     * must be at least 3.
     */
    private short[] buildPathData(int[] position, int numPathCtrlPts) {
        short[] out = new short[6*numPathCtrlPts];
        float[] a = new float[2];
        float[] b = new float[2];

        float[] normalA = new float[2];
        float[] normalB = new float[2];
        float[] computedNormal = new float[2];
        float magnitude;
        for (int i=0; i<numPathCtrlPts;++i) {
            boolean bHandledDoublePoint = false;
            if (i==0) {
                // First pt 
                a[0] = ((float)(position[(i+1)*5+0]-position[(i+0)*5+0]))*0.00390625f;
                a[1] = ((float)(position[(i+1)*5+1]-position[(i+0)*5+1]))*0.00390625f;
                computedNormal[0] = a[1];
                computedNormal[1] = -a[0];
            } else if (i==numPathCtrlPts-1) {
                // Last pt 
                a[0] = ((float)(position[(i+0)*5+0]-position[(i-1)*5+0]))*0.00390625f;
                a[1] = ((float)(position[(i+0)*5+1]-position[(i-1)*5+1]))*0.00390625f;
                computedNormal[0] = a[1];
                computedNormal[1] = -a[0];
            } else {
                // A point equal to the previous one would give a zero-length segment. Its output
                // is copied from the previous point instead, and the bank is not applied again.
                if ((position[(i+0)*5+0]==position[(i-1)*5+0])&&
                   (position[(i+0)*5+1]==position[(i-1)*5+1])&&
                   (position[(i+0)*5+2]==position[(i-1)*5+2]))
                {
                    // Double point: reuse the previous values
                    out[(i-0)*6+0] = out[(i-1)*6+0];
                    out[(i-0)*6+1] = out[(i-1)*6+1];
                    out[(i-0)*6+2] = out[(i-1)*6+2];
                    out[(i-0)*6+3] = out[(i-1)*6+3];
                    out[(i-0)*6+4] = out[(i-1)*6+4];
                    bHandledDoublePoint = true;
                    out[(i-0)*6+5] = out[(i-1)*6+5];
                } else {

                    a[0] = ((float)(position[(i+0)*5+0]-position[(i-1)*5+0]))*0.00390625f;
                    a[1] = ((float)(position[(i+0)*5+1]-position[(i-1)*5+1]))*0.00390625f;
                    b[0] = ((float)(position[(i+1)*5+0]-position[(i+0)*5+0]))*0.00390625f;
                    b[1] = ((float)(position[(i+1)*5+1]-position[(i+0)*5+1]))*0.00390625f;
                    normalA[0] = a[1];
                    normalA[1] = -a[0];
                    normalB[0] = b[1];
                    normalB[1] = -b[0];
                    // Normal shared by the 2 segments
                    magnitude = invSqrt(normalA[0]*normalA[0]+normalA[1]*normalA[1]);
                    normalA[0] *= magnitude;
                    normalA[1] *= magnitude;
                    magnitude = invSqrt(normalB[0]*normalB[0]+normalB[1]*normalB[1]);
                    normalB[0] *= magnitude;
                    normalB[1] *= magnitude;
                    computedNormal[0] = normalA[0]+normalB[0];
                    computedNormal[1] = normalA[1]+normalB[1];
                }
            }
            if (!bHandledDoublePoint) {
                // Normalize
                magnitude = invSqrt(computedNormal[0]*computedNormal[0]+computedNormal[1]*computedNormal[1]);
                // Scale based on segment width
                computedNormal[0] *= magnitude*position[i*5+3];
                computedNormal[1] *= magnitude*position[i*5+3];

     
            // Left
            short scaleF = 1;
            int y = i*6;
            out[y+0] = (short)((float)(position[i*5+0]+computedNormal[0])*(scaleF*0.125f));
            out[y+1] = (short)((float)(position[i*5+1]+computedNormal[1])*(scaleF*0.125f));
            out[y+2] = (short)(position[i*5+2]>>3);
			
            // right 
 			out[y+3] = (short)((float)(position[i*5+0]-computedNormal[0])*(scaleF*0.125f));
            out[y+4] = (short)((float)(position[i*5+1]-computedNormal[1])*(scaleF*0.125f));
            out[y+5] = (short)(position[i*5+2]>>3);

            // Bank: raise the left edge for a positive value, else the right edge
			if ((position[i*5+4])>0)
				out[y+2] = (short)((position[i*5+2]>>3)+((position[i*5+4])>>4));
			else
				out[y+5] = (short)((position[i*5+2]>>3)-((position[i*5+4])>>4));
			}
        }

        // Copy the first point's values into the last three points
        for (int l=1; l<=3;++l) {
            int m = (numPathCtrlPts-l)*6;
            for (int v=0;v<6;++v) {
                out[m+v]=out[v];
            }
        }

        return out;
    }

    private static void clearLanguageStore() {
        try { 
            // Throws when the store is missing or still open. Both cases are ignored, so calling
            // it without a store has no effect.
            RecordStore.deleteRecordStore("currentLanguage2");
        } catch (Exception e) {
            // ignored
        }
    }

    private void startLoader() {
        // A failure to start the engine thread is only printed.
        if (!skipLoader) {
            try {
                Thread thread = new Thread( engine );
                thread.start();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void startGame2() {
        lastShowTime = System.currentTimeMillis();
        System.currentTimeMillis();
        // Only one game thread is started. isActive is set before start, so the new thread sees it
        // already true.
        if (gameThread == null) {
            isActive = true;
            flagD = false;
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    private void clearPendingReset() {
        if (flagE) flagE = false;
    }

    public static void selectMode(String s) {
	    // A null argument leaves currentState unchanged. STATE_DEMO2 and unknown strings map to
	    // -99.
	    if(s!=null) {
		    if (s.equals(STATE_PAUSED))
		        currentState = 2;
		    else if (s.equals(STATE_INTRO))
		        currentState = 3;
		    else if (s.equals(STATE_DEMO1))
		        currentState = 1;
		    else
		        currentState = -99;
	    }
    }

    /**
     * Returns a bit mask rather than an index, so several keys can be combined in one int. Digits
     * 0 to 9 (codes 48 to 57) map to bits 16 to 25, and unknown codes give 0.
     */
    private static int keyCodeToIndex(int keyCode) {
        switch (keyCode) {
            case -1:
                return 1;
            case -2:
                return 2;
            case -3:
                return 4;
            case -4:
                return 8;
            default:
                return 0;

            case -5:
                return 256; 

            case -6:
                return 128;
            case -7:
                return 64; 

            case -8:
                return 1024;  
            case 42:
                return 32; 

            case 35:
                return 16; 

            case 48:
                return 65536;  
            case 49:
                return 131072; 
            case 50:
                return 262144; 
            case 51:
                return 524288; 
            case 52:
                return 1048576; 
            case 53:
                return 2097152; 
            case 54:
                return 4194304; 
            case 55:
                return 8388608; 
            case 56:
                return 16777216; 

            case 57:
                return 33554432; 

        }
    }

    /**
     * Matches single-key masks only: digits 4, 5, 6 and 7 map to 0, 3, 1 and 2. Combined masks
     * give -1.
     */
    private static int functionToIndex(int keyMask) {
        switch (keyMask) {
            case 1048576:                  return 0;
            case 4194304:             return 1;
            case 8388608:                  return 2;
            case 2097152:                  return 3;
            default:                       return -1;
        }
    }

    /**
     * Only 9, 10 and 13 have names. Any other value logs an assert and returns null, which callers
     * must handle.
     */
    private static String getResourceName(int resource) {
        switch (resource) {

       
            case 9:
                return "2f2fFinishLose.nrf";
            case 10:
                return "2f2fFinishWin.nrf";
    



            case 13:
                return "2F2FLowStart.nrf"; 

        }

        assertZero(0,"d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 1470);

        return null;
    }

    // Passes the language code for the given index to the engine
    private static void setLanguage(int language) {
        String strLang = new String("");
        // Indexes outside 0..4 fall back to "en".
        switch (language) {
        case 0: strLang = "en";    break;
        case 1: strLang = "fr";    break;
        case 2: strLang = "it";    break;
        case 3: strLang = "de";    break;
        case 4: strLang = "es";    break;
        default: strLang = "en";    break;
        }

        engine.showMessage(strLang);
    }

}
