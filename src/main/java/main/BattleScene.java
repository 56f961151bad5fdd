package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ImageLoader;
import unnamed.ItemList;

public final class BattleScene {
    GameMain game; // 游戏主类

    // ==================== Hero ====================
    Hero hero;

    // 当前怪物数组
    Unit[] actors;

    /**
     * Row of levelTable used by every stat formula; the table has 11 rows, so the value must stay
     * between 0 and 10, and the starting 10 selects the last row.
     */
    byte level = 10; // 等级, levelTable 一维索引

    /**
     * Weapon experience towards the next level; at GameMain.levelUpExp(level) GameMain raises the
     * level and keeps the excess. Saved as record 7.
     */
    int exp;

    /**
     * Set by the script while a scripted sequence runs: the equip, inlay and preview screens (11,
     * 16, 20) then pass keys only to the prompt, and a stage arrival skips its location dialog and
     * autosave.
     */
    boolean scriptRunning;

    // ==================== 玩家参数变量 ====================
    short[] heroMaxStats = new short[8];
    /**
     * Flat bonuses: index 2 is added to max hp outside the percentage scaling, and index 3 is
     * added to max rage in both restoreHero and updateHeroMaxStats.
     */
    int[] bonusStats = new int[4];

    int[][] embedSlots = new int[7][];

    /**
     * Per-stat modifiers: entries 0 to 3 are flat additions to levelTable columns 3 to 6, entries
     * 8 to 11 are percentage boosts applied to those sums, and entries 4 to 7 pass straight into
     * heroMaxStats 4 to 7.
     */
    int[] embedBonuses = new int[12]; // 镶嵌加成

    /**
     * One counter per scene 25 to 39, at index game.stageId - 25; each victory in such a scene against
     * an enemy type above 6 raises it by one up to 15, and spawnEncounter adds it to enemy attack
     * and defense.
     */
    byte[] stageWinCounts = new byte[15];

    /**
     * 玩家各等级属性表
     */
    short[][] levelTable = {
      {  0, 0,  0, 30,  20,  5,300,100, 1, 2, 1, 0, 0 },
      {  1, 0,  0, 40,  25,  6,310,110, 1, 2, 1, 0, 0 },
      {  2, 0,  1, 50,  45,  7,320,120, 1, 7, 2, 1, 1 },
      {  3, 0,  2, 75,  70,  9,340,140, 3, 7, 3, 1, 2 },
      {  4, 0,  3,125, 130, 11,360,160, 3, 7, 4, 1, 3 },
      {  5, 1,  4,200, 195, 13,380,180,15, 8, 4, 2, 4 },
      {  6, 1,  5,300, 295, 15,400,200,15, 8, 4, 3, 5 },
      {  6, 2,  6,450, 420, 15,420,220,15, 8, 4, 3, 5 },
      {  6, 2,  6,650, 560, 15,440,240,15, 8, 4, 3, 5 },
      {  6, 2,  6,850, 720, 15,460,260,15, 8, 4, 3, 5 },
      {  6, 2,  6,1000,820, 15,480,280,15, 8, 4, 3, 5 }
    };

    /**
     * The hero is bound to the same GameMain. Every other table stays empty until loadStage runs,
     * except actionTable and nextActionTable, which the field initializers read from resources
     * when the scene is constructed.
     */
    public BattleScene(GameMain game) {
        this.game = game;
        this.hero = new Hero(this.game);
    }

    /**
     * 玩家脱战恢复血量
     */
    final void restoreHero() {
      // Reads heroMaxStats[3], so computeHeroStats must have run at least once; before that the
      // array holds zeros and the hero is restored to 0 hp.
      this.hero.hp = this.heroMaxStats[3];
      // Rage is refilled with the same sum that updateHeroMaxStats stores as maxRage: levelTable
      // column 7 plus bonusStats[3].
      this.hero.rage = (short) (this.levelTable[this.level][7] + this.bonusStats[3]);
    }

    /**
     * 玩家属性计算
     */
	final void computeHeroStats() {
		// Each of the first four stats is (table base + flat bonus) plus that sum times a
		// percentage over 100, in integer division. At level 10, column 3 is 1000, so embedBonuses[0]
		// = 50 and embedBonuses[11] = 20 give 1050 + 1050 * 20 / 100 = 1260. The cast to short wraps
		// sums above 32767.
		this.heroMaxStats[0] = (short) (this.levelTable[this.level][3]
				+ this.embedBonuses[0]
				+ (this.levelTable[this.level][3] + this.embedBonuses[0])
					* this.embedBonuses[11] / 100);
		// Slot 1 has the same shape with column 4, flat embedBonuses[1] and percentage embedBonuses[9]; at
		// level 0 with no bonuses it is 20.
		this.heroMaxStats[1] = (short) (this.levelTable[this.level][4]
				+ this.embedBonuses[1]
				+ (this.levelTable[this.level][4] + this.embedBonuses[1])
					* this.embedBonuses[9] / 100);
		// Slot 2 uses column 5, flat embedBonuses[2] and percentage embedBonuses[8]; at level 3,
		// embedBonuses[2] = 1 and embedBonuses[8] = 50 give 10 + 10 * 50 / 100 = 15.
		this.heroMaxStats[2] = (short) (this.levelTable[this.level][5]
				+ this.embedBonuses[2]
				+ (this.levelTable[this.level][5] + this.embedBonuses[2])
					* this.embedBonuses[8] / 100);
		// Max hp: bonusStats[2] is added outside the scaled part, so the percentage in
		// embedBonuses[10] never multiplies it. Level 0 with bonusStats[2] = 20 and embedBonuses[10] = 10
		// gives 300 + 20 + 300 * 10 / 100 = 350.
		this.heroMaxStats[3] = (short) (this.levelTable[this.level][6]
				+ this.embedBonuses[3] + this.bonusStats[2]
				+ (this.levelTable[this.level][6] + this.embedBonuses[3])
					* this.embedBonuses[10] / 100);
		// Slots 4 to 7 take the flat values only; slot 5 lowers the random encounter chance in
		// updateScene, and slot 7 adds to the rage gained per hit in addRage.
		this.heroMaxStats[4] = (short) this.embedBonuses[4];
		this.heroMaxStats[5] = (short) this.embedBonuses[5];
		this.heroMaxStats[6] = (short) this.embedBonuses[6];
        this.heroMaxStats[7] = (short) this.embedBonuses[7];

        // Pushes the new max hp and max rage to the hero without clamping the current values;
        // refreshHeroStats adds the clamp.
        this.updateHeroMaxStats();
	}

	// ==================== BattleScene ====================

	/**
	 * 怪物AI规则表，按怪物ID索引
	 */
	private short[][][] aiRules = new short[][][] {
		{{100, 0, 0, 2, 0},{0,0,0,-1,0}},
		{{100, 0, 0, 2, 0},{0,0,0,-1,0}},
		{{100, 0, 6, 0, 1}},
		{{100, 0, 6, -1, 1}},
		{{100, 0, 0, -1, 0}},
		{{80, 0, 0, -1, 1},{100, 2, 3, -1, 1}},
		{{80, 2, 3, -1, 0},{20, 1, 3, -1, 0},{120, 2, 0, -1, 0}},
		{{80,0, 0, -1, 0},{100, 2, 0, -1, 0},{},{100, 0, 3, -1, 0},
		{20, 13, 1, -1, 0},{80, 14, 1, -1, 0},{70, 15, 6, -1, 1}},
		{{80, 2, 6, -1, 0},{110, 0, 0, 8, 0},{80, 1, 0, 10, 0},{100, 0, 0, 9, 0},
		{60, 1, 1, 11, 0},{70, 1, 1, 12, 1},{100, 0, 0, 13, 1}},
		{{80, 0, 0, -1, 0},{120, 2, 3, -1, 0},{},{100, 0, 0, -1, 0},
		{200, 16, 3, -1, 1},{100, 17, 6, -1, 0},{20, 14, 1, -1, 0}},
        {{60, 0, 0, -1, 0},{70, 0, 3, -1, 0},{100, 2, 3,-1, 0},{100, 0, 0, -1, 0},
            {70, 11, 1, -1, 1},{120, 12, 0, -1, 0}},
		{{70, 1, 0, 5, 1},{80, 1, 1, 6, 1},{120, 0, 3, 7, 1}},
		{{100, 0, 0, -1, 1},{100, 0, 0, -1, 1},{100, 0, 0, -1, 1}},
		{{100, 0, 0, -1, 1},{100, 0, 0, -1, 1},{100, 0, 0, -1, 1}},
		{{100, 0, 0, -1, 1},{100, 0, 0, -1, 1},{100, 0, 0, -1, 1}}};

	/**
	 * Per enemy type 0 to 14; copied into attackStyle and into finisherIndex, the skill index that
	 * updateDuel treats as a finishing move.
	 */
	private byte[] actorTypeFlags = {0, 0, 0, 0, 0, 1, 2, 1, 2, 1, 2, 2, 0, 0, 0};
	/**
	 * Per enemy type 0 to 17, the number of modules in /datas/<type>.mou.
	 */
	private short[] moduleCounts = {155, 136, 120, 108, 49, 109, 62, 112, 193, 113, 122, 40, 9, 4, 7, 10, 1, 3};
	/**
	 * Per enemy type 0 to 17, the number of frames in the matching .fl and .frm files.
	 */
	private short[] frameCounts = {53, 53, 41, 44, 38, 27, 30, 60, 75, 46, 77, 46, 6, 4, 6, 9, 1, 6};
	/**
	 * Action frames indexed [type][state][frame]; loaded once per scene object and shared by every
	 * actor of that type.
	 */
	private byte[][][][] actionTable = ImageLoader.loadBytes4D("/datas/actions.thumb");
	/**
	 * Indexed [type][state]; element 0 is the state an actor switches to when its current action
	 * runs out of frames.
	 */
	private byte[][][] nextActionTable = ImageLoader.loadBytes3D("/datas/nextActions.thumb");

	/**
	 * 本地图怪物类型与配色
	 */
	private byte[][] stageEnemies;
	/**
	 * One [type, palette] row per loaded enemy model; index i here also indexes mouModels,
	 * frameModels, actorImages and headImages, and the spawn code finds i by matching type.
	 */
	private byte[][] enemyIds;
	/**
	 * Rows for the current map as the spawners read them: 0 type, 1 palette, 2 form, 3 missile
	 * count, 4 attachment flag, 5 attack, 6 defense, 7 crit rate, 8 max hp.
	 */
	private short[][] enemyInfo;

    /** 模型数据 */
	private short[][][] mouModels;

	/** 不同怪物的动画帧 */
	private short[][][][] frameModels;

	/** 怪物图片 */
	private Image[][] actorImages;

    /** 怪物头像 */
    private Image[] headImages;

	/** 遇敌标志 */
	boolean encounterPending = false;

	/**
	 * Frames of movement left before the next encounter roll; it counts down only while the hero
	 * is in state 1, 19 or 24, and resetEncounterState reseeds it with 30 to 50.
	 */
	byte encounterDelay;

	/** 战斗开场阶段的状态与计数器 */
	byte phaseState, phaseTimer;

	/** 技能提示的闪现计数器 */
	private byte overlayTimer;

	/**
	 * 地图怪物出生表
	 * 怪物ID, 地图, 区段, X, Y, 配色
	 */
	private short[][] stageSpawnTable = new short[][] {
		{12, 0, 4, 830, 280, 0},
		{12, 0, 4, 780, 280, 1},
		{12, 0, 4, 630, 280, 0},
		{12, 0, 4, 580, 280, 2},
		{12, 0, 4, 430, 280, 1},
		{12, 0, 4, 380, 280, 2},
		{12, 0, 4, 330, 280, 1},
		{12, 1, 3, 200, 280, 0},
		{12, 1, 3, 350, 280, 0},
		{12, 1, 3, 500, 280, 2},
		{12, 1, 3, 650, 280, 1},
		{13, 2, 3, 350, 280, 2},
		{13, 2, 3, 450, 280, 0},
		{13, 2, 3, 550, 280, 0},
		{13, 2, 5, 400, 280, 0},
		{13, 2, 5, 550, 280, 1},
		{13, 2, 5, 600, 280, 2},
		{13, 2, 5, 650, 280, 1},
		{14, 3, 2, 200, 280, 1},
		{14, 3, 2, 250, 280, 0},
		{14, 3, 2, 500, 280, 2},
		{14, 3, 2, 550, 280, 0},
		{14, 3, 4, 250, 280, 2},
		{14, 3, 4, 300, 280, 1},
		{14, 3, 4, 600, 280, 1},
		{14, 3, 4, 650, 280, 2},
		{12, 4, 3, 250, 280, 1},
		{12, 4, 3, 300, 280, 0},
		{12, 4, 3, 500, 280, 0},
		{12, 4, 3, 550, 280, 2},
		{12, 4, 7, 200, 280, 1},
		{12, 4, 7, 250, 280, 0},
		{12, 4, 7, 300, 280, 2},
		{12, 4, 7, 650, 280, 1},
		{12, 4, 7, 700, 280, 0},
		{12, 4, 7, 750, 280, 2},
		{12, 5, 3, 200, 280, 1},
		{12, 5, 3, 250, 280, 0},
		{12, 5, 3, 300, 280, 2},
		{12, 5, 3, 500, 280, 2},
		{12, 5, 3, 550, 280, 0},
		{12, 5, 3, 600, 280, 1},
		{12, 5, 6, 250, 280, 1},
		{12, 5, 6, 300, 280, 0},
		{12, 5, 6, 350, 280, 2},
		{12, 5, 6, 600, 280, 1},
		{12, 5, 6, 650, 280, 2},
		{12, 5, 6, 700, 280, 2},
		{14, 6, 2, 200, 280, 0},
		{14, 6, 2, 300, 280, 0},
		{14, 6, 2, 400, 280, 0},
		{14, 6, 2, 600, 280, 0},
		{14, 6, 2, 700, 280, 0},
		{14, 6, 2, 800, 280, 0},
		{14, 6, 7, 350, 280, 2},
		{14, 6, 7, 400, 280, 0},
		{14, 6, 7, 650, 280, 1},
		{14, 6, 7, 700, 280, 2},
		{14, 6, 7, 750, 280, 1},
		{13, 7, 3, 350, 280, 1},
		{13, 7, 3, 400, 280, 2},
		{13, 7, 3, 450, 280, 2},
		{13, 7, 6, 250, 280, 1},
		{13, 7, 6, 300, 280, 1},
		{13, 7, 6, 350, 280, 0},
		{13, 7, 6, 500, 280, 0},
		{13, 7, 6, 550, 280, 2},
		{13, 7, 6, 600, 280, 1},
		{12, 8, 2, 200, 280, 1},
		{12, 8, 2, 250, 280, 0},
		{12, 8, 2, 300, 280, 2},
		{12, 8, 2, 500, 280, 2},
		{12, 8, 2, 550, 280, 0},
		{12, 8, 2, 600, 280, 1},
		{12, 8, 5, 200, 280, 0},
		{12, 8, 5, 250, 280, 1},
		{12, 8, 5, 300, 280, 2},
		{12, 8, 5, 600, 280, 1},
		{12, 8, 5, 650, 280, 2},
		{12, 8, 5, 700, 280, 1},
		{13, 9, 4, 750, 280, 1},
		{13, 9, 4, 700, 280, 0},
		{13, 9, 4, 650, 280, 2},
		{13, 9, 4, 500, 280, 1},
		{13, 9, 4, 450, 280, 2},
		{13, 9, 4, 400, 280, 1},
		{13, 9, 8, 700, 280, 1},
		{13, 9, 8, 650, 280, 2},
		{13, 9, 8, 500, 280, 2},
		{13, 9, 8, 450, 280, 1},
		{14, 10, 3, 200, 280, 0},
		{14, 10, 3, 300, 280, 0},
		{14, 10, 3, 400, 280, 0},
		{14, 10, 3, 500, 280, 0},
		{14, 10, 3, 600, 280, 0},
		{14, 10, 7, 200, 280, 2},
		{14, 10, 7, 250, 280, 1},
		{14, 10, 7, 350, 280, 1},
		{14, 10, 7, 650, 280, 1},
		{14, 10, 7, 700, 280, 2},
		{14, 10, 7, 750, 280, 1},
		{12, 11, 5, 200, 280, 0},
		{12, 11, 5, 250, 280, 0},
		{12, 11, 5, 300, 280, 1},
		{12, 11, 5, 400, 280, 0},
		{12, 11, 5, 450, 280, 0},
		{12, 11, 9, 250, 280, 2},
		{12, 11, 9, 300, 280, 2},
		{12, 11, 9, 350, 280, 0},
		{12, 11, 9, 450, 280, 0},
		{12, 11, 9, 500, 280, 1},
		{12, 11, 9, 550, 280, 1},
		{14, 12, 4, 250, 280, 2},
		{14, 12, 4, 300, 280, 1},
		{14, 12, 4, 350, 280, 2},
		{14, 12, 4, 450, 280, 2},
		{14, 12, 4, 500, 280, 1},
		{14, 12, 5, 200, 280, 0},
		{14, 12, 5, 250, 280, 1},
		{14, 12, 5, 350, 280, 1},
		{14, 12, 5, 650, 280, 2},
		{14, 12, 5, 700, 280, 2},
		{14, 12, 5, 750, 280, 2},
		{12, 13, 4, 320, 280, 1},
		{12, 13, 4, 270, 280, 1},
		{12, 13, 4, 170, 280, 2},
		{12, 13, 4, 120, 280, 0},
		{12, 13, 7, 150, 280, 0},
		{12, 13, 7, 200, 280, 0},
		{12, 13, 7, 250, 280, 1},
		{12, 13, 7, 350, 280, 2},
		{12, 13, 7, 400, 280, 2},
		{12, 13, 7, 450, 280, 0},
		{13, 14, 4, 200, 280, 1},
		{13, 14, 4, 250, 280, 2},
		{13, 14, 4, 300, 280, 1},
		{13, 14, 4, 400, 280, 1},
		{13, 14, 4, 450, 280, 1},
		{13, 14, 4, 500, 280, 2},
		{13, 14, 4, 600, 280, 1},
		{13, 14, 4, 650, 280, 1},
		{12, 15, 3, 700, 280, 1},
		{12, 15, 3, 650, 280, 2},
		{12, 15, 3, 600, 280, 1},
		{12, 15, 3, 450, 280, 1},
		{12, 15, 3, 400, 280, 1},
		{12, 15, 3, 350, 280, 1},
		{12, 15, 2, 200, 280, 2},
		{12, 15, 2, 250, 280, 2},
		{12, 15, 2, 350, 280, 1},
		{12, 15, 2, 400, 280, 1},
		{12, 15, 2, 600, 280, 2},
		{12, 15, 2, 650, 280, 2},
		{12, 15, 2, 700, 280, 2},
		{12, 17, 4, 200, 280, 1},
		{12, 17, 4, 250, 280, 2},
		{12, 17, 4, 300, 280, 1},
		{12, 17, 4, 400, 280, 1},
		{12, 17, 4, 450, 280, 2},
		{12, 17, 4, 500, 280, 1},
		{12, 17, 7, 250, 280, 2},
		{12, 17, 7, 300, 280, 2},
		{12, 17, 7, 350, 280, 1},
		{12, 17, 7, 756, 280, 1},
		{12, 17, 7, 806, 280, 1},
		{12, 17, 7, 856, 280, 1},
		{14, 18, 3, 250, 280, 1},
		{14, 18, 3, 300, 280, 2},
		{14, 18, 3, 400, 280, 1},
		{14, 18, 3, 450, 280, 1},
		{14, 18, 8, 200, 280, 0},
		{14, 18, 8, 250, 280, 0},
		{14, 18, 8, 350, 280, 1},
		{14, 18, 8, 450, 280, 2},
		{14, 18, 8, 500, 280, 1},
		{14, 18, 8, 550, 280, 2},
		{13, 19, 5, 200, 280, 1},
		{13, 19, 5, 250, 280, 2},
		{13, 19, 5, 300, 280, 1},
		{13, 19, 5, 600, 280, 2},
		{13, 19, 5, 650, 280, 1},
		{13, 19, 5, 700, 280, 2},
		{13, 19, 8, 200, 280, 1},
		{13, 19, 8, 250, 280, 1},
		{13, 19, 8, 300, 280, 2},
		{13, 19, 8, 600, 280, 2},
		{13, 19, 8, 650, 280, 2},
		{13, 19, 8, 700, 280, 1},
		{12, 20, 4, 200, 280, 1},
		{12, 20, 4, 250, 280, 2},
		{12, 20, 4, 300, 280, 1},
		{12, 20, 4, 400, 280, 1},
		{12, 20, 4, 450, 280, 2},
		{12, 20, 4, 500, 280, 1},
		{12, 20, 8, 200, 280, 2},
		{12, 20, 8, 250, 280, 2},
		{12, 20, 8, 300, 280, 1},
		{12, 20, 8, 450, 280, 2},
		{12, 20, 8, 500, 280, 1},
		{12, 20, 8, 550, 280, 1},
		{14, 12, 4, 250, 280, 2},
		{14, 12, 4, 300, 280, 1},
		{14, 12, 4, 350, 280, 2},
		{14, 12, 4, 400, 280, 1},
		{14, 12, 4, 450, 280, 2},
		{14, 12, 4, 500, 280, 1},
		{14, 12, 5, 200, 280, 0},
		{14, 12, 5, 250, 280, 1},
		{14, 12, 5, 350, 280, 1},
		{14, 12, 5, 650, 280, 2},
		{14, 12, 5, 700, 280, 2},
		{14, 12, 5, 750, 280, 2},
		{12, 13, 4, 320, 280, 1},
		{12, 13, 4, 270, 280, 1},
		{12, 13, 4, 220, 280, 2},
		{12, 13, 4, 170, 280, 2},
		{12, 13, 4, 120, 280, 0},
		{12, 13, 7, 150, 280, 0},
		{12, 13, 7, 200, 280, 0},
		{12, 13, 7, 250, 280, 1},
		{12, 13, 7, 350, 280, 2},
		{12, 13, 7, 400, 280, 2},
		{12, 13, 7, 450, 280, 0},
		{13, 14, 4, 250, 280, 2},
		{13, 14, 4, 300, 280, 1},
		{13, 14, 4, 400, 280, 1},
		{13, 14, 4, 450, 280, 1},
		{13, 14, 4, 550, 280, 2},
		{13, 14, 4, 600, 280, 1},
		{13, 14, 4, 650, 280, 1},
		{12, 15, 3, 700, 280, 1},
		{12, 15, 3, 650, 280, 2},
		{12, 15, 3, 600, 280, 1},
		{12, 15, 3, 450, 280, 1},
		{12, 15, 3, 400, 280, 1},
		{12, 15, 3, 350, 280, 1},
		{12, 15, 2, 250, 280, 2},
		{12, 15, 2, 300, 280, 1},
		{12, 15, 2, 350, 280, 1},
		{12, 15, 2, 600, 280, 2},
		{12, 15, 2, 650, 280, 2},
		{12, 15, 2, 700, 280, 2}
	};

