/*
 * Checks that loading (screen -1) is still up after 20 frames and that screen 7 has replaced it by
 * frame 23.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// 开机: 载入画面过后是音效的询问
public class StartTest {
    @Test
    public void loadingScreenGivesWayToTheSoundQuestion() {
        Phone phone = new Phone();
        phone.frames(20);
        assertEquals("still loading", -1, MainMenuCanvas.screenId);
        phone.frames(3);
        assertEquals(7, MainMenuCanvas.screenId);
    }
}
