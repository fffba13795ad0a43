package fugitive.game;

import com.ixtatec.ff43d.FF43D;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import unity.Bundlet;

public final class GameWorld extends Canvas implements Runnable {

	public volatile boolean running;
	public int[] cheatSequence;
	public int[][] tileMap;
	public int[] lookupTable;
	public int[] offsetTable;
	public int[] sizeTable;
	public int[] valueTable;
	public int[] countTable;
	public int[] stateTable;
	public int[][] grid;
	public int[][] matrix;
	public int[] flagTable;
	public int[] orderTable;
	private static FF43D engine;
	public static int frameCounter;
	public static String lastMessage;
	public static String lastError;
	public static boolean globalFlag;
	public static Graphics screenGraphics;
	public static String globalText;
	private boolean loadFailed;
	private boolean initialized2;
	public CompositingMode compositing;
	public Transform transform;
	public int flags;
	public int elapsedMs;
	public boolean loaded;
	public boolean visible;
	public boolean dirty2;
	public CarAppearance renderer;
	public boolean invertControls;
	public long startTime;
	public long currentTime;
	public long frameStamp;
	public Mesh[] meshes;
	public Appearance[] appearances;
	public VertexBuffer[] vertexBuffers;
	public TriangleStripArray[] stripArrays;
	public Mesh[] meshes2;
	public PolygonMode polygonMode;
	public CompositingMode blendCompositing;
	public CompositingMode alphaCompositing;
	public CompositingMode additiveCompositing;
	public CompositingMode overlayCompositing;
	public int[] packedData;
	public Image[] images;
	public byte[][] byteBlocks;
	public boolean animating;
	public int screenWidth;
	public int screenHeight;
	public boolean started;
	public boolean suspended;
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	public boolean comboStarted;
	public int ammoCount;
	public boolean demoMode;
	public boolean alive;
	public String catalogUrl;
	public int cur_screen_index_maybe;
	public int[] tileIndex;
	public int[] cameraPos;
	public int[] angles;
	public boolean collisionActive;
	public boolean falling;
	public boolean itemShownB;
	public boolean attacking;
	public boolean dead;
	public int ammo;
	public int menuMode;
	public int menuItem;
	public int money;
	public boolean dirtyMenu;
	public int bonus;
	public int scrollPos;
	public int money0;
	public int menuState;
	public int lastMode;
	public int eventFlags;
	public Transform worldTransform;
	public short[] indexData;
	public int[] colorData;
	public int gameMode;
	public byte stateByte;
	public int elapsedMs2;
	public long gameClock;
	public int bonus2;
	public int langIndex;
	public int camX;
	public int camY;
	public int camY2;
	public CarAppearance player;
	public CarAppearance configState;
	public int stepCount;
	public CarAppearance[] enemies;
	public CarAppearance[] partners;
	public CarAppearance[] bullets;
	public CarAppearance[] effects;
	public int cameraAngle;
	public int activeRacers;
	public int cameraHeight;
	public Mesh levelMesh;
	public boolean cameraReady;
	public CarAppearance boss;
	public int cameraDistance2;
	public int defaultAngle;
	public int frameX;
	public int frameY;
	public int averageEdge;
	public short[] shortBufA;
	public short[] indexStrip;
	public CarAppearance cameraProbe;
	public CarAppearance altScene;
	public int languageCursor;
	public int selectedLanguage;
	public int cursorIndex;
	public int fadeIn;
	public int fadeTarget;
	public int sceneCounter;
	public int cameraX2;
	public boolean fading;
	public int dataCount;
	public int scenePhase;
	public int maxDepth;
	public int saveSlots;
	public int barHeight;
	public int bulletCount;
	public boolean bossActive;
	public int bossHealth;
	public int defaultColor;
	public int savedY;
	public boolean confirmed;
	public CarAppearance cursor2;
	public byte cheatCode;
	public int cursor3;
	public int rowHeight;
	public boolean gameReady;
	public boolean blinking;
	public String playerName;
	public String[] choices;
	public int menuTimer;
	public int choiceCount;
	public int inputLength;
	public int colorA;
	public int colorB;
	public boolean nameMode;
	public boolean cancelled;
	public boolean nameReady;
	public short inputIndex;
	public int[] deltaA;
	public int[] deltaB;
	public int[] deltaC;
	public int[] ease;
	public int[] depths;
	public int[] distTable;
	public Transform tempTransform;
	public float[] lightPos;
	public boolean needsRepaint;
	public int fpsCount;
	public int inputState;
	public boolean isSecond;
	public int depth;
	public char[] charBuf;
	public char[] charBuf2;
	public CarAppearance assets;