    /**
     * Hidden preview actors, one per enemyIds row, built by createPreviewActors for scripts and
     * cleared in releaseActors.
     */
    private Unit[] previewActors;

    /**
     * 怪物总数
     */
    int actorCount;

    /**
     * 固定遭遇时的怪物
     */
    byte savedEnemyType;
    /**
     * With savedEnemyType and savedEnemyForm, replaces the random pick in spawnEncounter while
     * fixedEncounter is set.
     */
    byte savedEnemyPalette;
    byte savedEnemyForm;

	// ==================== 绘制顺序列表 ====================
	ItemList drawQueue;

	/** 阶段计数器 */
	byte phaseTick;

    /**
     * 血量回补动画标记
     */
	boolean hpRefilling;

	/**
	 * Counters for the refill animation in phase 2 of updatePhase; every step moves the same
	 * amount between filled and empty, so the two always sum to 240.
	 */
	private int hpFilledCount = 0, hpEmptyCount = 240, refillStep;

	/**
	 * Vertical draw offset shared by the hero panel and the duel panel.
	 */
	int panelY = -59;
	/**
	 * Vertical offset of the enemy panel; an encounter sets it to 0 and clearing all enemies sets
	 * it to -23.
	 */
	int panelOffset;

	/**
	 * Set when the hero takes a battle stance in phase 0 or 1, and cleared once the phase machine
	 * reaches a phase outside 0 to 4.
	 */
	boolean battleStarted;

	/** 选中怪物的下标 */
	byte selectedIndex;

	// ==================== 怪物头像 ====================
	private Image[] iconImages;

	/**
	 * Reset to 0 whenever battleStarted is set.
	 */
	int roundTimer;

	/**
	 * Non-hostile actor built by createAlly; updateScene tests the hero's box against a 50 by 70
	 * rectangle standing on its feet to set hero.nearAlly.
	 */
	Actor ally;
    /**
     * Extra actor built only for scene 23 with map index 4, from the ally resources with index 2.
     */
    Actor bossActor;

	/**
	 * Indexed by ally type 0 or 1, or 2 for bossActor; the number of modules in /ally/<n>.mou.
	 */
	private byte[] allyModuleCounts = new byte[] {47,4,21};
    /**
     * Same indexing as allyModuleCounts; the number of frames in the ally .fl and .frm files.
     */
    private byte[] allyFrameCounts = new byte[] {20,6,8};

	/**
	 * One state per ally type, each frame a one-element list of frame ids; type 1 and the
	 * bossActor table repeat most ids twice in a row.
	 */
	private byte[][][][] allyActionTable = new byte[][][][] {
		{{{0},{1},{2},{3},{4},{5},{6},{7},{8},{9},{10},{11},{12},{13},{14},{15},{16},{17},{18},{19}}},
		{{{0},{0},{1},{1},{2},{2},{3},{3},{4},{4},{5},{5}}},
		{{{0},{0},{1},{1},{2},{2},{6},{6},{3},{3},{4},{4},{5},{5},{7},{7}}},
	};
	/**
	 * Shared as nextActions for allies; it holds only a row for state 0, whose successor is state
	 * 0.
	 */
	private byte[][] allyNextActions = new byte[][] {{0,0,0}};

	/**
	 * While true, updateScene updates ally every frame, and also bossActor in scene 23 with map
	 * index 4.
	 */
	boolean hasAlly;

	// ==================== 战斗特效 ====================
	private Image[] effectImages;

	/**
	 * Effect module table, loaded in loadStage and dropped by releaseEffects; drawEffects needs it
	 * present.
	 */
	private short[][] effectModules;

	/**
	 * Effect frame table addressed by the ids listed in effectSequences.
	 */
	private short[][][] effectFrames;

	/**
	 * Row n lists the effectFrames ids played by effect sequence n, one per advanceEffects tick.
	 * performAttack mostly picks rows 0 to 5, updateDuel uses row 10 and addEffectPair uses row 7.
	 */
	private byte[][] effectSequences = new byte[][] {
		{ 0, 1 },
		{ 2, 3 },
		{ 4, 5 },
		{ 6, 7 },
		{ 8, 9 },
		{
			10, 11
		},
		{
			12, 13, 14, 15, 16
		},
		{
			17, 18, 19, 20
		},
		{
			21, 22, 23, 24, 25
		},
		{
			26, 27, 28, 29, 30, 31
		},
		{
			32, 33, 34, 35, 36, 37
		}
	};

	// Slot formats
	// 0: status: 0=free 1=in use
	// 1: sequence
	// 2: x (world)
	// 3: y (world)
	// 4: 0 = face right
	// 5: current frame
	private int[][] effectSlots = new int[30][6];

	// Damage number slots
	// 0: status: 0=free 1=normal 2=critical
	// 1: x
	// 2: y
	// 3: age
	// 4: damage
	private int[][] damageNumbers = new int[10][5];

	/**
	 * Six images from /number: 0 and 1 draw combo counts, 2 and 3 are digit strips for damage, and
	 * 4 and 5 mark critical hits.
	 */
	private Image[] numberImages;

	Image[] cloudImages;

    /**
     * Module table for the charge effect in drawCharge. Column 0 picks the image in chargeImages,
     * which holds a single image, so it is always 0; columns 1 to 4 pass unchanged to drawModule.
     * The row index is the module id used in chargeFrames.
     */
    private short[][] chargeModules = new short[][]{
            {0,279,131,30,25},
            {0,279,106,30,25},
            {0,249,118,30,38},
            {0,280,45,29,61},
            {0,279,0,30,45},
            {0,259,48,20,55},

            {0,151,133,90,23},
            {0,165,93,93,40},
            {0,83,95,82,37},

            {0,223,48,36,42},

            {0,91,59,132,18},
            {0,180,34,98,14},
            {0,215,0,63,18},
            {0,151,34,25,22},
            {0,81,47,70,14},
            {0,121,34,28,11},
            {0,86,34,35,13},
            {0,87,19,192,15},
            {0,193,0,22,19},
            {0,93,0,96,13},

            {0,58,61,33,64},
            {0,31,61,27,65},
            {0,0,62,31,70},
            {0,180,37,67,11},

            {0,93,5,62,8},
            {0,7,62,24,53},
            {0,223,63,25,27},
            {0,265,65,14,38},
            {0,215,34,63,9},
            {0,117,19,116,15},
            {0,193,9,16,10},
            {0,159,34,17,11},
            {0,286,45,23,41},
            {0,160,83,11,7},
            {0,121,77,31,17},
            {0,93,77,24,17},
            {0,55,135,96,21},
            {0,0,132,55,24},

            {0,70,51,11,9},
            {0,65,51,5,6},
            {0,59,51,6,7},
            {0,50,59,8,2},
            {0,49,46,10,12},
            {0,43,46,6,15},
            {0,72,40,14,11},
            {0,62,41,10,10},
            {0,62,32,20,9},
            {0,63,16,24,16},
            {0,63,0,30,16},
            {0,43,27,19,19},
            {0,0,27,43,35},
            {0,0,0,63,27},
            {0,72,51,5,5},
            {0,77,57,4,3},
            {0,70,55,2,2},
            {0,52,59,4,2},
    };

    /**
     * Twelve charge frames; each entry is {module row in chargeModules, transform, x offset, y
     * offset} relative to the charge point, and drawCharge selects the frame by chargeFrame.
     */
    short[][][] chargeFrames = new short[][][]{
        {
            {17,0,-95,-9},{18,0,11,-28},{13,0,-31,6},{23,0,-162,10},{22,5,-14,-37},
            {5,0,-24,-72},{5,3,25,68},{22,6,16,38},{19,0,113,-26},
        },
        {
            {5,0, -22,-61},{5,3, 22,64},{20,0, -50,61},{11,0, -143,6},{10,0,44,-21},{29,0, -65,-9},
            {30,0,   10,-18},{31,0, -23,6},{4,0, 31,-152},{32,0, 20,-107},{8,0, -127,23},{7,0, -45,6},{6,0, 48,6},
        },
        {
            {12,0, -31,-12},{5,0, -19,-56},{5,3, 21,56},{4,0, 26,-136},{3,0,9,-91},{11,0, -126,3},
            {11,3, 134,-4},{20,0, -39,31},{37,0, -67,8},{36,0, -12,2},
        },
        {
            {22,0, -32,11},{11,0, -111,2},{11,3, 113,-1},{27,0, -16,-48},{27,3, 18,48},{16,0, -15,-6},
            {3,0, 4,-76},{4,0, 21,-121},{9,0, 64,-138},{2,0, 40,-96},{26,3, -37,86},{14,0, -30,1},
        },
        {
            {15,0, -12,-4},{21,0, 2,-71},{25,0, -25,9},{ 2,3, -22,72},{26,3, -46,99},{27,0, -14,-40},
            {27,3, 15,42},{28,0, -72,1},{28,3, 70,-1},{35,5, 66,-86},{34,5, 49,-70},{33,5, 32,-44},
        },
        {
            { 1,0, -6,-25},{0,0, -24,0},{24,7, 8,-2},{24,4, -9,10},
        },
        {
            {45,0,0,-1},{45,2,1,-1},{45,3,1,0},{45,1,0,0},
        },
        {
            {49,0, -19,-18},{49,2, 19,-19},{49,1, -19,19},{49,3, 19,19},
            {50,0, -43,-60},{50,2, 43,-60},{50,1, -43,61},{50,3, 43,61},{50,5, 60,-43},{50,6,-61,43},{50,7, 60,43},{50,4,-61,-43},
        },
        {
            {51,0, -1,-85},{51,2, 0,-85},{51,1, 0,87},{51,3, 0,87},{51,5, 86,0},{51,6, -86,1},{51,7, 86,2},{51,4, -86,0},
            {44,0, 31,-33},{46,0, 26,-12},{44,7, 24,-30},{42,2, 15,13},{38,0, -3,-7},{40,0, 8,-20},
            {47,0, 0,-34},{44,2, -14,-29},{44,5, -8,-36},
            {47,2, 0,-34},{47,1, 0,34},{47,3, 0,34},{47,5, 34,0},{47,6, -34,0},{47,7, 34,0},{47,4, -34,0},
            {46,2, -15,-13},{41,0, -29,1},{39,0, -15,15},{40,0, -21,17},{39,2, 17,10},
            {41,0, 30,2},{39,1, 30,21},{43,0, -5,20},{40,7, 24,-3},{44,0, -26,9},
            {41,5, 2,-41},{39,0, 8,-27}
        },
        {
            {48,0, 4,-47},{48,2, -4,-46},{48,1, 5,43},{48,3, -6,43},{48,5, 44,4},{48,6, -45,-5},{48,7, 44,-7},{48,4, -45,4},
            {44,2, -32,-22},{40,2, -30,-40},{39,0, 17,-60},{42,1, 9,31},{39,0, 12,-28},{39,0, -27,14},
            {41,5, -3,31},{41,0, 27,-10},{39,1, 28,29},
            {52,0,-2,-12},{53,0,7,-2},{54,0,-7,-8},
            {48,0, 25,-82},{48,2, -27,-81},{48,1, 26,83},{48,3, -25,83},{48,5, 82,27},{48,6, -80,-28},{48,7, 81,-26},{48,4, -83,26},
        },
        {
            {48,0, 15,-60},{48,2, -14,-60},{48,1, 15,56},{48,3, -14,56},{48,5, 57,14},{48,6, -58,-16},{48,7, 57,-18},{48,4, -57,13},
            {44,5, 23,23},{54,0, 31,27},{55,0, 31,-10},{54,0, 16,-29},{54,0, 21,-61},{39,2, -33,-43},{40,6, -48,-19},
            {55,5, -3,36},{54,0, -28,20},{53,0, -2,-14},{54,0, 12,-2},
        },
        {
            {40,1, 17,37},{54,0, -38,-42},{39,5, -44,-27},{54,0, -3,-19},
        },
    };

    short[][][] trackCorners = new short[][][]{
        {{24,-76},{24,-76},{16,-40}},
        {{6,-45},{-28,-79}},
        {{0,-40},{8,-60},{0,-40}},
        {{6,-64},{6,-64}},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {{-27,-42},{-27,-42},{6,-25}}
    };

	/**
	 * Holds /charge.png only; releaseChargeImages drops it.
	 */
	private Image[] chargeImages;

	int[][] labelSlots;

	// ==================== 表情 ====================
	private int[][] phizSlots;

	/**
	 * Indexed [emote group][0], one image per group, loaded by loadPhiz.
	 */
	private Image[][] phizImages;

	// Modules
	private short[][][] phizModels;

