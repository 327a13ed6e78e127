/*
 * Runs a MIDP full-screen game: a background thread requests a repaint about every 70 ms until
 * stop() is called, and each paint either advances the loading screen or hands one frame to the
 * menu canvas. Key events are buffered in static fields and latched into currentKey once per
 * frame. Static helpers share the current Graphics and one Sprite for transformed drawing, track
 * one current sound that can be resumed after the screen is hidden, and read and write a 41-byte
 * save buffer kept in a record store. paint must run before any drawing helper, and loadRecord
 * before any save accessor, because graphics, sprite and saveData start unset.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

// 程序的核心
public final class GameCanvas extends FullCanvas implements Runnable {

    // 显示器基本参数
    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
 
    // 按键
    public static int currentKey;
     /**
      * Stays set from a press until the frame after a release is seen; 0xfffffff means no key.
      */
     public static int pressedKey;
     public static int releasedKey;
     /**
      * Frames painted since the last key press.
      */
     public static int idleTicks;
     /**
      * Holds a key from keyPressed until the next frame latches it into currentKey.
      */
     private static int pendingKey;
 
     // 资源加载
     private MainMenuCanvas menu;
     private static boolean stopped;
     /**
      * Zero or more means the loading screen is shown; -100 once loading finishes, which switches
      * paint to menu frames.
      */
     private int loadStep = 0;
 
     public static Graphics graphics;
 
     /**
      * One Sprite reused by every transformed draw; it is put back to the blank image and no
      * transform after each use.
      */
     private static Sprite sprite;
     private static Image blankImage;
     private Image loadingImage;
 
     /**
      * currentSound is the sound last started; looping and paused together mark a looped sound to
      * restart on the next frame.
      */
     private static SceneId currentSound;
     private static boolean looping;
     private static boolean paused;
     /**
      * At 0, every play or resume call returns without touching sound.
      */
     static int volume = 80;
     private static Random random;

    // 储存系统
    private static byte[] saveData;

    public GameCanvas() {
        menu = new MainMenuCanvas(this);
        currentKey = pressedKey = releasedKey = pendingKey = 0xfffffff;
        idleTicks = 0;
        stopped = false;
        random = new Random(System.currentTimeMillis());
    }

    public static void stop() {
        stopped = true;
    }

    /**
     * Each pass queues a repaint and then yields until 70 ms after the pass began, so frames are
     * paced by wall time, not by how long paint takes. Leaving the loop, by stop() or by any
     * exception, ends the MIDlet.
     */
    public synchronized final void run() {
      try{
            while (!stopped) {
                long now = System.currentTimeMillis();
                long deadline = now + 70L;
                repaint(); // 刷新画布
                while (deadline > System.currentTimeMillis())
                    Thread.yield();
            }
        } catch (Exception exception) {
        }
        Gamelet.instance.notifyDestroyed();
    }

    @Override
    protected final void showNotify() {
    }

    @Override
    protected final void hideNotify() {
        paused = true;
        if (MainMenuCanvas.screenId == 10) {
            MainMenuCanvas.requestScreen(6);
            GameWorld.softKeyConsumed = true;
        }
        // stopSound clears currentSound and looping, so both are restored here, letting
        // resumeSound restart the same looped sound once paused is set.
        if (looping) {
            final SceneId previous = currentSound;
            stopSound();
            currentSound = previous;
            looping = true;
        }
    }

    @Override
    protected final void keyPressed(int keyCode) {
        // pressedKey is visible at once, while pendingKey only reaches currentKey at the next
        // frame.
        pendingKey = keyCode;
        pressedKey = keyCode;
        idleTicks = 0;
    }

    @Override
    protected final void keyReleased(int keyCode) {
        releasedKey = keyCode;
    }

    public final void paint(Graphics graphics) {
        GameCanvas.graphics = graphics;
        // Created on the first paint; the drawing helpers use this sprite and blank image.
        if (sprite == null) {
            blankImage = Image.createImage(10, 10);
            sprite = new Sprite(blankImage);
        }
        // The clip is reset every frame because drawClipped and menu code may narrow it.
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        GameCanvas.graphics.setFont(font);
        if (loadStep < 0) {
            menu.applyPendingScreen();
            resumeSound();
            // A press is seen in currentKey for exactly one frame, because pendingKey is cleared
            // right after.
            currentKey = pendingKey;
            pendingKey = 0xfffffff;
            menu.paint(GameCanvas.graphics);
            idleTicks++;
            // After a release, both held-key fields are cleared at the end of this frame, so
            // pressedKey stays set on every frame until then.
            if (releasedKey != 0xfffffff) {
                pressedKey = releasedKey = 0xfffffff;
            }
        } else {
            try {
                drawLoading();
            } catch (final Exception exception) {
                System.out.println("Loading Err @ " + loadStep + ": " + exception);
            }
            // Keys pressed during loading are dropped.
            pendingKey = 0xfffffff;
        }
    }

    private void drawLoading() throws Exception {
          if (loadingImage == null) {
        	
              final DataArchive archive = new DataArchive('l', 0, 0);
              try {
                  loadingImage = archive.readImage();
              } finally {
                  archive.close();
              }
          }

          
          
          
          fillScreen(0xFFFFFF);
          graphics.drawImage(loadingImage, 240 / 2, 320 / 2, Graphics.VCENTER | Graphics.HCENTER);
      
        // Menu resources and sounds are created once, when the tick reaches 1, after the loading
        // image has been drawn.
        if (menu.screenTick == 1) {
            menu.loadResources();
            menu.createSounds();
        }
        menu.screenTick++;
        // After tick 20 the menu moves to screen 7, the loading image is freed, and loadStep goes
        // negative so later frames skip this method.
        if (menu.screenTick > 20) {
            menu.requestScreen(7);
            loadingImage = null;
            loadStep = -100;
        }

    }

    public static void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Shows only the width by height part of the image that starts at offsetX, offsetY, with its
     * corner at x, y. Example: offset (20, 0), width 10 draws the image at x-20, so columns 20 to
     * 29 appear in x to x+9.
     */
    public static void drawClipped(Image image, int x, int y, int offsetX, int offsetY, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * x, y is the top-left of the transformed image. Afterwards the sprite is reset to the blank
     * image so it holds no reference to this one.
     */
    public static void drawSprite(Image image, int x, int y, int transform) {
    	
        sprite.setImage(image, image.getWidth(), image.getHeight());
        sprite.setTransform(transform);
        sprite.setPosition(x, y);
        sprite.paint(graphics);
        sprite.setImage(blankImage, 10, 10);
        sprite.setTransform(Sprite.TRANS_NONE);
        
     
    }

    /**
     * Moves x, y by the anchor and then draws the image flipped left to right. Example: a 32x16
     * image at (100, 200) with HCENTER|BOTTOM gets its top-left at (84, 184); LEFT, TOP or no
     * flags leave x, y unchanged.
     */
    public static void drawAlignedMirrored(Image image, int x, int y, int align) {
        int w = image.getWidth();
        int h = image.getHeight();
        int drawX = x;
        int drawY = y;
        sprite.setImage(image, w, h);
        switch (align & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) {
            case Graphics.HCENTER:
                drawX -= w >> 1;
                break;

            case Graphics.RIGHT:
                drawX -= w;
                break;
        }
        switch (align & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM)) {
            case Graphics.VCENTER:
                drawY -= h >> 1;
                break;

            case Graphics.BOTTOM:
                drawY -= h;
                break;
        }
        sprite.setTransform(Sprite.TRANS_MIRROR);
        sprite.setPosition(drawX, drawY);
        sprite.paint(graphics);
        sprite.setImage(blankImage, 10, 10);
        sprite.setTransform(Sprite.TRANS_NONE);
    }

    /**
     * Same anchor handling as drawAlignedMirrored, but TRANS_MIRROR_ROT180 flips the image top to
     * bottom.
     */
    public static void drawAlignedMirrorRot180(Image image, int x, int y, int align) {
        int w = image.getWidth();
        int h = image.getHeight();
        int drawX = x;
        int drawY = y;
        sprite.setImage(image, w, h);
        switch (align & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) {
            case Graphics.HCENTER:
                drawX -= w >> 1;
                break;

            case Graphics.RIGHT:
                drawX -= w;
                break;
        }
        switch (align & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM)) {
            case Graphics.VCENTER:
                drawY -= h >> 1;
                break;

            case Graphics.BOTTOM:
                drawY -= h;
                break;
        }
        sprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
        sprite.setPosition(drawX, drawY);
        sprite.paint(graphics);
        sprite.setImage(blankImage, 10, 10);
        sprite.setTransform(Sprite.TRANS_NONE);
    }

    /**
     * Any current sound is stopped first, even when sound is null. State is recorded only when
     * both prepare and activateLooped succeed; clearing paused stops resumeSound from restarting
     * it again.
     */
    private static void playLooped(SceneId sound) {
        if (volume == 0) {
            return;
        }
        stopSound();
        try {
            if (sound == null) {
                return;
            }
            if (sound.prepare() && sound.activateLooped()) {
                currentSound = sound;
                looping = true;
                paused = false;
            }
        } catch (final Exception ex) {
        }
    }

    /**
     * Called every menu frame; it restarts a looped sound only after hideNotify has set paused.
     */
    private static void resumeSound() {
        if (volume == 0) {
            return;
        }
        if (currentSound == null) {
            return;
        }
        if (looping && paused) {
            playLooped(currentSound);
        }
    }

    /**
     * looping stays false after stopSound, so a one-shot sound is not restarted after the screen
     * is hidden.
     */
    public static void playSound(SceneId sound) {
        if (volume == 0) {
            return;
        }
        stopSound();
        try {
            if (sound == null) {
                return;
            }
            if (sound.prepare() && sound.activateOnce()) {
                currentSound = sound;
            }
        } catch (final Exception ex) {
        }
    }

    /**
     * looping is cleared even when nothing is playing.
     */
    public static void stopSound() {
        if (currentSound != null) {
            try {
                SceneId.release();
            } catch (final Exception ex) {
            }
            
            currentSound = null;
        }
        looping = false;
    }

    /**
     * Both ends are inclusive: for min 3, max 5 the result is r % 3 + 3, which is 3, 4 or 5.
     */
    public static int randomInRange(int min, int max) {
        int r = Math.abs(random.nextInt());
        return r % (max - min + 1) + min;
    }

    /**
     * Example with max 5: value 4 gives 0 when loop is true, otherwise it stays at 4.
     */
    public static int wrapIncrement(final int value, final int max, final boolean loop) {
        int val = value + 1;
        if (val >= max) {
            val = loop ? 0 : max - 1;
        }
        return val;
    }

    /**
     * Example with max 5: value 0 gives 4 when loop is true, otherwise 0.
     */
    public static int wrapDecrement(final int value, final int max, final boolean loop) {
        int val = value - 1;
        if (val < 0) {
            val = loop ? max - 1 : 0;
        }
        return val;
    }

    /**
     * Point-in-rectangle test with a half-open range: a rectangle at x 10 with width 5 holds px 10
     * to 14.
     */
    public static boolean rectOverlaps(int px, int py, int rectX, int rectY, int rectW, int rectH) {
        if (px < rectX) {
            return false;
        }
        if (py < rectY) {
            return false;
        }
        if (px >= rectX + rectW) {
            return false;
        }
        return py < rectY + rectH;

    }

    /**
     * Edges are inclusive, so touching boxes count: x1 0, w1 10 and x2 10 overlap.
     */
    public static boolean boxOverlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 + w1 >= x2 && y1 + h1 >= y2 && x2 + w2 >= x1 && y2 + h2 >= y1;

    }

    // 保存存档
    public static void saveRecord() {
        // The store is created if it is missing. Record 1 is overwritten, so loadRecord must have
        // created it; errors are ignored.
        RecordStore rs = null;
        try {
            if ((rs = RecordStore.openRecordStore("xjcq_mo_v2", true)) == null) {
                return;
            }
            rs.setRecord(1, saveData, 0, saveData.length);
        } catch (final Exception ex) {
        } finally {
            closeRecord(rs);
        }
    }

    // 读取存档，不存在时新建空存档
    public static void loadRecord() {
        RecordStore rs = null;
        try {
            if ((rs = RecordStore.openRecordStore("xjcq_mo_v2", true)) == null) {
                return;
            }
            // A new store gets 41 zero bytes as its first record, which RMS numbers 1, the id used
            // everywhere else.
            if (rs.getNumRecords() == 0) {
                saveData = null;
                saveData = new byte[41];
                rs.addRecord(saveData, 0, 41);
            } else {
                saveData = null;
                saveData = rs.getRecord(1);
            }
        } catch (final Exception ex) {
        } finally {
            closeRecord(rs);
        }
    }

    // 出错时也要关闭存档
    private static void closeRecord(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (final Exception ex) {
            }
        }
    }

    // key: 高位为偏移, 低4位为字节数
    public static byte readSaveByte(int key) {
        // Only the offset part of key is used; the size nibble is ignored, and offsets past the
        // buffer read as 0.
        int offset = key >> 4;
        if (offset < 41) {
            return saveData[offset];
        }
        return 0;
    }

    // 按小端序读取 key 所描述的多字节值
    public static int readSaveInt(int key, int index) {
        // Little-endian read of index times size bytes past the offset. Example: key 0x52 with
        // index 1 gives size 2 and start 7, so the value is saveData[7] | saveData[8] << 8. Bytes
        // past offset 40 are left out.
        int value = 0;
        int size = key & 0xf;
        int start = (key >> 4) + index * size;
        if (start >= 41) {
            return 0;
        }
        for (int pos = start, byteIndex = 0; pos < 41 && byteIndex < size; byteIndex++, pos++) {
            value |= (0xff & saveData[pos]) << (byteIndex << 3);
        }
        return value;
    }

    /**
     * Offsets past the buffer are ignored without error.
     */
    public static void writeSaveByte(byte value, int key) {
        int offset = key >> 4;
        if (offset < 41) {
            saveData[offset] = value;
        }
    }

    // 按小端序写入 key 所描述的多字节值
    public static void writeSaveInt(int value, int key, int index) {
        // Little-endian write, changed only in memory until saveRecord. Example: value 0x1234 with
        // key 0x52 and index 0 stores 0x34 at 5 and 0x12 at 6.
        int size = key & 0xf;
        int start = (key >> 4) + index * size;
        if (start >= 41) {
            return;
        }
        for (int pos = start, byteIndex = 0; pos < 41 && byteIndex < size; byteIndex++, pos++) {
            saveData[pos] = (byte) (0xff & value);
            value >>= 8;
        }
    }

}
