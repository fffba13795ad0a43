package fugitive.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;

public final class GameWorld extends Canvas implements Runnable {

	public volatile boolean running;

	public int[] angleTable;

	public int[] iconIds;

	public int[] cellsG;

	public int[] soundIds;

	public static Graphics screenGraphics;

	public static String statusText;

	public CompositingMode blendMode;

	public Thread gameThread;

	public int flags;

	public boolean visible;

	public boolean done;

	public CarAppearance rootScene;

	public Mesh[] meshes;

	public Appearance[] appearances;

	public VertexBuffer[] vertexBuffers;

	public TriangleStripArray[] stripArrays;

	public Mesh[] extraMeshes;

	public PolygonMode polygonMode;

	public PolygonMode polygonMode2;

	public CompositingMode compositing;

	public CompositingMode alphaBlend;

	public CompositingMode additiveBlend;

	public CompositingMode blendB;

	public CompositingMode blendC;

	public CompositingMode alphaMode;

	public Image[] images;

	public Image[] altImageCache;

	public int screenWidth;

	public int screenHeight;

	public int clipX;

	public int clipY;

	public int clipWidth;

	public int clipHeight;

	public boolean comboStarted;

	public int ammoCount;

	public Background background;

	public Graphics3D g3d;

	public float scaleX;

	public float calibrationValue;

	public Camera camera;

	public Transform matrix1;

	public Transform matrix2;

	public Transform matrix3;

	public float[] matrixBuffer;

	public float[] matrix;

	public CarAppearance player;

	public int frameX;

	public int frameY;

	public int averageEdge;

	public short[] shortBufA;

	public short[] indexStrip;

	public CarAppearance ammoRootState;

	public CarAppearance bombLabel;

	public int bulletCount;

	public boolean bossActive;

	public int elapsedAccum;

	public int menuSelect;

	public int deadline;

	public boolean inputLocked;

	public boolean ready;

	public int delayCounter;

	public CarAppearance cursor2;

	public CarAppearance activeScene;

	public CarAppearance controller;

	public byte cheatCode;

	public int selectedIndex;

	public int[] deltaA;

	public int[] deltaB;

	public int[] deltaC;

	private void buildPath(int dataOffset) {
		int frameBase = readShortAt(dataOffset);
		this.frameX = readShort(frameBase);
		// Each point takes five shorts; the first two are the x and y used for the edge lengths.
		this.shortBufA = new short[this.frameX * 5];
		fillVertices(this.shortBufA, this.frameX, frameBase);
		int total = 0;
		short[] points = this.shortBufA;
		int c = this.frameX;
		for (int i = 0; i < c; i++) {
			if (i + 1 < c) {
				int next = (i + 1) * 5;
				int dx = points[i * 5 + 0] - points[next + 0];
				int dy = points[i * 5 + 1] - points[next + 1];
				if (dx < 0) {
					dx = -dx;
				}
				if (dy < 0) {
					dy = -dy;
				}
				int s;
				if (dx < dy) {
					s = dx;
					dx = dy;
				} else {
					s = dy;
				}
				// approximate segment length without a square root, scaled by 1024
				int length = dx * 1007 + s * 441;
				// When the short side is under a sixteenth of the long side there is no
				// correction; otherwise 40/1024 of the long side is taken off. Example: dx 3, dy 4
				// gives 4*1007 + 3*441 = 5351, minus 160 = 5191, which rounds to 5.
				if (dx < s << 4) {
					length -= dx * 40;
				}
				// The 512 makes each segment round to the nearest unit; shift binds looser than
				// plus, so this is (length + 512) >> 10.
				total += length + 512 >> 10;
			}
		}
		// The divisor is the point count c; a frameX of zero throws ArithmeticException here.
		averageEdge = total / c;
		// Lengths are measured on the coordinates as read, before transformVertices rewrites the
		// buffer.
		transformVertices(this.shortBufA, this.frameX);
		frameY = readShort(frameBase);
		indexStrip = new short[frameY * 5];
		fillVertices(indexStrip, frameY, frameBase);
		transformVertices(indexStrip, frameY);
		releaseDataAt(dataOffset);
	}

