/*
 * Plays a two-sided battle cutscene on a fixed 320-pixel layout: initAttack and initDefend load
 * each side's troop figures, portrait, spark and terrain backdrop, and paint then draws one frame
 * per call. Each paint draws the scrolling backdrop, then runState advances a single state machine
 * whose transitions all go through setState. setState loads, positions or replays assets as each
 * phase begins. Fields such as offsetX/offsetY, the scroll positions and passX carry motion from
 * frame to frame, and shake moves the shared origin during combat. The default branch of setState
 * ends the battle, returns the scene to its map state and releases the assets.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BattleAnimation {

	/**
	 * Terrain codes read at the attacker's and defender's tiles; loadAttackBg and loadDefendBg map
	 * each one to a backdrop set.
	 */
	private byte bgIndexA;
	private byte bgIndexB;

	/**
	 * One sprite per troop figure on each side; numberSprites holds two digit sprites, index 0 for
	 * ones and index 1 for tens.
	 */
	ResourceManager[] attackSprites, defendSprites, numberSprites;
	ResourceManager attackSpark, defendSpark;

	// 战斗时的背景图
	Image bgBase;
	/**
	 * Element 0 is the far strip and element 1 the near strip; the A pair is drawn while state <
	 * State_ATTACK_P05_SCROLLING_OUT and the B pair from then on.
	 */
	Image[] bgFrontA = new Image[2];
	Image[] bgFrontB = new Image[2];

	/**
	 * Shown through showDamage, which renders only a ones and a tens digit.
	 */
	int attackDamage, defendDamage;

	/**
	 * Starts at 0 (State_ATTACK_P01_ATTACK) by default initialisation, so both initAttack and
	 * initDefend must run before the first paint, which reads both sides' sprites, portraits and
	 * backdrops.
	 */
	int state;
	/**
	 * The numeric order matters: drawBackground picks the attacker or defender backdrop with state
	 * < State_ATTACK_P05_SCROLLING_OUT.
	 */
	final static int 
	State_ATTACK_P01_ATTACK = 0, State_ATTACK_P02_ATTACK_BACK 	   = 1, State_ATTACK_P03_SCROLLING_IN 	    	= 2, State_ATTACK_P04_SCROLLING_PASS 	= 3,	State_ATTACK_P05_SCROLLING_OUT      = 4,
	State_ATTACK_P06_COMBAT        = 5, State_ATTACK_P07_CAUSE_DAMAGE 	  = 6, State_ATTACK_P08_COUNTERATTACK     = 7, State_DEFEND_P01_SCROLLING_IN  = 8,
	State_DEFEND_P02_SCROLLING_PASS = 9, State_DEFEND_P03_SCROLLING_OUT = 10,State_DEFEND_P04_COMBAT 			= 11, State_DEFEND_P05_CAUSE_DAMAGE = 12,
	State_END						         = 13;

	//每个士兵精灵代表的生命值
	static final int[] unitCapacities = {20, 20, 20, 20, 
		20, 33, 33, 33, 
		100, 100, 20};

	/**
	 * The offset tables below are computed from these values once, at class initialisation, so
	 * later changes to screenWidth or horizonOffset do not move figures already laid out by them.
	 */
	static int screenWidth = 320;//屏幕的宽度
	static int  horizonOffset = 50, horizonBase = 200;//地平线的偏移设置，和侵蚀地平线的形状
	//按士兵数量排列的位置偏移
	static final int[][] xOffsets={
		{screenWidth/3},
		{screenWidth/4, screenWidth/4},
		{screenWidth*2/6, screenWidth/6, screenWidth*2/6},
		{screenWidth/8, screenWidth*3/8, screenWidth/8, screenWidth*3/8},
		{screenWidth*3/9, screenWidth/9, screenWidth*2/9, screenWidth*3/9, screenWidth/9},
	};	
	/**
	 * Row n-1 of xOffsets and yOffsets gives the offsets for a squad of n figures, with rows for 1
	 * to 5 figures only. For example, 3 figures get x offsets 106, 53, 106 and y offsets 16, 25,
	 * 33.
	 */
	static final int[][] yOffsets={
		{horizonOffset/2},
		{horizonOffset/3, horizonOffset*2/3},
		{horizonOffset/3, horizonOffset/2, horizonOffset*2/3},
		{horizonOffset/3, horizonOffset/3, horizonOffset*2/3, horizonOffset*2/3},
		{horizonOffset/3, horizonOffset/3, horizonOffset/2, horizonOffset*2/3, horizonOffset*2/3},
	};	
	BattleScene scene;
	Unit attackUnit, defendUnit;	//攻击，防御队员的类型		
	Image frameImage, attackPortrait, defendPortrait;	//左右两边底部框，攻防双方的头像
	/**
	 * Read when the attacker's damage has finished rising. If it is true and attackWiped is false,
	 * the defender counterattacks; otherwise the animation ends.
	 */
	boolean attackOver;
	/**
	 * Origin of every battle drawing; shake moves it and resetFlash puts it back to 0, 18.
	 */
	int offsetY = 18, offsetX = 0;
	Image passImage;
	/**
	 * Left edge of the transition image, which drawPass moves left by passSpeed each frame. The
	 * attacker's pass starts from this initial value, and setState resets it to screenWidth only
	 * before the defender's pass.
	 */
	int passX = screenWidth;//初始不可见
	/**
	 * FROM_LEFT_TO_RIGHT figures run across the screen to strike; FROM_RIGHT_TO_LEFT figures stay
	 * hidden while only the spark plays on the target.
	 */
	int attackDir = 0, defendDir = 0; //攻击方、防御方的攻击方向标识
	int passSpeed = 36; //过图的速度
	/**
	 * Set when countUnits returns 0 in either damage phase; it blocks the counterattack.
	 */
	boolean attackWiped;
	//背景图层的相对偏移
	int scrollA = 0, scrollB = -screenWidth, scrollC = 0, scrollD = screenWidth, 
	bgFrontYA = 15, bgFrontYB; 
	/**
	 * A/B are two copies of the far strip and C/D two copies of the near strip, one screenWidth
	 * apart so together they tile the width. The near strip moves 8 px a frame against the far
	 * strip's 4 px, which gives the parallax.
	 */
	int scrollStep = 4, scrollStepB = 8;//背景两张图的滚动的速度
	/**
	 * While flashing, each backdrop frame calls shake and alternates a red or black fill;
	 * flashCount picks the step.
	 */
	boolean flashing;
	int flashCount;
	int moveStep = 8;

	/**
	 * Both digit sprites load the same number resource, so each can show any digit. A failed frame
	 * load is only printed.
	 */
	public BattleAnimation(BattleScene battleScene) {
		this.scene = battleScene;

		numberSprites = new ResourceManager[2];

		numberSprites[0] = new ResourceManager("/" + "fight/num" + ".sprite",
				"/" + "fight/num" + ".png");
		numberSprites[1] = new ResourceManager("/" + "fight/num" + ".sprite",
				"/" + "fight/num" + ".png");

		try {
			frameImage = Image.createImage("/fight/frame.png");
		} catch (IOException e) {
			e.printStackTrace();
		}


	}

	/**
	 * Builds the attacker's squad, one sprite per figure from countUnits, placed on the left side.
	 * It also loads the portrait and spark and puts the tile's backdrop into bgFrontA. For type 9,
	 * every file name also carries kind - 1.
	 */
	public final void initAttack(BattleScene scene, Unit attackUnit) {

		this.attackUnit = attackUnit;
		//获取攻击者动画数量
		int num = countUnits(attackUnit);
		//创建攻击者精灵动画数组
		attackSprites = new ResourceManager[num];

		if (attackUnit.type != 9) {
			try {
				attackPortrait = Image.createImage("/fight/h" + (attackUnit.type) + ".png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				attackPortrait = Image.createImage("/fight/h" + (attackUnit.type) + other + (attackUnit.kind - 1) + ".png");						
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		for (int i = 0; i < attackSprites.length; i++) {


			try{

				if (attackUnit.type != 9) {
					attackSprites[i] = new ResourceManager("/"
							+ "fight/b" + (attackUnit.type) +".sprite" , "/"
							+ "fight/b" + (attackUnit.type) +".png"); 
				}else{
					attackSprites[i] = new ResourceManager("/"
							+ "fight/b" + (attackUnit.type) + other + (attackUnit.kind - 1) +".sprite" , "/"
							+ "fight/b" + (attackUnit.type) + other + (attackUnit.kind - 1) +".png");

				}
				// For a one-figure squad: x = 0 + 106, y = 18 + 120 + 25 = 163.
				attackSprites[i].setPosition(offsetX + xOffsets[num - 1][i] , offsetY + (140 - 20) + yOffsets[num - 1][i]);
			}catch (Exception e) {
				System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!");
			}

		}

		// Loops for now; setState turns looping off for right-to-left attackers so that spark's
		// animationDone can end the combat phase.
		attackSpark = createSpark(attackUnit.type);
		attackSpark.setLooping(true);
		attackDir = getSparkDir(attackUnit.type);

		bgIndexA = scene.terrainAt(attackUnit.tileX, attackUnit.tileY);
		loadAttackBg(bgIndexA);

	}

	/**
	 * Mirrors initAttack for the defender, but measures x from the right edge. A lone defender
	 * sits at 320 - 106 = 214. The backdrop goes into bgFrontB.
	 */
	public final void initDefend(BattleScene scene, Unit defendUnit) {

		this.defendUnit = defendUnit;
		//获取防御者动画数量
		int num = countUnits(defendUnit);

		//创建防御者精灵动画数组

		defendSprites = new ResourceManager[num];

		if (defendUnit.type != 9){
			try {
				defendPortrait = Image.createImage("/fight/h" + (defendUnit.type) + ".png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				defendPortrait = Image.createImage("/fight/h" + (defendUnit.type) + other + (defendUnit.kind - 1) + ".png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		for (int i = 0; i < defendSprites.length; i++) {

			if (defendUnit.type != 9) {
				defendSprites[i] = new ResourceManager("/"
						+ "fight/b" + (defendUnit.type) +".sprite" , "/"
						+ "fight/b" + (defendUnit.type) +".png"); 
			}else{
				defendSprites[i] = new ResourceManager("/"
						+ "fight/b" + (defendUnit.type) + other + (defendUnit.kind - 1) +".sprite" , "/"
						+ "fight/b" + (defendUnit.type) + other + (defendUnit.kind - 1) +".png"); 
			}

			defendSprites[i].setPosition(offsetX + screenWidth - xOffsets[num - 1][i] , offsetY + (140 - 20) + yOffsets[num - 1][i]);
		}

		defendSpark = createSpark(defendUnit.type);
		defendSpark.setLooping(true);
		defendDir = getSparkDir(defendUnit.type);

		bgIndexB = scene.terrainAt(defendUnit.tileX, defendUnit.tileY);
		loadDefendBg(bgIndexB);

	}

	/**
	 * Types 0 through 10 all load the same spark resource; any other type returns null, so callers
	 * need a type in that range.
	 */
	public final ResourceManager createSpark(int type) {

		ResourceManager spark = null;

		switch (type) {
		case 0:
			spark = new ResourceManager("/" + "fight/spark" + ".sprite", "/"
					+ "fight/spark" + ".png");
			break;
		case 1:
			spark = new ResourceManager("/" + "fight/spark" + ".sprite", "/"
					+ "fight/spark" + ".png");
			break;
		case 2:
			spark = new ResourceManager("/" + "fight/spark" + ".sprite", "/"
					+ "fight/spark" + ".png");
			break;
		case 3:
			spark = new ResourceManager("/" + "fight/spark" + ".sprite", "/"
					+ "fight/spark" + ".png");
			break;
		case 4:
			spark = new ResourceManager("/" + "fight/spark" + ".sprite", "/"
					+ "fight/spark" + ".png");
			break;
		case 5:
			spark = new ResourceManager("/" + "fight/spark" + ".sprite", "/"
					+ "fight/spark" + ".png");
			break;
		case 6:
			spark = new ResourceManager("/" + "fight/spark" + ".sprite", "/"
					+ "fight/spark" + ".png");
			break;
		case 7:
			spark = new ResourceManager("/" + "fight/spark" + ".sprite", "/"
					+ "fight/spark" + ".png");
			break;
		case 8:
			spark = new ResourceManager("/" + "fight/spark" + ".sprite", "/"
					+ "fight/spark" + ".png");
			break;

		case 9:
			spark = new ResourceManager("/" + "fight/spark" + ".sprite", "/"
					+ "fight/spark" + ".png");
			break;
		case 10:
			spark = new ResourceManager("/" + "fight/spark" + ".sprite", "/"
					+ "fight/spark" + ".png");
			break;
		default:
			break;
		}
		return spark;

	}

	public final static int FROM_LEFT_TO_RIGHT = 0, FROM_RIGHT_TO_LEFT = 1;

	/**
	 * Types 1, 2, 3 and 7 give FROM_RIGHT_TO_LEFT; every other type, listed or not, gives
	 * FROM_LEFT_TO_RIGHT.
	 */
	private int getSparkDir(int type) {
		switch (type) {
		case 0:
			return FROM_LEFT_TO_RIGHT;
		case 1: 
			return FROM_RIGHT_TO_LEFT;
		case 2:
			return FROM_RIGHT_TO_LEFT;
		case 3:
			return FROM_RIGHT_TO_LEFT;
		case 4:
			return FROM_LEFT_TO_RIGHT;
		case 5:
			return FROM_LEFT_TO_RIGHT;
		case 6:
			return FROM_LEFT_TO_RIGHT;
		case 7:
			return FROM_RIGHT_TO_LEFT;
		case 8:
			return FROM_LEFT_TO_RIGHT;
		case 9:
			return FROM_LEFT_TO_RIGHT;
		case 10:
			return FROM_LEFT_TO_RIGHT;
		default:
			return FROM_LEFT_TO_RIGHT;
		}
	}

	/**
	 * Groups terrain codes into backdrop sets: 0–2 give 0, 3–4 give 1, 5–6 give 2 and 7–9 give 3,
	 * and any other code keeps 0. For example, terrain 5 loads bf_2_0.png and bf_2_1.png. bgBase
	 * is loaded once and shared by both sides.
	 */
	public final void loadAttackBg(int bgIndex) {
		int index = 0;
		switch (bgIndex) {
		case 0:
		case 1:
		case 2:
			index = 0;
			break;
		case 3:
		case 4:
			index = 1;
			break;
		case 5:
		case 6:
			index = 2;
			break;
		case 7:
		case 8:
		case 9:
			index = 3;
			break;

		}

		try {

			if (bgBase == null) {
				bgBase = Image.createImage("/fight/bf_0.png");
			}

			bgFrontA[0] = Image.createImage("/fight/" + "bf" + "_" + index
					+ "_0" + ".png");
			bgFrontA[1] = Image.createImage("/fight/" + "bf" + "_" + index
					+ "_1" + ".png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same grouping as loadAttackBg, but fills bgFrontB for the defender.
	 */
	public final void loadDefendBg(int bgIndex) {
		int index = 0;

		switch (bgIndex) {
		case 0:
		case 1:
		case 2:
			index = 0;
			break;
		case 3:
		case 4:
			index = 1;
			break;
		case 5:
		case 6:
			index = 2;
			break;
		case 7:
		case 8:
		case 9:
			index = 3;
			break;
		default:
			break;
		}


		try {

			if (bgBase == null) {
				bgBase = Image.createImage("/fight/bf_0.png");
			}
			bgFrontB[0] = Image.createImage("/fight/" + "bf" + "_" + index
					+ "_0" + ".png");
			bgFrontB[1] = Image.createImage("/fight/" + "bf" + "_" + index
					+ "_1" + ".png");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The figure count is hp divided by the type's capacity per figure, rounded up, except that hp
	 * of exactly 100 is never rounded up. Capacity 33 with hp 70 gives 2 remainder 4, so 3
	 * figures; hp 100 gives 3; capacity 20 with hp 100 gives 5; hp 0 gives 0. unit.type indexes
	 * unitCapacities, so it must be 0–10.
	 */
	public final int countUnits(Unit unit) {
		int num = unit.hp / unitCapacities[unit.type];

		if (unit.hp != 100
				&& unit.hp % unitCapacities[unit.type] > 0) {
			num++;
		}

		System.out.println("num=" + num);

		return num;
	}
	final static  String other = "";
	/**
	 * The backdrop is drawn first so the figures land on top; the frame, portraits and unit info
	 * are drawn last as an overlay. The defender's portrait is mirrored to face the attacker's.
	 */
	public final void paint(Graphics g) throws Exception {
		drawBackground(g);
		runState(g);
		// Reaching State_END runs release, which nulls the overlay images, so this frame stops
		// before drawing them.
		if (state == State_END) {
			// the last state has released the pictures
			return;
		}
		g.drawImage(frameImage, GameCanvas.screenWidth, GameCanvas.screenHeight,
				Graphics.RIGHT | Graphics.BOTTOM);
		g.drawImage(attackPortrait, 0, GameCanvas.screenHeight,
				Graphics.LEFT | Graphics.BOTTOM);
		g.drawRegion(defendPortrait, 0, 0, defendPortrait.getWidth(),
				defendPortrait.getHeight(), Sprite.TRANS_MIRROR,
				GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.RIGHT
				| Graphics.BOTTOM);

		scene.drawUnitInfo(g, attackUnit, defendUnit, 0);
	}

	/**
	 * Each case paints and, in most cases, advances its figures, then checks its exit condition.
	 * Only element 0 of a squad is tested for position or animationDone, so both squads need at
	 * least one figure.
	 */
	private void runState(Graphics g) {
		switch (state) {
		case State_ATTACK_P01_ATTACK:

			for (int i = 0; i < attackSprites.length; i++) {
				attackSprites[i].paint(g);
				attackSprites[i].nextFrame();
			}

			if (attackSprites[0].animationDone) {
				setState(State_ATTACK_P02_ATTACK_BACK);
			}

			break;

		case State_ATTACK_P02_ATTACK_BACK:
			for (int i = 0; i < attackSprites.length; i++) {
				attackSprites[i].paint(g);
				attackSprites[i].nextFrame();
			}

			if (attackSprites[0].animationDone) {
				setState(State_ATTACK_P03_SCROLLING_IN);
			}
			break;

		case State_ATTACK_P03_SCROLLING_IN:

			for (int i = 0; i < attackSprites.length; i++) {
				attackSprites[i].paint(g);
				attackSprites[i].nextFrame();
				// Figures run 8 px a frame in their spark direction; the phase ends as soon as the
				// first figure is past either screen edge.
				if (attackDir == FROM_LEFT_TO_RIGHT) {
					attackSprites[i].move(8, 0);

				} else if (attackDir == FROM_RIGHT_TO_LEFT) {
					attackSprites[i].move(-8, 0);

				}
			}

			if (attackSprites[0].getX() > screenWidth ){
				setState(State_ATTACK_P04_SCROLLING_PASS); // 过图片，该盖背景
				return;
			}

			if (attackSprites[0].getX() < 0){
				setState(State_ATTACK_P04_SCROLLING_PASS); // 过图片，该盖背景
				return;
			}

			break;

		case State_ATTACK_P04_SCROLLING_PASS:

			drawPass(g);

			// Ends once the whole pass image has left the left edge.
			if (passX + passImage.getWidth() < 0) {
				setState(State_ATTACK_P05_SCROLLING_OUT);
			}
			break;

		case State_ATTACK_P05_SCROLLING_OUT:

			// Only left-to-right attackers are drawn here. They run in from one screen width off
			// to the left, where setState placed them, while the defenders stand mirrored at home.
			for (int i = 0; i < attackSprites.length; i++) {
				if (attackDir == FROM_LEFT_TO_RIGHT) {
					attackSprites[i].paint(g);

					attackSprites[i].nextFrame();

					attackSprites[i].move(8, 0);
				}
			}

			for (int i = 0; i < defendSprites.length; i++) {
				defendSprites[i].setTransform(Sprite.TRANS_MIRROR);
				defendSprites[i].paint(g);
				defendSprites[i].nextFrame();
			}

			// A lone figure starting at 106 - 320 = -214 needs 47 frames of 8 px to reach x ≥ 160.
			if (attackDir == FROM_LEFT_TO_RIGHT
					&& attackSprites[0].getX() >= screenWidth/2) {
				setState(State_ATTACK_P06_COMBAT);
				return;
			}

			if (attackDir == FROM_RIGHT_TO_LEFT) {
				setState(State_ATTACK_P06_COMBAT);
				return;
			}

			break;

		// The single attackSpark is re-centred on each defender figure in turn and painted there,
		// so it shows on every figure in the same frame.
		case State_ATTACK_P06_COMBAT:
			for (int i = 0; i < attackSprites.length; i++) {
				if (attackDir == FROM_LEFT_TO_RIGHT) {
					attackSprites[i].paint(g);
					attackSprites[i].nextFrame();
				}
			}

			for (int i = 0; i < defendSprites.length; i++) {
				defendSprites[i].setTransform(Sprite.TRANS_MIRROR);
				defendSprites[i].paint(g);
				defendSprites[i].nextFrame();

				attackSpark.setPosition(
						defendSprites[i].getX() + defendSprites[i].getWidth()
						/ 2 - attackSpark.getWidth() / 2,
						defendSprites[i].getY() + defendSprites[i].getHeight()
						/ 2 - attackSpark.getHeight() / 2);

				attackSpark.paint(g);
				attackSpark.nextFrame();
			}

			// Left-to-right waits for the first attacker's strike to finish; right-to-left waits
			// for the spark, which setState made non-looping.
			if (attackDir == FROM_LEFT_TO_RIGHT
					&& attackSprites[0].animationDone) {
				setState(State_ATTACK_P07_CAUSE_DAMAGE);
				return;
			}

			if (attackDir == FROM_RIGHT_TO_LEFT && attackSpark.animationDone) {
				setState(State_ATTACK_P07_CAUSE_DAMAGE);
				return;
			}

			break;

		case State_ATTACK_P07_CAUSE_DAMAGE:

			for (int i = 0; i < attackSprites.length; i++) {
				if (attackDir == FROM_LEFT_TO_RIGHT) {
					attackSprites[i].paint(g);
					attackSprites[i].nextFrame();
				}
			}

			// Defenders are painted without nextFrame, so they hold the frame their new action
			// starts on.
			for (int i = 0; i < defendSprites.length; i++) {
				defendSprites[i].setTransform(Sprite.TRANS_MIRROR);
				defendSprites[i].paint(g);
			}

			// drawNumbers reports true once the damage digits have risen high enough.
			if (drawNumbers(g)) {
				if (attackOver && !attackWiped) {
					setState(State_ATTACK_P08_COUNTERATTACK);
				} else {
					setState(State_END);
				}
			}

			break;

		case State_ATTACK_P08_COUNTERATTACK:
			for (int i = 0; i < defendSprites.length; i++) {
				defendSprites[i].setTransform(Sprite.TRANS_MIRROR);
				defendSprites[i].paint(g);
				defendSprites[i].nextFrame();
			}

			if (defendSprites[0].animationDone) {
				setState(State_DEFEND_P01_SCROLLING_IN);
			}
			break;

		// The defenders are mirrored, so FROM_LEFT_TO_RIGHT moves them left (-8) and the other
		// direction moves them right.
		case State_DEFEND_P01_SCROLLING_IN:
			for (int i = 0; i < defendSprites.length; i++) {
				defendSprites[i].setTransform(Sprite.TRANS_MIRROR);
				defendSprites[i].paint(g);
				defendSprites[i].nextFrame();
				if (defendDir == FROM_LEFT_TO_RIGHT) {
					defendSprites[i].move(-8, 0);
				} else {
					defendSprites[i].move(8, 0);
				}
			}

			if (defendDir == FROM_LEFT_TO_RIGHT
					&& defendSprites[0].getX() < 0) {
				setState(State_DEFEND_P02_SCROLLING_PASS);
				return;
			}

			if (defendSprites[0].getX() > screenWidth) {
				setState(State_DEFEND_P02_SCROLLING_PASS);
			}

			break;

		case State_DEFEND_P02_SCROLLING_PASS:
			drawPass(g);
			if (passX + passImage.getWidth() < 0) {
				setState(State_DEFEND_P03_SCROLLING_OUT);
			}
			break;

		case State_DEFEND_P03_SCROLLING_OUT:

			// The attackers stand at home, where setState put them, while the defender's strike
			// plays.
			for (int i = 0; i < attackSprites.length; i++) {
				attackSprites[i].paint(g);
				attackSprites[i].nextFrame();
			}

			if (defendDir == FROM_LEFT_TO_RIGHT) {
				for (int i = 0; i < defendSprites.length; i++) {
					defendSprites[i].setTransform(Sprite.TRANS_MIRROR);
					defendSprites[i].paint(g);

					defendSprites[i].nextFrame();

					defendSprites[i].move(-8, 0);

				}
			}

			// Left-to-right defenders come in from the right until the first one is within its own
			// width of the centre line.
			if ((defendDir == FROM_LEFT_TO_RIGHT)
					&& (defendSprites[0].getX() <= screenWidth / 2 + defendSprites[0].getWidth())

					) {

				setState(State_DEFEND_P04_COMBAT);
				return;
			}

			if (defendDir == FROM_RIGHT_TO_LEFT) {
				setState(State_DEFEND_P04_COMBAT);
				return;
			}

			break;

		case State_DEFEND_P04_COMBAT:
			// The one defendSpark is re-centred on every attacker figure each frame.
			for (int i = 0; i < attackSprites.length; i++) {

				attackSprites[i].paint(g);
				attackSprites[i].nextFrame();

				defendSpark.setPosition(
						attackSprites[i].getX() + attackSprites[i].getWidth()
						/ 2 - defendSpark.getWidth() / 2,
						attackSprites[i].getY() + attackSprites[i].getHeight()
						/ 2 - defendSpark.getHeight() / 2);

				defendSpark.paint(g);
				defendSpark.nextFrame();
			}

			if (defendDir == FROM_LEFT_TO_RIGHT) {
				for (int i = 0; i < defendSprites.length; i++) {
					defendSprites[i].setTransform(Sprite.TRANS_MIRROR);
					defendSprites[i].paint(g);
					defendSprites[i].nextFrame();
				}
			}

			if (defendDir == FROM_LEFT_TO_RIGHT
					&& defendSprites[0].animationDone) {
				setState(State_DEFEND_P05_CAUSE_DAMAGE);
				return;
			}

			if (defendDir == FROM_RIGHT_TO_LEFT && defendSpark.animationDone) {
				setState(State_DEFEND_P05_CAUSE_DAMAGE);
				return;
			}

			break;

		case State_DEFEND_P05_CAUSE_DAMAGE:
			// Attackers are painted without nextFrame, so they hold the start frame of their hit
			// or fall action.
			for (int i = 0; i < attackSprites.length; i++) {
				attackSprites[i].paint(g);
			}

			if (defendDir == FROM_LEFT_TO_RIGHT) {
				for (int i = 0; i < defendSprites.length; i++) {
					defendSprites[i].setTransform(Sprite.TRANS_MIRROR);
					defendSprites[i].paint(g);
					defendSprites[i].nextFrame();
				}
			}

			if (drawNumbers(g)) {
				setState(State_END);
			}

			break;

		case State_END:
			break;

		default:
			break;

		}
	}

	/**
	 * The ones digit goes to sprite 0 and the tens digit to sprite 1 as action indexes, with the
	 * tens placed one sprite width to the left. For example, 47 gives actions 7 and 4.
	 */
	private void showDamage(int damage, int x, int y) {
		System.out.println("_____________(byte) (num % 10)=" + (byte) (damage % 10));
		System.out.println("_____________(byte) (num / 10)=" + (byte) (damage % 10));
		numberSprites[0].setAction((byte) (damage % 10));
		numberSprites[1].setAction((byte) (damage / 10));
		numberSprites[0].setPosition(x , y);
		numberSprites[1].setPosition(x - numberSprites[1].getWidth(), y);
	}

	/**
	 * The digits rise 8 px a frame and report true once the ones digit is above offsetY + 80 (240
	 * - 60 - 2·50), which is y < 98 at the usual origin. Until then they report false.
	 */
	private boolean drawNumbers(Graphics g) {

		boolean done = false;

		if (numberSprites[0].getY() < offsetY+ 240-60-horizonOffset * 2 ){
			done = true;
			return done;
		}

		numberSprites[0].paint(g);
		numberSprites[1].paint(g);

		numberSprites[0].nextFrame();
		numberSprites[1].nextFrame();

		numberSprites[0].move(0, -8);
		numberSprites[1].move(0, -8);

		return done;

	}

	/**
	 * Moves before drawing, and fills black everywhere right of the image so the area it has
	 * crossed stays covered.
	 */
	final void drawPass(Graphics g) {
		 passX -= passSpeed;
		g.drawImage(passImage, passX, offsetY, 0);
		g.setColor(0x000000);
		g.fillRect(passX + passImage.getWidth(), offsetY, screenWidth - passX, passImage.getHeight());
	}

	/**
	 * Stores the new state and does that phase's entry work. Any value without a case, State_END
	 * included, falls to the default, which ends the battle.
	 */
	final void setState(int newState) {

		switch (newState) {
		case State_ATTACK_P01_ATTACK:
			state = State_ATTACK_P01_ATTACK;
			break;
		case State_ATTACK_P02_ATTACK_BACK:
			state = State_ATTACK_P02_ATTACK_BACK;
			for (int i = 0; i < attackSprites.length; i++) {
				attackSprites[i].playAction(1, false);
			}
			break;
		case State_ATTACK_P03_SCROLLING_IN:
			state = State_ATTACK_P03_SCROLLING_IN;
			for (int i = 0; i < attackSprites.length; i++) {
				attackSprites[i].setAction(2);
			}
			break;
		case State_ATTACK_P04_SCROLLING_PASS:
			state = State_ATTACK_P04_SCROLLING_PASS;
			try {
				// passX is not reset here, so the attacker's pass starts from wherever passX
				// currently is.
				passImage = Image.createImage("/fight/pass.png"); // 过图片
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case State_ATTACK_P05_SCROLLING_OUT:
			state = State_ATTACK_P05_SCROLLING_OUT;
			passImage = null;

			for (int i = 0; i < attackSprites.length; i++) {
				if(attackSprites[i].isVisible()){
					attackSprites[i].setAction(2);
					// Placed one screen width left of its home slot so P05 can run it back in.
					attackSprites[i].setPosition(offsetX - screenWidth + xOffsets[attackSprites.length-1][i], offsetY+ (140 - 20) + yOffsets[attackSprites.length-1][i]);
				}
			}

			for (int i = 0; i < defendSprites.length; i++) {
				if(defendSprites[i].isVisible()){
					defendSprites[i].setAction(0);
					// Defenders go back to their home slots, facing the incoming attacker, with
					// action 0.
					defendSprites[i].setPosition(offsetX + screenWidth - xOffsets[defendSprites.length-1][i], offsetY+ (140 - 20) + yOffsets[defendSprites.length-1][i]);
				}
			}
			break;
		case State_ATTACK_P06_COMBAT:
			state = State_ATTACK_P06_COMBAT;
			startFlash();
			for (int i = 0; i < attackSprites.length; i++) {
				attackSprites[i].playAction(3, false);
			}

			for (int i = 0; i < defendSprites.length; i++) {
				defendSprites[i].playAction(4, false);
			}

			// The defender x terms cancel, so this is offsetX + screenWidth - 2; runState
			// re-centres the spark on each defender anyway.
			attackSpark.setPosition(offsetX + defendSprites[0].getX()
					+ screenWidth - 1 - defendSprites[0].getX()
					- 1, offsetY + defendSprites[0].getY());

			if (attackDir == FROM_RIGHT_TO_LEFT) {
				attackSpark.setLooping(false);
			}

			break;
		case State_ATTACK_P07_CAUSE_DAMAGE:
			state = State_ATTACK_P07_CAUSE_DAMAGE;
			resetFlash();
			for (int i = 0; i < attackSprites.length; i++) {
				attackSprites[i].setAction(0);
			}
			// Defender figures at index count or above get action 5. For example, 3 sprites with
			// count 1 give action 5 to sprites 1 and 2.
			int count = countUnits(defendUnit);

			if (count <= 0) {
				attackWiped = true;
			}

			for (int i = 0; i < defendSprites.length; i++) {
				defendSprites[i].setAction(4);

				if (i > count-1) {

					System.out.println("knum="+count + ":die_id=" + i);
					defendSprites[i].setAction(5);
				}

			}

			// x = x0 + 160 - x0/2; for a lone defender at 214, that is 214 + 160 - 107 = 267.
			showDamage(attackDamage, defendSprites[0].getX() + screenWidth/2 - defendSprites[0].getX()/2, defendSprites[0].getY());

			break;
		case State_ATTACK_P08_COUNTERATTACK:
			state = State_ATTACK_P08_COUNTERATTACK;
			// countUnits is re-run for every figure; figures past the survivors get action 5 and
			// are hidden, so the counterattack shows only survivors.
			for (int i = 0; i < defendSprites.length; i++) {
				if(defendSprites[i].isVisible()){
					defendSprites[i].playAction(1, false);
					defendSprites[i].setPosition(offsetX+ screenWidth - xOffsets[defendSprites.length-1][i] , offsetY+  (140 - 20) + yOffsets[defendSprites.length-1][i]);
				}

				if(i>countUnits(defendUnit) - 1){
					defendSprites[i].setAction(5);
					defendSprites[i].setVisible(false);
				}

			}
			break;
		case State_DEFEND_P01_SCROLLING_IN:
			state = State_DEFEND_P01_SCROLLING_IN;

			for (int i = 0; i < defendSprites.length; i++) {
				if(defendSprites[i].isVisible()){
					defendSprites[i].setAction(2);
				}
			}

			break;
		case State_DEFEND_P02_SCROLLING_PASS:
			state = State_DEFEND_P02_SCROLLING_PASS;
			try {
				passImage = Image.createImage("/fight/pass.png");
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Restores the start point so the second pass also enters from the right edge.
			passX = screenWidth;
			break;
		case State_DEFEND_P03_SCROLLING_OUT:
			state = State_DEFEND_P03_SCROLLING_OUT;
			passImage = null;

			for (int i = 0; i < attackSprites.length; i++) {
				if(attackSprites[i].isVisible()){
					attackSprites[i].setAction(0);
					attackSprites[i].setPosition(offsetX + xOffsets[attackSprites.length-1][i], offsetY + (140 - 20) + yOffsets[attackSprites.length-1][i]);
				}

			}

			for (int i = 0; i < defendSprites.length; i++) {
				if(defendSprites[i].isVisible()){
					defendSprites[i].setAction(2);
					// Placed one screen width to the right of the mirrored slot so left-to-right
					// defenders can run in.
					defendSprites[i].setPosition(offsetX + screenWidth + xOffsets[defendSprites.length-1][i], offsetY + (140 - 20) + yOffsets[defendSprites.length-1][i]);
				}
			}
			break;
		case State_DEFEND_P04_COMBAT:

			state = State_DEFEND_P04_COMBAT;
			startFlash();

			for (int i = 0; i < attackSprites.length; i++) {
				attackSprites[i].playAction(4, false);
			}

			for (int i = 0; i < defendSprites.length; i++) {
				defendSprites[i].playAction(3, false);
			}

			// x = x0 - x0/2; with the attacker at 106, the spark starts at 53.
			defendSpark.setPosition(
					offsetX + attackSprites[0].getX() - attackSprites[0].getX() / 2,
					offsetY + attackSprites[0].getY());

			if (defendDir == FROM_RIGHT_TO_LEFT) {
				defendSpark.setLooping(false);
			}
			break;
		case State_DEFEND_P05_CAUSE_DAMAGE:
			state = State_DEFEND_P05_CAUSE_DAMAGE;
			resetFlash();
			for (int i = 0; i < defendSprites.length; i++) {
				defendSprites[i].setAction(0);
			}

			// The same survivor rule as the attack phase, applied to the attacker. A count of 0
			// also sets attackWiped.
			int aliveCount = countUnits(attackUnit);

			if (aliveCount <= 0) {
				attackWiped = true;
			}

			for (int i = 0; i < attackSprites.length; i++) {
				attackSprites[i].setAction(4);

				if (i > aliveCount-1) {

					System.out.println("knum="+aliveCount + ":die_id=" + i);
					attackSprites[i].setAction(5);
				}

			}

			// Shown over the attackers at half the first figure's x, 53 for a lone figure.
			showDamage(defendDamage, attackSprites[0].getX() - attackSprites[0].getX()/2, attackSprites[0].getY());

			break;
		default:
			// Returns the scene to its map state and frees this animation's assets; after this,
			// paint stops right after runState.
			scene.battleEnded = true;
			scene.sceneState = scene.mapState;
			state = State_END;
			
			release();

			break;

		}
	}

	/**
	 * During the attack's run-in and pass, the far strip slides right by 4 and the near strip left
	 * by 8; the defend run-in and pass reverse both. Any other state leaves the strips where they
	 * are.
	 */
	private void drawBackground(Graphics g) {
		g.drawImage(bgBase, offsetX, offsetY, 0);

		// 进入战斗动画，背景底纹的滚动效果。
		switch (state) {
		case State_ATTACK_P03_SCROLLING_IN:
		case State_ATTACK_P04_SCROLLING_PASS:

			scrollA += scrollStep;// 图片滚动的移动速率
			scrollB += scrollStep;
			scrollC -= scrollStepB;
			scrollD -= scrollStepB;

			// A copy that reaches one side jumps to the other. For example, scrollA at 316 steps
			// to 320 and is reset to -320.
			if (scrollA >= screenWidth) {
				scrollA = -screenWidth;
			}

			if (scrollB >= screenWidth) {
				scrollB = -screenWidth;
			}

			if (scrollC <= -screenWidth) {
				scrollC = screenWidth;
			}

			if (scrollD <= -screenWidth) {
				scrollD = screenWidth;
			}
			break;

		case State_DEFEND_P01_SCROLLING_IN:
		case State_DEFEND_P02_SCROLLING_PASS:

			scrollA -= scrollStep;// 图片滚动的移动速率
			scrollB -= scrollStep;
			scrollC += scrollStepB;
			scrollD += scrollStepB;

			if (scrollC >= screenWidth) {
				scrollC = -screenWidth;
			}

			if (scrollD >= screenWidth) {
				scrollD = -screenWidth;
			}

			if (scrollA <= -screenWidth) {
				scrollA = screenWidth;
			}

			if (scrollB <= -screenWidth) {
				scrollB = screenWidth;
			}

			break;
		default:
			break;
		}

		// States 0–3 use the attacker's terrain, and every later state uses the defender's.
		if (state < State_ATTACK_P05_SCROLLING_OUT) {

			// The far strip's bottom sits at offsetY + 200 - 50 + 15, which is y = 183 at the
			// usual origin.
			g.drawImage(bgFrontA[0], offsetX + scrollA, offsetY
					+ horizonBase - horizonOffset
					- bgFrontA[0].getHeight() + bgFrontYA,
					0);
			g.drawImage(bgFrontA[0], offsetX + scrollB, offsetY
					+ horizonBase - horizonOffset
					- bgFrontA[0].getHeight() + bgFrontYA,
					0);

			// 背景全部变成红色
			if (flashing) {
				// flashCount % 16 walks shake through its 16 steps, and the fill alternates red
				// and black each frame. It covers the far strip but sits under the near strip and
				// the figures.
				shake(flashCount % 16);
				flashCount++;
				if (flashCount % 2 == 0) {
					g.setColor(0xff0000);
				} else {
					g.setColor(0x000000);
				}
				g.fillRect(0, 0, screenWidth, 320);
			}

			g.drawImage(bgFrontA[1], offsetX + scrollC, offsetY
					+ horizonBase - bgFrontA[1].getHeight()
					+ bgFrontYB, 0);
			g.drawImage(bgFrontA[1], offsetX + scrollD, offsetY
					+ horizonBase - bgFrontA[1].getHeight()
					+ bgFrontYB, 0);

		} else {
			g.drawImage(bgFrontB[0], offsetX + scrollA, offsetY
					+ horizonBase - horizonOffset
					- bgFrontB[0].getHeight() + bgFrontYA,
					0);
			g.drawImage(bgFrontB[0], offsetX + scrollB, offsetY
					+ horizonBase - horizonOffset
					- bgFrontB[0].getHeight() + bgFrontYA,
					0);

			if (flashing) {
				// Same flash as in the attacker branch, placed between the defender's strips.
				shake(flashCount % 16);
				flashCount++;
				if (flashCount % 2 == 0) {
					g.setColor(0xff0000);
				} else {
					g.setColor(0x000000);
				}
				g.fillRect(0, 0, screenWidth, 320);
			}

			g.drawImage(bgFrontB[1], offsetX + scrollC, offsetY
					+ horizonBase - bgFrontB[1].getHeight()
					+ bgFrontYB, 0);
			g.drawImage(bgFrontB[1], offsetX + scrollD, offsetY
					+ horizonBase - bgFrontB[1].getHeight()
					+ bgFrontYB, 0);

		}

	}

	// -------------震动/屏幕背景变红
	final void startFlash() {
		// Starts on entry to either combat phase; the count restarts at 0 so the shake pattern
		// begins with its first nudge.
		flashing = true;
		flashCount = 0;
	}

	/**
	 * Also restores the origin that shake may have left moved.
	 */
	final void resetFlash() {
		flashing = false;
		flashCount = 0;

		offsetY = 18;
		offsetX = 0;

	}

	// 抖动
	final void shake(int count) {
		// Steps 0–7 nudge the origin left, right, down and up in turn, and each odd step snaps it
		// back to 0, 18. Steps 8–15 nudge it diagonally. For example, step 0 moves x to -8, step 1
		// resets it, and step 8 moves the origin to -8, 10.
		if (count < 8) {
			if (count == 0) {
				offsetX -= moveStep; 
			} else if (count == 2) {
				offsetX += moveStep;
			} else if (count == 4) {
				offsetY += moveStep;
			} else if (count == 6) {
				offsetY -= moveStep;
			} else {
				offsetY = 18;
				offsetX = 0;
			}

		} else {
			if (count % 8 == 0) {
				offsetX -= moveStep;
				offsetY -= moveStep;
			} else if (count % 8 == 2) {
				offsetX += moveStep;
				offsetY += moveStep;
			} else if (count % 8 == 4) {
				offsetX -= moveStep;
				offsetY += moveStep;
			} else if (count % 8 == 6) {
				offsetX += moveStep;
				offsetY -= moveStep;
			} else {
				offsetY = 18;
				offsetX = 0;
			}
		}
	}

	/**
	 * Calls ResourceManager.freeMemory once per figure and digit, then twice more, and drops the
	 * references this animation held.
	 */
	final void release() {
		// 战斗动画素材的动画资源和背景资源
    	for (int i = 0; i < attackSprites.length; i++) {
    		ResourceManager.freeMemory();
		}
    	
    	attackSprites = null;
    	
    	for (int i = 0; i < defendSprites.length; i++) {
    		ResourceManager.freeMemory();
    	}
    	
    	defendSprites = null;
    	
    	for (int i = 0; i < numberSprites.length; i++) {
    		ResourceManager.freeMemory();
		}
    	
    	numberSprites = null;

    	ResourceManager.freeMemory();
    	ResourceManager.freeMemory();
    	
    	bgBase = null;
    	
    	bgFrontA = null;
    	bgFrontB = null;
    	
    	attackUnit = null;
    	defendUnit = null;

    	frameImage = null;
    	attackPortrait = null;
    	defendPortrait = null;		

    
    }
}