	// Frames
	private short[][][][] phizLayouts = new short[][][][] {
		{
			{
				{ 12, 0, -5, -56 }, { 8, 0, 4, -53 }
			} ,
			{
				{12, 0, -5, -56 }, { 9, 0, 3, -54 }
			} ,
			{
				{ 11, 0, -5, -56 }, { 1, 0, 19, -54 }
			} ,
			{
				{ 11, 0, -5, -56 }, { 1, 0, 19, -51 }
			} ,
			{
				{ 11, 0, -5, -56 }, { 1, 0, 19, -48 }
			} ,
			{
				{ 10, 0, -5, -56 }, { 13, 0, -1, -46 }, { 4, 0, 15, -52 }
			}   ,
			{
				{ 10, 0, -5, -56 }, { 13, 0, -1, -46 }, { 2, 0, 13, -53 }
			},
			{
				{ 10, 0, -5, -56 }, { 13, 0, -1, -46 }, { 3, 0, 13, -54 }
			} ,
			{
				{ 12, 0, -5, -56  }, { 5, 0, 4, -52 }
			} ,
			{
				{ 12, 0, -5, -56 }, { 0, 0, 3, -52 }
			} ,
			{
				{ 12, 0, -5, -56 }, { 6, 0, 8, -52 }
			} ,
			{
				{ 12, 0, -5, -56 }, { 7, 0, 8, -54 }
			} ,
			{
				{ 11, 0, -5, -56 }
			} ,
		} ,
			{
				{ {5,0,4,-24}, {1,0,12,-20} },
				{ {5,0,4,-24}, {3,0,12,-21} },
				{ {5,0,4,-24} },
				{ {5,0,4,-24},{2,0,13,-21} },
				{ {5,0,4,-24},{0,0,16,-21} },
				{ {5,0,4,-24},{4,0,9,-17},{4,0,14,-17},{4,0,19,-17},{4,0,24,-17} }
			} ,
			{
				{ {0,0,-22,-49},{1,0,-19,-47} },
				{ {1,0,-19,-47} }
			}
	};

	// Actions
	private byte[][][][] phizActionTable = new byte[][][][] {
		{
			{
				{0},{0},{1},{1}
			} ,
			{
				{2},{2},{2},{2},{2},{3},{3},{4},{4},{12},{12},{12}
			} ,
			{
				{5},{5},{6},{6},{7},{7}
			} ,
			{
				{8},{8},{9},{9}
			} ,
			{
				{10},{10},{11},{11}
		} } ,
		{
			{
				{0},{0},{1},{1},{0},{0},{1},{1}
			} ,
			{
				{3},{3},{2},{2},{3},{3},{3},{3}
			} ,
			{
				{4},{4},{2},{2},{4},{4},{4},{4}
			} ,
			{
				{5},{5},{2},{2},{5},{5},{5},{5}
		} } ,
		{ { {0},{1},{0},{1},{0},{1} } }
	};

	/** 为真时遭遇的怪物取自已保存的怪物 */
	boolean fixedEncounter;

	// ======================
	// 剧情中对角色的移动、动作与显隐控制
	// ======================
	byte effectTimer = -1;
	/**
	 * 0 makes the camera follow the scripted actor during moves and animations; updateEffectMove
	 * resets it to -1 when a move ends.
	 */
	byte cameraFollow = -1;
	/**
	 * Index into game.uiManager.actors; createPreviewActors puts the hero at 0 and the preview actors
	 * after it.
	 */
	byte effectActorIndex;
	/**
	 * Pixels added to the actor's x in each frame of a scripted move.
	 */
	short effectDx = 0;
	short effectDy = 0;
	/**
	 * Select which scripted wait is running: a move, an action finishing, or a visibility hold
	 * that uses effectVisible as the visibility.
	 */
	boolean effectMoving, effectAnimating, effectVisible, effectPaused;

	/**
	 * When set, the next one-shot emote that finishes clears the flag and resumes the script once.
	 */
	public boolean resumeAfterEmote = false;

	/**
	 * 地图节点状态
	 * -2 = 锁定, -1 = 不可选, 0 = 可选未选中, 1 = 已选中
	 */
	int[] targetStates = new int[] {
		-2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1
	};

	/**
	 * 剧情进度对应的目标节点
	 */
	private int[] targetIndexes = new int[] {
		-1, -1, -1, 2, 2, 1, 0, 0, 1, 1, 1, 3, 3, 3, 3, 3, 4, 5, 5, 5, 5, 5, 5, 5, 5, 4, 5, 5, 5, 5, 6, 6, 5, 5, 8, 5, 5, 7, 7, 5, 8, 8, 9, 10, 10, 11, 11, 10, 13, 13, 14, 15, 15, 15, 15, 15, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
	};

	/**
	 * Number of map nodes drawn by drawTrack, set from story progress in updateOpenNodeCount.
	 */
	byte openNodeCount;
	/**
	 * Node index under the cursor; read by moveCursorToNode and drawTrack.
	 */
	byte currentNode;
	/**
	 * Set by findTrackIndex for scenes 17 to 22, so that drawTrack positions the cursor from
	 * trackRegions instead of trackData.
	 */
	private boolean useTrackRegions;

    /**
     * Per track scene: rows 0 to 3 are the left, top, right and bottom bounds tested by
     * findTrackIndex, and rows 4 and 5 are the cursor x and y for each region.
     */
    short[][][] trackRegions;
    /**
     * Node table: row 0 x, row 1 y, row 2 the scene id of each node (negative ids are not drawn),
     * and rows 3 and 4 the two node indexes of each connecting line.
     */
    short[][] trackData;

    /**
     * Map images; drawTrack uses indexes 4, 7, 8 and 9.
     */
    Image[] trackImages;

	// ==================== 资源加载 ====================
	/**
	 * 加载战斗场景资源
	 */
	final void loadStage() {
		// game.subStage picks one of the 26 rows below, so it must be 0 to 25.
		// Each row lists the {type, palette} pairs for maps of this group; loadEnemyModels keeps
		// those the map's enemyInfo also lists, plus types 7, 11 and 15 and above.
		this.stageEnemies = (new byte[][][] {
            {{1,0},{2,0},{12,0},{15,0},{17,0},{7,0}},
			{{1,0},{2,0},{12,0},{16,0},{15,0}},
            {{4,0},{1,1},{7,0},{13,0}},
			{{4,1},{1,1},{2,1},{14,0}},
            {{2,0},{1,0},{3,0},{8,0},{12,0},{15,0}},
            {{6,0},{0,0},{2,2},{12,0}},
			{{1,1},{4,1},{9,0},{14,0},{15,0}},
			{{1,1},{4,0},{3,0},{13,0}},
			{{6,1},{0,0},{2,2},{12,0},{15,0}},
			{{4,0},{3,0},{1,1},{7,0},{13,0}},
            {{4,1},{1,1},{14,0}},
			{{6,2},{0,0},{10,0},{12,0},{15,0}},
			{{4,1},{1,1},{9,1},{14,0}},
			{{1,0},{3,0},{8,1},{12,0}},
            {{4,0},{3,0},{1,1},{7,1},{13,0}},
			{{6,2},{0,0},{10,1},{12,0}},
			{{0,0},{6,2},{4,2},{3,0},{15,0},{11,0},{17,0}},
			{{1,0},{3,0},{9,1},{12,0}},
			{{4,1},{1,1},{7,1},{14,0}},
            {{4,0},{3,0},{1,1},{10,1},{13,0}},
			{{6,2},{0,0},{2,2},{8,1},{12,0}},
			{{4,1},{1,1},{9,1},{14,0}},
			{{2,0},{1,0},{3,0},{8,1},{12,0}},
			{{4,0},{3,0},{1,1},{7,1},{13,0}},
			{{6,2},{0,0},{2,2},{10,1},{12,0}},
            {{10,0},{11,0}},
		})[this.game.subStage];

        // enemyInfo must be loaded before loadEnemyModels, which filters stageEnemies against it.
        loadMapEnemies(this.game.subStage, this.game.actionIndex);

        this.hero.initStats();

        // createActors then allocates the reusable Unit array that random encounters fill.
        loadEnemyModels();
        this.createActors();

		// ==================== 战斗特效 ====================
		this.effectModules = ImageLoader.loadShorts2D("/effect/effectModules.thumb");
		this.effectFrames = ImageLoader.loadShorts3D("/effect/effectFrames.thumb");
		this.effectImages = ImageLoader.loadImages("/effect", 6);
		// Thirty effect slots; when all are busy, addEffect drops the new effect.
		this.effectSlots = new int[30][6];

		// ==================== 图片 ====================
		this.numberImages = ImageLoader.loadImages("/number", 6);

        this.cloudImages = ImageLoader.loadImages("/cloud", 2);

        this.chargeImages = new Image[1];
        // A one-image array, because column 0 of chargeModules is always 0.
        this.chargeImages[0] = ImageLoader.loadImage("/charge.png");

        this.labelSlots = new int[30][3];
	}

	/**
	 * 更新玩家的最大血量与最大怒气
	 */
	private void updateHeroMaxStats() {
		this.hero.maxHp = this.heroMaxStats[3];
		// Max rage uses the same sum that restoreHero refills to.
		this.hero.maxRage = (short) (this.levelTable[this.level][7] + this.bonusStats[3]);
	}

    /**
     * 刷新玩家属性并把血量和怒气限制在最大值内
     */
	final void refreshHeroStats() {
		this.computeHeroStats();
		this.updateHeroMaxStats();
		// Clamps downward only: raising the maximum does not heal, while lowering it cuts current
		// hp and rage.
		if (this.hero.hp >= this.hero.maxHp) {
			this.hero.hp = this.hero.maxHp;
		}
        if (this.hero.rage >= this.hero.maxRage) {
            this.hero.rage = this.hero.maxRage;
        }
	}

	// ==================== BattleScene methods ====================
	/**
	 * 被攻击者执行被击动作
	 * @param target 被攻击者
	 * @param stunFrames 硬直时间
	 */
	static void knockBack(Actor target, int stunFrames) {
		// Super armor ignores hit stun entirely; otherwise the new stun adds to whatever remains,
		// so hits in quick succession stack.
		if(!target.superArmor) {
			target.hitStun += stunFrames;
			target.setState((byte) 6, false, true);
			target.push(18, 5, -6);
		}
	}

	/**
	 * 把 moveDest 放到 moveSrc 身后，靠近视野边缘时两者一起推回
	 */
	final void placeBehind(Actor moveSrc, Actor moveDest, int dist, int range) {
		// Normally moveDest is placed range pixels ahead of moveSrc's facing. Near the view edge
		// the roles swap: moveDest is pinned 15 pixels inside the edge and moveSrc is set 36
		// pixels back from it. With viewX 0 and viewWidth 480, moveSrc at 440 facing right gives
		// 476 > 465, so moveDest goes to 465 and moveSrc to 429.
		Actor moved;
		int newX;
		if (moveSrc.facingRight && moveSrc.x + 36 > game.screen.viewX + game.screen.viewWidth - 15) {
			moveDest.x = game.screen.viewX + game.screen.viewWidth - 15;
			moved = moveSrc;
			newX = moveDest.x - 36;
		} else if (!moveSrc.facingRight && moveSrc.x - 30 < game.screen.viewX + 15) {
			moveDest.x = game.screen.viewX + 15;
			moved = moveSrc;
			newX = moveDest.x + 36;
		} else {
			moved = moveDest;
			newX = moveSrc.facingRight ? moveSrc.x + range : moveSrc.x - range;
		}
		moved.x = newX;
	}

	/**
	 * 攻击者对目标进行伤害判定
	 * @param attacker 攻击者
	 * @param defender 承受者
	 */
	final void applyAttack(Actor attacker, Actor defender) {
		int hitStatus;
		int dmg;
		// hitStatus doubles as the crit flag: 2 marks a critical hit and is stored in the damage
		// number slot to pick the critical look.
		hitStatus = ImageLoader.nextInt(100) < attacker.critRate ? 2 : 1;

		// Above defense the base is the difference plus a roll of randomRange(0, 3); at or below
		// defense only a small roll of randomRange(1, 5) remains.
		dmg = (attacker.attack > defender.defense) ? (attacker.attack
					- defender.defense + ImageLoader.randomRange(0,3)) : ImageLoader.randomRange(1,5);

		// Large results compress the excess: attack 2000 against defense 500 lands near 1000 +
		// 1500 / 5 = 1300. Small results use a ratio instead: attack 20 against defense 30 gives 3
		// + 300 / 45 = 9, plus a roll of 0 to 3.
		if (dmg > 1000) {
			dmg = 1000 + (attacker.attack - defender.defense)
					/ 5 + ImageLoader.randomRange(0,3);
		} else if (dmg < 15) {
			dmg = 3 + attacker.attack * 15	/(defender.defense + 15) + ImageLoader.randomRange(0,3);
		}
		// 暴击伤害
		if(hitStatus == 2) {
			// Critical hits scale by four thirds in integer division, so 30 becomes 120 / 3 = 40.
			dmg = (dmg << 2) / 3;
		}
        // The attacker's current skill row supplies a percentage, so 150 turns 40 into 60; this is
        // both the value subtracted and the value shown.
        int scaledDmg = dmg * attacker.skillTable[attacker.skillIndex][0] / 100;

        // Defenders of type 18 take no damage while story progress is 2 or less, or during phase
        // 3.
        if (defender.type == 18 && game.difficulty <= 2 || defender.type == 18 && game.battlePhase == 3) {
            scaledDmg = 0;
        }
        defender.hp -= scaledDmg;

		// Outside phase 2 a type 18 defender cannot drop below 1 hp and its shown number becomes
		// 0; in phase 2 hp floors at 0.
		if(game.battlePhase != 2) {
			if (defender.type == 18 && defender.hp <= 0) {
				defender.hp = 1;
				scaledDmg = 0;
			}
		} else if (defender.hp <= 0) {
			defender.hp = 0;
		}

		// 加入伤害数字
		int hitX = defender.x;
		int hitY = defender.boxTop;
		// The number starts at the defender's x and the top of its hurt box; if all ten slots are
		// busy it is not shown, though the damage is already applied.
		for (int idx = 0; idx < this.damageNumbers.length; idx++) {
            if (this.damageNumbers[idx][0] == 0) {
                this.damageNumbers[idx][0] = hitStatus;
                this.damageNumbers[idx][1] = hitX;
                this.damageNumbers[idx][2] = hitY;
                this.damageNumbers[idx][3] = 0;
                this.damageNumbers[idx][4] = scaledDmg;
                return;
            }
        }
	}

	/**
	 * 连击计数
	 */
	static void countHit(Actor attacker) {
		// Only types 7 to 11 and 18 build combos; each hit restarts the 20-frame window that
		// tickCombo counts.
		if (attacker.type > 6 && attacker.type < 12 || attacker.type == 18) {
			attacker.comboCount++;
			attacker.comboTimer = 0;
		}
	}

	/**
	 * 怒气增加方法
	 */
    final void addRage(Actor attacker) {
        // Skills 4 to 6 and types 0 to 6 gain no rage. Type 18 gains 5 plus heroMaxStats[7], so 10
        // there gives 15; other types gain a flat 20; both clamp at maxRage.
        if ((attacker.skillIndex < 4 || attacker.skillIndex > 6) && attacker.type > 6) {
            if (attacker.type != 18) {
                attacker.rage += 20;
                if (attacker.rage >= attacker.maxRage) {
                    attacker.rage = attacker.maxRage;
                }
            } else {
                attacker.rage += 5 + this.heroMaxStats[7];
                if (attacker.rage >= attacker.maxRage) {
                    attacker.rage = attacker.maxRage;
                }
            }
        }
    }

    /**
     * 攻击者命中承受者：计数、伤害、特效与怒气
     * @param attacker
     * @param defender
     */
    final void performAttack(Actor attacker, Actor defender) {
        // Order: combo count, then damage and its number, then a spark at the overlap of attack
        // and hurt boxes, then rage.
        countHit(attacker);
        applyAttack(attacker, defender);
        // hitEffectType chooses the spark: 0 picks sequence 0 to 2, 1 picks 0 to 5, 3 picks from
        // randomRange(3, 5), and any other value, such as 2, is used as the sequence id itself.
        byte effectId = attacker.hitEffectType;
        if (effectId == 0) {
            effectId = (byte) ImageLoader.nextInt(3);
        } else if (effectId == 1) {
            effectId = (byte) ImageLoader.nextInt(6);
        } else if (effectId == 3) {
            effectId = (byte) ImageLoader.randomRange(3, 5);
        }
        queueHitEffect(attacker, defender, effectId);
        addRage(attacker);
    }

	/**
	 * 连击超时后清零
	 */
	private static void tickCombo(Actor actor) {
		// Called once per frame for the hero and, in duels, for the first enemy; after 20 frames
		// with no hit resetting the timer, the combo ends and the timer stays at 20.
		if(actor.comboTimer < 20) {
			actor.comboTimer++;
		} else {
			actor.comboTimer = 20;
		    actor.comboCount = 0;
		}
	}

	/**
	 * 战斗状态连击数绘制
	 */
	private void drawHitCount(Actor actor) {
		// Drawn only from the second hit on. Type 18 counts sit at the left, with the label at x
		// 10 and digits at 52; others are right-aligned, so digits start at 190 minus 16 per digit
		// (158 for a two-digit count), with the label at 230.
		if (actor.comboCount > 1) {
            if (actor.type == 18) {
                this.game.canvas.renderer.drawImage(this.numberImages[1], 10, 80, 0, Graphics.TOP | Graphics.LEFT);
                this.game.canvas.drawNumber(actor.comboCount, GameCanvas.countDigits(actor.comboCount), 52, 80, 15, 27,
                        this.numberImages[0], GameCanvas.countDigits(actor.comboCount), 20);
                return;
            }
            this.game.canvas.drawNumber(actor.comboCount,
                    GameCanvas.countDigits(actor.comboCount),
                    190 - (GameCanvas.countDigits(actor.comboCount) << 4), 80, 15, 27,
                    this.numberImages[0],
                    GameCanvas.countDigits(actor.comboCount), 20);
            this.game.canvas.renderer.drawImage(this.numberImages[1], 230, 80, 0, Graphics.TOP | Graphics.RIGHT);
        }
	}

	/**
	 * 设置角色的待命动作
	 */
	static void chooseIdleAction(Actor u) {
		// Alternates between states 3 and 4 on repeated calls; super-armored actors keep their
		// state.
		if (!u.superArmor) {
			if (u.state == 3) {
				u.setState((byte) 4, false, true );
			} else {
				u.setState((byte) 3, false, true );
			}
		}
	}

