/*
 * Generates the game's resource files from text under data/: six image archives of solid-colour
 * PNGs sized by art.txt, a text archive, a table archive and four short silent WAV clips. readArt
 * runs first because the image loop and boxes both read the static arrays it fills. The table
 * archive holds per-level actor values, one global entry, then per-level maps. Every archive
 * shares one layout: a short entry count, then each entry's int length and bytes, big-endian as
 * DataOutputStream writes them.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

// 由 data/ 下的文本生成 src/main/resources 下的资源包 (*.dat) 与声音 (*.wav)
// 在仓库根目录运行: java tools/MakeData.java
public class MakeData {
    static final Path DATA = Paths.get("data");
    static final Path OUT = Paths.get("src/main/resources");
    // 与 StageActor.levelSizes 相同
    static final int[] LEVEL_SIZES = { 3, 124, 96, 105 };
    /**
     * One letter per image archive; its index selects the IMAGE_COUNTS entry and array rows, and
     * the letter names the file, e.g. 's' is index 2, 102 images, s.dat.
     */
    static final String ARCHIVES = "lpsefi";
    static final int[] IMAGE_COUNTS = { 1, 16, 102, 179, 51, 25 };

    /**
     * Width and height pairs: image i's width is at 2i, its height at 2i + 1.
     */
    static int[][] sizes = new int[ARCHIVES.length()][];
    static int[][] colours = new int[ARCHIVES.length()][];
    static int[][] reaches = new int[ARCHIVES.length()][];
    static boolean[][] topAnchored = new boolean[ARCHIVES.length()][];

    public static void main(String[] args) throws IOException {
        Files.createDirectories(OUT);
        readArt();
        for (int a = 0; a < ARCHIVES.length(); a++) {
            List<byte[]> images = new ArrayList<>();
            for (int i = 0; i < IMAGE_COUNTS[a]; i++) {
                images.add(png(sizes[a][2 * i], sizes[a][2 * i + 1], colours[a][i]));
            }
            archive(ARCHIVES.charAt(a), images);
        }
        List<byte[]> texts = new ArrayList<>();
        // This order fixes each text's index in r.dat: page 0 through hints 6.
        for (String name : new String[] { "page", "zone", "help1", "help2", "manual", "help0", "hints" }) {
            texts.add(text(name));
        }
        archive('r', texts);
        archive('m', tables());
        for (int id : new int[] { 0, 1, 2, 101 }) {
            Files.write(OUT.resolve(id + ".wav"), silence());
        }
    }

    // data/art.txt: 包 编号或范围 宽 高 颜色 [攻击距离 | top]; 后写的行覆盖先写的
    static void readArt() throws IOException {
        for (int a = 0; a < ARCHIVES.length(); a++) {
            sizes[a] = new int[2 * IMAGE_COUNTS[a]];
            colours[a] = new int[IMAGE_COUNTS[a]];
            reaches[a] = new int[IMAGE_COUNTS[a]];
            topAnchored[a] = new boolean[IMAGE_COUNTS[a]];
        }
        for (String[] f : lines("art.txt")) {
            int a = ARCHIVES.indexOf(f[0]);
            String[] range = f[1].split("-");
            // A range such as 10-14 covers ids 10 to 14; a single id splits to one part, so first
            // and last are the same.
            int last = Integer.parseInt(range[range.length - 1]);
            for (int i = Integer.parseInt(range[0]); i <= last; i++) {
                sizes[a][2 * i] = Integer.parseInt(f[2]);
                sizes[a][2 * i + 1] = Integer.parseInt(f[3]);
                // Colours are given in hex.
                colours[a][i] = Integer.parseInt(f[4], 16);
                // The sixth field is a reach number or the word top; without it, reach is 0 and
                // the frame is not top-anchored.
                reaches[a][i] = f.length > 5 && !f[5].equals("top") ? Integer.parseInt(f[5]) : 0;
                topAnchored[a][i] = f.length > 5 && f[5].equals("top");
            }
        }
    }

    // 资源包 m: 第 0-3 条各关数值, 第 4 条全局数值, 第 5-8 条各关地图与角色
    static List<byte[]> tables() throws IOException {
        List<byte[]> entries = new ArrayList<>();
        List<List<String[]>> levels = new ArrayList<>();
        for (int level = 0; level < 4; level++) {
            levels.add(lines("level" + level + ".txt"));
            List<String[]> actors = actors(levels.get(level), LEVEL_SIZES[level]);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Values are written column by column, each column for all actors: x and y as ints, a
            // block of int zeros for -1, patrol distance as ints, then column 5 as shorts and 6-7
            // as bytes.
            for (int column : new int[] { 1, 2, -1, 4 }) {
                for (String[] actor : actors) {
                    out.writeInt(column < 0 ? 0 : Integer.parseInt(actor[column]));
                }
            }
            for (String[] actor : actors) {
                out.writeShort(Integer.parseInt(actor[5]));
            }
            for (int column = 6; column <= 7; column++) {
                for (String[] actor : actors) {
                    out.writeByte(Integer.parseInt(actor[column]));
                }
            }
            entries.add(bytes.toByteArray());
        }
        entries.add(globalTables());
        // Map entries follow the global entry, so level n's map is entry 5 + n.
        for (int level = 0; level < 4; level++) {
            List<String[]> lines = levels.get(level);
            String[] size = lines.get(0);
            int rows = Integer.parseInt(size[1]);
            int columns = Integer.parseInt(size[2]);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(rows);
            out.writeShort(columns);
            // The last two size fields are written as ints after the row and column shorts.
            out.writeInt(Integer.parseInt(size[3]));
            out.writeInt(Integer.parseInt(size[4]));
            for (int row = 0; row < rows; row++) {
                String line = lines.get(1 + row)[0];
                for (int col = 0; col < columns; col++) {
                    // Each character becomes its index in this string, '.' 0, '#' 1, '-' 8; short
                    // rows pad with '.', and an unlisted character gives -1, written as byte 0xFF.
                    out.writeByte(".#/\\~5=7-".indexOf(col < line.length() ? line.charAt(col) : '.'));
                }
            }
            // Kind as a byte and frame as a short for each actor, in the same padded order as the
            // level's value entry.
            for (String[] actor : actors(lines, LEVEL_SIZES[level])) {
                out.writeByte(Integer.parseInt(actor[0]));
                out.writeShort(Integer.parseInt(actor[3]));
            }
            entries.add(bytes.toByteArray());
        }
        return entries;
    }

    // 关卡文件: size 行、地图各行, 然后每个角色一行: 种类 x y 帧 巡逻距离 初始能量 追击距离 出手距离;
    // 不足本关角色数时用藏起的特效 (种类 1) 补齐
    static List<String[]> actors(List<String[]> lines, int count) {
        int rows = Integer.parseInt(lines.get(0)[1]);
        // Actor lines start right after the size line and the rows map lines.
        List<String[]> actors = new ArrayList<>(lines.subList(1 + rows, lines.size()));
        // A list longer than count is kept whole; only shorter ones are padded.
        while (actors.size() < count) {
            actors.add(new String[] { "1", "0", "0", "0", "0", "0", "0", "0" });
        }
        return actors;
    }

    // data/tables.txt: "kind 种类 生命 hitWidth hitWidth 朝向 奖励 速度 下落速度" 各行与有名字的数组
    static byte[] globalTables() throws IOException {
        // A kind absent from tables.txt stays all zero; a repeated kind line overwrites the
        // earlier one.
        int[][] kinds = new int[52][7];
        Map<String, String[]> named = new HashMap<>();
        for (String[] f : lines("tables.txt")) {
            if (f[0].equals("kind")) {
                for (int i = 0; i < 7; i++) {
                    kinds[Integer.parseInt(f[1])][i] = Integer.parseInt(f[2 + i]);
                }
            } else {
                // A repeated name replaces the earlier line.
                named.put(f[0], f);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int s = ARCHIVES.indexOf('s');
        for (int i = 0; i < IMAGE_COUNTS[s]; i++) {
            // Archive s frames get nine byte values each; values outside a byte keep only their
            // low 8 bits.
            for (int box : boxes(s, i)) {
                out.writeByte(box);
            }
        }
        int e = ARCHIVES.indexOf('e');
        // Archive e frames get nine shorts plus a 0, ten shorts per frame.
        for (int i = 0; i < IMAGE_COUNTS[e]; i++) {
            for (int box : boxes(e, i)) {
                out.writeShort(box);
            }
            out.writeShort(0);
        }
        // Kind columns follow each other: column 0 as shorts, 1-3 as bytes, 4-6 as ints, each for
        // all 52 kinds.
        for (int[] kind : kinds) {
            out.writeShort(kind[0]);
        }
        for (int column = 1; column <= 3; column++) {
            for (int[] kind : kinds) {
                out.writeByte(kind[column]);
            }
        }
        for (int column = 4; column <= 6; column++) {
            for (int[] kind : kinds) {
                out.writeInt(kind[column]);
            }
        }
        for (String name : new String[] { "idleOffsets", "idleOffsetsB", "shotSeq", "attackSeq", "patrolSeq", "retreatSeq" }) {
            String[] f = named.get(name);
            // Only the values go out, with no name or count, so the reader must know each array's
            // length.
            for (int i = 1; i < f.length; i++) {
                out.writeByte(Integer.parseInt(f[i]));
            }
        }
        return bytes.toByteArray();
    }

    // 一帧的碰撞框: 偏移, 身体 (到后缘距离, 顶部在脚上多高, 宽, 高), 攻击框 (身体向前延长攻击距离)
    static int[] boxes(int a, int i) {
        int w = sizes[a][2 * i];
        int h = sizes[a][2 * i + 1];
        int reach = reaches[a][i];
        // A 20x30 top-anchored frame gives {0,10,0,20,30,10,0,20,30}: no height above the feet and
        // no reach.
        if (topAnchored[a][i]) {
            return new int[] { 0, w / 2, 0, w, h, w / 2, 0, w, h };
        }
        // With w 20, h 30, reach 8: archive s gives {0,10,30,20,28,10,30,28,28}, widening only the
        // attack box; other archives also move its back edge, giving 18 in place of 10.
        if (ARCHIVES.charAt(a) == 's') {
            return new int[] { 0, w / 2, h, w, h - 2, w / 2, h, w + reach, h - 2 };
        }
        return new int[] { 0, w / 2, h, w, h - 2, w / 2 + reach, h, w + reach, h - 2 };
    }

    static byte[] png(int w, int h, int colour) throws IOException {
        // TYPE_INT_RGB has no alpha, so each image is one opaque colour.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // 文本: 每行一条, 以换行结尾
    static byte[] text(String name) throws IOException {
        String text = new String(Files.readAllBytes(DATA.resolve("text").resolve(name + ".txt")), StandardCharsets.UTF_8);
        // A newline is added only when missing, so every line, the last included, ends with one.
        return (text.endsWith("\n") ? text : text + "\n").getBytes(StandardCharsets.UTF_8);
    }

    // 0.25 秒的静音: 8000Hz 8 位单声道 wav
    static byte[] silence() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int samples = 2000;
        out.writeBytes("RIFF");
        // WAV numbers are little-endian but DataOutputStream writes big-endian, hence
        // reverseBytes; the RIFF size is 36 header bytes after this field plus the data, 36 + 2000
        // = 2036.
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        // Byte rate equals sample rate because each sample is one byte on one channel.
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            // 128 is the midpoint of unsigned 8-bit PCM, which is silence.
            out.writeByte(128);
        }
        return bytes.toByteArray();
    }

    // 资源包: 条目数 (short), 每条长度 (int) 加数据
    static void archive(char name, List<byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(entries.size());
        for (byte[] entry : entries) {
            out.writeInt(entry.length);
            out.write(entry);
        }
        Files.write(OUT.resolve(name + ".dat"), bytes.toByteArray());
    }

    // 去掉空行与 ; 注释, 按空白分列
    static List<String[]> lines(String name) throws IOException {
        List<String[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(DATA.resolve(name), StandardCharsets.UTF_8)) {
            line = line.trim();
            // Only lines starting with ; are dropped; a ; later in a line stays as data.
            if (!line.isEmpty() && !line.startsWith(";")) {
                // Trimming first means split never gives an empty first field.
                result.add(line.split("\\s+"));
            }
        }
        return result;
    }
}
