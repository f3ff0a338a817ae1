import javax.microedition.lcdui.Graphics;

// Sudoku board screen: screen painting, puzzle loading, solver hookup and cell bookkeeping.
public class SudokuScreen {

    public static Sprite    spriteSheets[];
    public static byte      saveData[];
    public static int       markCount;
    /**
     * Two 81-cell layers: index idx is layer 0 and 81 + idx is layer 1. Low 4 bits hold the digit
     * and bits 5..7 the fade-in step. drawGrid picks the layer with saveData[3] * 81.
     */
    public static byte      cellValues[];

    public static int       stateFlags;

    public static int       originX;
    public static int       originY;

    private static int[]    cachedIndices = null;

    public static int       difficulty;
    public static int       lineStart;

    public static int       tickCounter;
    public static int       depth;

    public static int       pendingKey;
    public static int       pendingAction;
    public static long      lastTime;

    public static Sprite    boardSprite;

    public static int       blinkCounter;
    public static int       cursorCode;

    /**
     * Per cell, the low 4 bits hold the digit and bit 16 marks a given clue; a zero byte is an
     * empty non-given cell.
     */
    public static byte[]    solution;
    public static int[]     candidates;
  
    public static int boundsLeft;
    public static int boundsRight;
    public static int width;
    public static int height;
    public static int flags;
    public static int clipWidth;
    public static int[] digitOrder;
    public static int[] cellRows;
    public static int[] advanceTable;
    public static char[]    digitBuffer;
    public static char[]    charSlots;

    public static int boardX;
    public static int boardY;
    public static int flashTimer;
    public static int bottomMargin;
    public static int[] altInfo;
    public static boolean autoNotes;
    public static Layer bottomOverlay;
    public static Layer boardLayer;
    public static Object[] cachedImages;

    /**
     * Paints the screen selected by boundsLeft. Screens 3, 4, 7 and 15 paint only while flag 8 is
     * set, and flag 8 is cleared at the end of every call.
     */
    public static void paint2(Graphics g) {
        if ( ( flags & 4 ) != 0 ) {
            // Flag 4 requests a single full black clear, so it is consumed here.
            flags &= ~4;
            g.setColor( 0 );
            g.fillRect( 0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight );
        }
        if ( ( flags & 32 ) != 0 ) {
            lineStart |= 1;
        }
        
        if ( boundsLeft == 17 ) {
            g.setColor( 0 );
            g.fillRect( 0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight );
            if ( ( flags & 32 ) == 0 ) {
                drawRangeMarkers( g, -1, 0, false );
            }
        } else if ( boundsLeft == 18 ) {
            g.setColor( 0 );
            g.fillRect( 0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight );
            drawBoard( g, boardX, boardY );
            drawCell( g, boardX, boardY );
            if ( ( flags & 32 ) == 0 ) {
                int mode = -1;
                // markCount 8 or 9 selects mode 3 and 11 or more selects mode 4; 10 and anything
                // below 8 keep -1.
                if ( markCount >= 8 && markCount <= 9 ) {
					mode = 3;
				} else if ( markCount >= 11 ) {
					mode = 4;
				}
                drawRangeMarkers( g, mode, 0, false );
            }
        } else if ( boundsLeft == 14 ) {
            g.setColor( 0 );
            g.fillRect( 0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight );
            drawSettingsPanel( g );
            if ( ( flags & 32 ) == 0 ) {
                drawRangeMarkers( g, 1, -1, false );
            }
        } else if ( boundsLeft == 16 ) {
            g.setColor( 0 );
            g.fillRect( 0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight );
            drawGrid( g, boardX, boardY, -1, false );
            if ( ( flags & 32 ) == 0 ) {
                drawRangeMarkers( g, 1, -1, false );
            }
        } else if ( boundsLeft == 12 ) {
            g.setColor( 0 );
            g.fillRect( 0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight );
            drawChoicePanel( g );
            if ( ( flags & 32 ) == 0 ) {
                drawRangeMarkers( g, 1, -1, false );
            }
        } else if ( boundsLeft == 9 ) {
            g.setColor( 0 );
            g.fillRect( 0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight );
            drawGrid( g, boardX, boardY, -1, false );
            if ( ( flags & 32 ) == 0 ) {
                drawRangeMarkers( g, 1, -1, false );
            }
        } else if ( boundsLeft == 11 ) {
            g.setColor( 0 );
            g.fillRect( 0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight );
            drawGrid( g, boardX, boardY, -1, false );
            if ( ( flags & 32 ) == 0 ) {
                drawRangeMarkers( g, -1, -1, false );
            }
        } else if ( ( boundsLeft == 3 ) && ( ( flags & 8 ) != 0 ) ) {
            g.setColor( 0 );
            g.fillRect( 0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight );
            drawGrid( g, boardX, boardY, clipWidth, false );
            drawCell( g, boardX, boardY );
        } else if ( ( boundsLeft == 4 ) && ( ( flags & 8 ) != 0 ) ) {
            drawActionMenu( g );
        } else if ( ( ( boundsLeft == 7 ) || ( boundsLeft == 15 ) ) && ( ( flags & 8 ) != 0 ) ) {
            g.setColor( 0 );
            g.fillRect( 0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight );
            drawGrid( g, boardX, boardY, -1, true );
            drawTitlePanel( g );
            if ( ( flags & 32 ) == 0 ) {
                drawRangeMarkers( g, 1, -1, false );
            }
        }
        if ( ( flags & 32 ) != 0 ) {
            paintBox( g, GameScreen.frameCounter, 0, height - bottomMargin - GameScreen.phase );
            drawCursorIcon( g );
            // This test and the one before the next call are exact complements, so exactly one
            // drawRangeMarkers call runs. A zero cursorCode has a zero second byte and always
            // takes the second branch.
            if ( ( ( lineStart & 32 ) != 0 ) && ( cursorCode != 0 ) && ( cursorCode != 16777216 ) && ( ( ( cursorCode >> 8 ) & 0xFF ) != 0 ) ) {
                drawRangeMarkers( g, 1, 2, false );
            }
            setText( charSlots, digitOrder );
            if ( ( ( lineStart & 32 ) == 0 ) || ( ( ( cursorCode >> 8 ) & 0xFF ) == 0 ) || ( cursorCode == 16777216 ) ) {
                drawRangeMarkers( g, 1, -1, false );
            }
        }
        if ( boardLayer != null ) {
            boardLayer.paint();
        }
        if ( bottomOverlay != null ) {
            bottomOverlay.paint();
        }
        // -9 is ~8, so this clears flag 8 once the frame is painted.
        flags |= 16;
        flags &= -9;
    }

