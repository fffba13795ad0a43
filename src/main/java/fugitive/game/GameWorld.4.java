package fugitive.game;

import com.ixtatec.ff43d.FF43D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import unity.Bundlet;

public final class GameWorld extends Canvas implements Runnable
{
	public volatile int
			phase;
	public volatile boolean
			running;
	public volatile int
			frameTick;
	
	public int[] cellsD;
	public int[] cellsE;
	public int[] cellsB;
	public int[] iconIds2;
	public int[] cameraX3;
	public int[] cameraY2;
	public int[] cellsF;
	public int[] sharedImageIds;
	public int[][] animRows;
	public int[][] indexBuffer;
	public int[] cellsG;
	
	private static FF43D engine;
	public static boolean debugEnabled2;
	public static int frameCounter;
	public static String
			statusText2,
			statusText3,
			memoryFullText;
	public static boolean isMenuActive;
	
	private boolean loadFailed;
	public int flags;
	public int elapsedMs;
	public boolean animating;
	public CarAppearance renderer;
	
	public long
			currentTime,
			startTime;
	
	public Mesh
			meshes[];
	
	public Appearance
			appearances[];
	
	public VertexBuffer
			vertexBuffers[];
	
	public TriangleStripArray
			stripArrays[];
	
	public Mesh
			meshes2[];
	
	public byte[][] dataBlocks;
	public boolean running2;
	public int
			screenWidth,
			screenHeight;
	public boolean comboStarted;
	public int
			ammoCount,
			bonus,
			scrollPos,
			countdown;
	public byte cameraMode;
	public short cameraFlag;
	public int langIndex;
	public CarAppearance player;
	public boolean cameraReady;
	public int
			cameraX,
			baseSpeed,
			cameraZ,
			animFrame,
			animTimer,
			cameraMode2;
	public short[] shortTable;
	public int index;
	public String[] strings;
	public int cursorMax;
	public short[] collisionMap;
	public int[] collisionHeights;
	public int mapWidth;
	public int[] mapTiles;
	public int[] digitIcons;
	public int dataCount;
	public boolean errorFlag;
	public String
			playerName,
			pageBody,
			caption;
	public int
			choiceIndex,
			choiceCount,
			inputLength,
			colorB;
	public boolean
			cancelled,
			hasName;
	public short inputIndex;
	public int charIndex2;
	public char currentChar;
	public int
			tapCount,
			inputState;
	public String hintText2;
	public boolean isSecond;
	public int depth;
	public char[]
			charBuf,
			charBuf2;
	public short inputLimit;
	
	private void drawOptionsMenu()
	{
		drawCenteredText(135);
		// The label row sits a quarter of the way down, with the header below it. For example, a
		// height of 320 puts the label at 100 and the second line at 120.
		int i = 20 + (screenHeight >> 2);
		int j = 40 + (screenHeight >> 2);
		drawHeader(depth != 0 ? j : i);
		// Only frame values 1 to 3 draw a label. Any other value leaves the row empty.
		switch(frameCounter) 
		{
			case 1:
				renderer.drawString(strings[141], 0, strings[141].length(), screenWidth >> 1, i, 1);
				break;
	
			case 2:
				renderer.drawString(strings[179], 0, strings[179].length(), screenWidth >> 1, i, 1);
				break;
	
			case 3:
				renderer.drawString(strings[180], 0, strings[180].length(), screenWidth >> 1, i, 1);
				break;
	
			default:
				break;
		}
		renderer.setColor(colorB);
		renderer.drawString(strings[138], 0, strings[138].length(), screenWidth >> 1, j, 1);
		drawBottomBar();
		drawText(11, 0);
	}
	