	/**
	 * 拉开双方距离，靠近场地边缘时改为推动另一方
	 * @param mover 移动方
	 * @param other 另一方
	 * @param dist 移动距离
	 */
	final void stepApart(Actor mover, Actor other, int dist) {
		// Moves mover away from other, but if the mover already sits within 15 pixels of the
		// world edge on its side, other is pushed the other way instead, so the gap still
		// grows. With worldX 0 and worldWidth 960, a mover at 950 to the right of the other
		// gives 950 >= 945, so the other moves left by dist.
		if (mover.x > other.x) {
			if (mover.x >= game.screen.worldX + game.screen.worldWidth - 15) {
				other.x -= dist;
				return;
			}
			mover.x += dist;
			return;
		}
		if (mover.x <= game.screen.worldX + 15) {
			other.x += dist;
			return;
		}
		mover.x -= dist;
	}

	/**
	 * 读取本地图的怪物信息
	 */
	final void loadMapEnemies(byte stage, byte segment) {
		// The whole map enemy file is read and only the [group][map] slice is kept.
		enemyInfo = ImageLoader.loadShorts4D("/fightmap/mapEnemyInfo.thumb")[stage][segment];
	}

    final void loadEnemyModels() {
        // Two passes use the same test. The first counts matches so the parallel arrays get exact
        // sizes, and the second fills them in the same order. A stageEnemies row qualifies when
        // enemyInfo lists its type or the type is 7, 11 or 15 and above; the inner break counts
        // each row at most once. With an empty enemyInfo the inner loop never runs and nothing
        // loads.
        int loadCnt = 0;
        int slot = 0;
        for(int i = 0;i<stageEnemies.length;i++) {
            for(int j = 0;j<enemyInfo.length;j++) {
                if(stageEnemies[i][0] == enemyInfo[j][0] || stageEnemies[i][0] == 11 ||
                        stageEnemies[i][0] >= 15 || stageEnemies[i][0] == 7) {
                    loadCnt++;
                    break;
                }
            }
        }

        enemyIds = new byte[loadCnt][2];
        mouModels = new short[loadCnt][][];
        frameModels = new short[loadCnt][][][];
        actorImages = new Image[loadCnt][];
        headImages = new Image[loadCnt];

        for(int i = 0;i<stageEnemies.length;i++) {
            for(int j = 0;j<enemyInfo.length;j++) {
                if(stageEnemies[i][0] == enemyInfo[j][0] || stageEnemies[i][0] == 11 ||
                        stageEnemies[i][0] >= 15 || stageEnemies[i][0] == 7) {
                    enemyIds[slot][0] = stageEnemies[i][0];
                    enemyIds[slot][1] = stageEnemies[i][1];
                    // moduleCounts and frameCounts are indexed by type, so each file name stays in step
                    // with its loader argument.
                    mouModels[slot] = ImageLoader.loadModules(this.moduleCounts[stageEnemies[i][0]], 5, "/datas/"+stageEnemies[i][0]+".mou");
                    frameModels[slot] = ImageLoader.loadFrames(this.frameCounts[stageEnemies[i][0]], 4, "/datas/"+stageEnemies[i][0]+".fl", "/datas/"+stageEnemies[i][0]+".frm");
                    slot++;
                    break;
                }
            }
        }

        for(int i = 0;i<enemyIds.length;i++) {

            // Only types below 12 have portraits; headImages keeps null for the rest, and
            // spawnEncounter copies that null into iconImages.
            if(enemyIds[i][0] < 12) {
                headImages[i] = ImageLoader.loadImage("/head/0/"+enemyIds[i][0]+".png");
            }

            // Each case builds the image array that actors of that type receive as images;
            // drawSprite-style drawing picks an entry by a module's image index.
            switch(enemyIds[i][0]) {
            case 0:
                actorImages[i] = new Image[3];
                actorImages[i][0] = ImageLoader.loadImage("/actors/1/000.png");
                actorImages[i][1] = ImageLoader.loadImage("/actors/1/010.png");
                actorImages[i][2] = ImageLoader.loadImage("/actors/1/100.png");
                break;
            case 1:
                actorImages[i] = new Image[3];
                // A palette above zero swaps in recolored sheets through the .date palette files.
                if (enemyIds[i][1]>0) {
                    actorImages[i][0] = ImageLoader.loadRecoloredImage("/actors/1/000.png","/actors/1/2.date",7690,179,(byte)0);
                    actorImages[i][1] = ImageLoader.loadImage("/actors/1/1011.png");
                    actorImages[i][2] = ImageLoader.loadRecoloredImage("/actors/1/101.png","/actors/1/3.date",533,38,(byte)0);
                } else {
                    actorImages[i][0] = ImageLoader.loadRecoloredImage("/actors/1/000.png","/actors/1/1.date",7690,179,(byte)0);
                    actorImages[i][1] = ImageLoader.loadImage("/actors/1/011.png");
                    actorImages[i][2] = ImageLoader.loadImage("/actors/1/101.png");
                }
                break;
            case 2:
                actorImages[i] = new Image[2];
                actorImages[i][0] = ImageLoader.loadImage("/actors/1/002.png");
                actorImages[i][1] = ImageLoader.loadImage("/actors/1/012.png");
                break;
            case 3:
                actorImages[i] = new Image[1];
                actorImages[i][0] = ImageLoader.loadImage("/actors/1/003.png");
                break;
            case 4:
                actorImages[i] = new Image[2];
                actorImages[i][0] = ImageLoader.loadImage("/actors/1/004.png");
                actorImages[i][1] = ImageLoader.loadImage("/actors/1/014.png");
                break;
            case 5:
                actorImages[i] = new Image[2];

                // Palettes 1 and 2 apply different palette files to the same base sheet; any other
                // value uses the plain sheet.
                if (enemyIds[i][1] == 1) {
                    actorImages[i][0] = ImageLoader.loadRecoloredImage("/actors/1/005.png","/actors/1/15.date",13930,74,(byte)0);
                } else if (enemyIds[i][1] == 2) {
                    actorImages[i][0] = ImageLoader.loadRecoloredImage("/actors/1/005.png","/actors/1/25.date",13930,74,(byte)0);
                } else {
                    actorImages[i][0] = ImageLoader.loadImage("/actors/1/005.png");
                }

                actorImages[i][1] = ImageLoader.loadImage("/actors/1/015.png");
                break;
            case 6:
                actorImages[i] = new Image[3];
                actorImages[i][0] = ImageLoader.loadImage("/actors/1/006.png");
                actorImages[i][1] = ImageLoader.loadImage("/actors/1/016.png");
                actorImages[i][2] = ImageLoader.loadImage("/actors/1/106.png");
                break;
            case 7:
                actorImages[i] = new Image[3];
                actorImages[i][0] = ImageLoader.loadImage("/actors/1/007.png");
                actorImages[i][1] = ImageLoader.loadImage("/actors/1/017.png");
                actorImages[i][2] = ImageLoader.loadImage("/actors/1/107.png");
                break;
            case 8:
                actorImages[i] = new Image[2];
                actorImages[i][0] = ImageLoader.loadImage("/actors/1/018.png");
                actorImages[i][1] = ImageLoader.loadImage("/actors/1/008.png");
                break;
            case 9:
                actorImages[i] = new Image[3];
                actorImages[i][0] = ImageLoader.loadImage("/actors/1/009.png");
                actorImages[i][1] = ImageLoader.loadImage("/actors/1/019.png");
                actorImages[i][2] = ImageLoader.loadImage("/actors/1/109.png");
                break;
            case 10:
                actorImages[i] = new Image[2];
                actorImages[i][0] = ImageLoader.loadImage("/actors/1/0010.png");
                actorImages[i][1] = ImageLoader.loadImage("/actors/1/0110.png");
                break;
            case 11:
                actorImages[i] = new Image[5];
                actorImages[i][0] = ImageLoader.loadImage("/actors/1/0011.png");

                // The four extra sheets load only after story progress 2; before that, slots 1 to
                // 4 stay null.
                if(game.difficulty > 2) {
                    actorImages[i][1] = ImageLoader.loadImage("/actors/1/0110.png");
                    actorImages[i][2] = ImageLoader.loadImage("/actors/1/107.png");
                    actorImages[i][3] = ImageLoader.loadImage("/actors/1/017.png");
                    actorImages[i][4] = ImageLoader.loadImage("/actors/1/018.png");
                }
                break;
            // Types 12 and up build the file name by concatenation, so type 13 reads
            // /actors/1/0013.png.
            default:
                actorImages[i] = new Image[1];
                actorImages[i][0] = ImageLoader.loadImage("/actors/1/00"+enemyIds[i][0]+".png");
                break;
            }
        }
    }

	/**
	 * Drops this scene's references to enemy sheets and models and asks the loader to collect;
	 * Units that still point at the same arrays keep them reachable until releaseActors runs.
	 */
	final void releaseActorImages() {
		if (this.actorImages != null) {
			for (int i = 0; i < this.actorImages.length; i++) {
				this.actorImages[i] = null;
			}
			this.actorImages = null;
            this.mouModels = null;
            this.frameModels = null;
		}
        ImageLoader.collectGarbage();
	}

	/**
	 * 释放全部战斗角色
	 */
	final void releaseActors() {
		// Every slot must be non-null, as createActors and createActorsForStage fill all of them;
		// each Unit's missile group is released before its references are cleared.
		if (this.actors != null) {
			for (int i = 0; i < this.actors.length; i++) {
				if (this.actors[i].missiles != null) {
					this.actors[i].missiles.release();
				}

				this.actors[i].images = null;
				this.actors[i].modules = null;
				this.actors[i].frames = null;
				this.actors[i] = null;
			}
			this.actors = null;
			this.actorCount = 0;
		}
		// Preview actors are cleared the same way as enemy Units.
		if (this.previewActors != null) {
			for (int i = 0; i < this.previewActors.length; i++) {
				this.previewActors[i].images = null;
				this.previewActors[i].modules = null;
				this.previewActors[i].frames = null;
				this.previewActors[i] = null;
			}
			this.previewActors = null;
		}
		if (this.drawQueue != null) {
			this.drawQueue.clear();
			this.drawQueue = null;
		}
        ImageLoader.collectGarbage();
	}

	/**
	 * 重建绘制顺序列表
	 */
	private void resetActorQueue() {
		// Always ends with a new, empty drawQueue, whether or not one existed.
		if (this.drawQueue != null) {
			this.drawQueue.clear();
			this.drawQueue = null;
		}
		if (this.drawQueue == null) {
			this.drawQueue = new ItemList();
		}
	}

	/**
	 * 重置遇敌状态
	 */
	final void resetEncounterState() {
		// Reopens random encounters with a fresh 30 to 50 frame delay and clears the hero's dead
		// flag.
		this.encounterPending = false;
		this.hero.encounterEnabled = true;
		this.encounterDelay = (byte) ImageLoader.randomRange(30,50);
		this.hero.dead = false;
	}

	/**
	 * 绘制技能图标飞入提示
	 */
	private void drawSkillAnnouncement() {
		// overlayTimer is set to 60 in phase 0 and 30 in phase 1, and falls by one per call. From
		// 60 to 41 nothing shows; from 40 to 31 the icon blinks at 106, 146 when timer % 4 < 3;
		// from 30 to 21 it flies toward its slot; from 20 to 11 it blinks in the slot; from 10 to
		// 1 it shows steadily with its key hint. At 0 it is drawn once more and the announcement
		// is cleared. Starting at 30 skips the centre blink.
		if (this.game.dropPending) {
			if (this.overlayTimer > 0) {
				if (this.overlayTimer <= 40) {
					if (this.overlayTimer > 30) {
						if(this.overlayTimer % 4 < 3) {
							this.game.canvas.renderer.drawImage(this.game.downtipImages[this.game.rank], 106, 146, 0, 0);
						}
					} else if (this.overlayTimer > 20) {
						// Both offsets divide by timer - 20, which runs from 10 down to 1, so the
						// motion speeds up. At timer 30, y is 146 + 13 = 159. At 21, y is 146 +
						// 139 = 285 and x is 106 - 44 = 62, or 106 - 74 = 32 for skill 3, where
						// drawSkillBar draws those icons.
						int distY = -139/(this.overlayTimer-20);
						if(this.game.rank == 3) {
							int distX = 74/(this.overlayTimer-20);
							this.game.canvas.renderer.drawImage(this.game.downtipImages[this.game.rank], 106-distX, 146-distY, 0, 0);
						} else {
							int distX = 44/(this.overlayTimer-20);
							this.game.canvas.renderer.drawImage(this.game.downtipImages[this.game.rank], 106-distX, 146-distY, 0, 0);
						}
					} else if (this.overlayTimer > 10) {
						if (this.overlayTimer % 4 < 3) {
							this.game.canvas.renderer.drawImage(this.game.downtipImages[this.game.rank], this.game.rank == 3 ? 32 : 62, 285, 0, 0);
						}
					} else {
						this.game.canvas.renderer.drawImage(this.game.downtipImages[this.game.rank],
                                this.game.rank == 3 ? 32 : 62, 285, 0, 0);
						this.game.canvas.renderer.drawImage(this.game.rank == 3 ? this.game.buttonImages[8] : this.game.buttonImages[9],
                                this.game.rank == 3 ? 46 : 76, 304, 0, 0);
					}
				}
				this.overlayTimer--;
			} else {
				this.game.canvas.renderer.drawImage(this.game.downtipImages[this.game.rank],
                        this.game.rank == 3 ? 32 : 62, 285, 0, 0);
				this.game.canvas.renderer.drawImage(this.game.rank == 3 ? this.game.buttonImages[8] : this.game.buttonImages[9],
                        this.game.rank == 3 ? 46 : 76, 304, 0, 0);
				// Clearing dropPending and rank lets drawSkillBar draw the skill 3 and 4 icons again
				// and stops updatePhase from starting a second announcement.
				this.game.dropPending = false;
				this.game.rank = 0;
				this.overlayTimer = 0;
			}
		}
	}

	/**
	 * 初始化怪物数组的容量
	 */
	final void createActors() {
        // Capacity for the largest random encounter. The group term subStage - subStage * 9 / 10
        // is 0 for group 0, 1 for groups 1 to 10, 2 for 11 to 20 and 3 above; actionIndex / 3 -
        // actionIndex / 9 adds the map term. Group 5, map 4 gives 1 + 1 - 0 + 2 = 4, one more than
        // the base count in spawnEncounter, which covers its optional extra enemy.
        int count=this.game.subStage-this.game.subStage*9/10+this.game.actionIndex/3-this.game.actionIndex/9+2;
        this.actors = new Unit[count];
		for(int i=0; i<this.actors.length; i++) {
			this.actors[i]=new Unit(this.game);
		}
        // One portrait slot per actor slot, filled by spawnEncounter.
        this.iconImages = new Image[count];
	}

    /**
     * 按出怪表统计当前地图区段的怪物数量并建立数组
     */
    final void createActorsForStage(int stage, int stageSegment) {
        // Counts the spawn rows for this stage and segment in a byte; stage 0, segment 4 matches
        // seven rows, so seven Units are made.
        byte count = 0;
        for (int i = 0; i < this.stageSpawnTable.length; i++) {
            if (this.stageSpawnTable[i][1] == stage
                    && this.stageSpawnTable[i][2] == stageSegment) {
                count++;
            }
        }
        this.actorCount = count;
		this.actors = new Unit[this.actorCount];
		for (int i = 0; i < this.actors.length; i++) {
			this.actors[i] = new Unit(this.game);
		}
	}

    /**
     * 按出怪表放置当前地图区段的怪物
     * @param currentStage
     * @param stageSegment
     */
    final void spawnActors(int currentStage, int stageSegment) {
		// Must follow createActorsForStage with the same stage and segment, because both walk the
		// table with the same test and slot indexes the array that call sized.
		this.resetActorQueue();
		byte slot = 0;
		for (int i = 0; i < this.stageSpawnTable.length; i++) {
			if (this.stageSpawnTable[i][1] == currentStage
					&& this.stageSpawnTable[i][2] == stageSegment) {
				this.actors[slot].type = (byte) this.stageSpawnTable[i][0];
				this.actors[slot].palette = (byte) this.stageSpawnTable[i][5];
                this.actors[slot].ai.load(this.actors[slot].type, this.actors[slot].palette);
				this.actors[slot].setPosition(this.stageSpawnTable[i][3],
						this.stageSpawnTable[i][4]);
				slot++;
			}
		}
		// Resources bind by type alone, taking the first enemyIds row of that type whatever its
		// palette; the stats below also match on type only.
		for (int i = 0; i < this.actors.length; i++) {
			for (int j = 0; j < this.enemyIds.length; j++) {
				if (this.actors[i].type == this.enemyIds[j][0]) {
					this.actors[i].modules = this.mouModels[j];
					this.actors[i].frames = this.frameModels[j];
					this.actors[i].images = this.actorImages[j];
					this.actors[i].actions = this.actionTable[this.actors[i].type];
					this.actors[i].nextActions = this.nextActionTable[this.actors[i].type];
					this.actors[i].setAiRules(this.aiRules);
					break;
				}
			}
			for (int j = 0; j < this.enemyInfo.length; j++) {
				if (this.actors[i].type == this.enemyInfo[j][0]) {
					this.actors[i].attackStyle = this.actorTypeFlags[this.actors[i].type];
					this.actors[i].attack = this.enemyInfo[j][5];
					this.actors[i].defense = this.enemyInfo[j][6];
					this.actors[i].critRate = this.enemyInfo[j][7];
					this.actors[i].maxHp = this.enemyInfo[j][8];
					this.actors[i].hp = this.actors[i].maxHp;
					break;
				}
			}
			this.actors[i].setState((byte) 0, false,false);
			this.actors[i].visible = true;
            this.drawQueue.add(this.actors[i]);
		}

        // The hero is added last; sortQueue reorders the whole list by depth each frame.
        this.drawQueue.add(this.hero);
	}

