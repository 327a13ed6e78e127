/*
 * Drives the menu through a simulated phone to check the first-adventure page. Leaving it with -7
 * saves nothing, confirming with -6 writes a 1 into byte 13 of record 1, and a later start skips
 * the page and reaches level 1's story. The second test opens the page reached after four -4
 * presses and checks that -7 returns to screen 2.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// 新的冒险: 初次先看说明页, 确定后记入存档; 天地游专区的页面返回菜单
public class AdventureTest {
    @Test
    public void firstAdventureShowsThePageThenStartsTheGame() throws Exception {
        Phone phone = new Phone().toMenu();
        phone.press(-5);
        assertEquals("the page", 1, Overlay.depth);
        phone.press(-7);
        assertEquals(0, Overlay.depth);
        assertEquals("返回 does not count", 0, GameCanvas.readSaveInt(148, 1));
        phone.press(-5);
        phone.press(-6);
        assertEquals(0, Overlay.depth);
        byte[] record = RecordStore.openRecordStore("xjcq_mo_v2", false).getRecord(1);
        assertEquals("saved", 1, record[9 + 4]);

        Phone again = new Phone().toMenu();
        again.press(-5);
        assertEquals("starts at once", 0, Overlay.depth);
        // Waits at most 100 frames for the menu screen to move on.
        for (int i = 0; i < 100 && MainMenuCanvas.screenId == 2; i++) {
            again.frames(1);
        }
        assertEquals("the story of level 1", 17, MainMenuCanvas.screenId);
        assertEquals(1, again.game().level);
        again.press(-7);
        assertEquals(10, MainMenuCanvas.screenId);
        assertEquals(16, again.game().gameState);
    }

    @Test
    public void zonePageReturnsToTheMenu() throws Exception {
        Phone phone = new Phone().toMenu();
        for (int i = 0; i < 4; i++) {
            phone.press(-4);
        }
        phone.press(-5);
        assertEquals(1, Overlay.depth);
        phone.press(-7);
        assertEquals(0, Overlay.depth);
        assertEquals(2, MainMenuCanvas.screenId);
    }
}
