/*
 * Holds a level grid read as row and column counts, two ints, then one byte per tile, along with
 * the camera position.
 */
import java.io.DataInputStream;
import java.io.IOException;

// 关卡地图: 22x22 像素的格子, 以及镜头 (屏幕左上角在地图中的位置)
public final class TileMap {
    int rows;
    int columns;
    byte[] tiles;
    int viewX;
    int viewY;
    // 第一关头目浮沉的基准高度
    int baseY;
    // 第一关头目场地的右边界
    int scrollLimit;

    TileMap(DataInputStream in) throws IOException {
        rows = in.readShort();
        columns = in.readShort();
        baseY = in.readInt();
        scrollLimit = in.readInt();
        tiles = new byte[rows * columns];
        in.readFully(tiles);
    }

    // 镜头不出地图
    public void clamp() {
        // With 30 columns the map is 660 pixels wide, so viewX stays in 0..420; a map narrower
        // than 240 pins it to 0.
        viewX = Math.max(0, Math.min(viewX, columns * 22 - 240));
        viewY = Math.max(0, Math.min(viewY, rows * 22 - GameWorld.screenHeight));
    }

    public void moveTo(int x, int y) {
        viewX = x;
        viewY = y;
    }
}
