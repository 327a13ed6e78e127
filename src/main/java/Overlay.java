/*
 * Shows one of two text pages over the menu and sends its keys back to MainMenuCanvas. open()
 * stores the slot in Options.saveSlot and sets mode, which picks the page. paintOverlay() runs
 * each frame and reports that slot on confirm or back before drawing.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// 盖在菜单上的说明页: 确定报告 openPanel, 返回报告 openNotice
public final class Overlay {
    // 天地游专区页
    static final int ZONE = 17413;
    // 打开的页数, 0 为没有
    static int depth;
    private static int mode;
    private TextList adventurePage;
    private TextList zonePage;

    public Overlay(MainMenuCanvas menu) {
    }

    public void load(DataArchive archive) throws IOException {
        adventurePage = new TextList(archive.readBlock());
        zonePage = new TextList(archive.readBlock());
    }

    // 打开第 slot 页, 确定或返回时报告 slot; 后两个参数不影响说明页
    public void open(int slot, boolean first, boolean second) {
        Options.saveSlot = slot;
        setMode(slot);
    }

    public static void setMode(int newMode) {
        mode = newMode;
        // Any nonzero mode counts as one open page.
        depth = newMode == 0 ? 0 : 1;
    }

    // 画说明页并处理按键; 返回 false 表示这一帧页面已关闭
    public boolean paintOverlay(Graphics g) {
        switch (GameCanvas.currentKey) {
            case -6:
            case -5:
            case 53:
                MainMenuCanvas.openPanel(Options.saveSlot);
                return false;
            case -7:
                MainMenuCanvas.openNotice(Options.saveSlot);
                return false;
        }
        // Only mode ZONE shows the zone page; every other slot shows the adventure page.
        TextList page = mode == ZONE ? zonePage : adventurePage;
        GameCanvas.fillScreen(0);
        g.setColor(16777215);
        for (int i = 0; i < page.count; i++) {
            // Lines are centred on x 120 and top-anchored, 20 pixels apart from y 40, so the third
            // line sits at y 80.
            g.drawString(page.get(i), 120, 40 + 20 * i, 17);
        }
        MainMenuCanvas.drawTitleLeft("确定", 16777215);
        MainMenuCanvas.drawTitleRight("返回", 16777215);
        return true;
    }
}
