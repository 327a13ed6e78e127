/*
 * Loads the real resources through a simulated phone once for the whole class and checks them
 * against what the game code indexes: the frame tables against the sprite sizes, the text tables
 * against the entries the screens read, and each level's actor list, boss and fixed positions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// 资源包按游戏读取的方式读出来, 内容合乎代码的要求
public class DataTest {
    static MainMenuCanvas menu;

    @BeforeClass
    public static void load() throws Exception {
        Phone phone = new Phone();
        phone.frames(3);
        menu = phone.menu();
    }

    @Test
    public void picturesMatchTheFrameTables() {
        GameWorld game = menu.game;
        // 102 player frames of 9 values each; value 3 must equal the sprite width and value 2 its
        // height, the box that updateProbe builds.
        assertEquals(102 * 9, StageActor.frameBoxes.length);
        for (int frame = 0; frame < 102; frame++) {
            assertEquals(game.playerSprites.width(frame), StageActor.frameBoxes[frame * 9 + 3]);
            assertEquals(game.playerSprites.height(frame), StageActor.frameBoxes[frame * 9 + 2]);
        }
        for (int frame = 0; frame < 179; frame++) {
            assertTrue(game.enemySprites.width(frame) > 0);
        }
        assertEquals(0, StageActor.frameBoxesWide[159 * 10 + 2]);
        assertTrue(game.items.height(24) >= 158);
        assertTrue(menu.iconImages.width(24) > 0);
    }

    @Test
    public void textsHoldWhatTheScreensRead() {
        assertTrue(menu.titleText0.count >= 62 + 13);
        assertTrue(menu.titleText1.count >= 11 + 13);
        assertTrue(menu.titleText2.count >= 1 + 13);
        // Hint entries that the screens show by index must exist and be non-empty.
        int[] used = { 0, 4, 7, 8, 9, 10, 18, 20, 21, 22, 23, 25, 26, 27 };
        for (int i = 0; i < used.length; i++) {
            assertTrue("hint " + used[i], menu.hintsText.get(used[i]).length() > 0);
        }
        // The wrap counts must add up to the whole text, so no character is dropped.
        byte[] lines = TextList.wrap(menu.hintsText.get(0), 200, 8);
        int chars = 0;
        for (int i = 1; i <= lines[0]; i++) {
            chars += lines[i];
        }
        assertEquals(menu.hintsText.get(0).length(), chars);
    }

    @Test
    public void levelsHoldTheirActorsAndFixedPlaces() {
        GameWorld game = menu.game;
        int[] bosses = { 0, 19, 41, 47 };
        for (int level = 1; level <= 3; level++) {
            game.level = level;
            game.loadLevel();
            assertEquals(StageActor.levelSizes[level], game.actors.length);
            int boss = 0;
            for (int i = 0; i < game.actors.length; i++) {
                if (game.actors[i].kind == bosses[level]) {
                    boss = i;
                }
            }
            assertTrue("boss of level " + level, boss > 0);
        }
        game.level = 1;
        game.loadLevel();
        // Level 1 must reach at least row 27 and column 197.
        assertTrue(game.map.rows >= 27 && game.map.columns >= 197);
        // 654 also equals 27*22+60, the depth at which play treats the player as fallen out of a
        // 27-row map.
        assertEquals(654, game.map.baseY + game.enemySprites.height(97));
        // 25*22+7 = 557.
        assertEquals(StageActor.dropPositionsY[0], 25 * 22 + 7);
        assertEquals(9, StageActor.shotSeq[StageActor.shotSeq.length - 1]);
        assertEquals(4, StageActor.attackSeq[StageActor.attackSeq.length - 1]);
    }
}