    public static boolean isLimitReached() {
        return readShort( 4 ) >= 10;
    }

    /**
     * Out-of-range inputs are clamped rather than rejected, so the result is always 0..79. For
     * example, (2, 5) gives 45 and (7, 25) gives 79.
     */
    public static int packIndex( int y, int x ) {
        return clamp( y, 0, 3 ) * 20 + clamp( x, 0, 19 );
    }

    /**
     * saveData[7] alternates between 0 and 1, and saveData[8] steps only on every second call.
     */
    public static void advanceTimer() {
        for ( int i = 0; i < 20; i++ ) {
            clearBit( packIndex( saveData[2], i ), 0, 2, 23 );
            clearBit( packIndex( saveData[2], i ), 1, 2, 23 );
        }
        if ( saveData[7] < 1 ) {
            saveData[7]++;
        } else {
            saveData[7] = 0;
            byte packed = saveData[8];
            // saveData[8] packs a 0..8 counter in bits 0..3 and a 0..3 counter in bits 4..5.
            // loadPuzzle reads these as digit rotation and flip bits 16/32.
            int  tens   = ( packed >>  0 ) & 0xF;
            int  ones   = ( packed >>  4 ) & 0x3;
            // The 2-bit field counts 0..3, and its wrap carries into the low field, which wraps
            // after 8. For example, 0x35 (3, 5) becomes 0x06 (0, 6), and 0x38 becomes 0x00.
            if ( ones <= 2 ) {
                ones++;
            } else {
                ones = 0;
                if ( tens <= 7 ) {
                    tens++;
                } else {
                    tens = 0;
                }
            }
            saveData[8] = (byte)( ( ( ones & 0x3 ) << 4 ) | ( ( tens & 0xF ) << 0 ) );
        }
        saveData[1] = 0;
        saveState();
    }