	private boolean interpolateForward(int[] out, int pos, short[][] points, int count) {
		if (count <= 0) {
			return false;
		}
		// Position is 16.16 fixed point with the key in the high half; a negative one is mirrored.
		if (pos < 0) {
			pos = -pos;
		}
		int lowerIndex = findIndex(points, count, pos >> 16);
		// At the last point both indices match, so the equal-key branch returns that point
		// unchanged.
		int upperIndex = lowerIndex == count - 1 ? lowerIndex : lowerIndex + 1;
		int controlIndex = -1;
		int nextIndex = -1;
		// a negative key marks a control point of a curved segment
		if (points[upperIndex][0] < 0) {
			// One control point becomes both nextIndex and controlIndex; two in a row make the
			// first nextIndex and the second controlIndex. A keyed point must follow inside the
			// array, or the index runs past its end.
			int afterIndex = upperIndex + 1;
			if (points[afterIndex][0] >= 0) {
				controlIndex = upperIndex;
			} else {
				controlIndex = afterIndex;
				afterIndex++;
			}
			assertTrue(points[afterIndex][0] >= 0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_cutscene_share_java.hpp", 368);
			nextIndex = upperIndex;
			upperIndex = afterIndex;
		}
		short start = points[lowerIndex][0];
		short end = points[upperIndex][0];
		int value;
		// Equal keys snap to the upper point and avoid a division by zero.
		if (start != end) {
			int ratio;
			if (nextIndex != -1) {
				for (int i = 0; i < 3; i++) {
					deltaA[i] = points[nextIndex][1 + i] - points[lowerIndex][1 + i];
					deltaB[i] = points[upperIndex][1 + i] - points[controlIndex][1 + i];
					deltaC[i] = points[controlIndex][1 + i] - points[nextIndex][1 + i];
				}
				// Fraction of the segment in Q15, where 32768 is the whole segment. Example: keys
				// 2 and 4 with pos 3 << 16 give (98304 - 65536) / 2 = 16384, half way.
				int t = ((pos >> 1) - (start << 15)) / (end - start);
				int w1 = lookupSinInterp(t >> 1) << 1;
				int w2 = 32768 - (getSinValue(t >> 1) << 1);
				int w3 = 32768 - (getSinValue(t) << 1) >> 1;
				out[0] = points[lowerIndex][1] + (w1 * deltaA[0] >> 15) + (w2 * deltaB[0] >> 15) + (w3 * deltaC[0] >> 15);
				out[1] = points[lowerIndex][2] + (w1 * deltaA[1] >> 15) + (w2 * deltaB[1] >> 15) + (w3 * deltaC[1] >> 15);
				value = points[lowerIndex][3] + (w1 * deltaA[2] >> 15) + (w2 * deltaB[2] >> 15) + (w3 * deltaC[2] >> 15);
			} else {
				pos = (pos >> 1) - (start << 15);
				ratio = pos / (end - start);
				out[0] = points[lowerIndex][1] + (ratio * (points[upperIndex][1] - points[lowerIndex][1]) >> 15);
				out[1] = points[lowerIndex][2] + (ratio * (points[upperIndex][2] - points[lowerIndex][2]) >> 15);
				value = points[lowerIndex][3] + (ratio * (points[upperIndex][3] - points[lowerIndex][3]) >> 15);
			}
		} else {
			out[0] = points[upperIndex][1];
			out[1] = points[upperIndex][2];
			value = points[upperIndex][3];
		}
		out[2] = value;
		return true;
	}

	private boolean interpolateBackward(int[] out, int pos, short[][] points, int count) {
		if (count <= 0) {
			return false;
		}
		if (pos < 0) {
			pos = -pos;
		}
		int lowerIndex = findIndex(points, count, pos >> 16);
		int upperIndex = lowerIndex == count - 1 ? lowerIndex : lowerIndex + 1;
		int midPos = -1;
		int targetIndex;
		// a negative key marks a control point; its negation is the key where the curve bends
		if (points[upperIndex][0] < 0) {
			midPos = -points[upperIndex][0];
			targetIndex = upperIndex + 1;
			assertTrue(points[targetIndex][0] >= 0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_cutscene_share_java.hpp", 433);
		} else {
			targetIndex = upperIndex;
			// -1 flags a plain linear segment for the branch below.
			upperIndex = -1;
		}
		short start = points[lowerIndex][0];
		short end = points[targetIndex][0];
		int value;
		if (start != end) {
			if (upperIndex != -1) {
				int t;
				if (pos >> 16 >= midPos) {
					// Past the bend t runs from 8192 to 16384, before it from 0 to 8192; the
					// divisor is (end - midPos) << 3. Example: start 0, bend 2, end 4, pos 3 << 16
					// gives 8192 + 65536 / 16 = 12288.
					t = 8192 + (pos - (midPos << 16)) / (end - midPos << 3);
				} else {
					t = (pos - (start << 16)) / (midPos - start << 3);
				}
				int w1 = 32768 - (getSinValue(t) << 1) << 1;
				int w2 = lookupSinInterp(t) << 1 << 1;
				out[0] = interpolate3(points[lowerIndex][1], points[upperIndex][1], points[targetIndex][1], w1, w2);
				out[1] = interpolate3(points[lowerIndex][2], points[upperIndex][2], points[targetIndex][2], w1, w2);
				value = interpolate3(points[lowerIndex][3], points[upperIndex][3], points[targetIndex][3], w1, w2);
			} else {
				// Fraction of the segment scaled so 65536 is the whole segment.
				pos = (pos - (start << 16)) / (end - start);
				out[0] = interpolate(points[lowerIndex][1], points[targetIndex][1], pos);
				out[1] = interpolate(points[lowerIndex][2], points[targetIndex][2], pos);
				value = interpolate(points[lowerIndex][3], points[targetIndex][3], pos);
			}
		} else {
			out[0] = points[targetIndex][1];
			out[1] = points[targetIndex][2];
			value = points[targetIndex][3];
		}
		out[2] = value;
		return true;
	}

	public final void drawClippedImage(int imageId, int screenX, int screenY, int clipLeft, int clipTop, int clipW, int clipH, boolean maskImage) {
		// The requested rectangle is cut to the stored clip area; an empty result draws nothing.
		if (clipLeft < clipX) {
			clipW -= clipX - clipLeft;
			clipLeft = clipX;
		}
		if (clipLeft + clipW > clipX + clipWidth) {
			clipW = clipX + clipWidth - clipLeft;
		}
		if (clipTop < clipY) {
			clipH -= clipY - clipTop;
			clipTop = clipY;
		}
		if (clipTop + clipH > clipY + clipHeight) {
			clipH = clipY + clipHeight - clipTop;
		}
		if (clipW <= 0 || clipH <= 0) {
			return;
		}
		// The clip stays set on the shared Graphics even when the checks below return without
		// drawing.
		screenGraphics.setClip(clipLeft, clipTop, clipW, clipH);
		if (images[imageId] == null) {
			return;
		}
		if (maskImage && altImageCache[imageId] == null) {
			return;
		}
		if (maskImage) {
			assertTrue(altImageCache[imageId] != null, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\asset_java.hpp", 1612);
			// Anchor 20 is TOP | LEFT.
			screenGraphics.drawImage(altImageCache[imageId], screenX, screenY, 20);
		} else {
			screenGraphics.drawImage(images[imageId], screenX, screenY, 20);
		}
	}

	/**
	 * Net effect: inputLocked ends true, ready ends false, and the deadline moves 2000 past
	 * elapsedAccum.
	 */
	private void armTimer(int autoBoost) {
		inputLocked = false;
		ready = false;
		ready = true;
		if (ready) {
			inputLocked = true;
			ready = false;
			this.menuSelect = autoBoost;
			deadline = elapsedAccum + 2000;
		}
	}

	private void tickIdle(int delta) {
		if (activeScene != null && bossActive && (activeScene.linkedCars[activeScene.boostTime].boostTime & 0x1f00000) != 0) {
			bulletCount += delta;
			// Fires once bulletCount passes 1000 while ready; armTimer clears ready, so after it
			// this waits for ready to be set again.
			if (bulletCount > 1000 && ready) {
				repaintNow();
				controller.drawPlateOverlay();
				bossActive = false;
				bulletCount = 0;
			}
		}
	}

	private void handleAction() {
		CarAppearance current = activeScene.linkedCars[activeScene.boostTime];
		int state = current.boostTime;
		// Bit 0x10 takes the timer path; otherwise any of bits 0x1f00000 picks an entry and starts
		// the countdown in tickIdle.
		if ((state & 0x10) == 0) {
			if ((state & 0x1f00000) != 0) {
				int index = flagToIndex(state);
				controller.setEntry(index, current.chassisHeight);
				bossActive = true;
				bulletCount = 0;
			}
		} else {
			armTimer(current.chassisHeight);
		}
		// Every path pushes the deadline 2000 past elapsedAccum.
		deadline = elapsedAccum + 2000;
	}

	private void goNextScene() {
		if (activeScene.partner != null) {
			delayCounter = 0;
			if (cheatCode == 2) {
				cheatCode = 0;
			}
			if (activeScene == bombLabel || activeScene == ammoRootState) {
				armTimer(player.pathSegment);
				cheatCode = 0;
			}
			setCurrentScreen(activeScene.partner);
			deadline = elapsedAccum + 2000;
		} else {
			cursor2.boostTime = cursor2.colorR - 1;
			activeScene.linkedCars[activeScene.boostTime].boostTime = 1;
			showText(31);
		}
	}

	private void decrementSelection() {
		if ((activeScene.linkedCars[activeScene.boostTime].boostTime & 0x2000) != 0) {
			// ammoCount stays within 0 to 5; at 0 openPauseMenu runs on each press, and saveConfig
			// runs even when nothing changed.
			if (ammoCount > 0) {
				ammoCount--;
				setSelection(ammoCount);
				closeMenu(false);
			}
			if (ammoCount == 0) {
				openPauseMenu();
			}
			saveConfig();
		}
		// selectedIndex wraps within 0 to 3, and only while yawSin is 3 or 4.
		if (activeScene.yawSin == 4 || activeScene.yawSin == 3) {
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = 3;
			}
		}
	}

	private void incrementSelection() {
		if ((activeScene.linkedCars[activeScene.boostTime].boostTime & 0x2000) != 0) {
			int previous = this.ammoCount;
			if (this.ammoCount < 5) {
				this.ammoCount++;
				comboStarted = true;
				setSelection(this.ammoCount);
				closeMenu(false);
			}
			// restoreState runs only on the step up from zero.
			if (previous == 0 && this.ammoCount > 0) {
				restoreState();
			}
			saveConfig();
		}
		if (activeScene.yawSin == 4 || activeScene.yawSin == 3) {
			selectedIndex++;
			if (selectedIndex >= 4) {
				selectedIndex = 0;
			}
		}
	}

	private void releaseMeshes() {
		if (meshes != null) {
			for (int i = 0; i < meshes.length; i++) {
				meshes[i] = null;
			}
			meshes = null;
		}
		// vertexBuffers and stripArrays are cleared by the same index, so they must be at least as
		// long as appearances.
		if (appearances != null) {
			for (int i = 0; i < appearances.length; i++) {
				appearances[i] = null;
				vertexBuffers[i] = null;
				stripArrays[i] = null;
			}
			appearances = null;
			vertexBuffers = null;
			stripArrays = null;
		}
		// matrix1 and matrix survive; initGraphics zeroes matrix and reuses it.
		polygonMode = null;
		polygonMode2 = null;
		blendC = null;
		alphaBlend = null;
		compositing = null;
		blendMode = null;
		alphaMode = null;
		additiveBlend = null;
		blendB = null;
		matrix2 = null;
		matrix3 = null;
		matrixBuffer = null;
		background = null;
		camera = null;
	}

	private void initGraphics() {
		// screenHeight must exceed 52; at 52 the float division gives infinity rather than an
		// exception.
		calibrationValue = (float) screenWidth / (screenHeight - 36 - 16);
		scaleX = (float) screenWidth / screenHeight;
		g3d = Graphics3D.getInstance();
		background = new Background();
		background.setColor(5732756);
		// With colour clearing off only depth is cleared, so the colour set above is not painted.
		background.setColorClearEnable(false);
		background.setDepthClearEnable(true);
		camera = new Camera();
		camera.setPerspective(80.0F, scaleX, 0.5F, 500.0F);
		polygonMode = new PolygonMode();
		polygonMode2 = new PolygonMode();
		blendC = new CompositingMode();
		alphaBlend = new CompositingMode();
		compositing = new CompositingMode();
		blendMode = new CompositingMode();
		alphaMode = new CompositingMode();
		additiveBlend = new CompositingMode();
		blendB = new CompositingMode();
		polygonMode2.setPerspectiveCorrectionEnable(false);
		// 160 is CULL_BACK and 164 is SHADE_FLAT; this mode differs from polygonMode only in
		// skipping perspective correction.
		polygonMode2.setCulling(160);
		polygonMode2.setShading(164);
		polygonMode.setPerspectiveCorrectionEnable(true);
		polygonMode.setCulling(160);
		polygonMode.setShading(164);
		compositing.setDepthTestEnable(false);
		compositing.setDepthWriteEnable(false);
		additiveBlend.setDepthTestEnable(true);
		additiveBlend.setDepthWriteEnable(false);
		// 65 is ALPHA_ADD and 64 is ALPHA; modes with no setBlending call keep the default
		// REPLACE.
		additiveBlend.setBlending(65);
		blendB.setDepthTestEnable(false);
		blendB.setDepthWriteEnable(false);
		blendB.setBlending(65);
		blendMode.setDepthTestEnable(true);
		blendMode.setDepthWriteEnable(false);
		blendMode.setBlending(64);
		alphaMode.setDepthTestEnable(false);
		alphaMode.setDepthWriteEnable(true);
		alphaMode.setBlending(64);
		blendC.setDepthTestEnable(true);
		blendC.setDepthWriteEnable(true);
		alphaBlend.setDepthTestEnable(false);
		alphaBlend.setDepthWriteEnable(true);
		new Transform();
		new Transform();
		matrix1 = new Transform();
		new Transform();
		if (matrix != null) {
			// A kept matrix is cleared in place; a new one holds a 4x4 as 16 floats.
			for (int i = matrix.length - 1; i >= 0; i--) {
				matrix[i] = 0.0F;
			}
		} else {
			matrix = new float[16];
		}
		matrix2 = new Transform();
		matrix3 = new Transform();
		matrixBuffer = new float[16];
	}
}
