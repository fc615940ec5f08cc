/*
 * Runs the whole game as one Launcher. start loads the shared sprites and saved settings once.
 * Then update, called each frame once the canvas phase is 5, builds the main menu on its first
 * call and afterwards moves units and effects. It hands control to the player's keys, the action
 * menu or the computer's turn logic. Menu Screens report back through onMenuEvent. A game's state
 * lives in shared fields (tileCodes, roadCosts, the army arrays and the units Vector) that the map
 * logic, the computer's turn and the painting code all read and write. A fight sets sceneState
 * away from mapState so that paint hands drawing to BattleAnimation, and update calls endFight
 * once battleEnded is set.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the game itself: the main menu, the map, the turns of the armies and their fights
public final class BattleScene extends Launcher {

    /**
     * Soft-key bits, read beside the direction and fire bits 1 to 32 that handleKeys consumes. The
     * left key works as confirm, and the right key works as back or opens the game menu.
     */
    public static final int leftSoftKey = 1024;
    public static final int rightSoftKey = 2048;
    // the game's own abilities, as bits of Unit.abilityFlags
    public static final short OCCUPY = 4;
    /**
     * RAISE makes showActions offer action 3, which turns the first grave in reach into a new unit
     * of type 10 for the raiser's army.
     */
    public static final short RAISE = 8;
    /**
     * POISON adds status bit 1 to a defender that survives the blow. endTurn clears that bit when
     * the army stored in the unit's owner field comes to play.
     */
    public static final short POISON = 16;
    // what the map is doing
    static final int FREE = 0, SELECTED = 1, WALKING = 2, TARGETING = 3, DANGER = 4;

    /**
     * Menu assets are loaded again by showMainMenu each time the menu opens, so these statics only
     * hold the menu shown last.
     */
    public static ResourceManager menuAnimation;
    public static Image[] menuFrames;
    public static Image menuTitle;
    public static Image menuOverlay;
    // per terrain: 0 road, 1 grass, 2 field, 3 forest, 4 mountain, 5 water, 6 bridge, 7 temple, 8 house, 9 castle
    public static final byte[] terrainMove = {1, 1, 1, 2, 3, 99, 1, 1, 1, 1};
    /**
     * Both terrain tables are indexed by the terrain number that terrainAt returns, 0 to 9, in the
     * order of the comment above.
     */
    public static final byte[] terrainDefense = {0, 5, 5, 10, 15, 0, 0, 15, 10, 15};

    // the map: tile codes 0..9 are the terrains, 8 and 9 neutral buildings,
    // then a house and a castle per army colour from specialTileBase, and 34 the temple
    public int mapWidth, mapHeight;
    /**
     * Indexed [x][y] and filled column by column in newGame. act rewrites an entry when a building
     * is taken, and fight rewrites one when a house is wrecked.
     */
    public byte[][] tileCodes;
    /**
     * Reset by clearCosts and filled by markReach or markMoveArea. Only whether an entry is
     * positive is read, by handleKeys, computerStep and paintBackground, to mean the tile is in
     * reach.
     */
    public byte[][] roadCosts;
    public byte minTileCode = 8;
    /**
     * Coloured building codes start here and come in pairs per colour: the even offset is a house
     * and the odd offset is a castle, as ownerOf, tileFrame and act all assume.
     */
    public byte specialTileBase = 10;
    /**
     * Base frame per tile code. For codes from specialTileBase, tileFrame adds 2 * ((code -
     * specialTileBase) / 2). Code 13, for example, gets 11 here plus 2 * 1, which is frame 13.
     */
    public byte[] tileIndex = new byte[35];
    /**
     * One Cursor per frame of the minitiles sheet, built by frames in start.
     */
    public Cursor[] tiles;
    /**
     * The full-size tile sheet, drawn one 40-pixel frame per map tile by paintBackground.
     */
    Cursor mapTiles;

    // the armies
    public Vector units;
    /**
     * armyKinds picks an army's building colour pair (kind - 1) and its name string (29 + kind).
     * Armies with equal armyTeams entries are allies, which checkEnd, isBlocked and computerStep
     * compare.
     */
    public byte[] armyKinds, armyTeams, armyCounts;
    /**
     * Four slots per army. Slot 0 is the unit the view jumps to when a game or a turn starts.
     */
    public Unit[][] unitsByArmy;
    /**
     * Army 0 is played with the keys, and every other army is played by computerStep.
     */
    public byte currentArmy;
    /**
     * Read from the map file, spent by buy and raised by endTurn for each owned building.
     */
    public int[] funds;
    public int extraSlots = 8;
    public Unit lastMoved;
    /**
     * Tile coordinates, kept inside the map by handleKeys.
     */
    public int cursorX, cursorY;
    /**
     * Wall-clock time of the current update. Effect end times are compared against it.
     */
    public long time;

    // drawing
    public int viewWidth = 320, viewHeight = 240;
    /**
     * Scroll offset in pixels, changed only by follow.
     */
    int viewX, viewY;
    public Cursor effectDamage, effectSpark, frameTiles, smallSlot, largeSlot, cursorImage, horizontalArrows,
            verticalArrows, statIcons, miscIcons, bonusArrows, mapMarkers, topBar;
    /**
     * icons[action - 1] is paired with the label of action number action in showActions.
     */
    public Cursor[] icons;
    public Image[] portraits;
    public Image menuBackground;
    public int menuFrame;
    /**
     * Caches Cursors by resource name so createDrawable loads each sheet only once.
     */
    Hashtable pictures = new Hashtable();
    /**
     * Parallel to effectMoves: effectMoves entry i holds {dx, dy, animation steps per update, end
     * time} for effects entry i. Both lists must be added to and removed from together.
     */
    Vector effects = new Vector();
    Vector effectMoves = new Vector();

    // fights
    public int mapState = 0;
    public int sceneState = mapState;
    /**
     * Set by fight when a house is wrecked, and cleared by endFight, which update calls when this
     * is set.
     */
    public boolean battleEnded;
    BattleAnimation battle;
    /**
     * The last fight's pair, kept for endFight.
     */
    Unit attacker, defender;

    /**
     * One of FREE, SELECTED, WALKING, TARGETING or DANGER. It drives handleKeys, update and the
     * drawing of reach frames.
     */
    int mode;
    /**
     * aiTarget is the enemy computerStep chose while its unit walks, and the next computerStep
     * call fights it.
     */
    Unit selected, aiTarget;
    /**
     * Tile where the moving unit began. Backing out of the action menu returns the unit here, and
     * the 512 ability check compares against it.
     */
    int startX, startY;
    /**
     * Attack candidates from showActions. targetIndex cycles through them while targeting.
     */
    Unit[] targets;
    int targetIndex;
    /**
     * quitting is set by the exit choice and makes the next phase-5 update stop the game.
     */
    boolean gameOver, quitting;
    /**
     * Kept so onMenuEvent can tell by identity which screen sent an event.
     */
    Screen mainMenu, settings, actionMenu, gameMenu, shop, panel;

    /**
     * Must run before any update. It loads the shared sheets, builds the tile frame table and
     * restores sound and key layout from the two bytes of record "settings" 0 if that record
     * exists.
     */
    public final void start() throws Exception {
        Screen.game = this;
        Unit.loadData(this);
        GameCanvas.loadSprites();
        initSinTable();
        frameTiles = new Cursor("pic/frame");
        smallSlot = new Cursor("pic/smallslot");
        largeSlot = new Cursor("pic/largeslot");
        cursorImage = new Cursor("pic/cursor");
        horizontalArrows = new Cursor("pic/harrows");
        verticalArrows = new Cursor("pic/varrows");
        statIcons = new Cursor("pic/stats");
        miscIcons = new Cursor("pic/misc");
        bonusArrows = new Cursor("pic/bonus");
        mapMarkers = new Cursor("pic/markers");
        topBar = new Cursor("pic/topbar");
        effectDamage = new Cursor("pic/dust");
        effectSpark = new Cursor("pic/spark");
        mapTiles = new Cursor("pic/tiles");
        icons = frames(new Cursor("pic/icons"));
        tiles = frames(new Cursor("pic/minitiles"));
        for (int code = 0; code < 18; code++) {
            // Codes below specialTileBase are their own frame. Codes 10 to 17 alternate between
            // frames 10 and 11, and tileFrame adds the colour offset, so code 12 gives 10 + 0 and
            // then + 2 for frame 12.
            tileIndex[code] = (byte) (code < specialTileBase ? code : 10 + code % 2);
        }
        // Screen adds 2 * ((34 - specialTileBase) / 2) to it: the temple's tile, 7
        tileIndex[34] = (byte) (7 - 2 * ((34 - specialTileBase) / 2));
        // One portrait per kind 0 to 3, loaded from /fight/h9<kind>.png.
        portraits = new Image[4];
        for (int kind = 0; kind < 4; kind++) {
            portraits[kind] = Image.createImage("/fight/h9" + kind + ".png");
        }
        byte[] saved = GameCanvas.readRecord("settings", 0);
        if (saved != null) {
            // A nonzero first byte means sound on. The second byte is the key layout index.
            GameCanvas.soundSettings[0] = saved[0] != 0;
            GameCanvas.keyLayout = saved[1];
        }
    }

    // one Cursor a frame of the sheet
    static final Cursor[] frames(Cursor sheet) {
        // Each copy shares the sheet and is fixed on one frame, so the array has as many entries
        // as the sheet has frames.
        Cursor[] result = new Cursor[sheet.getFrameCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new Cursor(sheet);
            result[i].setFrame(i);
        }
        return result;
    }

    /**
     * Returns null instead of throwing when a picture cannot be loaded, so the menu code must
     * accept null labels and backgrounds.
     */
    static final Image image(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println(path + " missing");
            return null;
        }
    }

    /**
     * Interpolates each of the low three 8-bit channels linearly and leaves the top byte at 0.
     * From 0x000000 to 0xff0000 at step 1 of 2, the red channel gets 0 + 255 * 1 / 2 = 127, giving
     * 0x7f0000. steps must not be 0, or the division throws.
     */
    public static final int blendColor(int from, int to, int step, int steps) {
        int color = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int a = (from >> shift) & 255;
            int b = (to >> shift) & 255;
            color |= (a + (b - a) * step / steps) << shift;
        }
        return color;
    }

    // ============================== menus ==============================

    final void showMainMenu() {
        // Menu music restarts only when returning from a game. Setting units to null then tells
        // update and paint that no game is running.
        if (units != null) {
            GameCanvas.playMusic(0, 0);
        }
        units = null;
        gameOver = false;
        menuAnimation = new ResourceManager("/pic/menu.sprite", "/pic/menu.png");
        menuAnimation.playAction(2, true);
        menuBackground = image("/pic/menubg.png");
        menuTitle = image("/pic/title.png");
        menuFrames = new Image[1];
        Image[] labels = new Image[3];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = image("/pic/label" + i + ".png");
        }
        // Carousel items follow GameCanvas.menuLabels: onMenuEvent reads index 0 as new game, 1 as
        // settings and any other index as exit.
        mainMenu = new Screen((byte) 0, 0);
        mainMenu.initCarousel(GameCanvas.menuLabels, null, labels, viewWidth / 2, viewHeight / 2, 0, Graphics.VCENTER | Graphics.HCENTER, (byte) 1);
        canvas.setScreen(mainMenu);
    }

    final void showSettings() {
        // Two child lists: the first turns sound on or off, the second picks the key layout. Each
        // starts on the current value.
        settings = new Screen((byte) 15, 0);
        for (int i = 0; i < 2; i++) {
            Screen list = new Screen((byte) 14, 0);
            list.initList(new String[] {getString(9 + i * 2), getString(10 + i * 2)}, 200, -1);
            // For sound, index 0 stands for on. For the key layout, the index is the layout
            // itself.
            list.selectedIndex = i == 0 ? (GameCanvas.soundSettings[0] ? 0 : 1) : GameCanvas.keyLayout;
            settings.addChild(list, viewWidth / 2, 60 + i * 50, Graphics.HCENTER);
        }
        settings.focusIndex = 0;
        settings.setListener(mainMenu);
        canvas.setScreen(settings);
    }

    /**
     * Centred text that closes after 1500 ms, with its events sent to back.
     */
    final void message(String text, Launcher back) {
        Screen message = new Screen((byte) 10, 0);
        message.wrapText(null, text, viewWidth, -1);
        message.setPosition(viewWidth / 2, viewHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        message.timeout = 1500;
        message.setListener(back);
        canvas.setScreen(message);
    }

    /**
     * Bottom text box drawn in army kind's style, passed on as kind - 1. When it closes, the type
     * 7 branch of onMenuEvent resumes the map or, after the game has ended, shows the main menu.
     */
    final void showText(String text, int kind) {
        Screen box = new Screen((byte) 7, 0);
        box.initText(text, viewWidth, -1, (byte) (kind - 1), (byte) 0);
        box.setPosition(0, viewHeight, Graphics.BOTTOM);
        canvas.setScreen(box);
    }

    // kind 0: chosen, 1: back, 2 / 3: the selection moved back / on
    public final void onMenuEvent(Screen source, int index, String label, byte kind) throws Exception {
        if (source == mainMenu) {
            if (kind != 0) {
                return;
            }
            if (index == 0) {
                newGame();
            } else if (index == 1) {
                showSettings();
            } else {
                // Exit shows a 2000 ms logo screen, and quitting makes the next update stop the
                // game.
                Screen logo = new Screen((byte) 10, 15);
                logo.items = new String[0];
                logo.showLogo = true;
                logo.timeout = 2000;
                logo.listener = this;
                quitting = true;
                canvas.setScreen(logo);
            }
        } else if (source == settings) {
            // Both settings bytes are saved on back, but only when the record store reports more
            // than 2 bytes free.
            if (kind == 1 && GameCanvas.recordFreeSpace("settings0") > 2) {
                GameCanvas.writeRecord("settings", 0,
                        new byte[] {(byte) (GameCanvas.soundSettings[0] ? 1 : 0), GameCanvas.keyLayout});
            }
        } else if (source.type == 14) {
            // The first child of settings is the sound list, and any other type 14 list is the key
            // layout list.
            if (source == settings.children.elementAt(0)) {
                GameCanvas.soundSettings[0] = index == 0;
                if (index == 0) {
                    GameCanvas.playMusic(0, 0);
                } else {
                    GameCanvas.stopAllSound();
                }
            } else {
                GameCanvas.keyLayout = (byte) index;
            }
        } else if (source.type == 7) {
            // After the game ends, the text box leads back to the menu. Otherwise the map resumes
            // with its music.
            if (gameOver) {
                showMainMenu();
            } else {
                canvas.setScreen(this);
                GameCanvas.playMusic(2, 0);
            }
        } else if (source == gameMenu && kind == 0) {
            // Game menu items, in the order of strings 5 to 8: end turn, overview map, help, main
            // menu.
            if (index == 0) {
                endTurn();
            } else if (index == 1) {
                Screen map = new Screen((byte) 8, 0);
                map.initMap(viewWidth, viewHeight - topBar.frameHeight, tileCodes, units);
                map.setPosition(viewWidth / 2, viewHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                map.setListener(this);
                canvas.setScreen(map);
            } else if (index == 2) {
                Screen help = new Screen((byte) 10, 0);
                help.wrapText(null, getFormattedString(29, true), viewWidth, -1);
                help.setListener(this);
                canvas.setScreen(help);
            } else {
                showMainMenu();
            }
        } else if (source == actionMenu) {
            if (kind == 1) {
                // back: the unit goes back where it was
                selected.setPosition(startX, startY);
                // State 0 is the only state in which handleKeys and computerStep let a unit act,
                // so the unit may be moved again.
                selected.state = 0;
                mode = SELECTED;
            } else if (kind == 0) {
                act(label);
            }
        } else if (source == shop) {
            if (kind == 0) {
                // Buys onto the castle under the cursor, where the shop was opened. When funds are
                // short, a message shows and then returns to the shop.
                if (buy(shop.sprites[index], cursorX, cursorY)) {
                    canvas.setScreen(this);
                } else {
                    message(getString(13), shop);
                }
            } else if (kind != 1) {
                // Moving the selection shows the newly selected unit in the panel.
                panel.unit = shop.sprites[index];
                panel.dirty = true;
            }
        }
    }

    // ============================== a game ==============================

    final void newGame() throws Exception {
        // File layout: width and height bytes, then width * height tile codes with x in the outer
        // loop, then the army count, then per army a kind byte, a team byte and a funds short,
        // then a unit count and four bytes per unit passed to Unit.create.
        DataInputStream in = new DataInputStream(Loader.open("/pic/map0.bin"));
        mapWidth = in.readByte();
        mapHeight = in.readByte();
        tileCodes = new byte[mapWidth][mapHeight];
        roadCosts = new byte[mapWidth][mapHeight];
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                tileCodes[x][y] = in.readByte();
            }
        }
        int armies = in.readByte();
        armyKinds = new byte[armies];
        armyTeams = new byte[armies];
        armyCounts = new byte[armies];
        funds = new int[armies];
        // Four slots per army, the same count the portraits use.
        unitsByArmy = new Unit[armies][4];
        for (int army = 0; army < armies; army++) {
            armyKinds[army] = in.readByte();
            armyTeams[army] = in.readByte();
            funds[army] = in.readShort();
        }
        // Units and effects are reset so nothing from a previous game stays on the map.
        units = new Vector();
        effects.removeAllElements();
        effectMoves.removeAllElements();
        currentArmy = 0;
        for (int count = in.readByte(); count > 0; count--) {
            Unit.create(in.readByte(), in.readByte(), in.readByte(), in.readByte());
        }
        in.close();
        mode = FREE;
        selected = null;
        sceneState = mapState;
        // Needs the map to give army 0 a unit in slot 0, as pointAt reads its tile.
        pointAt(unitsByArmy[0][0]);
        showText(getString(28), armyKinds[0]);
        // the menu's pictures go once it is no longer shown
        Screen.releaseResources();
        GameCanvas.playMusic(1, 0);
    }

    // the frame of the map tiles and of the minimap tiles, as Screen reads it
    final int tileFrame(int x, int y) {
        byte code = tileCodes[x][y];
        int frame = tileIndex[code];
        // Coloured buildings get the colour pair's offset. Code 13, base 10, gives tileIndex 11 +
        // 2 * 1 = 13.
        if (code >= specialTileBase) {
            frame += 2 * ((code - specialTileBase) / 2);
        }
        return frame;
    }

    public final byte terrainAt(int x, int y) {
        int frame = tileFrame(x, y);
        // Frames below 10 are the terrains themselves. Coloured frames map to 8 (even frame,
        // house) or 9 (odd frame, castle). For the temple code 34, tileIndex holds -17 and
        // tileFrame adds 24, so this returns 7.
        return (byte) (frame < 10 ? frame : 8 + frame % 2);
    }

    // the army that owns the building there, or -1
    final int ownerOf(int x, int y) {
        // Only the eight coloured codes can have an owner, and the first army whose kind matches
        // the colour pair wins. Neutral buildings, the temple and plain ground give -1.
        int code = tileCodes[x][y];
        if (code >= specialTileBase && code < specialTileBase + 8) {
            for (int army = 0; army < armyKinds.length; army++) {
                if (armyKinds[army] - 1 == (code - specialTileBase) / 2) {
                    return army;
                }
            }
        }
        return -1;
    }

    public final boolean isBlocked(int x, int y, byte team) {
        // True only for a building owned by an army of the given team. Neutral and enemy buildings
        // give false, so canOccupy accepts them.
        int owner = ownerOf(x, y);
        return owner >= 0 && armyTeams[owner] == team;
    }

    // layer 0: the living unit there; layer 1: a grave there
    public final Unit unitAt(int x, int y, byte layer) {
        // Linear search that returns the first match. Layer 0 skips units of type 11, and layer 1
        // finds only those.
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.tileX == x && unit.tileY == y && (unit.type == 11) == (layer == 1)) {
                return unit;
            }
        }
        return null;
    }

    public final Cursor createDrawable(byte kind, byte type) {
        // The type 9 picture also depends on the army kind: type 9 with kind 2 loads "action/r91".
        // Other types share one sheet per type.
        String name = "action/r" + type + (type == 9 ? "" + (kind - 1) : "");
        Cursor picture = (Cursor) pictures.get(name);
        if (picture == null) {
            picture = new Cursor(name);
            pictures.put(name, picture);
        }
        return picture;
    }

    /**
     * A copy of template that moves dx, dy pixels and animates step frames on each update, and is
     * dropped once time reaches the current time plus lifeMs.
     */
    public final Cursor spawnEffect(Cursor template, int x, int y, int dx, int dy, int step, int lifeMs) {
        Cursor effect = new Cursor(template);
        effect.placeAt(x, y);
        effects.addElement(effect);
        effectMoves.addElement(new long[] {dx, dy, step, time + lifeMs});
        return effect;
    }

    /**
     * Must run before markReach or markMoveArea, since any positive entry left over would read as
     * in reach.
     */
    final void clearCosts() {
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                roadCosts[x][y] = 0;
            }
        }
    }

    final void pointAt(Unit unit) {
        cursorX = unit.tileX;
        cursorY = unit.tileY;
        follow();
    }

    // the view keeps the cursor on the screen
    final void follow() {
        // Scrolls just far enough to show the whole 40-pixel cursor tile, with the top bar's
        // height left out. With a 320-pixel width and viewX 0, cursorX 8 ends at 360, so viewX
        // becomes 40.
        int height = viewHeight - topBar.frameHeight;
        if (cursorX * 40 < viewX) {
            viewX = cursorX * 40;
        } else if (cursorX * 40 + 40 > viewX + viewWidth) {
            viewX = cursorX * 40 + 40 - viewWidth;
        }
        if (cursorY * 40 < viewY) {
            viewY = cursorY * 40;
        } else if (cursorY * 40 + 40 > viewY + height) {
            viewY = cursorY * 40 + 40 - height;
        }
    }

    public final void update() throws Exception {
        // Nothing runs before the canvas reaches phase 5.
        if (canvas.phase != 5) {
            // the intro runs
            return;
        }
        // The first update in phase 5 builds the main menu.
        if (mainMenu == null) {
            showMainMenu();
            return;
        }
        if (quitting) {
            canvas.stopGame();
            return;
        }
        time = System.currentTimeMillis();
        if (sceneState != mapState || units == null) {
            // the fight runs in paint
            return;
        }
        // The fight's outcome is applied before units update, so dead fighters are gone this
        // frame.
        if (battleEnded) {
            endFight();
        }
        for (int i = 0; i < units.size(); i++) {
            ((Unit) units.elementAt(i)).update();
        }
        // Walks backwards so removing an expired effect does not skip the next one.
        for (int i = effects.size() - 1; i >= 0; i--) {
            Cursor effect = (Cursor) effects.elementAt(i);
            long[] move = (long[]) effectMoves.elementAt(i);
            if (time >= move[3]) {
                effects.removeElementAt(i);
                effectMoves.removeElementAt(i);
            } else {
                effect.placeAt(effect.posX + (int) move[0], effect.posY + (int) move[1]);
                for (int step = 0; step < move[2]; step++) {
                    effect.animate();
                }
            }
        }
        // While the selected unit walks (state 1), the view follows it and neither input nor the
        // computer acts.
        if (selected != null && selected.state == 1) {
            pointAt(selected);
            return;
        }
        if (gameOver) {
            return;
        }
        // When the player's unit has stopped walking, the action menu opens.
        if (currentArmy != 0) {
            computerStep();
        } else if (mode == WALKING) {
            showActions();
        } else {
            handleKeys();
        }
    }

    final void handleKeys() throws Exception {
        // The red move area of a unit that is not the current army's closes on any key.
        if (mode == DANGER) {
            if (canvas.keysPressed != 0) {
                canvas.clearKeys();
                mode = FREE;
            }
            return;
        }
        int dx = 0, dy = 0;
        // At most one vertical and one horizontal step per update. Up and left are negative.
        if (canvas.consumePressed(1)) {
            dy = -1;
        } else if (canvas.consumePressed(2)) {
            dy = 1;
        }
        if (canvas.consumePressed(4)) {
            dx = -1;
        } else if (canvas.consumePressed(8)) {
            dx = 1;
        }
        if (mode == TARGETING) {
            if (dx + dy != 0) {
                // Any direction cycles the targets, wrapping at both ends: with 3 targets at index
                // 0, left gives (0 - 1 + 3) % 3 = 2. Up with right sums to 0 and changes nothing.
                targetIndex = (targetIndex + dx + dy + targets.length) % targets.length;
                pointAt(targets[targetIndex]);
            }
        } else if (dx != 0 || dy != 0) {
            cursorX = Math.max(0, Math.min(mapWidth - 1, cursorX + dx));
            cursorY = Math.max(0, Math.min(mapHeight - 1, cursorY + dy));
            follow();
        }
        Unit unit = unitAt(cursorX, cursorY, (byte) 0);
        if (canvas.consumePressed(16) || canvas.consumePressed(leftSoftKey)) {
            if (mode == TARGETING) {
                fight(selected, targets[targetIndex]);
            } else if (mode == SELECTED) {
                // A unit can only be sent to a tile in reach that is empty or is its own tile, so
                // it may stay where it is.
                if ((unit == null || unit == selected) && roadCosts[cursorX][cursorY] > 0) {
                    startX = selected.tileX;
                    startY = selected.tileY;
                    selected.moveTo(cursorX, cursorY, true);
                    mode = WALKING;
                }
            } else if (unit != null && unit.side == currentArmy) {
                // The current army's units can be chosen only while in state 0.
                if (unit.state == 0) {
                    selected = unit;
                    clearCosts();
                    unit.markReach(roadCosts);
                    mode = SELECTED;
                }
            } else if (unit != null) {
                clearCosts();
                unit.markMoveArea(roadCosts);
                mode = DANGER;
            } else if (ownerOf(cursorX, cursorY) == currentArmy && terrainAt(cursorX, cursorY) == 9) {
                openShop();
            }
        } else if (canvas.consumePressed(32) && unit != null && mode == FREE) {
            Screen info = new Screen((byte) 5, 0);
            info.setListener(this);
            canvas.setScreen(info);
        } else if (canvas.consumePressed(rightSoftKey)) {
            if (mode == TARGETING) {
                showActions();
            } else if (mode == SELECTED) {
                selected = null;
                mode = FREE;
            } else {
                gameMenu = new Screen((byte) 11, 0);
                gameMenu.initPopup(new String[] {getString(5), getString(6), getString(7), getString(8)},
                        viewWidth / 2, viewHeight / 2, 120, viewHeight, Graphics.VCENTER | Graphics.HCENTER, Graphics.LEFT);
                gameMenu.setListener(this);
                canvas.setScreen(gameMenu);
            }
        }
    }

    final Unit[] attackTargets(Unit unit) {
        // A unit with ability bit 512 gets no targets once it has left its starting tile. Other
        // units look from where they stand now.
        if (unit.hasAbility((short) 512) && (unit.tileX != startX || unit.tileY != startY)) {
            return new Unit[0];
        }
        return unit.findTargets(unit.tileX, unit.tileY, (byte) 0);
    }

    final boolean canOccupy(Unit unit) {
        byte terrain = terrainAt(unit.tileX, unit.tileY);
        // A house can be taken by any OCCUPY unit, a castle only by a type 9 unit, and neither if
        // the current army's own team already holds it.
        return unit.hasAbility(OCCUPY) && (terrain == 8 || terrain == 9 && unit.type == 9)
                && !isBlocked(unit.tileX, unit.tileY, armyTeams[unit.side]);
    }

    // the actions that apply where the unit stands
    final void showActions() {
        targets = attackTargets(selected);
        Vector labels = new Vector();
        Vector drawables = new Vector();
        // Action numbers match strings 1 to 4: attack needs targets, occupy needs canOccupy, raise
        // needs RAISE and a grave in reach, and 4 is always offered and only ends the unit's turn.
        for (int action = 1; action <= 4; action++) {
            if (action == 1 && targets.length > 0 || action == 2 && canOccupy(selected) || action == 4
                    || action == 3 && selected.hasAbility(RAISE)
                    && selected.findTargets(selected.tileX, selected.tileY, (byte) 1).length > 0) {
                labels.addElement(getString(action));
                drawables.addElement(icons[action - 1]);
            }
        }
        String[] items = new String[labels.size()];
        labels.copyInto(items);
        Drawable[] pictures = new Drawable[items.length];
        drawables.copyInto(pictures);
        actionMenu = new Screen((byte) 13, 0);
        actionMenu.initMenuItems(items, pictures, viewWidth / 2, viewHeight - GameCanvas.boldLineHeight, Graphics.BOTTOM | Graphics.HCENTER);
        actionMenu.setFlag((byte) 0, true);
        actionMenu.setListener(this);
        // FREE hides the reach frames while the menu shows. act later matches the chosen label by
        // its text.
        mode = FREE;
        canvas.setScreen(actionMenu);
    }

    final void act(String label) {
        canvas.setScreen(this);
        // Attack is offered only when targets is non-empty, so targets[0] exists.
        if (label.equals(getString(1))) {
            mode = TARGETING;
            targetIndex = 0;
            pointAt(targets[0]);
            return;
        }
        if (label.equals(getString(2))) {
            // The building keeps its kind but takes the army's colour: kind 2 on a castle gives 10
            // + 2 + (9 - 8) = 13.
            tileCodes[selected.tileX][selected.tileY] = (byte) (specialTileBase + 2 * (armyKinds[selected.side] - 1)
                    + terrainAt(selected.tileX, selected.tileY) - 8);
        } else if (label.equals(getString(3))) {
            Unit grave = selected.findTargets(selected.tileX, selected.tileY, (byte) 1)[0];
            grave.remove();
            // The raised unit starts in state 2, so it can act only after endTurn resets it.
            Unit.create((byte) 10, selected.side, grave.tileX, grave.tileY).state = 2;
        }
        finish(selected);
    }

    final void finish(Unit unit) {
        // A dead unit is not finished. endFight has already taken it off the map.
        if (unit.hp > 0) {
            unit.finishTurn();
        }
        selected = null;
        mode = FREE;
    }

    final void fight(Unit attacker, Unit defender) {
        this.attacker = attacker;
        this.defender = defender;
        mode = FREE;
        // A defender of type -1 stands for a house. The tile becomes code 1, and endFight then
        // skips the dead-unit handling.
        if (defender.type == -1) {
            // a catapult wrecks the house: plain ground is left
            tileCodes[defender.tileX][defender.tileY] = 1;
            battleEnded = true;
            return;
        }
        battle = new BattleAnimation(this);
        battle.initAttack(this, attacker);
        battle.initDefend(this, defender);
        // Damage is settled before the animation plays. A counter-blow follows only if the
        // defender survives and can reach the attacker's tile.
        battle.attackDamage = attacker.attack(defender);
        if (defender.hp > 0 && attacker.hasAbility(POISON)) {
            defender.addStatus((byte) 1);
        }
        if (defender.hp > 0 && defender.canAttack(attacker, attacker.tileX, attacker.tileY)) {
            battle.defendDamage = defender.attack(attacker);
            battle.attackOver = true;
        }
        // Handing the scene to the fight stops map updates until battleEnded is set.
        sceneState = 1;
        GameCanvas.playMusic(currentArmy == 0 ? 4 : 5, 0);
    }

    final void endFight() {
        battleEnded = false;
        battle = null;
        Unit[] fighters = {attacker, defender};
        // For each fighter: a dead type 9 unit keeps its object with state 3, and any other dead
        // unit leaves a grave of type 11. A survivor may level up, shown by a spark that rises 2
        // pixels per update for 600 ms.
        for (int i = 0; i < 2 && defender.type >= 0; i++) {
            Unit unit = fighters[i];
            if (unit.hp <= 0) {
                unit.remove();
                if (unit.type == 9) {
                    unit.state = 3;
                } else {
                    Unit.create((byte) 11, unit.side, unit.tileX, unit.tileY);
                }
            } else if (unit.levelUp()) {
                spawnEffect(effectSpark, unit.posX + 12, unit.posY, 0, -2, 1, 600);
            }
        }
        if (defender.hp > 0) {
            defender.shake(500);
        }
        // The attacker's turn ends even if it died; finish skips only finishTurn for it.
        finish(attacker);
        checkEnd();
        if (!gameOver) {
            GameCanvas.playMusic(currentArmy == 0 ? 2 : 3, 0);
        }
    }

    // an army with no unit on the map has lost
    final void checkEnd() {
        // The first army with no unit other than graves ends the game. It counts as won when that
        // army is not on army 0's team, so army 0 running out is always a loss. The win text uses
        // army 0's kind, and the loss text uses the beaten army's kind.
        boolean[] alive = new boolean[armyKinds.length];
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.type != 11) {
                alive[unit.side] = true;
            }
        }
        for (int army = 0; army < alive.length; army++) {
            if (!alive[army]) {
                boolean won = armyTeams[army] != armyTeams[0];
                gameOver = true;
                showText(getString(won ? 15 : 16), armyKinds[won ? 0 : army]);
                GameCanvas.playMusic(won ? 6 : 7, 1);
                return;
            }
        }
    }

    final void openShop() {
        // Lists the units Screen offers for sale. The panel shows the one selected and changes as
        // the selection moves.
        shop = new Screen((byte) 3, 0);
        shop.items = new String[shop.sprites.length];
        for (int i = 0; i < shop.items.length; i++) {
            shop.items[i] = shop.sprites[i].label;
        }
        shop.setFlag((byte) 0, true);
        shop.setListener(this);
        shop.setPosition(0, viewHeight, Graphics.BOTTOM);
        panel = new Screen((byte) 2, 0);
        panel.unit = shop.sprites[0];
        // the rows of attack, defence and move come under a band of 40 that its height leaves out
        panel.height += 40;
        panel.setPosition(0, 0, 0);
        shop.popup = panel;
        canvas.setScreen(shop);
    }

    // a waiting king comes back, any other unit is new; it acts from the next turn
    final boolean buy(Unit unit, int x, int y) {
        // Refuses without spending anything when funds are short. Otherwise, with 200 funds and a
        // price of 150, 50 remain and the unit joins at full hp in state 2, waiting for the next
        // turn.
        if (unit.price > funds[currentArmy]) {
            return false;
        }
        funds[currentArmy] -= unit.price;
        unit.hp = 100;
        unit.state = 2;
        unit.setPosition(x, y);
        units.addElement(unit);
        return true;
    }

    final void endTurn() {
        // Wraps to army 0 after the last army. Poison is cleared for units whose owner field is
        // the new army, and that army's units become free to act and lose status bit 2.
        currentArmy = (byte) ((currentArmy + 1) % armyKinds.length);
        selected = null;
        mode = FREE;
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            if ((unit.statusFlags & 1) != 0 && unit.owner == currentArmy) {
                unit.removeStatus((byte) 1);
            }
            if (unit.side == currentArmy) {
                unit.state = 0;
                unit.removeStatus((byte) 2);
            }
        }
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                if (ownerOf(x, y) == currentArmy) {
                    // Income per owned building: a castle and two houses give 50 + 30 + 30 = 110.
                    funds[currentArmy] += terrainAt(x, y) == 9 ? 50 : 30;
                }
            }
        }
        // A slot-0 unit in state 3 is skipped because it is off the map.
        if (unitsByArmy[currentArmy][0] != null && unitsByArmy[currentArmy][0].state != 3) {
            pointAt(unitsByArmy[currentArmy][0]);
        }
        message(formatSingle(14, getString(29 + armyKinds[currentArmy])), this);
        GameCanvas.playMusic(currentArmy == 0 ? 2 : 3, 0);
    }

    // ============================== the computer's army ==============================

    // one unit after the other: it walks, then fights or waits; at the end it buys and ends its turn
    final void computerStep() {
        // The call after the chosen unit stops walking fights the remembered target or just ends
        // the unit's turn.
        if (selected != null) {
            Unit target = aiTarget;
            aiTarget = null;
            if (target != null) {
                fight(selected, target);
            } else {
                finish(selected);
            }
            return;
        }
        Unit unit = null;
        for (int i = 0; i < units.size() && unit == null; i++) {
            Unit next = (Unit) units.elementAt(i);
            // Takes the first unit of this army, in list order, that may still act and is not a
            // grave.
            if (next.side == currentArmy && next.state == 0 && next.type != 11) {
                unit = next;
            }
        }
        if (unit == null) {
            // With no unit left to act, each empty owned castle buys from the army's offer,
            // starting at the last entry. The empty loop stops at the first purchase that
            // succeeds.
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    if (ownerOf(x, y) == currentArmy && terrainAt(x, y) == 9 && unitAt(x, y, (byte) 0) == null) {
                        Unit[] offer = Unit.getArmy(currentArmy);
                        for (int i = offer.length - 1; i >= 0 && !buy(offer[i], x, y); i--) {
                        }
                    }
                }
            }
            endTurn();
            return;
        }
        clearCosts();
        // Scores every tile in reach. An attack from a tile scores its own strength there minus
        // the target's strength back, so 60 against 40 gives 20, and the highest score wins. While
        // no target has been found yet, the tile nearest any enemy by row plus column distance is
        // chosen instead.
        unit.markReach(roadCosts);
        int bestX = unit.tileX, bestY = unit.tileY, best = Integer.MIN_VALUE, nearest = Integer.MAX_VALUE;
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                boolean here = x == unit.tileX && y == unit.tileY;
                // Skips tiles out of reach and tiles taken by another living unit.
                if (roadCosts[x][y] <= 0 || !here && unitAt(x, y, (byte) 0) != null) {
                    continue;
                }
                // A unit with ability bit 512 only looks for targets from its own tile, in line
                // with attackTargets.
                Unit[] found = here || !unit.hasAbility((short) 512) ? unit.findTargets(x, y, (byte) 0) : new Unit[0];
                for (int i = 0; i < found.length; i++) {
                    if (found[i].type < 0) {
                        // a house in a catapult's range: the computer leaves it
                        continue;
                    }
                    int score = unit.getStrength(x, y, found[i]) - found[i].getStrength(found[i].tileX, found[i].tileY, unit);
                    if (score > best) {
                        best = score;
                        aiTarget = found[i];
                        bestX = x;
                        bestY = y;
                    }
                }
                for (int i = 0; i < units.size() && aiTarget == null; i++) {
                    Unit enemy = (Unit) units.elementAt(i);
                    int distance = Math.abs(enemy.tileX - x) + Math.abs(enemy.tileY - y);
                    if (enemy.type != 11 && armyTeams[enemy.side] != armyTeams[unit.side] && distance < nearest) {
                        nearest = distance;
                        bestX = x;
                        bestY = y;
                    }
                }
            }
        }
        // startX and startY are set as for the player, so the 512 check in attackTargets also
        // holds here.
        selected = unit;
        startX = unit.tileX;
        startY = unit.tileY;
        unit.moveTo(bestX, bestY, true);
    }

    // ============================== drawing ==============================

    public final void refresh() {
        canvas.repaint();
    }

    /**
     * Draws black when no game is running. Otherwise tiles are drawn shifted down by the top bar,
     * then units with their hp, then effects, then the bar with the army's name and funds.
     */
    public final void paintBackground(Graphics g) {
        g.setClip(0, 0, viewWidth, viewHeight);
        if (units == null) {
            g.setColor(0);
            g.fillRect(0, 0, viewWidth, viewHeight);
            return;
        }
        int top = topBar.frameHeight;
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                mapTiles.drawFrame(g, tileFrame(x, y), x * 40 - viewX, top + y * 40 - viewY, Graphics.TOP | Graphics.LEFT);
                // Reach frames are blue while a unit is selected or walking, and red for the move
                // area of a unit that is not the current army's.
                if (mode != FREE && mode != TARGETING && roadCosts[x][y] > 0) {
                    g.setColor(mode == DANGER ? 0xff0000 : 0x0000ff);
                    g.drawRect(x * 40 - viewX + 2, top + y * 40 - viewY + 2, 35, 35);
                }
            }
        }
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            unit.draw(g, -viewX, top - viewY);
            unit.drawHp(g, -viewX, top - viewY);
        }
        for (int i = 0; i < effects.size(); i++) {
            ((Cursor) effects.elementAt(i)).draw(g, -viewX, top - viewY);
        }
        topBar.paint(g, 0, 0);
        g.setFont(GameCanvas.boldFont);
        g.setColor(0xffffff);
        g.drawString(formatSingle(14, getString(29 + armyKinds[currentArmy])), 4, top - 2,
                Graphics.LEFT | Graphics.BOTTOM);
        miscIcons.drawFrame(g, 1, viewWidth - 64, top / 2, Graphics.LEFT | Graphics.VCENTER);
        GameCanvas.drawAligned(g, "" + funds[currentArmy], viewWidth - 4, top / 2, 1, Graphics.VCENTER | Graphics.RIGHT);
    }

    /**
     * During a fight, drawing goes to the battle, and its exceptions are printed so the frame is
     * still drawn. The cursor turns red while targeting, and soft-key labels show only on army 0's
     * turn.
     */
    public final void paint(Graphics g) {
        if (units == null) {
            return;
        }
        if (sceneState != mapState) {
            try {
                battle.paint(g);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        paintBackground(g);
        g.setColor(mode == TARGETING ? 0xff0000 : 0xffffff);
        g.drawRect(cursorX * 40 - viewX, topBar.frameHeight + cursorY * 40 - viewY, 39, 39);
        g.drawRect(cursorX * 40 - viewX + 1, topBar.frameHeight + cursorY * 40 - viewY + 1, 37, 37);
        if (currentArmy == 0) {
            drawSoftKey(g, leftSoftKey, 0, viewHeight);
            drawSoftKey(g, rightSoftKey, mode == FREE ? 2 : 1, viewHeight);
        }
    }

    // label 0: OK, 1: back, 2: menu
    public final void drawSoftKey(Graphics g, int key, int label, int y) {
        // Labels are strings 190 to 192, on a dark box sized to the text plus 6 pixels, at the
        // left or right edge.
        String text = getString(190 + label);
        g.setFont(GameCanvas.boldFont);
        int width = GameCanvas.boldFont.stringWidth(text) + 6;
        int x = key == leftSoftKey ? 0 : viewWidth - width;
        g.setColor(0x242a45);
        g.fillRect(x, y - GameCanvas.boldLineHeight, width, GameCanvas.boldLineHeight);
        g.setColor(0xffffff);
        g.drawString(text, x + 3, y - 2, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Filled dark box with a light border set 1 pixel inside.
     */
    public final void drawMapFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(0x242a45);
        g.fillRect(x, y, width, height);
        g.setColor(0xcecece);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    // names and hp of both fighters, above the fight
    public final void drawUnitInfo(Graphics g, Unit a, Unit b, int y) {
        // The first unit is on the left with its hp after the name, and the second is on the right
        // with its hp before the name.
        g.setColor(0);
        g.fillRect(0, y, viewWidth, 18);
        g.setColor(0xffffff);
        g.setFont(GameCanvas.boldFont);
        g.drawString(a.label + " " + a.hp, 2, y + 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(b.hp + " " + b.label, viewWidth - 2, y + 1, Graphics.RIGHT | Graphics.TOP);
    }
}