    /**
     * Returns false only for difficulty 4 when flag 65536 is clear. That case and difficulty 5 set
     * up a blank or restored board instead of reading a resource.
     */
    public static boolean loadPuzzle() {
        ByteStream puzzleIo;
        int puzzleSlot;
        if ( ( difficulty == 4 ) || ( difficulty == 5 ) ) {
            if ( ( flags & 65536 ) == 0 ) {
                for ( int idx = 0; idx < 81; idx++ ) {
                    if ( ( flags & 2048 ) == 0 ) {
                        cellValues[idx] = (byte)( solution[idx] = 0 );
                    } else {
                        // On resume, a nonzero byte in the 124.. area is a given and is restored
                        // with bit 16. Otherwise the player digit comes from the 43.. area.
                        int stored = saveData[124 + idx];
                        if ( stored != 0 ) {
                            solution[idx] = (byte)( stored | 0x10 );
                        } else {
                            stored = saveData[43 + idx] & 0xF;
                        }
                        cellValues[idx] = (byte)( stored & 0xF );
                    }
                }
                saveData[0] |= 1;
                if ( difficulty == 5 ) {
                    return true;
                }
                return false;
            }
            puzzleIo = BitStream.openResource( 116 );
            puzzleSlot = 0;
        } else {
            if ( ( flags & 65536 ) != 0 ) {
                puzzleIo = BitStream.openResource( 116 );
                puzzleSlot = 0;
            } else {
                puzzleIo = BitStream.openResource( 112 + saveData[2] );
                puzzleSlot = saveData[19];
            }
        }
        // 32-bit little-endian byte count. For example, 51 00 00 00 is 81 bytes, which is one
        // puzzle of 81 cells.
        int totalPuzzles = ( (int) ( BitStream.readByte( puzzleIo ) & 255 ) ) + ( (int) ( ( BitStream.readByte( puzzleIo ) & 255 ) << 8 ) ) + ( (int) ( ( BitStream.readByte( puzzleIo ) & 255 ) << 16 ) ) + ( (int) ( ( BitStream.readByte( puzzleIo ) & 255 ) << 24 ) );
        byte[] puzzleData = BitStream.readBytes( puzzleIo, totalPuzzles );
        BitStream.close( puzzleIo );
        int puzzleCount     = totalPuzzles / 81;
        byte row         = 0;
        if ( ( flags & 65536 ) == 0 ) {
            row = ( flags & 2048 ) == 0 ? saveData[7] : saveData[20];
            // Puzzles are grouped 20 per row: slot = base + 20 * row. A new game takes row from
            // saveData[7] and a resumed game from saveData[20]. The next check clamps the slot to
            // the last puzzle.
            puzzleSlot += 20 * row;
        }
        if ( puzzleSlot >= puzzleCount ) {
            puzzleSlot = puzzleCount - 1;
        }
        int rowOffset     = puzzleSlot * 81;
        byte colOffset    = 0;
        for ( int idx = 0; idx < 81; idx++ ) {
            int  val      = puzzleData[rowOffset + idx];
            if ( val != 0 ) {
                val |= 16;
            }
            solution[idx] = (byte)val;
        }
        // The variant is applied in order: digit relabel first, then mirrors. It stays a valid
        // Sudoku because relabelling digits and mirroring rows or columns keep every unit's digits
        // distinct.
        if ( ( flags & 65536 ) == 0 ) {
            colOffset = ( flags & 2048 ) == 0 ? saveData[8] : saveData[21];
            int rotateIndex = ( ( colOffset >>  0 ) & 0xF );
            for ( int idx = 0; idx < 81; idx++ ) {
                int v = (int)( solution[idx] & 15 );
                if ( v != 0 ) {
                    // Relabels digits cyclically. For example, with rotateIndex 2, digit 9 becomes
                    // 1 + (8 + 2) % 9 = 2.
                    int rv = (int)( 1 + ( ( v - 1 ) + rotateIndex ) % 9 );
                    solution[idx] = (byte)( 16 | rv );
                }
            }
            // Bit 16 mirrors left/right. Column 4 is the centre and stays put, so only columns
            // 0..3 are swapped.
            if ( ( colOffset & 16 ) != 0 ) {
                for ( int rr = 0; rr < 9; rr++ ) {
                    for ( int cc = 0; cc < 4; cc++ ) {
                        byte tmpA = solution[rr * 9 + cc];
                        byte tmpB = solution[rr * 9 + 9 - cc - 1];
                        solution[rr * 9 + cc] = tmpB;
                        solution[rr * 9 + 9 - cc - 1] = tmpA;
                    }
                }
            }
            // Bit 32 mirrors top/bottom, with row 4 fixed.
            if ( ( colOffset & 32 ) != 0 ) {
                for ( int cc = 0; cc < 9; cc++ ) {
                    for ( int rr = 0; rr < 4; rr++ ) {
                        byte tmpA = solution[rr * 9 + cc];
                        byte tmpB = solution[( 9 - rr - 1 ) * 9 + cc];
                        solution[rr * 9 + cc] = tmpB;
                        solution[( 9 - rr - 1 ) * 9 + cc] = tmpA;
                    }
                }
            }
        }
        // Flag 2048 restores the player's grid from the save. The 124.. area is loaded into layer
        // 1 only for difficulty 2.
        if ( ( flags & 2048 ) != 0 ) {
            for ( int idx = 0; idx < 81; idx++ ) {
                cellValues[idx] = (byte)saveData[43 + idx];
                if ( difficulty == 2 ) {
                    cellValues[81 + idx] = (byte)( saveData[124 + idx] );
                }
            }
        } else {
            if ( difficulty == 3 ) {
                writeInt( 11, 25200 );
            }
            for ( int idx = 0; idx < 81; idx++ ) {
                int mv   = solution[idx] & 15;
                cellValues[idx] = (byte)( (int)mv );
                if ( ( flags & 65536 ) != 0 ) {
                    cellValues[81 + idx] = 0;
                } else if ( difficulty == 2 ) {
                    cellValues[81 + idx] = (byte)( (byte)mv );
                }
            }
            // Stored so a resumed game rebuilds the same puzzle variant. With flag 65536 set, both
            // values are 0.
            saveData[21] = colOffset;
            saveData[20] = row;
        }
        saveData[0] |= 1;
        return true;
    }

