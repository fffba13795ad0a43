package fugitive.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Angles are 24-bit fractions of a turn. Multiplying by 2.1457672E-5 (360/16777216) gives degrees,
 * so 4194304 is a quarter turn and 8388608 a half. Positions keep 8 fractional bits, hence the
 * 0.00390625 (1/256) scaling into M3G floats.
 */
public final class GameWorld extends Canvas implements Runnable {
	public volatile boolean running;
	public volatile int phase;
	public int[] intTable;
	public int[][] intGrid;
	public int[] indexTable;
	public int[] counters;
	public int[][] valueGrid;
	public int[] offsets;
	public static String messageText;
	public static String titleText;
	public static Graphics g;
	public int stage;
	public Appearance[] appearances;
	public VertexBuffer[] vertexBuffers;
	public TriangleStripArray[] stripArrays;
	public Mesh[] meshes2;
	public Image[] images;
	public Image[] altImageCache;
	public long lastShowTime;
	public boolean animating;
	public int screenWidth;
	public int screenHeight;
	public int clipX;
	public int clipY;
	public boolean comboStarted;
	public boolean demoMode;
	public boolean active;
	public int cheatPosition;
	public int debugFlags;
	public int[] settings;
	public int cursorX;
	public int[] cameraPos;
	public int[] angles;
	public int elapsedTime;
	public boolean needsRepaint;
	public int scrollPos;
	public int countdown;
	public int eventFlags;

	// --- 3D rendering ---
	public Transform worldTransform;
	public Graphics3D graphics3D;
	public Camera camera;
	public Transform modelTransform;
	public Transform modelTransform2;
	public Transform projTransform;
	public float[] matrixBuffer;

	public int gameMode;
	public int elapsedMs2;
	public int bonus2;
	public int bonusTime;
	public int camX;
	public int camY;
	public int camY2;
	public int camYaw;
	public float cameraDistance;
	public CarAppearance configState;
	public int chosenCount;
	public CarAppearance[] players;
	public CarAppearance[] enemies;
	public CarAppearance[] bullets;
	public CarAppearance[] effects;
	public int cameraAngle;
	public int activeRacers;
	public boolean cameraReady;
	public CarAppearance boss;
	public int cameraDistance2;
	public int defaultAngle;
	public int cameraX;
	public int baseSpeed;
	public int cameraZ;
	public int animFrame;
	public int animTimer;
	public int cameraMode2;
	public int boostTimer;
	public CarAppearance cameraProbe;
	public int cursorMax;
	public short[] meshIndices;
	public int[] placements;
	public int scoreA;
	public short inputIndex;
	public short[] groupCounts;
	public short[][][] frameData;
	public short racerCount;
	public short[][] segmentVertexCounts;
	public short[][][][] racerFrames;
	public int[] ease;
	public int[] depths;
	public int[] distTable;
	public Transform tempTransform;
	public float[] lightPos;
	public short inputLimit;

