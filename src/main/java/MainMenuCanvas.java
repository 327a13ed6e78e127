/*
 * Runs the game's front end as a screen state machine drawn once per frame on a MIDP `Graphics`.
 * `loadResources` reads every text table and image archive and hands them to the shared
 * `GameWorld`. `requestScreen` queues a screen id, and `applyPendingScreen` commits it and runs
 * that screen's entry steps. `paint` draws an open `Overlay` first, then dispatches on `screenId`
 * to a per-screen painter that reads `GameCanvas.currentKey`, acts on it and draws. The intro and
 * title sequence keep their timers and switches in `StageActor.counters` and `StageActor.flags`,
 * and call `changeLevel` to start a level.
 */
import javax.microedition.lcdui.Graphics;

public final class MainMenuCanvas {
    /**
     * Screen being shown and the key `paint` switches on; -1 (set by the constructor) matches no
     * case, so nothing is drawn until a screen is committed.
     */
    static int screenId;
    /**
     * Pending screen, or -1 for none; `applyPendingScreen` consumes it and puts it back to -1.
     */
    static int nextScreen = -1;
    /**
     * Screen that was current before the last commit; help and pause return to it.
     */
    static int prevScreen = -1;
    static int screenTick;
    /**
     * In the shop, the index of the first text line shown, kept between 0 and
     * `maxCharges[tabIndex]` and reset to 0 on every tab change.
     */
    static int chargeCount;
    /**
     * 1 after a scroll-down key, 2 after a scroll-up key; `paintCharges` picks arrow images with
     * it and then sets it back to 0.
     */
    static int hintState;
    /**
     * Shop exit target: 0 returns to the main menu, 1 to screen 10.
     */
    static int subCursor;
    /**
     * Frame counter of the loading screen; `animFrame / 4` indexes `bobOffsets`, so it must stay
     * below 20.
     */
    static int animFrame;
    /**
     * Options exit target: 0 returns to the main menu, 1 to screen 10.
     */
    static int choiceIndex;
    /**
     * These four offsets are relative to the view, taken when the intro run ends, so the title
     * screen can redraw player and marker where they were.
     */
    static int savedPlayerX;
    static int savedPlayerY;
    static int savedMarkerX;
    static int savedMarkerY;
    /**
     * False makes `paintTitle` place the player from the saved offsets once; every path back to
     * the main menu clears it.
     */
    static boolean positionReset;
    static boolean resumeFlag;
    static byte textStyle;
    /**
     * Last non-zero music volume, restored (at least 16) when music is switched back on.
     */
    static int savedVolume;
    /**
     * `confirmLevel` reads entries 1 to 3, one per level-select row.
     */
    static boolean[] unlockedLevels = new boolean[4];
    /**
     * Wrap result for the story text: element 0 holds the line count and elements 1 to n hold each
     * line's length in characters.
     */
    static byte[] wrappedLines;
    /**
     * Keeps the story from being wrapped again every frame; cleared whenever a new story must be
     * laid out.
     */
    static boolean textWrapped;
    /**
     * Main menu cursor, 0 to 5; it also indexes `iconIds`.
     */
    private int selectedItem;
    /**
     * Shop tab, 0 to 2; it indexes `maxCharges` and picks the header images and text list.
     */
    public int tabIndex;
    /**
     * 0 means music on, 1 means music off.
     */
    public int optionIndex;
    /**
     * Level-select row 0 to 2; the level loaded is one higher.
     */
    public static int selectedLevel;
    /**
     * Sound prompt choice: 0 is yes, 1 is no.
     */
    public int effectChoice;
    DataArchive mapImages;
    DataArchive iconImages;
    private DataArchive pageImages;
    private DataArchive spriteImages;
    private DataArchive enemyImages;
    private DataArchive itemImages;
    /**
     * Visible heights for the title reveal animation, stepped one entry every three frames.
     */
    static short[] offsetTable;
    static short[] iconIds;
    static byte[] bobOffsets;
    static byte[] leftIconIds;
    static byte[] rightIconIds;
    /**
     * Largest scroll offset allowed on each shop tab.
     */
    static byte[] maxCharges;
    GameWorld game;
    /**
     * Counts frames held at full black during the intro wipe; the wipe starts fading out once it
     * reaches 6.
     */
    static int transitionCount;
    private TextList helpText;
    private int helpPage;
    /**
     * Pages of 16 lines each, rounded up.
     */
    private int helpPageCount;
    private int helpLineCount;
    /**
     * Set by `updateIntro` when it starts level 1, so `paintMainLoop` skips drawing the title over
     * the new level on that frame.
     */
    static boolean levelEnded;
    static SceneId soundGameStart;
    static SceneId soundRestart;
    static SceneId soundBack;
    static SceneId soundTitle;
    TextList hintsText;
    TextList titleText0;
    TextList titleText1;
    TextList titleText2;
    public Overlay overlay;

    /**
     * `screenId` starts at -1, so `paint` draws nothing until a screen has been requested and
     * committed.
     */
    public MainMenuCanvas(GameCanvas parent) {
        screenId = -1;
    }

    /**
     * The table archive's blocks are read in a fixed order: overlay data, two shop texts, help,
     * the third shop text, then hints. Moving a `readBlock` call would hand the wrong table to
     * each list. Each image archive is given to `game` before its own `load` call.
     */
    public final void loadResources() throws Exception {
        GameCanvas.loadRecord();
        overlay = new Overlay(this);
        game = new GameWorld(this);
        DataArchive tableArchive = new DataArchive('r', 0, 0);
        overlay.load(tableArchive);
        titleText1 = new TextList(tableArchive.readBlock());
        titleText2 = new TextList(tableArchive.readBlock());
        helpText = new TextList(tableArchive.readBlock());
        helpLineCount = helpText.count;
        // Ceiling division: 40 help lines give 40 / 16 = 2 plus one for the 8-line remainder, so 3
        // pages.
        helpPageCount = helpText.count / 16;
        if (helpLineCount % 16 != 0) {
            helpPageCount++;
        }
        titleText0 = new TextList(tableArchive.readBlock());
        hintsText = new TextList(tableArchive.readBlock());
        game.hints = hintsText;
        tableArchive.load();
        pageImages = new DataArchive('p', 16, 16);
        game.tileImages = pageImages;
        pageImages.load();
        spriteImages = new DataArchive('s', 102, 102);
        game.playerSprites = spriteImages;
        spriteImages.load();
        enemyImages = new DataArchive('e', 179, 179);
        game.enemySprites = enemyImages;
        enemyImages.load();
        itemImages = new DataArchive('f', 51, 51);
        game.items = itemImages;
        itemImages.load();
        mapImages = new DataArchive('m', 0, 0);
        mapImages.load();
        iconImages = new DataArchive('i', 0, 0);
        iconImages.load();
        // Builds the starting scene only after every archive the world uses has been attached and
        // loaded.
        game.reset();
        GameWorld.screenHeight = 320;
    }

