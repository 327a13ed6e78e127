/*
 * Reads a resource archive in one of two ways: one block at a time, or all remaining blocks at
 * once. Sequential reads open the stream lazily in begin() and count down remaining. load() reads
 * every remaining block into entries, closes the stream and sizes the image cache. After that,
 * open() wraps an entry as a stream, and image() decodes an entry on first use and caches it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

// 资源包: 文件 /<名>.dat, 先是条目数 (short), 然后每条为长度 (int) 加数据
public final class DataArchive {
    private final char name;
    private final int imageCount;
    private final int preloadCount;
    private DataInputStream input;
    private DataInputStream entry;
    private int remaining;
    private byte[][] entries;
    private Image[] images;

    // imageCount: 图片数 (0 为全部条目); preloadCount: load() 时先解码的图片数
    public DataArchive(char name, int imageCount, int preloadCount) {
        this.name = name;
        this.imageCount = imageCount;
        this.preloadCount = preloadCount;
    }

    private void begin() throws IOException {
        if (input == null) {
            input = new DataInputStream(getClass().getResourceAsStream("/" + name + ".dat"));
            remaining = input.readShort();
        }
    }

    // 顺序读出下一条
    public byte[] readBlock() throws IOException {
        begin();
        // Each block is an int length followed by that many bytes; readFully throws if the file
        // ends early.
        byte[] data = new byte[input.readInt()];
        input.readFully(data);
        remaining--;
        return data;
    }

    public Image readImage() throws IOException {
        byte[] data = readBlock();
        return Image.createImage(data, 0, data.length);
    }

    // 读入余下的全部条目
    public void load() throws IOException {
        begin();
        // The array is sized from remaining, so blocks already taken by readBlock() are not
        // loaded, and index 0 is the first unread block.
        entries = new byte[remaining][];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = readBlock();
        }
        input.close();
        // Clearing input means a later begin() reopens the file from its start.
        input = null;
        // With imageCount 0, every entry gets a cache slot.
        images = new Image[imageCount > 0 ? imageCount : entries.length];
        // preloadCount must not exceed the cache length, or image() goes out of bounds.
        for (int i = 0; i < preloadCount; i++) {
            image(i);
        }
    }

    public DataInputStream open(int index) {
        entry = new DataInputStream(new ByteArrayInputStream(entries[index]));
        return entry;
    }

    // 关闭当前打开的条目, 没有时关闭顺序读取
    public void close() throws IOException {
        if (entry != null) {
            entry.close();
            entry = null;
        } else if (input != null) {
            input.close();
            input = null;
        }
    }

    /**
     * Only valid after load(); later calls return the cached image.
     */
    public Image image(int index) {
        if (images[index] == null) {
            images[index] = Image.createImage(entries[index], 0, entries[index].length);
        }
        return images[index];
    }

    public int width(int index) {
        return image(index).getWidth();
    }

    public int height(int index) {
        return image(index).getHeight();
    }
}
