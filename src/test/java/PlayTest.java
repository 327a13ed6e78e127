/*
 * Plays level one and a few later levels through the Phone harness, checking walking, jumping,
 * landing on tile tops, swimming, knock-back, one hit per swing and death by falling or damage.
 * Most tests place the player by writing x, y and state directly, run frames, then read state,
 * position, game state and static flags and counters. The assertion messages tie player state 4 to
 * standing, 6 to being in water and game state 21 to death; state 3 is what walking off an edge
 * gives. Tiles are 22 pixels high, so the ground at y 550 is row 25's top.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// 第一关的玩法: 走、跳、过水、打倒敌人、受伤、阵亡后重来; 以及落地、失足、击中、阵亡的规则
public class PlayTest {
    @Test
    public void playLevelOne() throws Exception {
        Phone phone = new Phone().toMenu().toLevelOne();
        GameWorld game = phone.game();
        StageActor player = phone.player();
        assertEquals(16, game.gameState);
        int x = player.x;
        phone.hold(-4, 6);
        assertTrue("walks right", player.x > x);
        x = player.x;
        phone.hold(-3, 2);
        assertTrue("walks left", player.x < x);
        phone.hold(50, 6);
        // Any y under 550 means the player is in the air; after 20 more frames he must be back on
        // the ground exactly.
        assertTrue("jumps", player.y < 550);
        phone.frames(20);
        assertEquals(550, player.y);

        // Actor 7 is the walker; the loop walks right until contact sets struck, capped at 100
        // steps.
        StageActor walker = game.actors[7];
        for (int i = 0; i < 100 && !player.struck; i++) {
            phone.hold(-4, 1);
        }
        assertTrue("hurt by the walker", player.hitPoints < StageActor.baseHitPoints[0]);
        phone.frames(20);
        for (int i = 0; i < 200 && !walker.hidden; i++) {
            // Each step either closes the gap and turns toward the walker, or, once within 30
            // pixels and facing it, swings with 5 and waits five frames; facing 0 goes with -4 and
            // facing 1 with -3.
            int toward = walker.x < player.x ? -3 : -4;
            if (Math.abs(walker.x - player.x) > 30 || player.facing != (toward == -4 ? 0 : 1)) {
                phone.hold(toward, 1);
            } else {
                phone.press(53);
                phone.frames(5);
            }
        }
        assertTrue("the walker is defeated", walker.hidden);

        for (int i = 0; i < 100 && player.state != 6; i++) {
            phone.hold(-4, 1);
        }
        assertEquals("in the water", 6, player.state);
        phone.frames(10);
        assertTrue("floats below the surface", player.y > 550);

        // With one hit point left, walking right from x 1000 must end the life, game state 21,
        // within 100 steps.
        player.hitPoints = 1;
        player.x = 1000;
        player.y = 550;
        player.state = 4;
        for (int i = 0; i < 100 && game.gameState == 16; i++) {
            phone.hold(-4, 1);
        }
        assertEquals("dies", 21, game.gameState);
        // 40 frames after death the level restarts at screen 17; skipping it leaves level 1 loaded
        // with a player at full base hit points.
        phone.frames(40);
        assertEquals("the level starts again", 17, MainMenuCanvas.screenId);
        phone.press(-7);
        assertEquals(10, MainMenuCanvas.screenId);
        assertEquals(1, game.level);
        assertEquals(StageActor.baseHitPoints[0], phone.player().hitPoints);
    }

    @Test
    public void landsOnTheTileTopAndSinksIntoWater() throws Exception {
        Phone phone = new Phone().toMenu().toLevelOne();
        StageActor player = phone.player();
        // A drop from y 480 at x 200 must stop on the tile top at 550, not inside it; the same
        // drop at x 700 must end swimming with counter 21 at 0.
        player.x = 200;
        player.y = 480;
        player.state = 3;
        phone.frames(12);
        assertEquals(4, player.state);
        assertEquals(550, player.y);
        player.x = 700;
        player.y = 480;
        player.state = 3;
        phone.frames(20);
        assertEquals(6, player.state);
        assertEquals(0, StageActor.counters[21]);
    }

    @Test
    public void jumpingOntoABlockLandsOnItsTop() throws Exception {
        // In level 2 the tomb door stops the player at x 74; jump held, then right for 12 frames
        // must land on the door top, 10 rows of 22 pixels, y 220.
        Phone phone = new Phone().toMenu().toLevel(2);
        phone.frames(10);
        StageActor player = phone.player();
        assertEquals("stopped by the tomb door", 74, player.x);
        // 50 is pressed and never released, so jump stays held for the rest of the test.
        phone.canvas.keyPressed(50);
        phone.frames(2);
        phone.canvas.keyPressed(-4);
        phone.frames(12);
        phone.canvas.keyReleased(-4);
        phone.frames(8);
        assertEquals(4, player.state);
        assertEquals("on the door, not inside it", 10 * 22, player.y);
    }

    @Test
    public void walkingOffAnEdgeFalls() throws Exception {
        Phone phone = new Phone().toMenu().toLevelOne();
        StageActor player = phone.player();
        // Six frames right from x 2200 reach the edge and give state 3; 20 frames later y is past
        // 600, below the 550 ground.
        player.x = 2200;
        phone.hold(-4, 6);
        assertEquals(3, player.state);
        phone.frames(20);
        assertTrue(player.y > 600);
    }

    @Test
    public void aFallBesideAPitWallEndsOnTheWallOrInThePit() throws Exception {
        Phone phone = new Phone().toMenu().toLevelOne();
        StageActor player = phone.player();
        // A fall at x 2260 from y 500 must land on the far wall at 550; from x 2220, walking right
        // must not pass x 2256 and must end the life.
        player.x = 2260;
        player.y = 500;
        player.state = 3;
        phone.frames(10);
        assertEquals("on the far wall", 4, player.state);
        assertEquals(550, player.y);
        player.x = 2220;
        phone.hold(-4, 30);
        assertTrue("stopped beside the wall", player.x <= 2256);
        assertEquals(21, phone.game().gameState);
    }

    @Test
    public void nothingHoldsThePlayerOverAPit() throws Exception {
        Phone phone = new Phone().toMenu().toLevelOne();
        // Knock-back from x 2210 with facing 1 must carry the player into the pit and end the
        // life.
        phone.player().x = 2210;
        phone.player().facing = 1;
        phone.game().hurtPlayer(1);
        phone.frames(30);
        assertEquals("knocked into the pit", 21, phone.game().gameState);
        // A fresh Phone restarts play; standing at x 2244, y 580 in the pit's bottom row must
        // still kill.
        phone = new Phone().toMenu().toLevelOne();
        StageActor player = phone.player();
        player.x = 2244;
        player.y = 580;
        player.state = 4;
        phone.frames(20);
        assertEquals("left standing in its bottom row", 21, phone.game().gameState);
    }

    @Test
    public void theSpecialMoveInWaterStopsAtTheBank() throws Exception {
        Phone phone = new Phone().toMenu().toLevelOne();
        StageActor player = phone.player();
        // Dropped in water at x 760, the player faces left, then holds 5 for 35 frames; the move
        // must stop at x 670 or more with the player still swimming.
        player.x = 760;
        player.y = 480;
        player.state = 3;
        phone.frames(20);
        phone.press(-3);
        phone.hold(53, 35);
        phone.frames(20);
        assertEquals("still swimming", 6, player.state);
        assertTrue("stopped at the bank's edge", player.x >= 670);
        int x = player.x;
        phone.hold(-4, 10);
        assertTrue("swims away from it", player.x > x);
        // A shorter move followed by a jump held for 3 frames must bring the player onto the bank
        // top at 550.
        phone.hold(-3, 25);
        phone.hold(53, 12);
        phone.frames(28);
        phone.hold(50, 3);
        phone.frames(30);
        assertEquals("ended in a jump: on the bank's top", 550, player.y);
    }

    @Test
    public void aSwimmerClimbsOutWhereTheBankLetsHimThrough() throws Exception {
        Phone phone = new Phone().toMenu().toLevelOne();
        StageActor player = phone.player();
        player.x = 760;
        player.y = 480;
        player.state = 3;
        phone.frames(20);
        // Holding right for 40 frames must climb out where the bank allows, stand at 550 and walk
        // past x 900.
        phone.hold(-4, 40);
        assertEquals("on the bank", 4, player.state);
        assertEquals(550, player.y);
        assertTrue("walks on", player.x > 900);
    }

    @Test
    public void aSwimmerStopsAtTheMapsRightEnd() throws Exception {
        Phone phone = new Phone().toMenu().toLevelOne();
        StageActor player = phone.player();
        player.x = 4590;
        player.y = 480;
        player.state = 3;
        phone.frames(20);
        // y 585 keeps the player under the surface; the furthest x is the map width in pixels
        // minus 10, columns * 22 - 10.
        player.y = 585;
        phone.hold(-4, 45);
        assertEquals("still swimming", 6, player.state);
        assertEquals("stopped at the edge", phone.game().map.columns * 22 - 10, player.x);
    }

    @Test
    public void aSwimmerUnderTheSurfaceComesBackUpToIt() throws Exception {
        Phone phone = new Phone().toMenu().toLevel(3);
        // Level 3 also opens with a dialogue at game state 23, closed as in toLevelOne.
        for (int i = 0; i < 100 && phone.game().gameState != 23; i++) {
            phone.frames(1);
        }
        phone.press(-5);
        StageActor player = phone.player();
        player.x = 904;
        player.y = 220;
        player.state = 3;
        phone.frames(20);
        // Pushed down to y 308, a short jump press must bring the swimmer back up: row 12's top is
        // 264, so y must end below 304.
        player.y = 308;
        phone.hold(50, 2);
        phone.frames(30);
        assertEquals(6, player.state);
        assertTrue("floats at the surface", player.y < 12 * 22 + 40);
    }

    @Test
    public void aSwingHitsAnEnemyOnce() throws Exception {
        Phone phone = new Phone().toMenu().toLevelOne();
        StageActor player = phone.player();
        StageActor soldier = phone.game().actors[8];
        player.x = soldier.x - 20;
        player.facing = 0;
        // Flag 37 is set and actor 8 is the soldier; each swing is a new press with six frames
        // after it, and must cost exactly one hit point, so two swings give hitPoints - 1 then -
        // 2.
        StageActor.flags[37] = true;
        int hitPoints = soldier.hitPoints;
        phone.press(53);
        phone.frames(6);
        assertEquals(hitPoints - 1, soldier.hitPoints);
        player.x = soldier.x - 20;
        phone.press(53);
        phone.frames(6);
        assertEquals(hitPoints - 2, soldier.hitPoints);
    }

    @Test
    public void aHurtPlayerIsKnockedBackAndSafeForAWhile() throws Exception {
        Phone phone = new Phone().toMenu().toLevelOne();
        GameWorld game = phone.game();
        StageActor player = phone.player();
        int x = player.x;
        int hitPoints = player.hitPoints;
        // Damage applies at once and sets struck; 12 frames later the player has landed further
        // left. A hit then is ignored, but after 47 more frames another lands: 2 then 4 points
        // lost.
        game.hurtPlayer(2);
        assertEquals(hitPoints - 2, player.hitPoints);
        assertTrue(player.struck);
        phone.frames(12);
        assertFalse("landed", player.struck);
        assertTrue("knocked back", player.x < x);
        game.hurtPlayer(2);
        assertEquals("safe after landing", hitPoints - 2, player.hitPoints);
        phone.frames(47);
        game.hurtPlayer(2);
        assertEquals(hitPoints - 4, player.hitPoints);
    }

    @Test
    public void knockedIntoTheWaterSwims() throws Exception {
        Phone phone = new Phone().toMenu().toLevelOne();
        StageActor player = phone.player();
        player.x = 640;
        player.facing = 1;
        phone.game().hurtPlayer(1);
        phone.frames(30);
        assertEquals(6, player.state);
        assertTrue(player.y > 550);
    }

    @Test
    public void fallingIntoAPitKills() throws Exception {
        Phone phone = new Phone().toMenu().toLevelOne();
        StageActor player = phone.player();
        // A fall into the pit at x 2250 must kill, leaving the player on frame 6.
        player.x = 2250;
        player.y = 560;
        player.state = 3;
        phone.frames(20);
        assertEquals(21, phone.game().gameState);
        assertEquals(6, player.animFrame);
    }
}