    /**
     * Counts givens for difficulties 4 and 5 only and returns 0 for the others. When none are
     * found, it also clears saveData[1].
     */
    public static int countFilledCells() {
        int countA = 0;
        if ( ( difficulty == 4 ) || ( difficulty == 5 ) ) {
            for ( int idx = 0; idx < 81; idx++ ) {
                if ( ( ( solution[idx] & 16 ) != 0 ) && ( ( solution[idx] & 15 ) != 0 ) ) {
                    countA++;
                }
            }
            if ( countA == 0 ) {
                saveData[1] = 0;
            }
        }
        return countA;
    }

    public static void saveProgress() {
        // Nothing is saved while flag 65536 is set.
        if ( ( flags & 65536 ) != 0 ) {
            return;
        }
        if ( ( difficulty == 4 ) || ( difficulty == 5 ) ) {
            if ( countFilledCells() == 0 ) {
                saveData[1] = 0;
            } else {
                // Each cell goes into exactly one area and the other is zeroed: givens go to 124..
                // and player digits to 43... This is the layout loadPuzzle expects on resume.
                for ( int idx = 0; idx < 81; idx++ ) {
                    int pv = solution[idx] & 255;
                    if ( ( pv & 16 ) == 0 ) {
                        saveData[43 + idx] = (byte)( ( ( cellValues[idx] >>  0 ) & 0xF ) );
                        saveData[124 + idx] = 0;
                    } else {
                        saveData[124 + idx] = (byte)( ( ( solution[idx] >>  0 ) & 0xF ) );
                        saveData[43 + idx] = 0;
                    }
                }
            }
        } else {
            for ( int idx = 0; idx < 81; idx++ ) {
                // Masking with 0xF drops the fade-in step bits, so only digits are persisted.
                int mv     = 255 & ( ( cellValues[idx] >>  0 ) & 0xF );
                saveData[43 + idx] = (byte)mv;
                int mw    = 255 & ( ( cellValues[81 + idx] >>  0 ) & 0xF );
                saveData[124 + idx] = (byte)mw;
            }
        }
        saveState();
    }

    public static void clearBoard() {
        for ( int idx = 0; idx < 81; idx++ ) {
            solution[idx] = 0;
            cellValues[idx] = 0;
            cellValues[81 + idx] = 0;
        }
    }

