/*
 * Plays through all three bosses with a simulated phone: it places the player near each boss, runs
 * the fight helper until the level changes, and checks the story or loading screen, the level
 * number and the saved progress after each one. After the last boss it waits for the ending to
 * return to the title at level 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// 三个头目依次打完, 每关之后是下一关的故事, 进度记入存档
public class BossTest {
    @Test
    public void threeBossesInTurnThenTheEnding() throws Exception {
        Phone phone = new Phone().toMenu().toLevelOne();
        GameWorld game = phone.game();
        // Placed near the end of level one; holding -4 for 24 frames must raise flags[70], which
        // wakes the first boss.
        phone.player().x = 4250;
        phone.player().y = 506;
        phone.hold(-4, 24);
        assertTrue("dropped into the water demon's place", StageActor.flags[70]);
        for (int i = 0; i < 200 && game.gameState != 23; i++) {
            phone.frames(1);
        }
        // The water demon's sequence shows texts 7, 8, 7 and 9, one press each.
        int[] texts = { 7, 8, 7, 9 };
        for (int i = 0; i < texts.length; i++) {
            assertEquals("the water demon's dialog", texts[i], game.dialogText);
            phone.press(-5);
        }
        assertEquals(16, game.gameState);
        fight(phone, 19, 1);
        assertEquals("level 2's story", 17, MainMenuCanvas.screenId);
        assertEquals(2, game.level);
        assertEquals("progress saved", 2, GameCanvas.readSaveByte(1));

        phone.press(-7);
        phone.player().x = 2800;
        fight(phone, 41, 2);
        assertEquals("level 3's loading", 24, MainMenuCanvas.screenId);
        assertEquals(3, GameCanvas.readSaveByte(1));

        phone.frames(25);
        phone.player().x = 400;
        fight(phone, 47, 3);
        assertEquals("the ending", 17, MainMenuCanvas.screenId);
        assertEquals(4, game.level);
        for (int i = 0; i < 500 && MainMenuCanvas.screenId == 17; i++) {
            phone.frames(1);
        }
        assertEquals("back to the title", 2, MainMenuCanvas.screenId);
        assertEquals(0, game.level);
    }

    // 走近头目出剑, 说完对话, 直到离开这一关; 玩家不会死
    private static void fight(Phone phone, int kind, int level) throws Exception {
        GameWorld game = phone.game();
        for (int i = 0; i < 4000 && game.level == level; i++) {
            StageActor player = game.actors[0];
            // Hit points are refilled every step, so the player never dies.
            player.hitPoints = 10;
            StageActor boss = player;
            for (int k = 0; k < game.actors.length; k++) {
                if (game.actors[k].kind == kind) {
                    boss = game.actors[k];
                }
            }
            // -3 moves toward smaller x and -4 toward larger x; facing 0 goes with -4, so the
            // player attacks only when within 50 pixels and facing the boss.
            int toward = boss.x < player.x ? -3 : -4;
            if (game.gameState == 23) {
                phone.press(-5);
            } else if (Math.abs(boss.x - player.x) > 50 || player.facing != (toward == -4 ? 0 : 1)) {
                phone.hold(toward, 1);
            } else {
                phone.press(53);
            }
        }
    }
}