	private void spawnTraffic(int deltaMs) {
		int k = this.configState.elevation + 1;
		int comboDelay = 0;
		int maxEnemies = this.configState.maxEnemies;
		if (this.configState.behavior >= 100 && this.elapsedMs2 >= 15000) {
			// With elevation 0 every enemy slot may be used. Otherwise each rival that has been
			// far for over 5000 ms allows one slot, capped at maxEnemies.
			if (k != 1) {
				if (k > 1) {
					for (int t = 1; t < k; t++) {
						if (this.players[t].farTime > 5000 && comboDelay < maxEnemies) {
							comboDelay++;
						}
					}
				}
			} else {
				comboDelay = maxEnemies;
			}

			this.cameraAngle += deltaMs;
			if (comboDelay > 0 && this.cameraAngle > 5000 && this.players[0].activeTime > 2000) {
				int t = 0;
				// Only the first comboDelay slots are candidates. The break spawns at most one
				// enemy per call, and resetting cameraAngle keeps spawns more than 5000 ms apart.
				while (t < comboDelay) {
					if (!this.enemies[t].finished) {
						t++;
						continue;
					}

					this.enemies[t].finished = false;
					this.enemies[t].recoverTime = 0;
					this.enemies[t].lap = this.players[0].lap;
					++this.activeRacers;
					int aiIdx = this.players[0].node;
					int speed;
					boolean isRear;
					CarAppearance enemy;
					if (0 == 0) {
						int shift;
						int limit;
						if (this.nextRandom() < 1778384896) {
							// Spawn two nodes behind the player. Passing node 0 wraps the index
							// and moves the enemy back a lap.
							aiIdx -= 2;
							this.enemies[t].behavior = 0;
							if (aiIdx < 0) {
								aiIdx += this.enemies[t].nodeCount;
								--this.enemies[t].lap;
							}

							// Speed has a floor of a quarter of top speed. Player speed 2000 gives
							// 5000, but with topSpeed 24000 it becomes 6000.
							speed = this.players[0].speed + 3000;
							if (speed < this.enemies[t].topSpeed >> 2) {
								shift = 2;
								limit = this.enemies[t].topSpeed;
								speed = limit >> shift;
							}
						} else {
							// Spawn twelve nodes ahead at half the player's speed. Passing the end
							// wraps the index and counts a lap.
							aiIdx += 12;
							this.enemies[t].behavior = 6;
							if (aiIdx >= this.enemies[t].nodeCount) {
								aiIdx -= this.enemies[t].nodeCount;
								++this.enemies[t].lap;
							}

							limit = this.players[0].speed;
							shift = 1;
							speed = limit >> shift;
						}

						// Node records are five ints, with x, z and heading at offsets 0, 1 and 2.
						// The heading is shifted into the 24-bit angle range, turned a quarter,
						// and wrapped by the mask.
						this.enemies[t].yawAngle = (this.enemies[t].nodes[aiIdx * 5 + 2] << 8) + 4194304 & 0xffffff;
						this.enemies[t].reversed = false;
						isRear = false;
						enemy = this.enemies[t];
					} else {
						aiIdx += 12;
						this.enemies[t].behavior = 4;
						if (aiIdx >= this.enemies[t].nodeCount) {
							aiIdx -= this.enemies[t].nodeCount;
							++this.enemies[t].lap;
						}

						this.enemies[t].yawAngle = (this.enemies[t].nodes[aiIdx * 5 + 2] << 8) + 8388608 & 0xffffff;
						this.enemies[t].reversed = true;
						isRear = true;
						enemy = this.enemies[t];
						speed = 0;
					}

					enemy.drawReversed = isRear;
					this.enemies[t].posZ = this.enemies[t].nodes[aiIdx * 5 + 1] << 4;
					this.enemies[t].posX = this.enemies[t].nodes[aiIdx * 5 + 0] << 4;
					this.enemies[t].node = aiIdx;
					this.enemies[t].placeAtNode(aiIdx);
					this.enemies[t].farTime = 2000;
					this.enemies[t].idleTimer = 0;
					this.enemies[t].recoverTime = 0;
					this.enemies[t].steer = 0;
					// The >>14 brings the sine product back to speed units. Velocity points along
					// the new yaw, while speed itself starts at 0.
					this.enemies[t].velX = -this.lookupSinInterp(this.enemies[t].yawAngle >> 8) * speed >> 14;
					this.enemies[t].velZ = -this.getSinValue(this.enemies[t].yawAngle >> 8) * speed >> 14;
					this.enemies[t].speed = 0;
					this.enemies[t].crashed = false;
					this.enemies[t].activeTime = 0;
					this.enemies[t].targetSpeed = this.enemies[t].topSpeed;
					this.enemies[t].skid = 0;
					this.cameraAngle = 0;
					break;
				}
			}

			// An enemy is retired only after the player has been active over 2000 ms and the enemy
			// has been both far and idle for over 5000 ms. This keeps activeRacers in step with
			// spawns.
			if (this.players[0].activeTime > 2000) {
				for (int t = 0; t < maxEnemies; t++) {
					if (!this.enemies[t].finished && this.enemies[t].farTime > 5000 && this.enemies[t].idleTimer > 5000) {
						this.enemies[t].finished = true;
						--this.activeRacers;
					}
				}
			}
		}
	}

