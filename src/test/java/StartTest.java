import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The start: the sound prompt, the logo, the title and the main menu.
 */
public class StartTest {

    @Test
    public void theMainMenuShowsAfterTheSoundPromptAndTheTitle() {
        Game.toMainMenu();
        assertEquals(4, GameCanvas.mode);
        assertTrue(SudokuScreen.screenState[13] > 0);
        assertFalse(BitStream.isSoundOff());
    }
}