	public final void applyCameraPreset()
	{
		if(cameraReady) 
		{
			int i = cameraMode2;
			if((0 != 0 ? 1 : 0) != 0)
				i = 11;
			switch(i) 
			{
				default:
					break;
	
				case 0:
					baseSpeed = -200;
					cameraZ = -350;
					animFrame = -699050;
					animTimer = 0;
					break;
	
				case 1:
					baseSpeed = 10;
					cameraZ = 20;
					animFrame = -372827;
					animTimer = 0;
					break;
	
				case 2:
					baseSpeed = 0;
					cameraZ = 300;
					animFrame = 0;
					animTimer = 0;
					break;
	
				case 3:
					baseSpeed = 0;
					cameraZ = 0;
					animFrame = 0;
					animTimer = -2097152;
					break;
	
				case 4:
					baseSpeed = 0;
					cameraZ = 0;
					animFrame = 0;
					animTimer = 2097152;
					break;
	
				case 10:
					baseSpeed = -15000;
					cameraZ = 400;
					animFrame = 0;
					animTimer = 1631118;
					break;
	
				case 11:
					baseSpeed = 0;
					cameraZ = -350;
					animFrame = 0;
					if(0 == 1  )
						animTimer = -1165084;
					else
						animTimer = 1165084;
					break;
			}
			// Every mode except 2 is shifted by 250. Mode 0, for example, gives cameraX = -200 +
			// 250 = 50. Unlisted modes keep the previous baseSpeed and cameraZ, and the offset is
			// still added on top.
			if(cameraMode2 != 2)
				baseSpeed += 250;
			cameraX = baseSpeed;
		}
	}

	/**
	 * This list must mirror preloadAssets and must run with the same index, or other slots' images
	 * are released.
	 */
	private void releaseAllImages()
	{
		releaseImageAt(202);
		for(int i = 0; i < 3; i++)
			releaseImageAt(sharedImageIds[i]);
		releaseImageAt(cellsD[index]);
		releaseImageAt(cameraX3[index]);
		releaseImageAt(cellsB[index]);
		releaseImageAt(iconIds2[index]);
		releaseImageAt(198);
		releaseImageAt(194);
		releaseImageAt(190);
		releaseImageAt(186);
		releaseImageAt(182);
		releaseImageAt(178);
		releaseImageAt(174);
		releaseImageAt(170);
		releaseImageAt(166);
		releaseImageAt(162);
		digitIcons = null;
		releaseImageAt(214);
		releaseImageAt(210);
		releaseImageAt(158);
		releaseImageAt(154);
		releaseImageAt(146);
		releaseImageAt(142);
		releaseImageAt(cameraY2[index]);
		releaseImageAt(cellsF[index]);
		releaseImageAt(138);
		releaseImageAt(206);
		System.gc();
	}

	private void preloadAssets()
	{
		try
		{
			loadImageAt(202, false);
			for(int i = 0; i < 3; i++)
				loadImageAt(sharedImageIds[i], false);
	
			loadImageAt(cellsD[index], false);
			loadImageAt(cameraX3[index], false);
			loadImageAt(cellsB[index], false);
			loadImageAt(iconIds2[index], false);
			loadImageAt(198, false);
			loadImageAt(194, false);
			loadImageAt(190, false);
			loadImageAt(186, false);
			loadImageAt(182, false);
			loadImageAt(178, false);
			loadImageAt(174, false);
			loadImageAt(170, false);
			loadImageAt(166, false);
			loadImageAt(162, false);
			// digitIcons[n] is the image id for digit n. The ids step down by 4 from 198 for 0 to
			// 162 for 9.
			digitIcons = new int[10];
			digitIcons[0] = 198;
			digitIcons[1] = 194;
			digitIcons[2] = 190;
			digitIcons[3] = 186;
			digitIcons[4] = 182;
			digitIcons[5] = 178;
			digitIcons[6] = 174;
			digitIcons[7] = 170;
			digitIcons[8] = 166;
			digitIcons[9] = 162;
			loadImageAt(214, false);
			loadImageAt(210, false);
			loadImageAt(158, false);
			loadImageAt(154, false);
			loadImageAt(146, false);
			loadImageAt(142, false);
			loadImageAt(cameraY2[index], false);
			loadImageAt(cellsF[index], false); 
			loadImageAt(138, false);
			loadImageAt(206, false);
			return;
		}
		catch(Throwable throwable)
		{
			return;
		}
	}
	