    /**
     * Must run before any screen plays a sound, since `applyPendingScreen` and the key handlers
     * pass these fields to `GameCanvas.playSound`.
     */
    public static void createSounds() throws Exception {
        soundGameStart = new SceneId(0);
        soundTitle = new SceneId(2);
        soundRestart = new SceneId(101);
        soundBack = new SceneId(1);
    }

    /**
     * No-op while nothing is pending, so it can be called every frame. A commit records the old
     * screen, clears the request and resets `screenTick`. Entering screen 17 through
     * `requestScreen` has already set `screenId` to 17, so the commit then records 17 as the
     * previous screen as well.
     */
    public final void applyPendingScreen() {
        if (nextScreen < 0) {
            return;
        }
        prevScreen = screenId;
        screenId = nextScreen;
        nextScreen = -1;
        screenTick = 0;
        switch (screenId) {
            case 0: {
                GameCanvas.playSound(soundGameStart);
                return;
            }
            case 2: {
                selectedItem = 0;
                // Level 0 holds the intro scene the menu draws over; coming back from any other
                // level rebuilds it.
                if (game.level != 0) {
                    // 从游戏回到主菜单: 重新搭起片头的场景
                    game.level = 0;
                    game.reset();
                }
                return;
            }
            case 4: {
                helpPage = 0;
                break;
            }
        }
    }

    /**
     * Only queues the change. Screen 17 is also made current at once, so the story screen is
     * painted this frame, before `applyPendingScreen` runs.
     */
    public static void requestScreen(int screen) {
        nextScreen = screen;
        switch (nextScreen) {
            case 17: {
                screenId = nextScreen;
                break;
            }
        }
    }

    /**
     * Left soft-key label on the bottom bar; anchor 20 (TOP|LEFT) starts the text at x 6.
     */
    public static void drawTitleLeft(String text, int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(text, 6, 301, 20);
    }

    /**
     * Right soft-key label; anchor 24 (TOP|RIGHT) ends the text at x 234.
     */
    public static void drawTitleRight(String text, int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(text, 234, 301, 24);
    }

    /**
     * The overlay draws first. If `paintOverlay` returns true, that frame shows only the overlay.
     */
    public final void paint(Graphics g) {
        if (Overlay.depth > 0) {
            if (overlay.paintOverlay(g)) {
                return;
            }
            // The screen below sees no key on this frame: the value 268435455 is what
            // `onTitleDone` compares against as "no key".
            GameCanvas.pressedKey = 268435455;
            GameCanvas.currentKey = 268435455;
            GameCanvas.idleTicks = 0;
        }
        // Screen ids with an empty case draw nothing here.
        switch (screenId) {
            case 0: {
                paintGameplay(g);
                return;
            }
            case 1: {
                return;
            }
            case 2: {
                paintMainLoop(g);
                return;
            }
            case 3: {
                return;
            }
            case 4: {
                paintHelp(g);
                return;
            }
            case 5: {
                return;
            }
            case 6: {
                paintPause(g);
                return;
            }
            case 7: {
                paintEffectOption(g);
                break;
            }
            case 9: {
                return;
            }
            case 10: {
                // For the running game: advance one tick, update the world, then draw, unless the
                // game is over.
                if (game.isOver()) {
                    return;
                }
                game.tick();
                game.updateWorld();
                game.paint(g);
                return;
            }
            case 11: {
                return;
            }
            case 12: {
                return;
            }
            case 13: {
                return;
            }
            case 15: {
                return;
            }
            case 17: {
                paintStory(g);
                return;
            }
            case 19: {
                paintShop(g);
                return;
            }
            case 24: {
                paintLoading(g);
                return;
            }
            case 25: {
                paintOptions(g);
                return;
            }
            case 26: {
                paintLevelSelect(g);
                return;
            }
        }
    }

    /**
     * Updates before drawing, so every frame shows the state after this tick.
     */
    private void paintGameplay(Graphics g) {
        updateGameplay();
        paintWorld(g);
    }

    /**
     * Actors are drawn in layers: all kinds except 24 first (shifted right by 160), then the
     * player, then kind 24 on top. The map clamp is skipped once flag 41 is set.
     */
    private void paintWorld(Graphics g) {
        GameCanvas.fillScreen(16777215);
        g.drawImage(pageImages.image(0), 0, 41, 20);
        if (!StageActor.flags[41]) {
            game.map.clamp();
        }
        for (int i = 1; i < StageActor.levelSizes[game.level]; ++i) {
            if (game.actors[i].kind != 24) {
                game.actors[i].draw(g, game.actors[i].kind, game.actors[i].x - game.map.viewX + 160, game.actors[i].y - game.map.viewY + 0, game.actors[i].facing, game.actors[i].animFrame, i);
            }
        }
        game.actors[0].draw(g, 0, game.actors[0].x - game.map.viewX, game.actors[0].y - game.map.viewY, game.actors[0].facing, game.actors[0].animFrame, 0);
        for (int i = 1; i < StageActor.levelSizes[game.level]; ++i) {
            if (game.actors[i].kind == 24) {
                game.actors[i].draw(g, game.actors[i].kind, game.actors[i].x - game.map.viewX, game.actors[i].y - game.map.viewY, game.actors[i].facing, game.actors[i].animFrame, i);
            }
        }
        GameCanvas.graphics.setColor(0);
        // Black wipe from the top, 10 px per step of `counters[41]`: at 33 it is 330 px tall and
        // covers the whole 320 px screen.
        g.fillRect(0, 0, 240, 10 * StageActor.counters[41]);
    }

