/*
 * Models one battle piece on a grid of 40-pixel tiles, including its stats, combat, movement,
 * range marking and drawing. loadData must run first: it sets the shared static scene and fills
 * the per-type tables from /pic/units.bin, and the constructor already calls scene.createDrawable.
 * Instance stats come from those tables through setLevel and from status bits through
 * refreshStatus. Movement works in two steps: moveTo builds a Vector of tile points, then update
 * advances the pixel position along it one WALK_STEP per call. markReach, spreadReach and
 * markRange write move points and attack marks into caller-supplied byte grids indexed
 * [column][row].
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Inherits pixel position (posX, posY), frame size, placeAt and the plain image draw from Cursor;
 * most logic here reads and writes the shared BattleScene.
 */
public final class Unit extends Cursor {
    /**
     * Army kind from scene.armyKinds for the unit's side; kind - 1 picks the icon image and, for
     * type 9, the sprite files.
     */
    byte kind;
    Image icon;

    public String label;
    public short level;
    public int experience;
    /**
     * Rows of two bytes read from units.bin; create assigns the per-type array from baseShapes by
     * reference.
     */
    public byte[][] shapes;
    /**
     * Tile points as short[2] {x, y}; element 0 is the starting tile, so walking begins at
     * pathIndex 1.
     */
    public Vector path;
    public short pathIndex;
    /**
     * scene.time of the last idle animate call, which update uses to pace idle animation to one
     * call per 200 time units.
     */
    public long lastTick;
    public byte type;
    public byte side;
    public short tileX;
    public short tileY;
    public int targetX;
    public int targetY;
    public int attackMin;
    public int attackMax;
    public int defense;
    public int hp;
    /**
     * Values used here: 0 idle, 1 walking a path, 2 turn finished, 3 is selected by getArmy and
     * hides the hp text, 4 is never drawn and cannot attack.
     */
    public byte state;
    /**
     * Bit 1 lowers attack and defense bonuses by 10; bit 2 raises the attack bonus by 10;
     * refreshStatus turns these bits into the bonus fields.
     */
    public byte statusFlags;
    public short moveBonus;
    public short attackBonus;
    public short defenseBonus;
    public boolean shaking;
    public boolean flip;
    public int shakeDuration;
    public long shakeStart;
    public byte extra;
    /**
     * Set to scene.currentArmy when status bit 1 is added.
     */
    public byte owner;
    public int stepCounter;
    /**
     * A unit that trails this one: at each tile boundary it is sent to this unit's current tile.
     */
    public Unit target;
    public byte frame;
    /**
     * Slot of this type-9 unit in scene.unitsByArmy[side].
     */
    public int listIndex;
    public int price;
    public int spare;
    public static byte MAX_LEVEL;
    public static byte BASE_WALK_STEP;
    /**
     * Pixels moved per update; with 10, a 40-pixel tile takes 4 updates, and posX reaches the
     * destination exactly because 40 divides evenly.
     */
    public static byte WALK_STEP;
    public static byte[] baseMoves;
    public static byte[][] baseAttack;
    public static byte[] baseDefense;
    public static byte[] maxRange;
    public static byte[] minRange;
    public static byte[][][] baseShapes;
    public static short[] basePrice;
    /**
     * Per-type bitmask; units.bin gives bit indices, so index 6 sets the bit tested as 64.
     */
    public static final short[] abilityFlags;
    public static BattleScene scene;
    ResourceManager sprite;