	private void initBuffers() {
		try {

			// Only the first set bit is handled, in the order 0x2000, 0x1000, 0x4000. Startup sets
			// flags to 0x4000, so the last branch runs then.
			if ((flags & 0x2000) != 0) {
				int pos;
				int i;
				initGraphics();
				createBackBuffer();

				sceneCounter = 0;
				restoreState();

				pos = readShortAt(446);
				// The upper 16 bits of the following entry give the byte length. For example,
				// 0x00200000 gives 32 bytes, which is 16 shorts.
				int len = (packedData[447] & 0xFFFF0000) >> 16;
				indexData = new short[len >> 1];
				for (int j = 0; j < len >> 1; ++j) {
					// The first value read becomes the low byte. For example, 0x34 then 0x12 gives
					// 0x1234.
					int low = readChar(pos);
					int high = readChar(pos);
					indexData[j] = (short) (low | (high << 8));
				}

				// The table is copied out before its data is released.
				releaseDataAt(446);
				pos = readShortAt(440);
				len = (packedData[441] & 0xFFFF0000) >> 16;
				colorData = new int[len >> 2];

				for (i = 0; i < len >> 2; ++i) {
					// Bytes are combined least significant first. For example, 0x11, 0x22, 0x33,
					// 0x44 gives 0x44332211.
					int byte0 = readChar(pos) << 0;
					int byte1 = readChar(pos) << 8;
					int byte2 = readChar(pos) << 16;
					int byte3 = readChar(pos) << 24;
					colorData[i] = byte0 | byte1 | byte2 | byte3;
				}


				releaseDataAt(440);
				gameMode = 2;
				changeState(2);
				enemies = new CarAppearance[3];
				partners = new CarAppearance[3];
				camX = 0;
				camY = 0;
				camY2 = 0;
				cameraDistance2 = 0;
				defaultAngle = 0;
				shortBufA = null;
				indexStrip = null;
				frameX = 0;
				frameY = 0;
				averageEdge = 0;
				stepCount = 1;
				cameraProbe = new CarAppearance(false, false, false);
				altScene = new CarAppearance();
				boss = new CarAppearance();
				bullets = null;
				effects = null;
				cameraHeight = 0;
				cursorIndex = 0;
				eventFlags = 0;
				elapsedMs2 = 0;
				cameraAngle = 0;
				activeRacers = 0;
				gameClock = -100000L;
				bonus2 = 0;
				fadeIn = 0;
				fadeTarget = -1;
				lastMode = 1;
				cameraReady = true;
				fading = false;
				configState.aiMode = false;
			} else if ((flags & 0x1000) != 0) {
				initGraphics();
				updateIntro();
			} else if ((flags & 0x4000) != 0) {
				applyState(420);
				updateMenu();

				// 0xFFFFFF9D is the int -99. That phase is kept and every other phase restarts at
				// 0.
				if (scenePhase != 0xFFFFFF9D)
					scenePhase = 0;

				dataCount = 1;
			}

			visible = true;
			dirty2 = false;
		} catch (Exception e) {
			e.printStackTrace();
			assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 222, e.toString());
		} catch (Error e) {
			assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 222, e.toString());
		}
	}

	private void initialize() {
		try {
			// animating is set only at the end, so once setup has completed, later calls return
			// here.
			if (animating)
				return;

			setFullScreenMode(true);
			screenWidth = getWidth();
			screenHeight = getHeight();
			clipX = 0;
			clipY = 0;
			clipWidth = screenWidth;
			clipHeight = screenHeight;
			assets = new CarAppearance(this);

			// data.bin: total byte length followed by big-endian ints
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/data.bin"));
			// The first int is the byte count. Only whole groups of 4 bytes become entries.
			int length = stream.readInt();
			int count = length >> 2;
			packedData = new int[length >> 2];
			byte[] raw = new byte[length];
			stream.readFully(raw);

			for (int i = 0; i < count; ++i) {
				int j = i << 2;
				// Lower bytes are masked so negative bytes do not sign-extend. For example, 01 02
				// 03 04 gives 0x01020304. Without the mask, a byte 0x80 would fill the upper bits
				// with ones.
				packedData[i] = raw[j] << 24 | (raw[j + 1] & 0xFF) << 16 | (raw[j + 2] & 0xFF) << 8 | raw[j + 3] & 0xFF;
			}

			stream.close();
			langIndex = -1;
			beginStep();
			// 96 bytes hold 24 big-endian ints.
			byte[] savedData = new byte[96];
			int[] intData = new int[24];
			boolean configRead;

			try {
				RecordStore store = RecordStore.openRecordStore("config", false);
				store.getRecord(1, savedData, 0);
				store.closeRecordStore();
				configRead = true;
			} catch (RecordStoreNotFoundException e) {
				saveConfig();
				configRead = false;
			} catch (Exception e) {
				langIndex = -1;
				beginStep();
				saveConfig();
				configRead = false;
			}

			if (configRead) {
				for (int i = 0; i < 24; ++i) {
					int j = i << 2;
					intData[i] = savedData[j] << 24 | (savedData[j + 1] & 0xFF) << 16 | (savedData[j + 2] & 0xFF) << 8 | savedData[j + 3] & 0xFF;
				}

				// The first int must be 38, or the stored config is overwritten with defaults.
				if (intData[0] == 38) {
					comboStarted = intData[1] != 0;
					ammoCount = intData[2];
					comboStarted = true;
					// The cast keeps only the low 8 bits, sign-extended, so 255 becomes -1.
					langIndex = (byte) intData[3];
					assertTrue(true, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\system_java.hpp", 308);
				} else {
					saveConfig();
				}
			}

			setSelection(ammoCount);
			demoMode = false;
			visible = false;
			scenePhase = 0;
			alive = false;
			catalogUrl = null;

			// Demo mode needs the property to be exactly "Y".
			if (engine.getAppProperty("UNITYDEMOMODE") != null && engine.getAppProperty("UNITYDEMOMODE").equals("Y"))
				demoMode = true;

			if (engine.getAppProperty("UNITYGAMECATALOGURL") != null) {
				alive = true;
				catalogUrl = new String(engine.getAppProperty("UNITYGAMECATALOGURL"));
			}

			renderer = new CarAppearance(this, null);
			renderer.clearStatus();
			renderer.loadFont(548);
			engine.readAppProperties();
			bossHealth = 0;
			bulletCount = 0;
			bossActive = false;
			colorA = 16777215;
			colorB = 8421504;
			gameReady = false;
			confirmed = false;
			cheatCode = 0;
			loadImageAt(394, false);
			initStates();
			defaultColor = colorB;
			savedY = colorA;
			money = 0;
			player = new CarAppearance(false);
			configState = new CarAppearance(this, false, false, false);
			levelMesh = null;
			worldTransform = new Transform();
			falling = false;
			itemShownB = false;
			attacking = false;
			dead = false;
			dirtyMenu = false;
			cameraPos = new int[3];
			angles = new int[3];
			inputIndex = 0;
			deltaA = new int[3];
			deltaB = new int[3];
			deltaC = new int[3];
			ease = new int[3];
			depths = new int[3];
			distTable = new int[3];
			tempTransform = new Transform();
			lightPos = new float[16];

			// Set before initBuffers, so the 0x4000 branch runs.
			flags = 16384;
			elapsedMs = 0;
			loaded = true;
			initBuffers();
			startTime = System.currentTimeMillis();
			currentTime = 0L;
			frameStamp = 1L;
			invertControls = false;
			animating = true;
			initialized2 = false;
			loadFailed = false;
			Bundlet.getDisplay(engine).setCurrent(this);
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}

	}

	private void updateTimers(int delta) {
		// A gap over 10 s, such as after a suspend, counts as 100 ms, so one long pause cannot
		// skip a phase.
		if (delta > 10000)
			delta = 100;

		if (dataCount <= 3000) {
			// These phases are pinned at 1000 and never time out. Only a key press setting 3001
			// moves them on. 0xFFFFFF9D is the int -99.
			if (scenePhase == 4 || scenePhase == 3 || scenePhase == 0xFFFFFF9D || scenePhase == 6)
				dataCount = 1000;
			else
				dataCount += delta;
		}

		if (scenePhase != 0) {
			if (scenePhase != 6) {
				if (scenePhase == 1) {
					loadImageAt(388, false);
					loadImageAt(384, false);
					loadImageAt(378, false);
					loadImageAt(374, false);
					maxDepth = 1;
					player.loadProfile();
					alive = false;
					catalogUrl = null;

					if (engine.getAppProperty("UNITYGAMECATALOGURL") != null) {
						alive = true;
						catalogUrl = new String(engine.getAppProperty("UNITYGAMECATALOGURL"));
					}

					// Phase 1 loads its resources once, then forces 3001 to advance on this same
					// tick.
					dataCount = 3001;
				}
			} else {
				updateState();
			}

			if (dataCount > 3000) {
				++scenePhase;
				dataCount = 0;

				if (scenePhase == 3) {
					boolean hasSavedLang;
					try {
						RecordStore store = RecordStore.openRecordStore("currentLanguage2", false);
						if (store.getNumRecords() == 1) {
							// The stored byte is sign-extended, so a value above 127 becomes
							// negative and fails the 0..4 check.
							selectedLanguage = store.getRecord(1)[0];
							store.closeRecordStore();

							// Five languages, matching the 0..4 bounds of languageCursor.
							if (selectedLanguage > -1 && selectedLanguage < 5) {
								hasSavedLang = true;
								setLanguage2(selectedLanguage);
							} else {
								hasSavedLang = false;
								selectedLanguage = 0;
							}
						} else {
							selectedLanguage = 0;
							hasSavedLang = false;
						}
					} catch (Exception e) {
						hasSavedLang = false;
						clearLanguageStore();
						selectedLanguage = 0;
					}

					if (!hasSavedLang) {
						if (isModeTwo() || isModeThree()) {
							setLanguage2(0);
							saveLanguage();
							++scenePhase;
						}
					} else {
						setLanguage(selectedLanguage);
						// With a saved language, the extra increment skips the language screen and
						// goes straight to phase 4. Without one, phase 3 stays and shows the
						// selection, unless mode two or three picks language 0.
						++scenePhase;
					}
				}

				// Phase 5 is always skipped.
				if (scenePhase == 5)
					++scenePhase;

				if (scenePhase == 6) {
					if (nameMode) {
						boolean hasName;

						// charBuf holds 11 slots and charBuf2 holds 10. choices maps keypad digits
						// 0..9 to their letter groups.
						scenePhase = 6;
						for (int slot = 0; slot < 11; ++slot)
							charBuf[slot] = ' ';

						for (int slot = 0; slot < 10; ++slot)
							charBuf2[slot] = ' ';

						fpsCount = -1;
						inputLength = -1;
						choiceCount = 0;
						choices[0] = "0_";
						choices[1] = "1";
						choices[2] = "ABC2";
						choices[3] = "DEF3";
						choices[4] = "GHI4";
						choices[5] = "JKL5";
						choices[6] = "MNO6";
						choices[7] = "PQRS7";
						choices[8] = "TUV8";
						choices[9] = "WXYZ9";
						inputState = 4;
						menuTimer = elapsedMs;

						if (nameMode) {
							if (!cancelled) {
								new String(player.glyphWidths);
								blinking = true;
								hasName = false;

								// A name counts as present if any of the first 15 glyphWidths
								// entries is nonzero.
								for (int slot = 0; slot < 15; ++slot) {
									if (player.glyphWidths[slot] != 0) {
										hasName = true;
										break;
									}
								}

								if (!hasName) {

									{
										dataCount = 1;
										repaint();
										serviceRepaints();
									}

									nameReady = false;
									running = false;
									playerName = engine.getNickname();
									nameReady = playerName != null && playerName != "";
								} else {
									playerName = new String();

									for (int slot = 0; slot < 15; ++slot) {
										if (player.glyphWidths[slot] != 0 && player.glyphWidths[slot] != 0)
											playerName = new StringBuffer().append(playerName).append(player.glyphWidths[slot]).toString();
									}

									nameReady = true;
								}
							}

							if (!nameReady) {
								inputState = !blinking ? 7 : 5;
							} else {
								inputState = 6;
								depth = 0;
							}
						} else {
							requestRedraw();
							initStates();
						}

						isSecond = true;
					} else {
						scenePhase = 7;
					}
				}

				dataCount = 0;
			}

			// From phase 9 on, control passes on through pauseGame(4096).
			if (scenePhase >= 9)
				pauseGame(4096);
		}
	}

	@Override
	public final synchronized void keyPressed(int keyCode) {
		int flag = 0;
		try {
			boolean handled = false;

			// Key codes whose bits 4..19 equal 0x90000 keep flag at 0.
			if ((keyCode & 0xFFFF0) != 589824)
				flag = keyToFlag(keyCode);

			if (visible) {
				// cheat entry: once the first key matched, the typed keys are compared against the code table
				if (cur_screen_index_maybe >= 1) {
					int candidate = 0;
					int last = cur_screen_index_maybe - 1;
					tileIndex[last] = flag;
					cur_screen_index_maybe++;
					boolean matched;
					int command;

					while (true) {
						matched = false;
						if (candidate >= 19) {
							command = -1;
							break;
						}

						matched = true;
						for (int pos = 0; pos <= last; ++pos) {
							if (tileMap[candidate][pos] != tileIndex[pos]) {
								matched = false;
								break;
							}
						}

						// A row whose prefix matches but is not yet terminated keeps the search
						// going. After 5 stored keys with no match, the entry resets.
						if (matched && tileMap[candidate][last + 1] == -1) {
							command = candidate;
							break;
						}

						candidate++;
					}

					// A matched code consumes the key, so it never reaches the menu handlers.
					// Unmatched keys still do.
					if (matched) {
						handleCommand(command);
						cur_screen_index_maybe = 0;
						handled = true;
					} else if (last >= 4) {
						cur_screen_index_maybe = 0;
					}
				} else {
					// This branch runs only while the index is 0, so only cheatSequence[0] is
					// compared here.
					if (flag != cheatSequence[cur_screen_index_maybe])
						cur_screen_index_maybe = 0;
					else
						cur_screen_index_maybe++;
				}

				if (!handled) {
					if ((flags & 0x2000) != 0) {
						handleMenuInput(flag);
					} else if ((flags & 0x1000) != 0) {
						handleKeys(flag);
					} else if ((flags & 0x4000) != 0) {
						if (scenePhase == 6) {
							handleKeyInput(flag);
						} else if (scenePhase < 9 && (dataCount >= 1000 || scenePhase != 2 && scenePhase != 7 && scenePhase != 8) && dataCount >= 400) {
							if (scenePhase == 3) {
								// Both cursor checks run, so a flag with bits in both groups moves
								// the cursor twice, still clamped to 0..4.
								if ((flag & 0x80) != 128 && (flag & 0x100) != 256 && (flag & 0x200000) != 2097152) {
									if (((flag & 4) == 4 || (flag & 0x100000) == 1048576) && languageCursor > 0)
										languageCursor--;
									else if (((flag & 8) == 8 || (flag & 0x400000) == 4194304) && languageCursor < 4)
										languageCursor++;

									if (((flag & 1) == 1 || (flag & 0x40000) == 262144) && languageCursor > 0)
										languageCursor--;
									else if (((flag & 2) == 2 || (flag & 0x1000000) == 16777216) && languageCursor < 4)
										languageCursor++;
								} else {
									// The choice is stored before it is applied. Resetting
									// dataCount starts the next phase's timer from zero.
									setLanguage2(languageCursor);
									saveLanguage();
									setLanguage(languageCursor);
									dataCount = 0;
									scenePhase++;
								}
							} else if (scenePhase != 99) {
								if (scenePhase == 4) {
									// 0x40 picks 0. 0x80 keeps the current value, or 2 if it is
									// not positive. Either way, 3001 advances the phase on the
									// next timer tick.
									if ((flag & 0x80) != 128) {
										if ((flag & 0x40) == 64) {
											ammoCount = 0;
											setSelection(ammoCount);
											dataCount = 3001;
										}
									} else {
										if (ammoCount <= 0)
											ammoCount = 2;

										setSelection(ammoCount);
										dataCount = 3001;
									}
								} else {
									dataCount = 3001;
								}
							}
						}
					}
				}
			}
		} catch (Throwable throwable) {
			// Any throwable is reported and swallowed, so the repaint check below still runs.
			assertZeroWithError(0, "keyPressed", 24342, throwable.toString());
		}

		if (needsRepaint) {
			needsRepaint = false;
			repaint();
		}

	}

	private void handleScrollInput(int flag) {
		boolean tmp;

		// Keys are ignored until 400 ms have passed, so a press that closed the previous screen
		// cannot also act on this one.
		if (elapsedMs >= 400) {
			if ((flag & 0x80) == 128 || (flag & 0x100) == 256 || (flag & 0x200000) == 2097152) {
				if (menuMode == 1 || menuMode == 4) {
					int prevScrollPos = scrollPos;

					// With more than three lines left, confirm first scrolls up to three lines,
					// capped at bonus - 1. It only returns if the position moved; otherwise it
					// falls through and runs commands.
					if (prevScrollPos + 3 < bonus) {
						for (int step = 0; step <= 2; ++step) {
							if (scrollPos < bonus - 1)
								++scrollPos;
						}

						if (prevScrollPos != scrollPos)
							return;
					}
				}

				// Commands are read and run until one is accepted or the -5 end marker comes back.
				do {
					ammo = readNext();
					tmp = runCommand(ammo);
				} while (!tmp && ammo != -5);

				// an accepted command goes on to the up/down handling below
				if (!tmp)
					return;
			}

			if ((menuMode == 1 || menuMode == 4) && ((flag & 1) == 1 || (flag & 0x40000) == 262144) && scrollPos > 0)
				--scrollPos;

			// Down stops at bonus - 3, so the last page never scrolls past its final lines.
			if ((menuMode == 1 || menuMode == 4) && ((flag & 2) == 2 || (flag & 0x1000000) == 16777216) && bonus > 2 && scrollPos < bonus - 2 - 1)
				++scrollPos;
		}
	}

	private void handleMenuInput(int flag) {
		if (gameMode == 1) {
			handleKeyAction(flag);
		} else if (gameMode == 2) {
			handleKeyMode2(flag);
		} else if (gameMode == 3) {
			if (elapsedMs >= 400) {
				elapsedMs = 0;
				if (cheatCode != 1) {
					if ((flag & 0x40) == 64) {
						menuState = 1;
						return;
					}

					if (cheatCode == 7) {
						if ((flag & 0x80) == 128) {
							menuState = 2;
							return;
						}
					} else if ((flag & 0x80) != 128 && (flag & 0x100) != 256 && (flag & 0x200000) != 2097152 && (flag & 0x200) != 512) {
						if ((flag & 1) == 1 || (flag & 0x40000) == 262144) {
							// Moves up through entries 0..4 with wraparound, skipping those
							// allowsKey rejects. At least one entry must be allowed, or this loop
							// never ends.
							do {
								--cameraX2;
								if (cameraX2 < 0)
									cameraX2 = 4;
							} while (!allowsKey(cameraX2));

							return;
						}

						if ((flag & 2) == 2 || (flag & 0x1000000) == 16777216) {
							do {
								++cameraX2;
								if (cameraX2 >= 5)
									cameraX2 = 0;
							} while (!allowsKey(cameraX2));

							return;
						}

						if (cameraX2 == 2) {
							if ((flag & 4) != 4 && (flag & 0x100000) != 1048576) {
								if ((flag & 8) != 8 && (flag & 0x400000) != 4194304)
									return;

								// ammoCount stays within 0..5. Reaching 0 also opens the pause
								// menu.
								if (ammoCount < 5) {
									ammoCount++;
									comboStarted = true;
									setSelection(ammoCount);
									closeMenu(false);
								}
							} else {
								if (ammoCount > 0) {
									ammoCount--;
									setSelection(ammoCount);
									closeMenu(false);
								}

								if (ammoCount == 0)
									openPauseMenu();
							}

							// Runs after every left/right press on entry 2, even when ammoCount
							// was already at a bound.
							saveConfig();
							pushState(417);
							return;
						}
					} else if (cameraX2 != 2) {
						menuState = 2;
						return;
					}
				} else {
					if ((flag & 1) != 1 && (flag & 0x40000) != 262144) {
						if ((flag & 2) == 2 || (flag & 0x1000000) == 16777216) {
							// Scrolling stops once the rows that fit (barHeight / rowHeight) reach
							// saveSlots. rowHeight must not be zero.
							if (cursor3 + barHeight / rowHeight < saveSlots)
								++cursor3;
						}
					} else if (cursor3 > 0) {
						--cursor3;
						if (cursor3 < 0)
							cursor3 = 0;
					}

					if ((flag & 0x40) == 64 || (flag & 0x200) == 512) {
						resetState();
						return;
					}
				}
			}
		} else if (gameMode == 8) {
			handleScrollInput(flag);
		} else if (gameMode == 7) {
			handleKey(flag);
		} else if (gameMode == 4 || gameMode == 5 || gameMode == 6) {
			if (elapsedMs >= 400) {
				// money0 is a small stage counter: 0, then 1, then any other value. Each stage
				// takes a confirm press and resets elapsedMs, so the 400 ms gate applies again.
				if (money0 == 0) {
					if ((flag & 0x80) == 128 || (flag & 0x100) == 256 || (flag & 0x200000) == 2097152) {
						if (CarAppearance.fastForward) {
							// Pushes elapsedMs past the 400 ms gate without advancing the stage.
							elapsedMs = 10000;
							return;
						}

						elapsedMs = 0;
						money0++;
						if (!collisionActive && configState.cosYaw == 2) {
							setSubState(3);
							changeState(8);
							return;
						}
					}
				} else if (money0 == 1) {
					if ((flag & 0x80) == 128 || (flag & 0x100) == 256 || (flag & 0x200000) == 2097152) {
						elapsedMs = 0;
						money0 = 0;
						if (!demoMode) {
							if (configState.cosYaw == 2) {
								if (!collisionActive)
									setSubState(3);

								changeState(8);
								return;
							}

							startNewLevel(4097);
						} else {
							startNewLevel(4097);
							setCurrentScreen(cursor2);
						}

						money = 0;
						return;
					}
				} else {
					if ((flag & 0x80) == 128 && collisionActive)
						if (configState.cosYaw != 2) {
							startNewLevel(4097);
							money = 0;
							return;
						} else {
							startNewLevel(131072);
							return;
						}

					if ((flag & 0x80) == 128 || (flag & 0x100) == 256 || (flag & 0x200000) == 2097152) {
						startNewLevel(4097);
						return;
					}
				}
			}
		}

	}
}