    /**
     * Scripted intro run driven by the frame counter `counters[39]`. The player jumps at frame 20
     * and again at 244, when flag 41 also turns off map clamping. After frame 277 the run hands
     * over to the main menu.
     */
    private void updateGameplay() {
        StageActor.counters[39]++;
        if (StageActor.counters[39] == 20) {
            game.actors[0].startJump();
            StageActor.flags[5] = true;
        }
        if (StageActor.counters[39] == 244) {
            game.actors[0].startJump();
            StageActor.flags[5] = true;
            StageActor.flags[39] = false;
            StageActor.flags[41] = true;
        }
        // Player states: 1 starts a dash, 2 and 3 update movement (state 2 also gains 5 px right
        // per frame), 4 idles on a platform.
        if (game.actors[0].state == 1) {
            game.actors[0].startDash();
        }
        if (game.actors[0].state == 2 || game.actors[0].state == 3) {
            if (game.actors[0].state == 2) {
                game.actors[0].x += 5;
            }
            game.actors[0].update();
        }
        if (game.actors[0].state == 4) {
            StageActor.counters[0]++;
            // `counters[0]` cycles 0 to 3, and `>> 1` turns that into 0,0,1,1, so frames 25 and 26
            // alternate every two ticks.
            StageActor.counters[0] %= 4;
            game.actors[0].animFrame = 25 + (StageActor.counters[0] >> 1);
        }
        for (int i = 1; i < StageActor.levelSizes[game.level]; ++i) {
            switch (game.actors[i].kind) {
                case 25: {
                    game.actors[i].animFrame = 82;
                    break;
                }
                case 24: {
                    if (StageActor.counters[39] >= 6) {
                        game.actors[i].moveEnemy(i);
                    }
                    // `counters[40]` cycles 0 to 11, and dividing by 3 gives frames 159 to 162,
                    // each shown for three ticks.
                    game.actors[i].animFrame = 159 + StageActor.counters[40] / 3;
                    StageActor.counters[40]++;
                    StageActor.counters[40] %= 12;
                    break;
                }
            }
        }
        for (int i = 1; i < StageActor.levelSizes[game.level]; ++i) {
            // Only a player in state 3 can land. On kind 24 the player rides 2 px below its y and
            // sets flag 39. On kind 25 the player stands on the top offset from that frame's box
            // data (10 values per frame, entry 2) and sets flag 40, which starts the camera pan.
            if (game.actors[0].hitsTarget(0, game.actors[i], 0, 0, i, game.actors[0]) && game.actors[0].state == 3) {
                if (game.actors[i].kind == 24) {
                    game.actors[0].y = game.actors[i].y + 2;
                    StageActor.flags[39] = true;
                    game.actors[0].state = 4;
                    game.actors[0].animFrame = 25;
                    game.actors[0].resetState();
                }
                if (game.actors[i].kind == 25) {
                    game.actors[0].y = game.actors[i].y - StageActor.frameBoxesWide[game.actors[i].animFrame * 10 + 2];
                    StageActor.flags[40] = true;
                    game.actors[0].state = 4;
                    game.actors[0].animFrame = 25;
                    game.actors[0].resetState();
                }
            }
        }
        if (StageActor.flags[40]) {
            // Counter runs 1 to 9 before hitting 10, so the pan moves the view 9 times: 45 px
            // right and 27 px up in all.
            StageActor.counters[42]++;
            if (StageActor.counters[42] < 10) {
                game.map.viewX += 5;
                game.map.viewY -= 3;
            } else {
                StageActor.counters[42] = 0;
                StageActor.flags[40] = false;
            }
        } else if (StageActor.flags[42]) {
            GameWorld.probeX = 0;
            GameWorld.probeY = 0;
            game.updateProbe();
            // The wipe advances only while the player's probe box lies outside the 240x320 view.
            if (!GameCanvas.boxOverlaps(game.map.viewX, game.map.viewY, 240, 320, GameWorld.probeX, GameWorld.probeY, StageActor.frameBoxes[game.actors[0].animFrame * 9 + 3], StageActor.frameBoxes[game.actors[0].animFrame * 9 + 4])) {
                // Trace: the wipe grows 1 per frame to 33, then `transitionCount` rises on each
                // frame spent at 33. The frame it reaches 6 starts the shrink back to 0. At 0
                // actor 1 is moved left of the view and the player placed 5 px right of it.
                if (transitionCount == 0) {
                    StageActor.counters[41]++;
                }
                if (StageActor.counters[41] == 33) {
                    ++transitionCount;
                }
                if (transitionCount >= 6) {
                    StageActor.counters[41]--;
                    if (StageActor.counters[41] == 0) {
                        StageActor.flags[42] = false;
                        game.actors[1].x = game.map.viewX - game.enemySprites.height(159);
                        game.actors[0].x = game.actors[1].x + 5;
                        StageActor.counters[41] = 0;
                        game.map.viewY += 0;
                        resumeFlag = true;
                        transitionCount = 0;
                    }
                }
            }
        } else if (game.actors[0].x > game.map.viewX + 120) {
            game.advanceCamera();
            game.spawnNext();
        }
        // All view changes above take effect here, once per frame.
        game.map.moveTo(game.map.viewX, game.map.viewY);
        if (StageActor.counters[39] > 277) {
            MainMenuCanvas.requestScreen(2);
            StageActor.counters[39] = 0;
            resumeFlag = false;
            // Positions are stored relative to the view (the marker with the same +160 shift it is
            // drawn with), so `paintTitle` can put them back on screen.
            savedPlayerX = game.actors[0].x - game.map.viewX;
            savedPlayerY = game.actors[0].y - game.map.viewY;
            savedMarkerX = game.actors[2].x - game.map.viewX + 160;
            savedMarkerY = game.actors[2].y - game.map.viewY + 0;
        }
    }

    /**
     * Runs while the blinking prompt is up (flag 43): any key switches the title into menu mode
     * (flag 44) and stops the music.
     */
    private static void onTitleDone() {
        if (GameCanvas.pressedKey != 268435455) {
            StageActor.flags[43] = false;
            StageActor.flags[44] = true;
            GameCanvas.stopSound();
        }
    }

