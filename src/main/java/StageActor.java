/*
 * Simulates and draws the actors of a tile-based stage: the player, who is always stage.actors[0],
 * plus enemies, a scripted boss and the companion effect actors they drive. Most state lives in
 * the static flags and counters arrays, which every instance shares, and in static tables that
 * loadTables and loadLevelTables read from an archive; the constructor and spawnAt index those
 * tables, so both loaders must run before any actor is built or respawned. The per-tick entry
 * points are update, updateControls and the start* step methods for the player, and updateEnemy
 * and moveEnemy for the other actors. Enemy, boss, warrior and mage behaviour are mode-driven
 * state machines that move companion actors found at fixed offsets from the owner's index or
 * through GameWorld slot tables. The collision helpers map frame boxes onto the 22-pixel tile grid
 * of stage.map, and draw renders one actor per call from its kind, facing and animation frame.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Every instance shares the static flags and counters, whose indices keep fixed meanings across
 * methods: for example, flags[0] blocks a third chained jump, counters[47] is the boss step cursor
 * and counters[48] counts ticks within a step. Many instance methods act on stage.actors[0] or
 * stage.actors[idx] rather than on this. Several others read bare fields such as state, facing, x,
 * y or mode, so the instance they are called on changes the result.
 */
public final class StageActor {

    // ---------------------------------------------------------------------
    //  Class-level static shared state
    // ---------------------------------------------------------------------

    // Shared boolean state flags
    static boolean[] flags = new boolean[71];
    // Shared integer state counters
    static int[] counters = new int[67];

    // ---------------------------------------------------------------------
    //  Class-level static animation and offset tables
    // ---------------------------------------------------------------------

    static byte[] recoverFrames = { 45, 45, 46, 46, 47, 47, 48, 48, 49, 49, 50, 50, 51, 51, 52, 52, 53, 53, 54, 54, 55,
            55, 56, 56, 57, 57, 58, 58, 59, 59, 60, 60, 61, 61, 62, 62, 63, 63, 64, 64, 65, 65, 65, 65, 65, 65, 65, 65,
            65 };
    /**
     * Body frames for updateHeader, one per tick through counters[62]; after all 16 the counter
     * wraps to 0 and flags[61] is cleared.
     */
    static byte[] bannerSeq = { 86, 86, 86, 86, 86, 87, 89, 89, 88, 88, 89, 89, 88, 88, 89, 89 };
    /**
     * Horizontal offsets for the four drop actors at idx+6..idx+9, indexed by drop - idx - 6 and
     * subtracted from the boss x in runState steps 4 and 9; with the boss at x 1000 they land at
     * 967, 989, 1011 and 1033.
     */
    static byte[] dropOffsetsX = { 33, 11, -11, -33 };
    /**
     * Absolute y given to those same four drop actors; 557 equals (24 + 1) * 22 + 7, the largest
     * dust y updateControls can produce once it clamps the row to 24.
     */
    static short[] dropPositionsY = { 557, 557, 557, 557 };
    /**
     * Player frames shown in order by startTaunt, one per call through counters[53]; after the
     * fifth the counter resets and flags[53] is cleared.
     */
    static byte[] spriteFrames = { 17, 18, 19, 20, 7 };
    /**
     * Frames played once by updateAirborne while a dead player falls, indexed by counters[19];
     * when counters[19] reaches the length 4, the animation switches to frames 4 and 5.
     */
    static byte[] landFrames = { 2, 2, 3, 3 };
    /**
     * Horizontal offsets of the ten debris pieces in the boss defeat sequence, indexed by
     * counters[57] / 4; added to the boss x when it faces 0 and subtracted when it faces 1. The
     * last five entries repeat the first five.
     */
    static byte[] debrisOffsetX = { 45, 2, -22, -42, 27, 45, 2, -22, -42, 27 };
    /**
     * Heights above the boss y for the same ten debris pieces, always subtracted.
     */
    static byte[] debrisOffsetY = { 20, 3, 30, 15, 40, 20, 3, 30, 15, 40 };
    /**
     * Debris facing used when the boss faces 0; debrisFacingLeft holds the opposite value for
     * every piece and is used when the boss faces 1, so each piece mirrors with the boss.
     */
    static byte[] debrisFacingRight = { 0, 0, 1, 1, 0, 0, 0, 1, 1, 0 };
    static byte[] debrisFacingLeft = { 1, 1, 0, 0, 1, 1, 1, 0, 0, 1 };
    /**
     * Warrior frames cycled by playIntro and updateRunBack as counters[60] % 12; each frame value
     * is held for three ticks.
     */
    static byte[] introFrames = { 24, 24, 24, 25, 25, 25, 26, 26, 26, 25, 25, 25 };
    /**
     * Frames for the companion at idx+2 in updateSpread, one per tick for counters[60] 0..7.
     */
    static byte[] spreadFrames = { 33, 34, 35, 34, 35, 34, 35, 34 };
    /**
     * Warrior body frames in updateRetreat, one per tick. Each value also picks the motion: 28
     * moves 6, 29 moves 14 and rises 7, and 30 moves 7 and drops 7. Summed over the list, that is
     * 48 pixels forward with no net change in height.
     */
    static byte[] retreatFrames = { 24, 28, 29, 29, 30, 30, 24 };
    /**
     * Horizontal offset of the charge effect at idx+4 for counters[60] 0..23, added or subtracted
     * by facing; the second twelve entries repeat the first twelve.
     */
    static byte[] chargeOffsetX = { 31, 29, 29, 29, 28, 31, 14, 8, 6, -11, -17, -17, 31, 29, 29, 29, 28, 31, 14, 8, 6,
            -11, -17, -17 };
    /**
     * Matching heights above the warrior y for the charge effect, always subtracted.
     */
    static byte[] chargeOffsetY = { 18, 25, 25, 3, 7, 4, 5, 11, 13, 26, 33, 35, 18, 25, 25, 3, 7, 4, 5, 11, 13, 26, 33,
            35 };
    /**
     * Mage walk frames, indexed by (counters[63] % 12) / 3, so each of the four entries lasts
     * three ticks; index 0 is also the frame held once walking stops.
     */
    static short[] walkFrames = { 126, 128, 126, 127 };
    /**
     * Mage frames for updateVanish, indexed by counters[63] / 2 over ten ticks.
     */
    static short[] vanishFrames = { 126, 117, 118, 119, 120 };
    /**
     * The same frames in reverse for updateRetreatTimer, so the mage reappears by playing the
     * vanish sequence backward.
     */
    static short[] emergeFrames = { 120, 119, 118, 117, 126 };
    /**
     * Horizontal offsets of the blast effect at idx+2 for counters[63] 0..23 in updateBlast,
     * mirrored by facing.
     */
    static byte[] blastOffsetX = { -13, -13, -12, -15, -13, -9, 21, 15, 20, 16, 17, 19, -10, -11, -9, -10, -9, -12,
            -14, -15, -15, -15, -15, -13 };
    /**
     * Matching heights above the mage y for the blast effect, always subtracted.
     */
    static byte[] blastOffsetY = { 36, 28, 31, 29, 27, 22, 36, 29, 31, 32, 30, 30, 10, -2, 4, 1, 1, -1, 51, 40, 46, 44,
            44, 45 };
    /**
     * Mage body frames for updateThrow, indexed by counters[63] / 2; the throw ends when the
     * counter reaches 13, so index 6 is shown for one tick only.
     */
    static short[] throwFrames = { 126, 126, 126, 121, 126, 122, 126 };

    // ---------------------------------------------------------------------
    //  Class-level static tables (populated by loadTables)
    // ---------------------------------------------------------------------

    // Player frame boxes, 9 bytes per frame
    static byte[] frameBoxes;

    // Enemy frame boxes, 10 shorts per frame
    static short[] frameBoxesWide;

    // Per-kind base hit points
    static short[] baseHitPoints;

    // Per-kind values, one entry per kind
    static byte[] hitWidthTable;
    /**
     * hitHeightTable and facingTable, like the other per-kind tables, hold 52 entries indexed by
     * kind. The constructor copies them into the instance, so kind must be in 0..51.
     */
    static byte[] hitHeightTable;
    static byte[] facingTable;

    // Per-kind derived values
    static int[] rewardTable;
    /**
     * Horizontal pixels per tick used by moveEnemy and the patroller and flyer handlers.
     */
    static int[] speedTable;
    /**
     * Vertical pixels per tick used by moveEnemy and drift.
     */
    static int[] verticalSpeedTable;

    // Idle bobbing offsets
    static byte[] idleOffsets;
    static byte[] idleOffsetsB;

    // Boss step scripts
    static byte[] shotSeq;
    /**
     * shotSeq, attackSeq and patrolSeq drive boss modes 0, 1 and 4 through runState, indexed by
     * counters[48]'s partner cursor counters[47]. runState rewrites attackSeq entries at run time
     * (placeholder 8 becomes 1 or 2 and back), so its contents change during a fight.
     */
    static byte[] attackSeq;
    /**
     * runState wraps counters[47] back to 0 when it reaches this length, but only while the
     * receiver is in mode 4.
     */
    static byte[] patrolSeq;
    /**
     * Run by runEnemyScript whenever the boss is on step 6.
     */
    static byte[] retreatSeq;

    // Per-level actor tables (populated by loadLevelTables)
    static int[] levelXs;
    /**
     * Each per-level table holds levelSizes[level] entries indexed by actor slot, not by kind.
     */
    static int[] levelYs;
    static int[] levelWidths;
    /**
     * Upper bound of an actor's energy while it patrols or chases; energy 0 is the other end.
     */
    static int[] patrolRanges;
    /**
     * Energy that spawnAt gives a slot.
     */
    static short[] initialEnergy;
    /**
     * Half-width of the zone that hitsTarget mode 1 tests around an actor.
     */
    static byte[] chaseRanges;
    /**
     * Width of the strike zone that hitsTarget mode 2 places beyond an actor's frame box.
     */
    static byte[] attackRanges;

    // ---------------------------------------------------------------------
    //  Instance fields
    // ---------------------------------------------------------------------

    GameWorld stage;
    /**
     * Frame index into playerSprites or enemySprites and into frameBoxes or frameBoxesWide, which
     * must cover it.
     */
    int animFrame;
    int kind;
    /**
     * 0 means the actor faces and moves toward larger x, 1 toward smaller x.
     */
    int facing;
    /**
     * Horizontal centre of the sprite: draw and touchesTile subtract half the frame width to find
     * the left edge.
     */
    int x;
    /**
     * Bottom edge of the sprite: draw subtracts the full height, and y grows downward, so rising
     * lowers it.
     */
    int y;
    int hitPoints;
    int hitWidth;
    int hitHeight;
    int effectTicks;
    int reward;
    int stepIndex;
    /**
     * Compared with a threshold (16 or 40) before an enemy attacks, and zeroed when it does.
     */
    int attackCooldown;
    /**
     * Tile row and column last matched by the collision probes; updateControls also uses tileRow
     * to place dust and to find the ground line.
     */
    int tileRow;
    int tileCol;
    /**
     * Smallest y reached while rising, i.e. the highest point; resets to the map bottom, rows *
     * 22.
     */
    int floorY;
    /**
     * Signed horizontal step of the last move, positive toward larger x; slideX, pushY, lean and
     * knockX are similar step records that resetState zeroes.
     */
    int lastStepX;
    int slideX;
    int pushY;
    int lean;
    int knockX;
    /**
     * Hidden actors are switched off and on by the scripts; the constructor starts many kinds
     * hidden.
     */
    boolean hidden;
    int savedY;
    /**
     * Kind of tile contact found by collidesWithTerrain: 1 solid, 2 and 3 slopes, 4 platform top,
     * 5 ledge tile 8.
     */
    int hitType;
    /**
     * Player movement state: update raises the actor while 2 and drops it while 3; landing sets 6
     * on tile 4 and 4 otherwise.
     */
    int state;
    /**
     * prevState and lastState keep the two previous states; update shifts them before choosing a
     * landing state.
     */
    int prevState;
    int lastState;
    /**
     * For patrolling enemies, the distance walked from the start point, kept between 0 and
     * patrolRanges[slot]; for the boss, the horizontal travel summed in step 10.
     */
    int energy;
    /**
     * Accumulated travel used as a phase timer by jumps, lifts and boss steps; each user resets it
     * at its own threshold.
     */
    int distance;
    int energyLimit;
    /**
     * Index 0..15 into the transform and offset tables that draw uses for kind 10.
     */
    int rotation;
    int drawOffsetY;
    int bobY;
    int jitterY;
    /**
     * Toggled by scripts to blink or mask an actor without changing hidden; kind 41 starts with it
     * set.
     */
    boolean vanished;
    /**
     * Selects the branch of an enemy's behaviour handler; the boss, warrior, mage and platform
     * handlers each give the values their own meaning.
     */
    byte mode;
    /**
     * Vertical speed: update subtracts it from y while rising, so positive means upward there, and
     * adds it while falling.
     */
    int velocityY;
    int speed;
    boolean pressed;
    boolean struck;
    int phase;
    int baseFrame;
    /**
     * Hits counted toward thresholds: 20 makes the warrior and mage change mode, and 50 ends the
     * boss attack list.
     */
    int hitsTaken;
    /**
     * Ticks a flyer in mode 3 has been sinking; it is hidden at 20.
     */
    byte fadeTicks;
    boolean active;
    /**
     * Extra downward shift for the player sprite, recomputed on each draw call.
     */
    private int drawLift;

    /**
     * Builds an actor from the per-kind tables, so loadTables must already have run and kind must
     * be in 0..51; every actor starts in state 4. Position and energy come from the caller.
     */
    public StageActor(GameWorld stage, int kind, int x, int y, int energy) {
        this.stage = stage;
        this.kind = kind;
        state = 4;
        this.x = x;
        this.y = y;
        // rows * 22 is the map height in pixels; for example, 30 rows give 660.
        floorY = stage.map.rows * 22;
        this.energy = energy;
        // Both branches set mode 0; kind 47 is listed separately but gets the same value.
        switch (kind) {
        case 47:
            mode = 0;
            break;

        default:
            mode = 0;
            break;
        }
        pressed = false;
        struck = false;
        // Kind 41 starts vanished, matching spawnAt.
        switch (kind) {
        case 41:
            vanished = true;
            break;

        default:
            vanished = false;
            break;
        }
        active = true;
        // The listed kinds start hidden; every other kind starts visible.
        switch (this.kind) {
        case 1:
        case 3:
        case 5:
        case 6:
        case 7:
        case 10:
        case 13:
        case 14:
        case 15:
        case 16:
        case 20:
        case 21:
        case 22:
        case 23:
        case 26:
        case 27:
        case 28:
        case 29:
        case 31:
        case 32:
        case 33:
        case 35:
        case 39:
        case 42:
        case 43:
        case 44:
        case 45:
        case 46:
        case 48:
        case 49:
        case 50:
            hidden = true;
            break;

        default:
            hidden = false;
            break;
        }
        hitType = 0;
        hitPoints = baseHitPoints[this.kind];
        hitWidth = hitWidthTable[this.kind];
        hitHeight = hitHeightTable[this.kind];
        facing = facingTable[this.kind];
        reward = rewardTable[this.kind];
        // The same flag that resetState raises; every construction sets it.
        flags[11] = true;
    }

    // ---------------------------------------------------------------------
    //  loadTables
    // ---------------------------------------------------------------------