	private void updateRace(int deltaMs) {
		if ((this.debugFlags & 8) == 0) {
			this.elapsedTime += deltaMs;
			// Integer division truncates toward zero, so remaining reaches 0 once elapsedMs2
			// passes 4000, not 5000. bonusTime accrues from then on.
			int remaining = (5000 - this.elapsedMs2) / 1000;
			if (remaining <= 0) {
				this.bonusTime += deltaMs;
			}
		}

		this.boostTimer -= deltaMs;
		if (this.boostTimer < 0) {
			this.boostTimer = 0;
		}

		int k;

		// Bit 0x10000 requests the next camera mode, cycling 0, 1, 2. The mask -65537 clears only
		// that bit, so each request is handled once.
		if ((this.eventFlags & 0x10000) == 65536) {
			this.cameraMode2++;
			if (this.cameraMode2 >= 3) {
				this.cameraMode2 = 0;
			}

			this.applyCameraPreset();
			this.eventFlags &= -65537;
		}

		if (deltaMs != 0) {
			// This rate is passed to collide and commit. For example, deltaMs 31 gives 2114, the
			// same constant the fixed steps below use.
			int remY = 65536 / deltaMs;

			// Insertion sort by depth for draw order
			for (k = 1; k < 6; k++) {
				int t = k;
				int v = this.bullets[k].sortDepth;
				CarAppearance tmp = this.bullets[k];

				// Strict > keeps equal depths in their current order.
				while (this.bullets[t - 1].sortDepth > v) {
					this.bullets[t] = this.bullets[t - 1];
					--t;
					if (t <= 0) {
						break;
					}
				}

				this.bullets[t] = tmp;
			}

			for (k = 0; k < 6; k++) {
				this.effects[k].tick(deltaMs);
			}

			// Simulate in fixed 31 ms steps, keeping the remainder
			k = this.scoreA + deltaMs;

			// The remainder stays in 0..31, because exactly 31 is carried over rather than
			// stepped. Example: scoreA 20 plus deltaMs 50 gives 70, which runs two steps and keeps
			// 8.
			while (k > 31) {
				for (int idx = 0; idx < 6; idx++) {
					this.effects[idx].step(31, 2114);
				}

				k -= 31;
			}

			this.scoreA = k;

			int aiIdx;

			// During the first 5000 ms every car is held in place.
			if (this.elapsedMs2 < 5000) {
				for (aiIdx = 0; aiIdx < 6; aiIdx++) {
					this.bullets[aiIdx].velX = 0;
					this.bullets[aiIdx].velZ = 0;
					this.bullets[aiIdx].velY = 0;
				}
			}

			// Collisions
			for (aiIdx = 0; aiIdx < 6; aiIdx++) {
				// Each unordered pair is tested once, only for live cars with farTime at most
				// 2000, and only inside a 1500-unit square in X and Z.
				if (!this.bullets[aiIdx].finished && this.bullets[aiIdx].farTime <= 2000) {
					for (int i = aiIdx + 1; i < 6; i++) {
						if (!this.bullets[i].finished && this.bullets[i].farTime <= 2000) {
							if (Math.abs(this.bullets[aiIdx].posX - this.bullets[i].posX) < 1500) {
								if (Math.abs(this.bullets[aiIdx].posZ - this.bullets[i].posZ) < 1500) {
									this.bullets[aiIdx].collide(this.bullets[i], deltaMs, remY);
								}
							}
						}
					}
				}
			}

			if (!this.configState.trafficDisabled) {
				this.spawnTraffic(deltaMs);
			}

			for (k = 0; k < 6; k++) {
				this.effects[k].commit(deltaMs, remY);
			}
		}

		// Position is 1 plus each rival on a later lap (negative lapDelta) or on the same lap with
		// more progress.
		if (this.gameMode == 1) {
			k = 1;

			for (int ix = 1; ix < this.configState.elevation + 1; ix++) {
				if (this.players[ix].lapDelta < 0) {
					++k;
				} else if (this.players[ix].lapDelta == 0) {
					if (this.players[0].progress < this.players[ix].progress) {
						++k;
					}
				}
			}

			this.chosenCount = k;
		}

		if (this.players[0].lap >= this.configState.heightY) {
			this.finishRace();
		}

		if (this.gameMode == 4 || this.gameMode == 5) {
			k = 0;
			// Each call scales the player's velocity by 0.95, for example 1000 to 950. The decay
			// is per call, not per fixed step.
			this.players[0].velX = (int) ((float) this.players[0].velX * 0.95F);
			this.players[0].velZ = (int) ((float) this.players[0].velZ * 0.95F);

			while (k < this.configState.maxEnemies) {
				++k;
				this.enemies[0].velX = (int) ((float) this.enemies[0].velX * 0.95F);
				this.enemies[0].velZ = (int) ((float) this.enemies[0].velZ * 0.95F);
			}
		}

		// elapsedMs2 is advanced last, so every check above sees the time before this frame.
		this.elapsedMs2 += deltaMs;
		this.updateColorCycle(deltaMs);
		this.updateCamera();
	}