	/**
	 * 为本地图每种怪物建立一个不可见的剧情角色
	 */
	final void createPreviewActors() {
		// Rebuilds the script's actor list: index 0 is the hero and index i + 1 is the preview of
		// enemyIds row i, which is how effectActorIndex addresses them.
		if (this.game.uiManager.actors != null) {
			this.game.uiManager.actors.clear();
		}
		this.game.uiManager.actors = null;
		ImageLoader.collectGarbage();
		this.game.uiManager.actors = new ItemList();
		this.game.uiManager.actors.add(this.hero);
		this.previewActors = new Unit[this.enemyIds.length];
		for (int i = 0; i < this.previewActors.length; i++) {
			this.previewActors[i] = new Unit(this.game);
			this.previewActors[i].type = this.enemyIds[i][0];
			this.previewActors[i].palette = this.enemyIds[i][1];
			this.previewActors[i].modules = this.mouModels[i];
			this.previewActors[i].frames = this.frameModels[i];
			this.previewActors[i].images = this.actorImages[i];
			this.previewActors[i].actions = this.actionTable[this.previewActors[i].type];
			this.previewActors[i].nextActions = this.nextActionTable[this.previewActors[i].type];
			// Types 15 and up get no AI rules; type 2 also gets its attachment and starts its
			// skill at once.
			if (this.previewActors[i].type < 15) {
				this.previewActors[i].setAiRules(this.aiRules);
				if (this.previewActors[i].type == 2) {
					this.previewActors[i].attachment = new Attachment();
					this.previewActors[i].prepareSkill(this.previewActors[i]);
					this.previewActors[i].launchSkill(this.previewActors[i]);
				}
			}
			this.previewActors[i].visible = false;
			this.game.uiManager.actors.add(this.previewActors[i]);
		}
	}

	/**
	 * 生成随机或固定的遭遇怪物
	 */
	final void spawnEncounter() {
		this.resetActorQueue();
		if (!this.fixedEncounter) {
			// For encounter kind 1 the count is the createActors formula minus one, plus one more
			// 40 percent of the time, so it never exceeds the array; other kinds spawn a single
			// enemy. Group 5, map 4 gives 3 or 4.
			this.actorCount = this.game.shopController.sceneTable[this.game.actionIndex][1][0] == 1
					? this.game.subStage - this.game.subStage * 9 / 10 + this.game.actionIndex / 3 - this.game.actionIndex / 9 + 1
							+ (ImageLoader.nextInt(100) < 40 ? 1 : 0)
					: 1;
		} else {
			this.actorCount = 1;
		}
		for (int i = 0; i < this.actorCount; i++) {
			if (!this.fixedEncounter) {
				// Type, palette and form come from the same random row, so the three-way stats
				// match below finds that row.
				byte pick = (byte) ImageLoader.nextInt(this.enemyInfo.length);
				this.actors[i].type = (byte) this.enemyInfo[pick][0];
				this.actors[i].palette = (byte) this.enemyInfo[pick][1];
				this.actors[i].form = (byte) this.enemyInfo[pick][2];
			} else {
				this.actors[i].type = this.savedEnemyType;
				this.actors[i].palette = this.savedEnemyPalette;
				this.actors[i].form = this.savedEnemyForm;
			}
			this.actors[i].ai.load(this.actors[i].type, this.actors[i].palette);
			// Units are reused between encounters; images change only when the palette matches the
			// loaded row, otherwise the Unit keeps the images it already had.
			for (int j = 0; j < this.enemyIds.length; j++) {
				if (this.actors[i].type == this.enemyIds[j][0]) {
					this.actors[i].modules = this.mouModels[j];
					this.actors[i].frames = this.frameModels[j];
					if (this.actors[i].palette == this.enemyIds[j][1]) {
						this.actors[i].images = this.actorImages[j];
					}
					// null for types 12 and up, since headImages has no portrait for them.
					this.iconImages[i] = this.headImages[j];
					this.actors[i].actions = this.actionTable[this.actors[i].type];
					this.actors[i].nextActions = this.nextActionTable[this.actors[i].type];
					this.actors[i].setState((byte) 0, true, true);
					this.actors[i].setAiRules(this.aiRules);
					// Type 5 ignores knockBack and chooseIdleAction.
					if (this.actors[i].type == 5) {
						this.actors[i].superArmor = true;
					}
					break;
				}
			}
			for (int j = 0; j < this.enemyInfo.length; j++) {
				if (this.actors[i].type == this.enemyInfo[j][0]
						&& this.actors[i].palette == this.enemyInfo[j][1]
						&& this.actors[i].form == this.enemyInfo[j][2]) {
					// A positive form gives the enemy an attachment and starts its skill at once.
					if (this.enemyInfo[j][2] > 0) {
						this.actors[i].attachment = new Attachment();
						this.actors[i].prepareSkill(this.actors[i]);
						this.actors[i].launchSkill(this.actors[i]);
					}
					// Column 3 is the missile count; each member is a hidden Actor sharing the
					// parent's images, modules and frames arrays.
					if (this.enemyInfo[j][3] > 0) {
						this.actors[i].missiles = new MissileGroup();
						MissileGroup group = this.actors[i].missiles;
						byte count = (byte) this.enemyInfo[j][3];
						Image[] images = this.actors[i].images;
						short[][] modules = this.actors[i].modules;
						short[][][] frames = this.actors[i].frames;
						GameMain owner = this.actors[i].game;
						group.game = owner;
						group.members = new Actor[count];
						for (int k = 0; k < group.members.length; k++) {
							group.members[k] = new Actor(owner);
							group.members[k].images = images;
							group.members[k].modules = modules;
							group.members[k].frames = frames;
							group.members[k].visible = false;
						}
					}
					if (this.enemyInfo[j][4] > 0) {
						this.actors[i].attachment = new Attachment();
					}
					this.actors[i].attackStyle = this.actorTypeFlags[this.actors[i].type];
					// Enemies above type 6 in scenes 25 to 39 scale with stageWinCounts: level 4 adds
					// 40 attack and 4 * 10 / 100 + 4 * 5 = 20 defense. game.stageId must be at least 25
					// here, or the index is negative.
					if (this.actors[i].type > 6 && this.game.stageId < 40) {
						this.actors[i].attack = (short) (this.enemyInfo[j][5] + this.stageWinCounts[this.game.stageId - 25] * 10);
						this.actors[i].defense = (short) (this.enemyInfo[j][6] + this.stageWinCounts[this.game.stageId - 25] * 10 / 100
								+ this.stageWinCounts[this.game.stageId - 25] * 5);
					} else {
						this.actors[i].attack = this.enemyInfo[j][5];
						this.actors[i].defense = this.enemyInfo[j][6];
					}
					this.actors[i].critRate = this.enemyInfo[j][7];
					// Hp is 120 percent of the table value, capped at 32000 to fit a short: 500
					// becomes 600 and 30000 becomes 32000.
					this.actors[i].maxHp = this.enemyInfo[j][8] * 120 / 100 > 32000 ? 32000
							: (short) (this.enemyInfo[j][8] * 120 / 100);
					this.actors[i].hp = this.actors[i].maxHp;
					// Types 7 to 11 start with full rage of 200.
					if (this.actors[i].type > 6 && this.actors[i].type < 12) {
						this.actors[i].maxRage = 200;
						this.actors[i].rage = this.actors[i].maxRage;
					}
					break;
				}
			}
			// With anchorX past 480 enemies go to the hero's left, otherwise to the right. The
			// first three sit 150, 190 and 230 pixels away; any others sit at 150 plus a random 0
			// to 89.
			if (this.hero.anchorX > 480) {
				this.actors[i].x = this.hero.x - 150 - (i * 40 <= 80 ? i * 40 : ImageLoader.nextInt(90));
			} else {
				this.actors[i].x = this.hero.x + 150 + (i * 40 <= 80 ? i * 40 : ImageLoader.nextInt(90));
			}
			// order is later copied into selectedIndex, which picks the enemy shown on the panels.
			this.actors[i].order = (byte) i;
			this.actors[i].y = 280;
			this.actors[i].finisherIndex = this.actorTypeFlags[this.actors[i].type];
			this.actors[i].facingRight = true;
			this.actors[i].visible = true;
			this.actors[i].dead = false;
			// Starts the 15-call counter that updateDuel counts down.
			this.actors[i].attackCooldown = 15;
			this.drawQueue.add(this.actors[i]);
		}
		this.drawQueue.add(this.hero);
	}

	/**
	 * 绘制怪物的飞行道具
	 */
	final void drawMissiles() {
		// Draws, rather than moves, missile members that are visible, active and have flightFrames
		// above -1.
		for (int j = 0; j < this.actorCount; j++) {
			if (this.actors[j] != null && this.actors[j].missiles != null) {
				MissileGroup group = this.actors[j].missiles;
				for (int k = 0; k < group.members.length; k++) {
					if (group.members[k].visible && group.members[k].active && group.members[k].flightFrames > -1) {
						group.members[k].render(this.game.screen);
					}
				}
			}
		}
	}

	/**
	 * 限制角色在视野与场地内的横向位置
	 */
	private void clampActorX(Actor actor, Actor other) {
        // In duels, when the two actors are at least viewWidth - 30 apart, the one at a view edge
        // is held 15 pixels inside it so both stay on screen; every call then applies the world
        // bounds.
        if (this.game.battleMode == 2) {
            if (actor.x <= this.game.screen.viewX + 15
                    && Math.abs(other.x - actor.x) >= this.game.screen.viewWidth - 30) {
                actor.x = this.game.screen.viewX + 15;
            } else if (actor.x >= this.game.screen.viewX
                    + this.game.screen.viewWidth - 15
                    && Math.abs(other.x - actor.x) >= this.game.screen.viewWidth - 30) {
                actor.x = this.game.screen.viewX + this.game.screen.viewWidth - 15;
            }
        }
        this.clampToField(actor);
	}
    private void clampToField(Actor actor) {
        // Keeps x 15 pixels inside the world on both sides; with worldX 0 and width 960 the range
        // is 15 to 945.
        if (actor.x < this.game.screen.worldX + 15) {
            actor.x = this.game.screen.worldX + 15;
        }
        if (actor.x > this.game.screen.worldX + this.game.screen.worldWidth - 15) {
            actor.x = this.game.screen.worldX + this.game.screen.worldWidth - 15;
        }
    }

	/**
	 * 战斗阶段状态机
	 */
	private void updatePhase() {
		// Phase machine, run once per frame from updateScene while battleMode is not 0;
		// phaseTick is the shared delay counter, and each branch resets it before moving on.
		switch (this.game.battlePhase) {
			case 0:
				if (this.game.battleMode == 1) {
					// The encounter intro runs phaseState -1, 0, 1, 2, 3: wait phaseTimer frames
					// (4 from the encounter), face the enemies and set a 5-frame timer, wait it
					// out, take the battle stance, then start the skill announcement or move to
					// phase 2.
					if (this.phaseState == -1) {
						if (this.phaseTimer > 0) {
							this.phaseTimer--;
						} else {
							this.phaseTimer = 5;
							this.phaseState = 0;
						}
					}
					else if (this.phaseState == 0) {
						// 转向面对敌人
						if (this.hero.anchorX > 480) {
							this.hero.facingRight = false;
						} else {
							this.hero.facingRight = true;
						}
						this.phaseState = 1;
					}
					else if (this.phaseState == 1) {
						if (this.phaseTimer > 0) {
							this.phaseTimer--;
						} else {
							this.phaseState = 2;
						}
					}
					else if (this.phaseState == 2){
						this.phaseState = 3;
						this.battleStarted = true;
						this.roundTimer = 0;
						this.hero.setMode(1);
						this.hero.setState((byte) 2, false, false);
					}
					else if (this.phaseState == 3) {
						// A pending announcement holds back phase 2 until drawSkillAnnouncement clears
						// dropPending; because that also zeroes rank, the next frame
						// takes the else branch.
						if (this.game.rank > 0
							&& !this.game.dropPending) {
							this.game.dropPending = true;
							this.overlayTimer = 60;
						} else if (!this.game.dropPending) {
							this.game.battlePhase = 2;
						}
					}
					return;
				}
				break;
			case 1:
				// Duel intro: 15 frames of delay, then the same announcement hand-off with a
				// 30-frame overlay, which skips the centre blink in drawSkillAnnouncement.
				if (this.phaseTick < 15) {
					this.phaseTick++;
					return;
				}
				this.phaseTick = 0;
				if (this.game.battleMode == 2) {
					this.battleStarted = true;
					this.roundTimer = 0;
				}
				if (this.game.rank > 0
					&& !this.game.dropPending) {
					this.game.dropPending = true;
					this.overlayTimer = 30;
					return;
				}
				if (!this.game.dropPending) {
					this.game.battlePhase = 2;
					return;
				}
				break;
			case 2:
			{
				// The refill animation takes 33 steps. Steps 6 to 10 add 30, 20, 20, 10 and 5;
				// steps 11 to 23 add 1 each, for 98 in total; steps 24 to 29 hold; steps 30 to 32
				// take away 30 each, leaving 8 before everything resets to 0 and 240. While it
				// runs no other phase 2 logic executes.
				if (this.hpRefilling) {
					if (this.refillStep < 33) {
						if (this.refillStep >= 6) {
							if (this.refillStep == 6) {
								this.hpFilledCount += 30;
								this.hpEmptyCount -= 30;
							} else if (this.refillStep == 7) {
								this.hpFilledCount += 20;
								this.hpEmptyCount -= 20;
							} else if (this.refillStep == 8) {
								this.hpFilledCount += 20;
								this.hpEmptyCount -= 20;
							} else if (this.refillStep == 9) {
								this.hpFilledCount += 10;
								this.hpEmptyCount -= 10;
							} else if (this.refillStep == 10) {
								this.hpFilledCount += 5;
								this.hpEmptyCount -= 5;
							} else if (this.refillStep < 24) {
								this.hpFilledCount += 1;
								this.hpEmptyCount -= 1;
							} else if (this.refillStep >= 30) {
								this.hpFilledCount -= 30;
								this.hpEmptyCount += 30;
							}
						}
						this.refillStep++;
						break;
					}
					this.refillStep = 0;
					this.hpFilledCount = 0;
					this.hpEmptyCount = 240;
					this.hpRefilling = false;
					ImageLoader.collectGarbage();
					return;
				}

                if (this.hero.dead) {
					// Hero death and total enemy defeat share phaseTick, and each waits 5
					// frames before phase 3.
					if (this.phaseTick < 5) {
						this.phaseTick++;
					} else {
						this.phaseTick = 0;
						this.game.battlePhase = 3;
					}
				}

                // 全部怪物死亡后结束战斗
                boolean allEnemiesDead = true;
				// With actorCount 0 the result stays true, so a battle without enemies ends after
				// the same 5 frames.
				for (int j = 0; j < this.actorCount; j++) {
					allEnemiesDead &= this.actors[j].dead;
				}
				if (allEnemiesDead) {
					if (this.phaseTick < 5) {
						this.phaseTick++;
					} else {
						this.phaseTick = 0;
						this.panelOffset = -23;
						this.game.battlePhase = 3;
					}
				}

				if(this.game.battleMode == 2) {
					// In duels the enemy's combo window ages here; the hero's ages in
					// updateScene.
					tickCombo(this.actors[0]);
				}
				return;
			}
			case 3:
				this.hero.comboCount = 0;
				// On a loss, after 15 frames the game goes to state 36 if help page 7 is still
				// unread, otherwise to state 31.
				if(this.hero.dead) {
					if (this.phaseTick < 15) {
						this.phaseTick++;
						return;
					}
					this.game.menuMode = 0;
					this.game.itemIndex = 7;
					if(this.game.itemOwned[this.game.itemIndex] == 0) {
						this.game.setState((byte)36);
						return;
					}
					this.game.setState((byte)31);
					return;
				}
				// A victory waits until the hero's hit stun runs out and one more frame passes;
				// stageWinCounts then rises by one for scenes 25 to 39 when the first enemy's type is
				// above 6, stopping at 15.
				if (this.hero.hitStun <= 0) {
					this.hero.setState((byte) 0, false, false);
					if(this.phaseTick < 1) {
						this.phaseTick++;
						return;
					}
					this.phaseTick = 0;
					if(this.actors[0].type > 6 && this.game.stageId > 24 && this.game.stageId < 40
							&& this.stageWinCounts[this.game.stageId-25] < 15) {
						this.stageWinCounts[this.game.stageId-25]++;
					}
					this.game.battlePhase = 4;
					return;
				}
				break;
			case 4:
				// Eleven frames of wind-down: frame 5 settles the battle, frame 7 packs the
				// records, frame 8 copies them, and then the scene returns to free roaming.
				if (this.phaseTick < 11) {
					switch(phaseTick)
					{
					case 5:
						this.game.rollDrops();
						break;
					case 7:
						// 把空记录移到末尾
						int cnt = this.game.oddsResults.length-1;
						// Sinks null records to the end while keeping the others in order: [A,
						// null, B] becomes [A, B, null] on the first pass, and later passes cover
						// a shorter prefix.
						while (cnt >= 0) {
							for (int idx = 0; idx < cnt; idx++) {
								if (this.game.oddsResults[idx] == null) {
									short[] tmp = this.game.oddsResults[idx];
									this.game.oddsResults[idx] = this.game.oddsResults[idx + 1];
									this.game.oddsResults[idx + 1] = tmp;
								}
							}
							cnt--;
						}
						break;
					case 8:
                        // Keeps the first oddsCount packed entries, so oddsCount must not
                        // exceed oddsResults.length; the pending array is then dropped.
                        this.game.lootResults = new short[this.game.oddsCount][2];
                        for(int j = 0; j<this.game.lootResults.length;j++) {
                            this.game.lootResults[j] = this.game.oddsResults[j];
                        }
                        this.game.oddsResults = null;
                        this.game.helpUi = this.game.loadUi("HelpUi");
                        break;
                    default:
                        break;
                    }
                    this.phaseTick++;
                    return;
                }
                this.game.shopController.inBattle = false;
                for(int j = 0;j < this.actorCount;j++) {
                	this.actors[j].visible = false;
                }
                this.phaseTick = 0;
                this.game.battlePhase = -1;
                this.game.battleMode = 0;
                this.hero.setMode(0);
                this.hero.setState((byte) 0, false, true);
                this.hero.setPosition(this.hero.anchorX, 280);
                this.hero.centerView();
                this.game.screen.setBounds(0,0,960,320);
                this.resetEncounterState();
                // When the item list has room for at least oddsCount - 1 more items, bagFull is
                // cleared and labels 7 and 28 are hidden; otherwise it is set and labels 27 and 28
                // get images. Both branches restore the previous screen and enter state 30.
                if (this.game.itemList.remaining()
                        >= this.game.oddsCount - 1) {
                    this.game.bagFull = false;
                    GameMain.hideLabel(this.game.helpUi, "label7");
                    GameMain.hideLabel(this.game.helpUi, "label28");
                    this.game.stateStack.push(this.game.state);
                    this.game.setState((byte) 30);
                    return;
                }
                this.game.bagFull = true;
                this.game.stateStack.push(this.game.state);
                GameMain.setLabelImage(this.game.helpUi, "label27", this.game.letterImages[15]);
                GameMain.setLabelImage(this.game.helpUi, "label28", this.game.letterImages[14]);
                this.game.setState((byte) 30);
                return;
			default:
				// Any phase outside 0 to 4, including -1 after a battle, clears battleStarted.
				this.battleStarted = false;
				break;
		}
	}