    private void handleMenuKeys() {
        int action = -1;
        // Menu keys only count while the player is in state 4, so input is ignored while the intro
        // figure is still moving.
        if (game.actors[0].state == 4) {
            switch (GameCanvas.currentKey) {
                case -4:
                case 54: {
                    selectedItem = GameCanvas.wrapIncrement(selectedItem, 6, true);
                    GameCanvas.playSound(soundBack);
                    break;
                }
                case -3:
                case 52: {
                    selectedItem = GameCanvas.wrapDecrement(selectedItem, 6, true);
                    GameCanvas.playSound(soundBack);
                    break;
                }
                case -6:
                case -5:
                case 53: {
                    action = selectedItem;
                    GameCanvas.stopSound();
                    GameCanvas.playSound(soundBack);
                    break;
                }
            }
        }
        switch (action) {
            case 0: {
                // If save slot (148, 1) has a positive count, which `openPanel(1)` produces, the
                // player jumps off and the intro carries on into level 1 through `updateIntro`;
                // otherwise overlay 1 opens instead.
                if (GameCanvas.readSaveInt(148, 1) > 0) {
                    game.actors[0].startJump();
                    StageActor.flags[5] = true;
                    StageActor.flags[0] = true;
                    return;
                }
                overlay.open(1, false, false);
                return;
            }
            case 1: {
                // `choiceIndex` 0 makes the options screen's back key return here.
                MainMenuCanvas.requestScreen(25);
                choiceIndex = 0;
                return;
            }
            case 2: {
                MainMenuCanvas.requestScreen(19);
                subCursor = 0;
                tabIndex = 0;
                return;
            }
            case 3: {
                MainMenuCanvas.requestScreen(26);
                selectedLevel = 0;
                return;
            }
            case 4: {
                Options.saveSlot = 0;
                Overlay.setMode(Overlay.ZONE);
                break;
            }
            case 5: {
                GameCanvas.stop();
                return;
            }
        }
    }

    /**
     * Reveal timed by `counters[43]`: four title images at frames 4, 7, 10 and 13, image 23 from
     * frame 16, and from frame 19 image 24 uncovered step by step. Each title image starts 6 px
     * after the previous image's right edge, e.g. `secondX = 38 + width(38) + 6`.
     */
    private void paintTitle(Graphics g) {
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        GameCanvas.fillScreen(16777215);
        g.drawImage(pageImages.image(0), 0, 41, 20);
        int secondX = 38 + itemImages.width(38) + 6;
        int thirdX = 38 + itemImages.width(38) + itemImages.width(39) + 12;
        int fourthX = 38 + itemImages.width(38) + itemImages.width(39) + itemImages.width(40) + 18;
        if (StageActor.counters[43] > 3) {
            g.drawImage(itemImages.image(38), 38, 20, 20);
        }
        if (StageActor.counters[43] > 6) {
            g.drawImage(itemImages.image(39), secondX, 17, 20);
        }
        if (StageActor.counters[43] > 9) {
            g.drawImage(itemImages.image(40), thirdX, 18, 20);
        }
        if (StageActor.counters[43] > 12) {
            g.drawImage(itemImages.image(41), fourthX, 14, 20);
        }
        if (StageActor.counters[43] > 18) {
            // Stops at the table's last index: the counter rises to 15, and 15 / 3 = 5 selects the
            // full 158 px height.
            if (StageActor.counters[44] / 3 < offsetTable.length - 1) {
                StageActor.counters[44]++;
            }
            int revealStep = StageActor.counters[44] / 3;
            GameCanvas.drawClipped(itemImages.image(24), 144, 80 + n, 0, 0, itemImages.width(24), offsetTable[revealStep]);
            // A second 7 px band is drawn just below the visible part, at the current reveal
            // height.
            GameCanvas.drawClipped(itemImages.image(24), 144, 80 + n + offsetTable[revealStep], 0, 0, itemImages.width(24), 7);
        } else if (StageActor.counters[43] > 15) {
            g.drawImage(itemImages.image(23), 144, 80 + n, 20);
        }
        game.actors[2].animFrame = 82;
        game.actors[2].draw(g, game.actors[2].kind, savedMarkerX, savedMarkerY, game.actors[2].facing, game.actors[2].animFrame, 2);
        if (!positionReset) {
            game.actors[0].x = savedPlayerX + game.map.viewX;
            game.actors[0].y = savedPlayerY + game.map.viewY;
            positionReset = true;
        }
        game.actors[0].draw(g, 0, game.actors[0].x - game.map.viewX, game.actors[0].y - game.map.viewY, game.actors[0].facing, game.actors[0].animFrame, 0);
        // After frame 33, until the menu appears, the prompt shows for 5 frames of every 10.
        // Showing it also arms `onTitleDone`.
        if (StageActor.counters[43] > 33 && !StageActor.flags[44]) {
            StageActor.counters[45]++;
            StageActor.counters[45] %= 10;
            if (StageActor.counters[45] < 5) {
                MainMenuCanvas.drawOutlinedText(g, "按任意键开始", 16777215, 0, 120, 275, 17);
                StageActor.flags[43] = true;
            }
        }
        // The menu row shows the icon for `selectedItem` between an arrow and its mirrored copy.
        if (StageActor.flags[44]) {
            g.drawImage(itemImages.image(0), 40, 280 + n2, 20);
            int center = selectedItem + n3;
            g.drawImage(itemImages.image(25), 57, 272 + n3, 20);
            g.drawImage(itemImages.image(iconIds[center]), 75, 279 + n3, 20);
            GameCanvas.drawAlignedMirrored(itemImages.image(0), 179, 280 + n2, 20);
        }
    }

    /**
     * Advances the title timer and moves the figure. Once a jumping or falling player drops more
     * than its own height plus 10 px below the view's bottom edge, level 1 is started.
     */
    private void updateIntro() {
        StageActor.counters[43]++;
        if (game.actors[0].state == 4) {
            StageActor.counters[0]++;
            StageActor.counters[0] %= 4;
            game.actors[0].animFrame = 25 + (StageActor.counters[0] >> 1);
        }
        if (game.actors[0].state == 2 || game.actors[0].state == 3) {
            game.actors[0].x += 3;
            game.actors[0].update();
            if (game.actors[0].y > game.map.viewY + 320 + spriteImages.height(game.actors[0].animFrame) + 10) {
                levelEnded = true;
                game.level = 1;
                changeLevel(true);
            }
        }
    }

