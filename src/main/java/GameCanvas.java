/*
 * Runs the game's single full-screen canvas, which owns the game-loop thread, keyboard state,
 * bitmap-font text drawing, record store helpers and MIDI music control. The constructor registers
 * itself with Launcher, loads the string table, shows itself and starts run on a new thread; run
 * builds a BattleScene, then calls update on the current screen and repaints about every 65 ms
 * until running is cleared. paint moves a phase value from the intro screen (phase 0) to phase 5,
 * where it draws a loading text, a pause screen or the current screen. Key events become action
 * bit flags in keysHeld and keysPressed, which screens read through isHeld, consumePressed and
 * isLongPress. Music state lives in static fields, so hiding the canvas can stop and queue the
 * current track and the loop can replay it after a delay once the player unpauses.
 */
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * paint checks 0 (intro), 3 (jumps straight to 5) and 5 (main game); the constructor starts it
     * at 0.
     */
    int phase;
    boolean failed = false;
    /**
     * In MIDP constants, getFont(0, 1, 8) is the system face in bold style at small size.
     */
    public static final Font boldFont;
    /**
     * System face, plain style, small size.
     */
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final int boldBaseline;
    /**
     * Line spacing is the baseline plus 6 pixels; smallLineHeight below adds 8 instead.
     */
    public static final int boldLineHeight;
    public static final int smallBaseline;
    public static final int smallLineHeight;
    private static Display display;
    private boolean running = false;
    /**
     * True until run has built the BattleScene, so paint shows the loading text meanwhile.
     */
    private boolean loading = true;
    public Launcher screen;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Bitmask of action flags currently down; pressKey sets bits and releaseKey clears them.
     */
    public int keysHeld = 0;
    /**
     * Latched action flags: a release does not clear them, only consumePressed or clearKeys does.
     */
    public int keysPressed;
    /**
     * Together with lastKeyTime this drives isLongPress; releasing that same action resets it to
     * 0.
     */
    public int lastKey = 0;
    public long lastKeyTime;
    /**
     * charMin, charMax and charMap are indexed by font number (0 or 1, matching spriteSets); a
     * character c in [charMin, charMax] is drawn as frame charMap[font][c - charMin].
     */
    public static final short[] charMin;
    public static final short[] charMax;
    public static final byte[][] charMap;
    /**
     * Glyph sprite sets filled by loadSprites; index 0 and 1 are the font numbers used by the text
     * helpers.
     */
    public static Cursor[] spriteSets;
    public static Random rng;
    /**
     * Only element 0 is read here, as the on/off switch for all music; the intro soft keys set it.
     */
    public static boolean[] soundSettings;
    public static String[] menuLabels;
    /**
     * Selects which of the two key tables getGameAction and keyNameOf use.
     */
    public static byte keyLayout;
    public static String[] assetNames;
    public boolean wasShown;
    public boolean musicPaused = false;
    /**
     * Track index waiting to be played, or -1 for none; playSound sets it while paused and
     * hideNotify sets it when the canvas is hidden.
     */
    public static int pendingMusic;
    public static int pendingMusicLoops;
    /**
     * Loop iterations to wait before a pending track plays; keyPressed sets 20 on unpause, about
     * 1.3 seconds at a 65 ms frame.
     */
    public static int musicDelay;
    /**
     * Set by hideNotify and cleared only by the unpause keys in keyPressed; while true the loop
     * skips updates and paint shows the pause screen.
     */
    public static boolean paused;
    IntroScreen introScreen;
    public static final String[] musicNames;
    /**
     * Null when nothing plays; currentMusicLoops of 0 means the track was started with play(-1).
     */
    public static MusicPlayer currentMusic;
    public static int currentMusicId;
    public static int currentMusicLoops;
    public static String[] loadedAssetNames;

    static {
        Font.getFont(0, 1, 0);
        boldFont = Font.getFont(0, 1, 8);
        boldBaseline = boldFont.getBaselinePosition();
        boldLineHeight = boldBaseline + 6;
        smallBaseline = smallFont.getBaselinePosition();
        smallLineHeight = smallBaseline + 8;
        // Each range is inclusive, so font 0 covers 13 codes and font 1 covers 15, matching the
        // lengths of the two charMap rows.
        charMin = new short[]{45, 43};
        charMax = new short[]{57, 57};
        charMap = new byte[][]{{10, 11, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {12, -1, 11, -1, 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9}};
        spriteSets = new Cursor[2];
        rng = new Random();
        soundSettings = new boolean[]{true, true, true};
        keyLayout = 0;
        assetNames = new String[]{"a0", "a1", "a2", "a3", "action_icons.png", "action_icons.sprite", "alpha.sprite", "alpha_00.png", "alpha_01.png", "archer.png", "archer.sprite", "archer_arrow.sprite", "archer_arrow_00.png", "archer_arrow_01.png", "archer_arrow_02.png", "archer_arrow_03.png", "arrow.png", "arrow.sprite", "arrow_icons.png", "arrow_icons.sprite", "big_circle.sprite", "big_circle_00.png", "big_circle_01.png", "bridge.sprite", "bridge_00.png", "bridge_01.png", "bridge_02.png", "bridge_bg.png", "buildings.sprite", "buildings_00.png", "buildings_01.png", "buttons.png", "buttons.sprite", "b_smoke.sprite", "b_smoke_00.png", "b_smoke_01.png", "b_smoke_02.png", "b_smoke_03.png", "catapult.png", "catapult.sprite", "chars.sprite", "chars_00.png", "chars_01.png", "chars_02.png", "chars_03.png", "chars_04.png", "chars_05.png", "chars_06.png", "chars_07.png", "chars_08.png", "chars_09.png", "chars_10.png", "chars_11.png", "crater.png", "crater.sprite", "cursor.sprite", "cursor_00.png", "cursor_01.png", "cursor_02.png", "cursor_03.png", "cursor_04.png", "cursor_05.png", "fish.sprite", "fish_00.png", "fish_01.png", "golem.png", "golem.sprite", "grass.sprite", "grass_00.png", "grass_01.png", "grass_02.png", "grass_03.png", "hill_bg.png", "hud_icons.png", "hud_icons.sprite", "hud_icons_2.png", "hud_icons_2.sprite", "intro0.png", "intro1.png", "intro2.png", "intro3.png", "intro4.png", "intro5.png", "king.sprite", "kingslash.sprite", "kingslash_00.png", "kingslash_01.png", "kingwave.png", "kingwave.sprite", "king_00.png", "king_01.png", "king_02.png", "king_03.png", "king_heads.png", "king_heads.sprite", "king_heads_back.png", "king_heads_back.sprite", "king_head_icons.png", "king_head_icons.sprite", "lchars.sprite", "lchars_00.png", "lchars_01.png", "lchars_02.png", "lchars_03.png", "lchars_04.png", "lchars_05.png", "lchars_06.png", "lchars_07.png", "lchars_08.png", "lchars_09.png", "lchars_10.png", "lchars_11.png", "lchars_12.png", "levelup.png", "levelup.sprite", "lizard.png", "lizard.sprite", "logo.png", "m0", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "menu.sprite", "menu_00.png", "menu_01.png", "menu_02.png", "menu_03.png", "menu_04.png", "menu_05.png", "menu_06.png", "menu_07.png", "menu_icons.sprite", "menu_icons_00.png", "menu_icons_01.png", "menu_icons_02.png", "menu_icons_03.png", "menu_icons_04.png", "menu_icons_05.png", "menu_icons_06.png", "menu_icons_07.png", "menu_icons_08.png", "menu_icons_09.png", "mini_icons.png", "mini_icons.sprite", "mountain.sprite", "mountain_00.png", "mountain_01.png", "mountain_02.png", "mountain_bg.png", "ms_logo.png", "portraits.png", "portraits.sprite", "redspark.png", "redspark.sprite", "road.sprite", "road_00.png", "road_01.png", "road_02.png", "s0", "s1", "s10", "s11", "s2", "s3", "s4", "s5", "s6", "s7", "s8", "s9", "side_arrow.png", "side_arrow.sprite", "skeleton.sprite", "skeleton_00.png", "skeleton_01.png", "skeleton_02.png", "skeleton_03.png", "skeleton_04.png", "skeleton_05.png", "skeleton_06.png", "skeleton_07.png", "slash.png", "slash.sprite", "small_circle.png", "small_circle.sprite", "small_spark.png", "small_spark.sprite", "smoke.png", "smoke.sprite", "soldier.png", "soldier.sprite", "spark.png", "spark.sprite", "spell.png", "spell.sprite", "spider.png", "spider.sprite", "status.png", "status.sprite", "stiles0.sprite", "stiles0_00.png", "stiles0_01.png", "stiles0_02.png", "stiles0_03.png", "stiles0_04.png", "stiles0_05.png", "stiles0_06.png", "stiles0_07.png", "stiles0_08.png", "stiles0_09.png", "stiles0_10.png", "stiles0_11.png", "stiles0_12.png", "stiles0_13.png", "stiles0_14.png", "stiles0_15.png", "stiles0_16.png", "stiles0_17.png", "stone.sprite", "tiles0.prop", "tiles0.sprite", "tiles0_00.png", "tiles0_01.png", "tiles0_02.png", "tiles0_03.png", "tiles0_04.png", "tiles0_05.png", "tiles0_06.png", "tiles0_07.png", "tiles0_08.png", "tiles0_09.png", "tiles0_10.png", "tiles0_11.png", "tiles0_12.png", "tiles0_13.png", "tiles0_14.png", "tiles0_15.png", "tiles0_16.png", "tiles0_17.png", "tiles0_18.png", "tiles0_19.png", "tiles0_20.png", "tiles0_21.png", "tiles0_22.png", "tiles0_23.png", "tiles0_24.png", "tiles0_25.png", "tiles0_26.png", "tiles0_27.png", "tiles0_28.png", "tiles0_29.png", "tiles0_30.png", "tiles0_31.png", "tiles0_32.png", "tiles0_33.png", "tiles0_34.png", "tiles0_35.png", "tiles0_36.png", "tombstone.png", "town.sprite", "town_00.png", "town_01.png", "town_02.png", "town_bg.png", "units.bin", "unit_icons.sprite", "unit_icons_00.png", "unit_icons_01.png", "unit_icons_02.png", "unit_icons_03.png", "unit_icons_04.png", "unit_icons_05.png", "unit_icons_06.png", "unit_icons_07.png", "unit_icons_08.png", "unit_icons_09.png", "unit_icons_10.png", "unit_icons_11.png", "unit_icons_12.png", "unit_icons_13.png", "unit_icons_14.png", "unit_icons_15.png", "unit_icons_16.png", "unit_icons_17.png", "unit_icons_18.png", "unit_icons_19.png", "unit_icons_20.png", "unit_icons_21.png", "unit_icons_22.png", "unit_icons_23.png", "water.sprite", "watermagic.png", "watermagic.sprite", "water_00.png", "water_01.png", "water_02.png", "wisp.png", "wisp.sprite", "wizard.sprite", "wizard_00.png", "wizard_01.png", "wizard_02.png", "wizard_03.png", "wizard_04.png", "wizard_05.png", "woods_bg.png", "wyvern.sprite", "wyvern_00.png", "wyvern_01.png", "wyvern_02.png", "wyvern_03.png"};
        // -1 means no track is queued.
        pendingMusic = -1;
        paused = false;
        musicNames = new String[]{"main_theme", "bg_story", "bg_good", "bg_bad", "battle_good", "battle_bad", "victory", "gameover", "game_complete"};
    }

    /**
     * The canvas must be shown and the strings loaded before the game thread starts, because run
     * reads Launcher strings and repaints straight away.
     */
    public GameCanvas(MIDlet midlet) {
        this.setFullScreenMode(true);
        this.phase = 0;
        try {
            Launcher.canvas = this;
            display = Display.getDisplay(midlet);
            // Must precede run, which builds menuLabels from Launcher.getString.
            Launcher.loadStrings("/lang.dat", false);
            // getWidth and getHeight are overridden below, so these always become 320 and 240.
            screenWidth = this.getWidth();
            screenHeight = this.getHeight();
            display.setCurrent(this);
            (new Thread(this)).start();
        } catch (Exception e) {
            this.showError(e.toString());
        }
        // Runs even when setup failed and showError was called.
        this.startTimer();
    }

    public final void startTimer() {
        // The RefreshTask receives this canvas and fires first after 300 ms, then every 300 ms.
        new Timer().schedule(new RefreshTask(this), 300L, 300L);
    }

    /**
     * Yields 0 to limit - 1, or 0 when limit is 0 or negative.
     */
    public static final int randomBelow(int limit) {
        return randomRange(0, limit);
    }

    public static final int randomRange(int min, int max) {
        // Example: min 3, max 7 gives 3 + |n| % 4, so 3 to 6; when max is not above min the result
        // is 0.
        return max > min ? min + Math.abs(rng.nextInt()) % (max - min) : 0;
    }

    public static final int nextRandom() {
        return rng.nextInt();
    }

    /**
     * The store name is name followed by the id, e.g. "save" and 2 give "save2"; returns record 1
     * of that store, or null on any failure.
     */
    public static final byte[] readRecord(String name, int recordId) throws Exception {
        String key = name + recordId;
        byte[] result = null;
        RecordStore store = null;
        try {
            // false means a missing store is not created; the resulting exception leaves the
            // result null.
            store = RecordStore.openRecordStore(key, false);
            result = store.getRecord(1);
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Replaces the whole store named name + recordId with a single record holding data.
     */
    public static final void writeRecord(String name, int recordId, byte[] data) throws Exception {
        String key = name + recordId;
        try {
            // Deleting first means a fresh store is created below, so the data goes in as record 1
            // through addRecord.
            RecordStore.deleteRecordStore(key);
        } catch (Exception ignored) {
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(key, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                // Reached only if the delete failed and the old store still has records; record 1
                // is then overwritten.
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            // Unlike readRecord, write failures reach the caller.
            throw e;
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Opens with create set to true, so calling this creates the store if absent; returns 0 on any
     * failure.
     */
    public static final int recordFreeSpace(String name) {
        int available = 0;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            available = store.getSizeAvailable();
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
        return available;
    }

    /**
     * Fixed-width font: e.g. a frame width of 6 and "123" give 18 pixels.
     */
    public static final int textWidth(byte font, String text) {
        return spriteSets[font].frameWidth * text.length();
    }

    public static final int fontHeight(byte font) {
        return spriteSets[font].frameHeight;
    }

    public static final void setDrawColor(Graphics g, int color) {
        g.setColor(color);
    }

    public static final void fillRectangle(Graphics g, int color, int x, int y, int width, int height) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * Clears input and resets the current screen so nothing left from before the hide leaks into
     * it.
     */
    protected final void showNotify() {
        this.clearKeys();
        if (this.screen != null) {
            this.screen.reset();
        }
    }

    /**
     * When a screen exists and music is not already paused, it pauses the game, remembers a track
     * started with loops 0 so it can resume later, and stops all sound.
     */
    protected final void hideNotify() {
        this.clearKeys();
        if (this.screen != null) {
            if (!this.musicPaused) {
                paused = true;
                // Only tracks started with loops 0 are queued for resumption; tracks with a finite
                // count are dropped.
                if (currentMusic != null && soundSettings[0] && currentMusicLoops == 0) {
                    pendingMusic = currentMusicId;
                    pendingMusicLoops = currentMusicLoops;
                }
                stopAllSound();
            }
            // musicPaused is cleared here only when wasShown is false.
            if (!this.wasShown) {
                this.musicPaused = false;
            }
        } else {
            // With no screen yet, hiding just pauses.
            paused = true;
        }
    }

    /**
     * Moves x and y from the anchor point to the top-left corner, e.g. RIGHT at x = 100 with "42"
     * and a 7-pixel frame starts at 86; widths assume each character takes one frame width.
     */
    public static final void drawAligned(Graphics g, String text, int x, int y, int font, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth((byte) font, text);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth((byte) font, text) / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= fontHeight((byte) font);
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= fontHeight((byte) font) / 2;
        }
        drawGlyphs(g, text, x, y, font);
    }

    /**
     * Draws left to right, advancing x by each drawn glyph's width.
     */
    public static final void drawGlyphs(Graphics g, String text, int x, int y, int font) {
        int index = 0;
        for (int length = text.length(); index < length; ++index) {
            char ch;
            // Characters outside the font's range are skipped and do not advance x.
            if ((ch = text.charAt(index)) >= charMin[font] && ch <= charMax[font]) {
                byte frame;
                if ((frame = charMap[font][ch - charMin[font]]) != -1) {
                    spriteSets[font].setFrame(frame);
                    spriteSets[font].draw(g, x, y);
                    x += spriteSets[font].frameWidth;
                } else {
                    // A -1 map entry falls back to the Graphics' current font, drawing the
                    // character as a one-byte string and advancing by its measured width.
                    byte[] bytes = new byte[]{(byte) ch};
                    String glyph = new String(bytes);
                    g.drawString(glyph, x, y, Graphics.TOP | Graphics.LEFT);
                    x += g.getFont().stringWidth(glyph);
                }
            }
        }
    }

    public static final void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }

    /**
     * Resetting before assigning means the new screen is never painted or updated in its old
     * state.
     */
    public final void setScreen(Launcher screen) {
        this.clearKeys();
        screen.reset();
        this.screen = screen;
    }

    /**
     * serviceRepaints blocks until paint has run, so each loop iteration finishes drawing before
     * the next update.
     */
    public final void refresh() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Called by the system on its own thread while run updates the screen on the game thread.
     */
    public final void paint(Graphics gr) {
        if (phase != 5) {
            if (introScreen == null) {
                // Created lazily on the first paint, at the fixed 320x240 size.
                introScreen = new IntroScreen(this.getWidth(), this.getHeight());
            }
            if (phase == 0) {
                introScreen.paint(gr);
                // A soft key counts only while the intro is in state 0; the left key turns sound
                // on and begins, the right key turns it off and stops any music.
                if (this.isHeld(BattleScene.leftSoftKey) && introScreen.state == 0) {
                    introScreen.choose();
                    soundSettings[0] = true;
                    introScreen.begin();
                    this.clearKeys();
                } else if (this.isHeld(BattleScene.rightSoftKey) && introScreen.state == 0) {
                    introScreen.choose();
                    soundSettings[0] = false;
                    stopAllSound();
                    this.clearKeys();
                }
                // Waits two seconds on the painting thread before closing the intro and moving to
                // phase 5.
                if (introScreen.done) {
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    introScreen.close();
                    if (soundSettings[0]) {
                        // Track 0 is started with loops 0.
                        playMusic(0, 0);
                    }
                    phase = 5;
                }
            }
            // Phase 3 switches to 5 and draws nothing this time.
            if (phase == 3) {
                phase = 5;
                return;
            }
        } else {
            // String 58 is drawn just above the screen centre, anchored at its bottom.
            if (loading) {
                gr.setFont(boldFont);
                gr.setColor(0);
                gr.drawString(Launcher.getString(58),
                        screenWidth >> 1, (screenHeight >> 1) - 1, Graphics.HCENTER | Graphics.BOTTOM);
                return;
            }
            if (paused) {
                gr.setFont(boldFont);
                gr.setColor(0);
                // Black fill; 16777215 below is white (0xFFFFFF).
                gr.fillRect(0, 0, screenWidth, screenHeight);
                gr.setColor(16777215);
                gr.drawString(Launcher.getString(21),
                        screenWidth >> 1, screenHeight - boldBaseline >> 1, Graphics.HCENTER | Graphics.TOP);
                return;
            }
            screen.paint(gr);
        }
    }

    // Maps digit keys and their QWERTY equivalents to action bit flags
    public final int getGameAction(int keyCode) {
        // Returns one bit flag per action (1 to 512), the soft-key values from BattleScene, or
        // 4096 for keys that match nothing; any exception also gives 4096.
        try {
            // Each digit shares its case with a lowercase letter key code, e.g. 50 ('2') with 116
            // ('t').
            if (keyLayout == 1) {
                switch (keyCode) {
                    case -7:
                        return BattleScene.rightSoftKey;
                    case -6:
                        return BattleScene.leftSoftKey;
                    case 35:
                    case 106:
                        return 16;
                    case 42:
                    case 117:
                        return 8;
                    case 48:
                    case 109:
                        return 32;
                    case 49:
                    case 114:
                        return 1;
                    case 50:
                    case 116:
                        return 4;
                    case 51:
                    case 121:
                        return 2;
                    case 54:
                    case 104:
                        return 256;
                    case 55:
                    case 118:
                        return 512;
                    case 56:
                    case 98:
                        return 128;
                    case 57:
                    case 110:
                        return 64;
                    default:
                        break;
                }
            } else {
                // In this layout '2', '8', '4', '6' and '5' give 1, 2, 4, 8 and 16, the same flags
                // as the UP, DOWN, LEFT, RIGHT and FIRE fallback below.
                switch (keyCode) {
                    case -11:
                    case -7:
                        return BattleScene.rightSoftKey;
                    case -6:
                        return BattleScene.leftSoftKey;
                    case 48:
                    case 109:
                        return 32;
                    case 49:
                    case 114:
                        return 64;
                    case 50:
                    case 116:
                        return 1;
                    case 51:
                    case 121:
                        return 128;
                    case 52:
                    case 102:
                        return 4;
                    case 53:
                        return 16;
                    case 54:
                    case 104:
                        return 8;
                    case 55:
                    case 118:
                        return 256;
                    case 56:
                    case 98:
                        return 2;
                    case 57:
                    case 110:
                        return 512;
                    default:
                        break;
                }
            }
            // Keys not in the chosen table fall back to the platform game action.
            switch (super.getGameAction(keyCode)) {
                case Canvas.UP:
                    return 1;
                case Canvas.LEFT:
                    return 4;
                case Canvas.RIGHT:
                    return 8;
                case Canvas.DOWN:
                    return 2;
                case Canvas.FIRE:
                    break;
                default:
                    return 4096;
            }
            // FIRE breaks out of the switch and maps to 16.
            return 16;
        } catch (Exception e) {
            return 4096;
        }
    }

    /**
     * Inverts the key table for the current layout: picks the key code that produces the action
     * and asks the platform for its name.
     */
    public final String keyNameOf(int action) {
        int value = 0;
        if (keyLayout == 1) {
            switch (action) {
                case 1:
                    value = 49;
                    break;
                case 2:
                    value = 51;
                    break;
                case 4:
                    value = 50;
                    break;
                case 8:
                    value = 42;
                    break;
                case 16:
                    value = 35;
                    break;
                case 32:
                    value = 48;
                    break;
                case 64:
                    value = 57;
                    break;
                case 128:
                    value = 56;
                    break;
                case 256:
                    value = 54;
                    break;
                case 512:
                    value = 55;
                    break;
                default:
                    break;
            }
        } else {
            switch (action) {
                case 1:
                    value = 50;
                    break;
                case 2:
                    value = 56;
                    break;
                case 4:
                    value = 52;
                    break;
                case 8:
                    value = 54;
                    break;
                case 16:
                    value = 53;
                    break;
                case 32:
                    value = 48;
                    break;
                case 64:
                    value = 49;
                    break;
                case 128:
                    value = 51;
                    break;
                case 256:
                    value = 55;
                    break;
                case 512:
                    value = 57;
                    break;
                default:
                    break;
            }
        }
        // Example: layout 0, action 8 gives code 54 ('6'), so the device's name for that key is
        // returned.
        return super.getKeyName(value);
    }

    public final void keyPressed(int keyCode) {
        if (paused) {
            // While paused only '*' (42) or 'u' (117) resumes; other keys are ignored and not
            // recorded.
            if (keyCode == 42 || keyCode == 117) {
                paused = false;
                // Starts the countdown in run before a queued track plays again.
                musicDelay = 20;
            }
        } else {
            int action = this.getGameAction(keyCode);
            this.pressKey(action);
            if (this.screen != null) {
                // The screen gets both the raw key code and the translated action.
                this.screen.keyPressed(keyCode, action);
            }
        }
    }

    public final void clearKeys() {
        this.lastKey = 0;
        this.keysHeld = 0;
        this.keysPressed = 0;
    }

    /**
     * Tests and clears in one step, e.g. keysPressed 5 and action 1 returns true and leaves 4.
     */
    public final boolean consumePressed(int action) {
        boolean pressed = (this.keysPressed & action) != 0;
        this.keysPressed &= ~action;
        return pressed;
    }

    public final boolean isHeld(int action) {
        return (this.keysHeld & action) != 0;
    }

    public final void keyReleased(int keyCode) {
        // Releases are processed even while paused, unlike presses.
        this.releaseKey(this.getGameAction(keyCode));
    }

    /**
     * True only while this action is still the most recent press, not yet released, and at least
     * 400 ms old.
     */
    public final boolean isLongPress(int action) {
        return this.lastKey == action && System.currentTimeMillis() - this.lastKeyTime >= 400L;
    }

    public final void pressKey(int action) {
        this.lastKey = action;
        this.lastKeyTime = System.currentTimeMillis();
        this.keysHeld |= action;
        this.keysPressed |= action;
    }

    public final void releaseKey(int action) {
        // lastKey is cleared only when the released action is the latest one.
        if (action == this.lastKey) {
            this.lastKey = 0;
        }
        this.keysHeld &= ~action;
    }

    /**
     * Clearing running ends the game loop; the form's Exit command reaches commandAction, which
     * ends the MIDlet.
     */
    public final void showError(String message) {
        this.running = false;
        Form form;
        (form = new Form("Fatal error!")).append(message);
        form.addCommand(new Command("Exit", Command.EXIT, 1));
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    public final void stopGame() {
        this.running = false;
    }

    /**
     * Must run before textWidth, fontHeight or drawGlyphs, which index spriteSets by font number.
     */
    public static final void loadSprites() throws Exception {
        spriteSets[0] = new Cursor("chars");
        spriteSets[1] = new Cursor("lchars");
    }

    public final void run() {
        try {
            // This first repaint happens while loading is true, so the loading text is shown while
            // the scene is built.
            this.refresh();
            menuLabels = new String[]{Launcher.getString(27),
                                      Launcher.getString(25),
                                      Launcher.getString(24)};
            BattleScene scene = new BattleScene();
            this.refresh();
            // The screen is set before loading is cleared, so paint never reaches screen.paint
            // with a null screen.
            this.screen = scene;
            this.loading = false;
            this.running = true;
            scene.start();
            while (this.running) {
                try {
                    long frameStart = System.currentTimeMillis();
                    // When hidden or paused the loop only sleeps, so updates, repaints and queued
                    // music wait.
                    if (this.isShown() && !paused) {
                        // musicDelay is decremented only while a track is queued; it plays once
                        // the count reaches 0.
                        if (pendingMusic >= 0
                            && --musicDelay <= 0) {
                            playSound(pendingMusic, pendingMusicLoops);
                            pendingMusic = -1;
                        }
                        this.screen.update();
                        this.refresh();
                    }
                    int sleepTime;
                    // Targets 65 ms per frame with a 10 ms minimum sleep, e.g. 40 ms of work
                    // sleeps 25 ms and 60 ms of work sleeps 10.
                    if ((sleepTime = 65 - (int)(System.currentTimeMillis() - frameStart)) < 10) {
                        sleepTime = 10;
                    }
                    if (sleepTime > 0) {
                        try {
                            Thread.sleep(sleepTime);
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reached after stopGame or showError clears running.
            stopAllSound();
            if (GameMidlet.instance != null) {
                GameMidlet.instance.destroyApp(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.showError(e.toString());
        }
    }

    public static final void logSoundInitDone() {
        System.out.println("初始化声音结束");
    }

    /**
     * Builds the resource path from the index, e.g. 4 gives "/mid/4.mid"; returns null when the
     * player cannot be created.
     */
    public static final MusicPlayer loadMusic(int index) {
        try {
            return new MusicPlayer("/mid/" + index + ".mid", "audio/midi");
        } catch (Exception e) {
            String message = "/mid/" + index + ".mid 初始化失败";
            System.out.println(message);
            return null;
        }
    }

    /**
     * Does nothing when no track is active; otherwise stops it and resets currentMusic and
     * currentMusicId.
     */
    public static final void stopAllSound() {
        System.out.println("停止所有声音");
        try {
            if (currentMusic != null) {
                currentMusic.stop();
                currentMusic = null;
                currentMusicId = -1;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same as playSound, with an extra log line.
     */
    public static final void playMusic(int index, int loops) {
        System.out.println("播放音乐 music index=" + index);
        playSound(index, loops);
    }

    /**
     * With sound off it only logs; while paused it queues the request for run; otherwise a
     * non-negative index replaces the current track.
     */
    public static final void playSound(int index, int loops) {
        System.out.println("播放声音 sound index=" + index);
        try {
            if (!soundSettings[0]) {
                System.out.println("声音已关闭");
            } else if (paused) {
                pendingMusic = index;
                pendingMusicLoops = loops;
            } else if (index >= 0) {
                stopAllSound();
                currentMusic = loadMusic(index);
                // loops 0 is passed to play as -1; any other count is passed as given.
                if (loops == 0) {
                    System.out.println("activeSound " + index + "is playing");
                    currentMusic.play(-1);
                } else {
                    currentMusic.play(loops);
                }
                // Recorded so hideNotify can decide whether to queue this track when the canvas is
                // hidden.
                currentMusicLoops = loops;
                currentMusicId = index;
            }
        } catch (Exception e) {
            System.out.println("声音播放失败");
        }
    }

    /**
     * Points loadedAssetNames at assetNames on the first call and leaves it unchanged afterwards.
     */
    public static final void initAssetNames() {
        if (loadedAssetNames == null) {
            loadedAssetNames = assetNames;
        }
    }

    /**
     * Any command, from any displayable, ends the MIDlet.
     */
    public final void commandAction(Command command, Displayable displayable) {
        GameMidlet.instance.notifyDestroyed();
    }

    /**
     * The canvas always reports 320 by 240, whatever the device screen, and the constructor and
     * intro screen use these values.
     */
    public final int getWidth() {
        return 320;
    }

    public final int getHeight() {
        return 240;
    }
}