	/**
	 * 战斗画面的提示绘制
	 */
	final void drawPhaseOverlay() {
		// Only the overlays and combo counters are drawn here; phases 3 and 4 add nothing.
		switch (this.game.battlePhase) {
			case 0:
				drawSkillAnnouncement();
				return;
			case 1:
				drawSkillAnnouncement();
				return;
            case 2:
                drawHitCount(this.hero);
                if(this.game.battleMode == 2) {
                    drawHitCount(this.actors[0]);
                }
				break;
			default:
				break;
		}
	}

    /**
     * Returns true as soon as any slot in the list holds potionId1 or potionId2 (the potions 20
     * and 21).
     */
    private static boolean hasPotion(ItemList inv, short potionId1, short potionId2) {
        for (int idx = 0; idx < inv.size; idx++) {
            ItemSlot searchSlot = (ItemSlot) inv.get(idx);
            if (searchSlot.id == potionId1 || searchSlot.id == potionId2) {
                return true;
            }
        }
        return false;
    }

    /**
     * 绘制技能按键栏
     */
    private void drawSkillBar() {
        // The icons for skills 1 and 2 always show; skill 3 needs a level above 2, and skill 4 a
        // level above 5 and story progress above 2. Key hints appear at 60 rage, or 100 for skill
        // 4. A skill being announced is left out, so the moving copy in drawSkillAnnouncement is the only
        // one.
        this.game.canvas.renderer.drawImage(this.game.downtipImages[1], 208, 285, 0, 0);
        if (hasPotion(this.game.itemList, (short) 20, (short) 21)) {
            this.game.canvas.renderer.drawImage(this.game.buttonImages[11], 222, 304, 0, 0);
        }
        this.game.canvas.renderer.drawImage(this.game.downtipImages[2], 2, 285, 0, 0);
        if (this.hero.rage >= 60) {
            this.game.canvas.renderer.drawImage(this.game.buttonImages[7], 16, 304, 0, 0);
        }

        if (this.level > 2 && this.game.rank != 3) {
            this.game.canvas.renderer.drawImage(this.game.downtipImages[3], 32, 285, 0, 0);
            if (this.hero.rage >= 60) {
                this.game.canvas.renderer.drawImage(this.game.buttonImages[8], 46, 304, 0, 0);
            }
        }
        if (this.level > 5 && this.game.difficulty > 2
                && this.game.rank != 4) {
            this.game.canvas.renderer.drawImage(this.game.downtipImages[4], 62, 285, 0, 0);
            if (this.hero.rage >= 100) {
                this.game.canvas.renderer.drawImage(this.game.buttonImages[9], 76, 304, 0, 0);
            }
        }
    }

	/**
	 * 绘制战斗面板
	 * @param option 0、非战斗 1、遭遇 2、对战
	 */
	final void drawPanel(byte option) {
		// Mode 0 shows only the hero panel and roaming keys, mode 1 adds the enemy panel for
		// selectedIndex, and mode 2 draws the duel panel with bars for both sides.
		switch (option) {
		case 0:
			{
				this.drawHeroPanel();

                this.game.canvas.renderer.drawImage(this.game.downtipImages[1], 191, 285, 0, 0);
                if (hasPotion(this.game.itemList, (short) 20, (short) 21)) {
                    this.game.canvas.renderer.drawImage(this.game.buttonImages[11], 205, 304, 0, 0);
                }
				this.game.canvas.renderer.drawImage(this.game.downtipImages[0], 19, 285, 0, 0);
				this.game.canvas.renderer.drawImage(this.game.buttonImages[0], 33, 304, 0, 0);
				this.game.canvas.renderer.drawImage(this.game.canvas.menuImage, 0, 320, 0, Graphics.BOTTOM | Graphics.LEFT);
				if(this.game.difficulty > 2) {
					this.game.canvas.renderer.drawImage(this.game.canvas.systemImage, 240, 320, 0, Graphics.BOTTOM | Graphics.RIGHT);
				}
				return;
			}
		case 1:
			this.drawHeroPanel();
			this.game.efightUi.draw(this.game.canvas.graphics, 0, this.panelOffset);
			// The bar label slides right by the missing share of a 46-pixel bar: full hp gives
			// 171, half hp gives 171 + 23 = 194. The selected enemy's maxHp must not be 0.
			GameMain.setLabelPos(this.game.efightUi, "label8", 171 + (46 - this.actors[this.selectedIndex].hp * 46 / this.actors[this.selectedIndex].maxHp), 6);
			this.game.canvas.renderer.drawImage(this.iconImages[this.selectedIndex], 220, 3 + this.panelOffset, 0, Graphics.TOP | Graphics.LEFT);
			drawSkillBar();
			return;
		case 2:
			this.game.peFightUi.draw(this.game.canvas.graphics, 0, this.panelY);
			// Hero bars slide left by the missing share and enemy bars slide right; a hero at 50
			// of 100 hp puts label7 at 3 - (64 - 32) = -29.
			GameMain.setLabelPos(this.game.peFightUi, "label7", 3 - (64 - (this.hero.hp << 6) / this.hero.maxHp), 6);
			GameMain.setLabelPos(this.game.peFightUi, "label9", 9 - (57 - this.hero.rage * 57 / this.hero.maxRage), 15);
			GameMain.setLabelPos(this.game.peFightUi, "label8", 137 + (64 - (this.actors[this.selectedIndex].hp << 6) / this.actors[this.selectedIndex].maxHp), 6);
			GameMain.setLabelPos(this.game.peFightUi, "label10", 149 + (57 - this.actors[this.selectedIndex].rage * 57 / this.actors[this.selectedIndex].maxRage), 15);
			GameMain.setLabelImage(this.game.peFightUi, "label14", this.iconImages[this.selectedIndex]);
			drawSkillBar();
			break;
		default:
			break;
		}
	}

	/**
	 * 绘制玩家血条与怒气条面板
	 */
	private void drawHeroPanel() {
		// A 100-pixel hp bar and an 82-pixel rage bar, each shifted left by the missing share: 25
		// of 100 rage gives 33 - (82 - 20) = -29.
		this.game.pfightUi.draw(this.game.canvas.graphics, 0, this.panelY);
		GameMain.setLabelPos(this.game.pfightUi, "label3", 36 - (100 - this.hero.hp * 100 / this.hero.maxHp), 6);
		GameMain.setLabelPos(this.game.pfightUi, "label2", 33 - (82 - this.hero.rage * 82 / this.hero.maxRage), 15);
	}

	/**
	 * 对战中双方接触时的处理
	 * @param mainActor 主动方
	 * @param targetActor 被接触方
	 * @param inRange 是否按攻击框生成特效
	 * @param hitX1 特效X下限
	 * @param hitX2 特效X上限
	 * @param hitY1 特效Y下限
	 * @param hitY2 特效Y上限
	 * @param hitActor 发射飞行道具的怪物
	 */
	final void updateDuel(Actor mainActor, Actor targetActor, boolean inRange,
                    int hitX1, int hitX2, int hitY1, int hitY2, Unit hitActor) {
        // Each call counts down the target's 15-call cooldown. At 0 a type 4 target makes hitActor
        // fire projectile 5, 20 pixels behind its facing and 36 above its feet, and any other type
        // enters state 31; then the cooldown restarts.
        targetActor.attackCooldown--;
        if (targetActor.attackCooldown <= 0) {
            if (targetActor.type != 4) {
                targetActor.setState((byte) 31, false, true);
            } else {
                hitActor.prepareSkill(hitActor);
                hitActor.launchSkill(hitActor);
                hitActor.spawnProjectile((byte) 5, hitActor.facingRight,
                             hitActor.x + (hitActor.facingRight ? -20 : 20),
                             hitActor.y - 36,
                             hitActor.hitStun, false);
            }
            targetActor.attackCooldown = 15;
        }

        // The target always steps 15 pixels away from mainActor, or pushes it when already at the
        // world edge.
        stepApart(targetActor, mainActor, 15);
        if (targetActor.state == 15) {
            targetActor.setState((byte) 16, false, true);
        }

        // mainActor's finishing skill adds state 31, another 10-pixel separation and a spark at
        // the box overlap.
        if (mainActor.skillIndex == mainActor.finisherIndex) {
            mainActor.setState((byte) 31, false, true);
            stepApart(targetActor, mainActor, 10);
            queueHitEffect(mainActor, targetActor, (byte) 10);
            return;
        }
        // Otherwise the spark goes to the box overlap when inRange, or to a random point inside
        // the given rectangle.
        if (inRange) {
			queueHitEffect(mainActor, targetActor, (byte) 10);
			return;
		}
		addEffect((byte) 10,
			ImageLoader.randomRange(hitX1, hitX2),
			ImageLoader.randomRange(hitY1, hitY2),
			mainActor.facingRight);
    }

    /**
     * 战斗场景的每帧逻辑更新
     */
    final void updateScene() {
        // Order each frame: duel guard sync, hero update, enemy tracking and facing, encounter
        // rolls, ally contact, per-enemy action chaining, AI and collisions, the phase machine,
        // the duel camera and the depth sort.
        Hero player = this.hero;
        if(player.game.battleMode == 2) {
			// In a duel, an enemy in state 18 is switched to 15 while the hero guards; once the
			// hero stops guarding, the enemy returns to state 0 when guardCounter passes 3, on the
			// fourth frame.
			if(this.actors[0].state == 18 && player.guarding) {
				this.actors[0].setState((byte) 15, false, true);
			}
			if(this.actors[0].state == 15 && !player.guarding) {
				if(player.guardCounter < 3) {
					player.guardCounter++;
				} else {
					player.guardCounter = 0;
					this.actors[0].setState((byte) 0, false, true);
                }
            }
        }
        player.update();
        for(int j = 0;j<this.actorCount;j++) {
        	this.actors[j].trackHero(player);
        	this.actors[j].reactToHero(player);
            // 对战中双方互相面对
            if (player.game.battleMode == 2) {
                Unit enemyData = this.actors[j];
                // Facing is turned only in states 0, 1, 9 and 18, so other states keep their
                // direction; enemies of type 12 and up never turn here.
                if(player.state == 0 || player.state == 9
                        || player.state == 1 || player.state == 18) {
                    if (player.x > enemyData.x) {
                        player.facingRight = false;
                    } else {
                        player.facingRight = true;
                    }
                }
                if(enemyData.type < 12 && (enemyData.state == 0 || enemyData.state == 9
                        || enemyData.state == 1 || enemyData.state == 18)) {
                    if (enemyData.x > player.x) {
                        enemyData.facingRight = false;
                    } else {
                        enemyData.facingRight = true;
                    }
                }
			}
        }

        if (player.game.battlePhase == 2) {
            player.battleUpdate();
        }

        // Random encounters and the view that follows the hero run only outside fixed encounters.
        if(!this.fixedEncounter){
            if (player.game.battleMode != 2) {
                if (player.game.battleMode == 0) {
                    player.game.shopController.update();
                }
                if (player.game.battlePhase != 0
                        || player.game.battleMode != 1) {
                    player.centerView();
                }
            }
            if (player.game.battleMode == 0 && this.hero.encounterEnabled) {
                // 随机遇敌
                if (this.encounterDelay > 0) {
                    // The delay drops only in hero states 1, 19 and 24. At 0, each frame rolls: a
                    // roll below 100 - heroMaxStats[5] starts an encounter, so 30 there lets rolls
                    // 0 to 69 start one; a miss reseeds the delay with 30 to 40.
                    if (this.hero.state == 1
                            || this.hero.state == 24
                            || this.hero.state == 19) {
                        this.encounterDelay--;
                    }
                } else {
                    int chance = ImageLoader.nextInt(100);
                    if (chance < 100 - this.heroMaxStats[5]) {
                        this.encounterPending = true;
                    } else {
                        this.encounterDelay = (byte) ImageLoader.randomRange(30,40);
                    }
                }
                if (this.encounterPending) {
                    // A ready encounter retries every frame until the hero is out of states 19 and
                    // 24 and between x 22 and 938; then the enemies spawn and an emote from group
                    // 2 appears over the hero.
                    if (this.hero.state != 19 && this.hero.state != 24
                        && this.hero.x > 21
                        && this.hero.x < 939) {
                        this.hero.anchorX = this.hero.x;
                        this.hero.setState((byte) 0, false, false);
                        this.spawnEncounter();
                        this.addPhiz(2, 0, 0, this.hero.x, this.hero.boxTop, this.hero.facingRight, this.phizSlots.length);
                        this.hero.encounterEnabled = false;
                    }
                    if (!this.hero.encounterEnabled) {
                        // Encounter kind 1 starts phase 0 with a 4-frame wait; kind 2 starts a
                        // duel in phase 1 with a 480-pixel camera window. For anchorX above 720
                        // the window is 480 to 960; otherwise it starts 240 left of the hero,
                        // floored at 0, so anchorX 600 gives 360 to 840.
                        if (this.game.shopController.sceneTable[this.game.actionIndex][1][0] == 1) {
                            this.game.battleMode = 1;
                            this.game.battlePhase = 0;
                            this.phaseState = -1;
                            this.phaseTimer = 4;
                            this.selectedIndex = this.actors[0].order;
                            this.panelOffset = 0;
                            this.encounterPending = false;
                        } else if (this.game.shopController.sceneTable[this.game.actionIndex][1][0] == 2) {
                            this.game.battleMode = 2;
                            this.game.battlePhase = 1;
                            this.encounterPending = false;
                            this.hero.setMode(1);
                            this.hero.attackCooldown = 15;
                            this.selectedIndex = this.actors[0].order;
                            if (this.hero.anchorX > 480) {
                                this.hero.facingRight = false;
                            } else {
                                this.hero.facingRight = true;
                            }
                            this.hero.setState((byte) 2, false, false);

                            if(this.hero.anchorX > 720) {
                                this.game.screen.setBounds(480, 0, 480, 320);
                            } else {
                                this.game.screen.setBounds(this.hero.anchorX > 240 ? this.hero.anchorX - 240 : 0, 0, 480, 320);
                            }
                        }
                    }
                }
            }
        }
		// Ally contact is tested only in hero states 0 and 1; leaving the rectangle clears
		// nearAlly.
		if(this.hero.state == 0 || this.hero.state == 1) {
            Actor ally = this.ally;
            if (ally != null) {
				if (ImageLoader.rectsIntersect(player.boxLeft,player.boxTop,player.boxRight,player.boxBottom,
								ally.x-25,ally.y-70,
								ally.x+25,ally.y)) {
					// For ally type 0, the node of the current scene must be in state 0, or in -2
					// once story progress reaches 56; the first touch marks it 1 and queues dialog
					// 7. nearAlly is set only while the node is 1.
					if (ally.type == 0) {
						if (this.targetStates[this.findTrackSlot(player.game.stageId)] == 0) {
							this.targetStates[this.findTrackSlot(player.game.stageId)] = 1;
							player.game.dialogId = 7;
							player.game.dialogOpen = true;
							player.setState((byte) 0, false, true);
						}  else if (this.targetStates[this.findTrackSlot(player.game.stageId)] == -2 && player.game.difficulty >= 56) {
							this.targetStates[this.findTrackSlot(player.game.stageId)] = 1;
							player.game.dialogId = 7;
							player.game.dialogOpen = true;
							player.setState((byte) 0, false, true);
						}
						if (this.targetStates[this.findTrackSlot(player.game.stageId)] == 1) {
							player.nearAlly = true;
						}
					} else {
						player.nearAlly = true;
					}
				} else {
					player.nearAlly = false;
				}
			}
		}
		if(this.hasAlly) {
            this.ally.update();
			if(this.game.stageId == 23 && this.game.actionIndex == 4) {
				this.bossActor.update();
			}
		}

		for(int j = 0;j<this.actorCount;j++) {
			// Mirror of the duel guard sync: the hero in state 18 drops to 15 while this enemy
			// guards, and goes back to 0 once neither the enemy nor, if present, its missile
			// leader guards.
			if(this.hero.state == 18 && this.actors[j].guarding) {
				this.hero.setState((byte) 15, false, true );
			}
            if (this.actors[j].missiles != null) {
                if (this.hero.state == 15
                        && !this.actors[j].guarding
                        && !this.actors[j].missiles.leader().guarding) {
                    this.hero.setState((byte) 0, false, true);
                }
            } else if(this.hero.state == 15
                        && !this.actors[j].guarding) {
                this.hero.setState((byte) 0, false, true);
            }

            // When the current action runs out of frames, the next one comes from the AI chain,
            // then from the AI queue, then from nextActions; states 15 and 16 skip the AI and go on
            // through nextActions in update. Exceptions are caught and logged with the enemy's type
            // and state, so one bad entry does not stop the frame.
            try {
                // 动作播放完毕后切换到下一动作
                if (this.actors[j].frameIndex >= this.actors[j].actions[this.actors[j].state].length
                        && (this.actors[j].state != 15
                        && this.actors[j].state != 16)) {
                    // A type 2 enemy in form 0 restarts its attachment skill each time state 13
                    // ends.
                    if (this.actors[j].type == 2
                            && this.actors[j].form == 0
                            && this.actors[j].state == 13) {
                        this.actors[j].prepareSkill(this.actors[j]);
                        this.actors[j].launchSkill(this.actors[j]);
                    }

                    if (this.actors[j].ai.chain[1] != -1) {
                        this.actors[j].ai.advance(this.actors[j]);
                    } else {
                        this.actors[j].ai.chain[0] = -1;
                        if (this.actors[j].ai.queue[1] != -1) {
                            Animator ai = this.actors[j].ai;
                            Unit enemy = this.actors[j];
                            // Shifts the queue left by one, so it must hold at least seven
                            // entries; the new head is then started with its entry.
                            for (int idx = 0; idx < 6; idx++) {
                                ai.queue[idx] = ai.queue[idx + 1];
                            }
                            try {
                                ai.start(ai.entries[ai.queue[0]], enemy);
                            } catch (Exception e) {
                            }
                        } else {
                            this.actors[j].ai.queue[0] = -1;
                            this.actors[j].setState(this.actors[j].nextActions[this.actors[j].state][0], false, true);
                        }
                    }
                }
                this.actors[j].update();
            } catch (Exception e) {
                System.out.println("错误人物的ID = " + this.actors[j].type);
                System.out.println("错误的状态 = " + this.actors[j].state);
            }
            // Hit and block checks against this enemy run after its update for the frame.
            this.hero.checkHit(this.actors[j]);
            this.hero.checkBlock(this.actors[j]);
            if(this.game.battlePhase == 2) {
                this.actors[j].battleUpdate();
            }
            if(this.actors[j].missiles != null) {
                this.actors[j].missiles.update();
            }

            this.actors[j].ai.observe(this.hero, this.actors[j]);
            // 待机时的 AI 决策
            if (this.actors[j].state == 0) {
                // An idle enemy outside duels turns to face the hero if its type is below 12. New
                // decisions need phase 2, except for types 12 to 14, which decide in any phase. No
                // decisions happen during the refill animation, and each one waits until the AI
                // delay has counted to 3.
                if(this.game.battleMode != 2 && this.actors[j].type < 12) {
                    if(this.actors[j].x > this.hero.x) {
                        this.actors[j].facingRight = false;
                    }else {
                        this.actors[j].facingRight = true;
                    }
                }
                if ((this.game.battlePhase == 2 || this.actors[j].type >= 12)
                        && this.actors[j].type < 15
                        && !this.hpRefilling) {
                    Animator ai = this.actors[j].ai;
                    byte chance = (byte) ImageLoader.randomRange(0, 100);
                    byte heroState = this.hero.state;
                    int dx = Math.abs(this.hero.x - this.actors[j].x);
                    int dy = Math.abs(this.hero.y - this.actors[j].y);
                    Unit u = this.actors[j];
		            try {
		                if (ai.chain[0] == -1 && ai.queue[0] == -1) {
		                    if (ai.delay < 3) {
		                        ai.delay++;
		                    } else {
		                        ai.decide(dx, dy, heroState, chance, u);
		                    }
		                }
		            } catch (Exception ex) {
		                System.out.println("敌人的ID = " + u.type);
		                System.out.println("执行AI错误" + ex.toString());
		            }
				}
			}

			// Each side is clamped using the other's current position.
			this.clampActorX(this.hero, this.actors[j]);
			this.clampActorX(this.actors[j], this.hero);

			// 对战中双方碰撞时互相推开
			if(this.game.state == 8) {
				// Only in duels in state 8, overlapping collidable boxes are separated by two
				// stepApart calls of half the overlap each; an overlap of 20 moves each side 10.
				if(this.game.battleMode == 2 && this.hero.collidable && this.actors[j].collidable
						&& ImageLoader.rectsIntersect(this.actors[j].boxLeft,this.actors[j].boxTop,this.actors[j].boxRight,this.actors[j].boxBottom,
								this.hero.boxLeft,this.hero.boxTop,this.hero.boxRight,this.hero.boxBottom)) {
                    if(this.hero.x <= this.actors[j].x) {
                        this.stepApart(this.actors[j], this.hero, (this.hero.boxRight - this.actors[j].boxLeft) / 2);
                        this.stepApart(this.hero, this.actors[j], (this.hero.boxRight - this.actors[j].boxLeft) / 2);
                    } else {
                        this.stepApart(this.hero, this.actors[j], (this.actors[j].boxRight - this.hero.boxLeft) / 2);
                        this.stepApart(this.actors[j], this.hero, (this.actors[j].boxRight - this.hero.boxLeft) / 2);
                    }
                }
            }
		}

        // The hero's combo window ages once per frame here.
        tickCombo(this.hero);
        if(this.game.battleMode != 0) {
        	this.updatePhase();
		} else {
			this.clampToField(this.hero);
		}

		// 对战时镜头居中于双方之间
		if(this.game.battleMode == 2) {
			// Centres the view on the midpoint, and when the sum is odd the rounding depends on
			// facing. Hero 300 and enemy 401 with viewWidth 480 give 350 - 240 = 110, or 111 when
			// the hero faces left; limitTo then keeps the view inside the world.
			if((this.hero.x + this.actors[0].x)%2==0){
		   		this.game.screen.viewX=(this.hero.x + this.actors[0].x)/2-this.game.screen.viewWidth/2;
		   	}else if((this.hero.x + this.actors[0].x)%2==1){
		   		if(this.hero.facingRight){
		   			this.game.screen.viewX=(this.hero.x + this.actors[0].x)/2-this.game.screen.viewWidth/2;
		   		}else{
		   			this.game.screen.viewX=(this.hero.x + this.actors[0].x)/2-this.game.screen.viewWidth/2+1;
		   		}
		   	}
		   	this.game.screen.limitTo(0,0,this.game.screen.worldWidth,this.game.screen.worldHeight);
		}
        this.sortQueue();
	}

