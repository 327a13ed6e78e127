/*
 * Splits a UTF-8 byte block into entries at each newline, counting the newlines first to size the
 * array, and measures strings with the system font to wrap them for the screen.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;

// 文本表: UTF-8 文本, 每行一条
public final class TextList {
    int count;
    private final String[] lines;

    public TextList(byte[] block) throws UnsupportedEncodingException {
        String text = new String(block, "UTF-8");
        // count equals the number of newlines, so only text ended by a newline becomes an entry.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                count++;
            }
        }
        lines = new String[count];
        for (int i = 0, start = 0; i < count; i++) {
            int end = text.indexOf('\n', start);
            lines[i] = text.substring(start, end);
            start = end + 1;
        }
    }

    public String get(int index) {
        return lines[index];
    }

    // 按宽度折行: 返回 {行数, 第1行字数, 第2行字数, ...}
    public static byte[] wrap(String text, int width, int fontSize) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
        byte[] result = new byte[text.length() + 1];
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            int w = font.charWidth(text.charAt(i));
            if (result[0] == 0 || lineWidth + w > width) {
                result[0]++;
                lineWidth = 0;
            }
            result[result[0]]++;
            lineWidth += w;
        }
        byte[] lines = new byte[result[0] + 1];
        System.arraycopy(result, 0, lines, 0, lines.length);
        return lines;
    }
}