    static void loadTables(DataArchive archive) {
        // Reads archive resource 4 in a fixed order: frame boxes, wide frame boxes, eight per-kind
        // tables, two idle tables and four boss step lists. All sizes are hard-coded, so the
        // resource must hold exactly this layout. Any exception ends the method at once, leaving
        // every table after the failing read as it was.
        try {
            DataInputStream s = archive.open(4);
            frameBoxes = null;
            // 918 bytes hold 102 frames of 9. Byte 0 is a horizontal draw shift; bytes 1..4 form a
            // box as offset back from x, offset up from y, width and height. hitsTarget can select
            // a second box at bytes 5..8.
            frameBoxes = new byte[918];
            s.readFully(frameBoxes);
            frameBoxesWide = null;
            // 1790 shorts hold 179 frames of 10. Short 0 is a horizontal draw shift and short 9 a
            // vertical one; shorts 1..4 and 5..8 are two boxes laid out like the player's, chosen
            // by hitsTarget's hitSet.
            frameBoxesWide = new short[1790];
            // readShort and readInt read big-endian values, the DataInputStream rule for every
            // multi-byte read here.
            for (int i = 0; i < 1790; i++) {
                frameBoxesWide[i] = s.readShort();
            }
            baseHitPoints = null;
            // 52 kinds, the size shared by every per-kind table.
            baseHitPoints = new short[52];
            for (int i = 0; i < 52; i++) {
                baseHitPoints[i] = s.readShort();
            }
            hitWidthTable = null;
            hitWidthTable = new byte[52];
            s.readFully(hitWidthTable);
            hitHeightTable = null;
            hitHeightTable = new byte[52];
            s.readFully(hitHeightTable);
            facingTable = null;
            facingTable = new byte[52];
            s.readFully(facingTable);
            rewardTable = null;
            rewardTable = new int[52];
            for (int i = 0; i < 52; i++) {
                rewardTable[i] = s.readInt();
            }
            speedTable = null;
            speedTable = new int[52];
            for (int i = 0; i < 52; i++) {
                speedTable[i] = s.readInt();
            }
            verticalSpeedTable = null;
            verticalSpeedTable = new int[52];
            for (int i = 0; i < 52; i++) {
                verticalSpeedTable[i] = s.readInt();
            }
            idleOffsets = null;
            idleOffsets = new byte[20];
            s.readFully(idleOffsets);
            idleOffsetsB = null;
            idleOffsetsB = new byte[20];
            s.readFully(idleOffsetsB);
            shotSeq = null;
            shotSeq = new byte[7];
            s.readFully(shotSeq);
            attackSeq = null;
            attackSeq = new byte[22];
            s.readFully(attackSeq);
            patrolSeq = null;
            patrolSeq = new byte[13];
            s.readFully(patrolSeq);
            retreatSeq = null;
            retreatSeq = new byte[6];
            s.readFully(retreatSeq);
            // Reached only after the last read succeeds.
            archive.close();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    // ---------------------------------------------------------------------
    //  loadLevelTables
    // ---------------------------------------------------------------------

    // Number of actor entries per level
    static int[] levelSizes = { 3, 124, 96, 105 };

    /**
     * Reads seven slot tables for one level, using the level both as resource number and as index
     * into levelSizes: four int tables, one short table and two byte tables. For level 1, with 124
     * slots, that is 4 * 124 * 4 + 124 * 2 + 124 + 124 = 2480 bytes. Any exception, including a
     * level outside 0..3, is caught and the method returns.
     */
    static void loadLevelTables(DataArchive archive, int level) {
        try {
            DataInputStream s = archive.open(level);
            levelXs = null;
            levelXs = new int[levelSizes[level]];
            for (int i = 0; i < levelSizes[level]; i++) {
                levelXs[i] = s.readInt();
            }
            levelYs = null;
            levelYs = new int[levelSizes[level]];
            for (int i = 0; i < levelSizes[level]; i++) {
                levelYs[i] = s.readInt();
            }
            levelWidths = null;
            levelWidths = new int[levelSizes[level]];
            for (int i = 0; i < levelSizes[level]; i++) {
                levelWidths[i] = s.readInt();
            }
            patrolRanges = null;
            patrolRanges = new int[levelSizes[level]];
            for (int i = 0; i < levelSizes[level]; i++) {
                patrolRanges[i] = s.readInt();
            }
            initialEnergy = null;
            initialEnergy = new short[levelSizes[level]];
            for (int i = 0; i < levelSizes[level]; i++) {
                initialEnergy[i] = s.readShort();
            }
            chaseRanges = null;
            chaseRanges = new byte[levelSizes[level]];
            s.readFully(chaseRanges);
            attackRanges = null;
            attackRanges = new byte[levelSizes[level]];
            s.readFully(attackRanges);
            archive.close();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    // ---------------------------------------------------------------------
    //  draw(Graphics, kind, screenX, screenY, facing, spriteId, actorIdx)
    // ---------------------------------------------------------------------

    public final void draw(Graphics graphics, int kind, int screenX, int screenY, int facing, int spriteId, int actorIdx) {
        // Kinds 0, 45 and 46 use the player sprite set and frameBoxes; all other kinds use
        // enemySprites and frameBoxesWide. screenX is the horizontal centre and screenY the bottom
        // edge, and anchor 20 is Graphics.TOP | LEFT, so each call first converts them into a
        // top-left corner.
        switch (kind) {
        case 0:
        case 45:
        case 46:
        {
            // drawLift follows the player's y in stage.actors[0], not this actor's.
            drawLift = -1;
            // Only level 3 tiles 10 or 11 below the player trigger the lift (see hasPortalNear).
            // The lift is 10 pixels, but whenever y + 10 reaches 440 it is cut so that y plus lift
            // equals 440: y 435 gives 10 - (445 - 440) = 5.
            if (hasPortalNear(0)) {
                drawLift = 10;
                // The do/while(false) runs once; break skips the cut when there is room.
                do {
                    if (stage.actors[0].y + drawLift < 440) {
                        break;
                    }
                    drawLift = 10 - ((stage.actors[0].y + drawLift) - 440);
                } while (false);
            } else {
                drawLift = 0;
            }
            // flags[3] inverts which facing is mirrored: without it facing 1 is drawn mirrored,
            // with it facing 0 is. The byte-0 shift changes sign together with the mirroring.
            if (facing == 0) {
                if (flags[3]) {
                    // With flags[3] set, the player ignores drawOffsetY, bobY and the counters[64]
                    // horizontal offset; only jitterY and drawLift apply.
                    GameCanvas.drawAlignedMirrored(stage.playerSprites.image(spriteId),
                            (screenX - (stage.playerSprites.width(spriteId) >> 1)) + frameBoxes[spriteId * 9],
                            (screenY - stage.playerSprites.height(spriteId)) + jitterY + drawLift, 20);
                } else {
                    // Frame 9 moves one pixel toward larger x when drawn unmirrored.
                    int nudge = 0;
                    if (spriteId == 9) {
                        nudge = -1;
                    }
                    // counters[64] is a shared horizontal offset; drawOffsetY, bobY and jitterY
                    // add vertical offsets, and the - 0 has no effect.
                    graphics.drawImage(stage.playerSprites.image(spriteId),
                            ((screenX - (stage.playerSprites.width(spriteId) >> 1)) - frameBoxes[spriteId * 9]) - nudge + counters[64],
                            (screenY - stage.playerSprites.height(spriteId)) + drawOffsetY + bobY + jitterY - 0 + drawLift, 20);
                }
            } else if (flags[3]) {
                graphics.drawImage(stage.playerSprites.image(spriteId),
                        (screenX - (stage.playerSprites.width(spriteId) >> 1)) - frameBoxes[spriteId * 9],
                        (screenY - stage.playerSprites.height(spriteId)) + jitterY + drawLift, 20);
            } else {
                // Per-frame one-pixel corrections for the mirrored player: frames in the first
                // group shift toward smaller x by 1, the second group toward larger x by 1.
                int nudge = 0;
                switch (spriteId) {
                case 11:
                case 12:
                case 13:
                case 46:
                case 55:
                case 59:
                case 63:
                case 65:
                    nudge = 1;
                    break;

                case 22:
                case 23:
                case 24:
                case 76:
                case 87:
                    nudge = -1;
                    break;

                default:
                    nudge = 0;
                    break;
                }
                GameCanvas.drawAlignedMirrored(stage.playerSprites.image(spriteId),
                        (screenX - (stage.playerSprites.width(spriteId) >> 1) + frameBoxes[spriteId * 9]) - nudge + counters[64],
                        screenY - stage.playerSprites.height(spriteId) + drawOffsetY + bobY + jitterY + drawLift, 20);
            }
            break;
        }

        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 20:
        case 21:
        case 22:
        case 23:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 47:
        case 48:
        case 49:
        case 50:
        case 51:
        {
            // For enemies, facing 0 draws mirrored with the short-0 shift added, and facing 1
            // draws plainly with it subtracted; short 9 lifts the sprite in both. Any other facing
            // draws nothing.
            int nudge = 0;
            // nudge is only set for facing 0; the facing 1 branch subtracts the initial 0.
            switch (facing) {
            case 0:
                switch (spriteId) {
                case 148:
                    nudge = -1;
                    break;

                case 70:
                    nudge = 1;
                    break;

                default:
                    nudge = 0;
                    break;
                }
                // Example: screenX 120, width 30, shift 4 and frame 70 give a left edge of 120 -
                // 15 + 4 + 1 = 110.
                GameCanvas.drawAlignedMirrored(stage.enemySprites.image(spriteId),
                        (screenX - (stage.enemySprites.width(spriteId) >> 1) + frameBoxesWide[spriteId * 10]) + nudge,
                        (screenY - stage.enemySprites.height(spriteId)) - frameBoxesWide[spriteId * 10 + 9], 20);
                break;

            case 1:
                // Only this branch applies the drawn actor's drawOffsetY and jitterY, read from
                // stage.actors[actorIdx].
                graphics.drawImage(stage.enemySprites.image(spriteId),
                        (screenX - (stage.enemySprites.width(spriteId) >> 1) - frameBoxesWide[spriteId * 10]) - nudge,
                        ((screenY - stage.enemySprites.height(spriteId)) + stage.actors[actorIdx].drawOffsetY)
                                - frameBoxesWide[spriteId * 10 + 9] + stage.actors[actorIdx].jitterY, 20);
                break;
            }
            break;
        }

        // Kind 10 is drawn with a transform picked by the actor's rotation; indices 4..15 repeat
        // index 3's transform with no offset. screenX and screenY go to drawSprite without
        // subtracting width or height, and the two facings use mirrored tables with offsets of
        // opposite sign.
        case 10:
        {
            if (facing == 1) {
                int[] transforms = { 0, 5, 3, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6 };
                int[] offsetsX = { 0, 1, 3, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
                int[] offsetsY = { 0, -2, -1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
                GameCanvas.drawSprite(stage.enemySprites.image(spriteId), screenX - offsetsX[stage.actors[actorIdx].rotation],
                        screenY - offsetsY[stage.actors[actorIdx].rotation], transforms[stage.actors[actorIdx].rotation]);
            } else {
                int[] transforms = { 0, 6, 3, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
                int[] offsetsX = { 0, 2, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
                int[] offsetsY = { 0, 1, -1, -2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
                GameCanvas.drawSprite(stage.enemySprites.image(spriteId), screenX + offsetsX[stage.actors[actorIdx].rotation],
                        screenY + offsetsY[stage.actors[actorIdx].rotation], transforms[stage.actors[actorIdx].rotation]);
            }
            break;
        }

        // Once counters[57] reaches 40, which updateBoss sets when the debris sequence ends, the
        // sprite is drawn with transform 1 regardless of facing.
        case 19:
        {
            if (counters[57] == 40) {
                GameCanvas.drawSprite(stage.enemySprites.image(spriteId), screenX - (stage.enemySprites.width(spriteId) >> 1),
                        screenY - stage.enemySprites.height(spriteId), 1);
            } else {
                // Otherwise facing 0 is mirrored and facing 1 is plain, both without frame shifts.
                switch (facing) {
                case 0:
                    GameCanvas.drawAlignedMirrored(stage.enemySprites.image(spriteId), screenX - (stage.enemySprites.width(spriteId) >> 1),
                            screenY - stage.enemySprites.height(spriteId), 20);
                    break;

                case 1:
                    graphics.drawImage(stage.enemySprites.image(spriteId), screenX - (stage.enemySprites.width(spriteId) >> 1),
                            screenY - stage.enemySprites.height(spriteId), 20);
                    break;
                }
            }
            break;
        }

        // Kind 24 uses the opposite mirroring (facing 0 plain) and treats screenY as the top edge,
        // lifted by short 9, instead of subtracting the height.
        case 24:
        {
            if (facing == 0) {
                graphics.drawImage(stage.enemySprites.image(spriteId),
                        (screenX - (stage.enemySprites.width(spriteId) >> 1)) - frameBoxesWide[spriteId * 10],
                        screenY - frameBoxesWide[spriteId * 10 + 9], 20);
            } else {
                GameCanvas.drawAlignedMirrored(stage.enemySprites.image(spriteId),
                        screenX - (stage.enemySprites.width(spriteId) >> 1) + frameBoxesWide[spriteId * 10],
                        screenY - frameBoxesWide[spriteId * 10 + 9], 20);
            }
            break;
        }

        // Kind 33 anchors on its right edge when facing 1 (screenX minus the full width) and on
        // its left edge when mirrored, rather than on its centre.
        case 33:
        {
            if (facing == 1) {
                graphics.drawImage(stage.enemySprites.image(spriteId),
                        (screenX - stage.enemySprites.width(spriteId)) - frameBoxesWide[spriteId * 10],
                        (screenY - stage.enemySprites.height(spriteId)) - frameBoxesWide[spriteId * 10 + 9], 20);
            } else {
                GameCanvas.drawAlignedMirrored(stage.enemySprites.image(spriteId), screenX + frameBoxesWide[spriteId * 10],
                        (screenY - stage.enemySprites.height(spriteId)) - frameBoxesWide[spriteId * 10 + 9], 20);
            }
            break;
        }
        }
    }

    // ---------------------------------------------------------------------
    //  startJump()
    // ---------------------------------------------------------------------

    public final void startJump() {
        // Starts a player jump unless flags[0] is set; that flag rises on the second call since
        // the last resetState, so at most two jumps chain. Launch speed comes from counters[58]: 0
        // gives 14, 1..11 gives 8, 12..22 gives 6 and anything else 4, so 15 gives 6.
        if (!flags[0]) {
            stage.actors[0].state = 2;
            int jumpPower;
            if (counters[58] > 0 && counters[58] <= 11) {
                jumpPower = 8;
            } else if (counters[58] > 11 && counters[58] <= 22) {
                jumpPower = 6;
            } else if (counters[58] == 0) {
                jumpPower = 14;
            } else {
                jumpPower = 4;
            }
            stage.actors[0].velocityY = jumpPower;
            // flags[2] false makes the next update show the take-off frame and return before any
            // movement.
            flags[2] = false;
            counters[11]++;
            flags[30] = true;
            flags[34] = true;
            if (counters[11] == 2) {
                flags[0] = true;
            }
            // Restarts the drift and fall animation cycles and the fall distance, so the new jump
            // begins from the first frames.
            counters[1] = 0;
            counters[2] = 0;
            counters[10] = 0;
            stage.actors[0].distance = 0;
            counters[31] = 0;
        }
    }

    // ---------------------------------------------------------------------
    //  update()
    // ---------------------------------------------------------------------

    public final void update() {
        // Advances the player one tick: it first finishes a landing while flags[1] is set, then,
        // unless this is the take-off tick, applies the rising arc, the falling arc, drift frames
        // and fall frames in that order. The rise tests stage.actors[0].state, while the fall and
        // drift test the receiver's state.
        if (flags[1]) {
            // flags[7] keeps the splash actor following the player for the first landing ticks.
            // touchesTile(true, 4) calls resetState on contact, which clears both flags[1] and
            // flags[7].
            if (flags[7]) {
                // counters[12] counts landing ticks; once it is above 1, flags[7] drops and the
                // next tick takes the else branch.
                if (counters[12] > 1) {
                    flags[7] = false;
                }
                if (!touchesTile(true, 4)) {
                    animFrame = 7;
                    stage.actors[GameWorld.splashSlots[stage.level]].hidden = false;
                    stage.actors[GameWorld.splashSlots[stage.level]].x = x;
                    stage.actors[GameWorld.splashSlots[stage.level]].y = y + 1;
                    stage.actors[GameWorld.splashSlots[stage.level]].facing = facing;
                    stage.actors[GameWorld.splashSlots[stage.level]].animFrame = 36;
                } else {
                    flags[60] = false;
                    state = 6;
                }
                counters[12]++;
            } else {
                // Shifts the state history before the landing state overwrites state.
                lastState = prevState;
                prevState = state;
                if (touchesTile(true, 4)) {
                    flags[60] = false;
                    state = 6;
                } else {
                    animFrame = 84;
                    state = 4;
                }
                // resetState clears flags[1], so this branch runs once per landing.
                resetState();
            }
        }
        // Take-off tick: shows frame 36 for a directional jump (flags[5]) or 77 for a straight
        // one, then returns so motion starts next tick.
        if (!flags[2]) {
            if (flags[5]) {
                animFrame = 36;
            } else {
                animFrame = 77;
            }
            flags[2] = true;
            return;
        }
        // Rise: y drops by velocityY and velocityY falls by 2 each tick. From 14 that is 14 + 12 +
        // 10 + 8 + 6 + 4 + 2 = 56 pixels over seven ticks before velocityY reaches 0 and the state
        // becomes 3.
        if (stage.actors[0].state == 2) {
            y -= velocityY;
            floorY = Math.min(floorY, y);
            velocityY -= 2;
            // counters[58] is pulled toward 0 by the remaining speed and clamped so it never goes
            // negative.
            counters[58] -= velocityY;
            if (counters[58] < 0) {
                counters[58] = 0;
            }
            // When pressedKey equals 0x0fffffff outside level 0 and without a forced jump, the 2
            // just removed is restored and falling starts at once, cutting the jump short.
            if (GameCanvas.pressedKey == 0x0fffffff && stage.level != 0 && !stage.forcedJump) {
                velocityY += 2;
                state = 3;
            }
            if (velocityY == 0) {
                state = 3;
            }
        }
        // Fall: y grows by velocityY, which gains 2 per tick while below 16. From the apex at 0,
        // distance reads 0, 2, 6, 12, 20, 30, so flags[34] is set on the sixth falling tick;
        // flags[32] stops distance from growing.
        if (state == 3 && !flags[1]) {
            y += velocityY;
            if (!flags[32]) {
                distance += velocityY;
            }
            if (distance > 20) {
                flags[34] = true;
            }
            if (velocityY < 16) {
                velocityY += 2;
            }
        }
        // While rising, counters[1] cycles 0..3: ticks 0 and 1 show frame 37 and ticks 2 and 3
        // frame 38 for a directional jump (78 and 79 otherwise). A directional jump moves x by
        // speed each tick, recorded in slideX on the first half and in lastStepX on the second.
        if (state == 2 && flags[2]) {
            switch (counters[1]) {
            case 0:
            case 1:
                if (flags[5]) {
                    animFrame = 37;
                    if (stage.actors[0].facing == 0) {
                        x += speed;
                        slideX = speed;
                    }
                    if (facing == 1) {
                        x -= speed;
                        slideX = -speed;
                    }
                } else {
                    animFrame = 78;
                }
                break;

            case 2:
            case 3:
                if (flags[5]) {
                    animFrame = 38;
                    if (stage.actors[0].facing == 0) {
                        x += speed;
                        lastStepX = speed;
                    }
                    if (stage.actors[0].facing == 1) {
                        x -= speed;
                        lastStepX = -speed;
                    }
                } else {
                    animFrame = 79;
                }
                break;
            }
            counters[1]++;
            counters[1] %= 4;
        }
        // Fall frames alternate 81 and 82 every two ticks, but the first two falling ticks are
        // overridden with 80. The first of those raises flags[6], which shows 85 until
        // counters[10] passes 3: ticks 1-2 show 80, ticks 3-5 show 85, and tick 6 on shows 81/82.
        if (!flags[9] && state == 3 && !flags[7] && !flags[8]) {
            switch (counters[0]) {
            case 0:
            case 1:
                animFrame = 81;
                break;

            case 2:
            case 3:
                animFrame = 82;
                break;
            }
            counters[0]++;
            counters[0] %= 4;
            if (flags[6]) {
                animFrame = 85;
                counters[10]++;
                if (counters[10] > 3) {
                    flags[6] = false;
                }
            }
            if (counters[2] < 2) {
                animFrame = 80;
                counters[2]++;
                if (counters[2] == 1) {
                    flags[6] = true;
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    //  startSwing()
    // ---------------------------------------------------------------------

    public final void startSwing() {
        // Moves the player by a step taken from counters[58] (0 gives 5, 1..11 gives 3, 12..22
        // gives 2, else 0) in this actor's facing. Unless flags[3] is set, the frame steps through
        // 39..44 with counters[6] wrapping at 6.
        int step;
        if (counters[58] > 0 && counters[58] <= 11) {
            step = 3;
        } else if (counters[58] > 11 && counters[58] <= 22) {
            step = 2;
        } else if (counters[58] == 0) {
            step = 5;
        } else {
            step = 0;
        }
        if (facing == 0) {
            stage.actors[0].x += step;
            stage.actors[0].lastStepX = step;
        } else {
            stage.actors[0].x -= step;
            stage.actors[0].lastStepX = -step;
        }
        if (!flags[3]) {
            counters[4] = 0;
            stage.actors[0].animFrame = 39 + counters[6];
            counters[6]++;
            counters[6] %= 6;
        }
    }

    // ---------------------------------------------------------------------
    //  startDash()
    // ---------------------------------------------------------------------

    public final void startDash() {
        // Moves the player 8 pixels in this actor's facing and cycles frames 30..35 through
        // counters[6].
        if (facing == 0) {
            stage.actors[0].x += 8;
            stage.actors[0].lastStepX = 8;
        } else {
            stage.actors[0].x -= 8;
            stage.actors[0].lastStepX = -8;
        }
        // When GameCanvas.rectOverlaps matches the player position against the fixed area given
        // here, the player gains 2 more pixels toward larger x.
        if (GameCanvas.rectOverlaps(stage.actors[0].x, stage.actors[0].y, 4114, 154, 220, 10)) {
            stage.actors[0].x += 2;
        }
        if (!flags[3]) {
            counters[4] = 0;
            stage.actors[0].animFrame = 30 + counters[6];
            counters[6]++;
            counters[6] %= 6;
            // counters[6] equals 5 right after frame 34 is shown, so once per six-frame cycle
            // hurtPlayer takes 1 hit point. The test reads the receiver's hitPoints, and at 0 the
            // receiver's state is set to 0 instead.
            if (counters[6] == 5) {
                if (hitPoints >= 1) {
                    stage.hurtPlayer(1);
                } else {
                    state = 0;
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    //  updateAirborne()
    // ---------------------------------------------------------------------

    public final void updateAirborne() {
        // Advances the player's knockback arc one tick or, while flags[14] is set after a struck
        // landing on a slope, settles that landing instead. counters[58] and three flags are
        // cleared first, so every tick of the arc starts from the same baseline.
        counters[58] = 0;
        flags[53] = false;
        flags[32] = false;
        flags[4] = false;
        if (flags[14]) {
            // A dead player goes straight to frame 6 and game state 21. A living one shows frame 7
            // for two ticks (counters[15] at 0 and 1) and recovers on the third with flags[37]
            // raised.
            if (isPlayerDead()) {
                stage.actors[0].struck = false;
                flags[14] = false;
                resetState();
                stage.actors[0].state = 4;
                stage.actors[0].animFrame = 6;
                stage.setGameState(21);
                counters[19] = 0;
            } else if (counters[15] > 1) {
                counters[15] = 0;
                stage.actors[0].state = 4;
                stage.actors[0].struck = false;
                flags[37] = true;
                flags[14] = false;
                resetState();
            } else {
                stage.actors[0].animFrame = 7;
                counters[15]++;
            }
            return;
        }
        // Knockback pushes 3 pixels against the facing direction.
        if (stage.actors[0].facing == 0) {
            stage.actors[0].x -= 3;
            stage.actors[0].lean = -3;
        } else {
            stage.actors[0].x += 3;
        }
        // Arc: y moves up by velocityY, and velocityY drops by 3 but never below -19, so the
        // fastest fall is 19 pixels per tick.
        stage.actors[0].y -= stage.actors[0].velocityY;
        stage.actors[0].velocityY -= 3;
        // A dead player falls more slowly: once the speed would reach 0 or less, it drops by only
        // 1 per tick, so 3 becomes 2, then 1, then 0, then -1.
        if (stage.actors[0].velocityY <= 0 && isPlayerDead()) {
            stage.actors[0].velocityY += 3;
            stage.actors[0].velocityY--;
        }
        if (stage.actors[0].velocityY < -19) {
            stage.actors[0].velocityY = -19;
        }
        stage.actors[0].lean = -3;
        // A dead player shows frames 0/1 while rising, then landFrames once, then frames 4/5; a
        // living one alternates frames 0/1 throughout via counters[14].
        if (isPlayerDead()) {
            if (stage.actors[0].velocityY > 0) {
                stage.actors[0].animFrame = 0 + counters[14];
            } else if (stage.actors[0].velocityY <= 0) {
                if (counters[19] == landFrames.length) {
                    stage.actors[0].animFrame = 4 + counters[14];
                } else {
                    stage.actors[0].animFrame = landFrames[counters[19]];
                    counters[19]++;
                }
            }
        } else {
            stage.actors[0].animFrame = 0 + counters[14];
        }
        counters[14]++;
        counters[14] %= 2;
    }

    // ---------------------------------------------------------------------
    //  updateControls()
    // ---------------------------------------------------------------------

    public final void updateControls() {
        // Reads the pressed key and runs the vertical phases kept in counters[21]: in 0 keys act,
        // 1 moves down 9 pixels a tick, and 2 moves up 3 a tick until back above the row. Keys are
        // ignored while flags[47] is set, the player is dead or the game is in state 23.
        if (!flags[47] && !isPlayerDead() && stage.gameState != 23) {
            switch (counters[21]) {
            case 0:
                // Key -3 or 52 turns to facing 1 and steps 5 pixels; -4 or 54 turns to facing 0.
                // The step is skipped while pressed is set, and startHit advances the hit frames
                // either way.
                if (GameCanvas.pressedKey == -3 || GameCanvas.pressedKey == 52) {
                    if (!pressed) {
                        stage.actors[0].facing = 1;
                        stage.actors[0].x -= 5;
                    }
                    startHit();
                }
                if (GameCanvas.pressedKey == -4 || GameCanvas.pressedKey == 54) {
                    if (!pressed) {
                        stage.actors[0].facing = 0;
                        stage.actors[0].x += 5;
                    }
                    startHit();
                }
                // Clamping the row to 24 keeps the dust y at most (24 + 1) * 22 + 7 = 557.
                int row = tileRow;
                if (row >= 25) {
                    row = 24;
                }
                // Key 50 or -1 is a straight jump: flags[5] stays false, so update adds no
                // horizontal drift.
                if (GameCanvas.pressedKey == 50 || GameCanvas.pressedKey == -1) {
                    flags[5] = false;
                    stage.actors[0].startJump();
                    flags[22] = true;
                    // flags[23] limits the dust effect to one per jump; counters[22] restarts its
                    // timer.
                    if (!flags[23]) {
                        stage.actors[GameWorld.dustSlots[stage.level]].hidden = false;
                        stage.actors[GameWorld.dustSlots[stage.level]].x = stage.actors[0].x;
                        stage.actors[GameWorld.dustSlots[stage.level]].y = (row + 1) * 22 + 7;
                        flags[23] = true;
                        counters[22] = 0;
                    }
                }
                // Key 49 is a directional jump toward smaller x; speed is 8 only if flags[12] is
                // set and the player already faced that way, else 5. State 5 blocks the jump, but
                // flags[22] is set regardless.
                if (GameCanvas.pressedKey == 49) {
                    if (stage.actors[0].state != 5) {
                        if (flags[12] && stage.actors[0].facing == 1) {
                            stage.actors[0].speed = 8;
                        } else {
                            stage.actors[0].speed = 5;
                        }
                        stage.actors[0].facing = 1;
                        flags[5] = true;
                        stage.actors[0].startJump();
                        if (!flags[23]) {
                            stage.actors[GameWorld.dustSlots[stage.level]].hidden = false;
                            stage.actors[GameWorld.dustSlots[stage.level]].x = stage.actors[0].x;
                            stage.actors[GameWorld.dustSlots[stage.level]].y = (row + 1) * 22 + 7;
                            flags[23] = true;
                            counters[22] = 0;
                        }
                    }
                    flags[22] = true;
                }
                // Key 51 mirrors key 49 toward larger x.
                if (GameCanvas.pressedKey == 51) {
                    flags[22] = true;
                    if (stage.actors[0].state != 5) {
                        if (flags[12] && stage.actors[0].facing == 0) {
                            stage.actors[0].speed = 8;
                        } else {
                            stage.actors[0].speed = 5;
                        }
                        stage.actors[0].facing = 0;
                        flags[5] = true;
                        stage.actors[0].startJump();
                        if (!flags[23]) {
                            stage.actors[GameWorld.dustSlots[stage.level]].hidden = false;
                            stage.actors[GameWorld.dustSlots[stage.level]].x = stage.actors[0].x;
                            stage.actors[GameWorld.dustSlots[stage.level]].y = (row + 1) * 22 + 7;
                            flags[23] = true;
                            counters[22] = 0;
                        }
                    }
                    flags[22] = true;
                }
                // Key 53 or -5 latches pressed once and saves the current y, so phase 2 can
                // restore it.
                if ((GameCanvas.pressedKey == 53 || GameCanvas.pressedKey == -5) && !pressed && !flags[4]) {
                    pressed = true;
                    counters[3] = 0;
                    stage.actors[0].savedY = stage.actors[0].y;
                }
                break;
            }
            // A set softKeyConsumed swallows one -6 press by clearing itself; otherwise -6 opens
            // game state 18 with the menu cursor at 0.
            if (!GameWorld.softKeyConsumed) {
                if (GameCanvas.pressedKey == -6 && stage.gameState != 23) {
                    stage.setGameState(18);
                    GameWorld.menuCursor = 0;
                }
            } else {
                GameWorld.softKeyConsumed = false;
            }
        }
        // Phase 0 adds idleOffsets[counters[30]] to bobY each tick, cycling all 20 entries. Phases
        // 1 and 2 compare the sprite top (y minus frame height) with (row + 1) * 22 + 7.
        if (counters[21] == 0) {
            stage.actors[0].bobY += idleOffsets[counters[30]];
            counters[30]++;
            counters[30] %= 20;
        } else {
            // Here only row 25 is clamped to 24.
            int row = tileRow;
            if (row == 25) {
                row = 24;
            }
            // Example with row 9: the line is 227, so this branch runs while the sprite top is
            // above 227.
            if (stage.actors[0].y - stage.playerSprites.height(stage.actors[0].animFrame) < (row + 1) * 22 + 7) {
                // Phase 1 descends 9 pixels a tick and switches to phase 2 once distance passes
                // 30, i.e. on the fourth tick (9, 18, 27, 36).
                if (counters[21] == 1) {
                    if (!flags[21]) {
                        stage.actors[GameWorld.dustSlots[stage.level]].hidden = false;
                        stage.actors[GameWorld.dustSlots[stage.level]].x = stage.actors[0].x;
                        stage.actors[GameWorld.dustSlots[stage.level]].y = (row + 1) * 22 + 7;
                        flags[21] = true;
                        counters[22] = 0;
                    }
                    stage.actors[0].y += 9;
                    stage.actors[0].distance += 9;
                    if (stage.actors[0].distance > 30) {
                        counters[21] = 2;
                        stage.actors[0].distance = 0;
                    }
                    stage.actors[0].animFrame = 83;
                }
                // Phase 2 rises 3 a tick and returns to phase 0 when the sprite top is above (row
                // + 1) * 22 - 2. In state 6 with pressed latched, the saved y replaces the
                // receiver's y.
                if (counters[21] == 2) {
                    stage.actors[0].y -= 3;
                    if (state == 6 && pressed) {
                        y = savedY;
                    }
                    if (!isPlayerDead()) {
                        stage.actors[0].animFrame = 42;
                    }
                    if (stage.actors[0].y - stage.playerSprites.height(stage.actors[0].animFrame) < (row + 1) * 22 - 2) {
                        counters[21] = 0;
                        if (isPlayerDead()) {
                            stage.actors[0].y += 2;
                        }
                    }
                }
            }
            // At or below the line, the first tick (flags[20] clear) forces phase 2 with frame 84
            // and turns a pending struck into flags[37]; later phase 2 ticks keep rising 3 pixels.
            if (stage.actors[0].y - stage.playerSprites.height(stage.actors[0].animFrame) >= (row + 1) * 22 + 7) {
                if (!flags[20]) {
                    stage.actors[0].animFrame = 84;
                    flags[20] = true;
                    counters[21] = 2;
                    if (stage.actors[0].struck) {
                        flags[37] = true;
                    }
                    stage.actors[0].struck = false;
                    if (isPlayerDead()) {
                        stage.actors[0].animFrame = 6;
                        stage.setGameState(21);
                    }
                } else if (counters[21] == 2) {
                    stage.actors[0].y -= 3;
                    if (!isPlayerDead() && !flags[47]) {
                        stage.actors[0].animFrame = 96;
                    }
                }
            }
        }
        // The same kind of fixed-area push as in startDash, over a different area.
        if (GameCanvas.rectOverlaps(stage.actors[0].x, stage.actors[0].y, 4114, 161, 220, 37)) {
            stage.actors[0].x += 2;
        }
        // In phase 0, with pressedKey equal to 0x0fffffff, the player shows frame 96.
        if (counters[21] == 0 && GameCanvas.pressedKey == 0x0fffffff && !isPlayerDead() && !flags[47]) {
            stage.actors[0].animFrame = 96;
        }
        // Death overrides everything above: frame 6 and game state 21 on every tick.
        if (isPlayerDead()) {
            stage.actors[0].animFrame = 6;
            stage.setGameState(21);
        }
    }

    // ---------------------------------------------------------------------
    //  startRoll()
    // ---------------------------------------------------------------------

    public final void startRoll() {
        // Moves the player 5 pixels in its facing and 6 up, adding 5 to energy either way, and
        // alternates frames 73 and 74; floorY keeps the highest point reached.
        if (stage.actors[0].facing == 0) {
            stage.actors[0].x += 5;
            stage.actors[0].energy += 5;
        } else {
            stage.actors[0].x -= 5;
            stage.actors[0].energy += 5;
        }
        stage.actors[0].y -= 6;
        stage.actors[0].floorY = Math.min(stage.actors[0].floorY, stage.actors[0].y);
        stage.actors[0].animFrame = 73 + counters[25];
        counters[25]++;
        counters[25] %= 2;
    }

    // ---------------------------------------------------------------------
    //  startWalk()
    // ---------------------------------------------------------------------

    public final void startWalk() {
        // Moves one pixel per tick in this actor's facing; counters[28] runs 0..11, so frames
        // 66..71 each last two ticks.
        if (facing == 0) {
            stage.actors[0].x++;
            stage.actors[0].lastStepX = 1;
        } else {
            stage.actors[0].x--;
            stage.actors[0].lastStepX = -1;
        }
        stage.actors[0].animFrame = 66 + (counters[28] >> 1);
        counters[28]++;
        counters[28] %= 12;
    }

    // ---------------------------------------------------------------------
    //  startSpecial()
    // ---------------------------------------------------------------------

    public final void startSpecial() {
        // Moves the player 8 pixels and alternates frames 75 and 76 every two ticks, while the
        // projectile actor from projectileSlots tracks the player at y + 2 on the facing side.
        if (facing == 0) {
            stage.actors[0].x += 8;
            stage.actors[0].lastStepX = 8;
        } else {
            stage.actors[0].x -= 8;
            stage.actors[0].lastStepX = -8;
        }
        stage.actors[0].animFrame = 75 + (counters[34] >> 1);
        counters[34]++;
        counters[34] %= 4;
        if (stage.actors[0].facing == 0) {
            stage.actors[GameWorld.projectileSlots[stage.level]].facing = 0;
            stage.actors[GameWorld.projectileSlots[stage.level]].x = (stage.actors[0].x - 8) - (stage.enemySprites.width(141) >> 1);
        } else {
            stage.actors[GameWorld.projectileSlots[stage.level]].facing = 1;
            stage.actors[GameWorld.projectileSlots[stage.level]].x = ((stage.actors[0].x + (stage.playerSprites.width(76) >> 1)) - 8)
                    + (stage.enemySprites.width(141) >> 1) - 3;
        }
        stage.actors[GameWorld.projectileSlots[stage.level]].y = stage.actors[0].y + 2;
        // counters[35] times the move: on the 17th call it ends, hides the projectile and zeroes
        // specialTimer. It then sets state 4 unless the player touches tile 4, in which case
        // touchesTile has already run resetState.
        counters[35]++;
        if (counters[35] > 16) {
            counters[35] = 0;
            flags[35] = false;
            GameWorld.specialTimer = 0;
            if (!touchesTile(true, 4)) {
                stage.actors[0].state = 4;
            }
            stage.actors[GameWorld.projectileSlots[stage.level]].hidden = true;
            flags[36] = true;
            counters[0] = 0;
        }
    }

    // ---------------------------------------------------------------------
    //  startTaunt()
    // ---------------------------------------------------------------------

    public final void startTaunt() {
        // Pushes the player 8 pixels, recorded in knockX, and plays spriteFrames one per call.
        if (stage.actors[0].facing == 0) {
            stage.actors[0].x += 8;
            stage.actors[0].knockX = 8;
        } else {
            stage.actors[0].x -= 8;
            stage.actors[0].knockX = -8;
        }
        stage.actors[0].animFrame = spriteFrames[counters[53]];
        counters[53]++;
        if (counters[53] == 5) {
            flags[53] = false;
            counters[53] = 0;
        }
    }

    // ---------------------------------------------------------------------
    //  updateEnemy(actorIdx): dispatches on the actor's kind
    // ---------------------------------------------------------------------

    public final void updateEnemy(int idx) {
        // Routes one enemy tick by kind; other kinds have no behaviour here. updateWarrior,
        // updateMage and updatePlatform read this instance's own fields, so their result depends
        // on the receiver being stage.actors[idx].
        switch (stage.actors[idx].kind) {
        case 8:
        case 18:
        case 37:
        case 38:
            updatePatroller(idx);
            return;

        case 17:
            updateFlyer(idx);
            return;

        case 19:
            updateBoss(idx);
            return;

        case 36:
            updatePacer(idx);
            return;

        case 41:
            updateWarrior(idx);
            return;

        case 47:
            updateMage(idx);
            return;

        case 50:
            updatePlatform();
            return;

        case 51:
            updateSentry(idx);
            break;

        default:
            break;
        }
    }

    /**
     * Attacks when the player is inside the sentry's attack zone, alive and not flagged by
     * flags[37], the slot at idx+2 is hidden, and more than 40 cooldown ticks have passed; mode 3
     * blocks it. The sentry then turns to face the player, taking facing 1 when the player's x is
     * at or below its own.
     */
    private void updateSentry(int idx) {
        if (hitsTarget(0, stage.actors[idx], 0, 2, idx, stage.actors[0]) && !isPlayerDead() && !flags[37]
                && stage.actors[idx + 2].hidden && stage.actors[idx].attackCooldown > 40 && stage.actors[idx].mode != 3) {
            stage.actors[idx].mode = 2;
            stage.triggerAttack(idx);
            stage.actors[idx].attackCooldown = 0;
        }
        if (stage.actors[0].x <= stage.actors[idx].x) {
            stage.actors[idx].facing = 1;
            return;
        }
        stage.actors[idx].facing = 0;
    }

    /**
     * Attacks first, then picks mode 1 (chase) when the player is inside chaseRanges[idx] and mode
     * 0 otherwise, unless mode 2 or 3 is holding. Kinds 8 and 37 need cooldown over 16; kinds 18
     * and 38 also need idx+2 hidden.
     */
    private void updatePatroller(int idx) {
        if (hitsTarget(0, stage.actors[idx], 0, 2, idx, stage.actors[0]) && !isPlayerDead() && !flags[37]) {
            switch (stage.actors[idx].kind) {
            case 8:
            case 37:
                if (stage.actors[idx].attackCooldown > 16 && stage.actors[idx].mode != 3) {
                    stage.actors[idx].mode = 2;
                    stage.actors[idx].attackCooldown = 0;
                    stage.triggerAttack(idx);
                }
                break;

            case 18:
            case 38:
                if (stage.actors[idx + 2].hidden && stage.actors[idx].attackCooldown > 16 && stage.actors[idx].mode != 3) {
                    stage.actors[idx].mode = 2;
                    stage.triggerAttack(idx);
                    stage.actors[idx].attackCooldown = 0;
                }
                break;

            default:
                break;
            }
        }
        if (stage.actors[idx].mode != 2 && stage.actors[idx].mode != 3) {
            if (hitsTarget(0, stage.actors[idx], 0, 1, idx, stage.actors[0]) && !isPlayerDead() && !flags[37]) {
                stage.actors[idx].mode = 1;
            } else {
                stage.actors[idx].mode = 0;
            }
        }
        // Chasing moves speedTable[kind] per tick toward the player, with energy tracking the
        // offset from the start, so movement stops at energy 0 on one side and at
        // patrolRanges[idx] on the other. With speed 2, range 60 and energy 58 moving right, the
        // enemy reaches 60 and then waits.
        if (stage.actors[idx].mode == 1) {
            if (stage.actors[0].x <= stage.actors[idx].x) {
                stage.actors[idx].facing = 1;
                if (stage.actors[idx].energy > 0) {
                    stage.actors[idx].x -= speedTable[stage.actors[idx].kind];
                    stage.actors[idx].energy -= speedTable[stage.actors[idx].kind];
                    return;
                }
            } else {
                stage.actors[idx].facing = 0;
                if (stage.actors[idx].energy < patrolRanges[idx]) {
                    stage.actors[idx].x += speedTable[stage.actors[idx].kind];
                    stage.actors[idx].energy += speedTable[stage.actors[idx].kind];
                }
            }
        }
    }

    /**
     * Mode 1 flies toward smaller x at full speed while sinking at half speed, and hides once x is
     * 2640 or less.
     */
    private void updateFlyer(int idx) {
        if (stage.actors[idx].mode == 1) {
            stage.actors[idx].x -= speedTable[stage.actors[idx].kind];
            stage.actors[idx].y += speedTable[stage.actors[idx].kind] >> 1;
            if (stage.actors[idx].x <= 2640) {
                stage.actors[idx].hidden = true;
            }
        }
        // Mode 3 sinks 3 pixels a tick and hides after 20 ticks, resetting fadeTicks.
        if (stage.actors[idx].mode == 3) {
            stage.actors[idx].y += 3;
            stage.actors[idx].fadeTicks++;
            if (stage.actors[idx].fadeTicks >= 20) {
                stage.actors[idx].hidden = true;
                stage.actors[idx].fadeTicks = 0;
            }
        }
        // The flyer also hides once its right edge, measured with frame 71's half-width, has left
        // the view on the left.
        if (stage.actors[idx].x + (stage.enemySprites.width(71) >> 1) < stage.map.viewX) {
            stage.actors[idx].hidden = true;
            stage.actors[idx].distance = 0;
        }
    }

    /**
     * While the player lives, mode is 2 when the player is inside the attack zone and 0 otherwise;
     * a dead player leaves the mode unchanged.
     */
    private void updatePacer(int idx) {
        if (!isPlayerDead()) {
            if (hitsTarget(0, stage.actors[idx], 0, 2, idx, stage.actors[0])) {
                stage.actors[idx].mode = 2;
            } else {
                stage.actors[idx].mode = 0;
            }
        }
        // Mode 2 paces 3 pixels a tick, turning at energy patrolRanges[idx] and at 0.
        if (stage.actors[idx].mode == 2) {
            switch (stage.actors[idx].facing) {
            case 0:
                stage.actors[idx].x += 3;
                if (stage.actors[idx].energy < patrolRanges[idx]) {
                    stage.actors[idx].energy += 3;
                }
                if (stage.actors[idx].energy >= patrolRanges[idx]) {
                    stage.actors[idx].facing = 1;
                    return;
                }
                break;

            case 1:
                stage.actors[idx].x -= 3;
                if (stage.actors[idx].energy > 0) {
                    stage.actors[idx].energy -= 3;
                }
                if (stage.actors[idx].energy <= 0) {
                    stage.actors[idx].facing = 0;
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * Boss tick. Modes 0, 1 and 4 play one entry of shotSeq, attackSeq or patrolSeq at
     * counters[47]. Mode 2 runs step counters[46] directly and counts counters[66], which
     * canStrikePlayer uses as a 150-count guarantee. Mode 3 is the defeat sequence.
     */
    private void updateBoss(int idx) {
        switch (stage.actors[idx].mode) {
        case 0:
            runState(shotSeq[counters[47]], idx);
            return;

        case 1:
            runState(attackSeq[counters[47]], idx);
            // In mode 1, an idle step jumps to the last attack entry when the player is not on the
            // side the receiver faces (see isPlayerBehind) and is in state 6, or once hitsTaken
            // reaches 50.
            if (attackSeq[counters[47]] == 0 && !isPlayerBehind() && stage.actors[0].state == 6) {
                counters[47] = attackSeq.length - 1;
            }
            if (attackSeq[counters[47]] == 0 && stage.actors[idx].hitsTaken >= 50) {
                counters[47] = attackSeq.length - 1;
                return;
            }
            break;

        case 2:
            counters[66]++;
            runState(counters[46], idx);
            return;

        // Every defeat tick hides the child held in counters[49], resets the current attackSeq
        // entry to 8 and rewinds the cursor.
        case 3:
            stage.actors[counters[49]].hidden = true;
            counters[48] = 0;
            attackSeq[counters[47]] = 8;
            counters[47] = 0;
            // counters[57] runs 0..39, with piece = counters[57] / 4 and frame = counters[57] % 4.
            // For example, 13 gives piece 3 on frame 132 at offsets -42 and 15, mirrored for
            // facing 1.
            if (counters[57] < 40) {
                int piece = counters[57] / 4;
                int frame = counters[57] % 4;
                stage.actors[GameWorld.debrisSlots[stage.level]].hidden = false;
                if (stage.actors[idx].facing == 1) {
                    stage.actors[GameWorld.debrisSlots[stage.level]].x = stage.actors[idx].x - debrisOffsetX[piece];
                    stage.actors[GameWorld.debrisSlots[stage.level]].facing = debrisFacingLeft[piece];
                } else {
                    stage.actors[GameWorld.debrisSlots[stage.level]].x = stage.actors[idx].x + debrisOffsetX[piece];
                    stage.actors[GameWorld.debrisSlots[stage.level]].facing = debrisFacingRight[piece];
                }
                stage.actors[GameWorld.debrisSlots[stage.level]].y = stage.actors[idx].y - debrisOffsetY[piece];
                stage.actors[GameWorld.debrisSlots[stage.level]].animFrame = 131 + frame;
                counters[57]++;
            }
            // At 40 the companions and the debris hide, and step 13 takes over on this and every
            // following tick.
            if (counters[57] == 40) {
                counters[46] = 13;
                stage.actors[idx + 2].hidden = true;
                stage.actors[idx + 1].hidden = true;
                stage.actors[GameWorld.debrisSlots[stage.level]].hidden = true;
            }
            if (counters[46] == 13) {
                runState(counters[46], idx);
                return;
            }
            break;

        case 4:
            runState(patrolSeq[counters[47]], idx);
            break;

        default:
            break;
        }
    }

    // ---------------------------------------------------------------------
    //  runState(step, actorIdx): executes one step of the boss script
    // ---------------------------------------------------------------------

    private void runState(int step, int idx) {
        // Executes one tick of a boss step. Step 8 is resolved on its first tick (counters[48] at
        // 0): if the player is more than 66 pixels plus half the player frame width in front, it
        // becomes 1, else 2 with children spawned. The choice is written into attackSeq so later
        // ticks reuse it. Facing 1 at x 500 with a 20-wide player frame puts the line at 424: a
        // player at 400 gives step 1, at 430 step 2.
        if (step == 8 && counters[48] == 0) {
            if (stage.actors[idx].facing == 1) {
                if (stage.actors[0].x < stage.actors[idx].x - 66 - (stage.playerSprites.width(stage.actors[0].animFrame) >> 1)) {
                    step = 1;
                    attackSeq[counters[47]] = 1;
                } else {
                    step = 2;
                    attackSeq[counters[47]] = 2;
                    spawnChildren(idx);
                }
            }
            if (stage.actors[idx].facing == 0) {
                if (stage.actors[0].x > stage.actors[idx].x + 66 + (stage.playerSprites.width(stage.actors[0].animFrame) >> 1)) {
                    step = 1;
                    attackSeq[counters[47]] = 1;
                } else {
                    step = 2;
                    attackSeq[counters[47]] = 2;
                    spawnChildren(idx);
                }
            }
        }
        switch (step) {
        // Step 0 idles on frame 97 for 11 ticks, then advances the cursor; in the receiver's mode
        // 4, the cursor wraps at patrolSeq's length.
        case 0:
            stage.actors[idx].animFrame = 97;
            counters[48]++;
            if (counters[48] > 10) {
                counters[48] = 0;
                counters[47]++;
                switch (mode) {
                case 4:
                    if (counters[47] == patrolSeq.length) {
                        counters[47] = 0;
                    }
                    break;

                default:
                    break;
                }
                return;
            }
            break;

        // Step 1 shows frame 98, places the projectile at idx+3 49 pixels in front and 21 up on
        // tick 6, and ends after 11 ticks by turning its table entry back into 8.
        case 1:
            counters[48]++;
            stage.actors[idx].animFrame = 98;
            stage.actors[idx + 3].animFrame = 102;
            if (counters[48] == 6) {
                if (stage.actors[idx].facing == 1) {
                    stage.actors[idx + 3].facing = 1;
                    stage.actors[idx + 3].x = stage.actors[idx].x - 49;
                } else {
                    stage.actors[idx + 3].facing = 0;
                    stage.actors[idx + 3].x = stage.actors[idx].x + 49;
                }
                stage.actors[idx + 3].hidden = false;
                stage.actors[idx + 3].y = stage.actors[idx].y - 21;
            }
            if (counters[48] > 10) {
                counters[48] = 0;
                attackSeq[counters[47]] = 8;
                counters[47]++;
                return;
            }
            break;

        // Step 2 shows the child in counters[49] from tick 6 to tick 10 and hides it on tick 11.
        case 2:
            counters[48]++;
            stage.actors[idx].animFrame = 98;
            if (counters[48] == 6) {
                stage.actors[counters[49]].hidden = false;
            }
            if (counters[48] > 10) {
                stage.actors[counters[49]].hidden = true;
                counters[48] = 0;
                attackSeq[counters[47]] = 8;
                counters[47]++;
                return;
            }
            break;

        // Step 3 shows companion idx+1 9 pixels in front. counters[48] / 3 makes it visible on
        // ticks 1-2 and 6-8 and vanished on 3-5, and tick 9 advances the cursor and hides it.
        case 3:
        {
            counters[48]++;
            int frame = counters[48] / 3;
            stage.actors[idx].animFrame = 97;
            stage.actors[idx + 1].hidden = false;
            stage.actors[idx + 1].animFrame = 101;
            if (stage.actors[idx].facing == 1) {
                stage.actors[idx].facing = 1;
                stage.actors[idx + 1].x = stage.actors[idx].x - 9;
            } else {
                stage.actors[idx].facing = 0;
                stage.actors[idx + 1].x = stage.actors[idx].x + 9;
            }
            stage.actors[idx + 1].y = stage.actors[idx].y - 21;
            if (frame != 2 && frame != 0) {
                if (frame == 3) {
                    counters[48] = 0;
                    counters[47]++;
                    switch (mode) {
                    case 4:
                        if (counters[47] == patrolSeq.length) {
                            counters[47] = 0;
                        }
                        break;

                    default:
                        break;
                    }
                    stage.actors[idx + 1].hidden = true;
                }
                stage.actors[idx + 1].vanished = true;
                return;
            }
            stage.actors[idx + 1].vanished = false;
            return;
        }

        // Step 4 sinks 3 pixels a tick until distance 48, then 2. At distance 18 (sixth tick) the
        // four drops appear, and at 90 (after 16 + 21 = 37 ticks) the boss switches to mode 2
        // running step 10.
        case 4:
            stage.actors[idx + 1].hidden = true;
            if (stage.actors[idx].distance < 48) {
                stage.actors[idx].y += 3;
                stage.actors[idx].distance += 3;
                if (stage.actors[idx].distance == 18) {
                    for (int drop = idx + 6; drop < idx + 10; drop++) {
                        stage.actors[drop].animFrame = 89;
                        stage.actors[drop].hidden = false;
                        stage.actors[drop].x = stage.actors[idx].x - dropOffsetsX[drop - idx - 6];
                        stage.actors[drop].y = dropPositionsY[drop - idx - 6];
                    }
                }
            } else {
                stage.actors[idx].y += 2;
                stage.actors[idx].distance += 2;
            }
            if (stage.actors[idx].distance >= 90) {
                stage.actors[idx].distance = 0;
                stage.actors[idx].mode = 2;
                counters[46] = 10;
                counters[47] = 0;
                counters[48] = 0;
                stage.actors[idx].hitsTaken = 0;
            }
            stage.actors[idx].animFrame = 97;
            return;

        // Step 5 shows companion idx+2 27 pixels in front and 37 up for ticks 1-4, then hides it
        // on tick 5 while advancing the cursor.
        case 5:
        {
            counters[48]++;
            int frame = counters[48] / 5;
            stage.actors[idx].animFrame = 97;
            stage.actors[idx + 2].hidden = false;
            stage.actors[idx + 2].animFrame = 100;
            if (stage.actors[idx].facing == 1) {
                stage.actors[idx + 2].x = stage.actors[idx].x - 27;
            } else {
                stage.actors[idx + 2].x = stage.actors[idx].x + 27;
            }
            stage.actors[idx + 2].y = stage.actors[idx].y - 37;
            if (frame == 0) {
                stage.actors[idx + 2].vanished = false;
                return;
            }
            if (frame == 1) {
                counters[48] = 0;
                counters[47]++;
                switch (mode) {
                case 4:
                    if (counters[47] == patrolSeq.length) {
                        counters[47] = 0;
                    }
                    break;

                default:
                    break;
                }
                stage.actors[idx + 2].hidden = true;
            }
            stage.actors[idx + 2].vanished = true;
            return;
        }

        // Step 6 snaps y once to baseY + height(97) - 18 (guarded by flags[50]), then runs
        // retreatSeq entries.
        case 6:
            if (!flags[50]) {
                stage.actors[idx].y = stage.map.baseY + stage.enemySprites.height(97) - 18;
                flags[50] = true;
            }
            runEnemyScript(idx);
            return;

        // Step 7 drops 32 once (guarded by flags[49]), then climbs 5 and travels 10 a tick on
        // frame 99 until off screen. It then returns to step 10 at baseY + height(97) - 6 with
        // both guards cleared.
        case 7:
        {
            if (!flags[49]) {
                stage.actors[idx].y += 32;
                flags[49] = true;
            }
            stage.actors[idx].y -= 5;
            if (stage.actors[idx].facing == 0) {
                stage.actors[idx].x += 10;
            } else {
                stage.actors[idx].x -= 10;
            }
            stage.actors[idx].animFrame = 99;
            int spareA = 0;
            int spareB = 0;
            int left = stage.actors[idx].x - (stage.enemySprites.width(99) >> 1);
            int top = stage.actors[idx].y - stage.enemySprites.height(99);
            if (!GameCanvas.boxOverlaps(stage.map.viewX, stage.map.viewY, 240, GameWorld.screenHeight, left, top,
                    stage.enemySprites.width(stage.actors[idx].animFrame), stage.enemySprites.height(stage.actors[idx].animFrame))) {
                counters[46] = 10;
                stage.actors[idx].y = stage.map.baseY + stage.enemySprites.height(97) - 6;
                stage.actors[idx].animFrame = 97;
                flags[50] = false;
                flags[49] = false;
                counters[47] = 0;
                return;
            }
            break;
        }

        // Step 9 climbs 2 a tick; at distance 18 it raises flags[45] and advances the cursor. It
        // ends at distance 108 or at y 558 or 559 (2-pixel steps can land on either), pinning y to
        // 558 and moving mode 0 to 4 or mode 2 to 1.
        case 9:
            stage.actors[idx].y -= 2;
            stage.actors[idx].distance += 2;
            if (stage.actors[idx].distance == 18) {
                flags[45] = true;
                counters[47]++;
            }
            if (stage.actors[idx].distance >= 108 || stage.actors[idx].y == 558 || stage.actors[idx].y == 559) {
                stage.actors[idx].distance = 0;
                stage.actors[idx].y = 558;
                switch (stage.actors[idx].mode) {
                case 0:
                    stage.actors[idx].mode = 4;
                    break;

                case 2:
                    stage.actors[idx].mode = 1;
                    break;

                default:
                    break;
                }
                counters[48] = 0;
                counters[47] = 0;
                flags[47] = false;
                flags[52] = false;
                stage.inputBlocked = true;
                for (int drop = idx + 6; drop < idx + 10; drop++) {
                    stage.actors[drop].animFrame = 89;
                    stage.actors[drop].hidden = false;
                    stage.actors[drop].x = stage.actors[idx].x - dropOffsetsX[drop - idx - 6];
                    stage.actors[drop].y = dropPositionsY[drop - idx - 6];
                }
                // flags[56] makes this four-page dialog play only once; dialogStep picks the first
                // page shown.
                if (!flags[56]) {
                    stage.setGameState(23);
                    stage.dialogPage = 0;
                    stage.dialogScroll = 0;
                    stage.dialogHeight = 72;
                    GameWorld.dialogFaces = null;
                    GameWorld.dialogFaces = new byte[4];
                    GameWorld.dialogFaces[0] = 6;
                    GameWorld.dialogFaces[1] = 3;
                    GameWorld.dialogFaces[2] = 6;
                    GameWorld.dialogFaces[3] = 3;
                    GameWorld.dialogTexts = null;
                    GameWorld.dialogTexts = new byte[4];
                    GameWorld.dialogTexts[0] = 7;
                    GameWorld.dialogTexts[1] = 8;
                    GameWorld.dialogTexts[2] = 7;
                    GameWorld.dialogTexts[3] = 9;
                    stage.dialogSequence = true;
                    stage.dialogText = GameWorld.dialogTexts[stage.dialogStep];
                    stage.dialogFace = GameWorld.dialogFaces[stage.dialogStep];
                    stage.dialogNext = 5;
                    stage.inputBlocked = false;
                    flags[56] = true;
                }
            }
            stage.actors[idx].animFrame = 97;
            return;

        // Step 10 hovers. At the lower line (baseY + height(97) - 6) it climbs 4 while travelling
        // 8; at the upper line (- 18) it sinks 1 while travelling 2. One climb therefore takes 3
        // ticks and one sink 12, and energy sums the horizontal travel.
        case 10:
        {
            int spare = 0;
            counters[50]++;
            counters[51]++;
            if (stage.actors[idx].y == stage.map.baseY + stage.enemySprites.height(97) - 6) {
                flags[46] = false;
            }
            if (stage.actors[idx].y == stage.map.baseY + stage.enemySprites.height(97) - 18) {
                flags[46] = true;
            }
            int step2;
            if (flags[46]) {
                stage.actors[idx].y++;
                step2 = 2;
            } else {
                stage.actors[idx].y -= 4;
                step2 = 8;
            }
            if (stage.actors[idx].facing == 1) {
                stage.actors[idx].x -= step2;
            } else {
                stage.actors[idx].x += step2;
            }
            stage.actors[idx].energy += step2;
            // isOutOfBounds sends the boss to step 11; later checks in the same tick can override
            // this.
            if (isOutOfBounds(idx)) {
                counters[46] = 11;
                stage.actors[idx].energy = 0;
            }
            // Every 16 ticks, a successful canHitPlayer picks step 9, first snapping y to baseY +
            // height(97) unless flags[52] is already set. Every 15 ticks canStrikePlayer can pick
            // step 6 instead, and being checked last, it wins.
            if (counters[51] > 15) {
                if (canHitPlayer(idx)) {
                    if (!flags[52]) {
                        stage.actors[idx].y = stage.map.baseY + stage.enemySprites.height(97);
                        flags[52] = true;
                    }
                    counters[46] = 9;
                }
                counters[51] = 0;
            }
            if (counters[50] > 14) {
                if (canStrikePlayer(idx)) {
                    counters[46] = 6;
                    counters[47] = 0;
                }
                counters[50] = 0;
            }
            stage.actors[idx].animFrame = 97;
            return;
        }

        // Step 11 sinks 1 a tick to baseY + height(97), then turns around and goes to step 12.
        case 11:
            if (stage.actors[idx].y < stage.map.baseY + stage.enemySprites.height(97)) {
                stage.actors[idx].y++;
            }
            if (stage.actors[idx].y == stage.map.baseY + stage.enemySprites.height(97)) {
                if (stage.actors[idx].facing == 0) {
                    stage.actors[idx].facing = 1;
                    counters[46] = 12;
                    return;
                }
                stage.actors[idx].facing = 0;
                counters[46] = 12;
                return;
            }
            break;

        // Step 12 climbs back to the lower hover line and resumes step 10.
        case 12:
            if (stage.actors[idx].y > stage.map.baseY + stage.enemySprites.height(97) - 6) {
                stage.actors[idx].y--;
                return;
            }
            counters[46] = 10;
            return;

        // Step 13 sinks 2 a tick. Once off screen, it unlocks the current level and level 2,
        // saves, loads level 2 and requests screen 17.
        case 13:
            stage.actors[idx].y += 2;
            if (!GameCanvas.boxOverlaps(stage.map.viewX, stage.map.viewY, 240, GameWorld.screenHeight,
                    stage.actors[idx].x - (stage.enemySprites.width(97) >> 1), stage.actors[idx].y - stage.enemySprites.height(97),
                    stage.enemySprites.width(97), stage.enemySprites.height(97))) {
                stage.actors[idx].hidden = true;
                stage.actors[idx].struck = false;
                counters[57] = 0;
                MainMenuCanvas.unlockedLevels[stage.level] = true;
                stage.level = 2;
                MainMenuCanvas.unlockedLevels[stage.level] = true;
                GameCanvas.writeSaveByte((byte) stage.level, 1);
                GameCanvas.saveRecord();
                MainMenuCanvas.selectedLevel = 2;
                stage.loadLevel();
                stage.startLevel();
                MainMenuCanvas.textWrapped = false;
                MainMenuCanvas.requestScreen(17);
                stage.menu.changeLevel(false);
                flags[55] = true;
                stage.levelSwitched = true;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Dispatches on this instance's mode: 0 waits for flags[63] and then plays the intro, 1
     * spreads, 2 retreats, 3 charges and 4 runs back.
     */
    private void updateWarrior(int idx) {
        switch (mode) {
        case 0:
            if (flags[63]) {
                playIntro();
                return;
            }
            break;

        case 1:
            updateSpread(idx);
            return;

        case 2:
            updateRetreat(idx);
            return;

        case 3:
            updateCharge(idx);
            return;

        case 4:
            updateRunBack();
            break;

        default:
            break;
        }
    }

    /**
     * Mode 0 keeps the mage vanished until flags[68] is set and then walks it in; 1 walks, 2
     * reappears, 3 blasts, 4 throws, 5 teleports and 6 vanishes.
     */
    private void updateMage(int idx) {
        switch (mode) {
        case 0:
            if (flags[68]) {
                vanished = false;
                updateSequence();
                return;
            }
            vanished = true;
            return;

        case 1:
            updateSequence();
            return;

        case 2:
            updateRetreatTimer();
            return;

        case 3:
            updateBlast(idx);
            return;

        case 4:
            updateThrow(idx);
            return;

        case 5:
            updateTeleport();
            return;

        case 6:
            updateVanish();
            break;

        default:
            break;
        }
    }

    // ---------------------------------------------------------------------
    //  moveEnemy(actorIdx)
    // ---------------------------------------------------------------------

    public final void moveEnemy(int idx) {
        // Generic enemy movement for one tick; frames 14 to 16 freeze an actor entirely (spawnAt
        // gives kind 4 frame 14). Horizontal movement comes first, then the vertical rules by
        // frame and kind.
        if (stage.actors[idx].animFrame != 14 && stage.actors[idx].animFrame != 15 && stage.actors[idx].animFrame != 16) {
            if (stage.actors[idx].facing == 0) {
                stage.actors[idx].x += speedTable[stage.actors[idx].kind];
                // Patrol kinds bounce by energy and turn when it equals patrolRanges[idx] or 0
                // exactly; with speed 3 and range 60, that is after 20 steps.
                switch (stage.actors[idx].kind) {
                case 2:
                case 8:
                case 18:
                case 29:
                case 34:
                case 36:
                case 37:
                case 38:
                    if (stage.actors[idx].energy < patrolRanges[idx]) {
                        stage.actors[idx].energy += speedTable[stage.actors[idx].kind];
                    }
                    if (stage.actors[idx].energy == patrolRanges[idx]) {
                        stage.actors[idx].facing = 1;
                    }
                    break;

                // Kinds 5 and 39 add to energy in both directions, so energy measures total travel
                // for drift.
                case 5:
                case 39:
                    stage.actors[idx].energy += speedTable[stage.actors[idx].kind];
                    break;

                // Kind 16 takes a second step while it is less than 50 pixels past the right edge
                // of the 240-wide view, then turns.
                case 16:
                    if (stage.actors[idx].x < stage.map.viewX + 240 + 50) {
                        stage.actors[idx].x += speedTable[stage.actors[idx].kind];
                        break;
                    }
                    stage.actors[idx].facing = 1;
                    break;

                // Kind 24, while flags[39] is set, moves 5 against its facing and carries the
                // player 5 the other way; while liftMoving, it moves 10 against its facing.
                case 24:
                    if (flags[39]) {
                        stage.actors[idx].x -= 5;
                        stage.actors[0].x += 5;
                    }
                    if (stage.liftMoving) {
                        stage.actors[idx].x -= 10;
                    }
                    break;

                default:
                    break;
                }
            } else {
                // Kind 17 does not move sideways here; updateFlyer moves it.
                if (stage.actors[idx].kind != 17) {
                    stage.actors[idx].x -= speedTable[stage.actors[idx].kind];
                }
                switch (stage.actors[idx].kind) {
                case 2:
                case 8:
                case 18:
                case 29:
                case 34:
                case 36:
                case 37:
                case 38:
                    if (stage.actors[idx].energy > 0) {
                        stage.actors[idx].energy -= speedTable[stage.actors[idx].kind];
                    }
                    if (stage.actors[idx].energy == 0) {
                        stage.actors[idx].facing = 0;
                    }
                    break;

                case 5:
                case 39:
                    stage.actors[idx].energy += speedTable[stage.actors[idx].kind];
                    break;

                case 16:
                    if (stage.actors[idx].x > stage.map.viewX - 50) {
                        stage.actors[idx].x -= speedTable[stage.actors[idx].kind];
                        break;
                    }
                    stage.actors[idx].facing = 0;
                    break;

                case 24:
                    if (flags[39]) {
                        stage.actors[idx].x += 5;
                        stage.actors[0].x -= 5;
                    }
                    if (stage.liftMoving) {
                        stage.actors[idx].x += 10;
                    }
                    break;

                default:
                    break;
                }
            }
            // Frame 6 moves up and frame 7 down by verticalSpeedTable[kind].
            if (stage.actors[idx].animFrame == 6) {
                stage.actors[idx].y -= verticalSpeedTable[stage.actors[idx].kind];
            }
            if (stage.actors[idx].animFrame == 7) {
                stage.actors[idx].y += verticalSpeedTable[stage.actors[idx].kind];
            }
            if (stage.actors[idx].animFrame == 20) {
                drift(idx);
            }
            if (stage.actors[idx].kind == 39) {
                drift(idx);
            }
            // Kind 17 descends until it has covered 50 pixels, then switches to mode 1 for
            // updateFlyer.
            if (stage.actors[idx].kind == 17) {
                stage.actors[idx].y += verticalSpeedTable[stage.actors[idx].kind];
                stage.actors[idx].distance += verticalSpeedTable[stage.actors[idx].kind];
                if (stage.actors[idx].distance >= 50) {
                    stage.actors[idx].distance = 0;
                    stage.actors[idx].mode = 1;
                }
            }
            // Kind 24 lifts itself and the player. On level 0 it rises only while flags[39] is
            // set, up to 120 pixels, raising flags[42] at exactly 120. On levels 1-3 it rises up
            // to 570 while forcing player state 4, then raises flags[39] and stops liftMoving.
            if (stage.actors[idx].kind == 24) {
                switch (stage.level) {
                case 0:
                    if (flags[39] && stage.actors[idx].distance < 120) {
                        stage.actors[idx].y -= verticalSpeedTable[stage.actors[idx].kind];
                        stage.actors[0].y -= verticalSpeedTable[stage.actors[idx].kind];
                        stage.actors[idx].distance += verticalSpeedTable[stage.actors[idx].kind];
                        if (stage.actors[idx].distance == 120) {
                            flags[42] = true;
                        }
                    }
                    break;

                case 1:
                case 2:
                case 3:
                    if (stage.actors[idx].distance < 570) {
                        stage.actors[0].state = 4;
                        stage.actors[idx].y -= verticalSpeedTable[stage.actors[idx].kind];
                        stage.actors[0].y -= verticalSpeedTable[stage.actors[idx].kind];
                        stage.actors[idx].distance += verticalSpeedTable[stage.actors[idx].kind];
                        if (stage.actors[idx].distance == 570) {
                            flags[39] = true;
                            stage.liftMoving = false;
                        }
                    }
                    break;

                default:
                    break;
                }
            }
            if (stage.actors[idx].kind == 22) {
                stage.actors[idx].y += verticalSpeedTable[stage.actors[idx].kind];
            }
            if (stage.actors[idx].kind == 29) {
                stage.actors[idx].y -= verticalSpeedTable[stage.actors[idx].kind];
            }
            // Kind 31 rises 7 a tick while distance is 10 or less (two ticks, 14 pixels), then
            // falls 7 a tick until it reaches the y of actor stage.targetIndex. It then snaps to
            // that y, enters mode 1 and puts that actor in mode 3.
            if (stage.actors[idx].kind == 31) {
                if (stage.actors[idx].distance > 10) {
                    stage.actors[idx].y += 7;
                    if (stage.actors[idx].y >= stage.actors[stage.targetIndex].y) {
                        stage.actors[idx].mode = 1;
                        stage.actors[stage.targetIndex].mode = 3;
                        stage.actors[idx].y = stage.actors[stage.targetIndex].y;
                    }
                } else {
                    stage.actors[idx].y -= 7;
                    stage.actors[idx].distance += 7;
                }
            }
            // Kind 40 rises until it has covered patrolRanges[idx] pixels, then enters mode 1.
            if (stage.actors[idx].kind == 40) {
                stage.actors[idx].y -= verticalSpeedTable[stage.actors[idx].kind];
                stage.actors[idx].distance += verticalSpeedTable[stage.actors[idx].kind];
                if (stage.actors[idx].distance >= patrolRanges[idx]) {
                    stage.actors[idx].distance = 0;
                    stage.actors[idx].mode = 1;
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    //  spawnAt(actorIdx, hitPoints, hitWidth, facing, x, y)
    // ---------------------------------------------------------------------

    public final void spawnAt(int idx, int hitPoints, int hitWidth, int facing, int x, int y) {
        // Resets slot idx for a new run: position, hit values, effectTicks, distance and energy
        // from initialEnergy, which needs loadLevelTables. mode, vanished, hitsTaken and struck
        // are reset on the receiver, not on slot idx.
        stage.actors[idx].hitPoints = hitPoints;
        stage.actors[idx].hitWidth = hitWidth;
        stage.actors[idx].facing = facing;
        stage.actors[idx].x = x;
        stage.actors[idx].y = y;
        stage.actors[idx].effectTicks = 0;
        stage.actors[idx].energy = initialEnergy[idx];
        stage.actors[idx].distance = 0;
        mode = 0;
        switch (kind) {
        case 41:
            vanished = true;
            break;

        default:
            vanished = false;
            break;
        }
        hitsTaken = 0;
        struck = false;
        // Kinds 4, 18 and 8 start on fixed frames; kind 4 also restarts its phase and clears
        // flags[17].
        if (stage.actors[idx].kind == 4) {
            stage.actors[idx].animFrame = 14;
            stage.actors[idx].phase = 0;
            flags[17] = false;
        }
        if (stage.actors[idx].kind == 18) {
            stage.actors[idx].animFrame = 143;
        }
        if (stage.actors[idx].kind == 8) {
            stage.actors[idx].animFrame = 72;
        }
    }

    // ---------------------------------------------------------------------
    //  collidesWithTerrain(actorIdx)
    //  Returns true/false, also sets flags[60] directly.
    //  Tiles: 1/6 solid, 2/3 and 10/11 slopes, 4 platform top, 8 ledge.
    // ---------------------------------------------------------------------

    public final boolean collidesWithTerrain(int idx) {
        // Only slot 0 is tested; any other idx returns false. The box comes from frameBoxes and is
        // mirrored by facing: with x 100, back offset 10 and width 16, facing 0 spans 90..106
        // (column 4) and facing 1 spans 94..110 (columns 4-5). Tiles are scanned row by row, left
        // to right, and the first match decides.
        int left = -1;
        int top = 0;
        int firstRow = 0;
        int lastRow = 0;
        int firstCol = 0;
        int lastCol = 0;
        switch (idx) {
        case 0:
            if (stage.actors[0].facing == 0) {
                left = stage.actors[0].x - frameBoxes[stage.actors[0].animFrame * 9 + 1];
            }
            if (stage.actors[0].facing == 1) {
                left = stage.actors[0].x + frameBoxes[stage.actors[0].animFrame * 9 + 1] - frameBoxes[stage.actors[0].animFrame * 9 + 3];
            }
            top = stage.actors[0].y - frameBoxes[stage.actors[0].animFrame * 9 + 2];
            firstRow = top / 22;
            lastRow = (top + frameBoxes[stage.actors[0].animFrame * 9 + 4]) / 22;
            firstCol = left / 22;
            lastCol = (left + frameBoxes[stage.actors[0].animFrame * 9 + 3]) / 22;
            // Clamping keeps the scan inside the map even when the box hangs off an edge.
            if (firstRow < 0) {
                firstRow = 0;
            }
            if (firstCol < 0) {
                firstCol = 0;
            }
            if (lastRow >= stage.map.rows) {
                lastRow = stage.map.rows - 1;
            }
            if (lastCol >= stage.map.columns) {
                lastCol = stage.map.columns - 1;
            }
            for (int row = firstRow; row <= lastRow; row++) {
                for (int col = firstCol; col <= lastCol; col++) {
                    if (stage.map.tiles[row * stage.map.columns + col] == 1 || stage.map.tiles[row * stage.map.columns + col] == 6) {
                        // Level 1 has hand-placed exceptions: at these tiles solid contact is
                        // ignored and counters[21] becomes 2. In state 2 or 3 at row 26, column
                        // 39, the state also becomes 6.
                        if (stage.actors[0].state == 6 && stage.actors[0].facing == 0
                                && ((row == 25 && col == 39) || (row == 7 && col == 186)) && stage.level == 1) {
                            counters[21] = 2;
                            flags[60] = false;
                            return false;
                        }
                        if (stage.actors[0].state == 6 && stage.actors[0].facing == 1 && row == 25 && col == 60 && stage.level == 1) {
                            counters[21] = 2;
                            flags[60] = false;
                            return false;
                        }
                        if ((stage.actors[0].state == 3 || stage.actors[0].state == 2) && stage.actors[0].facing == 0
                                && row == 26 && col == 39 && stage.level == 1) {
                            counters[21] = 2;
                            flags[60] = false;
                            stage.actors[0].state = 6;
                            return false;
                        }
                        if ((stage.actors[0].state == 3 || stage.actors[0].state == 2) && stage.actors[0].facing == 1
                                && row == 26 && col == 60 && stage.level == 1) {
                            counters[21] = 2;
                            flags[60] = false;
                            return false;
                        }
                        // With pressed latched, solids are ignored in states 5 and 6.
                        if (stage.actors[0].pressed) {
                            switch (stage.actors[0].state) {
                            case 5:
                            case 6:
                                flags[60] = false;
                                return false;
                            }
                        }
                        // Solid hit: records the tile and hitType 1; forcedJump ends here unless
                        // the lift is moving.
                        stage.actors[0].tileRow = row;
                        stage.actors[0].tileCol = col;
                        stage.actors[0].hitType = 1;
                        if (stage.forcedJump && !stage.liftMoving) {
                            stage.forcedJump = false;
                        }
                        flags[60] = false;
                        return true;
                    }
                    // A tile 4 directly below the scanned cell is a platform top. flags[32]
                    // ignores it. So does a solid tile diagonally behind in the row below, unless
                    // the player is in state 1 or the cell is at the box's first column (facing 0)
                    // or last column (facing 1).
                    if (row != stage.map.rows - 1 && stage.map.tiles[(row + 1) * stage.map.columns + col] == 4) {
                        if (flags[32]) {
                            flags[60] = false;
                            return false;
                        }
                        if (stage.actors[0].facing == 0 && stage.map.tiles[(row + 1) * stage.map.columns + col - 1] == 1
                                && stage.actors[0].state != 1 && col != firstCol) {
                            flags[60] = false;
                            return false;
                        }
                        if (stage.actors[0].facing == 1 && stage.map.tiles[(row + 1) * stage.map.columns + col + 1] == 1
                                && stage.actors[0].state != 1 && col != lastCol) {
                            flags[60] = false;
                            return false;
                        }
                        stage.actors[0].tileRow = row;
                        stage.actors[0].tileCol = col;
                        stage.actors[0].hitType = 4;
                        // A platform landing with zero speed gets velocityY 4.
                        if (stage.actors[0].velocityY == 0) {
                            stage.actors[0].velocityY = 4;
                        }
                        flags[60] = false;
                        return true;
                    }
                    // Ledge tile 8: in state 0 with a solid tile to its right, that solid tile is
                    // reported with hitType 1; otherwise the ledge itself is reported with hitType
                    // 5.
                    if (stage.map.tiles[row * stage.map.columns + col] == 8) {
                        if (col != stage.map.columns - 1 && stage.map.tiles[row * stage.map.columns + col + 1] == 1
                                && stage.actors[0].state == 0) {
                            stage.actors[0].tileRow = row;
                            stage.actors[0].tileCol = col + 1;
                            stage.actors[0].hitType = 1;
                            flags[60] = false;
                            return true;
                        }
                        stage.actors[0].tileRow = row;
                        stage.actors[0].tileCol = col;
                        stage.actors[0].hitType = 5;
                        flags[60] = false;
                        return true;
                    }
                    // Slopes depend on facing: facing 0 matches 2 or 3 in the cell and 10 or 11
                    // below it, facing 1 the reverse. Tiles 2/3 set counters[61] to 2 on level 3
                    // and 0 elsewhere, and set flags[60]; tiles 10/11 set counters[61] to 1. A
                    // slope hit while struck and moving down (velocityY < 0) raises flags[14] for
                    // updateAirborne.
                    switch (stage.actors[0].facing) {
                    case 0:
                        if (stage.map.tiles[row * stage.map.columns + col] == 2) {
                            stage.actors[0].tileRow = row;
                            stage.actors[0].hitType = 2;
                            stage.actors[0].tileCol = col;
                            if (stage.actors[0].struck && stage.actors[0].velocityY < 0) {
                                flags[14] = true;
                            }
                            if (stage.level == 3) {
                                counters[61] = 2;
                            } else {
                                counters[61] = 0;
                            }
                            flags[60] = true;
                            return true;
                        }
                        if (stage.map.tiles[row * stage.map.columns + col] == 3) {
                            stage.actors[0].tileRow = row;
                            stage.actors[0].hitType = 3;
                            stage.actors[0].tileCol = col;
                            if (stage.actors[0].struck && stage.actors[0].velocityY < 0) {
                                flags[14] = true;
                            }
                            if (stage.level == 3) {
                                counters[61] = 2;
                            } else {
                                counters[61] = 0;
                            }
                            flags[60] = true;
                            return true;
                        }
                        if (row != stage.map.rows - 1) {
                            if (stage.map.tiles[(row + 1) * stage.map.columns + col] == 10) {
                                stage.actors[0].tileRow = row + 1;
                                stage.actors[0].hitType = 2;
                                stage.actors[0].tileCol = col;
                                if (stage.actors[0].struck && stage.actors[0].velocityY < 0) {
                                    flags[14] = true;
                                }
                                counters[61] = 1;
                                flags[60] = false;
                                return true;
                            }
                            if (stage.map.tiles[(row + 1) * stage.map.columns + col] == 11) {
                                stage.actors[0].tileRow = row + 1;
                                stage.actors[0].hitType = 3;
                                stage.actors[0].tileCol = col;
                                if (stage.actors[0].struck && stage.actors[0].velocityY < 0) {
                                    flags[14] = true;
                                }
                                counters[61] = 1;
                                flags[60] = false;
                                return true;
                            }
                        }
                        break;

                    case 1:
                        if (stage.map.tiles[row * stage.map.columns + col] == 10) {
                            stage.actors[0].tileRow = row;
                            stage.actors[0].hitType = 2;
                            stage.actors[0].tileCol = col;
                            if (stage.actors[0].struck && stage.actors[0].velocityY < 0) {
                                flags[14] = true;
                            }
                            counters[61] = 1;
                            flags[60] = false;
                            return true;
                        }
                        if (stage.map.tiles[row * stage.map.columns + col] == 11) {
                            stage.actors[0].tileRow = row;
                            stage.actors[0].hitType = 3;
                            stage.actors[0].tileCol = col;
                            if (stage.actors[0].struck && stage.actors[0].velocityY < 0) {
                                flags[14] = true;
                            }
                            counters[61] = 1;
                            flags[60] = false;
                            return true;
                        }
                        if (row != stage.map.rows - 1) {
                            if (stage.map.tiles[(row + 1) * stage.map.columns + col] == 2) {
                                stage.actors[0].tileRow = row + 1;
                                stage.actors[0].hitType = 2;
                                stage.actors[0].tileCol = col;
                                if (stage.actors[0].struck && stage.actors[0].velocityY < 0) {
                                    flags[14] = true;
                                }
                                if (stage.level == 3) {
                                    counters[61] = 2;
                                } else {
                                    counters[61] = 0;
                                }
                                flags[60] = true;
                                return true;
                            }
                            if (stage.map.tiles[(row + 1) * stage.map.columns + col] == 3) {
                                stage.actors[0].tileRow = row + 1;
                                stage.actors[0].hitType = 3;
                                stage.actors[0].tileCol = col;
                                if (stage.actors[0].struck && stage.actors[0].velocityY < 0) {
                                    flags[14] = true;
                                }
                                if (stage.level == 3) {
                                    counters[61] = 2;
                                } else {
                                    counters[61] = 0;
                                }
                                flags[60] = true;
                                return true;
                            }
                        }
                        break;
                    }
                }
            }
            break;
        }
        // Every path leaves flags[60] false except a type 2 or 3 slope match.
        flags[60] = false;
        return false;
    }

    // ---------------------------------------------------------------------
    //  isBlockedAt(actorIdx)
    // ---------------------------------------------------------------------

    public final boolean isBlockedAt(int idx) {
        // Uses the same mirrored box as collidesWithTerrain, but from frameBoxesWide and for any
        // slot. Returns true as soon as any covered tile is nonzero, so slopes, platforms and
        // ledges all count.
        int left = -1;
        int top = 0;
        int firstRow = 0;
        int lastRow = 0;
        int firstCol = 0;
        int lastCol = 0;
        if (stage.actors[idx].facing == 0) {
            left = stage.actors[idx].x - frameBoxesWide[stage.actors[idx].animFrame * 10 + 1];
        }
        if (stage.actors[idx].facing == 1) {
            left = stage.actors[idx].x + frameBoxesWide[stage.actors[idx].animFrame * 10 + 1] - frameBoxesWide[stage.actors[idx].animFrame * 10 + 3];
        }
        top = stage.actors[idx].y - frameBoxesWide[stage.actors[idx].animFrame * 10 + 2];
        firstRow = top / 22;
        lastRow = (top + frameBoxesWide[stage.actors[idx].animFrame * 10 + 4]) / 22;
        firstCol = left / 22;
        lastCol = (left + frameBoxesWide[stage.actors[idx].animFrame * 10 + 3]) / 22;
        if (firstRow < 0) {
            firstRow = 0;
        }
        if (firstCol < 0) {
            firstCol = 0;
        }
        if (lastRow >= stage.map.rows) {
            lastRow = stage.map.rows - 1;
        }
        if (lastCol >= stage.map.columns) {
            lastCol = stage.map.columns - 1;
        }
        int row = firstRow;
        // The loop visits rows firstRow..lastRow like a for loop; an empty range returns false.
        do {
            if (row > lastRow) {
                break;
            }
            for (int col = firstCol; col <= lastCol; col++) {
                if (stage.map.tiles[row * stage.map.columns + col] != 0) {
                    return true;
                }
            }

            row++;
        } while (true);
        return false;
    }

    // ---------------------------------------------------------------------
    //  hasPortalNear(actorIdx)
    // ---------------------------------------------------------------------

    private boolean hasPortalNear(int idx) {
        // On level 3 only, returns true when a tile 10 or 11 lies directly below any cell of the
        // player's box; cells in the map's last row have nothing below and are skipped. draw uses
        // the result to push the player sprite down.
        int left = -1;
        int top = 0;
        int firstRow = 0;
        int lastRow = 0;
        int firstCol = 0;
        int lastCol = 0;
        switch (idx) {
        case 0:
            if (stage.actors[0].facing == 0) {
                left = stage.actors[0].x - frameBoxes[stage.actors[0].animFrame * 9 + 1];
            }
            if (stage.actors[0].facing == 1) {
                left = stage.actors[0].x + frameBoxes[stage.actors[0].animFrame * 9 + 1] - frameBoxes[stage.actors[0].animFrame * 9 + 3];
            }
            top = stage.actors[0].y - frameBoxes[stage.actors[0].animFrame * 9 + 2];
            firstRow = top / 22;
            lastRow = (top + frameBoxes[stage.actors[0].animFrame * 9 + 4]) / 22;
            firstCol = left / 22;
            lastCol = (left + frameBoxes[stage.actors[0].animFrame * 9 + 3]) / 22;
            if (firstRow < 0) {
                firstRow = 0;
            }
            if (firstCol < 0) {
                firstCol = 0;
            }
            if (lastRow >= stage.map.rows) {
                lastRow = stage.map.rows - 1;
            }
            if (lastCol >= stage.map.columns) {
                lastCol = stage.map.columns - 1;
            }
            for (int row = firstRow; row <= lastRow; row++) {
                for (int col = firstCol; col <= lastCol; col++) {
                    if (stage.level == 3 && row != stage.map.rows - 1) {
                        if (stage.map.tiles[(row + 1) * stage.map.columns + col] == 10) {
                            return true;
                        }
                        if (stage.map.tiles[(row + 1) * stage.map.columns + col] == 11) {
                            return true;
                        }
                    }
                }

            }

            break;
        }
        return false;
    }

    // ---------------------------------------------------------------------
    //  hasGroundBelow(actorIdx)
    // ---------------------------------------------------------------------

    public final boolean hasGroundBelow(int idx) {
        // Tests a single probe point for the player (slot 0 only), picked from this instance's
        // state, facing, x and y. States 0, 1, 4, 5 and 6 probe the leading edge one pixel above
        // y, state 2 the sprite top, and state 3 the centre one pixel above y. A struck player
        // probes the trailing edge at y. Any nonzero tile counts as ground and is recorded in
        // tileRow and tileCol.
        int probeX = -1;
        int probeY = -1;
        switch (idx) {
        case 0:
            switch (state) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 6:
                switch (facing) {
                case 0:
                    probeX = x + (stage.playerSprites.width(animFrame) >> 1);
                    break;

                case 1:
                    probeX = x - (stage.playerSprites.width(animFrame) >> 1);
                    break;
                }
                probeY = y - 1;
                break;

            case 2:
                probeX = x;
                probeY = y - stage.playerSprites.height(animFrame);
                break;

            case 3:
                probeX = x;
                probeY = y - 1;
                break;
            }
            if (stage.actors[0].struck) {
                if (stage.actors[0].facing == 0) {
                    probeX = stage.actors[0].x - (stage.playerSprites.width(animFrame) >> 1);
                } else {
                    probeX = stage.actors[0].x + (stage.playerSprites.width(animFrame) >> 1);
                }
                probeY = y;
            }
            // An unset probe of -1 divides to 0 under Java's truncating division, so other states
            // test tile row 0, column 0.
            int row = probeY / 22;
            int col = probeX / 22;
            if (row < 0) {
                row = 0;
            }
            if (col < 0) {
                col = 0;
            }
            if (row >= stage.map.rows) {
                row = stage.map.rows - 1;
            }
            if (col >= stage.map.columns) {
                col = stage.map.columns - 1;
            }
            if (stage.map.tiles[row * stage.map.columns + col] != 0) {
                stage.actors[0].tileRow = row;
                stage.actors[0].tileCol = col;
                return true;
            }
            break;
        }
        return false;
    }

    // ---------------------------------------------------------------------
    //  canAct(actorIdx)
    // ---------------------------------------------------------------------

    public final boolean canAct(int idx) {
        // Returns true for the player in states 0, 1, 4, 5 or 6 when canMoveForward finds empty or
        // platform tiles under both foot corners and neither flags[60] nor flags[61] is set. On
        // that path velocityY becomes 4 unless this instance is struck.
        switch (idx) {
        case 0:
            switch (stage.actors[0].state) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 6:
                if (canMoveForward()) {
                    if (flags[60]) {
                        return false;
                    }
                    if (flags[61]) {
                        return false;
                    }
                    if (!struck) {
                        stage.actors[0].velocityY = 4;
                    }
                    return true;
                } else {
                    return false;
                }

            default:
                return false;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------
    //  hitsTarget(targetBox, attacker, hitSet, mode, slot, target)
    // ---------------------------------------------------------------------

    public final boolean hitsTarget(int idx, StageActor attacker, int hitSet, int mode, int slot, StageActor target) {
        // Tests a target frame box against a zone from the attacker. idx picks the target box (0
        // uses bytes 1..4, 1 uses 5..8) and hitSet picks the attacker box. mode picks the zone: 0
        // the attacker's frame box, 1 chaseRanges[slot] on each side, 2 a strip attackRanges[slot]
        // wide just beyond the frame box's offset.
        int targetX = 0;
        int targetY = 0;
        int boxX = 0;
        int boxY = 0;
        int reach = 0;
        int boxWidth = 0;
        switch (mode) {
        case 0:
            reach = frameBoxesWide[attacker.animFrame * 10 + 1 + hitSet * 4];
            boxWidth = frameBoxesWide[attacker.animFrame * 10 + 3 + hitSet * 4];
            break;

        // For example, mode 1 with the attacker at x 300, shift 0 and range 40 gives a box from
        // 260 to 340 in either facing.
        case 1:
            reach = chaseRanges[slot];
            boxWidth = chaseRanges[slot] * 2;
            break;

        case 2:
            reach = attackRanges[slot] + frameBoxesWide[attacker.animFrame * 10 + 1 + hitSet * 4];
            boxWidth = attackRanges[slot];
            break;
        }
        // The target box is mirrored by stage.actors[0].facing and shifted by the target frame's
        // byte-0 draw shift.
        if (stage.actors[0].facing == 0) {
            targetX = target.x - frameBoxes[target.animFrame * 9 + 1 + idx * 4] - frameBoxes[target.animFrame * 9];
        } else {
            targetX = target.x + frameBoxes[target.animFrame * 9 + 1 + idx * 4] - frameBoxes[target.animFrame * 9 + 3 + idx * 4]
                    + frameBoxes[target.animFrame * 9];
        }
        targetY = target.y - frameBoxes[target.animFrame * 9 + 2 + idx * 4];
        if (attacker.facing == 1) {
            boxX = (attacker.x - reach) - frameBoxesWide[attacker.animFrame * 10];
            // On level 0, kind 25's zone moves 160 pixels toward larger x when it faces 1.
            if (stage.level == 0 && attacker.kind == 25) {
                boxX = ((attacker.x - reach) - frameBoxesWide[attacker.animFrame * 10]) + 160;
            }
        } else {
            boxX = ((attacker.x + reach) - boxWidth) + frameBoxesWide[attacker.animFrame * 10];
        }
        // The zone top subtracts both the box's top offset and the frame's vertical draw shift.
        boxY = (attacker.y - frameBoxesWide[attacker.animFrame * 10 + 2 + hitSet * 4]) - frameBoxesWide[attacker.animFrame * 10 + 9];
        if (GameCanvas.boxOverlaps(targetX, targetY, frameBoxes[target.animFrame * 9 + 3 + idx * 4],
                frameBoxes[target.animFrame * 9 + 4 + idx * 4], boxX, boxY, boxWidth,
                frameBoxesWide[attacker.animFrame * 10 + 4 + hitSet * 4])) {
            return true;
        } else {
            return false;
        }
    }

    // ---------------------------------------------------------------------
    //  touchesTile(resetOnHit, tile)
    // ---------------------------------------------------------------------

    public final boolean touchesTile(boolean resetOnHit, int tile) {
        // Scans the tiles under this actor's player-sprite rectangle, from its top down to y - 2
        // and across its full width, for the given tile value. On the first match it runs
        // resetState if resetOnHit is set and returns true.
        int firstRow = 0;
        int lastRow = 0;
        int firstCol = 0;
        int lastCol = 0;
        firstRow = (y - stage.playerSprites.height(animFrame)) / 22;
        lastRow = (y - 2) / 22;
        firstCol = (x - (stage.playerSprites.width(animFrame) >> 1)) / 22;
        lastCol = (x + (stage.playerSprites.width(animFrame) >> 1)) / 22;
        if (firstRow < 0) {
            firstRow = 0;
        }
        if (firstCol < 0) {
            firstCol = 0;
        }
        if (lastRow >= stage.map.rows) {
            lastRow = stage.map.rows - 1;
        }
        if (lastCol >= stage.map.columns) {
            lastCol = stage.map.columns - 1;
        }
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                if (stage.map.tiles[row * stage.map.columns + col] == tile) {
                    if (resetOnHit) {
                        resetState();
                    }
                    return true;
                }
            }

        }
        return false;
    }

    // ---------------------------------------------------------------------
    //  resetState()
    // ---------------------------------------------------------------------

    public final void resetState() {
        // Ends a jump or knockback: clears the jump counters and flags, restores floorY to the map
        // bottom, zeroes the player's distance and velocityY, and zeroes this instance's step
        // records and counters[58].
        counters[1] = 0;
        counters[2] = 0;
        counters[10] = 0;
        counters[11] = 0;
        counters[12] = 0;
        flags[0] = false;
        flags[1] = false;
        flags[5] = false;
        flags[7] = false;
        flags[8] = false;
        stage.actors[0].floorY = stage.map.rows * 22;
        flags[9] = false;
        flags[11] = true;
        flags[15] = false;
        flags[34] = false;
        stage.actors[0].distance = 0;
        stage.actors[0].velocityY = 0;
        // On level 1, the first call (while flags[55] is still false) opens a single dialog page;
        // setting flags[55] afterward stops it from repeating.
        if (!flags[55] && stage.level == 1) {
            stage.setGameState(23);
            stage.dialogPage = 0;
            stage.dialogScroll = 0;
            stage.dialogHeight = 72;
            stage.dialogText = 4;
            stage.dialogFace = 3;
            stage.dialogNext = -1;
            stage.dialogSequence = false;
            stage.inputBlocked = false;
        }
        flags[55] = true;
        lastStepX = 0;
        slideX = 0;
        pushY = 0;
        lean = 0;
        knockX = 0;
        counters[58] = 0;
        // On level 1, a player whose left edge is beyond 4280 raises flags[70].
        if (stage.actors[0].x - (stage.playerSprites.width(stage.actors[0].animFrame) >> 1) > 4280) {
            switch (stage.level) {
            case 1:
                flags[70] = true;
                break;
            }
        }
    }

    // ---------------------------------------------------------------------
    //  canMoveForward()
    // ---------------------------------------------------------------------

    private boolean canMoveForward() {
        // Checks the two tiles in the row below (y - 1) / 22, at the probe x from
        // stage.updateProbe and at probe x plus the box width; y 220 checks row 10. Returns true
        // only when both are empty or both are platform tile 4. Two ledge tiles set flags[58] and
        // tileRow, any other mix clears flags[58], and the bottom map row gives false.
        int footY = 0;
        int row = 0;
        int leftCol = 0;
        int rightCol = 0;
        GameWorld.probeX = 0;
        GameWorld.probeY = 0;
        stage.updateProbe();
        footY = stage.actors[0].y - 1;
        row = footY / 22;
        leftCol = GameWorld.probeX / 22;
        rightCol = (GameWorld.probeX + frameBoxes[stage.actors[0].animFrame * 9 + 3]) / 22;
        if (row < 0) {
            row = 0;
        }
        if (leftCol < 0) {
            leftCol = 0;
        }
        if (rightCol < 0) {
            rightCol = 0;
        }
        if (row >= stage.map.rows) {
            row = stage.map.rows - 1;
        }
        if (leftCol >= stage.map.columns) {
            leftCol = stage.map.columns - 1;
        }
        if (rightCol >= stage.map.columns) {
            rightCol = stage.map.columns - 1;
        }
        if (row < stage.map.rows - 1) {
            if (stage.map.tiles[(row + 1) * stage.map.columns + leftCol] == 0 && stage.map.tiles[(row + 1) * stage.map.columns + rightCol] == 0) {
                return true;
            }
            if (stage.map.tiles[(row + 1) * stage.map.columns + leftCol] == 4 && stage.map.tiles[(row + 1) * stage.map.columns + rightCol] == 4) {
                return true;
            }
            if (stage.map.tiles[(row + 1) * stage.map.columns + leftCol] == 8 && stage.map.tiles[(row + 1) * stage.map.columns + rightCol] == 8) {
                flags[58] = true;
                stage.actors[0].tileRow = row + 1;
                return false;
            }
            flags[58] = false;
            return false;
        } else {
            return false;
        }
    }

    // ---------------------------------------------------------------------
    //  checkLedge()
    // ---------------------------------------------------------------------

    public final void checkLedge() {
        // Runs the same foot probe as canMoveForward but only updates the ledge result: flags[58]
        // and tileRow when both tiles are 8, flags[58] false otherwise, and no change on the map's
        // bottom row.
        int footY = 0;
        int row = 0;
        int leftCol = 0;
        int rightCol = 0;
        GameWorld.probeX = 0;
        GameWorld.probeY = 0;
        stage.updateProbe();
        footY = stage.actors[0].y - 1;
        row = footY / 22;
        leftCol = GameWorld.probeX / 22;
        rightCol = (GameWorld.probeX + frameBoxes[stage.actors[0].animFrame * 9 + 3]) / 22;
        if (row < 0) {
            row = 0;
        }
        if (leftCol < 0) {
            leftCol = 0;
        }
        if (rightCol < 0) {
            rightCol = 0;
        }
        if (row >= stage.map.rows) {
            row = stage.map.rows - 1;
        }
        if (leftCol >= stage.map.columns) {
            leftCol = stage.map.columns - 1;
        }
        if (rightCol >= stage.map.columns) {
            rightCol = stage.map.columns - 1;
        }
        if (row < stage.map.rows - 1) {
            if (stage.map.tiles[(row + 1) * stage.map.columns + leftCol] == 8 && stage.map.tiles[(row + 1) * stage.map.columns + rightCol] == 8) {
                flags[58] = true;
                stage.actors[0].tileRow = row + 1;
                return;
            }
            flags[58] = false;
        }
    }

    // ---------------------------------------------------------------------
    //  isOutOfBounds(actorIdx)
    // ---------------------------------------------------------------------

    private boolean isOutOfBounds(int idx) {
        // Decides whether the hovering boss leaves step 10. A random draw with upper bound energy
        // / 150 ends it once positive, so the chance grows with travel: energy 450 draws from
        // randomInRange(0, 3). Otherwise it ends when the boss is more than 240 pixels past the
        // player, or outside scrollLimit - 480 .. scrollLimit, in its direction of travel.
        int roll = GameCanvas.randomInRange(0, stage.actors[idx].energy / 150);
        if (roll > 0) {
            return true;
        }
        if (stage.actors[idx].x < stage.actors[0].x - 240 && stage.actors[idx].facing == 1) {
            return true;
        }
        if (stage.actors[idx].x > stage.actors[0].x + 240 && stage.actors[idx].facing == 0) {
            return true;
        }
        if (stage.actors[idx].x < stage.map.scrollLimit - 480 && stage.actors[idx].facing == 1) {
            return true;
        }
        if (stage.actors[idx].x > stage.map.scrollLimit && stage.actors[idx].facing == 0) {
            return true;
        } else {
            return false;
        }
    }

    // ---------------------------------------------------------------------
    //  canStrikePlayer(actorIdx)
    // ---------------------------------------------------------------------

    private boolean canStrikePlayer(int idx) {
        // Returns true when the boss faces the player from 50 to 210 pixels away, overlaps the
        // 240-wide view, and either the roll hits 4 or counters[66] has reached 150; either
        // success resets counters[66].
        int roll = GameCanvas.randomInRange(0, 4);
        int spareA = 0;
        int spareB = 0;
        int left = stage.actors[idx].x - (stage.enemySprites.width(stage.actors[idx].animFrame) >> 1);
        int top = stage.actors[idx].y - stage.enemySprites.height(stage.actors[idx].animFrame);
        if (stage.actors[idx].x >= stage.actors[0].x - 210 && stage.actors[idx].x <= stage.actors[0].x - 50 && stage.actors[idx].facing == 0
                && GameCanvas.boxOverlaps(stage.map.viewX, stage.map.viewY, 240, GameWorld.screenHeight, left, top,
                        stage.enemySprites.width(stage.actors[idx].animFrame), stage.enemySprites.height(stage.actors[idx].animFrame))) {
            if (roll == 4) {
                counters[66] = 0;
                return true;
            }
            if (counters[66] >= 150) {
                counters[66] = 0;
                return true;
            }
        }
        if (stage.actors[idx].x >= stage.actors[0].x + 50 && stage.actors[idx].x <= stage.actors[0].x + 210 && stage.actors[idx].facing == 1
                && GameCanvas.boxOverlaps(stage.map.viewX, stage.map.viewY, 240, GameWorld.screenHeight, left, top,
                        stage.enemySprites.width(stage.actors[idx].animFrame), stage.enemySprites.height(stage.actors[idx].animFrame))) {
            if (roll == 4) {
                counters[66] = 0;
                return true;
            }
            if (counters[66] >= 150) {
                counters[66] = 0;
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------
    //  runEnemyScript(actorIdx): runs retreatSeq[counters[47]]
    // ---------------------------------------------------------------------

    private void runEnemyScript(int idx) {
        // retreatSeq has six entries; the steps it runs advance counters[47] themselves.
        runState(retreatSeq[counters[47]], idx);
    }

    // ---------------------------------------------------------------------
    //  canHitPlayer(actorIdx)
    // ---------------------------------------------------------------------

    private boolean canHitPlayer(int idx) {
        // Returns true on a roll of 3 when the boss faces the player (player at larger x for
        // facing 0, at equal or smaller x for facing 1) and overlaps the view; for facing 0 the
        // tested width is 10 pixels narrower.
        int roll = GameCanvas.randomInRange(0, 3);
        int spareA = 0;
        int spareB = 0;
        int left = stage.actors[idx].x - (stage.enemySprites.width(stage.actors[idx].animFrame) >> 1);
        int top = stage.actors[idx].y - stage.enemySprites.height(stage.actors[idx].animFrame);
        if (stage.actors[idx].x < stage.actors[0].x && stage.actors[idx].facing == 0
                && GameCanvas.boxOverlaps(stage.map.viewX, stage.map.viewY, 240, GameWorld.screenHeight, left, top,
                        stage.enemySprites.width(stage.actors[idx].animFrame) - 10, stage.enemySprites.height(stage.actors[idx].animFrame))
                && roll == 3) {
            return true;
        }
        if (stage.actors[idx].x >= stage.actors[0].x && stage.actors[idx].facing == 1
                && GameCanvas.boxOverlaps(stage.map.viewX, stage.map.viewY, 240, GameWorld.screenHeight, left, top,
                        stage.enemySprites.width(stage.actors[idx].animFrame), stage.enemySprites.height(stage.actors[idx].animFrame))
                && roll == 3) {
            return true;
        } else {
            return false;
        }
    }

    // ---------------------------------------------------------------------
    //  spawnChildren(actorIdx)
    // ---------------------------------------------------------------------

    private void spawnChildren(int idx) {
        // Chooses and places the child used by step 2: idx+4, 60 pixels in front and 17 up on
        // frame 129, when flags[32] is set; otherwise idx+5, 58 in front and 1 up on frame 130.
        // The choice is kept in counters[49] so step 2 and the defeat sequence can show and hide
        // it.
        if (flags[32]) {
            counters[49] = idx + 4;
            if (stage.actors[idx].facing == 1) {
                stage.actors[counters[49]].x = stage.actors[idx].x - 60;
                stage.actors[counters[49]].facing = 1;
            } else {
                stage.actors[counters[49]].x = stage.actors[idx].x + 60;
                stage.actors[counters[49]].facing = 0;
            }
            stage.actors[counters[49]].y = stage.actors[idx].y - 17;
            stage.actors[counters[49]].animFrame = 129;
        } else {
            counters[49] = idx + 5;
            if (stage.actors[idx].facing == 1) {
                stage.actors[counters[49]].x = stage.actors[idx].x - 58;
                stage.actors[counters[49]].facing = 1;
            } else {
                stage.actors[counters[49]].x = stage.actors[idx].x + 58;
                stage.actors[counters[49]].facing = 0;
            }
            stage.actors[counters[49]].y = stage.actors[idx].y - 1;
            stage.actors[counters[49]].animFrame = 130;
        }
    }

    // ---------------------------------------------------------------------
    //  advanceSpin(actorIdx)
    // ---------------------------------------------------------------------

    public final void advanceSpin(int idx) {
        // One tick of a five-tick reaction. On tick 1 the actor and companions idx+1 and idx+2
        // move 1 pixel against the facing, and ticks 1-4 show debris frames 131..134 43 pixels in
        // front and 17 up. Tick 5 moves them back, hides the debris, clears struck and resets
        // stepIndex.
        stage.actors[idx].stepIndex++;
        switch (stage.actors[idx].stepIndex) {
        case 1:
        case 2:
        case 3:
        case 4:
            if (stage.actors[idx].facing == 1) {
                if (stage.actors[idx].stepIndex == 1) {
                    stage.actors[idx].x++;
                    stage.actors[idx + 1].x++;
                    stage.actors[idx + 2].x++;
                }
                stage.actors[GameWorld.debrisSlots[stage.level]].x = stage.actors[idx].x - 43;
                stage.actors[GameWorld.debrisSlots[stage.level]].facing = 1;
            } else {
                if (stage.actors[idx].stepIndex == 1) {
                    stage.actors[idx].x--;
                    stage.actors[idx + 1].x--;
                    stage.actors[idx + 2].x--;
                }
                stage.actors[GameWorld.debrisSlots[stage.level]].x = stage.actors[idx].x + 43;
            }
            stage.actors[GameWorld.debrisSlots[stage.level]].hidden = false;
            stage.actors[GameWorld.debrisSlots[stage.level]].y = stage.actors[idx].y - 17;
            stage.actors[GameWorld.debrisSlots[stage.level]].animFrame = 131 + stage.actors[idx].stepIndex - 1;
            // This overrides the facing set above, so the debris always ends with facing 1.
            stage.actors[GameWorld.debrisSlots[stage.level]].facing = 1;
            break;

        case 5:
            if (stage.actors[idx].facing == 0) {
                stage.actors[idx].x++;
                stage.actors[idx + 1].x++;
                stage.actors[idx + 2].x++;
            } else {
                stage.actors[idx].x--;
                stage.actors[idx + 1].x--;
                stage.actors[idx + 2].x--;
            }
            stage.actors[idx].struck = false;
            stage.actors[idx].stepIndex = 0;
            stage.actors[GameWorld.debrisSlots[stage.level]].hidden = true;
            break;
        }
    }

    /**
     * Reads slot 0 regardless of receiver; 0 or fewer hit points counts as dead.
     */
    public final boolean isPlayerDead() {
        if (stage.actors[0].hitPoints <= 0) {
            return true;
        } else {
            return false;
        }
    }

    // ---------------------------------------------------------------------
    //  startHit()
    // ---------------------------------------------------------------------

    public final void startHit() {
        // counters[23] runs 0..7, so frames 94..97 each last two calls.
        stage.actors[0].animFrame = 94 + counters[23] / 2;
        counters[23]++;
        counters[23] %= 8;
    }

    /**
     * Returns true when the player is on the side this actor faces or at the same x; callers turn
     * the actor around when it returns false.
     */
    private boolean isPlayerBehind() {
        if (facing == 1 && stage.actors[0].x <= x) {
            return true;
        }
        if (facing == 0 && stage.actors[0].x >= x) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sinks by verticalSpeed + 2 once energy reaches half of energyLimit, otherwise rises by
     * verticalSpeed; energyLimit 100 switches at energy 50.
     */
    private void drift(int idx) {
        if (stage.actors[idx].energy >= stage.actors[idx].energyLimit >> 1) {
            stage.actors[idx].y += verticalSpeedTable[stage.actors[idx].kind] + 2;
        } else {
            stage.actors[idx].y -= verticalSpeedTable[stage.actors[idx].kind];
        }
    }

    /**
     * Warrior intro. For counters[60] 0..10 the warrior blinks, visible on frame 24 when counter %
     * 4 is 0 or 1; from 11 on introFrames play, and tick 11 clears introRunning. Without
     * flags[62], the intro jumps straight to counters[60] 38 and mode 4.
     */
    private void playIntro() {
        int frame = counters[60] % 4;
        switch (frame) {
        case 0:
        case 1:
            vanished = false;
            animFrame = 24;
            break;

        default:
            vanished = true;
            break;
        }
        if (counters[60] > 10) {
            if (counters[60] == 11) {
                GameWorld.introRunning = false;
            }
            vanished = false;
            frame = counters[60] % introFrames.length;
            animFrame = introFrames[frame];
        }
        counters[60]++;
        if (!flags[62]) {
            counters[60] = 38;
            mode = 4;
        }
    }

    /**
     * Cycles introFrames, keeps facing the player and switches to mode 2 when leaving the view.
     * When counters[60] reaches 48 (10 ticks after the intro's 38) or 20 hits land, chooseMode
     * picks the next move.
     */
    private void updateRunBack() {
        int frame = counters[60] % introFrames.length;
        animFrame = introFrames[frame];
        counters[60]++;
        if (!isPlayerBehind()) {
            switch (facing) {
            case 0:
                facing = 1;
                break;

            case 1:
                facing = 0;
                break;
            }
        }
        int spare = 0;
        int left = x - (stage.enemySprites.width(animFrame) >> 1);
        int top = y - stage.enemySprites.height(animFrame);
        if (!GameCanvas.boxOverlaps(stage.map.viewX, stage.map.viewY, 240, GameWorld.screenHeight, left, top,
                stage.enemySprites.width(animFrame), stage.enemySprites.height(animFrame))) {
            mode = 2;
            counters[60] = 0;
        }
        if (counters[60] == 48) {
            chooseMode();
        }
        if (hitsTaken >= 20) {
            hitsTaken = 0;
            chooseMode();
        }
    }

    /**
     * At 80 or more pixels from the player it picks mode 2, nearer it picks mode 1; dx -100 gives
     * mode 2.
     */
    private void chooseMode() {
        int dx = stage.actors[0].x - x;
        if (Math.abs(dx) >= 80) {
            mode = 2;
        } else {
            mode = 1;
        }
        counters[60] = 0;
    }

    /**
     * Two-tick shake: the first call moves 1 pixel against the facing, the second moves back and
     * clears struck; kinds 47 and 41 show their reaction frames.
     */
    public final void flutter() {
        switch (stepIndex) {
        case 0:
            if (facing == 0) {
                x--;
            } else {
                x++;
            }
            stepIndex++;
            break;

        case 1:
            if (facing == 0) {
                x++;
            } else {
                x--;
            }
            stepIndex = 0;
            struck = false;
            break;
        }
        switch (kind) {
        case 47:
            animFrame = 103;
            break;

        case 41:
            animFrame = 27;
            break;
        }
    }

    /**
     * Shows companion idx+2 41 pixels in front (40 when facing 1) and 30 up for eight ticks using
     * spreadFrames, then hides it and switches to mode 4.
     */
    private void updateSpread(int idx) {
        int step = counters[60];
        animFrame = 45;
        stage.actors[idx + 2].hidden = false;
        switch (facing) {
        case 0:
            stage.actors[idx + 2].x = stage.actors[idx].x + 41;
            stage.actors[idx + 2].facing = 0;
            break;

        case 1:
            stage.actors[idx + 2].x = stage.actors[idx].x - 40;
            stage.actors[idx + 2].facing = 1;
            break;
        }
        stage.actors[idx + 2].y = stage.actors[idx].y - 30;
        stage.actors[idx + 2].animFrame = spreadFrames[step];
        counters[60]++;
        if (counters[60] == 8) {
            counters[60] = 0;
            mode = 4;
            stage.actors[idx + 2].hidden = true;
        }
    }

    /**
     * Plays retreatFrames, moving the warrior by each frame's step and rise and placing companion
     * idx+3 weaponOffset in front. Frame 28 unhides it while still vanished, frames 29 and 30 show
     * it as frames 31 and 32, and other frames hide it. After the seventh tick, mode 4 resumes.
     */
    private void updateRetreat(int idx) {
        int step;
        int rise;
        int weaponOffset;
        animFrame = retreatFrames[counters[60]];
        switch (animFrame) {
        case 28:
            step = 6;
            rise = 0;
            stage.actors[idx + 3].hidden = false;
            stage.actors[idx + 3].vanished = true;
            weaponOffset = 0;
            break;

        case 29:
            step = 14;
            rise = 7;
            stage.actors[idx + 3].vanished = false;
            stage.actors[idx + 3].animFrame = 31;
            weaponOffset = 34;
            break;

        case 30:
            step = 7;
            rise = -7;
            stage.actors[idx + 3].vanished = false;
            weaponOffset = 39;
            stage.actors[idx + 3].animFrame = 32;
            break;

        default:
            step = 0;
            rise = 0;
            stage.actors[idx + 3].vanished = true;
            stage.actors[idx + 3].hidden = true;
            weaponOffset = 0;
            break;
        }
        switch (facing) {
        case 0:
            x += step;
            stage.actors[idx + 3].x = x + weaponOffset;
            stage.actors[idx + 3].facing = 0;
            break;

        case 1:
            x -= step;
            stage.actors[idx + 3].x = x - weaponOffset;
            stage.actors[idx + 3].facing = 1;
            break;
        }
        // rise is subtracted, so positive values move up.
        y -= rise;
        stage.actors[idx + 3].y = y;
        counters[60]++;
        if (counters[60] == retreatFrames.length) {
            counters[60] = 0;
            mode = 4;
        }
    }

    /**
     * For 24 ticks, companion idx+4 cycles frames 42..44 along chargeOffsetX/Y. Then the warrior
     * blinks between frames 40 and 41. On the tick counters[60] passes 32, it hides itself, clears
     * flags[59] and opens dialog page 18.
     */
    private void updateCharge(int idx) {
        int step = counters[60];
        int frame = counters[60] % 3;
        int blink = counters[60] % 2;
        if (counters[60] < 24) {
            stage.actors[idx + 4].hidden = false;
            animFrame = 24;
            stage.actors[idx + 4].animFrame = 42 + frame;
            switch (facing) {
            case 0:
                stage.actors[idx + 4].x = stage.actors[idx].x + chargeOffsetX[step];
                stage.actors[idx + 4].facing = 0;
                break;

            case 1:
                stage.actors[idx + 4].x = stage.actors[idx].x - chargeOffsetX[step];
                stage.actors[idx + 4].facing = 1;
                break;
            }
            stage.actors[idx + 4].y = stage.actors[idx].y - chargeOffsetY[step];
        } else {
            stage.actors[idx + 4].hidden = true;
            animFrame = 40 + blink;
            if (counters[60] > 32) {
                hidden = true;
                flags[59] = false;
                counters[60] = 0;
                stage.setGameState(23);
                stage.dialogPage = 0;
                stage.dialogScroll = 0;
                stage.dialogHeight = 72;
                stage.dialogText = 18;
                stage.dialogFace = 3;
                stage.dialogSequence = false;
                stage.inputBlocked = false;
                stage.dialogNext = -1;
            }
        }
        counters[60]++;
    }

    /**
     * Plays recoverFrames one entry per call on this actor: most values appear twice, so frames
     * last two calls, and after all 49 entries the counter wraps and flags[54] is cleared.
     */
    public final void startPlatformIdle() {
        animFrame = recoverFrames[counters[18]];
        counters[18]++;
        if (counters[18] == recoverFrames.length) {
            counters[18] = 0;
            flags[54] = false;
        }
    }

    // ---------------------------------------------------------------------
    //  updateHeader()
    // ---------------------------------------------------------------------

    public final void updateHeader() {
        // Plays bannerSeq on this actor with actor 1 following at y + 1. Steps 1-4 show actor 1 as
        // frames 90/91. Step 5 hides it and shows the effect actor 10 pixels in front and 18 up on
        // frame 92. Every other step, step 0 included, sets the effect to frame 93 at 14 up.
        switch (counters[62]) {
        case 1:
        case 3:
            stage.actors[1].hidden = false;
            stage.actors[1].animFrame = 90;
            break;

        case 2:
        case 4:
            stage.actors[1].hidden = false;
            stage.actors[1].animFrame = 91;
            break;

        case 5:
            stage.actors[GameWorld.effectSlots[stage.level]].hidden = false;
            stage.actors[GameWorld.effectSlots[stage.level]].animFrame = 92;
            stage.actors[GameWorld.effectSlots[stage.level]].y = y - 18;
            switch (facing) {
            case 0:
                stage.actors[GameWorld.effectSlots[stage.level]].x = x + 10;
                stage.actors[GameWorld.effectSlots[stage.level]].facing = 0;
                break;

            case 1:
                stage.actors[GameWorld.effectSlots[stage.level]].x = x - 10;
                stage.actors[GameWorld.effectSlots[stage.level]].facing = 1;
                break;
            }
            stage.actors[1].hidden = true;
            break;

        default:
            stage.actors[GameWorld.effectSlots[stage.level]].animFrame = 93;
            stage.actors[GameWorld.effectSlots[stage.level]].y = y - 14;
            stage.actors[1].hidden = true;
            break;
        }
        animFrame = bannerSeq[counters[62]];
        counters[62]++;
        if (counters[62] == bannerSeq.length) {
            counters[62] = 0;
            flags[61] = false;
        }
        stage.actors[1].x = x;
        stage.actors[1].y = y + 1;
        stage.actors[1].facing = facing;
    }

    /**
     * Mage walk: while flags[69] is clear, a 12-tick cycle moves 1 pixel on ticks 0, 3, 6 and 9 (4
     * pixels per cycle) and picks walkFrames by cycle / 3. Once flags[69] is set, frame 0 is held
     * and counters[63] stops counting.
     */
    private void updateSequence() {
        int frame = 0;
        if (!flags[69]) {
            int cycle = counters[63] % 12;
            frame = cycle / 3;
            int subStep = cycle % 3;
            int spare = 0;
            int step;
            switch (subStep) {
            case 0:
                step = 1;
                break;

            default:
                step = 0;
                break;
            }
            switch (facing) {
            case 0:
                x += step;
                break;

            case 1:
                x -= step;
                break;
            }
            counters[63]++;
        }
        animFrame = walkFrames[frame];
        switch (mode) {
        // Mode 0 ends the walk once x passes 198 and, the first time only (guarded by
        // bossDialogShown), opens a four-page dialog.
        case 0:
            if (x > 198) {
                flags[69] = true;
                counters[63] = 0;
                if (!GameWorld.bossDialogShown) {
                    stage.setGameState(23);
                    stage.dialogPage = 0;
                    stage.dialogScroll = 0;
                    stage.dialogHeight = 72;
                    GameWorld.dialogFaces = null;
                    GameWorld.dialogFaces = new byte[4];
                    GameWorld.dialogFaces[0] = 24;
                    GameWorld.dialogFaces[1] = 3;
                    GameWorld.dialogFaces[2] = 24;
                    GameWorld.dialogFaces[3] = 3;
                    GameWorld.dialogTexts = null;
                    GameWorld.dialogTexts = new byte[4];
                    GameWorld.dialogTexts[0] = 20;
                    GameWorld.dialogTexts[1] = 21;
                    GameWorld.dialogTexts[2] = 22;
                    GameWorld.dialogTexts[3] = 23;
                    stage.dialogSequence = true;
                    stage.dialogText = GameWorld.dialogTexts[stage.dialogStep];
                    stage.dialogFace = GameWorld.dialogFaces[stage.dialogStep];
                    stage.inputBlocked = false;
                    stage.dialogNext = 3;
                    GameWorld.bossDialogShown = true;
                }
            }
            break;

        // Mode 1 keeps the mage facing the player. Leaving the view starts a teleport to the view
        // edge (mode 5), 20 hits start a vanish (mode 6), and counters[63] reaching 50 starts a
        // throw (mode 4).
        case 1:
        {
            if (!isPlayerBehind()) {
                switch (facing) {
                case 0:
                    facing = 1;
                    break;

                case 1:
                    facing = 0;
                    break;
                }
            }
            int left = x - (stage.enemySprites.width(animFrame) >> 1);
            int top = y - stage.enemySprites.height(animFrame);
            if (!GameCanvas.boxOverlaps(stage.map.viewX, stage.map.viewY, 240, GameWorld.screenHeight, left, top,
                    stage.enemySprites.width(animFrame), stage.enemySprites.height(animFrame))) {
                mode = 5;
                counters[63] = 0;
                counters[65] = 0;
            }
            if (hitsTaken >= 20) {
                hitsTaken = 0;
                mode = 6;
                counters[63] = 0;
            }
            if (counters[63] == 50) {
                mode = 4;
                counters[63] = 0;
                return;
            }
            break;
        }
        }
    }

    /**
     * Plays emergeFrames over ten ticks, then shows the mage in mode 1 with counters[63] at 48,
     * two counts short of the throw at 50.
     */
    private void updateRetreatTimer() {
        int frame = counters[63] / 2;
        animFrame = emergeFrames[frame];
        counters[63]++;
        if (counters[63] == 10) {
            vanished = false;
            mode = 1;
            counters[63] = 48;
        }
    }

    /**
     * Ticks 0..23 show blast effect idx+2 on frames 106..111 along blastOffsetX/Y. Ticks 24..29
     * hide it and idx+3 while blinking 112/113. From tick 30 the frames run 114 + (counter - 30) /
     * 2, and tick 35 calls enterBoss.
     */
    private void updateBlast(int idx) {
        int frame = counters[63] % 6;
        int blink = counters[63] % 2;
        if (counters[63] < 24) {
            stage.actors[idx + 2].hidden = false;
            animFrame = 126;
            stage.actors[idx + 2].animFrame = 106 + frame;
            switch (facing) {
            case 0:
                stage.actors[idx + 2].x = stage.actors[idx].x + blastOffsetX[counters[63]];
                stage.actors[idx + 2].facing = 0;
                break;

            case 1:
                stage.actors[idx + 2].x = stage.actors[idx].x - blastOffsetX[counters[63]];
                stage.actors[idx + 2].facing = 1;
                break;
            }
            stage.actors[idx + 2].y = stage.actors[idx].y - blastOffsetY[counters[63]];
        } else if (counters[63] < 30) {
            stage.actors[idx + 2].hidden = true;
            animFrame = 112 + blink;
            stage.actors[idx + 3].hidden = true;
        } else {
            animFrame = 114 + (counters[63] - 30) / 2;
            if (counters[63] > 34) {
                enterBoss();
            }
        }
        counters[63]++;
    }

    /**
     * Ticks 0-3 flash overlay idx+3 on frames 104/105. Tick 4 launches idx+4 in mode 4 at 47 in
     * front and 36 up, tick 6 idx+5 in mode 1 at 31 and 24 up, and tick 10 idx+6 in mode 2 at 44
     * and 44 up; these are the modes updatePlatform gives step sizes. After 13 ticks, mode 1
     * resumes.
     */
    private void updateThrow(int idx) {
        int frame = counters[63] / 2;
        switch (counters[63]) {
        case 0:
        case 2:
            stage.actors[idx + 3].hidden = false;
            stage.actors[idx + 3].animFrame = 104;
            break;

        case 1:
        case 3:
            stage.actors[idx + 3].hidden = false;
            stage.actors[idx + 3].animFrame = 105;
            break;

        case 4:
            stage.actors[idx + 3].hidden = true;
            stage.actors[idx + 4].hidden = false;
            stage.actors[idx + 4].mode = 4;
            stage.actors[idx + 4].animFrame = 123;
            stage.actors[idx + 4].facing = facing;
            switch (facing) {
            case 0:
                stage.actors[idx + 4].x = x + 47;
                break;

            case 1:
                stage.actors[idx + 4].x = x - 47;
                break;
            }
            stage.actors[idx + 4].y = y - 36;
            break;

        case 6:
            stage.actors[idx + 5].hidden = false;
            stage.actors[idx + 5].mode = 1;
            stage.actors[idx + 5].animFrame = 124;
            stage.actors[idx + 5].facing = facing;
            switch (facing) {
            case 0:
                stage.actors[idx + 5].x = x + 31;
                break;

            case 1:
                stage.actors[idx + 5].x = x - 31;
                break;
            }
            stage.actors[idx + 5].y = y - 24;
            break;

        case 10:
            stage.actors[idx + 6].hidden = false;
            stage.actors[idx + 6].mode = 2;
            stage.actors[idx + 6].animFrame = 125;
            stage.actors[idx + 6].facing = facing;
            switch (facing) {
            case 0:
                stage.actors[idx + 6].x = x + 44;
                break;

            case 1:
                stage.actors[idx + 6].x = x - 44;
                break;
            }
            stage.actors[idx + 6].y = y - 44;
            break;

        default:
            break;
        }
        animFrame = throwFrames[frame];
        // The overlay follows the mage every tick, even while hidden.
        stage.actors[idx + 3].x = x;
        stage.actors[idx + 3].y = y + 1;
        stage.actors[idx + 3].facing = facing;
        counters[63]++;
        if (counters[63] == throwFrames.length * 2 - 1) {
            mode = 1;
            counters[63] = 0;
        }
    }

    /**
     * After 15 ticks the mage reappears. With counters[65] at 0 it goes just inside the left view
     * edge for facing 0 or the right edge for facing 1; with 1 it gets a random x within the view.
     * Mode 2 then plays the emerge frames.
     */
    private void updateTeleport() {
        counters[63]++;
        if (counters[63] == 15) {
            switch (counters[65]) {
            case 0:
                switch (facing) {
                case 0:
                    x = stage.map.viewX + (stage.enemySprites.width(animFrame) >> 1);
                    break;

                case 1:
                    x = stage.map.viewX - (stage.enemySprites.width(animFrame) >> 1) + 240;
                    break;
                }
                break;

            case 1:
                x = GameCanvas.randomInRange(stage.map.viewX + (stage.enemySprites.width(animFrame) >> 1),
                        stage.map.viewX - (stage.enemySprites.width(animFrame) >> 1) + 240);
                break;
            }
            vanished = false;
            mode = 2;
            counters[63] = 0;
        }
    }

    /**
     * Plays vanishFrames over ten ticks, then sets vanished and queues a random-position teleport
     * (counters[65] 1).
     */
    private void updateVanish() {
        int frame = counters[63] / 2;
        animFrame = vanishFrames[frame];
        counters[63]++;
        if (counters[63] == 10) {
            mode = 5;
            counters[63] = 0;
            counters[65] = 1;
            vanished = true;
        }
    }

    /**
     * Moves by a mode-specific step: mode 1 goes 5 forward and 5 down, mode 2 goes 8 forward and 2
     * up, and mode 4 goes 8 forward and 2 down. Any other mode keeps -1 and -1, moving 1 pixel
     * against the facing and 1 up.
     */
    private void updatePlatform() {
        int stepX = -1;
        int stepY = -1;
        switch (mode) {
        case 1:
            stepX = 5;
            stepY = 5;
            break;

        case 2:
            stepX = 8;
            stepY = -2;
            break;

        case 4:
            stepX = 8;
            stepY = 2;
            break;
        }
        switch (facing) {
        case 0:
            x += stepX;
            break;

        case 1:
            x -= stepX;
            break;
        }
        y += stepY;
    }

    /**
     * Hides this actor, resets counters[63] and opens a two-page dialog with dialogNext 4.
     */
    private void enterBoss() {
        hidden = true;
        counters[63] = 0;
        stage.setGameState(23);
        stage.dialogPage = 0;
        stage.dialogScroll = 0;
        stage.dialogHeight = 72;
        GameWorld.dialogFaces = null;
        GameWorld.dialogFaces = new byte[2];
        GameWorld.dialogFaces[0] = 24;
        GameWorld.dialogFaces[1] = 3;
        GameWorld.dialogTexts = null;
        GameWorld.dialogTexts = new byte[2];
        GameWorld.dialogTexts[0] = 27;
        GameWorld.dialogTexts[1] = 25;
        stage.dialogSequence = true;
        stage.dialogText = GameWorld.dialogTexts[stage.dialogStep];
        stage.dialogFace = GameWorld.dialogFaces[stage.dialogStep];
        stage.inputBlocked = false;
        stage.dialogNext = 4;
    }

}