	/**
	 * 按深度对绘制列表排序
	 */
	private void sortQueue() {
		// Bubble sort by ascending depth; items swap only when the later one is strictly lower, so
		// equal depths keep their order.
		byte depth1 = 0;
		byte depth2 = 0;
		for (int j1 = 0; j1 < this.drawQueue.size; j1++) {
			for (int j2 = 0; j2 < this.drawQueue.size - j1 - 1; j2++) {
				Object u1 = this.drawQueue.get(j2);
				Object u2 = this.drawQueue.get(j2 + 1);

				if(u1 instanceof Hero) {
                    Hero u01 = (Hero) u1;
                    depth1 = u01.depth;
                } else if(u1 instanceof Unit) {
                	Unit u01 = (Unit) u1;
                    depth1 = u01.depth;
				}
				if(u2 instanceof Hero) {
                    Hero u02 = (Hero) u2;
                    depth2 = u02.depth;
				} else if(u2 instanceof Unit) {
                    Unit u02 = (Unit) u2;
                    depth2 = u02.depth;
				}

                if (depth2 < depth1) {
                    // ItemList.set takes the object first, then the index.
                    this.drawQueue.set(u1, j2 + 1);
                    this.drawQueue.set(u2, j2);
                }
			}
		}
	}

	/**
	 * 根据地图配置创建同伴角色
	 */
    final void createAlly() {
    	// Reads the map's encounter row: a nonzero column 1 makes a type 0 ally, otherwise a
    	// nonzero column 3 makes a type 1 ally. Its x comes from column 2 * type + 2, which is
    	// column 2 or 4. Scene 23 with map index 4 also builds bossActor at x 60.
    	if(this.game.shopController.sceneTable[this.game.actionIndex][1][1] != 0
    			|| this.game.shopController.sceneTable[this.game.actionIndex][1][3] != 0) {
    		this.hasAlly = true;
            this.ally = new Actor(this.game);
            if (this.game.stageId == 23 && this.game.actionIndex == 4) {
	            this.bossActor = new Actor(this.game);
	            Image[] tempImages = new Image[1];
	            this.bossActor.modules = ImageLoader.loadModules(this.allyModuleCounts[2], 5, "/ally/2.mou");
	            this.bossActor.frames = ImageLoader.loadFrames(this.allyFrameCounts[2], 4, "/ally/2.fl", "/ally/2.frm");
	            this.bossActor.actions = this.allyActionTable[2];
	            this.bossActor.nextActions = this.allyNextActions;
	            tempImages[0] = ImageLoader.loadImage("/ally/2.png");
	            this.bossActor.images = tempImages;
	            this.bossActor.setPosition(60, 280);
	            this.bossActor.visible = true;
            }
    		Image[] tempImages = new Image[1];

			if(this.game.shopController.sceneTable[this.game.actionIndex][1][1] != 0) {
				this.ally.type = 0;
			} else if(this.game.shopController.sceneTable[this.game.actionIndex][1][3] != 0) {
				this.ally.type = 1;
			}

            this.ally.modules = ImageLoader.loadModules(this.allyModuleCounts[this.ally.type], 5, "/ally/"+this.ally.type+".mou");
            this.ally.frames = ImageLoader.loadFrames(this.allyFrameCounts[this.ally.type], 4, "/ally/"+this.ally.type+".fl", "/ally/"+this.ally.type+".frm");
            this.ally.actions = this.allyActionTable[this.ally.type];
            this.ally.nextActions = this.allyNextActions;
            tempImages[0] = ImageLoader.loadImage("/ally/"+this.ally.type+".png");
            this.ally.images = tempImages;
            this.ally.setPosition(this.game.shopController.sceneTable[this.game.actionIndex][1][2*this.ally.type+2], 280);
            this.ally.visible = true;
            this.ally.facingRight = true;
        }
    }

    /**
     * Clears the ally reference and stops its updates in updateScene.
     */
    final void releaseAlly() {
    	this.hasAlly = false;
    	if(this.ally != null) {
    		this.ally = null;
            ImageLoader.collectGarbage();
    	}
    }

    // ==================== Battle effect methods ====================
    /**
     * 释放战斗特效资源
     */
    public final void releaseEffects() {
        // Drops the effect images and tables; drawEffects must not run again until loadStage
        // reloads them.
        if (this.effectImages != null) {
            for (int i = 0; i < this.effectImages.length; i++) {
                this.effectImages[i] = null;
            }
            this.effectImages = null;
        }
        this.effectModules = null;
        this.effectFrames = null;
        ImageLoader.collectGarbage();
    }

    /**
     * 在同一位置加入朝左和朝右的两个特效
     */
    final void addEffectPair(int x, int y) {
		// Plays sequence 7 twice over one point, once for each facing.
		addEffect((byte) 7, x, y, false);
		addEffect((byte) 7, x, y, true);
    }

    /**
     * 在攻击框与受击框的重叠区内随机生成受击特效
     */
    final void queueHitEffect(Actor from, Actor to, byte id) {
		// The spark lands at a random point inside the intersection of the attacker's attack box
		// and the target's hurt box.
		int left = from.attackLeft > to.boxLeft ? from.attackLeft : to.boxLeft;
		int right = from.attackRight < to.boxRight ? from.attackRight : to.boxRight;
		int top = from.attackTop > to.boxTop ? from.attackTop : to.boxTop;
		int bottom = from.attackBottom < to.boxBottom ? from.attackBottom : to.boxBottom;

		addEffect(id,
			ImageLoader.randomRange(left, right),
			ImageLoader.randomRange(top, bottom),
			from.facingRight);
    }

    /**
     * Takes the first free slot. The frame starts at -1, so the first advanceEffects call shows
     * frame 0, which means advanceEffects must run before drawEffects each frame. A full table
     * drops the effect.
     */
    final void addEffect(byte sequenceID, int x, int y, boolean isFacingRight) {
        for (int idx = 0; idx < this.effectSlots.length; idx++) {
            if (this.effectSlots[idx][0] == 0) {
                this.effectSlots[idx][0] = 1;
                this.effectSlots[idx][1] = sequenceID;
				this.effectSlots[idx][2] = x;
				this.effectSlots[idx][3] = y;
                this.effectSlots[idx][4] = isFacingRight ? 0 : 1;
                this.effectSlots[idx][5] = -1;
                return;
            }
        }
    }

    final void advanceEffects() {
        for (int idx = 0; idx < this.effectSlots.length; idx++) {
            if(this.effectSlots[idx][0] == 1) {
				// A two-frame sequence such as {0, 1} goes -1, 0, 1 and frees the slot on the next
				// tick.
				if (this.effectSlots[idx][5] < this.effectSequences[this.effectSlots[idx][1]].length - 1) {
					this.effectSlots[idx][5]++;
				} else {
                    this.effectSlots[idx][0] = 0;
                    this.effectSlots[idx][5] = 0;
                }
			}
		}
   }

    /**
     * 绘制全部战斗特效
     */
    final void drawEffects() {
        // A stored facing of 0 means facing right, which drawSprite draws unflipped.
        for (int idx = 0; idx < this.effectSlots.length; idx++) {
            if(this.effectSlots[idx][0] == 1) {
				this.drawSprite(
					this.effectImages,
					this.effectModules,
					this.effectFrames,
					this.effectSlots[idx][2],
					this.effectSlots[idx][3],
					this.effectSequences[this.effectSlots[idx][1]][this.effectSlots[idx][5]],
					this.effectSlots[idx][4] == 0);
			}
		}
    }