	/**
	 * Draws the view between a 36-pixel top band and a 16-pixel bottom band. y is that height, for
	 * example 268 on a 320-pixel screen.
	 */
	private void renderScene2() {
		if (this.gameMode != 7 && this.gameMode != 3) {
			this.updateCamera();
		}

		int tileSize = 64;
		int y = this.screenHeight - 36 - 16;
		this.setClip(0, 36, this.screenWidth, y);
		this.projTransform.set(this.worldTransform);
		this.projTransform.transpose();
		this.camera.getProjection(this.modelTransform2);
		this.modelTransform2.postMultiply(this.projTransform);
		this.modelTransform2.postTranslate(0.0F, 0.0F, -10000.0F);
		// In the row-major copy, entries 7 and 15 are the projected y and w of a point 10000 units
		// ahead.
		this.modelTransform2.get(this.matrixBuffer);
		// Screen row of a far point straight ahead, used to place the sky strip
		int v55 = (int) ((-this.matrixBuffer[7] / this.matrixBuffer[15] + 1.0F) / 2.0F * y + 36.0F) - 128 + 30;
		if (v55 > 36) {
			v55 = 36;
		}

		if (v55 < -36) {
			v55 = -36;
		}

		// One full turn (16777216 >> 8 = 65536) scrolls the sky 640 pixels.
		int k = 640 * (this.cameraDistance2 >> 8);
		int v60 = k >> 16;
		int x;

		// The start moves to a tile edge at or left of 0, so the row covers the left border.
		for (x = v60 % tileSize; x > 0; x -= tileSize) { }

		for (x = x; x < this.screenWidth; x += tileSize) {
			this.drawPacked(this.configState.skyTile, x, v55);
		}
		g.setClip(0, 36, this.screenWidth, y);
		this.beginFrame();
		k = this.vertexBuffers.length;
		// Renders 32 segments, from 16 before wheel 0's segment to 15 after. A single add or
		// subtract wraps the index, which holds while the track has at least 16 segments.
		int var45 = this.effects[0].wheels[0].segment - 16;

		int dv1;
		int ddx;
		int ddy;
		// Draw the track segments around the current one, wrapping around the lap
		for (dv1 = var45 + 32; var45 < dv1; ++var45) {
			ddx = var45;
			if (var45 < 0) {
				ddx = var45 + k;
			}

			if (ddx >= k) {
				ddx -= k;
			}

			if (this.vertexBuffers[ddx] != null) {
				this.graphics3D.render(this.vertexBuffers[ddx], this.stripArrays[ddx], this.appearances[ddx], (Transform) null);
			}
		}

		for (int i = 0; i < this.cursorMax; i++) {
			// Coordinates are divided by 64 before squaring to keep the sum in int range. 600000
			// is about 775 squared, so scenery within roughly 49600 units is drawn. Placements are
			// four ints: x, y, z, yaw.
			ddx = this.camX >> 3;
			ddy = this.camY >> 3;
			int dv8 = i * 4;
			int dx = (this.placements[dv8 + 0] >> 3) - ddx;
			int dy = (this.placements[dv8 + 2] >> 3) - ddy;
			dx >>= 3;
			dy >>= 3;
			int i7 = dx * dx + dy * dy;
			if (i7 < 600000) {
				short meshIndex = this.meshIndices[i];
				float x2 = (float) this.placements[dv8 + 0] * 0.00390625F;
				float y2 = (float) this.placements[dv8 + 1] * 0.00390625F;
				float z2 = (float) this.placements[dv8 + 2] * 0.00390625F;
				float rot = (float) this.placements[dv8 + 3] * 2.1457672E-5F;
				this.modelTransform.setIdentity();
				this.modelTransform.postTranslate(x2, y2, z2);
				this.modelTransform.postRotate(rot, 0.0F, 1.0F, 0.0F);
				this.graphics3D.render(this.meshes2[meshIndex], this.modelTransform);
			}
		}

		// bullets is sorted by ascending sortDepth, so the normal pass draws the highest depth
		// first. The order flips when the player is drawn reversed.
		if (!this.players[0].drawReversed) {
			for (int i = 5; i > -1; i--) {
				if (!this.bullets[i].finished) {
					this.bullets[i].render();
				}
			}
		} else {
			for (int i = 0; i < 6; i++) {
				if (!this.bullets[i].finished) {
					this.bullets[i].render();
				}
			}
		}

		this.endFrame();
		this.updateTimers();
		++this.bonus2;
	}