    /**
     * With `force`, the level is loaded from scratch and screen 3 (loading) or the story is
     * queued, after the title timers and flags are cleared. Then each level sets its starting
     * player state: level 2 gets 1, level 3 gets 0, others get 3 with frame 81. Without `force`,
     * only the default levels change, and they also put player and view at y 296.
     */
    public final void changeLevel(boolean force) {
        if (force) {
            switch (game.level) {
                case 3: {
                    MainMenuCanvas.requestScreen(24);
                    break;
                }
                default: {
                    MainMenuCanvas.requestScreen(17);
                    break;
                }
            }
            GameWorld.levelDone[game.level] = false;
            game.reset();
            game.loadLevel();
            StageActor.counters[43] = 0;
            StageActor.counters[44] = 0;
            game.actors[0].resetState();
            StageActor.flags[7] = true;
            StageActor.flags[44] = false;
            StageActor.flags[55] = false;
        }
        switch (game.level) {
            case 2: {
                if (!force) {
                    break;
                }
                game.actors[0].state = 1;
                break;
            }
            case 3: {
                if (!force) break;
                game.actors[0].state = 0;
                break;
            }
            default: {
                game.actors[0].state = 3;
                game.actors[0].animFrame = 81;
                if (force) break;
                game.map.viewY = 296;
                game.actors[0].y = 296;
                break;
            }
        }
    }

    /**
     * Music on/off screen; keys are handled first, then the screen is drawn. Selecting "on"
     * restores the remembered volume with a floor of 16, so switching on never leaves it silent.
     */
    private void paintOptions(Graphics g) {
        switch (GameCanvas.currentKey) {
            case -2:
            case 56: {
                optionIndex = GameCanvas.wrapIncrement(optionIndex, 2, true);
                switch (optionIndex) {
                    case 0: {
                        if (MainMenuCanvas.savedVolume < 16) {
                            MainMenuCanvas.savedVolume = 16;
                        }
                        GameCanvas.volume = MainMenuCanvas.savedVolume;
                        break;
                    }
                }
                break;
            }
            case -1:
            case 50: {
                optionIndex = GameCanvas.wrapDecrement(optionIndex, 2, true);
                switch (optionIndex) {
                    case 0: {
                        if (MainMenuCanvas.savedVolume < 16) {
                            MainMenuCanvas.savedVolume = 16;
                        }
                        GameCanvas.volume = MainMenuCanvas.savedVolume;
                        break;
                    }
                }
                break;
            }
            case -6: {
                GameCanvas.playSound(soundBack);
                switch (choiceIndex) {
                    case 0: {
                        // Clearing `positionReset` makes the title put the player back at the
                        // saved spot.
                        MainMenuCanvas.requestScreen(2);
                        MainMenuCanvas.positionReset = false;
                        break;
                    }
                    case 1: {
                        MainMenuCanvas.requestScreen(10);
                        break;
                    }
                }
                break;
            }
            // These two codes pick a row directly, the same as moving the cursor to off or on.
            case 346736: {
                optionIndex = 1;
                break;
            }
            case 346737: {
                optionIndex = 0;
                if (MainMenuCanvas.savedVolume < 16) {
                    MainMenuCanvas.savedVolume = 16;
                }
                GameCanvas.volume = MainMenuCanvas.savedVolume;
                break;
            }
        }
        switch (optionIndex) {
            case 0: {
                switch (GameCanvas.currentKey) {
                    case -4:
                    case 54: {
                        // Volume moves in steps of 16 and stays between 16 and 80, giving five
                        // audible levels.
                        GameCanvas.volume += 16;
                        if (GameCanvas.volume > 80) {
                            GameCanvas.volume = 80;
                        }
                        GameCanvas.playSound(soundBack);
                        break;
                    }
                    case -3:
                    case 52: {
                        GameCanvas.volume -= 16;
                        if (GameCanvas.volume < 16) {
                            GameCanvas.volume = 16;
                        }
                        GameCanvas.playSound(soundBack);
                        break;
                    }
                }
                break;
            }
            case 1: {
                // Runs every frame while "off" is selected. The non-zero test keeps the remembered
                // volume from being overwritten by the 0 set on the line below.
                if (GameCanvas.volume != 0) {
                    MainMenuCanvas.savedVolume = GameCanvas.volume;
                }
                GameCanvas.volume = 0;
                break;
            }
        }
        GameCanvas.fillScreen(0);
        g.setColor(16777215);
        g.drawString("是否开启音乐", 120, 100, 17);
        g.drawString("确定", 5, 301, 20);
        g.drawString("开启", 60, 136, 20);
        g.drawString("关闭", 60, 154, 20);
        // Cursor row y = 100 + 18 * (optionIndex + 2) + 2, which is 138 for on and 156 for off,
        // beside the labels at 136 and 154.
        g.drawImage(itemImages.image(19), 60 - itemImages.width(19) - 2, 100 + 18 * (optionIndex + 2) + 2 + 0, 20);
        int volumeStep = GameCanvas.volume / 16;
        // Each 16 of volume moves `drawClipped` 15 px further into image 33: volume 48 gives step
        // 3 and offset 45, while off gives step 0.
        GameCanvas.drawClipped(itemImages.image(33), 105, 100 + 18 * (optionIndex + 2) + 2 + 0, 0, 15 * volumeStep, 29, 15);
    }