	/**
	 * 绘制伤害数字
	 */
	public final void drawDamageNumbers() {
        for (int idx = 0; idx < this.damageNumbers.length; idx++) {
            if (this.damageNumbers[idx][0] != 0) {
                // For the first two ticks the number uses the 19 by 22 strip, then the 22 by 25
                // strip; critical hits add their mark in both stages.
                if (this.damageNumbers[idx][3] < 2) {
                    if (this.damageNumbers[idx][0] == 2) {
						this.game.canvas.renderer.drawWorldImage(this.numberImages[4],
                                this.damageNumbers[idx][1], this.damageNumbers[idx][2], 0, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    // Centred in a 104-pixel box around the hit x: three digits of width 19 give
                    // (104 - 57) >> 1 = 23 pixels of left margin.
                    this.drawNumber(this.damageNumbers[idx][4], this.numberImages[3],
						19, 22,
                        this.game.screen.toScreenX(this.damageNumbers[idx][1] - 52)
                         + (104 - 19 * GameCanvas.countDigits(this.damageNumbers[idx][4]) >> 1),
                         this.game.screen.toScreenY(this.damageNumbers[idx][2]) - 46, Graphics.TOP | Graphics.LEFT);
                } else {
                    if (this.damageNumbers[idx][0] == 2) {
						this.game.canvas.renderer.drawWorldImage(this.numberImages[5],
                                this.damageNumbers[idx][1], this.damageNumbers[idx][2], 0, Graphics.HCENTER | Graphics.BOTTOM);
					}
            		this.drawNumber(this.damageNumbers[idx][4], this.numberImages[2],
						22, 25,
                  	this.game.screen.toScreenX(this.damageNumbers[idx][1] - 52)
                  	+ (104 - 22 * GameCanvas.countDigits(this.damageNumbers[idx][4]) >> 1),
                  	this.game.screen.toScreenY(this.damageNumbers[idx][2]) - 41, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * 伤害数字上飘并在到期后回收
	 */
	final void ageDamageNumbers() {
		for (int i = 0; i < this.damageNumbers.length; i++) {
			if (this.damageNumbers[i][0] != 0) {
				// Each tick adds one to age; from age 2 the number rises 4 pixels per tick, 16 in
				// all by age 5, and the following tick frees the slot.
				if (this.damageNumbers[i][3] < 5) {
					this.damageNumbers[i][3]++;
					if (this.damageNumbers[i][3] >= 2) {
						this.damageNumbers[i][2] -= 4;
                    }
                } else {
                    this.damageNumbers[i][0] = 0;
                }
            }
        }
    }

	/**
	 * 用数字条图片逐位绘制数字
	 * @param value 绘制的数字
	 * @param image 数字条图片
	 * @param width 单个数字的宽
	 * @param height 单个数字的高
	 * @param offsetX 起始X
	 * @param offsetY 起始Y
	 * @param anchor 锚点
	 */
	private void drawNumber(int value, Image image, int width, int height, int offsetX, int offsetY, int anchor) {
		// Draws one digit per loop through a clip window; the value must not be negative, since a
		// minus sign does not parse as a digit.
		String textValue = String.valueOf(value);
		for (int i = 0; i < textValue.length(); i ++) {
			int num = Integer.valueOf(String.valueOf(textValue.charAt(i)));
			this.game.canvas.graphics.setClip(offsetX + i * width, offsetY, width, height);
			// The strip is shifted left by digit times width so only that digit falls inside the
			// clip: digit 7 at width 22 starts the strip 154 pixels left of the cell.
			this.game.canvas.graphics.drawImage(image, offsetX + i * width - num * width, offsetY, anchor);
            // The clip is restored to the full view after each digit.
            this.game.canvas.graphics.setClip(0, 0, this.game.screen.viewWidth, this.game.screen.viewHeight);
        }
    }

	/**
	 * 释放蓄力特效图片
	 */
	public final void releaseChargeImages() {
		if (this.chargeImages != null) {
			for (int i = 0; i < this.chargeImages.length; i++) {
				this.chargeImages[i] = null;
			}
			this.chargeImages = null;
		}
		ImageLoader.collectGarbage();
	}

	/**
	 * 绘制玩家与首个怪物的蓄力特效
	 */
	final void drawCharge() {
		// Starts only after more than three battle ticks. chargeFrame advances on every call for
		// both the hero and the first enemy, and once it reaches 12 nothing more is drawn, so each
		// charge plays once.
		if(this.game.battleTicks > 3) {
			if (this.hero.chargeFrame < this.chargeFrames.length) {
				this.drawSprite(
					this.chargeImages,
					this.chargeModules,
					this.chargeFrames,
					this.hero.chargeX,
					this.hero.chargeY,
					this.hero.chargeFrame,
					this.hero.facingRight);
			}
			this.hero.chargeFrame++;
			if (this.actors[0].chargeFrame < this.chargeFrames.length) {
				this.drawSprite(
					this.chargeImages,
					this.chargeModules,
					this.chargeFrames,
					this.actors[0].chargeX,
					this.actors[0].chargeY,
					this.actors[0].chargeFrame,
					this.actors[0].facingRight);
            }
			this.actors[0].chargeFrame++;
        }
    }

	/**
	 * 重新随机 values[i][j]，直到与其他行的同列值相差不小于5
	 */
	public static void spreadValue(int i, int j, int k, int[][] values) {
		// Rerolls values[i][j] from 0 to 299 until it is at least 5 away from column j of every
		// other row; a value that already meets this is left alone.
		boolean toSpread = false;
		for (int m = 0; m < values.length; m++) {
			if (i != m && Math.abs(values[i][j] - values[m][j]) < 5) {
				toSpread = true;
				break;
			}
		}
		while (toSpread) {
			values[i][j] = ImageLoader.nextInt(300);
			toSpread = false;
			for (int m = 0; m < values.length; m++) {
				if (i != m && Math.abs(values[i][j] - values[m][j]) < 5) {
				toSpread = true;
				break;
				}
			}
		}
	}

    // ==================== 表情 ====================

    /**
     * 绘制全部表情
     */
    final void drawPhiz() {
        // Slot fields: 0 busy, 1 emote group, 2 action, 3 loop flag (-1 loops), 4 and 5 position,
        // 6 frame, 7 facing (0 draws unflipped).
        for (int idx = 0; idx < this.phizSlots.length; idx++) {
            if(this.phizSlots[idx][0] == 1) {
                drawSprite(
                    this.phizImages[this.phizSlots[idx][1]],
                    this.phizModels[this.phizSlots[idx][1]],
                    this.phizLayouts[this.phizSlots[idx][1]],
                    this.phizSlots[idx][4],
                    this.phizSlots[idx][5],
                    this.phizActionTable[this.phizSlots[idx][1]][this.phizSlots[idx][2]]
                                            [this.phizSlots[idx][6]][0],
                    this.phizSlots[idx][7] == 0);
			}
        }
    }

    /**
     * 加入一个表情
     * @param phizId 表情组
     * @param actionID 动作
     * @param unused 未使用
     * @param x
     * @param y
     * @param facingRight 朝向
     * @param numSlots 可用的槽数
     */
    final void addPhiz(int phizId, int actionID, int unused, int x, int y, boolean facingRight, int numSlots) {
        // Only the first numSlots slots are searched; field 3 starts at 0, so the emote plays once
        // and is then freed.
        for (int idx = 0; idx < numSlots; idx++) {
            if(this.phizSlots[idx][0] == 0) {
                this.phizSlots[idx][0] = 1;
                this.phizSlots[idx][1] = phizId;
                this.phizSlots[idx][2] = actionID;
				this.phizSlots[idx][3] = 0;
                this.phizSlots[idx][4] = x;
                this.phizSlots[idx][5] = y;
                this.phizSlots[idx][6] = 0;
                this.phizSlots[idx][7] = facingRight ? 0 : 1;
                return;
            }
        }
    }

    /**
     * 推进表情动画，播放完毕的表情被回收（循环表情除外）
     */
    final void advancePhiz() {
        for (int idx = 0; idx < this.phizSlots.length; idx++) {
            if (this.phizSlots[idx][0] == 1) {
                // Advances one frame per tick. At the end, a one-shot emote frees its slot and, if
                // resumeAfterEmote is set, resumes the script once; a looping emote restarts at
                // frame 0.
                if (this.phizSlots[idx][6]
                        < this.phizActionTable[this.phizSlots[idx][1]][this.phizSlots[idx][2]].length - 1) {
                    this.phizSlots[idx][6]++;
                } else if (this.phizSlots[idx][3] != -1) {
                    this.phizSlots[idx][6] = 0;
                    this.phizSlots[idx][0] = 0;
                    if (this.resumeAfterEmote) {
                        this.resumeAfterEmote = false;
                        this.game.uiManager.proceed();
                    }
                } else {
                this.phizSlots[idx][6] = 0;
                }
            }
        }
    }

    /**
     * 加载表情资源
     */
    final void loadPhiz() {
		// Five emote slots; loadPhiz must run before any encounter starts, since updateScene
		// calls addPhiz with phizSlots.length.
		this.phizSlots = new int[5][8];

        this.phizModels = new short[3][][];
        this.phizModels[0] = ImageLoader.loadModules(14, 5, "/phiz/0.mou");
        this.phizModels[1] = ImageLoader.loadModules(6, 5, "/phiz/1.mou");
        this.phizModels[2] = ImageLoader.loadModules(2, 5, "/phiz/2.mou");

        this.phizImages = new Image[3][1];
        this.phizImages[0][0] = ImageLoader.loadImage("/phiz/0.png");
		this.phizImages[1][0] = ImageLoader.loadImage("/phiz/1.png");
		this.phizImages[2][0] = ImageLoader.loadImage("/phiz/2.png");
	}

    /**
     * 按帧数据绘制精灵
     * @param image 图片组
     * @param module 切片表
     * @param frameset 帧表
     * @param x 位置X
     * @param y 位置Y
     * @param frameId 帧ID
     * @param facingRight 为真时按原方向绘制，否则水平翻转
     */
    final void drawSprite(Image[] image, short[][] module, short[][][] frameset, int x, int y, int frameId, boolean facingRight) {
        // Frame entries are {module, transform, dx, dy}, and module rows start with the image
        // index; the remaining four module values pass unchanged to drawModule.
        if (facingRight) {
            for (int idx = 0; idx < frameset[frameId].length; idx++) {
                this.game.canvas.renderer.drawModule(image[module[frameset[frameId][idx][0]][0]],
                                module[frameset[frameId][idx][0]][1],
                                module[frameset[frameId][idx][0]][2],
                                module[frameset[frameId][idx][0]][3],
                                module[frameset[frameId][idx][0]][4],
                                frameset[frameId][idx][1],
                                frameset[frameId][idx][2] + x,
                                frameset[frameId][idx][3] + y);
            }
        } else {
            // 翻转时镜像X偏移，并调整切片的变换值
            for (int idx = 0; idx < frameset[frameId].length; idx++) {
                // Flipping mirrors dx around x and changes the transform: codes below 4 are XORed
                // with 2, so 0 becomes 2, and the others with 1, so 5 becomes 4.
                if (frameset[frameId][idx][1] < 4) {
                    this.game.canvas.renderer.drawModule(image[module[frameset[frameId][idx][0]][0]],
                                    module[frameset[frameId][idx][0]][1],
                                    module[frameset[frameId][idx][0]][2],
                                    module[frameset[frameId][idx][0]][3],
                                    module[frameset[frameId][idx][0]][4],
                                    frameset[frameId][idx][1] ^ 2,
                                    x - frameset[frameId][idx][2],
                                    frameset[frameId][idx][3] + y);
                } else {
                    this.game.canvas.renderer.drawModule(image[module[frameset[frameId][idx][0]][0]],
                                    module[frameset[frameId][idx][0]][1],
                                    module[frameset[frameId][idx][0]][2],
                                    module[frameset[frameId][idx][0]][3],
                                    module[frameset[frameId][idx][0]][4],
                                    frameset[frameId][idx][1] ^ 1,
                                    x - frameset[frameId][idx][2],
                                    frameset[frameId][idx][3] + y);
                }
            }
        }
    }

    // ==================== 剧情角色控制 ====================

    /**
     * 剧情中按位移移动角色
     */
    final void updateEffectMove() {
    	// Moves the scripted actor by effectDx and effectDy each frame until effectTimer reaches
    	// 0, so 10 frames at dx 3 move it 30 pixels. A following camera keeps it 120 pixels from
    	// the left and 160 from the top. At the end the move is cleared and the script resumes.
    	if(this.effectMoving && this.effectTimer > 0) {
			Actor user = (Actor) this.game.uiManager.actors.get(this.effectActorIndex);
			user.x += this.effectDx;
			user.y += this.effectDy;
			if(this.cameraFollow == 0) {
				this.game.screen.moveTo(user.x - 120, user.y - 160);
			}
			this.effectTimer--;
			if(this.effectTimer <= 0) {
                this.effectMoving = false;
                this.effectDx = 0;
                this.effectDy = 0;
                this.cameraFollow = -1;
                this.game.uiManager.proceed();
            }
        }
    }

    /**
     * 剧情中等待角色动作播放完毕
     */
    final void updateEffectAnim() {
    	if (this.effectAnimating && this.effectTimer > 0) {
    		Actor u = (Actor) this.game.uiManager.actors.get(this.effectActorIndex);
    		if(this.cameraFollow == 0) {
				this.game.screen.moveTo(u.x - 120, u.y - 160);
    		}
    		// Waits for the last frame of the current action; an action whose successor is state
    		// 30 never ends the wait here.
    		if(u.frameIndex >= u.actions[u.state].length-1 && u.nextActions[u.state][0] != 30) {
	    		this.effectTimer = 0;
	    		u.setState(u.nextActions[u.state][0], false, true );
	    		this.effectAnimating = false;
	        	this.game.uiManager.proceed();
    		}
    	}
    }

    /**
     * 剧情中设置角色显隐并计时
     */
    final void updateEffectVisibility() {
    	// Reapplies effectVisible as the visibility each frame for effectTimer frames, then resumes
    	// the script.
    	if (this.effectTimer > 0
    			&& this.effectPaused) {
			Actor u = (Actor) this.game.uiManager.actors.get(this.effectActorIndex);
			u.visible = this.effectVisible;
	    	this.effectTimer--;
	    	if (this.effectTimer <= 0) {
	    		this.effectTimer = 0;
				this.effectPaused = false;
	        	this.game.uiManager.proceed();
            }
        }
    }

    /**
     * 按角色指令设置动作与朝向
     */
    static void applyActorCommand(Actor source) {
        // Commands: 0 sets state 0, 1 faces left in state 2, 2 sets state 1, and 3 faces right in
        // state 2.
        switch (source.command) {
            case 0:
                source.setState((byte) 0, false, true);
                return;
            case 1:
                source.facingRight = false;
                source.setState((byte) 2, false, true);
                return;
            case 2:
                source.setState((byte) 1, false, true);
                return;
            case 3:
                source.facingRight = true;
                source.setState((byte) 2, false, true);
                break;
            default:
                break;
        }
    }

	/**
	 * 按剧情进度计算地图上已开放的节点数
	 */
	final void updateOpenNodeCount() {
		byte[] nodeThresholds = {
			3, 3,
			10, 4,
			15, 6,
			29, 7,
			36, 8,
			39, 9,
			41, 10,
			42, 11,
			44, 13,
			47, 14,
			49, 15,
			50, 16,
			55, 23
		};
		// Pairs of (story threshold, node count) with ascending thresholds, so the last one
		// reached wins: progress 40 passes threshold 39 and gives 9. Below 3, openNodeCount
		// keeps its old value.
		for (int j = 0; j < nodeThresholds.length; j += 2) {
			if (this.game.difficulty >= nodeThresholds[j]) {
				this.openNodeCount = nodeThresholds[j + 1];
			}
		}
	}

   /**
    * 返回当前场景对应的节点序号
    */
   final byte findTrackIndex(int sceneIndex, int x, int y) {
       this.useTrackRegions = false;
       // Scenes below 17 map to the fixed nodes 1, 5 and 10. Scenes 17 to 22 hit-test x and y
       // against trackRegions[actor], with lower bounds exclusive and upper bounds inclusive.
       // Later scenes look up their own id in trackData row 2. No match returns -1.
       if (this.game.stageId < 5) {
           return 1;
       }
       if (this.game.stageId < 11) {
           return 5;
       }
       if (this.game.stageId < 17) {
           return 10;
       }
       if (this.game.stageId < 23) {
           this.useTrackRegions = true;
           for (byte idx = 0;idx < this.trackRegions[sceneIndex][0].length;idx++) {
               if (x > this.trackRegions[sceneIndex][0][idx]
                       && x <= this.trackRegions[sceneIndex][2][idx]
                       && y > this.trackRegions[sceneIndex][1][idx]
                       && y <= this.trackRegions[sceneIndex][3][idx]) {
                   return idx;
               }
           }
       } else {
           for (byte idx = 0;idx < this.trackData[2].length;idx++) {
               if (this.game.stageId == this.trackData[2][idx]) {
                   return idx;
               }
           }
       }
       return -1;
   }

   /**
    * 查找场景对应的节点序号
    * @param i 场景ID
    * @return 节点序号，找不到时为 -1
    */
   final byte findTrackSlot(byte sceneId) {
       // Linear search of trackData row 2; the first node with this scene id wins.
       for (byte j = 0;j < this.trackData[2].length ;j ++) {
           if (sceneId==this.trackData[2][j]) {
               return j;
           }
       }
       return -1;
   }

   /**
    * 把光标与镜头移到选中的节点
    */
   final void moveCursorToNode() {
        // Moves the cursor to the selected node and keeps the camera on a 300-wide map, 120 pixels
        // left of the cursor and limited to the map bounds.
        this.game.mapCursorX = this.trackData[0][this.currentNode];
        this.game.mapCursorY = this.trackData[1][this.currentNode];

        this.game.screen.setBounds(0, 0, 300, 320);
        this.game.screen.moveTo(this.game.mapCursorX - 120, 0);
        this.game.screen.limitTo(0, 0, 300, 320);
   }

   /**
    * 绘制地图节点与连线
    */
   final void drawTrack() {
       this.game.canvas.graphics.setColor(4535324);
       for (int idx = 0; idx < this.trackData[4].length; idx++) {
           // A line is drawn once its second node index is below openNodeCount, so paths appear
           // as nodes open.
           if (this.trackData[4][idx] < this.openNodeCount) {
               this.game.canvas.graphics.drawLine(this.game.screen.toScreenX(this.trackData[0][this.trackData[3][idx]]),
                                           this.trackData[1][this.trackData[3][idx]],
                                           this.game.screen.toScreenX(this.trackData[0][this.trackData[4][idx]]),
                                           this.trackData[1][this.trackData[4][idx]]);
           }
       }

       // Nodes with scenes below 17 are drawn as 13-pixel squares centred on the node, in a
       // different colour when targetStates is positive; later scenes use image 9 or 8 in the same
       // way.
       for (int idx = 0; idx <this.openNodeCount; idx++) {
           if(this.trackData[2][idx] >= 0) {
               if (this.trackData[2][idx] < 17) {
                   if(this.targetStates[idx] > 0) {
                       this.game.canvas.graphics.setColor(14791168);
                   } else {
                       this.game.canvas.graphics.setColor(7493163);
                   }
                   this.game.canvas.graphics.fillRect(this.game.screen.toScreenX(this.trackData[0][idx] - 6),
                                               this.trackData[1][idx] - 6,
                                               13,
                                               13);
               } else if (this.targetStates[idx] > 0) {
                   this.game.canvas.renderer.drawImage(this.trackImages[9],
                           this.game.screen.toScreenX(this.trackData[0][idx]),
                           this.trackData[1][idx], 0, Graphics.HCENTER | Graphics.VCENTER);
               } else {
                   this.game.canvas.renderer.drawImage(this.trackImages[8],
                           this.game.screen.toScreenX(this.trackData[0][idx]),
                           this.trackData[1][idx], 0, Graphics.HCENTER | Graphics.VCENTER);
               }
           }
       }

       // The story target marker blinks on even ticks; a targetIndexes value of -1 hides it, and
       // game.difficulty must stay within that table.
       if (this.targetIndexes[this.game.difficulty] >= 0 && this.game.tickCounter % 2 < 1) {
           this.game.canvas.renderer.drawImage(this.trackImages[7], this.game.screen.toScreenX(this.trackData[0][this.targetIndexes[this.game.difficulty]]), this.trackData[1][this.targetIndexes[this.game.difficulty]], 0, Graphics.HCENTER | Graphics.VCENTER);
       }

       if (this.game.tickCounter % 4 < 2) {
           // The cursor shows for two ticks out of every four; when findTrackIndex has set
           // useTrackRegions, its position comes from rows 4 and 5 of trackRegions for scene - 17.
           if (this.useTrackRegions) {
           this.game.canvas.renderer.drawImage(this.trackImages[4],
                   this.game.screen.toScreenX(this.trackRegions[this.game.stageId - 17][4][this.currentNode]),
                   this.trackRegions[this.game.stageId - 17][5][this.currentNode],
                   0, Graphics.HCENTER | Graphics.VCENTER);
           return;
           }
           this.game.canvas.renderer.drawImage(this.trackImages[4],
                   this.game.screen.toScreenX(this.trackData[0][this.currentNode]),
                   this.trackData[1][this.currentNode],
                   0, Graphics.HCENTER | Graphics.VCENTER);
       }
   }

    /**
     * Per-frame hero hook that GameMain calls before uiManager.update(); the hero's step itself
     * runs inside updateScene.
     */
    final void updatePlayer() {
    }

    /**
     * Per-frame enemy hook that GameMain calls after uiManager.update(); the enemies' step itself
     * runs inside updateScene.
     */
    final void updateEnemies() {
    }

    /**
     * Ages the hit effects, damage numbers and emotes by one frame, before they are drawn.
     */
    final void updateEffects() {
        advanceEffects();
        ageDamageNumbers();
        advancePhiz();
    }

    /**
     * Draws the field: the actors in depth order, their missiles, the charge, hit effects, emotes
     * and damage numbers.
     */
    final void drawScene() {
        if (this.drawQueue != null) {
            for (int i = 0; i < this.drawQueue.size; i++) {
                Actor a = (Actor) this.drawQueue.get(i);
                if (a.visible) {
                    a.render(this.game.screen);
                }
            }
        }
        drawMissiles();
        drawCharge();
        drawEffects();
        drawPhiz();
        drawDamageNumbers();
    }

    /**
     * Draws the battle overlay of state 8: the panel for the current battle mode, then the
     * countdown or combo counters.
     */
    final void drawBattle() {
        drawPanel(this.game.battleMode);
        drawPhaseOverlay();
    }
}