	private void copyTextToBuffer()
	{
		if(!cancelled)
		{
			char[] ac = playerName .toCharArray();
			// At most 15 chars are copied. Slots beyond a shorter name keep their earlier
			// contents.
			for(int i = 0; i < 15 && i < ac.length; i++)
				player.textChars[i] = ac[i];
	
			player.refresh();
		}
	}
	
	public final void setText(final String value)
	{
		if(value != null) 
		{
			hasName = true;
			final String s = engineTransform(value);
			// This compares references, so an equal string held in a different object still
			// rewrites the chars and refreshes.
			if(s != playerName) 
			{
				playerName  = s;
				for(int i = 0; i < 15; i++)
				{
					player.textChars[i] = playerName.charAt(i);
				}
		
				player.refresh();
			}
		} else
		{
			hasName = false;
		}
	}

	public final void setHint(final String hintText2, boolean skipLayout)
	{
		this.hintText2 = hintText2;
		byte byte0;
		if(!skipLayout)
		{
			if(hintText2 != null)
			{
				bonus = renderer.layoutText(hintText2, 0, hintText2.length(), screenWidth - 5, screenHeight >> 2, 1, 0);
				scrollPos = 0;
				countdown = 6;
			}
			// Without skipLayout the state becomes 2, and a null hint keeps the previous layout.
			// With skipLayout the state becomes 3.
			byte0 = 2;
		} else
		{
			byte0 = 3;
		}
		inputState = byte0;
	}

	public final void showStatus(final int retries, String s)
	{
		if(cancelled)
			return;
		s = engineTransform(s);
		caption = s;
		
		// A negative retries value marks the error, stops running, and sets clipHeight to 1 for
		// the next call to see.
		if(retries < 0)
		{
			errorFlag = true;
			running = false;
			player.clipHeight = 1;
			player.refresh();
			return;
		}
		running = true;
		
		// The first non-negative call after an error only clears clipHeight and skips the layout.
		if(player.clipHeight == 1)
		{
			player.clipHeight = 0;
			player.refresh();
			return;
		}
		bonus  = renderer.layoutText(s, 0, s.length(), screenWidth - 5, (screenHeight >> 1) + 15, 1, 0);
		scrollPos = 0;
		countdown = 6;
	}
	
	private boolean startLoad(final String text, final String name)
	{
		if(cancelled)
		{
			return false;
		}
		// Loading starts only when no name has been set yet. With a name already set, this returns
		// true without starting a thread.
		if(!hasName)
		{
			// Frames 2 and 3 also need a page body. A null name aborts before anything is changed.
			if((frameCounter == 2) || (frameCounter == 3))
			{
				if(name == null)
				{
					return false;
				}
				pageBody = new String(name);
			}
			if(text == null)
			{
				return false;
			}
			playerName = new String(text);
			try
			{
				// phase is reset before the engine thread starts, so the thread begins with phase
				// 0.
				phase = 0;
				(new Thread(engine)).start();
			}
			catch(final Exception e)
			{
				e.printStackTrace();
				return false;
			} 
		}
		return true;
	}
	
	private void saveLanguage()
	{
		try
		{
			RecordStore recordstore = RecordStore.openRecordStore("currentLanguage2", true);
			final byte abyte0[] = new byte[1];
			// The index is narrowed to one byte, so only values from -128 to 127 survive the round
			// trip.
			abyte0[0] = (byte)index;
			// Any count other than exactly one record causes the store to be recreated, so that
			// the language byte ends up alone as record 1.
			if(recordstore.getNumRecords() != 1)
			{
				recordstore.closeRecordStore();
				RecordStore.deleteRecordStore("currentLanguage2");
				recordstore = RecordStore.openRecordStore("currentLanguage2", true);
				recordstore.addRecord(abyte0, 0, 1);
			} else
			{
				byte record[] = recordstore.getRecord(1);
				record[0] = (byte)index;
				recordstore.setRecord(1, record, 0, 1);
			}
			recordstore.closeRecordStore();
			return;
		}
		catch(final RecordStoreFullException e)
		{
			debugEnabled2 = true;
			return;
		}
		catch(final Exception e)
		{
			handleStoreError();
			return;
		}
	}

