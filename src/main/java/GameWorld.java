/*
 * Runs one level of play. loadLevel reads the level's tables, tile map and actor list from the map
 * archive, and tick, updateWorld and paint then drive the player, the other actors and the drawing
 * each frame. gameState selects the mode: tick sends 16 to player movement, 18 to the pause menu
 * and 23 to the dialog, while 21 only draws the fallen text and lets isOver count down to a
 * restart. actors[0] is the player throughout, and the per-level slot tables name which later
 * index holds the dust, the projectile and the other effects. Much shared state lives in
 * StageActor.flags and counters, which reset clears, so anything set before reset is lost.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// 游戏本身: 关卡、角色、镜头、对话、游戏菜单与阵亡
public final class GameWorld {

    // 视野高度
    static int screenHeight;
    // 本关头目已被打败
    static boolean[] levelDone = new boolean[5];
    static int prevLevel;
    static int levelAnchor;
    static int levelBase;
    // 玩家碰撞框的左上角, 由 updateProbe 算出
    static int probeX;
    static int probeY;
    // 各关特效角色的编号, 下标为关卡
    static byte[] effectSlots = { 0, 2, 2, 2 };
    static byte[] splashSlots = { 0, 3, 3, 3 };
    static byte[] dustSlots = { 0, 4, 4, 4 };
    /**
     * Slot of the player's special-move projectile: hurtPlayer hides it, and play shows it with
     * frame 141 when a charge finishes.
     */
    static byte[] projectileSlots = { 0, 5, 5, 5 };
    static byte[] debrisSlots = { 0, 6, 6, 6 };
    // 游戏菜单
    static int menuCursor;
    static boolean softKeyConsumed;
    /**
     * Order matters: pauseMenu acts on menuCursor 0 to 4 in this order, and paint draws one row
     * per entry, 20 pixels apart.
     */
    static final String[] menuItems = { "继续游戏", "游戏帮助", "操作说明", "音乐设置", "返回主菜单" };
    // 按住攻击键的时间, 满了放出绝招
    static int specialTimer;
    // 武将出场闪烁中
    static boolean introRunning;
    static boolean bossDialogShown;
    // 连续对话的文字与头像
    static byte[] dialogTexts;
    /**
     * Parallel to dialogTexts: dialog reads both at the same dialogStep, so the two arrays need
     * the same length.
     */
    static byte[] dialogFaces;

    // 角色种类: 定时消失的特效、飞行道具、由头目控制的伤人特效
    private static final int EFFECT = 1;
    private static final int SHOT = 7;
    private static final int BLADE = 6;

    final MainMenuCanvas menu;
    StageActor[] actors;
    int level;
    TileMap map;
    TextList hints;
    DataArchive tileImages;
    DataArchive playerSprites;
    DataArchive enemySprites;
    DataArchive items;
    /**
     * Mode read by tick and paint: 16 play, 18 pause menu, 21 fallen, 23 dialog; reset sets 16.
     */
    int gameState;
    boolean forcedJump;
    boolean liftMoving;
    int targetIndex;
    /**
     * Checked after each enemy update; when set, updateWorld clears it and ends the frame at once.
     */
    boolean levelSwitched;
    boolean inputBlocked;
    int dialogText;
    int dialogFace;
    int dialogNext;
    int dialogStep;
    boolean dialogSequence;
    /**
     * Index of the three-line page being shown; dialog advances it and paint skips lines outside
     * it.
     */
    int dialogPage;
    int dialogScroll;
    int dialogHeight;
    // 本关头目的编号
    private int boss;
    /**
     * Frames of the invulnerability held in flags[37]; play clears the flag past 45, and paint
     * blinks the player from this value.
     */
    private int safeTicks;
    /**
     * Frames spent fallen; isOver restarts the level after 30.
     */
    private int deathTicks;

    public GameWorld(MainMenuCanvas menu) {
        this.menu = menu;
        // 存档里的进度解锁到过的关卡
        for (int i = 1; i <= GameCanvas.readSaveByte(1) && i < 4; i++) {
            MainMenuCanvas.unlockedLevels[i] = true;
        }
    }

    // 重新开始: 清空状态、重读数值表; 片头 (第 0 关) 的场景也在这里搭好
    public void reset() {
        // The shared flags and counters are cleared first, so no move, charge or invulnerability
        // carries over into the restarted level.
        for (int i = 0; i < StageActor.flags.length; i++) {
            StageActor.flags[i] = false;
        }
        for (int i = 0; i < StageActor.counters.length; i++) {
            StageActor.counters[i] = 0;
        }
        gameState = 16;
        dialogStep = 0;
        specialTimer = 0;
        safeTicks = 0;
        deathTicks = 0;
        introRunning = false;
        bossDialogShown = false;
        StageActor.loadTables(menu.mapImages);
        // Only level 0 is rebuilt here; for other levels the map and actors stay as they are until
        // loadLevel runs.
        if (level == 0) {
            loadLevel();
        }
    }

    // 搭出第 level 关: 本关数值、地图 (资源包 m 的第 5 + level 条) 与角色
    public void loadLevel() {
        try {
            // Level tables come first, because levelSizes, levelXs and levelYs below are read from
            // them.
            StageActor.loadLevelTables(menu.mapImages, level);
            DataInputStream in = menu.mapImages.open(5 + level);
            // The same stream continues after the map with one kind byte and one frame short per
            // actor, in actor order, so the reads must stay in this sequence.
            map = new TileMap(in);
            actors = new StageActor[StageActor.levelSizes[level]];
            for (int i = 0; i < actors.length; i++) {
                int x = StageActor.levelXs[i];
                int y = StageActor.levelYs[i];
                StageActor actor = actors[i] = new StageActor(this, in.readByte(), x, y, 0);
                actor.animFrame = actor.baseFrame = in.readShort();
                actor.spawnAt(i, actor.hitPoints, actor.hitWidth, actor.facing, x, y);
                // Bosses start inactive and wake turns them on; if several of these kinds appear,
                // boss ends at the last one.
                if (actor.kind == 19 || actor.kind == 41 || actor.kind == 47) {
                    boss = i;
                    actor.active = false;
                }
            }
            menu.mapImages.close();
        } catch (IOException e) {
            // A broken archive stops the game instead of leaving a half-built level.
            throw new RuntimeException(e.toString());
        }
        // The camera puts the player 120 pixels from the left of the 240-wide view and 200 pixels
        // below its top, then clamp keeps the view inside the map.
        advanceCamera();
        map.viewY = actors[0].y - 200;
        map.clamp();
        // Progress is written only the first time a level above 0 is entered: entering level 2
        // sets unlockedLevels[2] and writes 2 into save byte 1.
        if (level > 0 && !MainMenuCanvas.unlockedLevels[level]) {
            MainMenuCanvas.unlockedLevels[level] = true;
            GameCanvas.writeSaveByte((byte) level, 1);
            GameCanvas.saveRecord();
        }
    }

    // 打败第一关头目后在游戏中换到第二关: 与 changeLevel(true) 的开场相同, 冲刺进场
    public void startLevel() {
        // Cleared before reset because updateWorld moves on as soon as levelDone is true and the
        // boss is hidden.
        levelDone[level] = false;
        reset();
        actors[0].resetState();
        // Set after reset, which clears all flags; state 1 makes play call startDash until terrain
        // stops the dash and the player stands in state 4.
        StageActor.flags[7] = true;
        actors[0].state = 1;
    }

    // 结局之后回到主菜单
    public void startGame() {
        MainMenuCanvas.positionReset = false;
        MainMenuCanvas.requestScreen(2);
    }

    public void setGameState(int state) {
        gameState = state;
    }

    // 阵亡后倒地片刻, 本关重新开始
    public boolean isOver() {
        // Counts only while fallen (state 21): the 30th call restarts the level through
        // changeLevel, and deathTicks is zeroed for the next fall.
        if (gameState != 21 || ++deathTicks < 30) {
            return false;
        }
        deathTicks = 0;
        MainMenuCanvas.textWrapped = false;
        menu.changeLevel(true);
        return true;
    }

    public void advanceCamera() {
        // Horizontal only; loadLevel and updateWorld set viewY and clamp separately.
        map.viewX = actors[0].x - 120;
    }

    // 片头的景物 (第 2 个起) 随镜头前进
    public void spawnNext() {
        for (int i = 2; i < actors.length; i++) {
            // Here levelXs holds offsets from the view's left edge, so each scenery piece keeps
            // its place on screen while the camera moves.
            actors[i].x = map.viewX + StageActor.levelXs[i];
        }
    }

    public void updateProbe() {
        StageActor player = actors[0];
        // frameBoxes holds 9 values per frame: entry 1 is a horizontal offset from x, entry 2 the
        // height above the feet and entry 3 the width. The box is mirrored by facing: with offset
        // 6, width 20 and x 100 the left edge is 94 when facing 0 and 86 otherwise.
        int box = player.animFrame * 9;
        if (player.facing == 0) {
            probeX = player.x - StageActor.frameBoxes[box + 1];
        } else {
            probeX = player.x + StageActor.frameBoxes[box + 1] - StageActor.frameBoxes[box + 3];
        }
        probeY = player.y - StageActor.frameBoxes[box + 2];
    }

    // 玩家受伤并被击退; 被击退和刚落地的无敌时间里不再受伤
    public void hurtPlayer(int damage) {
        StageActor player = actors[0];
        // struck lasts until the knockback lands in play, so a hit during knockback or during the
        // water invulnerability costs nothing.
        if (player.struck || StageActor.flags[37]) {
            return;
        }
        player.hitPoints -= damage;
        player.struck = true;
        player.velocityY = 9;
        player.pressed = false;
        // A hit cancels any special in progress: both charge flags drop and the projectile slot is
        // hidden.
        StageActor.flags[35] = false;
        StageActor.flags[61] = false;
        actors[projectileSlots[level]].hidden = true;
    }

    // 敌人出手: 射手放出身后第二格的飞行道具, 其余挥出近身一击
    public void triggerAttack(int idx) {
        StageActor enemy = actors[idx];
        switch (enemy.kind) {
            case 18:
            case 38:
            case 51: {
                // The shot must sit two slots after its shooter in the level data; it starts 16
                // pixels ahead on the facing side (toward larger x for facing 0) and 12 above the
                // feet.
                StageActor shot = actors[idx + 2];
                shot.hidden = false;
                shot.facing = enemy.facing;
                shot.x = enemy.facing == 0 ? enemy.x + 16 : enemy.x - 16;
                shot.y = enemy.y - 12;
                break;
            }
            default: {
                // Melee enemies show the frame after their base frame as the strike.
                enemy.animFrame = enemy.baseFrame + 1;
                break;
            }
        }
    }

    public void tick() {
        // States without a case, such as the fallen state, do nothing here.
        switch (gameState) {
            case 16: {
                play();
                break;
            }
            case 18: {
                pauseMenu();
                break;
            }
            case 23: {
                dialog();
                break;
            }
        }
    }

    private void play() {
        StageActor player = actors[0];
        int oldX = player.x;
        // flags[37] is the short invulnerability after a knockback lands in water; it lasts 46
        // frames of play.
        if (StageActor.flags[37] && ++safeTicks > 45) {
            StageActor.flags[37] = false;
            safeTicks = 0;
        }
        // With 27 rows the limit is 27*22+60 = 654.
        if (player.y > map.rows * 22 + 60) {
            // 掉出地图: 阵亡, 被击飞掉下去的也一样
            player.hitPoints = 0;
            // struck is cleared so this frame takes the normal path below instead of the knockback
            // branch.
            player.struck = false;
        }
        // During knockback the player has no control; only airborne motion and wall blocking run.
        // Landing waits until velocityY turns negative, and flags[14] makes the feet snap to the
        // row top only once.
        if (player.struck) {
            player.updateAirborne();
            blockAt(oldX);
            if (player.velocityY < 0 && !StageActor.flags[14] && (player.hasGroundBelow(0) || againstWall())) {
                if (map.tiles[player.tileRow * map.columns + player.tileCol] == 4) {
                    // 击飞落进水里: 照常落水, 仍有片刻不会再受伤
                    player.struck = false;
                    player.state = 3;
                    StageActor.flags[37] = true;
                } else {
                    player.y = player.tileRow * 22;
                    StageActor.flags[14] = true;
                }
            }
            return;
        }
        // 岸上顺着朝向的侧跳跳得更远
        StageActor.flags[12] = player.state != 6;
        // If updateControls leaves the play state, the rest of the frame is skipped.
        player.updateControls();
        if (gameState != 16) {
            return;
        }
        boolean airborne = player.state == 2 || player.state == 3;
        boolean fire = GameCanvas.pressedKey == 53 || GameCanvas.pressedKey == -5;
        // An attack pressed in the air becomes the aerial thrust (flags[53]); on the ground the
        // swing runs while counters[3] counts up to 6.
        if (player.pressed) {
            if (airborne) {
                StageActor.flags[53] = true;
                player.pressed = false;
            } else {
                player.startSwing();
                if (++StageActor.counters[3] >= 6) {
                    player.pressed = false;
                }
            }
        }
        // Holding fire on the ground for 12 frames starts the charge (flags[61]); releasing
        // earlier zeroes the timer, but once charging the timer is kept. The timer equals 12 only
        // once per hold, so the charge starts once.
        if (fire && !airborne && !StageActor.flags[35]) {
            if (++specialTimer == 12) {
                StageActor.flags[61] = true;
                StageActor.counters[62] = 0;
            }
        } else if (!StageActor.flags[61]) {
            specialTimer = 0;
        }
        // updateHeader runs the charge; on the frame it clears flags[61], the special (flags[35])
        // starts and the projectile appears with frame 141. The check must follow the call to see
        // that change.
        if (StageActor.flags[61]) {
            player.updateHeader();
            if (!StageActor.flags[61]) {
                StageActor.flags[35] = true;
                actors[projectileSlots[level]].hidden = false;
                actors[projectileSlots[level]].animFrame = 141;
            }
        } else if (StageActor.flags[35]) {
            player.startSpecial();
        }
        if (StageActor.flags[53]) {
            player.startTaunt();
        }
        // 空中突刺时不换成下落的样子
        StageActor.flags[8] = StageActor.flags[53];
        if (StageActor.flags[47]) {
            player.startWalk();
        }
        // The idle pose starts when idleTicks reaches exactly 150 while standing (state 4), and
        // the next step drops it as soon as idleTicks falls below 150.
        if (GameCanvas.idleTicks == 150 && player.state == 4) {
            StageActor.flags[54] = true;
        }
        StageActor.flags[54] &= GameCanvas.idleTicks >= 150;
        if (StageActor.flags[54]) {
            player.startPlatformIdle();
        }
        // Down while standing starts a roll (state 5) with energy reset; the switch below turns it
        // into a fall once energy reaches 30.
        if ((GameCanvas.currentKey == 56 || GameCanvas.currentKey == -2) && player.state == 4) {
            player.state = 5;
            player.energy = 0;
        }
        switch (player.state) {
            case 1: {
                player.startDash();
                if (player.collidesWithTerrain(0)) {
                    // A dash into terrain is undone by its last step and the player stands.
                    player.x -= player.lastStepX;
                    player.state = 4;
                }
                break;
            }
            case 5: {
                player.startRoll();
                if (player.energy >= 30) {
                    player.state = 3;
                    player.velocityY = 0;
                }
                break;
            }
        }
        // Vertical motion runs only for the airborne states or while flags[1] is set.
        if (player.state == 2 || player.state == 3 || StageActor.flags[1]) {
            player.update();
        }
        // Blocking runs after every horizontal move of the frame, so each of them can be undone
        // back to oldX.
        blockAt(oldX);
        if ((player.state == 0 || player.state == 4 || player.state == 6) && standOnTop()) {
            // 站着或游着时脚进了岸里 (第一关放行上岸的格子, 水里使完的招式): 站到岸顶上, 不再沉浮
            StageActor.counters[21] = 0;
        }
        // Rising into ground: the step is applied, the speed dropped, and the player falls from
        // there.
        if (player.state == 2 && player.hasGroundBelow(0)) {
            player.y += player.velocityY;
            player.velocityY = 0;
            player.state = 3;
        }
        if (player.state == 3 && !StageActor.flags[1] && (player.hasGroundBelow(0) || againstWall())) {
            // 落地, 身子碰到的格子也算脚下; 落进水里 (4) 先沉下去再浮起
            boolean water = map.tiles[player.tileRow * map.columns + player.tileCol] == 4;
            while (water && map.tiles[(player.tileRow - 1) * map.columns + player.tileCol] == 4) {
                // 在水下起跳又落下, 也从水面沉下去
                player.tileRow--;
            }
            // Example: landing in water at row 20 with row 19 also water and row 18 not, the loop
            // stops at 19, y becomes 19*22+11 = 429, tileRow becomes 18, and counters[21] starts
            // the sink and rise.
            player.y = player.tileRow * 22;
            if (water) {
                player.y += 11;
                player.tileRow--;
                StageActor.counters[21] = 1;
            }
            StageActor.flags[1] = true;
        }
        if ((player.state == 0 || player.state == 4) && !StageActor.flags[1]) {
            player.checkLedge();
            // 脚已在地图最底一行 (坑底) 时 canAct 看不到脚下, 照样往下掉
            if (player.canAct(0) || player.y > (map.rows - 1) * 22) {
                player.state = 3;
            }
        }
        if (player.state != 6) {
            // flags[20] only survives while swimming (state 6).
            StageActor.flags[20] = false;
        }
    }

    // 撞上实心格子 (1, 6) 或台子 (8) 时退回原来的横坐标; 掉出地图底边后坑壁仍挡着
    private void blockAt(int oldX) {
        StageActor player = actors[0];
        // A move is undone below the map, against a wall or when swimming into a bank; then x is
        // clamped to 10 pixels inside both map edges, so 197 columns allow 10 to 4324.
        if (player.x != oldX && (player.y > map.rows * 22 || againstWall() || swimsIntoBank(oldX))) {
            player.x = oldX;
        }
        player.x = Math.max(10, Math.min(player.x, map.columns * 22 - 10));
    }

    // 游水时身子的前缘碰到岸边的实心格子; 第一关两处放行上岸的岸边 (39, 60 列, 见 StageActor.collidesWithTerrain) 和地图右端之外不算
    private boolean swimsIntoBank(int oldX) {
        StageActor player = actors[0];
        // Front edge is x plus the half-width from frameBoxes when moving right, minus it when
        // moving left, tested on the row 2 pixels above the feet. Example: x 870 moving right with
        // half 10 gives column 880/22 = 40.
        int half = StageActor.frameBoxes[player.animFrame * 9 + 1];
        int col = (player.x > oldX ? player.x + half : player.x - half) / 22;
        return player.state == 6 && col < map.columns && !(level == 1 && (col == 39 || col == 60)) && solid((player.y - 2) / 22, col);
    }

    // 脚陷在实心格子 (1, 6) 里时, 升到这一列实心格子的顶上站住
    private boolean standOnTop() {
        StageActor player = actors[0];
        // Row holding the feet: y 440 gives 439/22 = 19. If rows 19 and 18 are solid in this
        // column and row 17 is not, the player is placed at y = 18*22 = 396.
        int top = (player.y - 1) / 22;
        if (top >= map.rows || !solid(top, player.x / 22)) {
            return false;
        }
        while (top > 0 && solid(top - 1, player.x / 22)) {
            top--;
        }
        player.y = top * 22;
        player.state = 4;
        return true;
    }

    private boolean solid(int row, int col) {
        int tile = map.tiles[row * map.columns + col];
        // Tiles 1 and 6 are the ones treated as solid.
        return tile == 1 || tile == 6;
    }

    private boolean againstWall() {
        StageActor player = actors[0];
        // Only terrain hits whose hitType is 1 or 5 stop the player.
        return player.collidesWithTerrain(0) && (player.hitType == 1 || player.hitType == 5);
    }

    public void updateWorld() {
        if (gameState != 16) {
            return;
        }
        StageActor player = actors[0];
        // The swing, the aerial thrust or the special each count as an attack against every enemy
        // this frame.
        boolean attacking = player.pressed || StageActor.flags[53] || StageActor.flags[35];
        for (int i = 1; i < actors.length; i++) {
            StageActor actor = actors[i];
            // Inactive actors, such as bosses before their entrance, are only checked for waking
            // this frame.
            if (!actor.active) {
                wake(actor);
                continue;
            }
            if (actor.hidden) {
                continue;
            }
            switch (actor.kind) {
                case EFFECT:
                case 46: {
                    // The dust slot uses the shared counters[22]: counts 0-4 show frame 37, 5-9
                    // frame 38 and 10-12 frame 39, and it hides when the count passes 12, also
                    // clearing flags[21] and flags[23].
                    if (i == dustSlots[level]) {
                        actor.animFrame = 37 + StageActor.counters[22] / 5;
                        if (++StageActor.counters[22] > 12) {
                            actor.hidden = true;
                            StageActor.flags[21] = false;
                            StageActor.flags[23] = false;
                        }
                    } else if (++actor.effectTicks > 12) {
                        actor.hidden = true;
                        actor.effectTicks = 0;
                    }
                    continue;
                }
                case SHOT:
                case 50:
                case BLADE: {
                    // Kind 7 is moved by moveEnemy and kind 50 by updateEnemy, while a BLADE is
                    // not moved here. A touch hurts the player by 1; a BLADE stays visible after
                    // it, the others vanish, as they also do when blocked or off screen.
                    if (actor.kind == SHOT) {
                        actor.moveEnemy(i);
                    } else if (actor.kind == 50) {
                        actor.updateEnemy(i);
                    }
                    if (!actor.vanished && player.hitsTarget(0, actor, 0, 0, i, player)) {
                        hurtPlayer(1);
                        actor.hidden = actor.kind != BLADE;
                    }
                    if (actor.kind != BLADE && (actor.isBlockedAt(i) || !onScreen(actor))) {
                        actor.hidden = true;
                    }
                    continue;
                }
            }
            // Only kinds with positive base hit points fight; the rest get no further update here.
            if (StageActor.baseHitPoints[actor.kind] > 0) {
                fight(i, attacking);
                // When the fight step switched the level, the remaining actors and the camera are
                // skipped for this frame.
                if (levelSwitched) {
                    levelSwitched = false;
                    return;
                }
            }
        }
        // 头目倒下后的对话说完, 进入下一关
        if (levelDone[level] && actors[boss].hidden && gameState == 16) {
            level++;
            MainMenuCanvas.textWrapped = false;
            // Past level 3, screen 17 is requested instead of changeLevel.
            if (level == 4) {
                MainMenuCanvas.requestScreen(17);
            } else {
                menu.changeLevel(true);
            }
            return;
        }
        advanceCamera();
        map.viewY = player.y - 200;
        map.clamp();
    }

    // 头目上场: 第一关的在玩家到达尽头 (flags[70]) 时, 其余的在进入视野时
    private void wake(StageActor actor) {
        // Kind 19 waits for flags[70] wherever it stands; other inactive actors wake when their
        // box enters the view. flags[47] makes play walk the player, and the |= keeps flags that
        // are already set.
        if (actor.kind == 19 ? StageActor.flags[70] : onScreen(actor)) {
            actor.active = true;
            StageActor.flags[47] |= actor.kind == 19;
            StageActor.flags[68] |= actor.kind == 47;
            if (actor.kind == 41) {
                StageActor.flags[62] = StageActor.flags[63] = introRunning = true;
            }
        }
    }

    private boolean onScreen(StageActor actor) {
        // The actor's box is 20 wide and 30 tall above its feet, tested against the 240-wide view
        // of screenHeight.
        return GameCanvas.boxOverlaps(map.viewX, map.viewY, 240, screenHeight, actor.x - 10, actor.y - 30, 20, 30);
    }

    // 一个敌人的一帧: 行动、出手、受伤、倒下, 以及碰到玩家
    private void fight(int i, boolean attacking) {
        StageActor player = actors[0];
        StageActor enemy = actors[i];
        boolean chief = i == boss;
        // attackCooldown counts every frame; attack mode ends once it passes 8.
        enemy.attackCooldown++;
        // A struck boss runs only its hit reaction, a spin for kind 19 and a flutter otherwise,
        // instead of its normal update.
        if (enemy.struck && chief) {
            if (enemy.kind == 19) {
                enemy.advanceSpin(i);
            } else {
                enemy.flutter();
            }
        } else {
            enemy.updateEnemy(i);
            if (levelSwitched) {
                return;
            }
            // Plain walking runs only in mode 0, and never for the boss or for kind 51.
            if (enemy.mode == 0 && !chief && enemy.kind != 51) {
                enemy.moveEnemy(i);
            }
        }
        if (enemy.kind == 41 && !introRunning) {
            StageActor.flags[62] = false;
        }
        if (!chief) {
            // A non-boss stays struck only while the player keeps attacking, so each new attack
            // can hit it again.
            enemy.struck &= attacking;
            // Attack mode (2) returns to mode 0 and the base frame after 8 frames, except for kind
            // 36.
            if (enemy.mode == 2 && enemy.kind != 36 && enemy.attackCooldown > 8) {
                enemy.mode = 0;
                enemy.animFrame = enemy.baseFrame;
            }
            if (enemy.mode == 3 && enemy.kind != 17) {
                // Dying (mode 3): the value-2 bit of fadeTicks hides the sprite, giving two frames
                // shown and two hidden, and the enemy is gone after 13 frames; kind 17 is left out
                // of this fade.
                enemy.vanished = (enemy.fadeTicks & 2) != 0;
                if (++enemy.fadeTicks > 12) {
                    enemy.hidden = true;
                }
            }
        }
        // Dying, hidden or blinked-out enemies neither take nor deal damage this frame.
        if (enemy.mode == 3 || enemy.hidden || enemy.vanished) {
            return;
        }
        // A special costs 2 points, other attacks 1. Example: with 3 points a swing leaves 2 and
        // struck, then a special leaves 0 and mode 3. Reaching 0 zeroes counters 60 and 63, and
        // only kinds 41 and 47 mark the level done here.
        if (attacking && !enemy.struck && player.hitsTarget(1, enemy, 0, 0, i, player)) {
            enemy.hitPoints -= StageActor.flags[35] ? 2 : 1;
            enemy.hitsTaken += 5;
            enemy.struck = enemy.hitPoints > 0;
            if (enemy.hitPoints <= 0) {
                enemy.mode = 3;
                StageActor.counters[60] = 0;
                StageActor.counters[63] = 0;
                levelDone[level] |= enemy.kind == 41 || enemy.kind == 47;
            }
        } else if (!enemy.struck && player.hitsTarget(0, enemy, 0, 0, i, player)) {
            hurtPlayer(1);
        } else if (enemy.mode == 2 && (enemy.kind == 8 || enemy.kind == 37) && player.hitsTarget(0, enemy, 1, 0, i, player)) {
            hurtPlayer(2);
        }
    }

    // 游戏菜单: 上下选择, 确定进入; 帮助、说明与音乐设置返回后仍在这里
    private void pauseMenu() {
        switch (GameCanvas.currentKey) {
            case -1:
            case 50: {
                // The cursor wraps at both ends of menuItems.
                menuCursor = GameCanvas.wrapDecrement(menuCursor, menuItems.length, true);
                break;
            }
            case -2:
            case 56: {
                menuCursor = GameCanvas.wrapIncrement(menuCursor, menuItems.length, true);
                break;
            }
            // Key -7 closes the menu like the first entry.
            case -7: {
                resume();
                break;
            }
            case -6:
            case -5:
            case 53: {
                switch (menuCursor) {
                    case 0: {
                        resume();
                        break;
                    }
                    case 1: {
                        // The help screen 19 has its sub-cursor, count and tab set before it is
                        // requested; the last entry returns to screen 2 with positionReset
                        // cleared.
                        MainMenuCanvas.subCursor = 1;
                        MainMenuCanvas.chargeCount = 0;
                        menu.tabIndex = 0;
                        MainMenuCanvas.requestScreen(19);
                        break;
                    }
                    case 2: {
                        MainMenuCanvas.requestScreen(4);
                        break;
                    }
                    case 3: {
                        MainMenuCanvas.choiceIndex = 1;
                        MainMenuCanvas.requestScreen(25);
                        break;
                    }
                    case 4: {
                        MainMenuCanvas.positionReset = false;
                        MainMenuCanvas.requestScreen(2);
                        break;
                    }
                }
                break;
            }
        }
    }

    // 回到游戏; 关掉菜单或对话的那一键不再让玩家出剑或再开菜单
    private void resume() {
        gameState = 16;
        softKeyConsumed = true;
        // Replaced by a value that play's fire check never matches.
        GameCanvas.pressedKey = 268435455;
    }

    // 对话: 按键翻页, 连续对话换下一句, 说完后照 dialogNext 继续
    private void dialog() {
        switch (GameCanvas.currentKey) {
            case -7:
            case -6:
            case -5:
            case 53: {
                // Each press shows the next three-line page, wrapped at width 170 like paint.
                // Example: 7 lines take pages 0, 1 and 2, and the third press (page 3, 9 ≥ 7)
                // finishes the text.
                if (++dialogPage * 3 < TextList.wrap(hints.get(dialogText), 170, 8)[0]) {
                    return;
                }
                dialogPage = 0;
                // In a sequence, the next entries of dialogTexts and dialogFaces follow;
                // dialogStep is zeroed when it ends.
                if (dialogSequence && ++dialogStep < dialogTexts.length) {
                    dialogText = dialogTexts[dialogStep];
                    dialogFace = dialogFaces[dialogStep];
                    return;
                }
                dialogStep = 0;
                resume();
                if (dialogNext == 3) {
                    // 法师说完, 开打
                    actors[boss].mode = 1;
                    StageActor.flags[69] = false;
                }
                break;
            }
        }
    }

    public void paint(Graphics g) {
        GameCanvas.fillScreen(4219008);
        int firstRow = map.viewY / 22;
        int firstCol = map.viewX / 22;
        // Only tiles in view are drawn: screenHeight/22 + 1 rows and 12 columns of 22 pixels, 264
        // pixels, enough to cover the 240-wide view at any scroll. Anchor 20 is Graphics TOP|LEFT.
        for (int row = firstRow; row < map.rows && row <= firstRow + screenHeight / 22; row++) {
            for (int col = firstCol; col < map.columns && col <= firstCol + 11; col++) {
                int tile = map.tiles[row * map.columns + col];
                if (tile != 0) {
                    g.drawImage(tileImages.image(tile), col * 22 - map.viewX, row * 22 - map.viewY, 20);
                }
            }
        }
        for (int i = 1; i < actors.length; i++) {
            StageActor actor = actors[i];
            // Other actors draw before the player, so the player stays on top.
            if (actor.active && !actor.hidden && !actor.vanished) {
                actor.draw(g, actor.kind, actor.x - map.viewX, actor.y - map.viewY, actor.facing, actor.animFrame, i);
            }
        }
        StageActor player = actors[0];
        // safeTicks is 0 outside invulnerability, so the player always shows then; during it the
        // player shows two frames of every four.
        if (safeTicks % 4 < 2) {
            player.draw(g, 0, player.x - map.viewX, player.y - map.viewY, player.facing, player.animFrame, 0);
        }
        g.setColor(13639200);
        // One bar per hit point, 8 pixels apart from x 4.
        for (int i = 0; i < player.hitPoints; i++) {
            g.fillRect(4 + 8 * i, 4, 6, 10);
        }
        switch (gameState) {
            case 18: {
                g.setColor(0);
                // The box grows 20 pixels per entry, and the cursor image sits on the row of
                // menuCursor.
                g.fillRect(50, 90, 140, 20 * menuItems.length + 12);
                g.setColor(16777215);
                for (int i = 0; i < menuItems.length; i++) {
                    g.drawString(menuItems[i], 120, 96 + 20 * i, 17);
                }
                g.drawImage(items.image(0), 56, 98 + 20 * menuCursor, 20);
                MainMenuCanvas.drawTitleLeft("确定", 16777215);
                MainMenuCanvas.drawTitleRight("返回", 16777215);
                break;
            }
            case 21: {
                g.setColor(16777215);
                g.drawString("阵  亡", 120, 140, 17);
                break;
            }
            case 23: {
                // The box bottom is fixed at 316, so dialogHeight only moves its top.
                int top = 316 - dialogHeight;
                g.setColor(0);
                g.fillRect(2, top, 236, dialogHeight);
                g.setColor(16777215);
                g.drawRect(2, top, 235, dialogHeight - 1);
                g.drawImage(menu.iconImages.image(dialogFace), 6, top + 4, 20);
                String text = hints.get(dialogText);
                byte[] lines = TextList.wrap(text, 170, 8);
                for (int i = 1, offset = 0; i <= lines[0]; offset += lines[i], i++) {
                    int line = i - 1 - dialogPage * 3;
                    if (line >= 0 && line < 3) {
                        g.drawSubstring(text, offset, lines[i], 60, top + 6 + 20 * line, 20);
                    }
                }
                break;
            }
        }
    }
}