    /**
     * Every exit path releases the solver. lastTime becomes the solve duration in milliseconds
     * only on success; on failure it still holds the start time.
     */
    public static boolean validateAndSolve() {
        if ( !initSolver( solution, 0 ) ) {
            releaseSolver();
            return false;
        }
        lastTime = System.currentTimeMillis();
        if ( solve() < 0 ) {
            releaseSolver();
            return false;
        }
        lastTime = System.currentTimeMillis() - lastTime;
        exportSolution( solution, 0 );
        releaseSolver();
        return true;
    }

    /**
     * Requires at least 18 givens and a successful solve. Unlike validateAndSolve, it does not
     * export the solution into solution[].
     */
    public static boolean checkPuzzleReady() {
        int ca = 0;
        for ( int idx = 0; idx < 81; idx++ ) {
            if ( ( ( solution[idx] & 16 ) != 0 ) && ( ( solution[idx] & 15 ) != 0 ) ) {
                ca++;
            }
        }
        if ( ca < 18 ) {
            showMessage( 31 );
            return false;
        }
        // No message is shown when the solver cannot be initialised.
        if ( !initSolver( solution, 0 ) ) {
            releaseSolver();
            return false;
        }
        lastTime = System.currentTimeMillis();
        if ( solve() < 0 ) {
            releaseSolver();
            showMessage( 31 );
            return false;
        }
        lastTime = System.currentTimeMillis() - lastTime;
        // Bit 4 of saveData[0] records that the entered puzzle passed the check.
        saveData[0] |= 4;
        showMessage( 34 );
        return true;
    }

    public static void removeWrongEntries() {
        int rowOffset   = 0;
        int count   = 0;
        for ( int idx = 0; idx < 81; idx++ ) {
            // Only low nibbles are compared, so fade bits and the given bit do not count as
            // differences. Empty player cells are rewritten as 0.
            if ( ( ( cellValues[rowOffset + idx] >>  0 ) & 15 ) != ( ( solution[idx] >>  0 ) & 15 ) ) {
                cellValues[rowOffset + idx] = 0;
                count++;
            }
        }
    }

    public static void copyToPlayer() {
        int rowOffset   = 0;
        // Resets the active layer to 0, which drawGrid then displays.
        saveData[3]     = 0;
        for ( int idx = 0; idx < 81; idx++ ) {
            cellValues[rowOffset + idx] = (byte)( ( ( solution[idx] >>  0 ) & 15 ) );
        }
    }

    /**
     * Does nothing on a full, correct board. Otherwise wrong entries take priority over revealing
     * a new digit.
     */
    public static void fillHint() {
        int rowOffset    = 0;
        int  wrongCount    = 0;
        int  emptyCount = 0;
        for ( int idx = 0; idx < 81; idx++ ) {
            if ( ( ( ( cellValues[rowOffset + idx] >>  0 ) & 15 ) ) == 0 ) {
                emptyCount++;
            } else if ( ( ( ( cellValues[rowOffset + idx] >>  0 ) & 15 ) ) != ( ( solution[idx] >>  0 ) & 15 ) ) {
                wrongCount++;
            }
        }
        if ( wrongCount == 0 && emptyCount == 0 ) {
            return;
        }
        int target;
        // All wrong entries are cleared, and the cursor ends on the last one cleared.
        if ( wrongCount > 0 ) {
            for ( int idx = 0; idx < 81; idx++ ) {
                if ( ( ( ( cellValues[rowOffset + idx] >>  0 ) & 15 ) ) != 0 && ( ( ( cellValues[rowOffset + idx] >>  0 ) & 15 ) ) != ( ( solution[idx] >>  0 ) & 15 ) ) {
                    cellValues[rowOffset + idx] = 0;
                    cellRows[saveData[3]]  = idx / 9;
                    advanceTable[saveData[3]]  = idx - cellRows[saveData[3]] * 9;
                }
            }
        } else {
            // Reaching this branch means wrongCount is 0 with at least one empty cell. The loop
            // draws until it hits an empty non-given cell.
            do {
                target = randomInRange( 0, 80 );
            } while ( ( ( solution[target] & 16 ) != 0 ) || ( emptyCount > 0 && ( ( ( cellValues[rowOffset + target] >>  0 ) & 15 ) ) != 0 ) );
            cellRows[saveData[3]] = target / 9;
            advanceTable[saveData[3]] = target - cellRows[saveData[3]] * 9;
            cellValues[rowOffset + target] = (byte)( ( ( solution[target] >> 0 ) & 15 ) );
        }
        int t;
        if ( difficulty == 1 ) {
            t = readInt( 11 );
            t += 840;
            // A negative result is stored as 0.
            if ( t < 0 ) {
                t = 0;
            }
            writeInt( 11, t );
        }

        // The hint counter stops at 3.
        if ( saveData[6] < 3 ) {
            saveData[6]++;
        }
    }