	private void saveConfig()
	{
		int values[] = new int[24];
		values[0] = 38;
		int i;
		if(!comboStarted)
		{
			i = 0;
		} else
		{
			i = 1;
		}
		values[1] = i;
		values[2] = ammoCount;
		values[3] = langIndex;
		assertTrue(true, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\system_java.hpp", 195);
		// Only the first four of the 24 values are stored, as 16 big-endian bytes. For example, an
		// ammoCount of 300 is stored as 00 00 01 2C at offsets 8 to 11.
		byte abyte0[] = new byte[16];
		// Pack the first four values as big-endian ints
		for(int j = 0; j < 4; j++)
		{
			int value = values[j];
			int offset = j << 2;
			abyte0[offset] = (byte)(value >> 24);
			abyte0[offset + 1] = (byte)(value >> 16);
			abyte0[offset + 2] = (byte)(value >> 8);
			abyte0[offset + 3] = (byte)value;
		}
		try
		{
			RecordStore recordstore = RecordStore.openRecordStore("config", true);
			if(recordstore.getNumRecords() == 0)
			{
				recordstore.addRecord(abyte0, 0, abyte0.length);
			} else
			{
				// RecordStore IDs start at 1, so an existing store is expected to keep its single
				// record under ID 1.
				recordstore.setRecord(1, abyte0, 0, abyte0.length);
			}
			recordstore.closeRecordStore();
			return;
		}
		catch(Exception exception)
		{
			return;
		}
	}

	private void restoreState()
	{
		try
		{
			openPauseMenu();
			// The state switches only when ammoCount is positive.
			if(ammoCount > 0 )
			{
				applyState(420);
				setGameState(420);
			}
			return;
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
			assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_play_share.hpp", 90, exception.toString());
		}
		catch(Error error)
		{
			assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_play_share.hpp", 90, error.toString());
		}
	}

	public static Image loadImage(final String name)
	{
		try
		{
			// The name must contain ".png" after at least one character. The leading slash added
			// below makes the path absolute from the jar root.
			if(name.indexOf(".png") <= 0 )
			{
				assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 1861, "LoadTexImage: Invalid image name: " +name );
				return null;
			}
			
			return Image.createImage("/"+name);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
			assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 1877, exception.toString());
		}
		catch(Error error)
		{
			assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 1877, error.toString());
		}
		return null;
	}
	
	// Loads meshes from the specified binary file in the resources folder
	
	public final Mesh[] loadMeshes(final String name)
	{
		final String path = "/" + name;
		
		Object3D[] loaded;
		try 
		{
			loaded = Loader.load(path);
		}
		catch(final Exception ex)
		{
			ex.printStackTrace();
			assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 1782, ex.toString());
			loadFailed = true;
			loaded = null;
		}
		catch(final Error err)
		{
			assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\renderer_java_spline.hpp", 1782, err.toString());
			loadFailed = true;
			loaded = null;
		}
		
		// Count the number of meshes
		
		int count = 0;
		
		for (int i = 0; i < loaded.length; i++)
		{
			if (loaded[i] instanceof Mesh)
			{
				count++;
			}
		}
				
		final Mesh[] models = new Mesh[count];
				
		int m = 0;
		for (int i = 0; i < loaded.length; i++)
		{
			if (loaded[i] instanceof Mesh)
			{
				models[m++] = (Mesh) loaded[i];
			}
		}
		return models;
	}
	
	private void runSceneUpdate(boolean flag)
	{
		cameraMode = 0;
		cameraFlag = 0;
		// When flag is true, only the camera fields are reset.
		if(!flag)
		{
			try
			{
				cameraMode = 0;
				cameraFlag = 0;
				// startGame runs only when bit 0x2000 of flags is set.
				if(1 != 0 && (flags & 0x2000) != 0)
				{
					try
					{
						startGame();
						return;
					}
					catch(Exception e)
					{
						e.printStackTrace();
						assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 292, e.toString());
					}
					catch(Error error)
					{
						assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 292, error.toString());
					}
				}
				return;
			}
			catch(Exception exception)
			{
				exception.printStackTrace();
				assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 346, exception.toString());
			}
			catch(Error error)
			{
				assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\scene_share.hpp", 346, error.toString());
			}
		}
	}
	
	private void handleKey(int i)
	{
		// Keys are ignored until elapsedMs reaches 400.
		if(elapsedMs >= 400)
		{
			if((i & 0x80) != 128 && (i & 0x200) != 512)
			{
				if((i & 0x40) == 64 || (i & 0x100) == 256 || (i & 0x200000) == 2097152)
				{
					// These keys jump straight to the last intro step.
					inputIndex = (short)(inputLimit - 1);
					updateIntro(0);
					return;
				}
			} 
			else
			{
				try
				{
					repaintNow();
					startGame();
					return;
				}
				catch(Exception exception0) 
				{
					exception0.printStackTrace();
					assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_cutscene_share_java.hpp", 801, exception0.toString());
					return;
				} 
				catch(Error error1) 
				{
					assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\game_state_cutscene_share_java.hpp", 801, error1.toString());
				}
			}
		}
	}
	
	private void setLanguage2(int language)
	{
		final String file;
		index = language;
		langIndex = language;
		try
		{
			switch(index)
			{
			case 1: // Français
				file = "text_fre.txt";
				break;
			case 2: // Italiano
				file = "text_itl.txt";
				break;
			case 3: // Deutsch
				file = "text_ger.txt";
				break;
			case 4: // Español
				file = "text_spn.txt";
				break;
			case 0: // English
			default:
				file = "text_eng.txt";
				break;
			}
			// The text file must supply exactly 277 strings.
			if(loadStrings(strings, file, 277) != 277 )
			{
				assertZero(0, "d:\\ptotest\\ff_fugitive_low\\src\\gametext.hpp", 96);
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
			assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\gametext.hpp", 99, exception.toString());
		}
		catch(Error error)
		{
			assertZeroWithError(0, "d:\\ptotest\\ff_fugitive_low\\src\\gametext.hpp", 99, error.toString());
		}
		String message;
		switch(language)
		{
		case 0: // English
			{
				Bundlet bundlet = CarAppearance.bundlet;
				if(0 == 0)
				{
					message = "Memory is full. Please ensure all applications and data connections are closed and try again. If this problem persists try turning the phone off and on again. If this problem still persists please contact help@support.example";
					break;
				}
				message = "Memory is full. Please ensure all applications and data connections  are closed and try     again. If this problem  persists try  turning the   phone off and on again. If this problem still  persists please contact help@support.example.";
				break;
			}
		case 1: // French
			{
				Bundlet bundlet = CarAppearance.bundlet;
				if(0 != 0)
				{
					message = "M\u00e9moire pleine. V\u00e9rifie que toutes les        applications et les    connections de donn\u00e9es sont d\u00e9sactiv\u00e9es et    r\u00e9essaie.Si le probl\u00e8me persiste, essaie      d'\u00e9teindre et de       rallumer ton t\u00e9l\u00e9phone. Si ce probl\u00e8me        continue, contacte     help@support.example";
					break;
				}
				message = "M\u00e9moire pleine. V\u00e9rifie que toutes les applications et les connections de donn\u00e9es sont d\u00e9sactiv\u00e9es et r\u00e9essaie. Si le probl\u00e8me persiste, essaie d'\u00e9teindre et de rallumer ton t\u00e9l\u00e9phone. Si ce probl\u00e8me continue, contacte help@support.example";
				break;
			}
		case 2: // Italian
			{
				Bundlet bundlet = CarAppearance.bundlet;
				if(0 != 0)
				{
					message = "Memoria piena.         Chiudere tutte le      applicazioni e         connessioni e          ritentare. Se il       problema persiste,     spegnere e riaccendere il telefono. Se neanche ci\u00f2 dovesse risolvere, contattare             help@support.example";
					break;
				}
				message = "Memoria piena. Chiudere tutte le applicazioni e connessioni e ritentare. Se il problema persiste, spegnere e riaccendere il telefono. Se neanche ci\u00f2 dovesse risolvere, contattare help@support.example";
				break;
			}
		case 3: // German
			{
				Bundlet bundlet = CarAppearance.bundlet;
				if(0 != 0)
				{
					message = "Speicher ist voll.     Stelle sicher, dass    alle Anwendungen und   Datenverbindungen      beendet wurden, und    versuche es erneut.    Gibt es weiterhin      Probleme, schalte das  Handy aus und wieder   ein, oder schreibe an  help@support.example";
					break;
				}
				message = "Speicher ist voll. Stelle sicher, dass alle Anwendungen und Datenverbindungen beendet wurden, und versuche es erneut. Gibt es weiterhin Probleme, schalte das Handy aus und wieder ein, oder schreibe an help@support.example";
				break;
			}
		case 4: // Spanish
			{
				Bundlet bundlet = CarAppearance.bundlet;
				if(0 != 0)
				{
					message = "Memoria llena.         Aseg\u00farate de que todas las aplicaciones y     conexiones est\u00e1n       cerradas e int\u00e9ntalo de nuevo. Si el problema persiste apaga el      tel\u00e9fono y vu\u00e9lvelo a  encender. Si el        problema todav\u00eda       persiste, contacta     help@support.example";
					break;
				}
				message = "Memoria llena. Aseg\u00farate de que todas las aplicaciones y conexiones est\u00e1n cerradas e int\u00e9ntalo de nuevo. Si el problema persiste apaga el tel\u00e9fono y vu\u00e9lvelo a encender. Si el problema todav\u00eda persiste, contacta help@support.example";
				break;
			}
		// An unknown language has already loaded English text, but it leaves memoryFullText
		// unchanged.
		default:
			return;
		}
		memoryFullText = message;
	}
	
	// Multi-tap text entry: handles one key press for the active buffer
	private void handleKeyInput(int value)
	{
		boolean flag3 = false;
	
		if(!isSecond )
		{
			// A new character position starts when a different key is pressed or the same key is
			// pressed again after the window has passed. The window is 60 elapsedMs units for the
			// first buffer and 1000 for the second.
			if(choiceCount < elapsedMs - 60 || choiceIndex != value)
			{
				// The cursor stops at index 9, so each buffer must hold at least 10 chars. Keys
				// 64, 4, 512 and 1024 never advance it.
				if(inputLength < 9 && value != 64 && value != 0x400 && value != 4 && value != 0x200)
				{
					inputLength++;
					flag3 = true;
				}
				currentChar = ' ';
				tapCount = 0;
			}
		}
		else if(choiceCount < elapsedMs - 1000 || choiceIndex != value )
		{
			if(charIndex2 < 9 && value != 64 && value != 0x400 && value != 4 && value != 0x200)
			{
				charIndex2++;
				flag3 = true;
			}
			currentChar = ' ';
			tapCount = 0;
		}
		choiceIndex = value;
	
		switch(value)
		{
			// This key sets inputState but still falls through to write the current char and
			// record the press time.
			case 64:
				inputState = 7;
				break;
	
			case 4:
			case 512:
			case 1024:
				if(!isSecond)
				{
					if(inputLength <= -1)
						return;
					// Delete blanks the current slot and then steps back. At -1 nothing is
					// written.
					charBuf2[inputLength--] = ' ';
				} else
				{
					if(charIndex2 <= -1)
						return;
					charBuf[charIndex2--] = ' ';
				}
				return;
	
			// Each successive power-of-two key bit, from 65536 to 33554432, selects advanceChar 0
			// to 9.
			case 65536: 
				advanceChar(0);
				break;
	
			case 131072: 
				advanceChar(1);
				break;
	
			case 262144: 
				advanceChar(2);
				break;
	
			case 524288: 
				advanceChar(3);
				break;
	
			case 1048576: 
				advanceChar(4);
				break;
	
			case 2097152: 
				advanceChar(5);
				break;
	
			case 4194304: 
				advanceChar(6);
				break;
	
			case 8388608: 
				advanceChar(7);
				break;
	
			case 16777216: 
				advanceChar(8);
				break;
	
			case 33554432: 
				advanceChar(9);
				break;
			
			default:
				// An unrecognised key undoes the cursor advance made above, so the cursor only
				// moves when a character is actually entered.
				if(flag3)
				{
					if(!isSecond)
					{
						inputLength--;
					} else
					{
						charIndex2--;
					}
				}
				return;
		}
		if(isSecond)
		{
			charBuf[charIndex2] = currentChar;
		} else
		{
			// The first buffer stores digits as characters: a currentChar of 3 becomes '3' (48 +
			// 3).
			charBuf2[inputLength] = (char)(currentChar + 48);
		}
		choiceCount = elapsedMs;
	}
	
	private void readMeshData(int i)
	{
		if(i != -1)
		{
			int j = readShortAt(i);
			cursorMax = readShort(j);
			collisionMap = new short[cursorMax];
			// Each collision entry owns four consecutive ints, so entry 2 occupies indexes 8 to
			// 11.
			collisionHeights = new int[cursorMax * 4];
			for(int i1 = 0; i1 < cursorMax; i1++)
			{
				collisionMap[i1] = readShort(j);
				// Each field is four bytes read low byte first into a little-endian int, because
				// Java evaluates the left operand of | before the right. For example, the bytes
				// 0x2C, 0x01, 0x00, 0x00 give 300.
				int i2 = readChar(j) | (readChar(j) << 8 | (readChar(j) << 16 | readChar(j) << 24));
				int i3 = i1 * 4;
				collisionHeights[i3 + 0] = i2;
				int i4 = i3;
				int i5 = readChar(j) | (readChar(j) << 8 | (readChar(j) << 16 | readChar(j) << 24));
				collisionHeights[i4 += 1] = i5;
				int i6 = readChar(j) | (readChar(j) << 8 | (readChar(j) << 16 | readChar(j) << 24));
				collisionHeights[i4 += 1] = i6;
				int i7 = readChar(j) | (readChar(j) << 8 | (readChar(j) << 16 | readChar(j) << 24));
				collisionHeights[i4 += 1] = i7;
			}
			mapTiles = null;
			mapWidth = readShort(j);
			boolean z1;
			if(mapWidth >= 0)
			{
				z1 = true;
			} else
			{
				z1 = false;
			}
			assertTrue(z1, "d:\\ptotest\\ff_fugitive_low\\src\\game_share.hpp", 1364);
			// A mapWidth of zero leaves mapTiles null, so readers must handle a missing tile
			// table.
			if(mapWidth > 0)
			{
				int i1 = 0;
				mapTiles = new int[mapWidth * 2];
				for(; i1 < mapWidth; i1++)
				{
					// Each tile uses two ints. The first is masked to the unsigned range 0 to
					// 65535; the second is kept as readShort returned it.
					mapTiles[i1 * 2 + 0] = readShort(j) & 0xffff;
					mapTiles[i1 * 2 + 1] = readShort(j);
				}
	
			}
			// The data block is released only after every field has been read from it.
			releaseDataAt(i);
		}
	}
}
