/*
 * Implements one general-purpose UI panel whose byte type picks its behaviour. The types are a
 * rotating menu (0), unit stat panels (2, 5), a scrolling strip of the current army's units (3),
 * text and list boxes (7, 10, 11), a tile map viewer (8), an icon bar (13), a left/right option
 * picker (14) and a container that pages through child panels (15). The constructor or an init
 * method fixes size, position and type. Each tick, updateState reads keys from the shared canvas,
 * animates scrolling, fading and blinking, and reports choices through game.onMenuEvent;
 * paintContent redraws only while dirty is set. The static game must be assigned before any Screen
 * is built, because constructors and layout code read its sprites and view size.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Screen extends Launcher
{

	/**
	 * Text entries or wrapped lines. selectedIndex, firstVisible and visibleCount all index into
	 * this array.
	 */
	public String[] items;
	/**
	 * One icon per slot of the type 13 bar, drawn centred in each large slot.
	 */
	public Drawable[] drawables;
	/**
	 * Used only by the type 15 container: the heights of up to five vertical pages. addChild
	 * shrinks a page so a child that would cross its end starts on the next page instead.
	 */
	public int[] columnHeights;

	/**
	 * paintContent does nothing unless this is set, and it clears the flag before drawing, so
	 * every change that must show on screen sets it again.
	 */
	public boolean dirty;
	/**
	 * When this panel is the canvas's current screen, this asks paintContent to repaint the game
	 * background first. The flag is cleared on every paint.
	 */
	public boolean repaintNeeded;

	/**
	 * Units offered by the type 3 strip, filled from Unit.getArmy for the current army; itemCount
	 * equals its length.
	 */
	public Unit[] sprites;

	public int width;
	public byte iconIndex;
	public String[] subItems;
	public boolean blinking;

	/**
	 * First entry of the visible window. In type 3 it wraps modulo itemCount, so the window can
	 * run past the end and continue at index 0.
	 */
	public int firstVisible;
	public int visibleCount;
	/**
	 * Index of the focused child in a type 15 container, or -1 when none has focus.
	 */
	public int focusIndex;
	/**
	 * Top-left tile of the visible window of a type 8 map, kept within 0..mapRows-viewRows and
	 * 0..mapCols-viewCols by the key handling.
	 */
	public int viewRow, viewCol;
	/**
	 * Holds different things per type. In type 3 it is the horizontal margin that centres the
	 * slots. In text layouts it is the vertical gap above the first line.
	 */
	public int offsetX;
	/**
	 * Life cycle: 0 runs the slide-in step, 2 accepts input, 1 turns into 3 on the next update,
	 * and 3 makes both update and paint return at once.
	 */
	public byte state;
	/**
	 * itemHeight is the line height in text types but the horizontal slot pitch in types 3 and 13.
	 * scrollOffset is a pixel shift that updateState eases back to zero to animate one step of
	 * scrolling.
	 */
	public int itemHeight, textPadding, centerOffset, scrollOffset;
	public int radius, radiusBase;
	/**
	 * Degrees of rotation still to animate in type 0. It halves toward zero each tick, and the
	 * cursors are re-randomised once it reaches zero.
	 */
	public int spinOffset;
	/**
	 * stepAngle is 360 divided by the item count. rotation accumulates the turns made in type 0.
	 */
	public int stepAngle, halfStep, rotation;
	public int selectedIndex;
	public int x, y, targetX, targetY;
	/**
	 * blinkPhase alternates between 0 and 2. It hides map markers and arrows on phase 2 and shifts
	 * the container's page arrows by that many pixels.
	 */
	public int blinkPhase, blinkTimer;
	public int frameCounter;
	public int currentColumn, columnCount, totalHeight;
	public int textIndent;
	public byte type;
	public int itemCount;
	/**
	 * When set, the slide-in of a type 0 panel clears all pending keys as it becomes active, so a
	 * press made during the entry is not taken as a choice.
	 */
	public boolean clearKeysOnExit;
	/**
	 * selectable marks children that findNextSelectable may focus. locked makes a container pass
	 * input to every child instead of only the focused one.
	 */
	public boolean selectable, locked;
	public int height;
	public Drawable subWidget;
	public Vector children;
	/**
	 * Panel painted before this one's own frame, for example the message made by showMessage.
	 */
	public Screen popup;
	public int itemSpacing;
	public int viewCols, viewRows, mapRows, mapCols;
	public short blinkInterval;
	/**
	 * Tile codes indexed as mapData[column][row]. The column count is the outer length.
	 */
	public byte[][] mapData;
	public Vector mapObjects;
	public Unit unit;
	public Cursor cursorSpec;
	/**
	 * Three animated overlays drawn over the selected slot, each placed at a random point inside
	 * the cursorSpec frame.
	 */
	public Cursor[] cursors;
	/**
	 * Element 0 enables the left soft key (confirm) and element 1 enables the right soft key
	 * (back). Both are also drawn as soft-key labels when enabled.
	 */
	public boolean[] enabledFlags;
	/**
	 * Screen the canvas switches to when the right soft key is pressed or when timeout runs out.
	 */
	public Launcher listener;
	/**
	 * Milliseconds left before switching to listener. It drops by 50 per update, and -1 turns the
	 * countdown off.
	 */
	public int timeout;
	/**
	 * Weight out of 5 used to blend the frame and text toward the background. refresh sets it to 4
	 * so the panel fades in as updates decrement it.
	 */
	public int fadeLevel;
	public Font font;
	public int colorA, colorB;
	/**
	 * Bit 1 clear adds a 5 px top border and bit 2 clear a 5 px bottom border. Bit 4 clear adds an
	 * 8 px left border and bit 8 clear an 8 px right border. The value 15 means no border at all.
	 */
	public int layoutFlags;
	/**
	 * Pixels reserved at the left of text panels for a portrait. initText sets it to iconAreaWidth
	 * - 8.
	 */
	public int leftMargin;
	public boolean scrollable;
	/**
	 * Starting angle of each item in a type 0 panel, spaced stepAngle apart.
	 */
	public short[] angles;
	
	public int textColor;
	int iconAreaWidth;
	
	Image[] images;
	
	Image backgroundImage;
	public boolean showLogo;

	/**
	 * Layout units shared by every panel, fixed once from the screen height.
	 */
	public static final int spacing;
	public static final int scale;
	/**
	 * Shared game scene that supplies sprites, view size and the onMenuEvent callback for every
	 * panel.
	 */
	public static BattleScene game;
    
	static
	{
		// Screens 143 px high or less use scale 1 and spacing 3. Taller screens use scale 2 and
		// spacing 5.
		scale = GameCanvas.screenHeight <= 143 ? 1 : 2;
		spacing = scale * 2 + 1;
	}

	/**
	 * Forces a full redraw. It stops any spin, re-randomises cursors, restarts the fade-in from
	 * level 4, and asks the game, the popup and, for containers, every child to redraw.
	 */
	public final void refresh()
	{
		spinOffset = 0;
		if (cursors != null) {
			refreshCursors();
		}
		fadeLevel = 4;
		dirty = true;
		repaintNeeded = true;
		if (game != null) {
			game.refresh();
		}
		if (popup != null) {
			popup.dirty = true;
		}
		if (type == 15) {
			
			for (int i = 0; i < children.size(); ++i) {
				Screen child = (Screen) children.elementAt(i);
				// Children are redrawn, but their repaintNeeded is cleared so that only the
				// container paints the background under them.
				child.refresh();
				child.repaintNeeded = false;
			}
		}
	}

	// shown again: drawn whole, over the map
	public final void reset()
	{
		refresh();
	}

	public final void setFlag(byte index, boolean value)
	{
		// Only indexes 0 and 1 exist, because the constructor creates a two-element array.
		enabledFlags[index] = value;
	}

	public final void setListener(Launcher newListener)
	{
		listener = newListener;
		// The right soft key is enabled only while there is a screen to return to.
		enabledFlags[1] = newListener != null;
	}

	/**
	 * Sets defaults, then sizes the panel according to type. Types 0 and 11 get both soft keys and
	 * type 8 gets confirm only. Types 2, 3, 5 and 15 read sprites and sizes from game, so game
	 * must already be set.
	 */
	public Screen(byte type, int layoutFlags) {
		colorA = 2370117;
		colorB = 2370117;
		textColor = 13553358;
		clearKeysOnExit = true;
		state = 2;
		enabledFlags = new boolean[] {false , false};
		font = GameCanvas.boldFont;
		blinkInterval = 3;
		iconIndex = -1;
		timeout = -1;
		blinking = true;
		focusIndex = -1;
		iconAreaWidth = 60;
		dirty = false;
		repaintNeeded = false;
		scrollable = false;
		textIndent = -1;
		this.type = type;
		this.layoutFlags = layoutFlags;
		if (type == 15) {
			// The container's first page is the game view height minus the top bar; later pages
			// lose the top bar height again in addChild.
			totalHeight = game.viewHeight - game.topBar.frameHeight;
			blinking = true;
		} else if (type == 0 || type == 11) {
			enabledFlags[0] = true;
			enabledFlags[1] = true;
		} else if (type == 3) {
			// The unit strip uses small slots and three cursor overlays, and its height grows by 5
			// when the bottom border is present.
			cursorSpec = game.smallSlot;
			createCursors();
			blinking = false;
			selectable = true;
			textPadding = GameCanvas.boldLineHeight - GameCanvas.boldBaseline;
			width = game.viewWidth;
			height = 80;
			if ((layoutFlags & 2) == 0) {
				height += 5;
			}
			sprites = Unit.getArmy(game.currentArmy);
			itemCount = sprites.length;
			// room left between the two side arrows
			int space = width - game.horizontalArrows.frameWidth * 2;
			if ((layoutFlags & 4) == 0) {
				space -= 8;
			}
			if ((layoutFlags & 8) == 0) {
				space -= 8;
			}
			// Each slot needs its frame width plus 33 px, and the count is capped at the number of
			// units. For example, viewWidth 236, arrow width 10, both side borders and slot width
			// 24 give space 200. That makes visibleCount 3, a pitch of 66 and offsetX 1.
			visibleCount = space / (game.smallSlot.frameWidth + 33);
			if (visibleCount > itemCount) {
				visibleCount = itemCount;
			}
			itemHeight = space / visibleCount;
			offsetX = (space - itemHeight * visibleCount) / 2;
			state = 2;
		} else if (type == 2 || type == 5) {
			blinking = false;
			// Stacks a 40 px header gap, spacing, two large slot rows and scale-sized gaps. With
			// scale 2, spacing 5 and slot height 20 this gives 97.
			height = 5 + scale + 40 + spacing + game.largeSlot.frameHeight * 2 + scale + scale + 1;
			if (type == 5) {
				height = height + spacing + GameCanvas.boldBaseline;
				// Type 5 shows the unit under the game cursor, which must exist because its type
				// is read at once.
				unit = game.unitAt(game.cursorX, game.cursorY, (byte) 0);
				selectedIndex = unit.type;
				width = game.viewWidth;
			} else {
				width = game.viewWidth;
			}
		} else if (type == 8) {
			blinkInterval = 8;
			enabledFlags[0] = true;
		}
		dirty = true;
	}

	public final Screen showMessage(String message) {
		// The message becomes a type 10 text box as wide as the view with automatic height. It is
		// kept as popup so paintContent draws it first.
		popup = new Screen((byte) 10, 0);
		popup.wrapText(null, message, game.viewWidth, -1);
		return popup;
	}

	/**
	 * Places a child and records which page it falls on. Pages are tracked by subtracting page
	 * heights from the child's targetY. If the child would end past its page, the page is cut to
	 * where the child starts, which pushes the child to the next page. Children have both soft
	 * keys turned off so only the container shows them.
	 */
	public final void addChild(Screen child, int px, int py, int align) {
		if (children == null) {
			children = new Vector();
		}
		if (columnHeights == null) {
			columnHeights = new int[5];
			for (int col = 0; col < 5; col++) {
				columnHeights[col] = totalHeight;
				if (col > 0) {
					// Later pages are shorter by the top bar height because paintContent covers
					// that strip when a later page is shown.
					columnHeights[col] -= game.topBar.frameHeight;
				}
			}
		}
		child.setPosition(px, py, align);
		int startY = child.targetY;
		int col = 0;
		int remain = startY;
		for (col = 0; col < 5; col++) {
			if (remain >= columnHeights[col]) {
				remain -= columnHeights[col];
			} else {
				int endY = remain + child.height;
				// Example: page 0 is 200 high and a child at y 180 is 40 high. Page 0 is cut to
				// 180 and columnCount becomes 1, so the child starts page 1 with remain 0.
				if (endY > columnHeights[col]) {
					columnHeights[col] = remain;
					if (col + 1 > columnCount) {
						columnCount = col + 1;
					}
				}
				break;
			}
		}
		child.setFlag((byte) 0, false);
		child.setFlag((byte) 1, false);
		children.addElement(child);
	}

	/**
	 * Turns this panel into a type 8 map viewer. Its size is the map in tiles of the first tile
	 * image plus a 4 px margin on each side. If that exceeds the limits, the view shows fewer
	 * whole tiles and scrolls.
	 */
	public final void initMap(int maxWidth, int maxHeight, byte[][] mapData, Vector mapObjects) {
		layoutFlags = 15;
		this.mapData = mapData;
		this.mapObjects = mapObjects;
		blinkInterval = 8;
		enabledFlags[0] = true;
		blinking = true;
		mapCols = mapData.length;
		mapRows = mapData[0].length;
		width = mapCols * game.tiles[0].getWidth() + 8;
		height = mapRows * game.tiles[0].getHeight() + 8;
		if (width > maxWidth) {
			int tileW = game.tiles[0].getWidth();
			// Example: 16 px tiles and maxWidth 120 give (120 - 8) / 16 = 7 visible columns and a
			// width of 120.
			viewCols = (maxWidth - 8) / tileW;
			width = tileW * viewCols + 8;
		} else {
			viewCols = mapCols;
		}
		if (height > maxHeight) {
			int tileH = game.tiles[0].getHeight();
			viewRows = (maxHeight - 8) / tileH;
			height = tileH * viewRows + 8;
		} else {
			viewRows = mapRows;
		}
		type = 8;
	}

	/**
	 * Both the target and the current position are set, so a slide-in only happens if the caller
	 * moves x away from targetX afterwards. For example, width 100 with HCENTER at x 120 gives
	 * targetX 70.
	 */
	public final void setPosition(int x, int y, int align) {
		// align uses the Graphics anchor bits
		targetX = x;
		targetY = y;
		if ((align & Graphics.HCENTER) != 0) {
			targetX -= width >> 1;
		} else if ((align & Graphics.RIGHT) != 0) {
			targetX -= width;
		}
		if ((align & Graphics.VCENTER) != 0) {
			targetY -= height >> 1;
		} else if ((align & Graphics.BOTTOM) != 0) {
			targetY -= height;
		}
		this.x = targetX;
		this.y = targetY;
	}

	/**
	 * Makes a page-through dialog (type 7). Without a portrait only the top border bit is clear;
	 * with one, leftMargin reserves the portrait area. The text is wrapped into items, not used as
	 * a title.
	 */
	public final void initText(String title, int width, int height, byte icon, byte b) {
		iconIndex = icon;
		if (icon == -1) {
			layoutFlags = 14;
		} else {
			leftMargin = iconAreaWidth - 8;
		}
		items = BattleScene.wrapText(title, width - leftMargin - 16, GameCanvas.boldFont);
		layoutText(null, items, width, height);
		// Type 7 therefore never shows a scrollbar or narrows its lines, but key 2 still scrolls
		// it and, at the last page, reports event 0.
		scrollable = false;
		type = 7;
	}

	/**
	 * Lays out wrapped lines as a type 10 text box and resets the selection and scroll. Usable
	 * height is height or the screen height, minus borders and title lines, and visibleCount is
	 * how many whole lines fit after 2 px. A negative height makes the box shrink to fit;
	 * otherwise the lines are centred vertically.
	 */
	public final void layoutText(String title, String[] items, int width, int height) {
		blinking = false;
		this.width = width;
		this.height = height;
		itemCount = items.length;
		selectedIndex = 0;
		firstVisible = 0;
		scrollOffset = 0;
		scrollable = false;
		int space = width - leftMargin - 16;
		if (title != null) {
			subItems = BattleScene.wrapText(title, space, GameCanvas.boldFont);
		}
		this.items = items;
		itemHeight = GameCanvas.boldLineHeight;
		textPadding = GameCanvas.boldLineHeight - GameCanvas.boldBaseline;
		centerOffset = textPadding / 2;
		int h = (height <= 0) ? screenHeight : height;
		if ((layoutFlags & 1) == 0) {
			h -= 5;
		}
		if ((layoutFlags & 2) == 0) {
			h -= 5;
		}
		if (title != null) {
			h -= subItems.length * itemHeight;
		}
		// Example: height 100, all borders, no title and 16 px lines give h 90 and visibleCount
		// (90 - 2) / 16 = 5. Eight items then scroll, and offsetX becomes (90 - 80) / 2 = 5.
		visibleCount = (h - 2) / itemHeight;
		if (visibleCount > this.items.length) {
			visibleCount = this.items.length;
		} else if (visibleCount < this.items.length) {
			scrollable = true;
		}
		if (height < 0) {
			if (subItems != null) {
				this.height = subItems.length * itemHeight;
			}
			this.height = this.height + visibleCount * itemHeight;
			if ((layoutFlags & 1) == 0) {
				this.height += 5;
			}
			if ((layoutFlags & 2) == 0) {
				this.height += 5;
			}
			this.height = this.height + 2;
			offsetX = 1;
		} else {
			offsetX = (h - visibleCount * itemHeight) / 2;
		}
		type = 10;
		state = 2;
	}

	/**
	 * Wraps text to the inner width (minus leftMargin and side borders) and lays it out.
	 */
	public final void wrapText(String title, String text, int width, int height) {
		int space = width - leftMargin;
		if ((layoutFlags & 4) == 0) {
			space -= 8;
		}
		if ((layoutFlags & 8) == 0) {
			space -= 8;
		}
		items = BattleScene.wrapText(text, space, GameCanvas.boldFont);
		layoutText(title, items, width, height);
		// When the text needs scrolling, it is wrapped again, narrower by the arrow width, so
		// lines do not run under the scrollbar. The line count can change with this second layout.
		if (scrollable) {
			int baseW = game.verticalArrows.frameWidth;
			items = BattleScene.wrapText(text, space - baseW, GameCanvas.boldFont);
			layoutText(title, items, width, height);
		}
	}

	/**
	 * Needs cursorSpec set first, because refreshCursors places each cursor inside its frame.
	 */
	private void createCursors() {
		cursors = new Cursor[3];
		for (int i = 0; i < cursors.length; i++) {
			cursors[i] = new Cursor(game.cursorImage);
		}
		refreshCursors();
	}

	//光标值随机生成值
	public final void refreshCursors() {
		for (int i = 0; i < cursors.length; i++) {
			cursors[i].setActive(true);
			// The random position and starting frame keep the three overlays out of step with each
			// other.
			cursors[i].setPosition(GameCanvas.randomBelow(cursorSpec.frameWidth), GameCanvas.randomBelow(cursorSpec.frameHeight));
			cursors[i].setFrame(GameCanvas.randomBelow(cursors[i].getFrameCount()));
		}
	}

	/**
	 * Builds a type 13 icon bar. Width is the longest label plus one slot pitch per item plus 32,
	 * capped at the screen width. Height is one large slot. Example: label 60, three items, slot
	 * 24 and padding 3 give pitch 27 and width 173.
	 */
	public final void initMenuItems(String[] items, Drawable[] drawables, int px, int py, int align) {
		layoutFlags = 15;
		this.items = items;
		this.drawables = drawables;
		itemCount = this.items.length;
		width = 0;
		for (int i = 0; i < itemCount; i++) {
			int w = GameCanvas.boldFont.stringWidth(this.items[i]);
			if (w > width) {
				width = w;
			}
		}
		textPadding = GameCanvas.boldLineHeight - GameCanvas.boldBaseline;
		centerOffset = textPadding / 2;
		itemSpacing = game.largeSlot.frameWidth;
		itemHeight = itemSpacing + textPadding;
		width = width + itemCount * itemHeight;
		width = width + 32;
		if (width > screenWidth) {
			width = screenWidth;
		}
		this.height = itemSpacing;
		setPosition(px, py, align);
		type = 13;
		state = 2;
	}

	/**
	 * Builds a type 14 picker that shows one entry between two arrows. It is wide enough for the
	 * longest entry, at least minWidth. A negative height becomes the taller of a text line or an
	 * arrow, plus borders.
	 */
	public final void initList(String[] items, int minWidth, int height) {
		this.items = items;
		itemCount = this.items.length;
		selectable = true;
		blinking = false;
		this.height = height;
		int maxWidth = 0;
		for (int i = 0; i < this.items.length; i++) {
			int w = GameCanvas.boldFont.stringWidth(this.items[i]);
			if (w > maxWidth) {
				maxWidth = w;
			}
		}
		this.width = maxWidth + 16 + game.horizontalArrows.frameWidth * 2;
		if (this.width < minWidth) {
			this.width = minWidth;
		}
		if (this.height < 0) {
			this.height = GameCanvas.boldLineHeight;
			if (game.horizontalArrows.frameHeight > this.height) {
				this.height = game.horizontalArrows.frameHeight;
			}
			if ((layoutFlags & 1) == 0) {
				this.height += 5;
			}
			if ((layoutFlags & 2) == 0) {
				this.height += 5;
			}
		}
		type = 14;
		state = 2;
	}

	/**
	 * Builds a type 11 selectable list. Width is the longest line plus 20, capped at the screen.
	 * Height is all lines plus padding and 16, capped at maxHeight. layoutText then decides
	 * whether it scrolls.
	 */
	public final void initPopup(String[] items, int px, int py, int minWidth, int maxHeight, int align, int textAlign) {
		this.items = items;
		itemCount = this.items.length;
		textPadding = GameCanvas.boldLineHeight - GameCanvas.boldBaseline;
		itemHeight = GameCanvas.boldLineHeight;
		int textW = 0;
		for (int i = 0; i < this.items.length; i++) {
			int w = GameCanvas.boldFont.stringWidth(this.items[i]);
			if (w > textW) {
				textW = w;
			}
		}
		width = textW + 4 + 16;
		if (width > screenWidth) {
			width = screenWidth;
		} else if (width < minWidth) {
			// Left-aligned text in a box widened to minWidth is indented by half the added width,
			// so the block of lines sits centred.
			if (textAlign == Graphics.LEFT) {
				textIndent = (minWidth - width) / 2;
			}
			width = minWidth;
		}
		height = itemHeight * this.items.length + textPadding + 16;
		if (height > maxHeight) {
			height = maxHeight;
		}
		layoutText(null, this.items, width, height);
		// The scrollbar gets extra width only when the box is not already screen-wide. setPosition
		// runs after this so alignment uses the final width.
		if (width < screenWidth && scrollable) {
			width += game.verticalArrows.frameWidth;
		}
		type = 11;
		setPosition(px, py, align);
	}

	/**
	 * Sets up a rotating item ring. Size 2 uses large slots and pads the list to at least four
	 * entries with null labels. Items are spaced 360 / itemCount degrees apart, for example 90
	 * degrees apart for four items. The panel starts in state 0.
	 */
	public final void initCarousel(String[] items, Drawable[] drawables, Image[] images, int px, int py, int radius, int align, byte size) {
		this.items = items;
		this.drawables = drawables;
		this.images = images;
		itemCount = this.items.length;
		if (size == 1) {
			cursorSpec = game.smallSlot;
		} else if (size == 2) {
			cursorSpec = game.largeSlot;
			if (itemCount < 4) {
				String[] newItems = new String[4];
				System.arraycopy(this.items, 0, newItems, 0, itemCount);
				this.items = newItems;
				itemCount = 4;
			}
		}
		textPadding = GameCanvas.boldLineHeight - GameCanvas.boldBaseline;
		layoutFlags = 15;
		itemSpacing = cursorSpec.frameWidth;
		createCursors();
		try {
			angles = new short[itemCount];
			stepAngle = 360 / itemCount;
			halfStep = stepAngle / 2;
			for (int i = 0; i < itemCount; i++) {
				angles[i] = (short) (stepAngle * i);
			}
			if (itemCount == 1) {
				radiusBase = 0;
			} else if (radius <= 0) {
				radiusBase = (cursorSpec.frameWidth << 10) / (2 * getSin(45));
				this.radius = radiusBase + cursorSpec.frameWidth / 2;
				radius = this.radius * 2 + GameCanvas.boldLineHeight + 2;
			} else {
				// A given radius is treated as the total height. The ring radius is what remains
				// after a text line, halved, minus 2, and capped by a limit derived from the slot
				// size and half the step angle.
				int maxRadius = (cursorSpec.frameWidth << 10) / getSin(stepAngle / 2) + cursorSpec.frameHeight / 2;
				this.radius = (radius - GameCanvas.boldLineHeight) / 2 - 2;
				if (this.radius > maxRadius) {
					this.radius = maxRadius;
				}
				radiusBase = this.radius - cursorSpec.frameHeight / 2;
			}
		} catch (Exception e) {
			System.out.println("error!!!!");
		}
		this.width = this.radius * 2;
		this.height = radius;
		state = 0;
		setPosition(px, py, align);
	}

	/**
	 * Walks through the children in direction step, wrapping, until it reaches a selectable one.
	 * Going backward past 0 wraps to the last child. Going forward past the end wraps to 0 only
	 * when a child was already focused; with no focus it returns -1. Example: four children, focus
	 * 3 and step 1 give 0 if child 0 is selectable.
	 */
	public final int findNextSelectable(int step) {
		int cur = focusIndex;
		int first = focusIndex;
		int count = children.size();
		do {
			cur = step + cur;
			if (cur < 0) {
				cur = count - 1;
			} else if (cur >= children.size()) {
				if (first < 0) {
					return -1;
				}
				cur = 0;
			}
		} while (!((Screen) children.elementAt(cur)).selectable);
		return cur;
	}

	public final void update() throws Exception {
		updateState(true);
	}

	/**
	 * One tick of logic. Input is read only when isActive is true and state is 2. Blinking and the
	 * slide-in still run otherwise, which is how unfocused children keep animating. A handled
	 * confirm or back press returns at once after reporting to game.
	 */
	public final void updateState(boolean isActive) throws Exception {
		if (state == 3) {
			return;
		}
		// A timed type 10 box fades out during its last 250 ms, that is the last five 50 ms ticks.
		// Any other panel lets fadeLevel fall back to 0.
		if (type == 10 && timeout > 0 && timeout <= 250) {
			fadeLevel++;
			dirty = true;
		} else if (fadeLevel > 0) {
			fadeLevel--;
			dirty = true;
		}
		if (isActive && state == 2) {
			boolean shouldTriggerAction = false;
			// Both keys are consumed again because the short-circuit test stops after the first
			// match. Without this, the other key would stay pending.
			if (enabledFlags[0] && (canvas.consumePressed(BattleScene.leftSoftKey) || canvas.consumePressed(16))) {
				shouldTriggerAction = true;
				canvas.consumePressed(BattleScene.leftSoftKey);
				canvas.consumePressed(16);
			}
			if (type == 0 || type == 3) {
				for (int i = 0; i < cursors.length; i++) {
					// A cursor that reaches its last frame jumps to a new random spot that fits
					// inside the slot. During a spin it is switched off instead, until
					// refreshCursors runs when the spin ends.
					if (cursors[i].getFrame() == cursors[i].getFrameCount() - 1) {
						if (spinOffset == 0) {
							cursors[i].setPosition(GameCanvas.randomBelow(cursorSpec.frameWidth - cursors[i].frameWidth), GameCanvas.randomBelow(cursorSpec.frameHeight - cursors[i].frameHeight));
						} else {
							cursors[i].setActive(false);
						}
					}
					cursors[i].animate();
				}
				dirty = true;
			}
			if (type == 15) {
				// Keys 1 and 2 move focus to the previous or next selectable child. Both the old
				// and the new child are marked dirty. The page holding the new child is then
				// found; if it differs from the current page, the whole container is refreshed.
				if (!locked && focusIndex >= 0) {
					if (canvas.consumePressed(1)) {
						((Screen) children.elementAt(focusIndex)).dirty = true;
						focusIndex = findNextSelectable(-1);
						Screen newFocus = (Screen) children.elementAt(focusIndex);
						newFocus.dirty = true;
						int remain = newFocus.targetY;
						for (int i = 0; i < 5; i++) {
							if (remain < columnHeights[i]) {
								if (currentColumn != i) {
									refresh();
									currentColumn = i;
								}
								break;
							} else {
								remain -= columnHeights[i];
							}
						}
					} else if (canvas.consumePressed(2)) {
						((Screen) children.elementAt(focusIndex)).dirty = true;
						focusIndex = findNextSelectable(1);
						Screen newFocus = (Screen) children.elementAt(focusIndex);
						newFocus.dirty = true;
						int remain = newFocus.targetY;
						for (int i = 0; i < 5; i++) {
							if (remain < columnHeights[i]) {
								if (currentColumn != i) {
									refresh();
									currentColumn = i;
								}
								break;
							} else {
								remain -= columnHeights[i];
							}
						}
					}
				}
				if (shouldTriggerAction) {
					// The container reports the focused child's index with an empty label.
					game.onMenuEvent(this, focusIndex, "", (byte) 0);
					return;
				}
				// Only the focused child receives input unless the container is locked.
				for (int i = 0; i < children.size(); i++) {
					Screen child = (Screen) children.elementAt(i);
					if (locked) {
						child.updateState(true);
					} else {
						child.updateState(i == focusIndex);
					}
				}
				dirty = true;
			} else if (type == 0) {
				if (state == 2) {
					dirty = true;
					// Keys 1 and 4 turn one step back and keys 2 and 8 one step forward, with
					// selectedIndex wrapping. Keys 4 and 8 also start the one-shot turn animations
					// 0 and 1. paintContent switches back to looping action 2 when they finish.
					if (BattleScene.canvas.consumePressed(1)) {
						spinOffset -= stepAngle;
						rotation += stepAngle;
						selectedIndex--;
						if (selectedIndex < 0) {
							selectedIndex = itemCount - 1;
						}
					} else if (BattleScene.canvas.consumePressed(2)) {
						spinOffset += stepAngle;
						rotation -= stepAngle;
						if (rotation < 0) {
							rotation += 360;
						}
						selectedIndex++;
						if (selectedIndex >= itemCount) {
							selectedIndex = 0;
						}
					}
					if (BattleScene.canvas.consumePressed(4)) {
						spinOffset -= stepAngle;
						rotation += stepAngle;
						selectedIndex--;
						if (selectedIndex < 0) {
							selectedIndex = itemCount - 1;
						}
						System.out.println("turn left");
						BattleScene.menuAnimation.setAction(0);
						BattleScene.menuAnimation.setLooping(false);
					} else if (BattleScene.canvas.consumePressed(8)) {
						spinOffset += stepAngle;
						rotation -= stepAngle;
						if (rotation < 0) {
							rotation += 360;
						}
						selectedIndex++;
						if (selectedIndex >= itemCount) {
							selectedIndex = 0;
						}
						System.out.println("turn right");
						BattleScene.menuAnimation.setAction(1);
						BattleScene.menuAnimation.setLooping(false);
					}
					// Eases the spin by halving it. For example, 90 becomes 45, 23, 12, 6, 3, 2, 1
					// and then 0, because -1 / 2 is 0 in integer division. Held keys only start a
					// new step once the previous spin has settled.
					if (spinOffset != 0) {
						int delta = -spinOffset / 2;
						if (delta == 0) {
							spinOffset = 0;
						} else {
							spinOffset += delta;
						}
						if (spinOffset == 0) {
							refreshCursors();
						}
					} else if (BattleScene.canvas.isHeld(4)) {
						spinOffset -= stepAngle;
						rotation += stepAngle;
						selectedIndex--;
						if (selectedIndex < 0) {
							selectedIndex = itemCount - 1;
						}
					} else if (BattleScene.canvas.isHeld(8)) {
						spinOffset += stepAngle;
						rotation -= stepAngle;
						if (rotation < 0) {
							rotation += 360;
						}
						selectedIndex++;
						if (selectedIndex >= itemCount) {
							selectedIndex = 0;
						}
					}
					if (shouldTriggerAction) {
						game.onMenuEvent(this, selectedIndex, items[selectedIndex], (byte) 0);
						return;
					}
				}
			} else if (type == 13 || type == 14) {
				// Keys 4 and 8 cycle the selection with wrap-around. Only the type 14 picker
				// reports each change, as event 2.
				if (canvas.consumePressed(4)) {
					selectedIndex--;
					if (selectedIndex < 0) {
						selectedIndex = itemCount - 1;
					}
					if (type == 14) {
						game.onMenuEvent(this, selectedIndex, null, (byte) 2);
					}
					dirty = true;
				} else if (canvas.consumePressed(8)) {
					selectedIndex++;
					if (selectedIndex >= itemCount) {
						selectedIndex = 0;
					}
					if (type == 14) {
						game.onMenuEvent(this, selectedIndex, null, (byte) 2);
					}
					dirty = true;
				} else if (shouldTriggerAction) {
					game.onMenuEvent(this, selectedIndex, items[selectedIndex], (byte) 0);
					return;
				}
			} else if (type == 3) {
				// The strip's slide halves each tick and snaps to 0 once under 2 px.
				if (scrollOffset != 0) {
					if (Math.abs(scrollOffset) < 2) {
						scrollOffset = 0;
					} else {
						scrollOffset -= scrollOffset / 2;
					}
					dirty = true;
				}
				if (shouldTriggerAction) {
					game.onMenuEvent(this, selectedIndex, items[selectedIndex], (byte) 0);
					return;
				}
				if (canvas.consumePressed(4)) {
					// selectedIndex is compared in unwrapped form: when it lies below
					// firstVisible, itemCount is added, and the modulo brings it back afterwards.
					// Example: six units, three visible, firstVisible 5. Selection 0 becomes 6;
					// key 8 gives 7 and then 1. Key 8 again gives 8, which scrolls, setting
					// firstVisible to 0 and the selection to 2.
					if (selectedIndex < firstVisible) {
						selectedIndex += itemCount;
					}
					selectedIndex--;
					if (selectedIndex < firstVisible) {
						if (selectedIndex < 0) {
							selectedIndex += itemCount;
						}
						firstVisible = selectedIndex;
						scrollOffset = -itemHeight;
					}
					selectedIndex %= itemCount;
					// Moving left reports event 2 and moving right reports event 3. Both
					// re-randomise the cursors over the new slot.
					game.onMenuEvent(this, selectedIndex, null, (byte) 2);
					refreshCursors();
					dirty = true;
				} else if (canvas.consumePressed(8)) {
					if (selectedIndex < firstVisible) {
						selectedIndex += itemCount;
					}
					selectedIndex++;
					if (selectedIndex >= firstVisible + visibleCount) {
						scrollOffset = itemHeight;
						firstVisible = (firstVisible + 1) % itemCount;
					}
					selectedIndex %= itemCount;
					game.onMenuEvent(this, selectedIndex, null, (byte) 3);
					refreshCursors();
					dirty = true;
				}
			} else if (type == 10 || type == 7 || type == 11) {
				// When the countdown reaches 0, the canvas switches to listener on the next tick.
				if (timeout != -1) {
					if (timeout > 0) {
						timeout -= 50;
					} else {
						canvas.setScreen(listener);
					}
				}
				// The scroll offset closes by a third of a line plus 1 each tick; with 16 px lines
				// that is 6 px, or three ticks. Keys are ignored until it reaches 0.
				if (scrollOffset > 0) {
					scrollOffset -= itemHeight / 3 + 1;
					if (scrollOffset < 0) {
						scrollOffset = 0;
					}
					dirty = true;
				} else if (scrollOffset < 0) {
					scrollOffset += itemHeight / 3 + 1;
					if (scrollOffset > 0) {
						scrollOffset = 0;
					}
					dirty = true;
				}
				if (scrollOffset == 0) {
					if ((type == 11 || type == 10) && shouldTriggerAction) {
						game.onMenuEvent(this, selectedIndex, items[selectedIndex], (byte) 0);
						return;
					}
					// Key 1 scrolls the view of a type 10 box back one line. In type 11 it moves
					// the selection, and wrapping to the last item also shows the final page. The
					// keys are cleared afterwards so a held key does not repeat on the next tick.
					if (type != 7 && canvas.consumePressed(1)) {
						if (type != 11) {
							if (firstVisible > 0) {
								scrollOffset = -itemHeight;
								firstVisible--;
								dirty = true;
							}
						} else {
							selectedIndex--;
							if (selectedIndex < 0) {
								selectedIndex = itemCount - 1;
								firstVisible = itemCount - visibleCount;
								if (type == 3) {
									firstVisible = selectedIndex;
								}
							} else if (selectedIndex < firstVisible) {
								scrollOffset = -itemHeight;
								firstVisible--;
							}
							game.onMenuEvent(this, selectedIndex, null, (byte) 2);
							dirty = true;
						}
						canvas.clearKeys();
					}
					// Key 2, or key 2048 for type 7, scrolls forward one line. A type 7 dialog
					// already at its last page reports event 0 with index 0. In type 11 the
					// selection wraps to the top.
					if (canvas.consumePressed(2) || type == 7 && canvas.consumePressed(2048)) {
						if (type != 11) {
							if (firstVisible + visibleCount < items.length) {
								scrollOffset = itemHeight;
								firstVisible++;
								dirty = true;
							} else if (type == 7) {
								game.onMenuEvent(this, 0, null, (byte) 0);
								return;
							}
						} else {
							selectedIndex++;
							if (selectedIndex >= itemCount) {
								selectedIndex = 0;
								firstVisible = 0;
							} else if (selectedIndex >= firstVisible + visibleCount) {
								scrollOffset = itemHeight;
								firstVisible++;
							}
							game.onMenuEvent(this, selectedIndex, null, (byte) 3);
							dirty = true;
						}
						canvas.clearKeys();
					}
				}
			} else if (type == 8) {
				// The map window moves one tile per key press and stops at the map edges.
				if (canvas.consumePressed(1)) {
					if (viewRow > 0) {
						viewRow--;
						dirty = true;
					}
				} else if (canvas.consumePressed(2)) {
					if (viewRow + viewRows < mapRows) {
						viewRow++;
						dirty = true;
					}
				}
				if (canvas.consumePressed(4)) {
					if (viewCol > 0) {
						viewCol--;
						dirty = true;
					}
				} else if (canvas.consumePressed(8)) {
					if (viewCol + viewCols < mapCols) {
						viewCol++;
						dirty = true;
					}
				}
			}
			if (state == 2) {
				// Back: the canvas switches to listener first, then event 1 is reported with the
				// current item, or with -1 and null when there are no items.
				if (enabledFlags[1] && BattleScene.canvas.consumePressed(BattleScene.rightSoftKey)) {
					BattleScene.canvas.consumePressed(BattleScene.rightSoftKey);
					canvas.clearKeys();
					if (listener != null) {
						canvas.setScreen(listener);
					}
					if (items != null) {
						game.onMenuEvent(this, selectedIndex, items[selectedIndex], (byte) 1);
						return;
					}
					game.onMenuEvent(this, -1, null, (byte) 1);
					return;
				}
			}
		}
		// Example: blinkInterval 3 flips blinkPhase every third tick.
		if (blinking) {
			blinkTimer++;
			if (blinkTimer >= blinkInterval) {
				if (blinkPhase == 0) {
					blinkPhase = 2;
				} else {
					blinkPhase = 0;
				}
				blinkTimer = 0;
				dirty = true;
			}
		}
		// In state 0, type 0 becomes active at once. Type 13 halves its distance to targetX and
		// snaps there on the second tick. Other types move right by a quarter of the remaining
		// distance, at least 1 px per tick; from 0 toward 100 that is 25, 43, 57 and so on.
		// Returning here skips the closing step.
		switch (state) {
		case 0:
			if (type == 0) {
				state = 2;
				if (clearKeysOnExit) {
					BattleScene.canvas.clearKeys();
				}
			} else if (type == 13) {
				x = x + (targetX - x) / 2;
				frameCounter++;
				if (frameCounter == 2) {
					state = 2;
					x = targetX;
				}
			} else {
				int delta = (targetX - x) / 4;
				if (delta <= 0) {
					delta = 1;
				}
				x += delta;
				if (x == targetX) {
					state = 2;
				}
			}
			dirty = true;
			return;
		case 1:
			state = 3;
			break;
		}
	}

	/**
	 * Fills a rectangle with its four corner pixels left out, using two overlapping fills.
	 * Example: 10 by 6 fills (x, y+1, 10, 4) and (x+1, y, 8, 6). A height of 2 or less is filled
	 * whole.
	 */
	public static final void fillBorderRect(Graphics g, int x, int y,
			int width, int height) {
		if (height <= 2) {
			g.fillRect(x, y, width, height);
			return;
		}
		g.fillRect(x, y + 1, width, height - 2);
		g.fillRect(x + 1, y, width - 2, height);
	}

	public final void paint(Graphics g) {
		paintContent(g, 0, 0, false);
	}

	/**
	 * Draws the panel shifted by originX and originY, which a container uses to move its children
	 * to the current page. flag draws the focus highlight behind the content. After the frame, the
	 * graphics origin is moved to the inner area, past the borders, so each type draws in local
	 * coordinates; it is moved back at the end.
	 */
	public final void paintContent(Graphics g, int originX, int originY, boolean flag) {
		int drawX, drawY;
		if (state == 3) {
			return;
		}
		if (!dirty) { //没有改变就不刷新
			return;
		}
		dirty = false;
		
		// Type 0 repaints the background every time because its animation covers the whole screen.
		if (canvas.screen == this && repaintNeeded || type == 0) {
			game.paintBackground(g);
		}
		repaintNeeded = false;
		g.setClip(0, 0, screenWidth, screenHeight);
		if (popup != null) {
			popup.paint(g);
		}
		int fc = 0;
		int cc = 0;
		drawX = x + originX;
		drawY = y + originY;
		if (type != 0 && type != 13)
		{
			if(!showLogo){
				drawTiledFrame(g, drawX, drawY, width, height, layoutFlags, colorB,
						colorA, fadeLevel, 5);
				
				g.setClip(0, 0, screenWidth, screenHeight);
			}
		}
		
		if(showLogo){
			// The logo image is loaded on first use and then kept.
			if(backgroundImage == null){
				try{
					backgroundImage = Image.createImage("/logo/last.png");
				}catch(Exception e){}
			}
			
			g.setColor(0);
			g.fillRect(0, 0, 360, 640);
			g.drawImage(backgroundImage, screenWidth/2, screenHeight/2, Graphics.VCENTER | Graphics.HCENTER);
		}
		
		int w = width;
		int h = this.height;
		
		// Removes the same 5 px and 8 px borders that drawTiledFrame draws, leaving w and h as the
		// inner size.
		if ((layoutFlags & 1) == 0) {
			h -= 5;
			drawY += 5;
		}
		if ((layoutFlags & 2) == 0) {
			h -= 5;
		}
		if ((layoutFlags & 4) == 0) {
			drawX += 8;
			w -= 8;
		}
		if ((layoutFlags & 8) == 0) {
			w -= 8;
		}
		g.translate(drawX, drawY);
		g.setFont(font);
		
		if (subWidget != null) {
			// The side widget is drawn only when the first entry still fits with room for two
			// widget widths.
			if (items == null
					|| font.stringWidth(items[0]) < w - subWidget.getWidth() * 2) {
				subWidget.draw(g, 0, h / 2, Graphics.VCENTER | Graphics.LEFT);
			}
		}
		if (flag) {
			g.setColor(5594742);
			fillBorderRect(g, 0, 0, w, h);
		}
		switch (type) {
		case 0:
		{
			if (BattleScene.menuAnimation != null) {
				// Drawn at -drawX and -drawY, so the menu art uses screen coordinates despite the
				// translate.
				g.drawImage(game.menuBackground, -drawX, -drawY, 0);

				BattleScene.menuAnimation.draw(g, -drawX + game.menuBackground.getWidth() / 2, -drawY + game.menuBackground.getHeight() / 2);
				BattleScene.menuAnimation.nextFrame();
				
				// When a one-shot turn animation finishes, the animation returns to the looping
				// action 2. The selected item's image is shown only during that action.
				if (BattleScene.menuAnimation.animationDone) {
					System.out.println("istrue!!!!!!!!!!!!");
					BattleScene.menuAnimation.setAction(2);
					BattleScene.menuAnimation.setLooping(true);
				}
				
			}
			if (images != null && BattleScene.menuAnimation.getAction() == 2) {
				g.drawImage(images[selectedIndex], -drawX + GameCanvas.screenWidth / 2, -drawY + GameCanvas.screenHeight
						- 50, Graphics.VCENTER | Graphics.HCENTER);
			}
			
			// menuFrame advances once per paint, not per update, and wraps around the frame array.
			game.menuFrame++;
			
			if (game.menuFrame > BattleScene.menuFrames.length - 1) {
				game.menuFrame = 0;
			}
			
			if (BattleScene.menuFrames[game.menuFrame] != null) {
				g.drawImage(BattleScene.menuFrames[game.menuFrame], -drawX + GameCanvas.screenWidth / 2, -drawY
						+ GameCanvas.screenHeight + 12, Graphics.BOTTOM | Graphics.HCENTER);
			}
			
			if (BattleScene.menuTitle != null) {
				g.drawImage(BattleScene.menuTitle, -drawX + GameCanvas.screenWidth / 2, -drawY, Graphics.TOP | Graphics.HCENTER);
			}
			break;
		}

		case 2:
		case 5:
		{
			g.setClip(0, 0, w, h);
			int margin = scale;
			int digitWidth = GameCanvas.spriteSets[0].frameWidth;
			int headerTop;
			if (type == 2)
			{
				// Type 2 keeps a 40 px gap above the header.
				headerTop = margin + 40;
			} else
			{
				headerTop = margin;
			}
			int headerMiddle = headerTop + unit.frameHeight / 2;
			g.setFont(GameCanvas.boldFont);
			g.setColor(textColor);
			GameCanvas.drawText(g, unit.label, margin + unit.frameWidth + margin, headerMiddle
					- GameCanvas.boldBaseline / 2, Graphics.BASELINE | Graphics.LEFT);

			String text;
			if (type == 2)
			{
				text = "" + unit.price;
				game.miscIcons.drawFrame(g, 1, w - margin - GameCanvas.textWidth((byte) 1, text), headerMiddle, Graphics.BOTTOM | Graphics.RIGHT);
			} else
			{
				text = "" + unit.hp;
			}
			GameCanvas.drawAligned(g, text, w - margin, headerMiddle, 1, Graphics.BOTTOM | Graphics.RIGHT);
			textPadding = GameCanvas.boldLineHeight - GameCanvas.boldBaseline;
			int headerLine = headerTop + (unit.frameHeight + scale);
			g.setColor(textColor);
			g.drawLine(margin, headerLine, w - margin - margin, headerLine);
			int rowY = headerLine + (1 + scale);
			if (type == 5)
			{
				int barHeight = GameCanvas.boldBaseline;
				int barMiddle = rowY + barHeight / 2;
				int barX = margin;
				GameCanvas.drawText(g, getString(97), barX, rowY, Graphics.TOP | Graphics.LEFT);
				barX += GameCanvas.boldFont.stringWidth(getString(97)) + margin;
				int barWidth = w - barX - margin - game.statIcons.frameWidth - digitWidth - margin;
				g.setColor(textColor);
				fillBorderRect(g, barX, rowY, barWidth, barHeight);
				g.setColor(2370117);
				// Example: bar 80 px wide, experience 30 and upgrade cost 120 fill 20 px. Any
				// result under 1 px is drawn as 1 px.
				int filled = barWidth * unit.experience / unit.getUpgradeCost();
				if (filled <= 0)
				{
					filled = 1;
				}
				g.fillRect(barX + 1, rowY + 1, filled, barHeight - 2);
				int levelX = w - margin - digitWidth;
				game.statIcons.drawFrame(g, 2, levelX, barMiddle, Graphics.VCENTER | Graphics.RIGHT);
				GameCanvas.drawAligned(g, "" + unit.level, levelX, barMiddle, 0, Graphics.VCENTER | Graphics.LEFT);
				int lineY = rowY + (barHeight + scale);
				g.setColor(textColor);
				g.drawLine(margin, lineY, w - margin - margin, lineY);
				rowY = lineY + (1 + scale);
			}
			// Two stat boxes share the width, with margins at both sides and between.
			int statWidth = (w - margin * 3) / 2;
			int iconHeight = game.statIcons.frameHeight;
			int slotSize = game.largeSlot.frameHeight;
			int halfSlot = slotSize / 2;
			for (int statRow = 0; statRow < 2; statRow++)
			{
				int boxY = rowY + halfSlot - iconHeight / 2;
				int slotX = margin;
				for (int statColumn = 0; statColumn < 2; statColumn++)
				{
					// Of the 2 by 2 grid only three cells are drawn: slot 0 attack range, slot 1
					// defense and slot 2 base moves.
					if (statRow == 0 || statColumn == 0)
					{
						int boxX = slotX + halfSlot;
						fillBorderRect(g, boxX, boxY, statWidth - halfSlot, iconHeight);
						game.largeSlot.paint(g, slotX, rowY);
						int slot = statRow * 2 + statColumn;
						if (slot == 0 || slot == 1)
						{
							game.statIcons.drawFrame(g, slot, boxX, rowY + halfSlot, Graphics.VCENTER | Graphics.HCENTER);
						}
						int bonus = 0;
						if (slot == 0)
						{
							if (type == 5)
							{
								// Bonuses are added only on the type 5 panel, and their sign picks
								// bonusArrows frame 1 (positive) or frame 2 (negative).
								bonus = unit.getAttackScore(null);
							}
							text = (unit.attackMin + bonus) + "-"
									+ (unit.attackMax + bonus);
						} else if (slot == 1)
						{
							if (type == 5)
							{
								bonus = unit.getDefenseScore(null);
							}
							text = "" + (unit.defense + bonus);
						} else if (slot == 2)
						{
							game.icons[5].draw(g, boxX, rowY + halfSlot, Graphics.VCENTER | Graphics.HCENTER);
							text = "" + Unit.baseMoves[unit.type];
						}
						GameCanvas.drawAligned(g, text, slotX + slotSize + 1, rowY + halfSlot, 0, Graphics.VCENTER | Graphics.LEFT);
						if (bonus > 0)
						{
							game.bonusArrows.drawFrame(g, 1, boxX + statWidth - halfSlot - 1, rowY + halfSlot, Graphics.VCENTER | Graphics.RIGHT);
						} else if (bonus < 0)
						{
							game.bonusArrows.drawFrame(g, 2, boxX + statWidth - halfSlot - 1, rowY + halfSlot, Graphics.VCENTER | Graphics.RIGHT);
						}
						slotX += statWidth + scale;
					}
				}

				rowY += slotSize;
			}

			int lineY = rowY + scale;
			g.setColor(textColor);
			g.drawLine(margin, lineY, w - margin - margin, lineY);
			break;
		}

		case 3:
		{
			g.setClip(0, 0, w, h);
			int lineY = scale;
			g.setColor(11515819);
			g.drawLine(scale, lineY, w
					- scale
					* 2, lineY);
			int rowTop = lineY + (1 + scale);
			int rowMiddle = rowTop + game.smallSlot.frameHeight / 2;
			// Slots start after the left arrow, shifted by the centring margin and the current
			// slide.
			int itemX = game.horizontalArrows.frameWidth + scrollOffset + offsetX;
			int first = firstVisible;
			int last = firstVisible + visibleCount;
			// While sliding, one extra slot is drawn on the side the strip is moving from, so no
			// gap opens.
			if (scrollOffset > 0)
			{
				first--;
				itemX -= itemHeight;
			} else if (scrollOffset < 0)
			{
				last++;
			}
			for (int i = first; i < last; i++)
			{
				// The window can run past the end, so indexes wrap modulo itemCount and negatives
				// are lifted back into range.
				int index = i % itemCount;
				if (index < 0)
				{
					index += itemCount;
				}
				int slotCenter = itemX + itemHeight / 2;
				Unit offer = sprites[index];
				// The last argument tells draw whether the unit's price exceeds the current army's
				// funds.
				offer.draw(g, slotCenter - offer.anchorX
						- offer.sprite.getWidth() / 2, rowMiddle - offer.anchorY
						+ offer.sprite.getHeight() / 2, offer.price > game.funds[game.currentArmy]);
				if (index == selectedIndex)
				{
					int cursorX = slotCenter - cursorSpec.frameWidth / 2;
					int cursorY = rowMiddle - cursorSpec.frameWidth / 2
							+ offer.sprite.getHeight() / 2;
					for (int c = 0; c < cursors.length; c++)
					{
						cursors[c].draw(g, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
					}
				}
				itemX += itemHeight;
			}

			game.horizontalArrows.drawFrame(g, 0, 0, rowMiddle, Graphics.VCENTER | Graphics.LEFT);
			game.horizontalArrows.drawFrame(g, 1, w, rowMiddle, Graphics.VCENTER | Graphics.RIGHT);
			break;
		}

		case 7:
		case 10:
		case 11:
		{
			g.setFont(GameCanvas.boldFont);
			if (iconIndex != -1)
			{
				// The portrait hangs 8 px into the left border and sits on the bottom of the inner
				// area.
				g.drawImage(game.portraits[iconIndex], -8, h, Graphics.BOTTOM | Graphics.LEFT);
			}
			int textWidth = w - leftMargin;
			g.setClip(0, 0, textWidth, this.height - 10);
			int clipTop = 0;
			int textY = 0;
			if (subItems != null)
			{
				// Title lines are centred, faded by fadeLevel and separated from the list by a
				// line. The list clip then starts below them.
				g.setColor(BattleScene.blendColor(0xffffff, colorB, fadeLevel, 5));
				for (int i = 0; i < subItems.length; i++)
				{
					GameCanvas.drawText(g, subItems[i], leftMargin + textWidth / 2, textY + centerOffset, Graphics.TOP | Graphics.HCENTER);
					textY += itemHeight;
				}

				g.setColor(10463131);
				g.drawLine(0, textY, textWidth - 1, textY);
				clipTop = textY;
			}
			int listTop = textY + offsetX;
			g.setColor(textColor);
			int first = firstVisible;
			int last = firstVisible + visibleCount;
			// As in the strip, one extra line is drawn while scrolling so the line sliding in is
			// visible.
			if (scrollOffset > 0)
			{
				first--;
				textY -= itemHeight;
			} else if (scrollOffset < 0)
			{
				last++;
			}
			int itemY = textY + (scrollOffset + offsetX);
			g.setClip(leftMargin, clipTop, textWidth, h - clipTop);
			int lineWidth = textWidth;
			if (scrollable)
			{
				lineWidth -= game.verticalArrows.frameWidth;
			}
			int lineCenter = leftMargin + lineWidth / 2;
			for (int line = first; line < last; line++)
			{
				// hidden counts how many pixels of the line fall outside the list area. The colour
				// is blended toward the background by the visible part. For example, with 16 px
				// lines and 4 px hidden, the text is drawn at 12/16 strength.
				int hidden = 0;
				if (itemY < listTop)
				{
					hidden = listTop - itemY;
				} else if (itemY + itemHeight > h - offsetX)
				{
					hidden = (itemY + itemHeight) - h + offsetX;
				}
				int color;
				if (type == 11 && line == selectedIndex)
				{
					g.setColor(5594742);
					fillBorderRect(g, 0, itemY, lineWidth, itemHeight);
					color = BattleScene.blendColor(colorB, 0xffffff, itemHeight
							- hidden, itemHeight);
				} else
				{
					color = BattleScene.blendColor(colorB, textColor, itemHeight
							- hidden, itemHeight);
				}
				g.setColor(BattleScene.blendColor(color, colorB, fadeLevel, 5));
				// A non-negative textIndent, set by initPopup, draws the lines left-aligned from
				// that x. Otherwise they are centred in the width left beside the scrollbar.
				if (textIndent >= 0)
				{
					GameCanvas.drawText(g, items[line], textIndent, itemY + centerOffset, Graphics.TOP | Graphics.LEFT);
				} else
				{
					GameCanvas.drawText(g, items[line], lineCenter, itemY + centerOffset, Graphics.TOP | Graphics.HCENTER);
				}
				itemY += itemHeight;
			}

			if (scrollable)
			{
				int arrowH = game.verticalArrows.frameHeight;
				int arrowW = game.verticalArrows.frameWidth;
				int trackW = game.verticalArrows.frameWidth / 2;
				// The track runs between the two arrows. The thumb length and position are
				// proportional to visibleCount/itemCount and firstVisible/itemCount. Example:
				// track 50, five of ten lines visible and firstVisible 5 give a 24 px thumb
				// starting 24 px down.
				int trackH = h - arrowH * 2 - 2;
				int trackX = textWidth - (arrowW + trackW) / 2;
				if (trackH > 2)
				{
					g.setColor(textColor);
					fillBorderRect(g, trackX, arrowH + 1, trackW, trackH);
					int thumbH = ((trackH - 2) * visibleCount)
							/ itemCount;
					if (thumbH < 1)
					{
						thumbH = 1;
					}
					g.setColor(2370117);
					fillBorderRect(g, trackX + 1, arrowH + ((trackH - 2) * firstVisible)
							/ itemCount
							+ 2, trackW - 2, thumbH);
					game.verticalArrows.drawFrame(g, 0, textWidth - arrowW, 0, Graphics.TOP | Graphics.LEFT);
					game.verticalArrows.drawFrame(g, 1, textWidth - arrowW, h, Graphics.BOTTOM | Graphics.LEFT);
				} else
				{
					if (firstVisible > 0)
					{
						game.verticalArrows.drawFrame(g, 0, textWidth - arrowW, 0, Graphics.TOP | Graphics.LEFT);
					}
					if (firstVisible + visibleCount < itemCount)
					{
						game.verticalArrows.drawFrame(g, 1, textWidth - arrowW, h, Graphics.BOTTOM | Graphics.LEFT);
					}
				}
			}
			if (type == 7)
			{
				// The type 7 down arrow is drawn after the clip is lifted, at the bottom-right
				// corner, reaching into the bottom border.
				g.setClip(0, 0, screenWidth, screenHeight);
				int arrowY = h;
				if ((layoutFlags & 2) == 0)
				{
					arrowY += 5;
				}
				game.verticalArrows.drawFrame(g, 1, textWidth + leftMargin, arrowY, Graphics.BOTTOM | Graphics.RIGHT);
			}
			break;
		}

		case 8:
		{
			game.drawMapFrame(g, 0, 0, width, this.height);
			int tileW = game.tiles[0].getWidth();
			int tileH = game.tiles[0].getHeight();
			int lastRow = viewRows + viewRow;
			int lastCol = viewCols + viewCol;
			int paintY = 4;
			for (int row = viewRow; row < lastRow; row++)
			{
				int paintX = 4;
				for (int col = viewCol; col < lastCol; col++)
				{
					// tileIndex maps a code to a tile image. Codes from specialTileBase upward add
					// an even offset. For example, a code of specialTileBase + 5 adds 4.
					int tile = game.tileIndex[mapData[col][row]];
					if (mapData[col][row] >= game.specialTileBase)
					{
						tile = 2 * ((mapData[col][row] - game.specialTileBase) / 2) + tile;
					}
					game.tiles[tile].paint(g, paintX, paintY);
					paintX += tileW;
				}

				paintY += tileH;
			}

			// mapObjects only switches the markers on; the markers themselves come from
			// game.units, and only units inside the visible window are drawn. Markers and arrows
			// vanish while blinkPhase is 2.
			if (mapObjects != null && blinkPhase == 0)
			{
				int left = -viewCol * tileW + 4;
				int top = -viewRow * tileH + 4;
				int count = game.units.size();
				for (int i = 0; i < count; i++)
				{
					Unit mapUnit = (Unit) game.units.elementAt(i);
					if (mapUnit.tileX >= viewCol
							&& mapUnit.tileX < lastCol
							&& mapUnit.tileY >= viewRow
							&& mapUnit.tileY < lastRow)
					{
						game.mapMarkers.drawFrame(g, game.armyKinds[mapUnit.side] - 1, mapUnit.tileX
								* tileW + left, mapUnit.tileY * tileH + top, 0);
					}
				}

			}
			if (blinkPhase == 0)
			{
				if (viewRow > 0)
				{
					game.verticalArrows.drawFrame(g, 0, w / 2, 0, Graphics.TOP | Graphics.HCENTER);
				}
				if (viewRow + viewRows < mapRows)
				{
					game.verticalArrows.drawFrame(g, 1, w / 2, h, Graphics.BOTTOM | Graphics.HCENTER);
				}
				if (viewCol > 0)
				{
					game.horizontalArrows.drawFrame(g, 0, 0, h / 2, Graphics.VCENTER | Graphics.LEFT);
				}
				if (viewCol + viewCols < mapCols)
				{
					game.horizontalArrows.drawFrame(g, 1, w, h / 2, Graphics.VCENTER | Graphics.RIGHT);
				}
			}
			break;
		}

		case 13:
		{
			int lineH = GameCanvas.boldLineHeight;
			// The label strip is centred vertically in the bar, and the label is drawn 16 px from
			// the left.
			int lineY = (this.height - lineH) / 2;
			g.setColor(BattleScene.blendColor(1645370, 0xffffff, fadeLevel, 5));
			fillBorderRect(g, 0, lineY, width, lineH);
			g.setFont(GameCanvas.boldFont);
			g.setColor(0xffffff);
			GameCanvas.drawText(g, items[selectedIndex], 16, lineY + centerOffset, Graphics.TOP | Graphics.LEFT);
			int slotX = width - itemHeight;
			// Slots are drawn from the right edge leftward one pitch apart. The selected slot uses
			// frame 1.
			for (int i = itemCount - 1; i >= 0; i--)
			{
				if (i == selectedIndex)
				{
					game.largeSlot.drawFrame(g, 1, slotX, 0, Graphics.TOP | Graphics.LEFT);
				} else
				{
					game.largeSlot.drawFrame(g, 0, slotX, 0, Graphics.TOP | Graphics.LEFT);
				}
				drawables[i].draw(g, slotX + game.largeSlot.frameWidth / 2, this.height / 2, Graphics.VCENTER | Graphics.HCENTER);
				slotX -= itemHeight;
			}

			break;
		}

		case 14:
		{
			g.setFont(GameCanvas.boldFont);
			g.setColor(BattleScene.blendColor(0xffffff, 1645370, fadeLevel, 5));
			int middle = h / 2;
			GameCanvas.drawText(g, items[selectedIndex], w / 2, (h - GameCanvas.boldBaseline) / 2, Graphics.TOP | Graphics.HCENTER);
			game.horizontalArrows.drawFrame(g, 0, 0, middle, Graphics.VCENTER | Graphics.LEFT);
			game.horizontalArrows.drawFrame(g, 1, w, middle, Graphics.VCENTER | Graphics.RIGHT);
			break;
		}

		case 15:
		{
			// Finds the top and bottom of the current page in the children's coordinates. Later
			// pages are shifted up so their top lands just under the top bar. Example: pages of
			// 180 and 176 on page 1 give top 180, bottom 356 and a shift of -180 plus the bar
			// height.
			int columnTop = 0;
			int shiftY = 0;
			int columnBottom = columnHeights[0];
			for (int col = 1; col <= currentColumn; col++)
			{
				columnTop = columnBottom;
				columnBottom += columnHeights[col];
			}

			if (currentColumn > 0)
			{
				shiftY = -columnTop + game.topBar.frameHeight;
			}
			for (int i = 0; i < children.size(); i++)
			{
				Screen child = (Screen) children.elementAt(i);
				// A child is painted on the page where its top lies; the focused one is
				// highlighted.
				if (child.targetY >= columnTop && child.targetY < columnBottom)
				{
					child.paintContent(g, 0, shiftY, i == focusIndex);
				}
			}

			g.setClip(0, 0, game.viewWidth, game.viewHeight);
			// Later pages get a filled top bar with an up arrow. Any page before the last gets its
			// area below the page filled and a down arrow. Both arrows bob by blinkPhase.
			if (currentColumn > 0)
			{
				g.setColor(2370117);
				g.fillRect(0, 0, screenWidth, game.topBar.frameHeight);
				game.verticalArrows.drawFrame(g, 0, game.viewWidth / 2, -blinkPhase, Graphics.TOP | Graphics.HCENTER);
			}
			if (currentColumn < columnCount)
			{
				g.setColor(2370117);
				int bottomY = columnHeights[currentColumn];
				if (currentColumn > 0)
				{
					bottomY += game.topBar.frameHeight;
				}
				g.fillRect(0, bottomY, screenWidth, game.viewHeight - bottomY);
				game.verticalArrows.drawFrame(g, 1, game.viewWidth / 2, game.viewHeight + blinkPhase, Graphics.BOTTOM | Graphics.HCENTER);
			}
			break;
		}
		}
		g.translate(-drawX, -drawY);
		g.setClip(0, 0, screenWidth, screenHeight);
		// Soft keys are drawn only for the panel that is the canvas's current screen and that
		// accepts input.
		if (canvas.screen == this && state == 2)
		{
			if (enabledFlags[0])
			{
				game.drawSoftKey(g, BattleScene.leftSoftKey, 0, game.viewHeight);
			}
			if (enabledFlags[1])
			{
				game.drawSoftKey(g, BattleScene.rightSoftKey, 1, game.viewHeight);
			}
		}
	}

	public static final void drawBox(Graphics g, int x, int y, int width,
			int height, int layoutFlags) {
		// With equal colours, drawTiledFrame draws no gradient and so never blends with stateMax
		// 0.
		drawTiledFrame(g, x, y, width, height, layoutFlags, 2370117, 2370117,
				0, 0);
	}

	
	/**
	 * Fills the box and draws a border from game.frameTiles. Frames 0, 2, 5 and 7 are the corners,
	 * 1 and 6 the top and bottom edges, and 3 and 4 the left and right edges. clipRect narrows the
	 * current clip, so callers reset the clip afterwards.
	 */
	public static final void drawTiledFrame(Graphics g, int gx, int gy,
			int gw, int gh, int layoutFlags, int color1, int color2,
			int state, int stateMax) {
		
		Cursor cursor = game.frameTiles;
		g.clipRect(gx, gy, gw, gh);
		g.setColor(color1);
		g.fillRect(gx, gy, gw, gh);//添加固定底色
		// With two colours, gh / 4 one-pixel lines start 5 px down and blend from color2 toward
		// color1 by i/segCount. Each line is then faded toward color1 by state/stateMax. A 40 px
		// box gets 10 lines.
		if (color2 != color1) {
			int segCount = gh / 4;
			int startY = gy + 5;
			for (int i = 0; i < segCount; i++) {
				int fadeColor = BattleScene.blendColor(
						BattleScene.blendColor(color2, color1, i, segCount), color1,
						state, stateMax);
				g.setColor(fadeColor);
				g.fillRect(gx, startY, gw, 1);
				startY++;
			}
		}
		// Edge tiles fill the width minus both corners, plus one for a partial tile and one for
		// each side that has no border. Example: width 100 and 8 px tiles give 10, plus 1 for the
		// 4 px remainder, which is 11 tiles from x + 8.
		if (layoutFlags != 15) {
			boolean left = (layoutFlags & 4) == 0;
			boolean right = (layoutFlags & 8) == 0;
			boolean top = (layoutFlags & 1) == 0;
			boolean bottom = (layoutFlags & 2) == 0;

			int horizCount = gw / cursor.frameWidth - 2;
			if (gw % cursor.frameWidth != 0) {
				horizCount++;
			}
			if (!left) {
				horizCount++;
			}
			if (!right) {
				horizCount++;
			}

			int vertCount = gh / cursor.frameHeight - 2;
			if (gh % cursor.frameHeight != 0) {
				vertCount++;
			}
			if (!top) {
				vertCount++;
			}
			if (!bottom) {
				vertCount++;
			}

			int posX = gx;
			if (left) {
				posX += cursor.frameWidth;
			}

			int bottomEdge = gy + gh - cursor.frameHeight;
			for (int col = 0; col < horizCount; col++) {
				if (top) {
					cursor.drawFrame(g, 1, posX, gy, 0);
				}
				if (bottom) {
					cursor.drawFrame(g, 6, posX, bottomEdge, 0);
				}
				posX += cursor.frameWidth;
			}

			int posY = gy;
			if (top) {
				posY += cursor.frameHeight;
			}

			int rightEdge = gx + gw - cursor.frameWidth;
			for (int row = 0; row < vertCount; row++) {
				if (left) {
					cursor.drawFrame(g, 3, gx, posY, 0);
				}
				if (right) {
					cursor.drawFrame(g, 4, rightEdge, posY, 0);
				}
				posY += cursor.frameHeight;
			}

			if (left && top) {
				cursor.drawFrame(g, 0, gx, gy, 0);
			}
			if (right && top) {
				cursor.drawFrame(g, 2, rightEdge, gy, 0);
			}
			if (left && bottom) {
				cursor.drawFrame(g, 5, gx, bottomEdge, 0);
			}
			if (right && bottom) {
				cursor.drawFrame(g, 7, rightEdge, bottomEdge, 0);
			}
		}
	}

	public static final void releaseResources() {
		// Drops the cached resources and the static menu images so they can be reclaimed. The type
		// 0 paint skips its animation while menuAnimation is null.
		ResourceManager.clear();
		BattleScene.menuAnimation = null;
		BattleScene.menuOverlay = null;
		BattleScene.menuFrames = null;
		BattleScene.menuTitle = null;
	}
}