    /**
     * Three-row level picker. The codes 346724 to 346726 pick a row and confirm it in one go. The
     * cursor y adds `selectedLevel * (height(25) + 1)` because the rows are stacked 1 px apart.
     */
    private void paintLevelSelect(Graphics g) {
        switch (GameCanvas.currentKey) {
            case -2:
            case 56: {
                selectedLevel = GameCanvas.wrapIncrement(selectedLevel, 3, true);
                break;
            }
            case -1:
            case 50: {
                selectedLevel = GameCanvas.wrapDecrement(selectedLevel, 3, true);
                break;
            }
            case -7: {
                GameCanvas.playSound(soundBack);
                requestScreen(2);
                positionReset = false;
                break;
            }
            case 346725: {
                selectedLevel = 1;
                confirmLevel();
                break;
            }
            case 346726: {
                selectedLevel = 0;
                confirmLevel();
                break;
            }
            case -6:
            case -5:
            case 53: {
                confirmLevel();
                break;
            }
            case 346724: {
                selectedLevel = 2;
                confirmLevel();
                break;
            }
        }
        GameCanvas.fillScreen(16777215);
        g.drawImage(pageImages.image(0), 0, 0, 20);
        g.setColor(0);
        g.drawString("返回", 195, 301, 20);
        g.drawString("确定", 5, 301, 20);
        g.drawImage(itemImages.image(0), 60 - itemImages.width(0), 160 + selectedLevel * (itemImages.height(25) + 1) + 5 + 3, 20);
        g.drawImage(itemImages.image(25), 60, 160, 20);
        g.drawImage(itemImages.image(25), 60, 160 + itemImages.height(25) * 1 + 1, 20);
        g.drawImage(itemImages.image(25), 60, 160 + itemImages.height(25) * 2 + 2, 20);
        GameCanvas.drawAlignedMirrored(itemImages.image(0), 60 + itemImages.width(25), 160 + selectedLevel * (itemImages.height(25) + 1) + 5 + 3, 20);
        // Row colours come from `textStyle` and the row number 1 to 3.
        setStyleColor(g, textStyle, 1);
        g.drawString("昆仑仙境", 84, 160 + 5, 20);
        setStyleColor(g, textStyle, 2);
        g.drawString("阴月邪墓", 84, 160 + itemImages.height(25) * 1 + 5 + 1, 20);
        setStyleColor(g, textStyle, 3);
        g.drawString("幽泉骨塔", 84, 160 + itemImages.height(25) * 2 + 5 + 2, 20);
    }

    /**
     * Acts only when `unlockedLevels[selectedLevel + 1]` is set. Example: row 0 sets level 1,
     * `prevLevel` 0, `levelAnchor` 0 and `levelBase` -1. `textWrapped` is cleared so the story for
     * the new level is laid out again.
     */
    private void confirmLevel() {
        GameCanvas.playSound(soundBack);
        int nextLevel = selectedLevel + 1;
        if (unlockedLevels[nextLevel]) {
            textWrapped = false;
            game.level = nextLevel;
            GameWorld.prevLevel = game.level - 1;
            GameWorld.levelAnchor = game.level - 1;
            GameWorld.levelBase = game.level - 2;
            changeLevel(true);
        }
    }

    /**
     * Style 0 or 1 uses 9735547 on every row. Style 2 uses black for rows 1 and 2 and 9735547 for
     * row 3. Style 3 uses black. Any other style leaves the colour already set, which is black in
     * `paintLevelSelect`.
     */
    private static void setStyleColor(Graphics g, byte style, int index) {
        switch (style) {
            case 0:
            case 1: {
                g.setColor(9735547);
                return;
            }
            case 2: {
                switch (index) {
                    case 1:
                    case 2: {
                        g.setColor(0);
                        break;
                    }
                    case 3: {
                        g.setColor(9735547);
                        break;
                    }
                }
                return;
            }
            case 3: {
                g.setColor(0);
                break;
            }
        }
    }

    /**
     * Paged help. `wrapIncrement` and `wrapDecrement` get `false` here where other screens pass
     * `true`. The back key returns to whatever screen came before.
     */
    private void paintHelp(Graphics g) {
        switch (GameCanvas.currentKey) {
            case -7: {
                requestScreen(prevScreen);
                break;
            }
            case -4:
            case 54: {
                helpPage = GameCanvas.wrapIncrement(helpPage, helpPageCount, false);
                break;
            }
            case -3:
            case 52: {
                helpPage = GameCanvas.wrapDecrement(helpPage, helpPageCount, false);
                break;
            }
        }
        g.setColor(16777185);
        g.fillRect(0, 0, 240, 320);
        g.setColor(14803455);
        g.drawRect(1, 1, 237, 298);
        g.setColor(16776960);
        g.setColor(0);
        // Side arrows appear only when an earlier or later page exists.
        if (helpPage > 0) {
            g.drawLine(6, 160, 6, 154);
            g.drawLine(5, 160, 2, 157);
            g.drawLine(2, 157, 5, 154);
        }
        if (helpPage < helpPageCount - 1) {
            g.drawLine(233, 160, 233, 154);
            g.drawLine(234, 160, 237, 157);
            g.drawLine(237, 157, 234, 154);
        }
        int y = 7;
        int line = helpPage * 16;
        for (int i = 0; i < 16 && line < helpLineCount; ++i, ++line) {
            g.drawString(helpText.get(line), 10, y, 20);
            y += 18;
        }
        g.drawString("- " + (helpPage + 1) + "/" + helpPageCount + " -", 120, 302, 17);
        MainMenuCanvas.drawTitleRight("返回", 0);
    }

