/*
 * Writes progress value 2 into save slot 1, boots a new Phone and checks that level select refuses
 * the first entry picked but starts level 2 from the next one up.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// 重新开机后, 存档里的进度决定选关能进哪几关
public class ProgressTest {
    @Test
    public void levelSelectStartsOnlyLevelsReached() throws Exception {
        Phone phone = new Phone();
        phone.frames(25);
        // The second Phone reads this save back because the in-memory store lives as long as the
        // JVM.
        GameCanvas.writeSaveByte((byte) 2, 1);
        GameCanvas.saveRecord();
        phone = new Phone().toMenu();
        for (int i = 0; i < 3; i++) {
            phone.press(-4);
        }
        phone.press(-5);
        assertEquals(26, MainMenuCanvas.screenId);
        phone.press(-1);
        phone.press(-5);
        assertEquals("幽泉骨塔 is locked", 26, MainMenuCanvas.screenId);
        phone.press(-1);
        phone.press(-5);
        assertEquals(17, MainMenuCanvas.screenId);
        assertEquals(2, phone.game().level);
    }
}