    private Unit(byte unitType, byte armyKind, int x, int y, boolean register) {
        // scene must already be set, because the drawable is created before any field here is
        // assigned.
        super(scene.createDrawable(armyKind, unitType));
        new Loader();
        this.flip = true;
        this.frame = 0;
        this.kind = armyKind;
        // Only types below 12 get an animated sprite and icon. Type 3 loads /action/r3.sprite;
        // type 9 with armyKind 2 appends kind - 1 and loads /action/r91.sprite.
        if(unitType < 12) {
            if(unitType != 9) {
                this.sprite = new ResourceManager("/action/r" + unitType + ".sprite", "/action/r" + unitType + ".png");
                this.sprite.setLooping(true);
            } else {
                this.sprite = new ResourceManager("/action/r" + unitType + "" + (armyKind - 1) + ".sprite", "/action/r" + unitType + "" + (armyKind - 1) + ".png");
                this.sprite.setLooping(true);
            }

            // If loading fails, the stack trace is printed and construction continues with icon
            // left unassigned.
            try {
                this.icon = Image.createImage("/pic/icon" + (armyKind - 1) + ".png");
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }

        // type must be set before setLevel, which indexes the base tables by it.
        this.type = unitType;
        this.state = 0;
        this.tileX = (short)x;
        this.tileY = (short)y;
        // Tile (3, 2) is placed at pixel (120, 80).
        this.placeAt(x * 40, y * 40);
        this.setLevel((byte)0);
        if(register) {
            scene.units.addElement(this);
        }

    }

    /**
     * Each level adds 2 to attackMin, attackMax and defense. For example, base attack {5, 8} and
     * defense 4 at level 3 give 11, 14 and 10.
     */
    public final void setLevel(byte newLevel) {
        this.level = newLevel;
        int bonus = newLevel * 2;
        this.attackMin = baseAttack[this.type][0] + bonus;
        this.attackMax = baseAttack[this.type][1] + bonus;
        this.defense = baseDefense[this.type] + bonus;
        if(this.type != 9) {
            int rank;
            // Rank is level / 2, capped at 3, and picks one of four labels per type: type 2 at
            // level 5 gives rank 2 and string 139 + 8 + 2 = 149. Type 9 keeps the label chosen by
            // setFrame.
            if((rank = this.level / 2) > 3) {
                rank = 3;
            }

            this.label = Launcher.getString(139 + this.type * 4 + rank);
        }
    }

    /**
     * update toggles flip on each call until scene.time passes shakeStart + duration; while
     * shaking, draw offsets the image by ±2 pixels.
     */
    public final void shake(int duration) {
        this.shaking = true;
        this.shakeStart = scene.time;
        this.shakeDuration = duration;
    }

    public static final Unit create(byte unitType, byte side, int x, int y) {
        return create(unitType, side, x, y, true);
    }

    /**
     * New units start at full hp 100. A type-9 unit is also appended to scene.unitsByArmy[side] at
     * the current armyCounts index, and the count is then advanced.
     */
    public static final Unit create(byte unitType, byte side, int x, int y, boolean register) {
        Unit unit = new Unit(unitType, scene.armyKinds[side], x, y, register);
        unit.type = unitType;
        unit.side = side;
        unit.hp = 100;
        unit.shapes = baseShapes[unitType];
        unit.price = basePrice[unitType];
        if(unitType == 9) {
            unit.setFrame(scene.armyKinds[side] - 1);
            unit.listIndex = scene.armyCounts[side];
            scene.unitsByArmy[side][unit.listIndex] = unit;
            ++scene.armyCounts[side];
        }

        return unit;
    }

    public final void remove() {
        scene.units.removeElement(this);
    }

    /**
     * The label comes from string 93 + frameIndex, so a frame of 1 reads string 94.
     */
    public final void setFrame(int frameIndex) {
        this.frame = (byte)frameIndex;
        this.label = Launcher.getString(frameIndex + 93);
    }

    public final int getAttackScore(Unit opponent) {
        return this.calcAttackScore(opponent, this.tileX, this.tileY);
    }

    /**
     * Scores a hypothetical tile (x, y) as well as the current one. A null opponent skips the
     * matchup bonuses. Example: attackBonus 10, ability bit 2 on terrain 5 (+10) and tile code 34
     * (+25) give 45.
     */
    public final int calcAttackScore(Unit opponent, int x, int y) {
        int score = this.attackBonus;
        if(opponent != null) {
            if(this.hasAbility((short)64) && opponent.hasAbility((short)1)) {
                score += 15;
            }

            if(this.type == 4 && opponent.type == 10) {
                score += 15;
            }
        }

        if(this.hasAbility((short)2) && scene.terrainAt(x, y) == 5) {
            score += 10;
        }

        if(scene.tileCodes[x][y] == 34) {
            score += 25;
        }

        return score;
    }

    public final int getDefenseScore(Unit opponent) {
        return this.calcDefenseScore(opponent, this.tileX, this.tileY);
    }

    /**
     * The base is defenseBonus plus the terrain's entry in BattleScene.terrainDefense; opponent
     * does not change the result.
     */
    public final int calcDefenseScore(Unit opponent, int x, int y) {
        byte terrain = scene.terrainAt(x, y);
        int score = this.defenseBonus + BattleScene.terrainDefense[terrain];
        if(this.hasAbility((short)2) && terrain == 5) {
            score += 15;
        }

        if(scene.tileCodes[x][y] == 34) {
            score += 15;
        }

        return score;
    }

    public final int attack(Unit defender) {
        // damage is scaled by the attacker's remaining hp and capped by the defender's hp
        int damage;
        // Example: a roll of 12 plus attack score 10, minus defense 8 plus defense score 4, gives
        // 10; at 50 hp this becomes 10 * 50 / 100 = 5. A negative result becomes 0.
        if((damage = (GameCanvas.randomRange(this.attackMin, this.attackMax) + this.getAttackScore(defender) - (defender.defense + defender.getDefenseScore(this))) * this.hp / 100) < 0) {
            damage = 0;
        } else if(damage > defender.hp) {
            damage = defender.hp;
        }

        defender.hp -= damage;
        // Experience grows by the defender's power times the damage dealt, e.g. power 20 and
        // damage 5 add 100.
        this.experience += defender.getPower() * damage;
        return damage;
    }

    public final int getPower() {
        return this.attackMin + this.attackMax + this.defense;
    }

    public final int getUpgradeCost() {
        // Integer math truncates: power 30 costs 2000, and power 31 costs 6200 / 3 = 2066.
        return this.getPower() * 100 * 2 / 3;
    }

    /**
     * Raises at most one level per call, only below level 9. The cost is computed at the current
     * level and subtracted, and any excess experience is kept.
     */
    public final boolean levelUp() {
        if(this.level < 9) {
            int cost = this.getUpgradeCost();
            if(this.experience >= cost) {
                this.experience -= cost;
                this.setLevel((byte)(this.level + 1));
                return true;
            }
        }

        return false;
    }

    public final boolean canAttack(Unit opponent, int x, int y) {
        // Counts only orthogonally adjacent tiles (Manhattan distance 1), and only for types whose
        // minRange is 1.
        if(this.state != 4 && this.hp > 0 && Math.abs(this.tileX - x) + Math.abs(this.tileY - y) == 1 && minRange[this.type] == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Bits are ORed in, so adding a flag that is already set only recomputes the bonuses.
     */
    public final void addStatus(byte flag) {
        this.statusFlags |= flag;
        this.refreshStatus();
        if(flag == 1) {
            this.owner = scene.currentArmy;
        }

    }

    public final void removeStatus(byte flag) {
        this.statusFlags &= ~flag;
        this.refreshStatus();
    }

    /**
     * Bonuses are rebuilt from zero on each call, so they never accumulate. With both bits set,
     * attack is -10 + 10 = 0 and defense is -10.
     */
    public final void refreshStatus() {
        this.moveBonus = this.attackBonus = this.defenseBonus = 0;
        if((this.statusFlags & 1) != 0) {
            this.attackBonus = (short)(this.attackBonus - 10);
            this.defenseBonus = (short)(this.defenseBonus - 10);
        }

        if((this.statusFlags & 2) != 0) {
            this.attackBonus = (short)(this.attackBonus + 10);
        }

    }

    /**
     * Jumps straight to the tile with no path or animation, keeping tile and pixel coordinates in
     * step.
     */
    public final void setPosition(int x, int y) {
        this.tileX = (short)x;
        this.tileY = (short)y;
        this.posX = (short)(x * 40);
        this.posY = (short)(y * 40);
    }

    /**
     * Sum of stats and scores at (x, y), scaled by hp: a total of 60 at 50 hp gives 30.
     */
    public final int getStrength(int x, int y, Unit opponent) {
        return (this.attackMin + this.attackMax + this.defense + this.calcAttackScore(opponent, x, y) + this.calcDefenseScore(opponent, x, y)) * this.hp / 100;
    }

    // marks every free tile within attack range of (x, y) with 127
    public final void markRange(byte[][] grid, int x, int y) {
        // The scan window is clipped to the map, and only tiles at Manhattan distance between
        // minRange and maxRange qualify. With min 2 and max 3 at (5, 5), (5, 7) is marked but (5,
        // 6) is not. Tiles holding positive move values are left as they are.
        byte nearest = minRange[this.type];
        byte farthest = maxRange[this.type];
        int left;
        if((left = x - farthest) < 0) {
            left = 0;
        }

        int top;
        if((top = y - farthest) < 0) {
            top = 0;
        }

        int right;
        if((right = x + farthest) >= scene.mapWidth) {
            right = scene.mapWidth - 1;
        }

        int bottom;
        if((bottom = y + farthest) >= scene.mapHeight) {
            bottom = scene.mapHeight - 1;
        }

        for(int column = left; column <= right; ++column) {
            for(int row = top; row <= bottom; ++row) {
                int distance;
                if((distance = Math.abs(column - x) + Math.abs(row - y)) >= nearest && distance <= farthest && grid[column][row] <= 0) {
                    grid[column][row] = 127;
                }
            }
        }

    }

    /**
     * Units with ability bit 512 can only target from their own tile. All others first flood the
     * reach grid, then mark attack range from every reachable tile.
     */
    public final void markMoveArea(byte[][] grid) {
        if(this.hasAbility((short)512)) {
            this.markRange(grid, this.tileX, this.tileY);
        } else {
            this.markReach(grid);

            for(int column = 0; column < scene.mapWidth; ++column) {
                for(int row = 0; row < scene.mapHeight; ++row) {
                    // Tiles already set to 127 are range marks, not reach values, so they are not
                    // expanded again.
                    if(grid[column][row] > 0 && grid[column][row] != 127) {
                        this.markRange(grid, column, row);
                    }
                }
            }
        }

    }

    /**
     * Uses the type's own minRange and maxRange.
     */
    public final Unit[] findTargets(int x, int y, byte mode) {
        return this.findTargets(x, y, minRange[this.type], maxRange[this.type], mode);
    }

    // mode 0: enemies (and capturable tiles), mode 1: units on the second layer, mode 2: allies
    public final Unit[] findTargets(int x, int y, int minDistance, int maxDistance, byte mode) {
        Vector found = new Vector();
        int left;
        if((left = x - maxDistance) < 0) {
            left = 0;
        }

        int top;
        if((top = y - maxDistance) < 0) {
            top = 0;
        }

        int right;
        if((right = x + maxDistance) >= scene.mapWidth) {
            right = scene.mapWidth - 1;
        }

        int bottom;
        if((bottom = y + maxDistance) >= scene.mapHeight) {
            bottom = scene.mapHeight - 1;
        }

        for(int column = left; column <= right; ++column) {
            for(int row = top; row <= bottom; ++row) {
                int distance;
                // Tiles are visited column by column within the clipped window, so results come
                // out in that order.
                if((distance = Math.abs(column - x) + Math.abs(row - y)) >= minDistance && distance <= maxDistance) {
                    Unit other;
                    if(mode == 0) {
                        if((other = scene.unitAt(column, row, (byte)0)) != null) {
                            if(scene.armyTeams[other.side] != scene.armyTeams[this.side]) {
                                found.addElement(other);
                            }
                        } else if(this.type == 7 && scene.terrainAt(column, row) == 8 && scene.tileCodes[column][row] >= scene.minTileCode && !scene.isBlocked(column, row, scene.armyTeams[this.side])) {
                            // The placeholder is not added to scene.units. type -1 keeps it apart
                            // from real units, and state 4 keeps draw and canAttack from treating
                            // it as active.
                            Unit placeholder = create((byte)0, (byte)0, column, row, false);
                            placeholder.type = -1;
                            placeholder.state = 4;
                            found.addElement(placeholder);
                        }
                    } else if(mode == 1) {
                        if((other = scene.unitAt(column, row, (byte)1)) != null) {
                            found.addElement(other);
                        }
                    } else if(mode == 2 && (other = scene.unitAt(column, row, (byte)0)) != null && scene.armyTeams[other.side] == scene.armyTeams[this.side]) {
                        found.addElement(other);
                    }
                }
            }
        }

        Unit[] result = new Unit[found.size()];
        found.copyInto(result);
        return result;
    }

    public final void moveTo(int destX, int destY, boolean usePath) {
        this.moveTo(destX, destY, usePath, false);
    }

    public final void moveTo(int destX, int destY, boolean usePath, boolean avoidOccupied) {
        // With usePath, the route follows scene.roadCosts through findPath. Otherwise it is an
        // L-shape, horizontal first then vertical: (2, 3) to (4, 1) gives (2,3), (3,3), (4,3),
        // (4,2), (4,1).
        if(usePath) {
            this.path = this.findPath(this.tileX, this.tileY, destX, destY);
        } else {
            if(avoidOccupied && scene.unitAt(destX, destY, (byte)0) != null) {
                // pick a free orthogonal neighbour of the occupied destination
                boolean found = false;
                for(int column = destX - 1; column <= destX + 1; ++column) {
                    for(int row = destY - 1; row <= destY + 1; ++row) {
                        if(((column != destX || row != destY) && column == destX || row == destY) && scene.unitAt(column, row, (byte)0) == null) {
                            destX = column;
                            destY = row;
                            found = true;
                            break;
                        }
                    }

                    // Leaves the outer loop too once a tile has been chosen.
                    if(found) {
                        break;
                    }
                }
            }

            this.path = new Vector();
            short[] start = {this.tileX, this.tileY};
            this.path.addElement(start);
            short stepX = this.tileX;
            int distanceX;
            if((distanceX = Math.abs(destX - this.tileX)) > 0) {
                // The direction is either -1 or +1, because the difference is divided by its own
                // absolute value.
                int directionX = (destX - this.tileX) / distanceX;

                for(int i = 0; i < distanceX; ++i) {
                    stepX += directionX;
                    short[] point = {stepX, this.tileY};
                    this.path.addElement(point);
                }
            }

            short stepY = this.tileY;
            int distanceY;
            if((distanceY = Math.abs(destY - this.tileY)) > 0) {
                int directionY = (destY - this.tileY) / distanceY;

                for(int i = 0; i < distanceY; ++i) {
                    stepY += directionY;
                    short[] point = {stepX, stepY};
                    this.path.addElement(point);
                }
            }
        }

        // Walking starts at index 1, since index 0 is the tile the unit is already on; sprite
        // action 1 is the walking animation.
        this.targetX = destX;
        this.targetY = destY;
        this.pathIndex = 1;
        this.state = 1;
        this.sprite.setAction(1);
    }

    // walks back from the target along the highest road cost neighbour
    public final Vector findPath(int fromX, int fromY, int toX, int toY) {
        Vector result = null;
        short[] point = new short[]{(short)toX, (short)toY};
        if(fromX == toX && fromY == toY) {
            result = new Vector();
            result.addElement(point);
            return result;
        } else {
            byte up = 0;
            byte down = 0;
            byte left = 0;
            byte right = 0;
            // Neighbours off the map keep 0 and so lose to any positive cost.
            if(toY > 0) {
                up = scene.roadCosts[toX][toY - 1];
            }

            if(toY < scene.mapHeight - 1) {
                down = scene.roadCosts[toX][toY + 1];
            }

            if(toX > 0) {
                left = scene.roadCosts[toX - 1][toY];
            }

            if(toX < scene.mapWidth - 1) {
                right = scene.roadCosts[toX + 1][toY];
            }

            int best;
            if((best = Math.max(Math.max(up, down), Math.max(left, right))) == up) {
                result = this.findPath(fromX, fromY, toX, toY - 1);
            } else if(best == down) {
                result = this.findPath(fromX, fromY, toX, toY + 1);
            } else if(best == left) {
                result = this.findPath(fromX, fromY, toX - 1, toY);
            } else if(best == right) {
                result = this.findPath(fromX, fromY, toX + 1, toY);
            }

            result.addElement(point);
            return result;
        }
    }

    public final void markReach(byte[][] grid) {
        // Direction -1 matches none of the direction codes, so all four neighbours of the start
        // are tried.
        spreadReach(grid, this.tileX, this.tileY, baseMoves[this.type] + this.moveBonus, -1, this.type, this.side, false);
    }

    // flood fills remaining move points; fromDirection skips the tile just left
    public static final boolean spreadReach(byte[][] grid, int x, int y, int points, int fromDirection, byte unitType, byte side, boolean stopAtFree) {
        // A tile is taken only if this visit brings more points than already stored, which ends
        // revisits that arrive with fewer points. For example, 4 points with a neighbour costing 1
        // recurse with 3. The grid must start below any count that should be recorded.
        if(points > grid[x][y]) {
            grid[x][y] = (byte)points;
            // In stopAtFree mode, the first unoccupied tile reached returns true, and each
            // caller's trailing && stopAtFree passes that straight up.
            if(stopAtFree && scene.unitAt(x, y, (byte)0) == null) {
                return true;
            } else {
                int remaining;
                // Direction codes are 1 up, 2 down, 4 left and 8 right. Each child receives the
                // code of the way back, so it skips the tile it came from. Off-map costs of 10000
                // make the remainder negative, so no grid index leaves the map.
                if(fromDirection != 1 && (remaining = points - getMoveCost(x, y - 1, unitType, side)) >= 0 && spreadReach(grid, x, y - 1, remaining, 2, unitType, side, stopAtFree) && stopAtFree) {
                    return true;
                }

                if(fromDirection != 2 && (remaining = points - getMoveCost(x, y + 1, unitType, side)) >= 0 && spreadReach(grid, x, y + 1, remaining, 1, unitType, side, stopAtFree) && stopAtFree) {
                    return true;
                }

                if(fromDirection != 4 && (remaining = points - getMoveCost(x - 1, y, unitType, side)) >= 0 && spreadReach(grid, x - 1, y, remaining, 8, unitType, side, stopAtFree) && stopAtFree) {
                    return true;
                }

                if(fromDirection != 8 && (remaining = points - getMoveCost(x + 1, y, unitType, side)) >= 0 && spreadReach(grid, x + 1, y, remaining, 4, unitType, side, stopAtFree) && stopAtFree) {
                    return true;
                }

                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Off-map costs 10000, and a tile with a unit of another team costs 1000; both exceed any move
     * budget stored in a byte grid.
     */
    public static final int getMoveCost(int x, int y, byte unitType, byte side) {
        if(x >= 0 && y >= 0 && x < scene.mapWidth && y < scene.mapHeight) {
            Unit other;
            if((other = scene.unitAt(x, y, (byte)0)) != null && scene.armyTeams[other.side] != scene.armyTeams[side]) {
                return 1000;
            } else {
                byte terrain = scene.terrainAt(x, y);
                // Type 11 cannot enter terrain 4 and skips the ability shortcuts. Otherwise
                // ability bit 1 makes every tile cost 1, and ability bit 2 makes terrain 5 cost 1.
                if(unitType == 11) {
                    if(terrain == 4) {
                        return 1000;
                    }
                } else {
                    if(hasAbility(unitType, (short)1)) {
                        return 1;
                    }

                    if(hasAbility(unitType, (short)2) && terrain == 5) {
                        return 1;
                    }
                }

                return BattleScene.terrainMove[terrain];
            }
        } else {
            return 10000;
        }
    }

    public final void update() {
        if(this.shaking) {
            if(scene.time - this.shakeStart >= this.shakeDuration) {
                this.shaking = false;
            } else {
                this.flip = !this.flip;
            }
        }

        // While walking, each call moves along one axis only, x before y, and draws and animates
        // every frame.
        if(this.state == 1) {
            // When the path is used up, the tile is recomputed from the pixel position, which is
            // an exact multiple of 40 here.
            if(this.pathIndex >= this.path.size()) {
                this.state = 0;
                this.tileX = (short)(this.posX / 40);
                this.tileY = (short)(this.posY / 40);
                this.path = null;
                this.pathIndex = 0;
            } else {
                // Sends the follower only when this unit sits exactly on a tile, so the follower
                // trails one tile behind.
                if(this.target != null && this.posX % 40 == 0 && this.posY % 40 == 0) {
                    this.target.moveTo(this.tileX, this.tileY, false);
                }

                short[] step = (short[])this.path.elementAt(this.pathIndex);
                int destX = step[0] * 40;
                int destY = step[1] * 40;
                Cursor dust = null;
                // A dust effect appears every 40 / WALK_STEP / 2 steps, which is every 2 steps at
                // a step of 10. It is placed behind the unit relative to its direction of travel.
                // Units leading a follower spawn none.
                if(this.target == null && ++this.stepCounter >= 40 / WALK_STEP / 2) {
                    dust = scene.spawnEffect(scene.effectDamage, this.posX, this.posY, 0, 0, 1, GameCanvas.randomRange(1, 4) * 50);
                    this.stepCounter = 0;
                }

                if(destX < this.posX) {
                    this.posX -= WALK_STEP;
                    if(dust != null) {
                        dust.placeAt(this.posX + this.frameWidth, this.posY + this.frameHeight - dust.frameHeight);
                    }
                } else if(destX > this.posX) {
                    this.posX += WALK_STEP;
                    if(dust != null) {
                        dust.placeAt(this.posX - dust.frameWidth, this.posY + this.frameHeight - dust.frameHeight);
                    }
                } else if(destY < this.posY) {
                    this.posY -= WALK_STEP;
                    if(dust != null) {
                        dust.placeAt(this.posX + (this.frameWidth - dust.frameWidth) / 2, this.posY + this.frameHeight);
                    }
                } else if(destY > this.posY) {
                    this.posY += WALK_STEP;
                    if(dust != null) {
                        dust.placeAt(this.posX + (this.frameWidth - dust.frameWidth) / 2, this.posY - dust.frameHeight);
                    }
                }

                // The logical tile changes only once the pixel position lands exactly on the step.
                if(this.posX == destX && this.posY == destY) {
                    this.tileX = step[0];
                    this.tileY = step[1];
                    ++this.pathIndex;
                }
            }

            super.placeAt(this.posX, this.posY);
            this.sprite.nextFrame();
            this.animate();
            return;
        }

        // Idle units animate at most once per 200 time units.
        if(this.state == 0 && scene.time - this.lastTick >= 200L) {
            this.animate();
            this.lastTick = scene.time;
        }

    }

    public static final boolean hasAbility(byte unitType, short flag) {
        if((abilityFlags[unitType] & flag) != 0) {
            return true;
        }
        return false;
    }

    public final boolean hasAbility(short flag) {
        return hasAbility(this.type, flag);
    }

    /**
     * Removes any unit on layer 1 at this tile. With ability bit 256, gives status bit 2 (+10
     * attack) and a spark effect to every allied unit 1 to 2 tiles away.
     */
    public final void finishTurn() {
        this.state = 2;
        Unit occupant;
        if((occupant = scene.unitAt(this.tileX, this.tileY, (byte)1)) != null) {
            occupant.remove();
        }

        if(this.hasAbility((short)256)) {
            Unit[] allies = this.findTargets(this.tileX, this.tileY, 1, 2, (byte)2);

            for(int i = 0; i < allies.length; ++i) {
                allies[i].addStatus((byte)2);
                scene.spawnEffect(scene.effectSpark, allies[i].posX, allies[i].posY, 0, 0, 1, 50);
            }
        }

        scene.lastMoved = this;
    }

    /**
     * Puts this side's state-3 units first, then fills scene.extraSlots + 1 more entries with
     * fresh unregistered units of types 0, 1, 2 and so on at tile (0, 0). For example, 2 waiting
     * units and extraSlots 3 give 6 entries: the two units, then types 0 to 3.
     */
    public static final Unit[] getArmy(byte side) {
        Unit[] waiting = new Unit[scene.armyCounts[side]];
        int count = 0;

        for(int i = 0; i < waiting.length; ++i) {
            if(scene.unitsByArmy[side][i] != null && scene.unitsByArmy[side][i].state == 3) {
                waiting[count++] = scene.unitsByArmy[side][i];
            }
        }

        Unit[] result = new Unit[scene.extraSlots + 1 + count];

        for(byte i = 0; i < result.length; ++i) {
            if(i < count) {
                result[i] = waiting[i];
            } else {
                result[i] = create((byte)(i - count), side, 0, 0, false);
            }
        }

        return result;
    }

    public final void draw(Graphics graphics, int offsetX, int offsetY) {
        this.draw(graphics, offsetX, offsetY, false);
    }

    /**
     * Draws nothing in state 4. The sprite is anchored 20 pixels right and 26 down from the tile's
     * top-left; types 12 and up use Cursor's plain draw. With still set, or in state 2, the sprite
     * shows action 0 without advancing frames.
     */
    public final void draw(Graphics graphics, int offsetX, int offsetY, boolean still) {
        if(this.state != 4) {
            if(this.shaking) {
                int shift = this.flip?-2:2;
                super.draw(graphics, offsetX + shift, offsetY + GameCanvas.nextRandom() % 1);
            } else if(still || this.state == 2) {
                this.sprite.setAction(0);
                this.sprite.draw(graphics, this.posX + offsetX + 20, this.posY + offsetY + 26);
            } else if(this.type < 12) {
                this.sprite.nextFrame();
                this.sprite.draw(graphics, this.posX + offsetX + 20, this.posY + offsetY + 26);
            } else {
                try {
                    super.draw(graphics, offsetX, offsetY);
                } catch (Exception exception) {
                    System.out.println("这里出问题了 GameUnit 996");
                }
            }

            int screenX = this.posX + offsetX;
            int screenY = this.posY + offsetY;
            // The army icon sits in the bottom-right corner of the 40-pixel tile.
            graphics.drawImage(this.icon, screenX + 40 - this.icon.getWidth(), screenY + 40 - this.icon.getHeight(), 0);
        }

    }

    public final void drawHp(Graphics graphics, int offsetX, int offsetY) {
        int screenX = this.posX + offsetX;
        int screenY = this.posY + offsetY;
        // Hp text appears only after damage and not in state 3, just above the bottom of the
        // frame.
        if(this.state != 3 && this.hp < 100) {
            GameCanvas.drawGlyphs(graphics, "" + this.hp, screenX, screenY + this.frameHeight - 7, 0);
        }

    }

    /**
     * Reads 12 records in order: moves, attack min, attack max, defense, max range, min range,
     * price as a short, a shape count followed by byte pairs, and an ability count followed by bit
     * indices.
     */
    public static final void loadData(BattleScene battleScene) throws Exception {
        scene = battleScene;
        DataInputStream stream = new DataInputStream(Loader.open("/pic/units.bin"));

        for(int unitType = 0; unitType < 12; ++unitType) {
            baseMoves[unitType] = stream.readByte();
            baseAttack[unitType][0] = stream.readByte();
            baseAttack[unitType][1] = stream.readByte();
            baseDefense[unitType] = stream.readByte();
            maxRange[unitType] = stream.readByte();
            minRange[unitType] = stream.readByte();
            basePrice[unitType] = stream.readShort();
            byte shapeCount = stream.readByte();
            baseShapes[unitType] = new byte[shapeCount][2];

            for(int i = 0; i < shapeCount; ++i) {
                baseShapes[unitType][i][0] = stream.readByte();
                baseShapes[unitType][i][1] = stream.readByte();
            }

            byte abilityCount = stream.readByte();

            // each entry is a bit index into the ability mask
            for(int i = 0; i < abilityCount; ++i) {
                // Bit indices 0 and 6 give the mask 1 | 64 = 65; bits are ORed into whatever the
                // mask already holds.
                abilityFlags[unitType] = (short)(abilityFlags[unitType] | 1 << stream.readByte());
            }
        }

        stream.close();
    }

    static {
        MAX_LEVEL = 20;
        BASE_WALK_STEP = 10;
        WALK_STEP = BASE_WALK_STEP;
        // Every per-type table has 12 entries, matching the 12 records loadData reads.
        baseMoves = new byte[12];
        baseAttack = new byte[12][2];
        baseDefense = new byte[12];
        maxRange = new byte[12];
        minRange = new byte[12];
        baseShapes = new byte[12][][];
        basePrice = new short[12];
        abilityFlags = new short[12];
    }
}
