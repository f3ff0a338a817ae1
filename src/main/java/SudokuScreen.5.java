import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SudokuScreen
{
	public static int width;
	public static int height;
	public static int x0;
	public static int x2;
	public static byte keyState;
	public static int counter = 0;
	
	public static char[] digitBuffer;
	public static char[] textChars;
	public static int[] textOffsets;
	public static int lineWidth;
	public static int lineHeight;
	
	public static Font font;
	public static Object[] fontData;
	private static int[] cachedIndices = null;
	private static Object[] cacheBuffer = null;
	
	public static int charIndex;
	public static int layoutId;
	public static int cursorCode;
	public static int boxX;
	public static int boxY;
	public static int boxWidth;
	public static int boxHeight;
	public static int boxStyle;
	public static int boxColor;
	public static char[] labelChars;
	public static int[] labelOffsets;
	public static int pendingMenu = -1;
	public static Layer cursorLayer;
	
	// Mang luu chi so cua cac phan tu trong menu
	public static short[] menuItems;
	public static char[] menuChars;
	public static int[] menuOffsets;
	public static int menuCount;
	
	// Moi slot co 3 id: sprite, page data, bitmap data
	public static short[] commandList;
	public static Sprite[] spriteSheets;
	public static Object[] cachedImages;
	public static Object[] bitmapCache;
	
	public static int y0;
	public static int flags;
	public static int keyDelay;
	public static int pendingKey;
	public static int boardX;
	public static int boardY;
	public static int clipWidth;
	public static boolean noteMode;
	public static int selectedNumber;
	public static int highlightTimer;
	public static int stepDelay;
	public static int step;
	public static int blinkTimer;
	public static int cursorTimer;
	
	public static Layer boardLayer;
	public static Layer bottomOverlay;
	public static int[] cursorCol;
	public static int[] cursorRow;
	public static byte[] solution;
	public static byte[] cellValues;
	public static char[] charSlots;
	public static int[] digitOrder;
	public static int lastMove;
	public static int difficulty;
	public static Sprite themeSprite;
	public static byte[] saveData;

	public static void clearSlotArrays() {
		releaseResources();
		spriteSheets = null;
		cachedImages = null;
		bitmapCache = null;
		commandList = null;
	}

	public static boolean loadFirstSlot() {
		// Only slot 0 is loaded, with no palette. This method always returns true.
		for (int i = 0; i < 1; i++) {
			loadSlot(i, -1);
		}
		return true;
	}

	/*
	 * commandList[slotIndex * 3 + 0] = spriteId commandList[slotIndex * 3 + 1]
	 * = cachedImagesId commandList[slotIndex * 3 + 2] = bitmapCacheId
	 */
	public static void loadSlot(int slotIndex, int optionsId) {
		// slot already loaded
		if (spriteSheets[slotIndex] != null) return;

		// An id of -1 leaves that part of the slot null. The same holds for the two ids below.
		short spriteId = commandList[slotIndex * 3 + 0];
		if (spriteId != -1) {
			if (optionsId != -1) {
				Sprite sprite = loadFont(spriteId, 0);
				// The slot keeps only the recoloured copy, and the base sprite is freed right
				// after.
				spriteSheets[slotIndex] = BitStream.applyPalette(sprite, loadPalette(optionsId), -1);
				BitStream.freeSprite(sprite); // free the original base sprite
				sprite = null;
			} else spriteSheets[slotIndex] = loadFont(spriteId, 0);
		} else spriteSheets[slotIndex] = null;

		short cachedImagesId = commandList[slotIndex * 3 + 1];
		cachedImages[slotIndex] = (cachedImagesId == -1 ? null : readPageData(cachedImagesId));

		short bitmapCacheId = commandList[slotIndex * 3 + 2];
		bitmapCache[slotIndex] = (bitmapCacheId == -1 ? null : readBytes(bitmapCacheId));
	}

	public static boolean unloadSlots() {
		// Slot 0 is skipped, so what loadFirstSlot loaded stays. The slot arrays need at least 21
		// entries.
		for (int i = 1; i < 21; i++) {
			unloadSlot(i);
		}
		return true;
	}

	public static void unloadSlot(int slotIndex) {
		if (spriteSheets[slotIndex] != null) {
			BitStream.freeSprite(spriteSheets[slotIndex]);
			spriteSheets[slotIndex] = null;
		}
		cachedImages[slotIndex] = null;
		bitmapCache[slotIndex] = null;
	}

	public static void loadSlotInto(Layer e, int slotIndex) {
		e.sprite = spriteSheets[slotIndex];
		e.frameData = (byte[]) (byte[]) cachedImages[slotIndex];
		e.animData = (byte[]) (byte[]) bitmapCache[slotIndex];
		e.setFrame(0);
	}

	public static void drawNumber(Graphics g, Sprite sprite, int n, int x, int y, int w, int h, int anim) {
		int j = 0;
		if (n == 0) {
			// Zero needs its own glyph because the loop below writes nothing for it. A negative n
			// leaves j at 0 and draws nothing.
			digitBuffer[j++] = '0';
		} else {
			while (n > 0) {
				digitBuffer[j++] = (char) ('0' + n % 10);
				n /= 10;
			}
		}

		// Each digit is 10 pixels wide, so the number is centred in w by h. For n = 42, j = 2 and
		// w = 30, ox = x + 5.
		int ox = x + ((w - 10 * j) >> 0x00000001);
		int oy = y + ((h - 10) >> 0x00000001);
			
		// digits are stored least significant first, draw them in reverse
		while (--j >= 0) {
			// The source x is (character code - 49) * 10, so '1' starts at x 0; anim picks the
			// 10-pixel row.
			g.drawRegion(sprite.images[0], (digitBuffer[j] - 49) * 10, anim * 10, 10, 10, 0, ox, oy, Graphics.TOP | Graphics.LEFT);
			ox += 10;
		}
	}

	// Ham cap phat bo nho cho cac mang o tren
	public static void allocateCells() {
		// These are two 81-cell grids, one per player, indexed as saveData[3] * 81 + cell. The low
		// 4 bits hold the digit.
		cellValues = new byte[162];
		solution = new byte[81];
	}

	public static void freeCells() {
		cellValues = null;
		solution = null;
		themeSprite = null;
	}

	public static void initBoard() {
		flags = 0x5;
		// 0x10000 marks tutorial mode. The GameCanvas request bit is consumed so the tutorial
		// starts only once.
		if ((saveData[0] & 0x40) != 0) flags |= 0x100000;

		if ((GameCanvas.flags & 0x2000) != 0) {
			GameCanvas.flags &= ~0x2000;
			flags |= 0x10000;
		} 
		else if ((GameCanvas.flags & 0x200) != 0 && (saveData[0] & 1) != 0) {
			GameCanvas.flags &= ~0x200;
			flags |= 0x800;
		}

		// Difficulty 5 falls back to 4 unless bit 4 of saveData[0] is set.
		if (saveData[1] == 5 && (saveData[0] & 4) == 0) {
			saveData[1] = 4;
		}

		cursorCol = new int[2];
		cursorRow = new int[2];

		boardLayer = new Layer();
		bottomOverlay = new Layer();

		menuItems = new short[8];
		
		resetIndices();

		difficulty = saveData[1];
		y0 = 0;
	}

	public static void releaseBoard() {
		cursorCol = null;
		cursorRow = null;
		if (boardLayer != null) {
			boardLayer.release();
			boardLayer = null;
		}
		if (bottomOverlay != null) {
			bottomOverlay.release();
			bottomOverlay = null;
		}
		charSlots = null;
		digitOrder = null;
		themeSprite = null;
		unloadSlots();
		menuItems = null;
		// All slot and board references are dropped before this collection. Slot 0 is kept.
		System.gc();
	}

	public static void setupBoard() {
		int i;
		loadTextResource(70);
		charSlots = textChars;
		digitOrder = textOffsets;

		if ((flags & 0x10000) != 0 || difficulty != 2) {
			// saveData[10] is clamped so that only theme slots 10 to 13 are used.
			i = clamp(saveData[10], 0, 3);
			loadSlot(10 + i, -1);
			themeSprite = spriteSheets[10 + i];
		} else {
			loadSlot(14, -1);
			loadSlot(15, -1);
			loadSlot(19, -1);
			loadSlot(20, -1);
			themeSprite = null;
		}

		// Board background
		if (difficulty == 2) loadSlot(1, 109);
		else if (difficulty == 3) loadSlot(1, 111);
		else if (difficulty == 4) loadSlot(1, 110);
		else loadSlot(1, -1);

		loadSlot(6, -1);
		loadSlot(18, -1);
		loadSlot(8, -1);
		loadSlot(9, -1);

		loadSlotInto(boardLayer, 0);
		boardLayer.setMode(32);
		loadSlotInto(bottomOverlay, 0);
		bottomOverlay.setFrame(-1);

		// Tinh toan lai vi tri cua board
		boardX = (width - 116) >> 1;
		if (height < 12 + GameCanvas.phase + 116) {
			boardY = 0;
		} else {
			flags |= 0x4000;
			// With room for the 12-pixel top area plus phase, the board is centred below it. For
			// height 208 and phase 20, boardY = 30 + 12 = 42.
			boardY = ((height - GameCanvas.phase - 12 - 116) >> 1) + 12;
		}
	}

	// Thiet lap cac thong so cho trang thai reset
	public static void resetRound() {
		if ((flags & 0x1) != 0) keyState = 0;
		clipWidth = -1;
		highlightTimer = 0;
		selectedNumber = 0;
		cursorTimer = 0;
		blinkTimer = 0;
		// This clears bits 0x1, 0x2, 0x8000 and the queued-key bit 0x20000. Difficulties 1 and 5
		// set 0x8000 again below.
		flags &= ~0x00028003;
		step = 0;
		pendingKey = 0;
		if ((flags & 0x10000) != 0) {
			cursorCol[0] = cursorCol[1] = cursorRow[0] = cursorRow[1] = 0;
			y0 = 18;
			stepDelay = 8;
			GameCanvas.tickCount = 0;
		} else {
			cursorCol[0] = cursorCol[1] = cursorRow[0] = cursorRow[1] = 4;
			y0 = 3;
			switch (difficulty) {
			case 1:
				flags |= 0x8000;
				break;
			case 2:
				if ((flags & 0x800) == 0) showMessage(27);
				y0 = 12;
				break;
			case 3:
				if ((flags & 0x800) == 0 && saveData[22] == 0) showMessage(68);
				y0 = 14;
				break;
			case 4:
				if ((flags & 0x800) == 0) showMessage(28);
				break;
			case 5:
				flags |= 0x8000;
				break;
			default:
				break;
			}
		}
		// Flag 0x800 only suppresses the intro messages for this one reset.
		flags &= ~0x800;
		showStatus(0);
	}

	public static void showStatus(int status) {
		if ((flags & 0x10000) != 0) selectItem(2, 2);
		else selectItem((saveData[2] <= 1 ? 94 : 95) - 0x56, status);
	}

	// Di chuyen vi tri cua board len xuong va sang trai phai
	public static boolean moveCursor() {
		int rowStep = 0;
		int colStep = 0;
		if ((keyState & 0x20) != 0) colStep = 1;
		// If both left and right are held, left wins. Down likewise overrides up below.
		if ((keyState & 0x10) != 0) colStep = -1;
		if ((keyState & 4) != 0) rowStep = -1;
		if ((keyState & 8) != 0) rowStep = 1;
		if (colStep == 0 && rowStep == 0) {
			return false;
		}
		int newCol = cursorCol[saveData[3]] + colStep;
		int newRow = cursorRow[saveData[3]] + rowStep;
		// wrap around the 9x9 board
		if (newCol >= 9 || newCol < 0) {
			// Out-of-range values wrap around: 9 becomes 9 - 9 = 0, and -1 becomes 9 - 1 = 8.
			newCol = 9 - BitStream.abs(newCol);
		}
		if (newRow >= 9 || newRow < 0) {
			newRow = 9 - BitStream.abs(newRow);
		}
		cursorCol[saveData[3]] = newCol;
		cursorRow[saveData[3]] = newRow;
		blinkTimer = 14;
		cursorTimer = 42;
		flags |= 0x40000;
		clipWidth = -1;
		noteMode = false;
		return true;
	}

	public static void queueAction(int key) {
		// The 7-frame delay comes before the first auto-repeat of a held key. The 0x20000 flag is
		// consumed once by handleInput.
		keyDelay = 7;
		flags |= 0x00020000;
		pendingKey = key;
	}

	/*
	 * Xu ly phim da duoc dua vao hang doi dua tren trang thai hien tai (y0)
	 */
	public static void handleInput() {
		int index = cursorRow[saveData[3]] * 9 + cursorCol[saveData[3]];
		// With no new key queued, a held direction repeats once keyDelay has run out. keyDelay
		// then stays at 0, so the move repeats every frame.
		if ((flags & 0x00020000) == 0) {
			// phim dang giu: lap lai di chuyen sau mot khoang tre
			keyDelay--;
			if (keyDelay <= 0) {
				keyDelay = 0;
				if (y0 == 3 && (keyState & 0x3c) != 0) {
					moveCursor();
				}
			}
			return;
		}
		flags &= ~0x00020000;
		if ((flags & 0x00000020) != 0) {
			handleKey(pendingKey);
		} else if (y0 == 18) {
			// Tutorial
			if (pendingKey == -6) {
				step = 20;
			} else if (step == 7) {
				if (pendingKey == 8 || pendingKey == 53) {
					markPeers(cursorRow[0] * 9 + cursorCol[0], false);
					step++;
					flags &= ~0x80000;
					stepDelay = 8;
				}
			} else if (step == 9) {
				if (clipWidth != -1 && pendingKey >= 49 && pendingKey <= 57) {
					int cell = cursorRow[0] * 9 + cursorCol[0];
					markPeers(-1, false);
					cellValues[cell] &= ~0xf;
					cellValues[cell] |= (byte) (pendingKey - 48);
					selectedNumber = 0;
					blinkTimer = 14;
					cursorTimer = 42;
					flags |= 0x40000;
					step++;
					flags &= ~0x80000;
					stepDelay = 8;
				} else if (pendingKey == 8 || pendingKey == 53) {
					markPeers(clipWidth == -1 ? cursorRow[0] * 9 + cursorCol[0] : -1, false);
				}
			} else if (step >= 11 && (pendingKey == 8 || pendingKey == 53 || pendingKey == -7)) {
				if (step == 11) {
					markPeers(cursorRow[0] * 9 + cursorCol[0], false);
					step++;
					flags &= ~0x80000;
				} else {
					int cell = cursorRow[0] * 9 + cursorCol[0];
					cellValues[cell] &= ~0xf;
					cellValues[cell] |= 0;
					markPeers(-1, false);
					step = 7;
				}
				stepDelay = 8;
			}
		} else if (y0 == 15) {
			if (pendingKey == -6 || pendingKey == -7) y0 = 8;
		} else if (y0 == 16) {
			if (pendingKey == -7) y0 = 13;
		} else if (y0 == 12 || y0 == 14) {
			if (pendingKey == -7) y0 = 3;
		} else if (y0 == 9) {
			if (step == 2 && pendingKey == -7) y0 = 10;
		} else if (y0 == 4) {
			// Menu trong man choi
			if (pendingKey == -6) {
				flags |= 0x4;
				y0 = 3;
			} else if (pendingKey >= 49 && pendingKey <= 49 + menuCount) {
				switch (menuItems[pendingKey - 49]) {
				case 4:
					showMessage(35);
					break;
				case 18:
					selectItem(6, 0);
					showStatusMessage();
					break;
				case 19:
					selectItem(6, 2);
					showMessage(62);
					break;
				case 20:
					checkPuzzleReady();
					break;
				case 21:
					if (!BitStream.checkAvailable()) showStatus(4);
					System.gc();
					break;
				case 22:
					if ((difficulty != 4 && difficulty != 5) || countFilledCells() != 0) {
						showMessage(79);
						break;
					}
					y0 = 5;
					break;
				case 23:
					showMessage(59);
					break;
				default:
					break;
				}
			}
		} else if (y0 == 7) {
			if (pendingKey == -7) {
				if (difficulty == 3) y0 = 1;
				else y0 = 8;
			}
		} else if (y0 == 3) {
			// Man choi dang hoat dong
			if (pendingKey == -6) {
				if ((flags & 0x500) == 0) {
					clipWidth = -1;
					noteMode = false;
					flags &= ~0x00240000;
					flags |= 0x4;
					y0 = 4;
				}
			} else if ((flags & 0x400) == 0) {
				if (clipWidth == -1) {
					// Chua co o nao duoc chon
					if (pendingKey != -7 && pendingKey != 8 && pendingKey != 53) {
						if (pendingKey == 48 && (flags & 0x8000) != 0) {
							flags &= ~0x00200000;
							// Notes are allowed only on an empty cell whose solution entry lacks
							// bit 0x10.
							if ((cellValues[index] & 0xF) == 0 && (solution[index] & 0x10) == 0) {
								clipWidth = index;
								noteMode = true;
								blinkTimer = 14;
								cursorTimer = 42;
								flags |= 0x40000;
							}
						} else {
							flags &= ~0x00200000;
							moveCursor();
						}
					} else if (difficulty != 4 && (solution[index] & 0x10) != 0
							|| difficulty == 2 && (cellValues[saveData[3] * 81 + index] & 0xf) != 0
							|| difficulty == 3 && (cellValues[index] & 0xf) != 0) {
						// Select on a cell that may not be edited toggles 0x200000 instead of
						// opening it.
						flags ^= 0x200000;
					} else if ((solution[index] & 0x10) == 0 || difficulty == 4
							|| (difficulty == 1 || difficulty == 3) && (cellValues[index] & 0xf) == 0) {
						clipWidth = index;
						noteMode = false;
						blinkTimer = 14;
						cursorTimer = 42;
						flags |= 0x40000;
					}
				} else if (noteMode) {
					// Che do ghi chu: bat/tat candidate
					if ((flags & 0x8000) != 0 && pendingKey >= '1' && pendingKey <= '9') {
						int bits = getCandidates(clipWidth, saveData[3]);
						// The digit d maps to bit d - 1. Key '3' tests 0x4, adding the note when
						// the bit is clear and removing it when set.
						updateCandidates(clipWidth, pendingKey - 48, saveData[3], (bits & (1 << (pendingKey - 49))) == 0);
					} else {
						moveCursor();
						blinkTimer = 14;
						cursorTimer = 42;
						flags |= 0x40000;
						clipWidth = -1;
						noteMode = false;
					}
				} else if ((cellValues[index] & 0xf) != 0) {
					// O da co so
					if ((pendingKey != -7 && pendingKey != 8 && pendingKey != 53) || difficulty == 2) {
						moveCursor();
					} else if ((solution[index] & 0x10) != 0 && difficulty == 4) {
						saveData[0] &= ~4;
						solution[index] = cellValues[index] = 0;
					} else {
						cellValues[saveData[3] * 81 + index] = 0;
						updateCandidates(clipWidth, 0, saveData[3], true);
					}
					blinkTimer = 14;
					cursorTimer = 42;
					clipWidth = -1;
				} else if (pendingKey >= '1' && pendingKey <= '9') {
					cellValues[saveData[3] * 81 + index] &= ~0x0f;
					cellValues[saveData[3] * 81 + index] |= (byte) (pendingKey - 48);
					if (difficulty == 2) updateCandidates(clipWidth, saveData[3], 0, true);
					else updateCandidates(clipWidth, 0, saveData[3], true);
					selectedNumber = 0;
					highlightTimer = 10;
					flags |= 0xc0;
					if (difficulty == 4) {
						saveData[0] &= ~4;
						// In difficulty 4, the entered digit is also written into solution with
						// bit 0x10, which locks the cell.
						solution[index] = (byte) (pendingKey - 48 | 0x10);
						flags &= ~0x40;
						flags |= 0x400;
					} else if (difficulty == 3 || difficulty == 2) {
						flags |= 0x400;
					}
					blinkTimer = 14;
					cursorTimer = 42;
					flags |= 0x40000;
					clipWidth = -1;
				} else {
					moveCursor();
					blinkTimer = 14;
					cursorTimer = 42;
					clipWidth = -1;
				}
			}
		}
	}

	public static boolean updateScreen() 
	{
		// The pending menu is retried every frame until selectItem accepts it.
		if ((GameCanvas.flags & 0x40000) != 0 && selectItem(pendingMenu, 6))
			GameCanvas.flags &= ~0x40000;
		
		blinkTimer--;
		if (blinkTimer < 0) blinkTimer = 0;
		
		cursorTimer--;
		if (cursorTimer < 0) cursorTimer = 0;
		
		handleInput();
		
		// Kiem tra xem ban co can ve lai hay khong?
		if ((flags & 0x40000) != 0) 
		{
			flags &= ~0x40000;
			
			updateSelector(boardX, boardY);
			if (Layer.isFinished(boardLayer) && boardLayer.getMode() == 32) 
			{
				boardLayer.setMode(32);
				flags &= ~0x10;
			}
		}
		
		// While a dialog is open, this path replaces the state switch. It returns true only after
		// update() finishes and the game is saved.
		if ((flags & 0x20) != 0) 
		{
			if (update())
			{
				saveGame();
				return true;
			}
			
			setText(charSlots, digitOrder);
			
			if (charIndex == 31) charIndex = 32;
			else if (charIndex == 33)
			{
				// cursorCode packs bits 8-15 and bits 0-7 as the two arguments, and bits 16-23
				// equal to zero give true. 0x010203 yields 2, 3 and false.
				handleCommand(layoutId, 
								(cursorCode >> 8) & 0xFF,
								cursorCode & 0xFF, 
								((cursorCode >> 16) & 0xFF) == 0);
			}
			flags |= 0x8;
			return false;
		}
		
		switch (y0) {
		case 0:
			setupBoard();
			// Bit 8 of saveData[0] is set when the tutorial is completed in step 10, and it skips
			// message 64.
			if ((flags & 0x10000) == 0 && (flags & 0x800) == 0 && difficulty == 1 && (saveData[0] & 8) == 0
					&& readShort(4) == 0) {
				showMessage(64);
				y0 = 17;
			}
			else y0 = 1;
			return true;
		case 1:
			if (loadPuzzle()) y0 = 2;
			else resetRound();
			return true;
		case 2:
			validateAndSolve();
			resetRound();
			return true;
		case 3:
			if ((flags & 0x02) != 0) break;
			highlightTimer--;
			if (highlightTimer < 0) {
				highlightTimer = 0;
				flags &= ~0x40;
			}
			if ((flags & 0x40) == 0 && (flags & 0x80) != 0) {
				flags &= ~0x80;
				checkMove();
			}
			if (difficulty != 4) {
				// Thoi gian choi cua nguoi choi hien tai
				int n = readInt(11 + 4 * saveData[3]);
				// Che do thach thuc: dem nguoc
				if (difficulty == 3) {
					// When the countdown reaches 0, the round ends: saveData[1] is reset and the
					// state moves to 16.
					if (--n <= 0) {
						n = 0;
						saveData[1] = 0;
						saveProgress();
						selectItem(3, 0);
						showMessage(69);
						y0 = 16;
					}
				} else n++;
				
				writeInt(11 + 4 * saveData[3], n);
			}
			
			if (difficulty == 2 && (flags & 0x200) != 0) {
				flags &= ~0x200;
				nextSetting();
			}
			flags |= 0x08;
			break;
		case 4:
			flags |= 0x8;
			break;
		case 5:
			lastMove = getDelay(5);
			saveProgress();
			releaseBoard();
			GameCanvas.nextMode = lastMove;
			GameCanvas.flags |= 0x6;
			break;
		case 6:
			saveProgress();
			releaseBoard();
			GameCanvas.flags |= 0x16;
			break;
		case 7:
		case 12:
		case 14:
		case 15:
		case 16:
		case 17:
			flags |= 0x08;
			break;
		case 8:
			releaseBoard();
			GameCanvas.nextMode = lastMove;
			GameCanvas.flags |= 0x6;
			break;
		case 9:
			stepDelay--;
			if (stepDelay < 0) {
				stepDelay = 0;
			}
			if (step == 0) {
				if (stepDelay == 0) {
					step++;
				}
				break;
			}
			if (step == 1) {
				step++;
				copyToPlayer();
				stepDelay = 14;
				break;
			}
			if (stepDelay == 0 && difficulty == 1 && (flags & 0x10) != 0 && (flags & 0x2000) == 0) {
				flags |= 0x2000;
				showMessage(65);
			}
			break;
		case 10:
			releaseBoard();
			GameCanvas.nextMode = lastMove;
			GameCanvas.flags |= 0x6;
			break;
		case 11:
			stepDelay--;
			if (stepDelay < 0) {
				stepDelay = 0;
			}
			if (step == 0) {
				if (stepDelay == 0) {
					step++;
				}
			} else if (step == 1) {
				step++;
				stepDelay = 14;
				fillSolution();
				checkMove();
			} else if (step == 2 && stepDelay == 0) {
				step = 0;
				y0 = 3;
			}
			flags |= 0x08;
			break;
		case 13:
			flags &= ~0x10000;
			releaseBoard();
			GameCanvas.nextMode = 0x4;
			GameCanvas.flags |= 0x6;
			break;
		case 18:
			// Tutorial tu dong
			if ((flags & 0x02) != 0) break;
			highlightTimer--;
			if (highlightTimer < 0) {
				highlightTimer = 0;
				flags &= ~0x40;
			}
			GameCanvas.tickCount++;
			// Each step waits until tickCount exceeds stepDelay. A stepDelay of 2 therefore moves
			// the cursor once every 3 ticks.
			if (GameCanvas.tickCount > stepDelay) {
				GameCanvas.tickCount = 0;
				// When the tutorial ends, it either starts normal play, if 0x400000 is set, or
				// leaves through state 13.
				if (step >= 20) {
					if ((flags & 0x400000) == 0) y0 = 13;
					else {
						flags &= ~0x10000;
						y0 = 1;
					}
				}
				else switch (step) {
				case 0:
					showMessage(37);
					step++;
					break;
				case 1:
					stepDelay = 2;
					if (cursorCol[0] != 2) cursorCol[0]++;
					else if (cursorRow[0] != 5) cursorRow[0]++;
					else {
						step++;
						stepDelay = 8;
					}
					break;
				case 2:
					markPeers(cursorRow[0] * 9 + cursorCol[0], true);
					step++;
					stepDelay = 8;
					break;
				case 3:
					stepDelay = 2;
					if (cursorCol[0] != 6) cursorCol[0]++;
					else if (cursorRow[0] != 3) cursorRow[0]--;
					else {
						markPeers(cursorRow[0] * 9 + cursorCol[0], true);
						step++;
						stepDelay = 8;
					}
					break;
				case 4:
					showMessage(38);
					step++;
					stepDelay = 8;
					break;
				case 5:
					stepDelay = 2;
					if (cursorCol[0] != 4) cursorCol[0]--;
					else if (cursorRow[0] != 4) cursorRow[0]++;
					else {
						markPeers(-1, false);
						step++;
						stepDelay = 8;
					}
					break;
				case 6:
					showMessage(39);
					step++;
					stepDelay = 8;
					// Steps 7, 9 and 11 have no case here. They wait for keys in handleInput while
					// 0x80000 is set.
					flags |= 0x80000;
					break;
				case 8:
					showMessage(40);
					step++;
					flags |= 0x80000;
					break;
				case 10:
					// Entering 9 finishes the tutorial early and records it in saveData.
					if ((cellValues[cursorRow[0] * 9 + cursorCol[0]] & 0xf) == 9) {
						showMessage(42);
						step = 20;
						saveData[0] |= 8;
						stepDelay = 8;
						break;
					}
					showMessage(41);
					step++;
					stepDelay = 8;
					flags |= 0x80000;
					break;
				default:
					break;
				}
			}
			flags |= 0x08;
			break;
		default:
			break;
		}
		return false;
	}

}