    /**
     * Shop with three tabs. Left and right (or the tab codes) switch tabs and reset the scroll.
     * Down scrolls until `maxCharges[tabIndex]`, e.g. 11 on tab 1, and up stops at 0. The back key
     * uses `subCursor`.
     */
    private void paintShop(Graphics g) {
        int action = -1;
        switch (action = GameCanvas.currentKey) {
            case -4:
            case 54: {
                tabIndex = GameCanvas.wrapIncrement(tabIndex, 3, true);
                MainMenuCanvas.chargeCount = 0;
                break;
            }
            case -3:
            case 52: {
                tabIndex = GameCanvas.wrapDecrement(tabIndex, 3, true);
                MainMenuCanvas.chargeCount = 0;
                break;
            }
            case -2:
            case 56: {
                MainMenuCanvas.hintState = 1;
                if (MainMenuCanvas.chargeCount < maxCharges[tabIndex]) {
                    ++MainMenuCanvas.chargeCount;
                    break;
                }
                break;
            }
            case -1:
            case 50: {
                if (MainMenuCanvas.chargeCount > 0) {
                    --MainMenuCanvas.chargeCount;
                }
                MainMenuCanvas.hintState = 2;
                break;
            }
            case 346728: {
                tabIndex = 1;
                MainMenuCanvas.chargeCount = 0;
                break;
            }
            case 346729: {
                tabIndex = 0;
                MainMenuCanvas.chargeCount = 0;
                break;
            }
            case 346727: {
                tabIndex = 2;
                MainMenuCanvas.chargeCount = 0;
                break;
            }
            case -7: {
                switch (subCursor) {
                    case 0: {
                        MainMenuCanvas.requestScreen(2);
                        MainMenuCanvas.positionReset = false;
                        break;
                    }
                    case 1: {
                        MainMenuCanvas.requestScreen(10);
                        break;
                    }
                }
                break;
            }
        }
        GameCanvas.fillScreen(0);
        g.setColor(16763569);
        // The panel fill starts below the header image's height.
        g.fillRect(0, itemImages.height(17), 240, 320 - itemImages.height(17));
        g.drawImage(itemImages.image(14), 0, 320 - itemImages.height(14), 20);
        paintCharges(g, hintState);
        // The selected tab's header swaps in its alternative image: 18 instead of 17 at x 0, 7
        // instead of 6 at x 56, 13 instead of 12 at x 133.
        switch (tabIndex) {
            case 0: {
                g.drawImage(itemImages.image(18), 0, 0, 20);
                g.drawImage(itemImages.image(6), 56, 0, 20);
                g.drawImage(itemImages.image(12), 133, 0, 20);
                MainMenuCanvas.paintTextList(g, titleText0);
                return;
            }
            case 1: {
                g.drawImage(itemImages.image(17), 0, 0, 20);
                g.drawImage(itemImages.image(7), 56, 0, 20);
                g.drawImage(itemImages.image(12), 133, 0, 20);
                MainMenuCanvas.paintTextList(g, titleText1);
                return;
            }
            case 2: {
                g.drawImage(itemImages.image(17), 0, 0, 20);
                g.drawImage(itemImages.image(6), 56, 0, 20);
                g.drawImage(itemImages.image(13), 133, 0, 20);
                MainMenuCanvas.paintTextList(g, titleText2);
                break;
            }
        }
    }

    /**
     * The right arrow is drawn while more text can scroll and the left one once it has scrolled.
     * `hintState` 1 or 2 swaps in image 32 for the arrow of the key just pressed. Resetting it
     * here makes that highlight last one frame.
     */
    private void paintCharges(Graphics g, int state) {
        if (chargeCount < maxCharges[tabIndex]) {
            g.drawImage(itemImages.image(rightIconIds[state]), 148, 286, 20);
        }
        if (chargeCount != 0) {
            GameCanvas.drawAlignedMirrorRot180(itemImages.image(leftIconIds[state]), 148 - itemImages.width(leftIconIds[state]), 286, 20);
        }
        hintState = 0;
    }

    /**
     * Starts at line `chargeCount`, so scrolling drops lines off the top. Every remaining line is
     * stepped 18 px, but only rows meeting the 192x218 window are drawn: rows start at 58, 76, …
     * and the last drawn starts at 274.
     */
    private static void paintTextList(Graphics g, TextList list) {
        g.setClip(34, 58, 192, 218);
        g.setColor(8140054);
        int y = 58;
        for (int i = chargeCount; i < list.count; ++i) {
            if (GameCanvas.boxOverlaps(34, 58, 192, 218, 34, y, 192, 18)) {
                g.drawString(list.get(i), 34, y, 20);
            }
            y += 18;
        }
    }

    /**
     * Order per frame: menu keys, then the title-prompt check, then the intro update. If the
     * update has just started a level, the title is not drawn over it.
     */
    private void paintMainLoop(Graphics g) {
        if (StageActor.flags[44]) {
            handleMenuKeys();
        }
        if (StageActor.flags[43]) {
            MainMenuCanvas.onTitleDone();
        }
        levelEnded = false;
        updateIntro();
        if (!levelEnded) {
            paintTitle(g);
        }
    }

    /**
     * Story crawl. The back key skips it: level 4 goes to `startGame`, other levels go to the game
     * screen in state 16 with full hit points.
     */
    private void paintStory(Graphics g) {
        switch (GameCanvas.currentKey) {
            case -7: {
                switch (game.level) {
                    case 4: {
                        game.startGame();
                        break;
                    }
                    default: {
                        MainMenuCanvas.requestScreen(10);
                        game.setGameState(16);
                        game.actors[0].hitPoints = StageActor.baseHitPoints[0];
                        break;
                    }
                }
                break;
            }
        }
        GameCanvas.fillScreen(0);
        int imageIndex = 0;
        int x = 0;
        int y = 0;
        imageIndex = 37;
        x = 240 - itemImages.width(imageIndex);
        y = 320 - itemImages.height(imageIndex) - 3;
        g.drawImage(itemImages.image(imageIndex), x, y, 20);
        g.setClip(20, 30, 200, 260);
        g.setColor(16777215);
        byte[] mapping = new byte[]{0, 0, 10, 0, 26};
        String text = hintsText.get(mapping[game.level]);
        if (!textWrapped) {
            wrappedLines = TextList.wrap(text, 200, 8);
            textWrapped = true;
        }
        int offset = 0;
        // Text rises 2 px per frame from y 290 inside the clip window from y 30 to 290, and each
        // line is drawn only while its 18 px row meets that window.
        int drawY = 290 - 2 * StageActor.counters[24];
        for (int i = 1; i <= wrappedLines[0]; ++i) {
            if (GameCanvas.boxOverlaps(20, 30, 200, 260, 20, drawY, 200, 18)) {
                g.drawSubstring(text, offset, wrappedLines[i], 20, drawY, 20);
            }
            offset += wrappedLines[i];
            drawY += 18;
        }
        StageActor.counters[24]++;
        drawY = 290 - 2 * StageActor.counters[24];
        // The crawl ends once its last line is above the window. With 10 lines that is 290 - 2c +
        // 180 < 30, so at c = 221. The wrap state is cleared so the next story is laid out anew.
        if (drawY + wrappedLines[0] * 18 < 30) {
            StageActor.counters[24] = 0;
            switch (game.level) {
                case 4: {
                    wrappedLines = null;
                    textWrapped = false;
                    game.startGame();
                    return;
                }
                default: {
                    wrappedLines = null;
                    textWrapped = false;
                    MainMenuCanvas.requestScreen(10);
                    game.setGameState(16);
                    break;
                }
            }
        }
    }

