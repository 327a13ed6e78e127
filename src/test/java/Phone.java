/*
 * Runs the game headless for tests: a static block sets up MicroEmulator with a no-UI display,
 * in-memory record storage and a resizable 240x320 device. Each Phone owns a GameCanvas that it
 * paints into an off-screen image of the same size. Frames advance only when a test calls frames,
 * press or hold, so each key event is followed by a known number of paint calls. The navigation
 * helpers chain from a fresh start to the main menu and then into a level, each returning this.
 */
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// 测试用的手机: 没有窗口的 MicroEmulator 设备上, 一帧一帧地跑游戏并按键
final class Phone {
    static {
        // The emulator context is set once per JVM, before any GameCanvas or Image is created;
        // resources resolve on the test class path.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return Phone.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // --rms memory keeps record stores in memory, so a later Phone in the same JVM reads what
        // an earlier one saved; the 240x320 device matches the screen image.
        List<String> params = new ArrayList<String>();
        params.add("--rms");
        params.add("memory");
        params.add("--resizableDevice");
        params.add("240");
        params.add("320");
        new Common(context).initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    final GameCanvas canvas = new GameCanvas();
    final Image screen = Image.createImage(240, 320);

    MainMenuCanvas menu() throws Exception {
        // menu is private in GameCanvas, so it is read by reflection on each call and always
        // reflects the canvas's current menu object.
        Field menu = GameCanvas.class.getDeclaredField("menu");
        menu.setAccessible(true);
        return (MainMenuCanvas) menu.get(canvas);
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            // One frame is one paint call on the image's Graphics; tests rely on each call
            // advancing the game by one step.
            canvas.paint(screen.getGraphics());
        }
    }

    // 按一下: 按下后走一帧再松开
    void press(int key) {
        hold(key, 1);
    }

    // 按住若干帧再松开
    void hold(int key, int count) {
        // The release is followed by one more frame so the key-up is processed before the caller
        // checks state; press therefore costs two frames.
        canvas.keyPressed(key);
        frames(count);
        canvas.keyReleased(key);
        frames(1);
    }

    GameWorld game() throws Exception {
        return menu().game;
    }

    StageActor player() throws Exception {
        // The player is taken as actor 0.
        return game().actors[0];
    }

    // 从开机到主菜单: 载入, 打开音效, 看完片头, 按键出菜单
    Phone toMenu() {
        // 25 frames get past the loading screen, which StartTest shows ends between frames 20 and
        // 23; select then answers the sound question.
        frames(25);
        press(-5);
        // Waits up to 500 frames for StageActor flag 43 before pressing 5; the cap keeps a test
        // from hanging if the flag is never set.
        for (int i = 0; i < 500 && !StageActor.flags[43]; i++) {
            frames(1);
        }
        press(53);
        return this;
    }

    // 从主菜单进游戏选关, 选第 level 关 (先解锁它), 跳过故事
    Phone toLevel(int level) {
        // Unlocking first makes the level selectable whatever the save holds; three right presses
        // reach level select, then level - 1 down presses pick the entry, e.g. level 3 takes two.
        MainMenuCanvas.unlockedLevels[level] = true;
        for (int i = 0; i < 3; i++) {
            press(-4);
        }
        press(-5);
        for (int i = 1; i < level; i++) {
            press(-2);
        }
        press(-5);
        press(-7);
        return this;
    }

    // 从主菜单选新的冒险 (初次先确定说明页), 跳过故事, 关掉开场对话, 站在第一关的地上
    Phone toLevelOne() throws Exception {
        press(-5);
        // A positive Overlay.depth is taken as the first-run explanation page, which needs two
        // extra presses to confirm.
        if (Overlay.depth > 0) {
            press(-6);
            press(-5);
        }
        // Waits for screen 17, skips the story with -7, then waits for game state 23 and closes
        // the opening dialogue with select.
        for (int i = 0; i < 100 && MainMenuCanvas.screenId != 17; i++) {
            frames(1);
        }
        press(-7);
        for (int i = 0; i < 100 && game().gameState != 23; i++) {
            frames(1);
        }
        press(-5);
        return this;
    }
}
