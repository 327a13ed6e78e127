/*
 * Drives the in-game menu and the main menu with key presses on a Phone, checking the static
 * screen id, the game state and the player's x after each step. The first test enters the menu
 * from level one and opens three sub-screens, returning from each. It then resumes play, pauses
 * through hideNotify and finally leaves to the title scene. The second test scrolls the help
 * screen to its end and switches tab.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// 游戏菜单、暂停与帮助; 从每一处回到游戏, 玩家仍在原处
public class MenuTest {
    @Test
    public void inGameMenuLeadsToHelpAndSettingsAndBack() throws Exception {
        Phone phone = new Phone().toMenu().toLevelOne();
        GameWorld game = phone.game();
        StageActor player = phone.player();
        // x is read before any menu opens; the checks at the end compare against it to show the
        // player did not move while menus were up.
        int x = player.x;
        // -6 opens the menu and the game state reads 18; it must still be 18 after all three
        // sub-screens are closed.
        phone.press(-6);
        assertEquals(18, game.gameState);
        phone.press(-2);
        phone.press(-6);
        assertEquals("游戏帮助", 19, MainMenuCanvas.screenId);
        phone.press(-7);
        assertEquals(10, MainMenuCanvas.screenId);
        phone.press(-2);
        phone.press(-5);
        assertEquals("操作说明", 4, MainMenuCanvas.screenId);
        phone.press(-7);
        assertEquals(10, MainMenuCanvas.screenId);
        phone.press(-2);
        phone.press(-5);
        assertEquals("音乐设置", 25, MainMenuCanvas.screenId);
        phone.press(-6);
        assertEquals(10, MainMenuCanvas.screenId);
        assertEquals("still the menu", 18, game.gameState);
        // Three up presses move to the item that -6 then picks to resume play, state 16.
        phone.press(-1);
        phone.press(-1);
        phone.press(-1);
        phone.press(-6);
        assertEquals("继续游戏", 16, game.gameState);
        phone.frames(3);
        assertEquals(16, game.gameState);
        assertEquals(x, player.x);

        // hideNotify is the MIDP callback for the canvas leaving the display; one painted frame
        // later the paused screen 6 must be up.
        phone.canvas.hideNotify();
        phone.frames(1);
        assertEquals("paused", 6, MainMenuCanvas.screenId);
        phone.press(-6);
        assertEquals(10, MainMenuCanvas.screenId);
        assertEquals(x, player.x);

        // From the menu, -6, up and -6 reach screen 2; one frame later level 0 is loaded with its
        // three actors.
        phone.press(-6);
        phone.press(-1);
        phone.press(-6);
        assertEquals("返回主菜单", 2, MainMenuCanvas.screenId);
        phone.frames(1);
        assertEquals("the title scene again", 0, game.level);
        assertEquals(3, game.actors.length);
    }

    @Test
    public void helpTabsSwitchAndScroll() throws Exception {
        Phone phone = new Phone().toMenu();
        phone.press(-4);
        phone.press(-4);
        phone.press(-5);
        assertEquals(19, MainMenuCanvas.screenId);
        // Seventy presses go past the scroll range, so chargeCount stops at 62, the end of tab 0,
        // instead of counting every press.
        for (int i = 0; i < 70; i++) {
            phone.press(-2);
        }
        assertEquals("tab 0 scrolls to its end", 62, MainMenuCanvas.chargeCount);
        phone.press(-4);
        assertEquals(0, MainMenuCanvas.chargeCount);
        assertEquals(1, phone.menu().tabIndex);
        phone.press(-7);
        assertEquals(2, MainMenuCanvas.screenId);
    }
}