    /**
     * 20-frame loading animation. The two halves of image 26 move apart by `bobOffsets[animFrame /
     * 4]`, reaching 31 px from frame 16. Then the game screen starts in state 16 with full hit
     * points and the counter resets.
     */
    private void paintLoading(Graphics g) {
        GameCanvas.fillScreen(0);
        int frame = 0;
        frame = animFrame / 4;
        g.drawImage(itemImages.image(26), 55 - bobOffsets[frame], 110, 20);
        GameCanvas.drawAlignedMirrored(itemImages.image(26), 55 + itemImages.width(26) + bobOffsets[frame], 110, 20);
        GameCanvas.drawAlignedMirrored(itemImages.image(30), itemImages.width(30), 80, 20);
        g.drawImage(itemImages.image(30), 0, 80, 20);
        ++animFrame;
        if (animFrame == 20) {
            MainMenuCanvas.requestScreen(10);
            game.setGameState(16);
            game.actors[0].hitPoints = StageActor.baseHitPoints[0];
            animFrame = 0;
        }
    }

    /**
     * Pause bar. The back key quits to the main menu (and re-places the player there), while the
     * select keys resume the screen that was paused.
     */
    private void paintPause(Graphics g) {
        switch (GameCanvas.currentKey) {
            case -7: {
                requestScreen(2);
                positionReset = false;
                break;
            }
            case -6:
            case -5:
            case 53: {
                requestScreen(prevScreen);
                break;
            }
        }
        g.setColor(16777185);
        g.fillRect(0, 142, 240, 20);
        g.fillRect(0, 299, 240, 20);
        g.setColor(0);
        g.drawString("暂        停", 120, 143, 17);
        MainMenuCanvas.drawTitleLeft("继续", 0);
        MainMenuCanvas.drawTitleRight("退出", 0);
    }

    /**
     * Sound prompt. "No" (choice 1) mutes and sets `optionIndex` to 1 so the options screen shows
     * music off. "Yes" sets the top volume of 80. Both then start screen 0, the intro run.
     */
    private void paintEffectOption(Graphics g) {
        int action = -1;
        GameCanvas.fillScreen(0);
        switch (GameCanvas.currentKey) {
            case -2:
            case 56: {
                effectChoice = GameCanvas.wrapIncrement(effectChoice, 2, true);
                break;
            }
            case -1:
            case 50: {
                effectChoice = GameCanvas.wrapDecrement(effectChoice, 2, true);
                break;
            }
            case 346739: {
                action = 1;
                break;
            }
            case 346740: {
                action = 0;
                break;
            }
            case -5:
            case 53: {
                action = effectChoice;
                break;
            }
        }
        switch (action) {
            case 1: {
                GameCanvas.volume = 0;
                optionIndex = 1;
                MainMenuCanvas.requestScreen(0);
                break;
            }
            case 0: {
                GameCanvas.volume = 80;
                MainMenuCanvas.requestScreen(0);
                break;
            }
        }
        g.drawImage(itemImages.image(47), 0, 142, 20);
        GameCanvas.drawAlignedMirrored(itemImages.image(47), 120, 142, 20);
        // Anchor 3 is HCENTER|VCENTER; four copies of image 47, mirrored and rotated, form a panel
        // symmetric around x 120.
        GameCanvas.drawSprite(itemImages.image(47), 120, 142 + itemImages.height(47), 3);
        GameCanvas.drawAlignedMirrorRot180(itemImages.image(47), 0, 142 + itemImages.height(47), 20);
        g.setColor(0);
        g.drawString("是否打开音效?", 120, 167, 17);
        g.drawString("是", 120, 185, 17);
        g.drawString("否", 120, 203, 17);
        // Cursor y = 142 + 18 * (effectChoice + 1) + 25, which is 185 for yes and 203 for no,
        // level with the two labels.
        GameCanvas.drawAlignedMirrored(itemImages.image(0), 95, 142 + 18 * (effectChoice + 1) + 25 + 0, 20);
    }

    /**
     * Draws the text four times, shifted 1 px left, right, up and down in the outline colour, then
     * once in the fill colour on top.
     */
    private static void drawOutlinedText(Graphics g, String text, int fillColor, int outlineColor, int x, int y, int anchor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Adds one to save entries (20, 0) and (148, level), sets overlay mode 0 and writes the
     * record. A positive (148, 1) entry is what lets "new adventure" start without the overlay.
     */
    public static void openPanel(int level) {
        GameCanvas.writeSaveInt(GameCanvas.readSaveInt(20, 0) + 1, 20, 0);
        GameCanvas.writeSaveInt(GameCanvas.readSaveInt(148, level) + 1, 148, level);
        Overlay.setMode(0);
        GameCanvas.saveRecord();
    }

    /**
     * Adds one to save entry (84, 0), sets overlay mode 0 and writes the record; the argument is
     * not read.
     */
    public static void openNotice(int unused) {
        GameCanvas.writeSaveInt(GameCanvas.readSaveInt(84, 0) + 1, 84, 0);
        Overlay.setMode(0);
        GameCanvas.saveRecord();
    }

    static {
        String[] options = new String[]{"新的冒险", "游戏帮助", "游戏选关", "天地游专区", "退出游戏"};
        // Table sizes follow their indexes: `iconIds` has one entry per menu item (6),
        // `bobOffsets` one per `animFrame / 4` value (0 to 4), the arrow tables one per
        // `hintState` (0 to 2), and `maxCharges` one per shop tab.
        MainMenuCanvas.offsetTable = new short[]{26, 41, 59, 76, 96, 158};
        MainMenuCanvas.iconIds = new short[]{45, 49, 48, 50, 36, 43};
        MainMenuCanvas.bobOffsets = new byte[]{0, 5, 13, 21, 31};
        MainMenuCanvas.leftIconIds = new byte[]{31, 31, 32};
        MainMenuCanvas.rightIconIds = new byte[]{31, 32, 31};
        MainMenuCanvas.maxCharges = new byte[]{62, 11, 1};
        MainMenuCanvas.levelEnded = false;
    }
}