	private void updateCamera() {
		float v4;
		// Outside mode 7 the distance restarts at 50 on every call. It then grows with speed
		// (25000 adds 10) and with jumps, and is clamped to 40..120.
		if (this.gameMode != 7) {
			this.cameraDistance = 50.0F;
		}

		if (0 == 0) {

			this.cameraDistance += (float) this.players[0].speed / 2500.0F;
			if (this.players[0].jumpTime > 0) {
				// jumpTime 1500 adds 15, while at 750 the lower branch adds 18.75.
				if (this.players[0].jumpTime > 750) {
					this.cameraDistance += (float) (3000 - this.players[0].jumpTime) / 100.0F;
				} else {
					this.cameraDistance += (float) this.players[0].jumpTime / 40.0F;
				}
			}

			if (this.cameraDistance >= 120.0F) {
				this.cameraDistance = 120.0F;
			} else if (this.cameraDistance <= 40.0F) {
				this.cameraDistance = 40.0F;
			}
		}

		if (this.cameraReady) {
			this.applyPerspective(this.cameraDistance);
		}

		int v2;
		// In modes 2 and 10 the offset is baseSpeed alone. Otherwise it is speed>>5 clamped to
		// -300..500 (speed 8000 gives 250), plus a jump term that is negative before jumpTime
		// 1500.
		if (this.cameraMode2 != 2 && this.cameraMode2 != 10) {
			this.cameraX = this.players[0].speed >> 5;

			if (this.cameraX < -300) {
				this.cameraX = -300;
			} else if (this.cameraX > 500) {
				this.cameraX = 500;
			}

			if (this.players[0].jumpTime > 0) {
				this.cameraX += (this.players[0].jumpTime - 1500) / 50;
			}

			v2 = this.cameraX + this.baseSpeed;
		} else {
			v2 = this.baseSpeed;
		}

		this.cameraX = v2;
		int v39 = this.lookupSinInterp(this.cameraDistance2 >> 8) * this.cameraX >> 14;
		int v101 = this.getSinValue(this.cameraDistance2 >> 8) * this.cameraX >> 14;
		this.worldTransform.setIdentity();
		this.worldTransform.postTranslate((float) (this.camX + v39) * 0.00390625F, (float) (this.camY2 + this.cameraZ) * 0.00390625F, (float) (this.camY + v101) * 0.00390625F);
		int v41 = this.animFrame;
		int v42 = this.animTimer;
		if (this.cameraMode2 == 2) {
			float v43 = (float) this.camYaw * 2.1457672E-5F;
			this.worldTransform.postRotate(v43, 0.0F, 1.0F, 0.0F);
			this.worldTransform.postRotate((float) v41 * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);
			this.worldTransform.postRotate((float) 0 * 2.1457672E-5F, 0.0F, 0.0F, 1.0F);
			this.worldTransform.postRotate((float) v42 * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
		} else if (this.cameraMode2 == 10) {
			// Adding half a turn makes mode 10 face opposite to mode 2.
			float v44 = (float) (this.camYaw + 8388608) * 2.1457672E-5F;
			this.worldTransform.postRotate(v44, 0.0F, 1.0F, 0.0F);
			this.worldTransform.postRotate((float) v41 * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);
			this.worldTransform.postRotate((float) 0 * 2.1457672E-5F, 0.0F, 0.0F, 1.0F);
			this.worldTransform.postRotate((float) v42 * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
		} else {
			v4 = (float) this.cameraDistance2 * 2.1457672E-5F;
			this.worldTransform.postRotate(v4, 0.0F, 1.0F, 0.0F);
			this.worldTransform.postRotate((float) v41 * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);
			this.worldTransform.postRotate((float) 0 * 2.1457672E-5F, 0.0F, 0.0F, 1.0F);
			this.worldTransform.postRotate((float) v42 * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
			// Probe reach shrinks as distance grows: distance 60 gives 1408, and 120 gives 1152.
			int v51 = (int) ((6.5F - this.cameraDistance / 60.0F) * 256.0F);
			// Probe the track on both sides in front of the camera and keep the nearer hit
			this.boss.posX = this.players[0].wheels[2].posX;
			this.boss.probeZ = this.players[0].wheels[2].probeZ;
			this.boss.elevation = this.players[0].wheels[2].elevation;
			this.boss.section = this.players[0].wheels[2].section;
			int v52 = this.lookupSinInterp(this.cameraDistance2 >> 8);
			int v53 = this.getSinValue(this.cameraDistance2 >> 8);
			int v54 = -v53;
			int v58 = this.camX + (v52 * v51 >> 14) + (v54 * -300 >> 14);
			int v55 = this.camY + (v53 * v51 >> 14) + (v52 * -300 >> 14);
			this.cameraProbe.moveOnTrack(v58 << 8, -v55 << 8, this.boss);
			// Section -1 means no track was found, so the bare probe point at camera height is
			// used instead.
			if (this.boss.section == -1) {
				this.boss.posX = v58 << 8;
				this.boss.probeZ = -v55 << 8;
				this.boss.elevation = this.camY2 << 8;
			}

			// This is the hit's distance along the camera heading. The smaller of the two sides
			// sets the forward push.
			int v60 = ((this.boss.posX >> 8) - this.camX) * v52 + ((-this.boss.probeZ >> 8) - this.camY) * v53 >> 14;
			this.boss.posX = this.players[0].wheels[3].posX;
			this.boss.probeZ = this.players[0].wheels[3].probeZ;
			this.boss.elevation = this.players[0].wheels[3].elevation;
			this.boss.section = this.players[0].wheels[3].section;
			int v61 = this.camX + (v52 * v51 >> 14) - (v54 * -300 >> 14);
			int v62 = this.camY + (v53 * v51 >> 14) - (v52 * -300 >> 14);
			this.cameraProbe.moveOnTrack(v61 << 8, -v62 << 8, this.boss);
			if (this.boss.section == -1) {
				this.boss.posX = v61 << 8;
				this.boss.probeZ = -v62 << 8;
				this.boss.elevation = this.camY2 << 8;
			}

			int v63 = ((this.boss.posX >> 8) - this.camX) * v52 + ((-this.boss.probeZ >> 8) - this.camY) * v53 >> 14;
			if (v60 > v63) {
				v60 = v63;
			}

			this.defaultAngle -= 0;
			// defaultAngle decays by 200/256 per call, for example 1000 to 781.
			this.defaultAngle = this.defaultAngle * 200 >> 8;
			this.defaultAngle += 0;
			float v65 = (float) (-this.defaultAngle) * 2.1457672E-5F;
			this.worldTransform.postRotate(v65, 1.0F, 0.0F, 0.0F);
			// The net scale is 1/256, so v60 512 moves the camera 2 units.
			float v66 = (float) v60;
			v66 *= 0.00390625F;
			v66 *= 256.0F;
			float v67 = v66 * 0.00390625F;
			this.worldTransform.postTranslate(0.0F, 2.0F, v67);
		}

	}

	/**
	 * Plays the intro tracks while inputIndex is within inputLimit, then runs ten settle passes
	 * and returns to the menu.
	 */
	private void updateIntro(int deltaMs) {
		int t1;
		// Every intro racer is marked live on each call.
		for (int idx = 0; idx < this.racerCount; idx++) {
			this.effects[idx].finished = false;
		}

		// inputIndex is a short, so inputLimit plus deltaMs must stay below 32768. t1 holds the
		// time with 16 fractional bits.
		if (this.inputIndex <= this.inputLimit) {
			this.inputIndex += deltaMs;
			t1 = this.inputIndex << 16;
			try {
				this.interpolateForward(this.ease, t1, this.frameData[0], this.groupCounts[0]);
			} catch (Exception ex) {
				// The data is reloaded and tried once more. returnToMenu does not end this call,
				// so the steps below still run.
				this.reloadIntroData();
				try {
					this.interpolateForward(this.ease, t1, this.frameData[0], this.groupCounts[0]);
				} catch (Exception ex2) {
					this.returnToMenu();
				}
			}

			this.interpolateBackward(this.depths, t1, this.frameData[1], this.groupCounts[1]);
			this.interpolateBackward(this.distTable, t1, this.frameData[2], this.groupCounts[2]);
			// This is integer division, so distTable[2] must be non-zero. 1024 gives 64.
			this.cameraDistance = 65536 / this.distTable[2];
			this.applyPerspective(this.cameraDistance);
			this.camX = this.cameraPos[0];
			this.camY = this.cameraPos[1];
			this.camY2 = this.cameraPos[2];
			this.defaultAngle = this.angles[0] + (this.depths[0] << 8);
			this.cameraDistance2 = this.angles[2] - (this.depths[1] << 8);
			this.tempTransform.setIdentity();
			this.tempTransform.postRotate((float) this.angles[2] * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
			this.tempTransform.postRotate((float) this.angles[0] * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);
			this.tempTransform.postTranslate((float) (-this.ease[0]) * 0.00390625F, (float) (-this.ease[1]) * 0.00390625F, (float) this.ease[2] * 0.00390625F);
			this.tempTransform.get(this.lightPos);
			// Entries 3, 7 and 11 are the x, y and z translation. z goes to camY and y to camY2,
			// matching worldTransform's argument order.
			this.camX = (int) ((float) this.camX + this.lightPos[3] * 256.0F);
			this.camY = (int) ((float) this.camY + this.lightPos[11] * 256.0F);
			this.camY2 = (int) ((float) this.camY2 + this.lightPos[7] * 256.0F);
			this.worldTransform.setIdentity();
			this.worldTransform.postTranslate((float) this.camX * 0.00390625F, (float) this.camY2 * 0.00390625F, (float) this.camY * 0.00390625F);
			this.worldTransform.postRotate((float) this.cameraDistance2 * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
			this.worldTransform.postRotate((float) (-this.defaultAngle) * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);

			int vertCount;
			int cameraOnLeft;
			int ang;
			CarAppearance player;

			for (int i = 0; i < this.racerCount; i++) {
				vertCount = i;

				// Cursor position 13 plays the racers' animation tracks in reverse order
				if (this.cursorX == 13) {
					cameraOnLeft = this.racerCount - 1 - i;
				} else {
					cameraOnLeft = vertCount;
				}

				// && skips the second interpolation when the first returns false, and a racer then
				// keeps its previous pose.
				if (this.interpolateForward(this.ease, t1, this.racerFrames[cameraOnLeft][0], this.segmentVertexCounts[cameraOnLeft][0])
						&& this.interpolateBackward(this.depths, t1, this.racerFrames[cameraOnLeft][1], this.segmentVertexCounts[cameraOnLeft][1])) {
					player = this.effects[i];
					player.posX = this.cameraPos[0];
					player.posZ = this.cameraPos[1];
					player.heightY = this.cameraPos[2];
					ang = this.angles[0] + (this.depths[0] << 8);
					player.angleX = ang;
					ang = this.angles[1] + (this.depths[2] << 8);
					player.rollAngle = ang;
					ang = this.angles[2] - (this.depths[1] << 8);
					player.yawAngle = ang;
					this.tempTransform.setIdentity();
					this.tempTransform.postRotate((float) this.angles[2] * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
					this.tempTransform.postTranslate((float) (-this.ease[0]) * 0.00390625F, (float) (-this.ease[1]) * 0.00390625F, (float) this.ease[2] * 0.00390625F);
					this.tempTransform.get(this.lightPos);
					player = this.effects[i];
					player.posX = (int) ((float) player.posX + this.lightPos[3] * 256.0F);
					player = this.effects[i];
					player.posZ = (int) ((float) player.posZ + this.lightPos[11] * 256.0F);
					player = this.effects[i];
					player.heightY = (int) ((float) player.heightY + this.lightPos[7] * 256.0F);
					this.effects[i].fadeTime = 24999;
					this.effects[i].applyTransform();
				}
			}
		} else {
			this.inputIndex = 0;

			for (t1 = 0; t1 < 10; t1++) {
				for (int ix = 0; ix < 3; ix++) {
					// 1310 is 65536/50, the same form as 2114 = 65536/31, and it stays fixed
					// whatever deltaMs is.
					this.players[ix].step(deltaMs, 1310);
				}

				for (int ix = 0; ix < 3; ix++) {
					this.players[ix].velX = 0;
					this.players[ix].velZ = 0;
					this.players[ix].spinRate = 0;
				}

				for (int ix = 1; ix < 3; ix++) {
					this.players[0].collide(this.players[ix], deltaMs, 1310);
				}

				for (int ix = 0; ix < 3; ix++) {
					this.players[ix].commit(deltaMs, 1310);
				}
			}

			this.returnToMenu();
		}
	}
}
