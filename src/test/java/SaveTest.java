import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * saveState and loadState through BitStream's record store, in the running MIDlet.
 */
public class SaveTest {

    @BeforeClass
    public static void startGame() {
        Game.start();
    }

    @Test
    public void aSavedGameComesBackAndABrokenOneResets() {
        byte[] saved = new byte[388];
        for (int i = 0; i < 388; i++) saved[i] = (byte) (i * 7 + 3);
        System.arraycopy(saved, 0, SudokuScreen.saveData, 0, 388);
        SudokuScreen.saveState();

        SudokuScreen.saveData[5] = 0;
        SudokuScreen.allocPageBuffer(396);
        assertTrue(SudokuScreen.loadState());
        assertArrayEquals(saved, SudokuScreen.saveData);

        // one data byte changed in the stored record: the checksum no longer matches
        SudokuScreen.pageBuffer[100]++;
        SudokuScreen.storePageBuffer();
        SudokuScreen.allocPageBuffer(396);
        assertFalse(SudokuScreen.loadState());
        assertEquals(100, SudokuScreen.saveData[9]);
        assertEquals(0, SudokuScreen.saveData[5]);
    }
}
