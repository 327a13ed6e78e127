/*
 * Checks how GameCanvas.volume follows the startup sound question and the music settings screen,
 * and that playing an unplayable clip does not throw.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// 音量 GameCanvas.volume 随音效询问与音乐设置变化
public class SoundTest {
    @Test
    public void volumeFollowsTheScreensThatSetIt() throws Exception {
        Phone phone = new Phone();
        phone.frames(25);
        // Down then select answers no: volume 0, then the opening scene.
        phone.press(-2);
        phone.press(-5);
        assertEquals("否", 0, GameCanvas.volume);
        assertEquals("then the opening scene", 0, MainMenuCanvas.screenId);
        for (int i = 0; i < 500 && !StageActor.flags[43]; i++) {
            phone.frames(1);
        }
        phone.press(53);
        phone.press(-4);
        phone.press(-5);
        assertEquals("music settings", 25, MainMenuCanvas.screenId);
        phone.press(-1);
        assertEquals("开启 gives the lowest volume", 16, GameCanvas.volume);
        // Volume moves in steps of 16: from 16, six right presses reach the cap 80, one left gives
        // 64; down switches to 0 and down again restores 64.
        for (int i = 0; i < 6; i++) {
            phone.press(-4);
        }
        assertEquals(80, GameCanvas.volume);
        phone.press(-3);
        assertEquals(64, GameCanvas.volume);
        phone.press(-2);
        assertEquals("关闭", 0, GameCanvas.volume);
        phone.press(-2);
        assertEquals("开启 again keeps the last volume", 64, GameCanvas.volume);
        phone.press(-6);
        phone.frames(1);
        assertEquals("确定 back to the menu", 2, MainMenuCanvas.screenId);
    }

    @Test
    public void aClipThatCannotPlayIsSkipped() throws Exception {
        GameCanvas.volume = 80;
        // No 99.wav is among the clips MakeData writes; the test passes if neither call throws.
        GameCanvas.playSound(new SceneId(99));
        GameCanvas.stopSound();
    }
}