    /**
     * Cells have a 13 px pitch: a 12 px cell plus a 1 px line. 9 * 13 - 1 = 116 px per side, and a
     * 3x3 box spans 39 px.
     */
    public static void drawGrid( Graphics g, int x, int y, int peerCell, boolean gridOnly ) {
        int  highlightX   = 0;
        int  highlightY   = 0;
        int  boxX         = 0;
        int  boxY         = 0;
        int  rowOffset    = saveData[3] * 81;
        int  animFrame    = 0;
        Sprite s          = boardSprite;
        int  activeIdx    = cellRows[saveData[3]] * 9 + advanceTable[saveData[3]];
        int  activeValue  = cellValues[rowOffset + activeIdx] & 15;
        // With flag 2097152 set, the highlight follows the cursor cell instead of peerCell.
        int  peerIdx      = ( flags & 2097152 ) != 0 ? activeIdx : peerCell;
        int  left         = x + originX;
        int  top          = y + originY;
        int  bgColor      = ( flags & 2097152 ) != 0 ? 15592932 : ( !gridOnly && peerIdx < 0 ) ? ( autoNotes ? 16776614 : 15592932 ) : 10855839;

        g.setColor( bgColor );
        g.fillRect( left, top, 116, 116 );
        if ( !gridOnly && peerIdx >= 0 ) {
            int rowCell = peerIdx / 9;
            highlightX = ( peerIdx - rowCell * 9 ) * 13;
            highlightY = rowCell * 13;
            g.setColor( ( flags & 2097152 ) != 0 ? 11579568 : autoNotes ? 16776614 : 15592932 );
            g.fillRect( left, top + highlightY, 116, 12 );
            g.fillRect( left + highlightX, top, 12, 116 );
            // Snaps to the box origin. For example, column 5 gives 65 px, and 65 / 39 * 39 = 39.
            boxX = ( highlightX / 39 ) * 39;
            boxY = ( highlightY / 39 ) * 39;
            g.fillRect( left + boxX, top + boxY, 38, 38 );
        }
        g.setColor( 12105912 );
        for ( int i = 13; i < 117; i += 13 ) {
            g.drawLine( left, top + i - 1, left + 116 - 1, top + i - 1 );
            g.drawLine( left + i - 1, top, left + i - 1, top + 116 - 1 );
        }
        g.setColor( 0 );
        for ( int i = 39; i < 117; i += 39 ) {
            g.drawLine( left, top + i - 1, left + 116 - 1, top + i - 1 );
            g.drawLine( left + i - 1, top, left + i - 1, top + 116 - 1 );
        }
        // Fade steps advance only on every second paint.
        blinkCounter++;
        if ( blinkCounter >= 2 ) {
            animFrame = 1;
            blinkCounter = 0;
        }
        int  tileColor;
        int  cellY = 0;
        int  cellX = 0;
        for ( int idx = 0; idx < 81; idx++ ) {
            byte packed = cellValues[rowOffset + idx];
            if ( ( packed & 15 ) != 0 ) {
                int spr;
                if ( ( solution[idx] & 16 ) != 0 ) {
                    if ( !gridOnly && ( flags & 1048576 ) != 0 && ( ( packed & 15 ) == activeValue ) ) {
                        tileColor = 16776614;
                    } else if ( !gridOnly && ( peerIdx < 0 || peerIdx >= 0 && ( cellX == highlightX || cellY == highlightY || cellX >= boxX && cellX - boxX < 39 && cellY >= boxY && cellY - boxY < 39 ) ) ) {
                        tileColor = ( flags & 2097152 ) != 0 ? 10526880 : autoNotes ? 16776034 : 14474708;
                    } else {
                        tileColor = ( flags & 2097152 ) != 0 ? 14474708 : 10526880;
                    }
                    g.setColor( tileColor );

                    g.fillRect( left + cellX, top + cellY, 12, 12 );
                    spr = 0;
                } else {
                    if ( !gridOnly && ( flags & 1048576 ) != 0 && ( ( packed & 15 ) == activeValue ) ) {
                        g.setColor( 16776614 );
                        g.fillRect( left + cellX, top + cellY, 12, 12 );
                    }
                    // bits 5..7 hold the fade-in step of a player-entered digit
                    int step = ( packed >> 5 ) & 7;
                    if ( animFrame != 0 && step < 2 ) {
                        step++;
                        // Painting writes back into cellValues: ~224 clears bits 5..7 before
                        // storing the new step. The step stops at 2, so digit sprites use frames
                        // 1..3 and givens use frame 0.
                        cellValues[rowOffset + idx] = (byte)( packed & ~224 | ( ( step & 7 ) << 5 ) );
                    }
                    spr = 1 + step;
                }
                if ( difficulty == 2 ) {
                    s = getCandidates( idx, 0 ) == 0 ? spriteSheets[14] : spriteSheets[15];
                }
                drawSprite( g, s, packed & 15, left + cellX, top + cellY, 13, 13, spr );
            } else if ( ( solution[idx] & 16 ) == 0 && ( flags & 32768 ) != 0 ) {
                int cc = getCandidates( idx, saveData[3] );
                if ( cc != 0 ) {
                    int miniX = 0;
                    int miniY = 0;
                    int dotCount = 0;
                    // At most 4 pencil marks are drawn, lowest digits first. They are placed
                    // top-left, top-right, bottom-right, then bottom-left, each from a 4x5 glyph
                    // at x = bit * 4.
                    for ( int bit = 0; dotCount < 4 && bit < 9; bit++ ) {
                        if ( ( cc & ( 1 << bit ) ) != 0 ) {
                            int dx = dotCount == 0 || dotCount == 3 ? 1 : 7;
                            int dy = dotCount < 2 ? 1 : 7;
                            // 0x14 is Graphics.TOP | Graphics.LEFT.
                            g.drawRegion( spriteSheets[6].frames[0], bit * 4, 0, 4, 5, 0, left + cellX + dx, top + cellY + dy, 0x14 );
                            dotCount++;
                        }
                    }
                }
            }
            // Wraps after 9 cells, since 9 * 13 = 117. Both cellX and highlightX are multiples of
            // 13, so the equality tests above are exact.
            cellX += 13;
            if ( cellX >= 117 ) {
                cellX = 0;
                cellY += 13;
            }
        }
        if ( ( flags & 16384 ) != 0 ) {
            drawTopBar( g );
        }
    }

