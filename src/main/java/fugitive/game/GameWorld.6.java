package fugitive.game;

import com.ixtatec.ff43d.FF43D;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

import unity.Bundlet;

public final class GameWorld extends Canvas implements Runnable {
    public volatile boolean running;
    public int[] angleTable;
    public int[] baseValues;
    public int[][] tileMap;
    public int[] tileIndex;
    public int[] cellsB;
    public int[] iconIds;
    public int[] cameraX3;
    public int[] cameraY2;
    public int[] cellsF;
    public int[] cellsG;
    public int[][] animRows;
    public int[][] pathRows;
    public int[][] cellTable;
    public int[] colorTable;
    public int[][] indexBuffer;
    public int[] soundIds;
    private static FF43D app;
    public static String statusText;
    private boolean loadFailed;
    private boolean initialized2;
    public Transform cameraTransform;
    public Image[] images;
    public byte[][] rawData;
    public Image[] altImageCache;
    public boolean active;
    public int[] carOrder;
    public float aspect;
    public float fovX;
    public Image backBuffer;
    public Graphics graphics;
    public CompositingMode compositing2;
    public Appearance appearance;
    public Transform spriteTransform;
    public Mesh meshA;
    public Mesh enemyMesh;
    public Mesh bossMesh;
    public Image[] fontImages;
    public int index;
    public String[] strings;
    public String textBuffer;
    public int[] scoreIds;
    public long[] scores;
    public String[] names;
    public String inputText;
    public String buttonLabel;
    public String hintText;
    public String errorText;
    public String footer;
    public String message;
    public String caption;
    public String[] choices;
    public boolean dirty3;
    public boolean needsRepaint;
    public char[] charBuf;
    public char[] charBuf2;
    public CarAppearance assets;
    public Random random;

    // ── Constructor ───────────────────────────────────────────────────────────
    public GameWorld(FF43D engine) {
        super();
        this.images           = new Image[29];
        this.rawData          = new byte[11][];
        this.altImageCache    = new Image[29];
        this.carOrder         = new int[5];
        this.aspect           = 1.0f;
        this.fovX             = 1.0f;
        this.backBuffer       = Image.createImage(128, 128);
        this.graphics         = null;
        this.compositing2     = new CompositingMode();
        this.appearance       = new Appearance();
        this.spriteTransform  = new Transform();
        this.meshA            = null;
        this.enemyMesh        = null;
        this.bossMesh         = null;
        this.fontImages       = new Image[5];
        this.textBuffer       = "";
        this.index            = 0;
        this.strings          = new String[277];
        this.cameraTransform  = new Transform();
        this.scoreIds         = new int[10];
        this.scores           = new long[10];
        this.names            = new String[10];
        this.inputText        = new String();
        this.buttonLabel      = new String();
        this.hintText         = new String();
        new String();
        new String();
        this.errorText        = new String();
        this.footer           = new String();
        this.message          = new String();
        this.caption          = new String();
        this.choices          = new String[10];
        this.charBuf          = new char[11];
        this.charBuf2         = new char[10];
        this.assets           = null;
        this.random           = new Random(System.currentTimeMillis());

        // Load all data row arrays
        this.tileIndex   = readIntArray(0, "");
        this.cellsB      = readIntArray(84, "");
        this.iconIds     = readIntArray(78, "");
        this.cameraX3    = readIntArray(60, "");
        this.cameraY2    = readIntArray(66, "");
        this.cellsF      = readIntArray(49, "");
        this.angleTable  = readIntArray(72, "");
        this.cellsG      = readIntArray(45, "");
        this.animRows    = new int[][]{};

        int[] pathRow0 = readIntArray(105, "");
        int[] pathRow1 = readIntArray(110, "");
        int[] pathRow2 = readIntArray(40, "");
        int[] pathRow3 = readIntArray(90, "");
        this.pathRows  = new int[][]{ pathRow0, pathRow1, pathRow2, pathRow3 };

        readIntArray(5, "");
        int[] goldThresh = new int[]{5000, 50000, 70000, 75000};
        int[] band0 = readIntArray(35, "");
        int[] band1 = readIntArray(55, "");
        int[] band2 = readIntArray(95, "");
        int[] band3 = readIntArray(100, "");
        this.cellTable   = new int[][]{ band0, band1, band2, band3 };

        this.colorTable  = readIntArray(10, "");
        int[] band4      = readIntArray(30, "");
        this.indexBuffer = new int[][]{ band4 };
        this.soundIds    = readIntArray(15, "");

        this.loadFailed    = false;
        this.initialized2  = false;
        this.baseValues    = new int[]{16};
        this.tileMap       = new int[][]{};
        this.dirty3        = false;
        this.needsRepaint  = false;

        this.getWidth();
        this.getHeight();
        app = engine;

        assertTrue(this.isDoubleBuffered(), "", 215);

        this.active = false;
        Bundlet bundlet = CarAppearance.bundlet;
        String text;
        if (0 != 0) {
            text = "";
        } else {
            text = "";
        }
        statusText = text;
    }

}
