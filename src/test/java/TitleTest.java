/*
 * Runs the opening scene through to the title, opens the menu with 5, steps through its six items
 * by sampling one screen pixel, and selects exit. Exit must make the canvas's run loop return.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// 片头自己演完进入标题; 按键出菜单, 左右换项, 退出游戏结束程序
public class TitleTest {
    @Test
    public void openingSceneMenuAndExit() throws Exception {
        Phone phone = new Phone();
        phone.frames(25);
        phone.press(-5);
        assertEquals(0, MainMenuCanvas.screenId);
        phone.frames(40);
        assertTrue("rides the lift", StageActor.flags[39]);
        // Waits up to 400 frames for the scene to leave screen 0.
        for (int i = 0; i < 400 && MainMenuCanvas.screenId == 0; i++) {
            phone.frames(1);
        }
        assertEquals(2, MainMenuCanvas.screenId);
        assertEquals("landed on the rock", 4, phone.player().state);
        phone.frames(40);
        assertFalse(StageActor.flags[44]);
        phone.press(53);
        assertTrue("menu shown", StageActor.flags[44]);
        // Items are told apart by the colour at one pixel; five more right presses, six in all,
        // return to the first colour.
        int first = menuColour(phone);
        phone.press(-4);
        int second = menuColour(phone);
        assertTrue(first != second);
        for (int i = 0; i < 5; i++) {
            phone.press(-4);
        }
        assertEquals("six items round", first, menuColour(phone));
        phone.press(-3);
        new Gamelet();
        phone.press(-5);
        // GameCanvas is Runnable; after exit its run method must return within two seconds.
        Thread loop = new Thread(phone.canvas);
        loop.start();
        loop.join(2000);
        assertFalse("退出游戏 ends the frame loop", loop.isAlive());
    }

    // 菜单项的图
    private static int menuColour(Phone phone) {
        int[] pixel = new int[1];
        // Reads the pixel at (80, 283) of the last painted frame.
        phone.screen.getRGB(pixel, 0, 1, 80, 283, 1, 1);
        return pixel[0];
    }
}
