/*
 * Keeps game and profile state in one fixed 735-byte record stored under "GL_POKER2008", rebuilds
 * background scenery from packed resources and expands "%" codes in text strings. The record has
 * fixed slots: header and name/card data at the front, a resumable game at bytes 129-709, and
 * scenery settings at 710-713; each save method fills its own slots in the shared saveData buffer
 * before writing the record. Scenery must load in order: parseSpriteTable sizes objectList,
 * loadSprites and setSpriteFrames prepare the shared sprites, and buildObjects fills the layers
 * that drawBackLayer and drawFrontLayer then walk. Text goes through expandString, which sends
 * conditional markers to handleEscape and every other code to expandCode.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas
{
	static int globalIndex;
	public static boolean running;
	public static boolean ready;
	static int[] palette = {1618032, 10489872, 1618032, 3166360, 10516544, 10489872, 10489872, 3166360};
	int currentIndex = 0;
	int previousIndex = -1;
	static GloftMHM2 midlet;
	static Sprite[] bgSprites2;
	public static boolean isSecondSide;
	public boolean initialized;
	public StringBuffer textBuffer;
	public int[] stateFlags;
	public int[] stateLimits;
	public int handIndex;
	public byte mode;
	public byte subState;
	public byte nextState;
	public byte profileLevel;
	public byte profileTier;
	public int energy;
	public int score;
	public static Game game;
	public int elapsedBase;
	public int elapsed;
	public int targetValue;
	public int animFrame;
	public byte menuIndex;
	public boolean paused;
	public boolean needsRedraw;
	public boolean animating2;
	public boolean isActive;
	public boolean declined;
	public int[] counters;
	public byte baseTile = -1;
	public byte baseSlotA = -1;
	public byte baseSlotB = -1;
	Layer activeLayer = null;
	public Layer cursorLayer;
	public int cursorIndex;
	public int staffIndex;
	public int[] bonusXs;
	public int[] bonusYs;
	public int bankBalance;
	public int bonusLevel2;
	public int[] animFrames;
	public int[] enemyYs;
	public int bestTime2;
	public int bestTimeValue;
	public int[] colors;
	public int[] counters2;
	public int flushBet;
	public int comboCount;
	public int snapsBet;
	public int openingBet;
	public int showdownBet;
	public int extraBet;
	public byte[] saveData;
	public int[] drawParams;
	static int cheatValue;
	String[] nameTable;
	int[][] cardTable;
	int activeCard;
	static int cheatIndex;
	static boolean firstRun2 = true;
	static boolean canContinue = false;
	static boolean optionEnabled = false;
	int[] objectData;
	int objectCount;
	int layerCount;
	Layer[] objectList;
	short[] rowSizes;
	static int savedOption;
	public static boolean exitRequested = false;
	public static boolean pendingFlag = false;
	public static boolean busyFlag = false;
	public static boolean exitFlag = false;
	protected static Graphics bufferGraphics;
	
	/**
	 * A false flag0 always rereads the record and drops unsaved changes in saveData, falling back
	 * to a zeroed 735-byte buffer when no record exists. Header bytes 0-8 are always rewritten;
	 * the name and card block is written only when flag0 is true. The record is always persisted
	 * and the buffer returned.
	 */
	private byte[] buildSaveData(boolean flag0)
	{
		if (saveData == null || !flag0)
		{
			saveData = GameCanvas.readRecord("GL_POKER2008");
			if (saveData == null)
			{
				saveData = new byte[735];
			}
		}
		
		saveData[0] = (byte)savedOption;
		saveData[1] = (byte)(canContinue ? 1 : 0);
		saveData[2] = (byte)(optionEnabled ? 1 : 0);
		saveData[3] = (byte)(firstRun2 ? 0 : 1);
		saveData[4] = (byte)(isSecondSide ? 1 : 0);
		// cheatValue is stored little-endian in bytes 5-8, so 0x01020304 becomes 04 03 02 01; the
		// byte casts drop any sign bits the shifts carry.
		saveData[5] = (byte)(cheatValue & 0xFF);
		saveData[6] = (byte)((cheatValue & 0xFF00) >> 8);
		saveData[7] = (byte)((cheatValue & 0xFF0000) >> 16);
		saveData[8] = (byte)((cheatValue & 0xFF000000) >> 24);
		
		GameCanvas.writeInt(saveData, 729, 0);
		
		int offset = 9;
		int i;
		if (flag0)
		{
			// Runs once, for slot 0 only. With a 5-byte name, bytes 9-13 hold the name and 14-16
			// are zero-padded, leaving offset at 17 for the card table.
			for (i = 0; i < 1; i++)
			{
				int k = 0;
				if (nameTable[0] != null)
				{
					byte[] name = nameTable[0].getBytes();
					for ( ; k < name.length; k++)
					{
						saveData[offset++] = name[k];
					}
				}
				for ( ; k < 8; k++) // pad the name to 8 bytes
				{
					saveData[offset++] = 0;
				}
			}
		
			// Each of the 28 values takes four little-endian bytes, 112 in all, directly after the
			// name block.
			for (i = 0; i < 1; i++)
			{
				if (nameTable[i] != null)
				{
					for (int k = 0; k < 28; k++)
					{
						saveData[offset++] = (byte)(cardTable[i][k] & 0xFF); // byte1
						saveData[offset++] = (byte)((cardTable[i][k] & 0xFF00) >>8); // byte2
						saveData[offset++] = (byte)((cardTable[i][k] & 0xFF0000) >>16); // byte3
						saveData[offset++] = (byte)((cardTable[i][k] & 0xFF000000) >>24); // byte4
					}
					saveData[723] = profileLevel;
					saveData[724] = profileTier;
					GameCanvas.writeInt(saveData, 725, energy);
				}
				else
				{
					// Skipping by the same 112 bytes as loadCardTable keeps both methods on the
					// same offsets for whatever follows.
					offset += 28 * 4; // (offset += 112)
				}
			}
		}
		GameCanvas.writeRecord("GL_POKER2008", saveData);
		return saveData;
	}
	/**
	 * Reads the slot's 28 values only when its name is non-empty and returns the advanced offset;
	 * both branches advance by 112, so callers can chain slots. nameTable[selectedItem] must be
	 * non-null, since length() is called on it.
	 */
	private int loadCardTable(int selectedItem, int offset, byte[] data)
	{
		if (nameTable[selectedItem].length() != 0) // named slot: read its 28 values
		{
			for (int k = 0; k < 28; k++)
			{
				// Masking with 0xFF stops sign extension: without it a byte of -1 would set all 32
				// bits. Bytes 0x10 0x27 0x00 0x00 give 10000.
				int j = data[offset++] & 0xFF;
				j |= (data[offset++] & 0xFF) << 8;
				j |= (data[offset++] & 0xFF) << 16;
				j |= (data[offset++] & 0xFF) << 24;
				cardTable[selectedItem][k] = j;
			}
		}
		else // Slot is empty so move on
		{
			offset += 28 * 4; // (offset += 112)
		}
		return offset;
	}
	private void loadSaveRecord()
	{
		saveData = GameCanvas.readRecord("GL_POKER2008");
	}
	
	/**
	 * Fills the resumable-game block at bytes 129-709. With loadExisingRecord true it first
	 * reloads the buffer through readSave and writes the record at the end; with false it only
	 * updates saveData, which must already exist, and the caller has to persist it.
	 */
	private void setSaveFlag(boolean loadExisingRecord)
	{
		boolean hasSavedMultiplayerGame = false;
		if (loadExisingRecord)
		{
			saveData = readSave();
		}
		saveData[129] = (byte)1;
		// Byte 130 is 1 only while a game is in progress and stateFlags[4] is not 2.
		saveData[130] = (byte)(!game.inProgress || stateFlags[4] == 2 ? 0 : 1);
		// Each value is cast to a byte, so only values from -128 to 127 come back unchanged
		// through restoreFlags; 200 would return as -56.
		for (int i = 0; i < 17; i++)
		{
			saveData[131 + i] = (byte)stateFlags[i];
		}
		saveData[148] = (byte)activeCard;
		saveData[149] = game.specialSettings;
		saveData[150] = game.nextMove;
		GameCanvas.writeInt( saveData, 151, game.nextHandScore);
		
		// Nine seats of 10 bytes from 152: id, level, hits, score, flagsA at +4, flagsB at +5 and
		// the card count at +6, ending just before byte 242.
		for (int i = 0; i < 9; i++)
		{	
			int j = i * 10;
			if (game.players[i] != null)
			{
				int cardCount;
				// In mode 12 the count comes from total() rather than cardCount.
				if (mode != 12)
				{
					cardCount = game.players[i].cardCount;
				}
				else
				{
					cardCount = game.players[i].total();
				}
				
				if (cardCount != 0)
				{
					saveData[152 + j + 0] = (byte)game.players[i].id;
					saveData[152 + j + 1] = (byte)game.players[i].level;
					saveData[152 + j + 2] = (byte)game.players[i].hits;
					saveData[152 + j + 3] = (byte)game.players[i].score;
					saveData[152 + j + 5] = (byte)game.players[i].flagsB;
					saveData[152 + j + 4] = (byte)game.players[i].flagsA;
					GameCanvas.writeInt( saveData, 152 + j + 6, cardCount);
				}
				else
				{
					// Seat 0 with nothing left keeps its old bytes, but the flag clears byte 129
					// afterwards, so hasSaveState reports no resumable game.
					if (i == 0)
					{
						hasSavedMultiplayerGame = true; // the human player has nothing left
					}
					else
					{
						saveData[152 + j + 0] = 0x00;
						saveData[152 + j + 1] = 0x00;
						saveData[152 + j + 2] = 0x00;
						saveData[152 + j + 3] = 0x00;
						saveData[152 + j + 5] = 0x00;
						saveData[152 + j + 4] = 0x00;
						GameCanvas.writeInt( saveData, 152 + j + 6, -1 );
					}
				}
			}
			else // empty seat
			{
				saveData[152 + j + 0] = 0x00;
				saveData[152 + j + 1] = 0x00;
				saveData[152 + j + 2] = 0x00;
				saveData[152 + j + 3] = 0x00;
				saveData[152 + j + 5] = 0x00;
				saveData[152 + j + 4] = 0x00;
				GameCanvas.writeInt( saveData, 152 + j + 6, -1 );
			}
		}
		if( hasSavedMultiplayerGame )
		{
			saveData[129] = (byte)0;
		}
		
		// The turn arrays start 9 bytes apart at 245, 254 and 263, so the layout holds only while
		// turnOrder has at most 9 entries.
		int turnOrderCount = game.turnOrderCount;
		
		saveData[242] = (byte)turnOrderCount;
		saveData[243] = (byte)game.turnOrderIndex;
		saveData[244] = (byte)game.playerTurnType;
		
		for (int i = 0; i < game.turnOrder.length; i++)
		{
			saveData[245 + i] = game.turnOrder[i];
			saveData[254 + i] = game.turnHandStrength[i];
			saveData[263 + i] = game.turnBetting[i];
		}
		for (int i = 0; i < 6; i++)
		{
			GameCanvas.writeInt( saveData, 272 + (i * 4), game.enemyProfiles[i]);
		}
		for (int i = 0; i < 6; i++)
		{
			GameCanvas.writeInt( saveData, 296 + (i * 4), game.enemyGoals[i]);
		}
		// seatFlags start at 320 and byte 325 holds xpDivisor, so at most five flags fit;
		// stateLimits then take 326-330 and handIndex 331.
		for (int i = 0; i < game.seatFlags.length; i++)
		{
			saveData[320 + i] = (byte)(game.seatFlags[i] ? 1 : 0);
		}
		saveData[325] = (byte)game.xpDivisor;
		for (int i = 0; i < this.stateLimits.length; i++)
		{
			saveData[326 + i] = (byte)this.stateLimits[i];
		}
		saveData[331] = (byte)this.handIndex;
		// counters occupy 332-391, room for 15 ints before staffIndex at 392.
		for (int i = 0; i < this.counters.length; i++)
		{
			GameCanvas.writeInt( saveData, 332 + (i * 4), this.counters[i]);
		}
		saveData[392] = (byte)this.staffIndex;
		for (int i = 0; i < 5; i++)
		{
			saveData[393 + i] = (byte)this.bonusXs[i];
			saveData[398 + i] = (byte)this.bonusYs[i];
		}
		GameCanvas.writeInt( saveData, 403, this.bankBalance);
		saveData[407] = (byte)this.bonusLevel2;
		for (int i = 0; i < 5; i++)
		{
			saveData[408 + i] = (byte)this.animFrames[i];
			saveData[413 + i] = (byte)this.enemyYs[i];
		}
		GameCanvas.writeInt( saveData, 418, this.bestTime2);
		saveData[422] = (byte)this.bestTimeValue;
		for (int i = 0; i < 5; i++)
		{
			saveData[423 + i] = (byte)this.colors[i];
			saveData[428 + i] = (byte)this.counters2[i];
		}
		// 60 ints fill 433-672, leaving 673 for the text speed and 674-709 for the nine spam
		// counts.
		for (int i = 0; i < 60; i++)
		{
			GameCanvas.writeInt( saveData, 433 + (i * 4), this.drawParams[i]);
		}
		saveData[673] = (byte)Game.textSpeed;
		for (int i = 0; i < 9; i++)
		{
			GameCanvas.writeInt( saveData, 674 + (i * 4), Game.spamCounts[i] );
		}
		if (loadExisingRecord)
		{
			GameCanvas.writeRecord("GL_POKER2008", saveData);
		}
	}
	
	private boolean hasSaveState()
	{
		return saveData != null && saveData[129] != 0;
	}
	
	/**
	 * Reverses the copy in setSaveFlag, reading back signed bytes.
	 */
	private void restoreFlags()
	{
		for (int i = 0; i < 17; i++)
			stateFlags[i] = saveData[131 + i];
	}
	
	private int[] getSummary()
	{
		// Entry 3 is element 1 of the active card's table, so activeCard must index a filled
		// cardTable row.
		int[] summary = new int[4];
		summary[0] = profileLevel;
		summary[1] = profileTier;
		summary[2] = energy;
		summary[3] = cardTable[activeCard][1];
		return summary;
	}
	
	private void resumeGame()
	{
		// Saved state flags are restored only when none of the three blocking flags is set.
		if (!pendingFlag && !busyFlag && !exitFlag)
		{
			restoreFlags();
			isActive = true;
			exitRequested = true;
		}
		// declined holds only when a save exists, that save recorded a game in progress, and
		// stateFlags[4], restored or current, is 1.
		declined = saveData[129] == 1 && saveData[ 130 ] != 0 && stateFlags[ 4 ] == 1;
		needsRedraw = true;
		setState(12);
	}
	
	/**
	 * Byte 135 is the saved stateFlags[4], and 136 and 137 the saved flags 5 and 6, so the game is
	 * marked active only when the saved game had stateFlags[4] equal to 1 and matches the current
	 * active card and flags 0, 5 and 6.
	 */
	private void checkResume()
	{
		// mark the game active when the save matches the current settings
		if (hasSaveState()
			&& saveData[135] == 1
			&& activeCard == saveData[148]
			&& saveData[131] == stateFlags[ 0 ]
			&& saveData[137] == stateFlags[ 6 ]
			&& saveData[136] == stateFlags[ 5 ]
		)
		{
			isActive = true;
			needsRedraw = true;
		}
	}
	
	/**
	 * Byte 710 set to 1 marks stored scenery settings at 711-713; otherwise a fixed tile of 5 and
	 * random slots are picked and the text buffer is reset.
	 */
	private void initSettings()
	{
		if (saveData != null && saveData[710] == 1)
		{
			baseTile = saveData[713];
			baseSlotB = saveData[711];
			baseSlotA = saveData[712];
		}
		else
		{
			baseTile = 5;
			baseSlotB = (byte)GameCanvas.randomInt(0, 6);
			baseSlotA = (byte)GameCanvas.randomInt(0, 2);
			resetBuffer();
		}
	}
	/**
	 * Mirrors the check in initSettings, but any nonzero byte 710 counts.
	 */
	private boolean hasSettings()
	{
		if (saveData == null)
		{
			return false;
		}
		if (saveData[710] == 0)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Counterpart of initSettings: sets the marker, stores the three values and writes the record
	 * at once.
	 */
	private void saveSettings()
	{
		if (saveData == null)
		{
			saveData = GameCanvas.readRecord("GL_POKER2008");
			if (saveData == null)
			{
				saveData = new byte[735];
			}
		}
		saveData[710] = (byte)1;
		saveData[713] = baseTile;
		saveData[712] = baseSlotA;
		saveData[711] = baseSlotB;
		GameCanvas.writeRecord("GL_POKER2008", saveData);
	}
	
	private void saveGame()
	{
		GameCanvas.writeRecord("GL_POKER2008", saveData);
	}
	
	/**
	 * A missing record, or one of any other length, is replaced by a zeroed buffer and written
	 * back, so every fixed offset up to 734 is in range afterwards.
	 */
	private void loadOrCreateSave()
	{
		saveData = GameCanvas.readRecord("GL_POKER2008");
		if (saveData == null || saveData.length != 735)
		{
			createSaveBuffer();
			saveGame();
		}
	}
	
	private void createSaveBuffer()
	{
		saveData = new byte[735];
	}
	
	/**
	 * Reads entry index of the "/14" pack. Each record is a count byte followed by that many
	 * 16-bit little-endian values; a zero count is skipped. Each object packs into three ints of
	 * objectData, which must be preallocated for every record: position, then sprite, animation,
	 * frame and flags, then a frame value. A count above 20 would overrun temp.
	 */
	private void parseSpriteTable(int index) throws Exception
	{
		int offset = 0;
		this.objectCount = 0;
		this.layerCount = 0;
		
		GameCanvas.openResource("/14");
		byte[] data = GameCanvas.readResource( index + 0 );
		GameCanvas.closeResource();
		
		short[] temp = new short[0x14];
		
		while( offset < data.length )
		{
			int byteCount = data[ offset++ ] & 0xFF;
			if( byteCount == 0 )
				continue;
			
			for( int i = 0; i < byteCount; i++ )
			{
				// The count is in values, not bytes: each value consumes two bytes.
				temp[ i ] = ( short ) ( ( data[ offset++ ] & 0xFF ) | ( ( data[ offset++ ] & 0xFF ) << 8 ) );
			}
			
			int i = this.objectCount * 3;
			// x sits in the low half, y in the high: x 10, y 20 give 10 | 20 << 16 = 1310730.
			this.objectData[ i ] = ( temp[ 1 ] & 0xFFFF ) | ( (temp[ 2 ] & 0xFFFF ) << 16);
			
			this.objectData[ i + 1 ] = temp[ 3 ] & 0xFF;				// sprite index
			// An animation of -1 becomes 255, the marker for a static object that gets no Layer.
			if( temp[ 4 ] == -1 )
				temp[ 4 ] = 0xFF;
			this.objectData[ i + 1 ] = this.objectData[ i + 1 ] |
					( ( temp[ 4 ] & 0xFF ) << 8 );						// animation
			this.objectData[ i + 1 ] = this.objectData[ i + 1 ] |
					( ( temp[ 5 ] & 0xFF ) << 16 );						// frame
			this.objectData[ i + 1 ] = this.objectData[ i + 1 ] |
					( ( temp[ 8 ] & 0xFF ) << 24 );						// flags
			
			this.objectData[ i + 2 ] = temp[ 7 ] & 0xFF;
			
			// Only animated objects are counted, so objectList gets one slot for each of them.
			if( ( ( this.objectData[ i + 1 ] >> 8 ) & 0xFF ) != 255 )
			{
				this.layerCount++;
			}
			
			this.objectCount++;
		}
		
		this.objectList = new Layer[ this.layerCount ];
	}
	
	/**
	 * Makes one shared Sprite for each sprite id that an object references, then loads entries 0-8
	 * of "/13" into the matching slots; run after parseSpriteTable.
	 */
	private void loadSprites() throws Exception
	{
		for( int i = 0; i < this.objectCount; i++ )
		{
			int frameId = ( this.objectData[ i * 3 + 1 ] ) & 0xFF;
			
			if( bgSprites2[ frameId ] == null )
				bgSprites2[ frameId ] = new Sprite();
		}
		
		GameCanvas.openResource( "/13" );
		
		for( int i = 0; i < 9; i++ )
		{
			if( bgSprites2[ i ] != null )
				bgSprites2[ i ].load( GameCanvas.readResource( i ), 0 );
		}
		
		GameCanvas.closeResource();
	}
	
	/**
	 * Objects share sprites, so the last object using a sprite sets its frame; sprite 2 always
	 * takes its frame from currentLevel().
	 */
	private void setSpriteFrames() throws Exception
	{
		for( int i = 0; i < this.objectCount; i++ )
		{
			int spriteId = ( this.objectData[ i * 3 + 1 ] ) & 0xFF;
			
			if( bgSprites2[ spriteId ] != null )
			{
				if( spriteId == 2 )
				{
					int f = currentLevel();
					bgSprites2[ spriteId ].setFrame( f );
				}
				else
				{
					bgSprites2[ spriteId ].setFrame( this.objectData[ i * 3 + 2 ] & 0xFF );
				}
			}
		}
	}
	
	/**
	 * Layers are filled in object order, so the n-th layer belongs to the n-th animated object;
	 * both draw passes rebuild that index the same way.
	 */
	private void buildObjects()
	{
		int layerIndex = 0;
		
		for( int i = 0; i < this.objectCount; i++ )
		{
			int animId = ( ( this.objectData[ i * 3 + 1 ] >> 8 ) & 0xFF );
			if( animId != 255 )
			{
				this.objectList[ layerIndex ] = new Layer();
				this.objectList[ layerIndex ].setSprite( bgSprites2[ this.objectData[ i * 3 + 1 ] & 0xFF ] );
				this.objectList[ layerIndex ].setFlags( ( this.objectData[ i * 3 + 1 ] >> 24 ) & 0xFF );
				this.objectList[ layerIndex ].setFrame( ( this.objectData[ i * 3 + 1 ] >> 8 ) & 0xFF, -1 );
				this.objectList[ layerIndex ].setPosition( this.objectData[ i * 3 ] & 0xFFFF, ( this.objectData[ i * 3 ] >> 16 ) & 0xFFFF );
				
				layerIndex++;
			}
		}
	}
	
	/**
	 * The flags are set only when at least one layer exists; with none they stay unchanged.
	 */
	private void updateObjects()
	{
		for( int index = 0; index < this.layerCount; index++ )
		{
			this.objectList[ index ].draw( GameCanvas.overlayGraphics );
			this.needsRedraw = true;
			this.animating2 = true;
		}
	}
	
	/**
	 * Handles objects without flag bit 0x8. Animated ones update their Layer; static ones draw
	 * their shared sprite into bufferGraphics at the stored frame, position and flags. Animated
	 * objects that belong to the front pass still advance layerIndex, keeping the indexes aligned.
	 * Flags 0x09 have bit 0x8 set, so such an object goes to the front pass.
	 */
	public final void drawBackLayer()
	{
		int layerIndex = 0;
		
		for( int i = 0; i < this.objectCount; i++ )
		{
			if( ( ( ( this.objectData[ i * 3 + 1 ] >> 24 ) & 0xFF & 0x8 ) != 0x8 ) )
			{
				int animId = ( ( this.objectData[ i * 3 + 1 ] >> 8 ) & 0xFF );
				if( animId != 255 )
				{
					if( this.objectList[ layerIndex ] != null )
						this.objectList[ layerIndex ].update();
					
					layerIndex++;
				}
				else
				{
					if( bgSprites2[ this.objectData[ i * 3 + 1 ] & 0xFF ] != null )
					{
						bgSprites2[ this.objectData[ i * 3 + 1 ] & 0xFF ].draw( bufferGraphics, ( ( this.objectData[ i * 3 + 1 ] >> 16 ) & 0xFF ), ( this.objectData[ i * 3 ] & 0xFFFF ) + ( 0 ), ( ( this.objectData[ i * 3 ] >> 16 ) & 0xFFFF ), ( ( this.objectData[ i * 3 + 1 ] >> 24 ) & 0xFF ) );
					}
				}
			}
			else if( ( ( this.objectData[ i * 3 + 1 ] >> 8 ) & 0xFF ) != 255 )
				layerIndex++;
		}
	}
	
	/**
	 * Mirror of drawBackLayer for objects with bit 0x8, drawing to canvasGraphics; neither the
	 * layer nor the sprite is checked for null here, so buildObjects and loadSprites must have
	 * run.
	 */
	public final void drawFrontLayer()
	{
		int layerIndex = 0;
		
		for( int i = 0; i < this.objectCount; i++ )
		{
			if( ( ( ( this.objectData[ i * 3 + 1 ] >> 24 ) & 0xFF & 0x8 ) == 0x8 ) )
			{
				int animId = ( ( this.objectData[ i * 3 + 1 ] >> 8 ) & 0xFF );
				if( animId != 255 )
				{
					this.objectList[ layerIndex ].update();
					layerIndex++;
				}
				else
					bgSprites2[ this.objectData[ i * 3 + 1 ] & 0xFF ].draw( GameCanvas.canvasGraphics, ( ( this.objectData[ i * 3 + 1 ] >> 16 ) & 0xFF ), ( this.objectData[ i * 3 ] & 0xFFFF ), ( ( this.objectData[ i * 3 ] >> 16 ) & 0xFFFF ), ( ( this.objectData[ i * 3 + 1 ] >> 24 ) & 0xFF ) );
			}
			else if( ( ( this.objectData[ i * 3 + 1 ] >> 8 ) & 0xFF ) != 255 )
				layerIndex++;
		}
	}
	
	/**
	 * objectData and the counts stay, so the whole load sequence must run again before either draw
	 * pass.
	 */
	private void clearSprites()
	{
		this.objectList = null;
		
		for( int i = 0; i < 9; i++ )
			bgSprites2[ i ] = null;
	}
	
	/**
	 * colorIndex picks the font frame used as the text color.
	 */
	private static void drawLabel(Sprite font, int colorIndex, String text, int x, int y, int anchor) throws Exception
	{
		font.setFrame(colorIndex);
		font.drawText(GameCanvas.canvasGraphics, text, x, y, anchor);
	}
	
	private void drawLabelOffset(Sprite font, int colorIndex, String label, int x, int y, int maxW, int maxH, int w, int labelOffset) throws Exception
	{
		drawWrappedLabel(font, colorIndex, label, x, y, maxW, maxH, w, -1, labelOffset);
	}
	
	/**
	 * Null text draws nothing; the measured row sizes are kept in rowSizes and passed straight to
	 * drawWrapped.
	 */
	private void drawWrappedLabel(Sprite font, int colorIndex, String text, int x, int y, int maxW, int maxH, int w, int h, int offset) throws Exception
	{
		if (text == null)
		{
			return;
		}
		font.setFrame(colorIndex);
		rowSizes = font.measure(text, maxW);
		font.drawWrapped(GameCanvas.canvasGraphics, text, rowSizes, x, y, w, h, offset);
	}
	
	// expands the value behind a single "%x" code
	private String expandCode(int c) {
		// An unknown code leaves the result empty, so for example "%z" simply disappears from the
		// text.
		String result = "";
		switch (c) {
		case '1':
			result += flushBet;
			break;
		case '2':
			result += comboCount;
			break;
		case '3':
			result += snapsBet;
			break;
		case '4':
			result += openingBet;
			break;
		case '5':
			result += showdownBet;
			break;
		case '6':
			result += extraBet;
			break;
		case '7':
			result += buildFileName(bankBalance);
			break;
		case '8':
			result += buildFileName(Math.abs(bestTime2));
			break;
		case 'B':
			result += buildFileName(game.currentBet);
			break;
		case 'P':
			result += game.getPlayerName();
			break;
		case 'S':
			result += buildFileName(game.stake);
			break;
		case 'b':
			result += buildFileName(getCellValue(1));
			break;
		case 'c':
			result = "CARDS";
			break;
		case 'd':
			int str = 0;
			if (game != null) {
				str = game.currentCheat;
			}
			result = buildFileName(str);
			break;
		case 'g':
			result = "HE/SHE";
			break;
		case 'h':
			result = game.getHint();
			break;
		case 'm':
			// Shows the distance from the base in this state: elapsed 30 and base 45 give 15;
			// otherwise the raw elapsed value.
			if (stateFlags[5] == 1 && stateFlags[4] != 1) {
				result += buildFileName(Math.abs(elapsed - elapsedBase));
			} else {
				result += buildFileName(elapsed);
			}
			break;
		case 'n':
			result += buildFileName(getCellValue(1) + elapsed - elapsedBase);
			break;
		case 'p':
			result = "(" + getLabel(cheatIndex) + ")";
			break;
		case 'r':
			// animFrame is clamped to at least 1, and the clamp is stored, so the string index
			// never drops below 413.
			if (animFrame < 1) {
				animFrame = 1;
			}
			result += GameCanvas.getString(413 + (animFrame - 1));
			break;
		case 'v':
			result = ((MIDlet) midlet).getAppProperty("MIDlet-Version");
			break;
		case 'w':
			result = game.getText();
			break;
		case 'x':
			if (game == null) {
				return "0";
			}
			result += buildFileName( game.currentCheat );
			break;
		}
		return result;
	}
	public final String getLabel2(int id) throws Exception
	{
		// With no game the level instance is -1, which handleEscape treats like any other nonzero
		// mode.
		int currentLevelInstance;
		if( game != null )
			currentLevelInstance = game.currentLevelInstance;
		else
			currentLevelInstance = -1;
		
		return expandString(id, currentLevelInstance);
	}
	/**
	 * Returns "null" when the string id is missing. Each "%" and its code character are replaced
	 * in place, and the search resumes at the replacement point, so a "%" produced by an expansion
	 * is expanded too. With mode 0, "A%YB%HC%E" becomes "AB"; with any other mode it becomes "AC".
	 */
	private String expandString(int id, int mode) throws Exception
	{
		int count = 0;
		String text;
		if ((text = GameCanvas.getString(id)) == null) {
			return "null";
		}
		for (int pos = text.indexOf("%"); pos != -1; pos = text.indexOf("%", pos)) {
			int code;
			if (((code = charCodeAt(text, pos + 1)) == 'Y'
			|| code == 'H')
				|| code == 'E') {
				text = handleEscape(text, pos, mode);
			}
			else {
				text = text.substring(0, pos) + expandCode(code) + text.substring(pos + 2);
			}
		}
		return text;
	}
	// handles the conditional markers %Y, %H and %E
	private static String handleEscape(String text, int pos, int mode) throws Exception {
		if (text == null) {
			return "null";
		}
		switch (charCodeAt(text, pos + 1)) {
		case 'H':
		{
			if (mode == 0) {
				int end = text.indexOf("%E", 1 + pos);
				text = text.substring(0, pos) + text.substring(end);
			}
			else {
				text = text.substring(0, pos) + text.substring(pos + 2);
			}
		}
		break;
		case 'E':
		{
			// A trailing %E is cut off together with nothing after it.
			if (text.length() > pos + 2) {
				text = text.substring(0, pos) + text.substring(pos + 2);
			}
			else {
				text = text.substring(0, pos);
			}
		}
		break;
		case 'Y':
		{
			if (mode == 0) {
				text = text.substring(0, pos) + text.substring(pos + 2);
			}
			else {
				int end;
				if ((end = text.indexOf("%H", pos + 1)) == -1) {
					end = text.indexOf("%E", pos + 1);
				}
				text = text.substring(0, pos) + text.substring(end);
			}
		}
		break;
		}
		return text;
	}
	/**
	 * enabled selects mode 0, keeping the %Y branches. Only the three conditional markers are
	 * resolved; other codes stay in the text.
	 */
	private String resolveEscapes(String text, boolean enabled) throws Exception {
		int mode = 1;
		if (enabled) {
			mode = 0;
		}
		int pos = text.indexOf("%");
		while (pos != -1) {
			int code;
			if (((code = charCodeAt(text, pos + 1)) == 89) || (code == 72)) {
				text = handleEscape(text, pos, mode);
			}
			else {
				if (code == 69) {
					text = handleEscape(text, pos, mode);
				}
			}
			pos = findNextEscape(text);
		}
		return text;
	}
	/**
	 * Returns the position of the first "%" followed by Y, H or E, or -1; other codes are skipped,
	 * and a trailing "%" gets code 0 and is skipped too.
	 */
	private static int findNextEscape(String text) {
		int pos = text.indexOf("%");
		int code = 0;
		if (text.length() > 1 + pos) {
			code = charCodeAt(text, pos + 1);
		}
		while (pos != -1) {
			if (((code != 89) && (code != 72))) {
				if ((code != 69)) {
					pos = text.indexOf("%", pos + 1);
					code = 0;
					if (pos != -1 && text.length() > 1 + pos) {
						code = charCodeAt(text, pos + 1);
					}
					continue;
				}
			}
			break;
		}
		return pos;
	}
	
}