    /**
     * Writes layer 1 as a 0/1 mask, and clipWidth remembers the cell for paint2. A negative cell
     * clears the mask.
     */
    public static void markPeers( int cell, boolean block ) {
        clipWidth = cell;
        if ( cell < 0 ) {
            for ( int idx = 0; idx < 81; idx++ ) {
                cellValues[81 + idx] = 0;
            }
            return;
        }
        int rr = cell / 9;
        int cc = cell - rr * 9;
        int bx = ( cc / 3 ) * 3;
        int by = ( rr / 3 ) * 3;
        // block marks the cell's row, column and box, including the cell itself, without clearing
        // other entries first. Otherwise the whole mask is rewritten with 1 only outside all
        // three.
        if ( block ) {
            for ( int i = 0; i < 9; i++ ) {
                cellValues[81 + i * 9 + cc] = 1;
                cellValues[81 + rr * 9 + i] = 1;
            }
            for ( int xx = bx; xx < bx + 3; xx++ ) {
                for ( int yy = by; yy < by + 3; yy++ ) {
                    cellValues[81 + yy * 9 + xx] = 1;
                }
            }
        } else {
            int x = 0;
            int y = 0;
            for ( int idx = 0; idx < 81; idx++ ) {
                cellValues[81 + idx] = (byte)( ( x != cc && y != rr && ( x < bx || x - bx >= 3 || y < by || y - by >= 3 ) ) ? 1 : 0 );
                x++;
                if ( x >= 9 ) {
                    x = 0;
                    y++;
                }
            }
        }
    }
}
