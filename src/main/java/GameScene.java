import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏场景管理器
 *
 * 游戏的核心控制类，负责游戏主循环、地图切换、渲染管理。
 * 管理所有游戏对象（玩家、NPC、怪物）和游戏状态。
 *
 * 主要职责：
 * 1. 管理游戏模式切换（游戏、对话、加载、脚本）
 * 2. 渲染游戏画面（地图、角色、战斗效果）
 * 3. 处理地图切换和传送
 * 4. 管理事件系统（脚本、任务触发）
 * 5. 处理输入状态
 *
 * 游戏模式：
 * - 1：主游戏模式
 * - 3：对话模式
 * - 4：加载模式
 * - 5：脚本事件模式
 *
 * 核心对象：
 * - map：游戏地图
 * - player：玩家角色
 * - npcs：NPC 数组
 * - monsters：怪物数组
 *
 * 通过 mode 控制不同游戏状态。
 */
public class GameScene implements GameConstants {
    // ==================== 游戏对象 ====================

    /** 游戏地图对象 */
    public GameMap map;

    /** 当前游戏模式 */
    public int mode;

    /** 游戏画布引用 */
    Canvas canvas;

    /** 玩家角色引用 */
    public Character player;

    /** NPC 角色数组（索引1-11） */
    public Character[] npcs;

    /** 怪物数组（最多10只） */
    public Character[] monsters; 			//怪物数组

    // ==================== 输入标志 ====================

    /** 向上键状态 */
    public boolean pressUp = false;

    /** 向下键状态 */
    public boolean pressDown = false;

    /** 向右键状态 */
    public boolean pressRight = false;

    /** 向左键状态 */
    public boolean pressLeft = false;

    /** 攻击键状态 */
    public boolean attackPressed = false;

    // ==================== 游戏状态 ====================

    /** 当前关卡编号 */
    public int stage = 1;

    /** 传送门目标状态 */
    public int portalState = 0;

    /** 加载进度计数 */
    public int loadProgress = 0;

    /** 标题文字索引 */
    public int titleIndex = 0;

    /** 伤害数字显示槽位 */
    public int damageSlot;

    /** 绘制计数器（用于动画） */
    public int drawTick = 0;

    // ==================== 字体和文本 ====================

    /** 游戏字体 */
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** 字体高度 */
    public int fontHeight = font.getHeight();

    /** 单个中文字符宽度 */
    public int charWidth = font.stringWidth("好");

    /** 当前显示的消息 */
    String message;

    /** 气泡文本 */
    String bubbleText;

    /** 气泡显示计时器 */
    int bubbleTimer = 0;

    /** 标题文本 */
    String titleText;

    boolean flag = false;

    /** 商店名称 */
    String shopName;

    Image shopImage;

    // ==================== 特效 ====================

    /** 动画特效数组 */
    SpriteAnimation[] effects;

    /** 技能特效数组 */
    SpriteAnimation[] skillEffects;

    // ==================== 脚本系统 ====================

    /** 待启动脚本标志 */
    boolean startPending = false;

    /** 路标已显示标志 */
    int[] signShown = new int[4];

    /** 待切换的对话状态 */
    int pendingState;

    /** 技能冷却计时器（4个技能槽） */
    int[] skillCooldowns = new int[4];

    /** 快速移动标志 */
    boolean powerUsed = false;

    /** 升级效果标志 */
    boolean levelUpFlag = false; 				//是否显示升级效果

    // ==================== 战斗系统 ====================

    /** 小数字图片（伤害数字） */
    Image digitSmall = null;

    /** 大数字图片（满伤害和连击） */
    Image digitLarge = null;

    /** 连击图片 */
    Image kickImage = null;

    /** "未命中" 图片 */
    Image missImage = null;

    /** 主游戏计时器 */
    int tick = 0; // game tick

    /** 上次攻击时间 */
    int lastAttackTick = 0; // last attack time

    /** 连击次数 */
    int comboCount = 0;

    /** 连击数字动画状态 */
    int comboDigitFrames[][] = new int[5][2];

    /** 技能特效状态和位置 */
    int sparkSlots[][] = new int[5][4];

    /** 攻击效果持续时间 */
    int powerTimer = 0;

    // ==================== 对话系统 ====================

    /** 装备效果计时器 */
    int hitTimer = 0;

    int spareX;

    int spareY;

    /** 对话行的数值字段 */
    private int dialogValue;

    /** 对话位置（1=左, 2=右） */
    private int dialogSide;

    // ==================== NPC 相关 ====================

    /** NPC 图片数组 */
    Image[] npcImages = new Image[12];

    /** 暴击标志 */
    boolean critBoost = false;

    /** 特效位置数组 */
    int[][] sparkPositions = new int[9][2];

    /** 特效位置向量 */
    Vector sparkPool = new Vector();

    // ==================== 对话系统 ====================

    /** 对话文本 */
    String dialogText="";

    /** 对话索引 */
    int dialogIndex=0;

    /** 对话脚本二维数组 */
    String dialogScript[][]=new String[100][4];

    /** 对话框位置和大小 */
    int boxX;
    int boxY;
    int boxWidth;
    int boxHeight;

    // ==================== 任务系统 ====================

    /** 页码信息 */
    public int pageCount = 1;
    /**
     * The 1-based page being shown; pageCount is set by drawWrappedText.
     */
    public int pageIndex = 1;

    public int formatCount = 0;

    /** 行数和每行字符数 */
    public int lineCount;
    /**
     * Recomputed by every wrapText call from boxWidth, margin and charWidth.
     */
    public int charsPerLine;

    /** 缓存文本和行数据 */
    String cachedText = "";
    /**
     * The wrapped lines of cachedText, reused while the same text is drawn.
     */
    String[][] cachedLines;

    /** 对话框颜色带 */
    int[][] colorBands = { { 0, 0, 0 }, { 204, 163, 104 }, { 158, 122, 79 },
            { 21, 19, 16 } };

    // ==================== 任务管理 ====================

    /** 任务列表 [任务数量][20个字段] */
    public String[][] missions = new String[20][20];

    /** 任务状态 [任务数量][5个状态字段] */
    public int[][] missionState = new int[20][maxSlots];

    // ==================== 物品管理 ====================

    public static final int maxSlots = 5;

    /** 物品名称列表 */
    public String[][] itemNames;

    /** 物品标志列表 */
    public int[] itemFlags;

    /** 物品数量列表 */
    public int[] itemCounts;

    /** 物品数据定义 [物品数][20个属性] */
    public String[][] itemDefs;

    // ==================== 技能管理 ====================

    /** 技能名称列表 [7个技能][20个属性] */
    public String[][] skillNames = new String[7][20];

    /** 技能等级列表 */
    public int[] skillLevels = new int[7];

    // ==================== 物品图片 ====================

    /** 物品图片数组 */
    public Image[] itemImages = new Image[65];

    // ==================== 物品表（消耗品） ====================

    public String[][] itemTable = {
            {"无","0"},
            {"力量增加1","1"},
            {"力量增加2","2"},
            {"力量增加3","3"},
            {"力量增加4","4"},
            {"力量增加5","5"},
            {"血量增加1","1"},
            {"血量增加2","2"},
            {"血量增加3","3"},
            {"血量增加4","4"},
            {"血量增加5","5"},
            {"能量增加1","1"},
            {"能量增加2","2"},
            {"能量增加3","3"},
            {"能量增加4","4"},
            {"能量增加5","5"},
            {"吸血1","2"},
            {"吸血2","4"},
            {"吸血3","6"},
            {"吸血4","8"},
            {"吸血5","10"},
            {"减少伤害1","2"},
            {"减少伤害2","4"},
            {"减少伤害3","6"},
            {"减少伤害4","8"},
            {"减少伤害5","10"}
    };

    /** 传送数据列表 */
    public String[][] transportData;

    /** 脚本列表 */
    public String[][] scripts;

    /** 脚本完成标志（0=未完成, 1=已完成） */
    public int[] scriptDone;

    /** 提示文本列表 */
    public String[] hintTexts;

    /** 黑边滑动位置 */
    public int sliderPos = 0;

    /** 黑边滑动最大值 */
    public int sliderMax = 4;

    /** 脚本队列 */
    public Vector scriptQueue = new Vector(0, 1);

    /** 移动是否已启动 */
    public boolean moveStarted = false;

    /** 当前脚本命令位置 */
    public int scriptIndex = 0;

    /** 当前脚本在队列中的序号 */
    public int scriptPosition;

    // ==================== 地图切换动画 ====================

    /** 目标摄像机 X */
    int targetCameraX;

    /** 目标摄像机 Y */
    int targetCameraY;

    /** 起始摄像机 X */
    int startCameraX;

    /** 起始摄像机 Y */
    int startCameraY;

    /** 当前移动步骤 */
    int moveStep = 0;

    /** 最大移动步骤 */
    int maxSteps = 20;

    /** 步数计数器 */
    int stepCounter = 0;

    /** 是否进入下一个脚本 */
    boolean nextScript = false;

    // ==================== 构造函数 ====================

    /**
     * 初始化游戏场景
     */
    public GameScene() {
        // 创建游戏地图
        map = new GameMap();

        // 创建玩家角色（ID=0）
        player = new Character(0, 180, 180, -1);

        // 创建 NPC 数组（索引 1-11）
        npcs = new Character[12];
        // Index 0 is left null; NPC ids 1-11 use their own index, as spawnNpcs and findActor
        // expect.
        for (int i = 1; i < 12; i++) {
            npcs[i] = new Character(i, 80, 80, -1);
        }

        // 创建怪物数组（最多10只）
        monsters = new Character[10];

        // 进入加载模式
        setMode(4);
    }

    // ==================== 主循环方法 ====================

    /**
     * 游戏逻辑更新
     * 每帧调用一次，更新游戏状态
     */
    public void update() {
        switch (mode) {
            case 1: 			// 游戏主模式
                getCanvas().setColors(getCanvas().highlightColor, getCanvas().shadowColor);
                getCanvas().setColors(getCanvas().shadowColor, getCanvas().highlightColor);
                // gamestart scripts run on the first main-mode update after a load with
                // startPending set, and only once for that load.
                if (startPending) {
                    runScripts("gamestart");
                    startPending = false;
                }
                map.refresh(player, npcs, monsters);
                updatePlayer(); 					//玩家更新
                regenPlayer(); // auto-regen player every 5 ticks
                updateActors(); 					//npc怪物更新
                checkPlayerDeath();

                // 计时器更新
                tickHitTimer(); 					//装备效果计时
                tickEffects(); 			//更新特效
                tick++;
                // The combo lapses 12 ticks after the last counted hit; lastAttackTick is set in
                // beginAttackRound.
                if (tick - lastAttackTick >= 12)
                    comboCount = 0;

                // tick wraps to 0 after 999999 so the int cannot overflow. Regen (tick % 5) and
                // combo timing see one irregular step at the wrap.
                if (tick > 999999) {
                    tick = 0;
                }
                break;

            // There is no break, so mode 3 falls through to case 2's break; mode 2 does nothing in
            // update.
            case 3: 			//对话模式
                getCanvas().setColors(getCanvas().defaultColor,
                        getCanvas().defaultColor);
                advanceDialogPage();
            case 2:
                break;

            // The whole load runs inside one update. Each refreshScreen bumps loadProgress and
            // requests a repaint between steps.
            case 4:
                refreshScreen();
                // 初始化玩家精灵
                if (player.sprites == null) {
                    player.sprites = new SpriteAnimation(0);
                }

                refreshScreen();
                getCanvas().setColors(getCanvas().defaultColor,
                        getCanvas().defaultColor);
                map.cameraY = 0;
                map.cameraX = 0;

                // 初始化游戏状态
                getCanvas().prepareStage();

                // 加载关卡数据
                refreshScreen();
                // This is the same canvas that getCanvas() returns. The flag is cleared only at
                // the end of the load, after missions and inventory have been reset.
                if (Midlet.instance.canvas.needReload) {
                    // 加载首个关卡
                    stage = 1;

                    map.cameraX = 0;
                    map.cameraY = -34;

                    // 初始化玩家状态
                    resetActor(player);
                    getCanvas().loadStatus = "10%";
                }

                // 加载关卡数据
                refreshScreen();
                // Steps guarded by null checks run once per session; map.loadMap, applyStageEntry
                // and spawnNpcs run on every load.
                if (getCanvas().stageData == null) {
                    getCanvas().loadStage();
                    getCanvas().loadStatus = "20%";
                }

                // 加载特效数据
                refreshScreen();
                if (effects == null) {

                    //加载特效
                    loadEffects();
                    getCanvas().loadStatus = "30%";
                }

                // 加载技能特效
                if (skillEffects == null) {
                    loadSkillEffects();
                    getCanvas().loadStatus = "40%";
                }

                // 加载地图资源
                map.loadMap(stage);
                // The map must be loaded before applyStageEntry and spawnNpcs, which read
                // map.portalSlots and map.objects.
                getCanvas().loadStatus = "50%";
                refreshScreen();

                // 加载物品数据
                if (itemDefs == null) {

                    // ITEM.dat 为物品数据
                    loadItemFile("/npc/ITEM.dat");
                    getCanvas().loadStatus = "60%";
                    refreshScreen();
                }

                // script.dat 为脚本数据
                if ((scripts == null) || startPending) {

                    // startPending forces a fresh script load with new scriptDone flags for a new
                    // game.
                    loadScripts();
                    getCanvas().loadStatus = "70%";
                    refreshScreen();
                }

                // 加载传送数据
                if ((transportData == null) || startPending) {
                    // transpot.dat 为关卡和传送数据
                    loadTransportData();
                    // transportData has to exist before spawnNpcs below, which reads monster_level
                    // from the current stage row.
                    getCanvas().loadStatus = "80%";
                    refreshScreen();
                }

                // 设置玩家起始位置
                applyStageEntry();
                getCanvas().loadStatus = "90%";
                refreshScreen();

                // 设置NPC位置和怪物
                spawnNpcs();
                getCanvas().loadStatus = "100%";
                refreshScreen();

                // 加载NPC信息
                if (npcs[1].npcRecords == null) {
                    // NPC records load once, after spawnNpcs has placed the NPCs; npcs[1] stands
                    // in for all eleven.
                    loadNpcs();
                    getCanvas().loadStatus = "100%";
                    refreshScreen();
                }

                // 重置任务
                if (getCanvas().needReload) {
                    getCanvas().loadStatus = "100%";
                    refreshScreen();

                    // A reload resets missions with their states and both item lists. equipped gets
                    // 9 slots and inventory gets inventorySize slots, all null, before resetInventory
                    // runs.
                    missions = new String[20][20];
                    missionState = new int[20][maxSlots];

                    // 初始化物品
                    getCanvas().equipped.removeAllElements();
                    getCanvas().inventory.removeAllElements();

                    // 设置默认装备状态
                    getCanvas().equipped.setSize(9);
                    getCanvas().inventory.setSize(getCanvas().inventorySize);
                    getCanvas().selectedSlot = 0;
                    getCanvas().resetInventory();

                    // needReload is cleared only here, after the stage-1 reset above has read it.
                    getCanvas().needReload = false;
                    centerCamera();
                }

                // Leaving mode 4 through setMode(1) also resets loadStatus and shows the main
                // menu.
                setMode(1);

                break;

            // Mode 5 waits until paint has slid the bars fully in before running the current
            // queued script. drawBars(g, true) adds one step per paint, so this takes four paints
            // from 0.
            case 5: 			// 脚本模式
                // 设置默认颜色
                getCanvas().setColors(getCanvas().defaultColor,
                        getCanvas().defaultColor);

                // 黑边滑入完成后执行脚本
                if (sliderPos == sliderMax) {
                    // 执行脚本内容
                    runScript((String[]) scriptQueue.elementAt(scriptPosition), scriptPosition);
                    map.refresh(player, npcs, monsters);
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * 自动恢复玩家属性
     * 每5个tick恢复一次
     */
    private void regenPlayer() {
        // The tick is checked before update increments it, so regen happens on ticks 0, 5, 10 and
        // so on: +2 hp and +1 mp, then both are capped. A dead player (action 8) does not
        // regenerate, so hp stays at 0 and checkPlayerDeath keeps the rescue title up.
        if (tick % 5 == 0 && player.action != 8) {
            // 恢复2点生命和1点mp
            player.hp += 2;
            player.mp += 1;
        }

        // 限制最大值
        clampPlayerStats();
    }

    /**
     * 限制玩家属性在最大值之内
     */
    public void clampPlayerStats() {
        // hp is capped at maxHp + hpBonus and mp at maxMp + mpBonus.
        if (player.hp > player.maxHp + player.hpBonus) player.hp = player.maxHp + player.hpBonus;
        if (player.mp > player.maxMp + player.mpBonus) player.mp = player.maxMp + player.mpBonus;
    }

    // ==================== 玩家系统 ====================

    /**
     * 装备效果计时器更新
     */
    private void tickHitTimer() {
        // hitTimer counts updates. When it drops to 0, equipment slot 0 is emptied and the canvas
        // recomputes the equipped stats.
        if (hitTimer > 0) {
            hitTimer--;
            if (hitTimer <= 0) {
                // 计时结束时清除第0个装备槽
                getCanvas().equipped.setElementAt(null, 0);
                getCanvas().refreshEquipped();
            }
        }
    }

    /**
     * 将角色重置为默认站立状态
     *
     * @param actor 要重置的角色
     */
    public void resetActor(Character actor) {
        actor.facing = 1;
        actor.y = 180;
        actor.x = 180;
        actor.pose = 1;
        actor.action = 1;
        actor.frameIndex = 0;
        actor.frameDelay = 1;
    }

    /**
     * 加载 NPC 信息
     * 逐个加载 NPC 数据
     */
    private void loadNpcs() {
        for (int i = 1; i < 12; i++)
            npcs[i].loadNpc(i);
    }

    // ==================== 特效加载 ====================

    /**
     * 加载技能特效数据
     */
    private void loadSkillEffects() {
        // 创建特效数组
        skillEffects = new SpriteAnimation[3];

        // 加载2个技能特效
        for (int i = 1; i < 3; i++) {
            // 特效ID范围：401-402
            int effectId = i + 400;
            // Slot 0 stays null. Effects 401 and 402 load from /effect/401 and /effect/402; slot 1
            // is the hurt flash in drawActor and slot 2 the skill sparks.
            skillEffects[i] = new SpriteAnimation(effectId, "/effect/" + effectId, 0);
        }
    }

    /**
     * 加载战斗特效数据
     */
    private void loadEffects() {
        // 创建特效数组
        effects = new SpriteAnimation[7];

        // 加载7个动画特效
        for (int i = 0; i < 7; i++) {
            // 特效ID范围：300-306
            int effectId = i + 300;
            // Effects 300-306 fill slots 0-6. Slot 1 is the level-up effect, 2 the quest marker, 4
            // is drawn under every actor, and 6 animates the combo digits.
            effects[i] = new SpriteAnimation(effectId, "/effect/" + effectId, 0);
        }

        // 加载数字图片
        try {
            digitSmall = Image.createImage("/num1.png");
            digitLarge = Image.createImage("/num2.png");
            kickImage = Image.createImage("/kick.png");
            missImage = Image.createImage("/miss.png");
        } catch (IOException e) {
            // A failed load is only logged, and the images after the failing one stay null.
            e.printStackTrace();
        }
    }

    /**
     * 特效更新（当前为空）
     */
    private void tickEffects() {
    }

    // ==================== 屏幕刷新 ====================

    /**
     * 刷新屏幕显示
     * 每次加载步骤后调用
     */
    public void refreshScreen() {
        // While loading, paint shows loadProgress * 100 / 8, so 8 calls read as 100 and 4 calls as
        // 50.
        loadProgress++;
        getCanvas().repaint();
    }

    /**
     * 应用关卡入口位置
     * 根据传送门编号设置玩家出生点
     */
    private void applyStageEntry() {
        // portalState 0 leaves the player where it is, as on a first load after resetActor.
        if (portalState == 0) return;

        // 查找对应的传送点
        for (int i = 0; i < map.portalSlots.length; i++) {
            // Every slot with a matching id is applied, so the last one wins.
            if (map.portalSlots[i][0] == portalState) {
                switch (portalState) {
                    // Each offset places the player outside findPortal's window (x within 15 px, y
                    // from 30 px above the slot down to it), so arrival does not re-trigger the
                    // portal. The player lands 15 px below for 91, 45 above for 92, 45 right for
                    // 93 and 45 left for 94, facing away from the portal.
                    case 91:
                        player.x = map.portalSlots[i][1];
                        player.y = map.portalSlots[i][2] + 15;
                        player.facing = 1;
                        player.pose = 1;
                        break;
                    case 92:
                        player.x = map.portalSlots[i][1];
                        player.y = map.portalSlots[i][2] - 45;
                        player.facing = 0;
                        player.pose = 0;
                        break;
                    case 93:
                        player.x = map.portalSlots[i][1] + 45;
                        player.y = map.portalSlots[i][2];
                        player.facing = 3;
                        player.pose = 3;
                        break;
                    case 94:
                        player.x = map.portalSlots[i][1] - 45;
                        player.y = map.portalSlots[i][2];
                        player.facing = 2;
                        player.pose = 2;
                        break;
                    default:
                        break;
                }

                // 重置动画帧
                player.frameIndex = 0;			//帧动画从第一帧开始

                // 计算相机位置
                int mapWidth = BG_WIDTH;
                int mapHeight = BG_HEIGHT;

                // 水平居中
                map.cameraX = player.x - SCREEN_WIDTH_HALF;
                // 120 and 160 are half of the 240x320 screen, and camera X stays in 0..176 (416 -
                // 240). Example: player.x 400 gives 280, which is clamped to 176.
                if (map.cameraX < 0) map.cameraX = 0;
                if (map.cameraX > mapWidth - SCREEN_WIDTH) map.cameraX = mapWidth - SCREEN_WIDTH;

                // 垂直居中
                map.cameraY = player.y - 160;
                // Camera Y runs from -34 to 96 (416 - 320), the same limits as clampCameraY.
                if (map.cameraY < -34) map.cameraY = -34;
                if (map.cameraY > mapHeight - SCREEN_HEIGHT) map.cameraY = mapHeight - SCREEN_HEIGHT;
            }
        }
    }

    /**
     * 根据地图对象表创建 NPC 和怪物
     */
    private void spawnNpcs() {
        try {
            for (int i = 0; i < map.objectCount; i++) {
                // Object rows used here: [0] type, [1] x, [2] y, [4] id. [5] is set to the npc
                // index or monster slot so drawActors can find the actor.
                int objId = map.objects[i][4];
                int objType = map.objects[i][0];

                // NPC 类型（id 1-12）
                if (map.isIdBetween1And12(objId)) {
                    npcs[objId].x = map.objects[i][1];
                    npcs[objId].y = map.objects[i][2];
                    npcs[objId].action = 1;
                    npcs[objId].pose = 1;
                    npcs[objId].frameIndex = 0;
                    npcs[objId].frameDelay = 1;

                    // 设置碰撞
                    map.setCollisionAt(npcs[objId], false);

                    // 加载 NPC 动画
                    npcs[objId].sprites = map.getObjectAction(objType);

                    // 记录 NPC 索引
                    map.objects[i][5] = objId;

                    // 设置目标位置（用于巡逻）
                    npcs[objId].homeX = map.objects[i][1];
                    // homeX and homeY keep the spawn point, which respawnMonster returns
                    // monsters to.
                    npcs[objId].homeY = map.objects[i][2];

                    System.out.println("creat npc" + objId + " ok");
                    refreshScreen();
                }

                // 怪物类型（id 101-113）
                if (map.isIdBetween101And113(objId)) {
                    // Takes the first free one of the 10 monster slots. With all 10 taken the
                    // object gets no monster, and its [5] entry stays as it was.
                    for (int j = 0; j < 10; j++) {
                        // 查找空闲怪物槽
                        if (monsters[j] != null) continue;

                        // 获取怪物等级（基于当前关卡）
                        String monsterLevel = Character.getField(getStageRowText(Integer.toString(stage)), "monster_level");
                        // Monster level comes from the current stage's monster_level field, so
                        // transportData must already be loaded.
                        monsters[j] = new Character(objId, map.objects[i][1], map.objects[i][2], Integer.parseInt(monsterLevel));

                        // 记录怪物索引
                        map.objects[i][5] = j;

                        // 设置巡逻起始位置
                        monsters[j].homeX = map.objects[i][1];
                        monsters[j].homeY = map.objects[i][2];
                        // objectType keeps the object type so respawnMonster can reload the same
                        // sprites.
                        monsters[j].objectType = objType;

                        // 加载怪物动画
                        monsters[j].sprites = map.getObjectAction(objType);

                        System.out.println("creat monster" + objId + " ok");

                        // 初始化巡逻
                        resetPatrol(monsters[j]);
                        refreshScreen();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // One failure ends the loop, and objects after it are not spawned.
            System.out.println("create npc error!!");
            e.printStackTrace();
        }
    }

    // ==================== 玩家状态 ====================

    /**
     * 检查玩家死亡
     */
    private void checkPlayerDeath() {
        if (player.hp <= 0) {
            setTitle("失血过多,你渐渐失去了知觉...救援的话需要500金币.");
        }
    }

    // ==================== NPC 和 AI 系统 ====================

    /**
     * 更新所有 NPC 和怪物
     */
    private void updateActors() {
        // 检查等级任务
        checkAllMissions("reachlevel");

        // 更新NPC
        for (int i = 1; i < 12; i++) {
            if (npcs[i].sprites != null) {
                // Only NPCs 9-11 patrol, and only while their quest text is empty; with a quest
                // pending they stand idle.
                if ((i == 9) || (i == 10) || (i == 11) || (i == 12)) {
                    if (player.questTexts[i].equals("")) {
                        updateAi(npcs[i], 0);
                    } else {
                        npcs[i].setAction(1);  //放弃巡逻
                    }
                }
            }
        }

        // 更新怪物
        for (int i = 0; i < 10; i++) {
            if (monsters[i] != null) {
                // 怪物未消失
                if (monsters[i].action != 10) {
                    // While player.mirrored is set, monsters only patrol: a range of 0 disables
                    // both attacking and chasing.
                    if (player.mirrored) {
                        // 范围为0时只巡逻
                        updateAi(monsters[i], 0);
                    } else {
                        updateAi(monsters[i], 50);
                    }
                } else {
                    // 怪消失后200 tick重生
                    monsters[i].respawnTimer++;
                    // A monster in action 10 respawns after more than 200 updates.
                    if (monsters[i].respawnTimer > 200) {
                        respawnMonster(monsters[i]);
                    }
                }
            }
        }
    }

    /**
     * 重置怪物状态，让它们重生
     *
     * @param actor 要重生的角色
     */
    private void respawnMonster(Character actor) {
        // 重置位置
        actor.x = actor.homeX;
        actor.y = actor.homeY;

        // 重置状态
        actor.facing = 1;
        // Sprites are rebuilt from the saved objectType. The damage numbers are cleared so old
        // ones do not show.
        actor.sprites = map.getObjectAction(actor.objectType);
        actor.setAction(1);
        actor.hp = actor.maxHp;

        // 清除伤害数字
        for (int i = 0; i < actor.damageNumbers.length; i++) actor.damageNumbers[i] = 0;
    }

    /**
     * 巡逻和攻击AI逻辑
     *
     * @param actor    行动的角色
     * @param maxRange 追踪范围（像素）
     */
    private void updateAi(Character actor, int maxRange) {
        // Monster 111 doubles its chase range, for example from 50 to 100; a range of 0 stays 0.
        if (actor.monsterId == 111) maxRange = maxRange << 1;
        // Actors in action 4, 7, 8 or 10 neither attack nor move this update, but the hit checks
        // below still run for them.
        if (!(actor.action == 4 || actor.action == 7
                || actor.action == 8 || actor.action == 10)) {
            // 检查攻击范围
            if (maxRange > 0 && inAttackRange(actor)) {
                // 朝玩家攻击
                if (rollAttack(actor))
                    actor.setAction(4);
            } else {
                // 追踪玩家，否则正常移动
                if ((Math.abs(actor.x - player.x) < maxRange) && (Math.abs(actor.y - player.y) < maxRange)) {
                    setActorTarget(actor, player.x, player.y);
                }
                // Every position change in this class is wrapped in setCollisionAt(actor, true)
                // before it and setCollisionAt(actor, false) after it. Keep the pair when adding
                // moves.
                map.setCollisionAt(actor,true);
                moveNpc(actor);
                map.setCollisionAt(actor,false);
            }
        }
        // An exception in the hit checks is logged, and the loop goes on with the next actor.
        try {
            // 检查碰撞
            int n = 0;
            // At actionStep 6 the skill sparks are tested instead of the body boxes.
            if (player.actionStep == 6)
                n = checkSkillHit(actor); 		//技能打击
            else
                n = checkBodyHit(actor);			//身体打击
            if (n != 0) {
                int playerHit = 0;
                // From checkBodyHit, 1 means the actor hits the player, 2 the player hits the
                // actor, and 3 both; checkSkillHit returns only 0 or 2. On 3 only the player's hit
                // is handled and the actor's is skipped.
                switch (n) {
                    case 2:
                        // 玩家命中怪物
                        playerHit = 1;
                        break;
                    case 3:
                        playerHit = 1;
                        break;
                    default:
                        break;
                }
                // The first roll is 0..100. Above critChance + critBonus it goes on to the normal
                // hit roll; at or below it deals attackValue(1) outright. Example: a sum of 10
                // gives full damage on 11 of 101 rolls.
                if (playerHit != 0) {
                    // 玩家攻击
                    if (randomRange(0, 100) > player.critChance + player.critBonus) {
                        // 按命中率计算普通伤害
                        if (randomRange(0, 100) <= player.hitRate + player.accuracyBonus - actor.level) {
                            // The hit roll must be at or below hitRate + accuracyBonus -
                            // actor.level, so higher-level targets are missed more often.
                            int damage = damageFor(actor);
                            // critBoost is one-shot: it multiplies the next normal hit by 5 and is
                            // then cleared. A full-damage hit leaves it set.
                            if (critBoost) {
                                // 暴击
                                damage *= 5;
                                critBoost = false;
                            }
                            applyDamage(actor, damage);
                            onPlayerHit(actor);
                            return;
                        }
                        // -1 is drawn as the miss image by drawDamageNumbers.
                        recordDamage(-1, actor);
                        return;
                    }
                    // Full damage equals attackValue(1), the value drawDamageNumbers compares
                    // against when choosing the large digits.
                    applyDamage(actor, attackValue(1));  //满伤害
                    onPlayerHit(actor);
                    return;
                }
                // 怪物伤害到玩家
                n = randomRange(actor.attackMin,actor.attackMax) // monster's attack power
                        - totalDefence()/10;  // player's defense
                // Monster damage is a roll in attackMin..attackMax minus a tenth of the player's
                // total defence. The actor also loses player.reflectDamage directly, with no hurt
                // action or damage number.
                actor.hp -= player.reflectDamage;
                applyDamage(player, n);
                // Pushes the player 16 px along the monster's facing unless the player is in
                // action 8.
                pushBack(actor, player, 16);
            }
        } catch (Exception e) {
            System.out.println("AI_patrol_and_attack  attack error!");
            e.printStackTrace();
        }
    }

    /**
     * 玩家命中后的处理
     *
     * @param actor 被攻击的角色
     */
    private void onPlayerHit(Character actor) {
        // 玩家吸血恢复
        player.hp += player.lifeSteal;
        // Lifesteal: each landed hit adds lifeSteal to hp, capped at maxHp + hpBonus.
        if (player.hp > (player.maxHp + player.hpBonus))
            player.hp = (player.maxHp + player.hpBonus);

        // actionStep 3 or 4 pushes the target 36 or 48 px (4 * step * 3) along the player's
        // facing.
        if (player.actionStep == 3 || player.actionStep == 4) {
            // 技能击退
            pushBack(player, actor, 4 * player.actionStep * 3);
        }

        // 处理连击超时
        if (comboCount == 0 || (tick - lastAttackTick < 12)) {
            // A hit within 12 ticks of the last one adds to the combo. update zeroes comboCount
            // after 12 idle ticks, so the next hit starts again at 1.
            beginAttackRound();
        }
    }

    /**
     * 初始化新的连击
     */
    private void beginAttackRound() {
        // Resetting comboDigitFrames restarts the animated combo digits from frame 0 on every
        // increment.
        comboCount++;

        // 重置连击数字动画
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 5; j++) {
                comboDigitFrames[j][i] = 0;
            }
        }
        lastAttackTick = tick;
    }

    /**
     * 计算怪物是否发起攻击
     *
     * @param actor 攻击的角色
     * @return 如果攻击返回 true
     */
    private boolean rollAttack(Character actor) {
        // This decides whether the actor starts an attack: chance 60 below level 10, 70 for 10-19,
        // 80 from 20 up. The roll is 0..100 inclusive, so 60 passes 61 of 101 rolls.
        int chance = 0;

        // 根据等级确定攻击率
        if (actor.level < 10) chance = 60;
        else if ((actor.level >= 10) && (actor.level < 20)) chance = 70;
        else if (actor.level >= 20) chance = 80;

        if (randomRange(0, 100) <= chance) {
            return true;
        } else return false;
    }

    /**
     * 目标未死亡时，按角色朝向推动目标
     *
     * @param actor  推动方向来源的角色
     * @param target 被推动的角色
     * @param dist   移动距离（像素）
     */
    private void pushBack(Character actor, Character target, int dist) {

        if (target.action != 8) {
            stepAlong(target, actor, dist);
        }
    }

    /**
     * Moves actor dist px along target's facing. pushBack passes (target, actor), so the
     * pushed one moves in the pusher's direction.
     */
    private void stepAlong(Character actor, Character target, int dist) {
        map.setCollisionAt(actor, true);
        switch (target.facing) {
            case 0: // up
                moveY(actor.y - dist, actor);
                break;

            case 1: // down
                moveY(actor.y + dist, actor);
                break;

            case 2: // left
                moveX(actor.x - dist, actor);
                break;

            case 3: // right
                moveX(actor.x + dist, actor);
                break;

            default:
                break;
        }
        map.setCollisionAt(actor, false);
        // The camera is re-centred after every push, including pushes on monsters.
        centerCamera();
    }

    /**
     * Moves actor dist px along its own facing.
     */
    public void stepForward(Character actor,int dist){
        stepAlong(actor,actor,dist);
    }

    /**
     * 计算伤害
     *
     * @param actor 被攻击的角色
     * @return 计算后的伤害值
     */
    public int damageFor(Character actor) 		//伤害计算
    {
        // Damage is a roll between minimum and maximum attack, less a tenth of the target's
        // defence. It can come out at 0 or below, which applyDamage ignores.
        int n = randomRange(attackValue(0),attackValue(1)) // player's attack power
                - (actor.defence)/10; 		// target's defense

        return n;
    }

    /**
     * 计算玩家总防御
     *
     * @return 总防御值
     */
    public int totalDefence(){
        // Sums equipment defence and player.defence; updateAi subtracts a tenth of it from monster
        // damage.
        return sumDefence()+player.defence;
    }

    /**
     * 计算基础攻击力
     *
     * @param n 攻击类型（0=最小, 其他=最大）
     * @return 基础攻击值
     */
    public int attackValue(int n) //攻击力计算
    {
        // The minimum adds a seventh, and the maximum a third, of strength + strengthBonus.
        // Example: 21 adds 3 to the minimum and 7 to the maximum, on top of equipment attack.
        if (n == 0)
            return (sumAttack()+player.attackMin + (player.strength + player.strengthBonus) / 7);
        else
            return (sumAttack()+player.attackMax + (player.strength + player.strengthBonus) / 3);
    }

    /**
     * 计算装备攻击总和
     *
     * @return 装备攻击总和
     */
    public int sumAttack(){
        // Null slots are skipped; equipped has 9 slots after a reload.
        int result = 0;
        for (int i = 0; i < getCanvas().equipped.size(); i++) {
            Equipment weapon = (Equipment) getCanvas().equipped.elementAt(i);
            if (weapon != null)
                result += weapon.attack;
        }
        return result;
    }

    /**
     * 计算防御属性总和
     *
     * @return 防御属性总和
     */
    public int sumDefence() {
        int d = 0;
        for (int i = 0; i < getCanvas().equipped.size(); i++) {
            Equipment weapon = (Equipment) getCanvas().equipped.elementAt(i);
            if (weapon != null)
                d += weapon.defence;
        }
        return d;
    }

    /**
     * 检查玩家是否在角色攻击范围内
     *
     * @param actor 攻击的角色
     * @return 如果在攻击范围内返回 true
     */
    private boolean inAttackRange(Character actor) {
        // Base reach is 32 px; monster 111 gets 128 and monster 105 gets 48.
        int attackRange = 32; // 基础攻击范围
        if (actor.monsterId == 111) attackRange = attackRange << 2;
        if (actor.monsterId == 105) attackRange = (attackRange * 3) / 2;
        // The player must be ahead by at least a quarter of the reach (8 px at 32) but less than
        // the reach, and less than the reach off to the side. Facing codes here and throughout are
        // 0 up, 1 down, 2 left, 3 right.
        switch (actor.facing) { 			// direction the enemy is facing
            case 0:
                return (Math.abs(actor.x - player.x) < attackRange)
                        && ((actor.y - player.y) >= attackRange / 4)
                        && ((actor.y - player.y) < attackRange);

            case 1:
                return (Math.abs((actor.x) - player.x) < attackRange)
                        && ((player.y - actor.y) > attackRange / 4)
                        && ((player.y - actor.y) < attackRange);

            case 2:
                return (Math.abs(actor.y - player.y) < attackRange)
                        && ((actor.x - player.x) >= attackRange / 4)
                        && ((actor.x - player.x) < attackRange);

            case 3:
                return (Math.abs(actor.y - player.y) < attackRange)
                        && ((player.x - actor.x) > attackRange / 4)
                        && ((player.x - actor.x) < attackRange);

            default:
                return false;
        }
    }

    /**
     * 检查技能是否命中
     *
     * @param actor 被检测的角色
     * @return 命中返回 2，否则 0
     */
    private int checkSkillHit(Character actor) // check player's skill attack against specified actor
    {
        int res = 0;

        int[] atk = null;
        int i;

        atk = skillEffects[2].getFrameBox(0, skillEffects[2].currentFrame);

        int[] def = actor.getCurrentBox();

        // Only slots whose frame is above 0 are live. The first overlap returns 2.
        for (i = 0; i < sparkSlots.length; i++) {
            if (sparkSlots[i][0] > 0) {
                int ax = sparkSlots[i][2];
                int ay = sparkSlots[i][3];
                // Spark positions are screen coordinates because buildSparks subtracts the camera,
                // so the actor's box is shifted by the camera too. Elements 4-7 of the frame box
                // serve as the striking box.
                if (rectsOverlap(atk[4] + ax, atk[5] + ay, atk[6] + ax, atk[7] + ay, def[0] + actor.x - map.cameraX, def[1]
                        + actor.y - map.cameraY, def[2] + actor.x - map.cameraX, def[3] + actor.y - map.cameraY)) {
                    res = 2;
                    break;
                }

            }
        }
        return res;
    }

    /**
     * 检查身体碰撞
     *
     * @param actor 比较的角色
     * @return 碰撞类型（0=无碰撞, 1=角色命中玩家, 2=玩家命中角色, 3=双方命中）
     */
    private int checkBodyHit(Character actor) {
        int playerCollision = 0, actorCollision = 0;

        // 玩家碰撞框
        int[] def = player.getCurrentBox();

        // 角色碰撞框
        int[] box = actor.getCurrentBox();
        // Boxes from getCurrentBox are relative to the actor's position: [0..3] is the box that
        // gets hit and [4..7] the striking box. This test checks the actor's striking box against
        // the player's body.
        if (rectsOverlap(box[4] + actor.x, box[5] + actor.y, box[6] + actor.x, box[7] + actor.y,
                def[0] + player.x, def[1] + player.y, def[2] + player.x, def[3] + player.y)) {
            playerCollision = 1;
        }

        // 玩家攻击角色
        if (rectsOverlap(def[4] + player.x, def[5] + player.y, def[6] + player.x, def[7] + player.y,
                box[0] + actor.x, box[1] + actor.y, box[2] + actor.x, box[3] + actor.y)) {
            actorCollision = 1;
        }

        // 返回碰撞结果
        if (playerCollision == 1 && actorCollision == 1) {
            return 3; // 双方碰撞
        }
        if (playerCollision == 1) {
            return 1; // 仅角色命中玩家
        }
        if (actorCollision == 1) {
            return 2; // 仅玩家命中角色
        }
        return 0; // 无碰撞
    }

    /**
     * 检查两个矩形是否重叠
     *
     * @param x1, y1, x2, y2 第一个矩形坐标
     * @param x3, y3, x4, y4 第二个矩形坐标
     * @return 如果两个矩形有重叠部分返回 true
     */
    private boolean rectsOverlap(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // Each box runs from (x1, y1) to (x2, y2). A zero-width or zero-height box never overlaps,
        // so a frame with no striking box cannot hit.
        if (((x4 - x3) == 0) || ((y4 - y3) == 0) || ((x2 - x1) == 0) || ((y2 - y1) == 0)) {
            return false; // 无效的矩形
        }
        // A hit needs one of box 1's y edges strictly inside box 2's y span and one of its x edges
        // strictly inside box 2's x span; edges that only touch do not count. The next test
        // repeats this with the boxes swapped.
        if ((((y1 > y3) && (y1 < y4)) || ((y2 > y3) && (y2 < y4)))
                && (((x1 > x3) && (x1 < x4)) || ((x2 > x3) && (x2 < x4)))) {
            return true; // 矩形1的部分在矩形2内
        }
        if ((((y3 > y1) && (y3 < y2)) || ((y4 > y1) && (y4 < y2)))
                && (((x3 > x1) && (x3 < x2)) || ((x4 > x1) && (x4 < x2)))) {
            return true; // 矩形2的部分在矩形1内
        }
        return false;
    }

    /**
     * 应用对角色的伤害
     *
     * @param actor  要伤害的角色
     * @param damage 伤害值
     */
    public void applyDamage(Character actor, int damage) {
        try {
            // Damage to the player is reduced by damageReduction first.
            if (actor == player){
                damage -= player.damageReduction;
            } else {
                // powerTimer counts down once per damage call on any non-player, even for 0 or
                // negative damage. When it runs out it empties equipment slot 0.
                if (powerTimer > 0) {
                    powerTimer--;
                    if (powerTimer <= 0) {
                        // 计时结束时清除第0个装备槽
                        getCanvas().equipped.setElementAt(null, 0);
                        getCanvas().refreshEquipped();
                    }
                }
            }
            // Damage of 0 or less, or a target in action 8 or 10, changes nothing. hp floors at 0,
            // and reaching 0 goes through killActor.
            if (actor.action != 8 && actor.action != 10 && damage > 0) {
                recordDamage(damage,actor);
                actor.hp -= damage;
                if (actor.hp < 0)
                    actor.hp = 0;
                if (actor.hp > 0) {
                    actor.setAction(7);
                } else //死亡
                    killActor(actor);
            }
        } catch (Exception e) {
            System.out.println("AI_under_attack error");
            e.printStackTrace();
        }
    }

    private void recordDamage(int damage,Character actor){
        // Writes into the slot just behind the one drawDamageNumbers clears this paint, so the
        // entry stays up until damageSlot comes round to it again. Example: damageSlot 2 writes
        // slot 1, which survives four damageSlot steps, about 20 paints. A value of -1 marks a miss.
        int idx = damageSlot - 1;
        if (idx < 0) idx = 4;
        actor.damageNumbers[idx] = damage;
    }

    /**
     * 让角色死亡
     *
     * @param actor 要杀死的角色
     */
    private void killActor(Character actor) {
        // Guards against a second kill, so experience and the drop are granted once per death.
        if (actor.action == 8) return;

        map.setCollisionAt(actor, true);
        actor.setAction(8);
        if (actor != player) {
            // 玩家获得经验
            player.experience += (actor.getExpValue(actor.monsterId,actor.level)+player.expBonus)*50;
            // experience is the running total that levelUpPlayer compares against nextLevelExp.
            levelUpPlayer();
            checkAllMissions("killmonster");
            checkAllMissions("mission_item_num");
            if ((actor.monsterId >= 106) && (actor.monsterId <= 113))
                checkAllMissions("kill_elite");
            // 11 of 101 rolls (0..10) pick a drop tier: 5 for ids up to 105, 15 for 106-110, 30
            // for 111-113; otherwise n stays 0. An Equipment is built in every case using level /
            // 2, so level 7 gives "3".
            int n = 0;
            if (randomRange(0,100) <= 10) // 10% chance to roll for an item
            {
                if (actor.monsterId <= 105) {
                    n = 5;
                } else if ((actor.monsterId > 105) && (actor.monsterId <= 110))
                    n = 15;
                else if ((actor.monsterId >= 111) && (actor.monsterId <= 113))
                    n = 30;
            }
            // 生成掉落物品
            actor.loot = new Equipment(itemDefs, "" + actor.level / 2, itemTable, "" + n,0,0);
        }
    }

    /**
     * 玩家升级
     * 检查经验是否达到升级要求
     */
    private void levelUpPlayer() {
        if (player.experience >= player.nextLevelExp) {
            // 重置升级进度
            player.level++;
            player.experience = 0;
            // nextLevelExp is the next threshold and grows with the new level: reaching level 2
            // adds 50, level 3 adds 100. One call grants at most one level.
            player.nextLevelExp += 50 * (player.level - 1);

            // 提升属性
            player.maxHp += 5;
            // The level-up refills hp and mp to the same caps that clampPlayerStats
            // enforces.
            player.hp = player.maxHp + player.hpBonus;
            player.maxMp += 5;
            player.mp = player.maxMp + player.mpBonus;
            player.gold += 3;
            player.defence += 2;

            levelUpFlag = true;
        }
    }

    /**
     * 设置角色的目标位置
     * 根据目标位置调整角色的朝向
     *
     * @param actor   要设置的角色
     * @param targetX 目标的X坐标
     * @param targetY 目标的Y坐标
     */
    private void setActorTarget(Character actor, int targetX, int targetY) {
        // 存储目标位置
        actor.wanderX = targetX;
        // Facing picks the x axis first with a 4 px dead zone, then y. A target within 4 px on x
        // and no more than 4 px below gets facing up, so paths run along x first, then y.
        actor.wanderY = targetY;

        // 设置朝向
        if (actor.wanderX > actor.x + 4)
            actor.facing = 3;
        else if (actor.wanderX < actor.x - 4)
            actor.facing = 2;
        else if (actor.wanderY > actor.y + 4)
            actor.facing = 1;
        else
            actor.facing = 0;

        // 开始移动
        actor.setAction(2);
    }

    /**
     * 重置角色目标位置并随机分配新目标
     *
     * @param actor 要重置的角色
     */
    private void resetPatrol(Character actor) {
        // 随机设置新的巡逻目标
        actor.wander(100, 100);

        // 设置移动动作
        actor.setAction(2);

        // 设置空闲时间
        actor.idleTicks = randomRange(5, 20);
    }

    /**
     * 移动NPC到目标位置
     *
     * @param actor 要移动的角色
     */
    public void moveNpc(Character actor) {
        // moveX and moveY return true when the step is blocked.
        boolean blockedX = false, blockedY = false;

        switch (actor.facing) {
            case 0: // 上移
                // Steps are 4 px. The actor stops once the next step would reach or pass the
                // target, and idles instead.
                if ((actor.y - 4) > actor.wanderY) {
                    blockedY = moveY(actor.y - 4, actor);
                    setNpcAnim(actor);
                } else {
                    idleNpc(actor);
                }
                break;

            case 1: // 下移
                if ((actor.y + 4) < actor.wanderY) {
                    blockedY = moveY(actor.y + 4, actor);
                    setNpcAnim(actor);
                } else {
                    idleNpc(actor);
                }
                break;

            case 2: // 左移
                // Reaching the x target turns the actor vertical through faceTarget, so the y leg
                // follows.
                if ((actor.x - 4) > actor.wanderX) {
                    blockedX = moveX(actor.x - 4, actor);
                } else
                    faceTarget(actor);
                setNpcAnim(actor);
                break;

            case 3: // 右移
                if ((actor.x + 4) < actor.wanderX)
                    blockedX = moveX(actor.x + 4, actor);
                else
                    faceTarget(actor);
                setNpcAnim(actor);
                break;

            default:
                break;
        }

        // 遇到障碍
        if (blockedX) {
            // 玩家在目标位置
            if (actor.wanderX == player.x && actor.wanderY == player.y) {
                // 朝向玩家并继续移动
                faceTarget(actor);
                // When chasing the player and blocked on x, the actor turns to the vertical leg
                // and tries once more. Facing is then 0 or 1, so blockedX stays false and the
                // recursion ends.
                moveNpc(actor);
            } else {
                resetPatrol(actor);
            }
        }
        // Being blocked on y always picks a new patrol point.
        if (blockedY) {
            resetPatrol(actor);
        }
    }

    /**
     * 根据朝向设置NPC动画
     *
     * @param actor 动画处理的角色
     */
    private void setNpcAnim(Character actor) {
        // 设置对应朝向的行走动画 (4=up, 5=down, 6=left, 7=right)
        actor.pose = 4 + actor.facing;
        // Walking poses are 4 + facing: 4 up, 5 down, 6 left, 7 right.
        actor.setAction(2);
    }

    /**
     * 目标到达后停止移动的NPC
     *
     * @param actor 要空闲的角色
     */
    public void idleNpc(Character actor) {
        // idleTicks counts idle updates, 5-20 as set by resetPatrol; at 0 a new patrol point is
        // picked.
        if (actor.idleTicks == 0) {
            // 空闲时间结束
            resetPatrol(actor);
        } else {
            // 减少空闲剩余时间
            actor.idleTicks--;
            actor.setAction(1);
        }
    }

    /**
     * 朝向目标的纵向方向
     *
     * @param actor 要移动的角色
     */
    private void faceTarget(Character actor) {
        if (actor.wanderY > actor.y)
            actor.facing = 1;
        else
            actor.facing = 0;
    }

    // ==================== 渲染系统 ====================

    /**
     * 游戏渲染方法
     * 每帧绘制游戏画面
     *
     * @param g 图形上下文
     */
    public void paint(Graphics g)
    {
        try
        {
            switch (mode) {
                case 1:
                    drawBars(g, false);
                    drawWorld(g);
                    getCanvas().drawScene(g);
                    break;

                case 3:
                    // 对话界面
                    drawWorld(g);
                    drawBars(g, true);
                    drawDialog(g, dialogText);
                    drawNothing(g);
                    break;

                case 4:
                    // 加载界面
                    getCanvas().setColors(getCanvas().defaultColor, getCanvas().defaultColor);
                    // Eight refreshScreen calls map to 100 percent.
                    getCanvas().drawProgress(g, (loadProgress * 100) / 8);
                    break;

                case 5:
                    // 脚本界面
                    for (int i = 1; i < npcs.length; i++) {
                        // In script mode every loaded NPC is forced idle and facing down on every
                        // paint.
                        if (npcs[i].sprites != null) {
                            npcs[i].facing = 1;
                            npcs[i].setAction(1);
                        }
                    }
                    drawWorld(g);
                    drawBars(g, true);
                    break;

                default:
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // drawTick wraps like tick; drawHud derives damageSlot from it.
        if (drawTick > 999999) {
            drawTick = 0;
        }
        drawTick ++;
    }

    /**
     * 绘制游戏世界
     *
     * @param g 图形上下文
     */
    private void drawWorld(Graphics g) {
        // 绘制地图
        map.paint(g);
        map.paintDebug(g);

        // 绘制角色和NPC
        drawActors(g);

        // 非城镇关卡绘制血条
        if (isFieldStage()) {
            // isFieldStage() returns true for every stage except 1 and 3, so health bars, damage
            // numbers and the combo count appear only outside those two.
            drawHud(g);

            // 攻击时绘制连击数
            if (player.action == 4) {
                drawKick(g);
            }
        }

        // 绘制技能特效
        drawSkillEffect(g);

        // 绘制升级特效
        if (levelUpFlag) {
            // The level-up effect plays once; resetting finished lets the next level-up play it
            // again.
            if (!effects[1].finished)
                effects[1].draw(g, player.x - map.cameraX, player.y - map.cameraY);
            else {
                levelUpFlag = false;
                effects[1].finished = false;
            }
        }

        // 绘制任务提示
        for (int i = 1; i < player.questTexts.length; i++) {
            // questTexts is indexed by NPC id. A non-empty text draws effects[2] 70 px above that
            // NPC.
            if (!player.questTexts[i].equals("")) {
                if ((npcs[i].sprites != null) && (effects[2] != null))
                    effects[2].draw(g, npcs[i].x - map.cameraX, npcs[i].y - 70 - map.cameraY
                    );
            }
        }

        // 绘制气泡
        if (bubbleText != null) {
            drawBubble(g, bubbleText);
            // The bubble shows for bubbleTimer + 1 paints, so showBubble's 10 gives 11.
            if (bubbleTimer == 0) {
                bubbleText = null;
            } else
                bubbleTimer--;
        }

        // 绘制地图名称
        if (transportData != null) {
            for (int i = 0; i < transportData.length; i++) {
                String stageId = Character.getField(transportData[i], "stage");
                if (!stageId.equals("") && (stage == Integer.parseInt(stageId))) {
                    String stageName = Character.getField(transportData[i], "name");
                    g.setColor(0xFFFFFF);
                    // Drawn two font heights plus 5 px above the bottom of the 320 px screen.
                    g.drawString(stageName, 5, SCREEN_HEIGHT - (fontHeight << 1) - 5, 0);
                }
            }
        }
    }

    /**
     * 构建技能特效位置
     */
    public void buildSparks() {
        // A 150 px square centred on the player is split into 3x3 cells of 50 px, and each cell
        // gets one random point in screen coordinates.
        int offset = 150;
        sparkPool.removeAllElements();
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                sparkPositions[y * 3 + x][0] = randomRange(x * offset / 3, (x + 1) * offset / 3)
                        + player.x - map.cameraX - offset / 2;
                sparkPositions[y * 3 + x][1] = randomRange(y * offset / 3, (y + 1) * offset / 3)
                        + player.y - map.cameraY - offset / 2;
                // The pool holds references to sparkPositions rows, so the next buildSparks
                // overwrites them in place.
                sparkPool.addElement(sparkPositions[y * 3 + x]);
            }
        }
        // Frame state of all five combo slots is zeroed. Only slot 0 gets a position now; the
        // others are filled as the chain plays.
        for (int i = 0; i < sparkSlots.length; i++) {
            sparkSlots[i][0] = 0;
            sparkSlots[i][1] = 0;
        }
        // The chosen cell leaves the pool, so no two slots share a cell.
        int n = randomRange(0, sparkPool.size() - 1);
        int[] cell = (int[]) sparkPool.elementAt(n);
        sparkSlots[0][2] = cell[0];
        sparkSlots[0][3] = cell[1];
        sparkPool.removeElementAt(n);
    }

    /**
     * 绘制技能特效
     *
     * @param g 图形上下文
     */
    private void drawSkillEffect(Graphics g) {
        if (player.actionStep == 6) {
            SpriteAnimation spark = skillEffects[2];
            spark.currentAction = 0;
            // One SpriteAnimation is shared by all five slots; each slot's frame and counter are
            // loaded before drawing and saved back after.
            for (int i = 0; i < sparkSlots.length; i++) {
                spark.currentFrame = sparkSlots[i][0];
                spark.frameCounter = sparkSlots[i][1];
                // Slot i draws only after slot i - 1 has passed frame 1, so the sparks follow one
                // another.
                if (i == 0 || (i > 0 && sparkSlots[i - 1][0] > 1)) {
                    spark.draw(g, sparkSlots[i][2], sparkSlots[i][3]);
                    // When a slot shows frame 1, the next slot takes a random remaining cell from
                    // the pool.
                    if (spark.currentFrame == 1 && i < sparkSlots.length - 1) {
                        int n = randomRange(0, sparkPool.size() - 1);
                        int[] cell = (int[]) sparkPool.elementAt(n);
                        sparkSlots[i + 1][2] = cell[0];
                        sparkSlots[i + 1][3] = cell[1];
                        sparkPool.removeElementAt(n);
                    }
                }
                sparkSlots[i][0] = spark.currentFrame;
                sparkSlots[i][1] = spark.frameCounter;
            }
        }
    }

    /**
     * 绘制上下黑边（滑入/滑出）
     *
     * @param g 图形上下文
     * @param slide true 为滑入
     */
    private void drawBars(Graphics g, boolean slide) {
        int max = 30;
        // Integer division runs first: 30 / 4 = 7, so the bars move 7 px per step and reach 28 px
        // at sliderPos 4. s is taken before sliderPos changes, so the drawn offset trails the
        // counter by one paint.
        int s = max / sliderMax * sliderPos;
        if (slide) {
            if (sliderPos < sliderMax) {
                sliderPos++;
            }
        } else {
            if (sliderPos > 0) {
                sliderPos--;
            }
        }
        g.setColor(0x000000);
        // The top bar spans y = s - 30 to s and the bottom bar starts at 320 - s. With s at 0 both
        // sit off the 240x320 screen.
        g.fillRect(0, 0 - max + s, SCREEN_WIDTH, max);
        g.fillRect(0, SCREEN_HEIGHT - s, SCREEN_WIDTH, max);
    }

    /**
     * 绘制HUD（生命条）
     *
     * @param g 图形上下文
     */
    private void drawHud(Graphics g) {
        final int BAR_WIDTH = 30, BAR_HEIGHT = 6;
        // damageSlot steps through 0-4 once every 5 paints and picks the damage slot cleared on
        // this paint.
        damageSlot = (drawTick / 5) % 5;

        // 玩家血条
        int px = player.x - map.cameraX - 13;
        int py = player.y - map.cameraY - 70;

        // 血条
        g.setColor(0xff0000);
        // Fill width is hp * 30 / maxHp px; hp 45 of 90 fills 15 px.
        g.fillRect(px + 1, py + 1, (player.hp * BAR_WIDTH) / player.maxHp, BAR_HEIGHT - 1);
        g.setColor(0x000000);
        g.drawRect(px, py, BAR_WIDTH + 1, BAR_HEIGHT);

        // 伤害数字
        drawDamageNumbers(g, player, px, py);

        // 怪物血条
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i] != null && monsters[i].action != 8 && monsters[i].action != 10) {

                // 位置
                int mx = monsters[i].x - map.cameraX - 15;
                int my = monsters[i].y - map.cameraY - 70;

                g.setColor(0xff0000);
                g.fillRect(mx + 1, my + 1, (monsters[i].hp * BAR_WIDTH) / monsters[i].maxHp, BAR_HEIGHT - 1);
                g.setColor(0x000000);
                g.drawRect(mx, my, BAR_WIDTH + 1, BAR_HEIGHT);

                // 伤害数字
                drawDamageNumbers(g, monsters[i], mx, my);
            }
        }
    }

    /**
     * 绘制连击数
     *
     * @param g 图形上下文
     */
    private void drawKick(Graphics g) {
        if (comboCount > 0) {
            int px = SCREEN_WIDTH;
            int py = 120;
            // Anchored TOP|RIGHT, so the image's right edge sits on the screen's right edge,
            // 25 px above py.
            g.drawImage(kickImage, px, py - 25, Graphics.TOP | Graphics.RIGHT);
            // The combo digits end at the kick image's left edge and grow leftward.
            drawComboDigits(g, px - kickImage.getWidth(), py, comboCount, digitLarge, 11);  //连击提示
        }
    }

    /**
     * 绘制伤害数字
     *
     * @param g 图形上下文
     * @param def  要绘制的角色
     * @param x 绘制X坐标
     * @param y 绘制Y坐标
     */
    private void drawDamageNumbers(Graphics g, Character def, int x, int y) {
        int idx, gap = 10;
        for (int i = 0; i < 5; i++) {
            // Slot damageSlot + i wraps modulo 5. i = 4 is the newest entry and draws lowest, 10 px
            // above the bar; older entries sit up to 50 px higher, so numbers appear to rise as
            // damageSlot advances.
            idx = damageSlot + i;
            if (idx >= 5) // 计算伤害显示的索引
                idx -= 5;
            // 0 means empty and -1 a miss. Any value equal to the current attackValue(1) uses the
            // large digits.
            if (def.damageNumbers[idx] != 0) {
                if (def.damageNumbers[idx] == -1) {
                    // 未命中
                    g.drawImage(missImage, x, y - (5 - i) * gap, 0);
                } else if (def.damageNumbers[idx] == attackValue(1)) {
                    // 满伤害
                    drawNumber(g, x, y - (5 - i) * gap, def.damageNumbers[idx], digitLarge, 11);
                } else
                    drawNumber(g, x, y - (5 - i) * gap, def.damageNumbers[idx], digitSmall, 9);
            }
        }
        // 清除已显示的伤害
        def.damageNumbers[damageSlot] = 0;
    }

    /**
     * 绘制数字
     *
     * @param g 图形上下文
     * @param x 绘制X坐标
     * @param y 绘制Y坐标
     * @param number   数字值
     * @param nums 数字图片
     * @param numOffset 数字间隔
     */
    public void drawNumber(Graphics g, int x, int y, long number, Image nums, int numOffset) 		//数字画法
    {
        int h = nums.getHeight();

        // digitCount gives 1 for 0, so a zero still draws one glyph.
        int ndigits = digitCount(number);
        for (int i = 0; i < ndigits; i++) {
            // 当前绘制的数位
            int n = (int) number % 10;

            // Digits come off least significant first, so i = 0 is the rightmost cell and the
            // number grows leftward from x.
            number /= 10; 		// 设置下一个绘制的数字

            // 绘制数字
            g.setClip(x - numOffset * (i + 1), y, numOffset, h);
            // Anchored TOP|RIGHT. The clip opens one numOffset-wide cell ending numOffset*i
            // left of x. Shifting the strip's right edge by (10 - n) cells lands glyph n in that
            // cell when the strip holds ten equal cells with 0 leftmost. Example: numOffset 9, n
            // 3, i 0 puts the right edge at x + 54 and glyph 3 at x - 9..x.
            g.drawImage(nums, x - numOffset * (i + 1) + (10 - n) * numOffset, y, Graphics.TOP | Graphics.RIGHT);
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
    }

    /**
     * 绘制数字并动画
     *
     * @param g 图形上下文
     * @param x 绘制X坐标
     * @param y 绘制Y坐标
     * @param number   数字值
     * @param nums 数字图片
     * @param numOffset 数字间隔
     */
    public void drawComboDigits(Graphics g, int x, int y, long number, Image nums, int numOffset) 		//数字画法
    {
        int h = nums.getHeight();

        int ndigits = digitCount(number);
        for (int i = 0; i < ndigits; i++) {
            // 当前绘制的数位
            int n = (int) number % 10;

            // 设置下一个绘制的数字
            number /= 10;

            // Each digit plays effects[6] with the digit as its action. comboDigitFrames keeps the
            // frame state for each position, up to 5 digits.
            effects[6].currentAction = n;
            effects[6].currentFrame = comboDigitFrames[i][0];
            effects[6].frameCounter = comboDigitFrames[i][1];

            // 绘制数字动画
            effects[6].draw(g, x - numOffset * (i + 1), y);//连击动画提示
            comboDigitFrames[i][0] = effects[6].currentFrame;
            comboDigitFrames[i][1] = effects[6].frameCounter;

        }
    }

    /**
     * 计算数字的位数
     *
     * @param n 数字值
     * @return 数字的位数
     */
    public int digitCount(long n) 		//数字位数
    {
        // Returns 1 for 0 and for any negative value.
        int c = 1;
        while (n > 9) {
            n /= 10;
            c++;
        }
        return c;
    }

    /**
     * 绘制所有角色
     *
     * @param g 图形上下文
     */
    private void drawActors(Graphics g) {
        // Actors are drawn in map.objects order, which decides overlap; the player is drawn at its
        // own object row, id 0.
        for (int i = 0; i < map.objectCount; i++) {
            if (mode != 4) {
                int id = map.objects[i][4]; 		//obj[i][4]获取对象id
                int x = map.objects[i][1];
                int y = map.objects[i][2];
                try {
                    // NPC 对象
                    if (map.isIdBetween1And12(id)) {
                        // [5] was filled by spawnNpcs with the npc index or monster slot.
                        int index = map.objects[i][5]; 			//obj[i][5]获取NPC对象索引
                        if (npcs[index] != null) {
                            drawActor(g, npcs[index]);
                        }
                    }
                    // 怪物对象
                    else if (map.isIdBetween101And113(id)) {
                        int index = map.objects[i][5];
                        // Monsters in action 10 are hidden until they respawn; those in action 8
                        // still draw.
                        if (monsters[index] != null && monsters[index].action != 10) {
                            drawActor(g, monsters[index]);
                        }
                    }
                    // 玩家对象
                    else if (map.isIdZero(id)) {
                        drawActor(g, player);
                    }
                    // 此类对象不在这里绘制
                    else if (map.isId400(id)) {
                        int index = map.objects[i][5];
                    }
                    // 传送门
                    else if (map.isIdBetween91And94(id)) {
                        // A portal is drawn only while its exit is open; PURPOSE_GROUND objects are
                        // left to GameMap.paint.
                        if (roadBlockFor(id, getStageRowText(Integer.toString(stage))).equals("")) 	//无阻挡
                            drawObject(i, g);
                    }
                    // 其他对象（90 除外）
                    else if (id != PURPOSE_GROUND) {
                        drawObject(i, g);
                    }
                } catch (Exception e) {
                    System.out.println("draw obj error! id:" + map.objects[i][0]);
                    e.printStackTrace();
                }
            }
        }
    }

    private String roadBlockFor(int portal, String[] transportRow) {
        return getRoadBlockText(portal, Character.getField(transportRow, "road_block"));
    }

    /**
     * 绘制物体
     *
     * @param id  对象表索引
     * @param g 图形上下文
     */
    public void drawObject(int id, Graphics g) 		//绘制物体
    {
        int objectId = map.objects[id][0];
        int x = map.objects[id][1] - map.cameraX;
        int y = map.objects[id][2] - map.cameraY;
        Image objectImage;
        // Types below 500 are static images, centred on x and anchored BOTTOM|LEFT. Types from
        // 500 up are animated.
        if (objectId < 500) {
            objectImage = map.getObjectImage(objectId);
            if (objectImage != null) {
                g.drawImage(objectImage,x - objectImage.getWidth() / 2, y, Graphics.BOTTOM | Graphics.LEFT);
            }
        } else {
            SpriteAnimation action = map.getObjectAction(objectId);
            if (action != null) {
                drawAnimatedObject(action,g, x, y, id);
            }
        }
    }

    public void drawAnimatedObject(SpriteAnimation action,Graphics g, int x, int y, int id) {
        // Animated rows also use [6] as the action, [7] as the frame and [8] as a delay countdown.
        action.drawSequence(g,map.objects[id][6], map.objects[id][7],x, y);

        if (map.objects[id][8] > 0) {
            map.objects[id][8] -= 1;
        }
        map.objects[id][7] = advanceObjectFrame(action,map.objects[id][6], map.objects[id][7], id);
    }

    public int advanceObjectFrame(SpriteAnimation action,int actionIndex, int frameIndex, int id) {
        int frameCount = action.getSequenceLength(actionIndex);
        // A new frame loads its own delay. Wrapping to frame 0 sets none, so frame 0 lasts one
        // draw after a wrap.
        if (map.objects[id][8] < 1) {
            if (frameIndex + 1 < frameCount) {
                frameIndex += 1;
                map.objects[id][8] = action.getFrameDelay(actionIndex, frameIndex, 0);
            } else {
                frameIndex = 0;
            }
        }
        return frameIndex;
    }

    /**
     * 绘制角色
     *
     * @param g 图形上下文
     * @param a  要绘制的角色
     */
    private void drawActor(Graphics g, Character a) {
        if (a.sprites != null) {
            // effects[4] is drawn at the actor's position before the actor, so it sits underneath.
            effects[4].draw(g, a.x - map.cameraX, a.y - map.cameraY);

            // 绘制角色和动画
            a.drawAndAnimate(g, a.x - map.cameraX, a.y - map.cameraY);

            // 绘制受击特效
            if (a.action == 7) {
                // Actors in action 7 get the skillEffects[1] flash.
                skillEffects[1].draw(g, a.x - map.cameraX, a.y - map.cameraY);
            }
        }
    }

    /**
     * 绘制对话框
     *
     * @param g 图形上下文
     * @param s 对话文本
     */
    public void drawDialog(Graphics g, String s) 		//绘制对话框
    {
        // An empty string draws nothing, not even the panel.
        if (!s.equals("")) {
            // 计算对话框位置
            layoutHud();

            // 绘制面板
            getCanvas().drawPanel(g, boxX, boxY, boxWidth, boxHeight, 1);

            // 绘制对话文本
            drawWrappedText(g, s, 0);
        }
    }

    /**
     * 绘制气泡
     *
     * @param g 图形上下文
     * @param s 对话文本
     */
    public void drawBubble(Graphics g, String s) 		//绘制气泡
    {
        // 气泡文本
        layoutBox(s);

        // 绘制气泡面板
        getCanvas().drawPanel(g, boxX, boxY, boxWidth, boxHeight, 0);

        // 绘制对话文本
        drawWrappedText(g, s, 1);
    }

    /**
     * 绘制标题
     *
     * @param g 图形上下文
     * @param s 用于布局的文本
     */
    public void drawTitle(Graphics g, String s) // 绘制标题
    {
        // 标题文本
        layoutBox(s);

        // 绘制标题面板
        getCanvas().drawPanel(g, boxX, boxY, boxWidth, boxHeight, 0);

        // 绘制标题文本
        drawWrappedText(g, titleText, 1);

        // 恢复默认颜色
        getCanvas().setColors(getCanvas().fillColor, getCanvas().borderColor);
    }

    /**
     * 推进对话页数
     */
    public void advanceDialogPage() 		//推进对话
    {
        // One press turns a page. After the last page, the page counters reset and the next dialog
        // line loads, or the dialog closes into pendingState.
        if (attackPressed) //  按下翻页键
        {
            if (pageIndex < pageCount)
                pageIndex++;
            else if (pageIndex == pageCount) {
                pageIndex = 1;
                pageCount = 1;
                nextDialogLine(pendingState);
            }
        }
        // The press is consumed on every update, so one press turns only one page.
        attackPressed = false;
    }

    // ==================== 玩家更新系统 ====================

    /**
     * 更新玩家状态
     * 每帧调用一次，更新玩家位置、动作等
     */
    public void updatePlayer() {
        // 更新冷却技能槽
        for (int i = 0; i < skillCooldowns.length; i++) {
            // Cooldowns drop once per update and floor at 0.
            skillCooldowns[i]--;			//主循环
            if (skillCooldowns[i] < 0) skillCooldowns[i] = 0;
        }

        // 玩家在受击或死亡动作中时不处理
        if (player.action == 7 || player.action == 8) return;

        // 玩家移动检测
        map.setCollisionAt(player, true);
        handleMove(player);
        map.setCollisionAt(player, false);

        // 玩家交互检测
        handleInteract(player);
    }

    /**
     * 处理玩家交互
     *
     * @param actor 检测的玩家角色
     */
    private void handleInteract(Character actor) {
        if (this.attackPressed) //玩家A键攻击或者选择对话
        {
            Character target = null;

            // 检查前方的 NPC 并启动对话
            if ((target = findNpcAhead(actor.facing)) != null && map.isIdBetween1And12(target.monsterId)) {
                // An NPC ahead takes priority over attacking.
                talkTo(target);
            } else if (isFieldStage() && !player.mirrored) {
                // 非城镇关卡中切换技能并攻击
                if (player.actionStep == 0) {
                    // This method only moves actionStep from 0 to 1; at steps 1-4 it sets
                    // targetStep to step + 1.
                    player.actionStep = 1;
                    actor.setAction(4);
                } else if (player.actionStep == 1){
                    player.targetStep = 2;
                    actor.setAction(4);
                } else if (player.actionStep == 2){
                    player.targetStep = 3;
                    actor.setAction(4);
                } else if (player.actionStep == 3){
                    player.targetStep = 4;
                    actor.setAction(4);
                } else if (player.actionStep == 4){
                    player.targetStep = 5;
                    actor.setAction(4);
                }
                System.out.println("pose" + player.targetStep + "skill" + player.actionStep);
            }
        }
        // The press is consumed whether or not anything happened.
        attackPressed = false;
    }

    /**
     * 处理玩家移动
     *
     * @param actor 需要移动的角色
     */
    private void handleMove(Character actor) {
        // 确定移动方向
        int dir = -1;
        // Facing follows one direction only, in the order left, right, up, down.
        if (pressLeft) dir = 2;
        else if (pressRight) dir = 3;
        else if (pressUp) dir = 0;
        else if (pressDown) dir = 1;

        // 松开方向键时停止移动
        if (dir == -1 && (actor.action == 2 || actor.action == 3))
        {
            // Releasing every key while walking or running stops the player and ends fast
            // movement.
            actor.setAction(1); 					//没有键入。
            powerUsed = false; 									// 停止移动
        }

        // 攻击中不处理移动
        if (actor.action != 4) {
            // 方向改变
            if (dir != -1 && dir != actor.facing) {
                actor.facing = dir;
                actor.setAction(1);
            }

            // After a turn, dir equals facing, so the player moves in the same update as the turn.
            if (dir == actor.facing) {
                // 执行移动
                moveActor(actor);

                if (!powerUsed) {
                    // 行走
                    actor.setAction(2);
                } else {
                    // 快速移动
                    actor.setAction(3);
                }
            }
        }
    }

    /**
     * 执行移动方法
     *
     * @param actor 要移动的角色
     */
    private void moveActor(Character actor) {
        // moveActor reads the key flags directly, so two held keys move on both axes while facing
        // follows the left, right, up, down priority. Steps are 8 px, or 12 while powerUsed.
        int step = 8; 			// 移动速度
        if (powerUsed) step = 12; 			// 快速移动

        // 检查UI标志
        if (pressLeft) {
            // 向左移动 -------------------------------------------
            if ((player.x <= 296) && (map.cameraX - step >= 0)) {
                // Scrolling is tested against the same destination as the move, so the camera
                // follows only when the player can step; X stays inside 0..176.
                moveScrollX(map.cameraX, actor, -step);
            }

            moveX(actor.x - step, actor);
        }
        if (pressRight) {
            // 向右移动 -------------------------------------------
            if ((player.x >= 120) && (map.cameraX + step <= 176)) {
                moveScrollX(map.cameraX, actor, step);
            }

            moveX(actor.x + step, actor);
        }
        if (pressUp) {
            // 向上移动 -------------------------------------------
            if ((player.y <= 296) && (map.cameraY - step >= -34)) { 			// 屏幕尚未滚动到顶部
                // Vertical scrolling stays inside -34..96.
                scrollY(map.cameraY, actor, -step);
            }

            moveY(actor.y - step,actor);

        }

        if (pressDown) {
            // 向下移动 -------------------------------------------
            if ((player.y >= 120) && (map.cameraY + step <= 96)) {
                scrollY(map.cameraY, actor, step);
            }

            moveY(actor.y + step,actor);
        }

        // 检查交互
        checkLoot();
        // checkPortal runs last because it can clear the stage and start a load.
        checkSign();
        runScripts("near");
        checkPortal();
    }

    /**
     * 检查地标
     */
    private void checkSign() // 地标
    {
        int res = 0;
        // Trigger ids 52-55 map to signShown[0..3]. Each sign bubble shows once until clearStage
        // resets the flags on the next stage change.
        if ((res = findTrigger()) != -1 && signShown[res - 52] == 0) {  //触发记录为0返回执行触发
            showBubble(roadSignText(stage,res));
            signShown[res - 52] = 1;
        }
    }

    /**
     * 检查物品掉落
     */
    private void checkLoot() {
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i] != null) {
                if (monsters[i].action == 8) {
                    // Loot is picked up within 20 px of a monster in action 8, at most one per
                    // update.
                    if ((Math.abs(player.x - monsters[i].x) <= 20) && (Math.abs(player.y - monsters[i].y) <= 20)) {
                        pickUpLoot(monsters[i]); 			// 拾取物品
                        // Action 10 hides the monster and starts its respawn count.
                        monsters[i].setAction(10);
                        return;
                    }
                }
            }
        }
    }

    /**
     * 拾取怪物掉落的物品
     *
     * @param actor 掉落物品的角色
     */
    public void pickUpLoot(Character actor) {
        int id = actor.loot.itemId;
        // Item ids above 3000 are gold worth id - 3000 plus player.coinBonus; 3025 gives 25 +
        // coinBonus.
        if (id > 3000) {
            // 掉落金币
            player.coins += id - 3000+player.coinBonus;
        } else {
            if (getCanvas().addItem(actor.loot)) {
                System.out.println("物品 " + actor.loot.code + "收入包中");
            }
        }
    }

    /**
     * 检查传送门
     */
    private void checkPortal() //传送点
    {
        int res = 0;
        // 检查传送门
        if ((res = findPortal()) != -1) {
            String[] stageRow;
            String nextStage = parseLink(res, Character.getField(stageRow = getStageRowText(Integer.toString(stage)), "link"));
            System.out.println("next_stage" + nextStage);
            // A blocked exit does nothing; an open exit changes stage at once.
            if (roadBlockFor(res, stageRow).equals(""))//地图无障碍
            {
                enterStage(nextStage,res);
            }
        }
    }

    private void enterStage(String nextStage,int res){
        // nextStage is the two-character slice from parseLink; "05" parses to 5.
        stage = Integer.parseInt(nextStage);
        if (stage == 0) System.out.println("传送点错误");
        // clearStage resets the camera and empties the actor slots before mode 4 reloads the map,
        // spawns actors and calls applyStageEntry.
        clearStage();
        // Leaving through exit 91 puts the player at the new stage's 92 slot and the reverse; 93
        // and 94 pair the same way.
        switch (res) { // 进入新关卡时对应的入口
            case 91:
                portalState = 92;
                break;

            case 92:
                portalState = 91;
                break;

            case 93:
                portalState = 94;
                break;

            case 94:
                portalState = 93;
                break;

            default:
                break;
        }
        setMode(4);
    }

    /**
     * 清除当前关卡（准备场景切换）
     */
    public void clearStage() {
        // 清除NPC图像
        for(int i =1;i<12;i++){
            // NPC objects and their records are kept and only their sprites are dropped, which
            // spawnNpcs reloads. Monsters are recreated from scratch.
            npcs[i].sprites = null;
        }

        // 清除怪物
        for (int i = 0; i < 10; i++)
            monsters[i] = null;

        // 垃圾回收
        System.gc();

        // 重置路标显示标志
        for (int i = 0; i < signShown.length; i++)
            signShown[i] = 0;

        // 初始化摄像头
        map.cameraX = 0;
        // Same camera reset as the stage-1 start: the top-left limit.
        map.cameraY = -34;

        // 清除碰撞信息
        map.clearCollision();
    }

    private int findPortal() {
        int res = -1;
        for (int i = 0; i < map.portalSlots.length; i++) {
            // The window is 15 px either side in x and from 30 px above the slot down to the slot
            // in y. The last matching slot wins.
            if (player.x >= map.portalSlots[i][1] - 15
                    && player.x <= map.portalSlots[i][1] + 15
                    && player.y >= map.portalSlots[i][2] - 30
                    && player.y <= map.portalSlots[i][2])
                res = map.portalSlots[i][0]; 		// 传送ID
        }
        return res;
    }

    /**
     * 检查当前关卡类型
     *
     * @return 不在城镇（关卡1、3）时返回 true
     */
    public boolean isFieldStage()
    {
        // Stages 1 and 3 return false.
        if (stage == 1 || stage == 3)
            return false;
        else
            return true;
    }

    /**
     * 检查玩家前方是否有 NPC
     *
     * @param direction 玩家朝向
     * @return 前方存在的NPC，如果没有返回 null
     */
    private Character findNpcAhead(int direction) //检查前面npc
    {
        // The lowest index wins when several NPCs are ahead.
        for (int i = 1; i < npcs.length; i++){
            if ((npcs[i].sprites != null) && inFacing(npcs[i].x, npcs[i].y, direction)) {
                System.out.println("前方npc:" + npcs[i].monsterId);
                return npcs[i];
            }
        }
        return null;
    }

    /**
     * 查找指定位置的怪物
     *
     * @param x  目标位置的 X 坐标
     * @param y  目标位置的 Y 坐标
     * @param id 未使用
     * @return 指定位置的怪物，如果没有返回 null
     */
    public Character findMonsterAt(int x, int y, int id) {
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i] != null && (Math.abs(x - monsters[i].x) <= 15)
                    && (Math.abs(y - monsters[i].y) <= 15) && monsters[i].action != 8) {
                return monsters[i];
            }
        }
        return null;
    }

    /**
     * 查找玩家附近的触发点
     *
     * @return 触发点ID，如果未找到返回 -1
     */
    private int findTrigger() //查找触发的触发器
    {
        // signSlots rows: [0] trigger id (0 for none), [1] x, [2] y. The first trigger within 25
        // px on both axes wins.
        for (int i = 0; i < map.signSlots.length; i++) {
            if (map.signSlots[i][0] != 0) {

                int x = map.signSlots[i][1];
                int y = map.signSlots[i][2];

                // 玩家是否靠近触发点
                if (Math.abs(x - player.x) <= 25 && Math.abs(y - player.y) <= 25) {
                    return map.signSlots[i][0];						//触发成功
                }
            }
        }
        return -1;
    }

    /**
     * 检查角色是否面向特定坐标
     *
     * @param tx        目标X坐标
     * @param ty        目标Y坐标
     * @param direction 方向
     * @return 如果角色面对该坐标返回 true
     */
    private boolean inFacing(int tx, int ty, int direction)  		//检查范围
    {
        // Ahead means 1-31 px in the facing direction and less than 24 px off to the side.
        switch (direction) {
            case 0:
                if ((player.y - ty) > 0 && (player.y - ty) < 32 && Math.abs(player.x - tx) < 24)
                    return true;
                break;

            case 1:
                if ((ty - player.y) > 0 && (ty - player.y) < 32 && Math.abs(player.x - tx) < 24)
                    return true;
                break;

            case 2:
                if ((player.x - tx) > 0 && (player.x - tx) < 32 && Math.abs(player.y - ty) < 24)
                    return true;
                break;

            case 3:
                if ((tx - player.x) > 0 && (tx - player.x) < 32 && Math.abs(player.y - ty) < 24)
                    return true;
                break;

            default:
                break;
        }
        return false;
    }

    // ==================== 关卡和游戏模式 ====================

    /**
     * 设置游戏模式
     *
     * @param m 模式代码（1=游戏, 3=对话, 4=加载, 5=脚本）
     */
    public void setMode(int m) {
        switch (m) {
            case 1:
                // Only the switch out of loading resets loadStatus and shows the main menu; mode
                // is set to m below in every case.
                if (this.mode == 4) {
                    getCanvas().loadStatus = "0%";
                    this.mode = m;
                    getCanvas().showMainMenu();
                }
                break;

            case 4:
                loadProgress = 0;
                // Title index 0 is never picked; the range is 1..titles.length - 1.
                titleIndex = randomRange(1, GameCanvas.titles.length - 1);
                break;

            default:
                break;
        }
        this.mode = m;
    }



    /**
     * X轴移动
     *
     * @param x  目标X坐标
     * @param actor 移动的角色
     * @return 如果成功移动返回 false，发生碰撞返回 true
     */
    public boolean moveX(int x, Character actor) 		//x轴移动 x轴坐标
    {
        // true means blocked and false means moved.
        if (map.canMove(x, actor.y)) {
            actor.x = x;
            return false;
        } else
            return true;
    }

    /**
     * Y轴移动
     *
     * @param y  目标Y坐标
     * @param actor 移动的角色
     * @return 如果成功移动返回 false，发生碰撞返回 true
     */
    public boolean moveY(int y, Character actor) 		//y轴移动 y轴坐标
    {
        if (map.canMove(actor.x, y)) {
            actor.y = y;
            return false;
        } else
            return true;
    }

    /**
     * X轴滚动
     *
     * @param cx 当前相机位置
     * @param actor 移动的角色
     * @param x 移动量
     */
    public void moveScrollX(int cx, Character actor, int x) 		//x轴移动屏幕滚动
    {
        // Only the camera moves here; the caller moves the actor afterwards.
        if (map.canMove(actor.x + x ,actor.y)) {
            map.cameraX = cx + x;
        }
    }

    public void scrollY(int cy, Character actor, int y) { 		//Y轴移动屏幕滚动
        if (map.canMove(actor.x, actor.y + y)) {
            map.cameraY = cy + y;
        }
    }

    /**
     * 获取游戏画布
     * 用于访问UI和消息
     *
     * @return 游戏画布对象
     */
    private GameCanvas getCanvas() {
        // Inventory, equipment, colours and load status all live on this one canvas instance.
        return Midlet.instance.canvas;
    }

    // ==================== 工具函数 ====================

    // One generator for all rolls: a new one per call is seeded from the clock on CLDC, so rolls
    // within the same millisecond would repeat.
    private Random random = new Random();

    /**
     * 生成随机数
     *
     * @param min 最小值
     * @param max 最大值
     * @return 范围在 [min, max] 之间的随机整数
     */
    public int randomRange(int min, int max)
    {
        // The result lies in [min, max] inclusive; (0, 100) has 101 possible values.
        return (java.lang.Math.abs(random.nextInt()) % ((max - min) + 1)) + min;
    }

    /**
     * 脚本用的辅助方法：规则
     */
    public boolean ruleAllows(String[] script, Character actor) {
        if (Character.getField(script, "rule").equals("false"))
            return false;
        return true;
    }

    /**
     * 应用脚本命令（对话、效果等）
     * @param script 脚本
     * @param actor 角色
     */
    public void applyScriptCommands(String[] script, Character actor) {
        // 执行脚本命令
        for (int i = 0; i < script.length; i += 2) {
            // Scripts are flat key/value pairs read two at a time.
            String param = script[i];
            String s = script[i + 1];

            // 对话脚本
            if (param.equals("dialogContent")) {
                dialogText = s;
            }
            // 将下一条对话写入目标对象
            if (param.equals("nextDialog")) {
                // The value is "NN?text". The talking actor's own quest text is cleared first, so
                // when NN is that same NPC the new text wins.
                int ti = Integer.parseInt(s.substring(0, 2));
                String next = s.substring(3);
                player.questTexts[actor.monsterId] = "";
                player.questTexts[ti] = next;
                System.out.println("npc" + ti + " next" + next);
            }
            // 任务接受脚本
            if (param.equals("getMission"))
                actor.processDialog(s,actor.monsterId);
            if (param.equals("shop")) {
                // The 原力 and 卷轴 shops are named only after the matching open_shop has set
                // player.forceShopOpen or player.scrollShopOpen; before that the entry is ignored.
                if (s.equals("原力") && !player.forceShopOpen)
                    ;
                else if (s.equals("卷轴") && !player.scrollShopOpen)
                    ;
                else
                    shopName = s;
            }
            if (param.equals("open_shop")) {
                if (s.equals("原力"))
                    player.forceShopOpen = true;
                else if (s.equals("卷轴"))
                    player.scrollShopOpen = true;
            }

            // 物品奖励脚本
            if (param.equals("get_item")) {
                // giveItem puts the first definition with that name into the first empty inventory
                // slot; with no free slot nothing is added.
                giveItem(s);
                showMessage("获得" + s);
            }

            // 金币奖励脚本
            if (param.equals("gold")) {
                int tmp = Integer.parseInt(s);
                player.coins+= tmp;
                showMessage("获得" + tmp + "金币");
            }

            // 消息脚本
            if (param.equals("message"))
                showMessage(s);

            // 道路阻挡
            if (param.equals("road_block") || param.equals("road_block1")) {
                // The value is "NN?xxxxxxx": a two-digit stage, then chars 3-9 stored as that
                // stage's road_block, in the 0/2/4/6 layout read by getRoadBlockText. parseInt
                // drops a leading zero, so "05" becomes "5", the form getStageRowText is given by
                // Integer.toString(stage).
                String id = s.substring(0, 2);
                String rb = s.substring(3, 10);
                setTransportField("" + Integer.parseInt(id), "road_block", rb);
            }
            param.equals("bonus");
        }
    }

    private void giveItem(String name) {
        for (int i = 0; i < itemDefs.length; i++) {
            String itemName = Character.getField(itemDefs[i], "name");
            if (itemName.equals(name)) {
                Equipment item = getCanvas().getItemTemplate(i);
                for (int j = 0; j < getCanvas().inventorySize; j++) {
                    if ((Equipment) getCanvas().inventory.elementAt(j) == null) {
                        // 放入第一个空位
                        getCanvas().inventory.setElementAt(item, j);
                        return;
                    }
                }
            }
        }
    }

    /**
     * 检查任务进度
     *
     * @param script 任务脚本
     * @param n      任务编号
     * @param param  检查的字段
     */
    public void checkMission(String[] script, int n, String param) {
        // A free mission row (null first field) or a mission without the requested field is
        // skipped.
        if (script[0] == null) return;
        String s = Character.getField(script, param);
        if (s.equals("")) return;
        if (param.equals("reachlevel")) {  			// 达到等级
            // Only active missions (state 1) progress; 2 means the objective is met, 3 that it has
            // been reported to the NPC.
            if (missionState[n][0] == 1) {
                if (player.level >= Integer.parseInt(s)) {
                    completeMission(n);
                    showMessage("达到任务等级");
                }
            }
        }
        if (param.equals("mission_item_num")) {  			// 收集物品
            if (missionState[n][0] == 1) {
                int i = Integer.parseInt(s);
                // Each kill has a 50% chance to yield a mission item.
                if (!(randomRange(0, 1) == 0))
                    return;
                String item = Character.getField(script, "missionitem");// name of item to be
                // collected
                String stage = Character.getField(script, "stage");
                // An empty stage field means any stage counts.
                if (!(item.equals("")) && (stage.equals("") || ((Integer.parseInt(stage)) == this.stage))) {
                    showMessage("获得<000255000>" + item);
                    missionState[n][2]++;
                    if (missionState[n][2] >= i) {
                        completeMission(n);
                    }
                }
            }
        }
        if (param.equals("killmonster")) {  			// 击杀怪物数量
            if (missionState[n][0] == 1) {
                int i = Integer.parseInt(s);
                // Progress is compared before this kill is counted, so a target of 5 completes on
                // the 5th kill (progress 4 >= 4).
                if (missionState[n][2] >= i - 1) {
                    String item = Character.getField(script, "missionitem");// name of item to be
                    String stage = Character.getField(script, "stage");
                    if (!(stage.equals("")) && !(Integer.parseInt(stage) == this.stage))
                        return; // 不在任务关卡
                    if (!(item.equals(""))) {
                        showMessage("获得<000255000>" + item);
                    } else {
                        String nameO = Character.getField(script,"name");
                        showMessage("<000255000>" + nameO + "<255255255>任务完成!");
                    }
                    completeMission(n);
                } else if (!(Character.getField(script, "usepower").equals(""))) {
                    // With usepower set, a kill counts once per equipped item of type "power", and
                    // not at all without one.
                    for (int j = 0; j < getCanvas().equipped.size(); j++) {
                        Equipment weapon = (Equipment) getCanvas().equipped
                                .elementAt(j);

                        if (weapon != null && weapon.type.equals("power")) {
                            missionState[n][2]++;
                        }
                    }
                } else
                    missionState[n][2]++;
            }
        }
        if (param.equals("kill_elite")) {  			// 击败精英
            if (missionState[n][0] == 1) {
                String stage = Character.getField(script, "stage");
                if (this.stage == (Integer.parseInt(stage))) {
                    String nameO = Character.getField(script, "name");
                    showMessage("<000255000>" + nameO + "<255255255>任务完成!");
                    completeMission(n);
                }
            }
        }
    }

    private void completeMission(int n) {
        missionState[n][0] = 2;
        String nextId = Character.getField(missions[n], "nextDialog");
        int owner = missionState[n][1];
        // nextDialog is "NN?text"; the text from char 3 becomes the owning NPC's quest text.
        player.questTexts[owner] = nextId.substring(3);
    }

    /**
     * 解析道具属性
     *
     * @param s 物品描述字符串数组
     * @return [0]=攻击力, [1]=防御力, [2]=药品生命, [3]=宠物生命
     */
    public String[] parseEquipStats(String[] s) {
        String[] items = new String[20];
        if (s[0] == null) return items;

        for (int i = 0; i < s.length; i += 2) {
            String p1 = s[i];
            String p2 = s[i + 1];
            if (p1.equals("attack"))
                items[0] = p2;
            if (p1.equals("def_armour") || p1.equals("def_helmet")
                    || p1.equals("def_hand") || p1.equals("def_shoes")
                    || p1.equals("def_leg"))
                items[1] = p2;
            if (p1.equals("medicine_hp"))
                items[2] = p2;
            if (p1.equals("pet_hp"))
                items[3] = p2;
        }
        return items;
    }

    /**
     * 获取装备栏索引
     *
     * @param s 物品描述字符串数组
     * @return 0=攻击, 1=头盔, 2=护甲, 3=手套, 4=腿甲, 5=鞋, 6=宠物, -1=无
     */
    public int equipSlot(String[] s) {
        if (s[0] == null)
            return -1;
        for (int i = 0; i < s.length; i += 2) {
            String p1 = s[i];
            String p2 = s[i + 1];
            if (p1.equals("attack"))
                return 0;
            else if (p1.equals("def_helmet"))
                return 1;
            else if (p1.equals("def_armour"))
                return 2;
            else if (p1.equals("def_hand"))
                return 3;
            else if (p1.equals("def_leg"))
                return 4;
            else if (p1.equals("def_shoes"))
                return 5;
            else if (p1.equals("pet_hp"))
                return 6;
        }
        return -1;
    }

    // ==================== 对话系统 ====================

    /**
     * 与 NPC 开始对话
     *
     * @param actor 对话的 NPC
     */
    private void talkTo(Character actor) {
        // NPCs without loaded records cannot be talked to.
        if (actor.npcRecords!=null) {
            advanceMissionDialog(actor);
            actor.talkToNpc();
            // After the last line the game returns to mode 1.
            startDialog(1);
        }
    }

    private void advanceMissionDialog(Character actor) {
        for (int i = 0; i < missions.length; i++) {
            // Talking to the owner of a completed mission (state 2) repeats its nextDialog text
            // and marks it 3, so this happens once.
            if (missionState[i][1] == actor.monsterId && missionState[i][0] == 2) {
                String nextId = Character.getField(missions[i], "nextDialog");
                player.questTexts[actor.monsterId] = nextId.substring(3);
                missionState[i][0] = 3;
            }
        }
    }

    /**
     * 加载对话
     * @param n  对话结束后切换的模式
     */
    private void startDialog(int n) {
        this.pendingState = n;
        parseDialog(dialogText);			//解析对话
        System.out.println("Npc_dialog" + dialogText);
        nextDialogLine(n);				//加载下一项对话
        System.out.println("" + dialogText);
        // A text with no lines leaves the mode as nextDialogLine set it, which is pendingState.
        if (dialogText.length() != 0)
            setMode(3);
    }

    /**
     * 读取行数据
     * @param pendingState 对话结束后切换的模式
     */
    public void nextDialogLine(int pendingState) {
        // A null first field marks the end: clear, switch to pendingState, and play sound 13 or 14
        // if a message or shop name was set during the dialog.
        if (dialogScript[dialogIndex][0] == null) {
            // 清空对话内容
            clearDialog();
            // 切换模式
            setMode(pendingState);
            if (message != null)
                getCanvas().playSound(13);
            if (shopName != null)
                getCanvas().playSound(14);
        } else {
            // 加载对话
            dialogSide = 0;
            dialogValue = 0;
            // Each line holds [0] a number, [1] the side ("左侧" means left, anything else right)
            // and [2] the text.
            if (!dialogScript[dialogIndex][0].equals(""))
                dialogValue = Integer.parseInt(dialogScript[dialogIndex][0]);
            if (dialogScript[dialogIndex][1].equals("左侧"))
                dialogSide = 1;
            else
                dialogSide = 2;
            dialogText = dialogScript[dialogIndex][2];
            dialogIndex++;
        }
    }

    private void drawNothing(Graphics g) {}

    /**
     * 对话用的脚本解析器
     * '$' 分隔字段，'#' 分隔行
     *
     * @param data 脚本行数据
     */
    public void parseDialog(String data)      		//脚本
    {
        // '$' moves to the next field and '#' to the next line. Empty fields stay null, so a line
        // whose first field is empty ends the dialog in nextDialogLine. More than 100 lines or 4
        // fields throws.
        int pos = 0, curLine = 0;
        for (int i = 0; i < data.length(); i++) {
            char ch = data.charAt(i);
            if (ch == '$')
                pos++;
            else if (ch == '#') {
                curLine++;
                pos = 0;
            } else {
                // Appends to what is already there, so clearDialog must run before a new text is
                // parsed.
                if (dialogScript[curLine][pos] == null)
                    dialogScript[curLine][pos] = "";
                dialogScript[curLine][pos] = dialogScript[curLine][pos] + ch;
            }
        }
    }

    /**
     * 清空对话内容
     */
    public void clearDialog() {
        dialogIndex = 0;
        for (int i = 0; i < dialogScript.length; i++) {
            for (int j = 0; j < dialogScript[i].length; j++)
                dialogScript[i][j] = null;
        }
        dialogText = "";
    }

    /**
     * 显示对话气泡
     *
     * @param s 气泡文本
     */
    public void showBubble(String s) {
        bubbleText = s;
        // drawWorld counts this down once per paint and hides the bubble at 0.
        bubbleTimer = 10;
    }

    /**
     * 显示消息
     *
     * @param msg 消息内容
     */
    public void showMessage(String msg) {
        message = msg;
        // bubbleTimer is shared with the bubble.
        bubbleTimer = 5;
    }

    /**
     * 设置消息
     *
     * @param s 消息内容
     */
    public void setMessage(String s) {
        message = s;
    }

    /**
     * 设置标题
     *
     * @param s 标题文本
     */
    public void setTitle(String s) {
        titleText = s;
    }

    /**
     * 布局对话框
     *
     * @param s 对话文本
     */
    public void layoutBox(String s) {
        boxWidth = SCREEN_WIDTH;
        boxX = (SCREEN_WIDTH - boxWidth) / 2;
        int n = countLines(s);  		//确认换行数即行数
        // countLines returns wrapped lines + 1, and one more row is added here, so 3 wrapped lines
        // give 5 rows of fontHeight + 2.
        boxHeight = (n + 1) * (fontHeight + 2);
        // screenType 16 docks the box at the bottom; any other value centres it.
        if (getCanvas().screenType == 16) {
            n++;
            boxY = SCREEN_HEIGHT - boxHeight;
        } else {
            boxY = (SCREEN_HEIGHT - boxHeight) / 2;
        }
    }

    /**
     * 布局HUD对话框
     */
    public void layoutHud() {
        boxX = getCanvas().margin;
        // Five rows tall, sitting margin px above the bottom of the 320 px screen.
        boxY = SCREEN_HEIGHT - 5 * (fontHeight + 2) - getCanvas().margin;
        boxWidth = SCREEN_WIDTH - (boxX << 1);
        boxHeight = 5 * (fontHeight + 2);
    }

    /**
     * 计算多少行（使用与渲染相同的自动换行）
     *
     * @param s 对话文本
     * @return 行数
     */
    public int countLines(String s) 		//确认换行数
    {
        wrapText(s);

        return lineCount + 1;
    }

    /**
     * 文本换行
     * '<' 开头的11个字符为颜色标记，'/' 强制换行
     *
     * @param s 对话文本
     */
    private String[][] wrapText(String s)      		//文本换行
    {
        // charsPerLine counts cells of CJK width; boxWidth 240, margin 4 and charWidth 12 give
        // (240 - 16) / 12 = 18.
        charsPerLine = (boxWidth - 4 * getCanvas().margin) / charWidth;
        int nLines = 0;
        // At most 100 lines; longer text throws.
        String[][] text = new String[100][charsPerLine];
        for (int i = 0; i < text.length; i++) {
            for (int j = 0; j < charsPerLine; j++)
                text[i][j] = "";
        }
        char[] temp = s.toCharArray();
        for (int i = 0; i < temp.length;) {
            for (int segPos = 0; segPos < charsPerLine && i < temp.length; segPos++) {
                // A colour tag is '<' plus 10 more chars, such as "<000255000>". It is copied into
                // the same cell as the next character, so it takes no column.
                if (temp[i] == '<') {
                    // 设置字体颜色
                    for (int k = 0; k < 11; k++) {
                        text[nLines][segPos] = text[nLines][segPos] + temp[i++];
                    }
                }
                // '/' ends the line and stays in the cell, so drawWrappedText can stop there.
                if (temp[i] == '/') {
                    // 换行标记
                    text[nLines][segPos] = text[nLines][segPos] + temp[i++];
                    break;
                }
                text[nLines][segPos] = text[nLines][segPos] + temp[i++];
            }
            nLines++;
        }
        lineCount = nLines;
        return text;
    }

    /**
     * 绘制换行文本
     *
     * @param g 图形上下文
     * @param s 对话文本
     * @param animate 未使用
     */
    public void drawWrappedText(Graphics g, String s, int animate) 		//绘制换行文本
    {
        g.setColor(16777215);
        String[][] text;
        // Wrapped lines are cached by text; a different string is re-wrapped and replaces the
        // cache.
        if (s.compareTo(cachedText) == 0) {
            text = cachedLines;
        } else {
            text = wrapText(s);
            cachedText = s;
            cachedLines = text;
        }

        // 绘制文本
        int linesPerPage = (boxHeight - fontHeight) / (fontHeight + 2); 		//取整
        int offX = boxX + (boxWidth - boxX) / 2 - charWidth * charsPerLine / 2;
        // linesPerPage = (boxHeight - fontHeight) / (fontHeight + 2), which is 4 for fontHeight 12
        // and layoutHud's 70 px. Pages round up, so 9 lines make 3. Text that fits on one page
        // leaves pageCount unchanged.
        if (lineCount > linesPerPage) {
            pageCount = lineCount / linesPerPage;
            if (lineCount % linesPerPage != 0)
                pageCount++;
        }
        g.setColor(16777215);
        for (int i = 0; i < lineCount; i++) {
            // Only the current page's lines draw, shifted up by the earlier pages' height so the
            // page starts at the top of the box.
            if (i >= (pageIndex - 1) * linesPerPage && i < pageIndex * linesPerPage) {
                for (int j = 0; j < charsPerLine; j++) {
                    if (!text[i][j].equals("")) {
                        // A tag parses as three-digit decimal red, green and blue, so
                        // "<000255000>" is (0, 255, 0). It is stripped from a copy, so the cached
                        // lines keep it for the next paint.
                        String cell = text[i][j];
                        if (cell.charAt(0) == '<') {
                            g.setColor(Integer.parseInt(cell.substring(1, 4)),
                                    Integer.parseInt(cell.substring(4, 7)),
                                    Integer.parseInt(cell.substring(7, 10)));
                            cell = cell.substring(11);
                        }
                        if (cell.charAt(0) == '/') {
                            // 换行标记
                            break;
                        }
                        g.drawString(cell, offX + j * charWidth, boxY
                                + font.getHeight() / 2
                                - (pageIndex - 1) * linesPerPage * (font.getHeight() + 2) + i
                                * (font.getHeight() + 2), 0);
                    }
                }
            }
        }
    }

    /**
     * 绘制对话框（渐变边框）
     *
     * @param g 图形上下文
     * @param x 框X坐标
     * @param y 框Y坐标
     * @param w 宽度
     * @param h 高度
     */
    public void drawFrame(Graphics g, int x, int y, int w, int h) 		//绘制边框
    {
        for (int i = 0; i < colorBands.length; i++) {
            g.setColor(colorBands[i][0], colorBands[i][1], colorBands[i][2]);
            // Each band is inset 1 px on every side, so heights run h - 1, h - 3, and so on.
            g.fillRect(x + i, y + i, w - 2 * i, h + 3 - 2 * (i + 2));
        }
    }

    /**
     * 始终返回 false
     */
    public boolean alwaysFalse(String[] n) {
        return false;
    }

    /**
     * 添加任务
     *
     * @param s 任务脚本
     * @param n NPC索引
     * @return 状态码 (11=任务列表已满，12=添加成功，15=无任务，16=已接受)
     */
    public int addMission(String[] s, int n, boolean completeNow, int n1,int n2) {
        // 检查任务表
        if (hasMission(Character.getField(s, "name"))) {
            // Return codes: 16 already taken, 11 list full, 12 added, 15 no mission.
            System.out.println("任务已经接受！");
            return 16;
        }
        if (s != null) {
            if (insertMission(s, n, completeNow, n1, n2) == 11)
                return 11;
            else
                return 12;
        } else {
            System.out.println("没有符合条件的任务！");
            return 15;
        }
    }

    public boolean hasMission(String name) {
        boolean found = false;
        // Any row with that name counts, whatever its state.
        for (int i = 0; i < missions.length; i++) {
            if (missions[i][0] != null
                    && Character.getField(missions[i], "name").compareTo(name) == 0) {
                found = true;
            }
        }
        return found;
    }

    public boolean isMissionDone(String name) {
        boolean found = false;
        // Only state 3 (reported back) counts as done.
        for (int i = 0; i < missions.length; i++) {
            if (missions[i][0] != null
                    && Character.getField(missions[i], "name").equals(name)
                    && missionState[i][0] == 3) {
                found = true;
            }
        }
        return found;
    }

    /**
     * 向任务表插入任务
     *
     * @param s             任务脚本
     * @param n NPC索引
     * @return 状态码 (12=成功，11=任务列表已满)
     */
    private int insertMission(String[] s, int n, boolean completeNow, int n1,int n2) {
        for (int i = 0; i < missions.length; i++) {
            if (missions[i][0] == null) {
                // Copies exactly 20 fields, so s must hold at least 20.
                System.arraycopy(s, 0, missions[i], 0, 20);
                missionState[i][1] = n; 			// 记录NPC
                // With completeNow true the mission is completed on insert instead of being made
                // active; completeMission reads the NPC recorded above.
                if (completeNow)
                    completeMission(i);
                else
                    missionState[i][0] = 1;
                missionState[i][3] = n2;
                missionState[i][4] = n1;
                System.out.println("任务已经成功添加");
                return 12;
            }
        }
        System.out.println("任务列表已经满了！");
        return 11;
    }

    private void checkAllMissions(String param){
        // Checks all 20 rows, empty ones included; checkMission skips those.
        for(int i =0;i<missions.length;i++){
            checkMission(missions[i], i, param);
        }
    }

    // ==================== 文件/资源加载 ====================

    /**
     * 加载物品数据
     */
    public void loadItemData() {
        // 加载物品数据
        try {
            InputStream stream = getClass().getResourceAsStream("/npc/ITEM.dat");
            DataInputStream reader = new DataInputStream(stream);

            int count = Integer.parseInt(reader.readUTF()); 		//条目数

            // 设置数据
            itemDefs = new String[count][20];
            itemFlags = new int[count];
            itemCounts = new int[count];
            itemNames = new String[count][20];

            System.out.println("-----------Item_load----------------");

            // 设置数据
            Character.readStrings(reader, itemDefs);
        } catch (Exception e) {
            System.out.println("load item data error " + e);
        }
    }

    /**
     * 加载物品文件
     *
     * @param file 文件路径
     */
    public void loadItemFile(String file) {
        // 加载物品数据
        try {
            InputStream stream = getClass().getResourceAsStream(file);
            DataInputStream reader = new DataInputStream(stream);

            // File layout: a UTF count, then that many entries of exactly 20 UTF strings each.
            int count = Integer.parseInt(reader.readUTF()); 		//条目数

            // 设置数据
            itemDefs = new String[count][20];
            itemFlags = new int[count];
            itemCounts = new int[count];
            itemNames = new String[count][20];

            // 读取条目
            for (int i = 0; i < itemDefs.length; i++) {
                System.out.print("" + i);
                for (int j = 0; j < itemDefs[i].length; j++) {
                    itemDefs[i][j] = reader.readUTF();
                    System.out.print(" " + itemDefs[i][j]);
                }
                System.out.println("");
            }
            reader.close();

            // 设置物品数据
            getCanvas().itemTable = itemDefs;
        } catch (Exception e) {
            System.out.println("加载道具数据" + file + "错误 = " + e);
        }
    }

    /**
     * 读取传送条目数
     *
     * @return 传送条目数
     */
    public int readTransportCount() { // 连接场景
        int tmp = 0;
        try {
            InputStream stream = getClass().getResourceAsStream("/npc/transpot.dat");
            DataInputStream reader = new DataInputStream(stream);
            tmp = Integer.parseInt(reader.readUTF());
            return tmp;
        } catch (Exception e) {
            System.out.println("load transpot  data error " + e);
        }
        return 0;
    }

    /**
     * 加载传送数据
     */
    public void loadTransportData() {
        // 连接场景
        try {
            InputStream stream = getClass().getResourceAsStream("/npc/transpot.dat");
            DataInputStream reader = new DataInputStream(stream);

            // Same layout as the item file: a UTF count, then 20 strings per row.
            int count = Integer.parseInt(reader.readUTF());

            transportData = new String[count][20];
            System.out.println("----------Transpot_data_load-----------------");
            Character.readStrings(reader, transportData);
            reader.close();
        } catch (Exception e) {
            System.out.println("load transpot  data error " + e);
        }
    }

    /**
     * 根据关卡编号获取传送数据行
     */
    private String[] getStageRowText(String name) {
        // Rows match on the stage field; callers pass Integer.toString(stage). Returns null when
        // nothing matches.
        for (int i = 0; i < transportData.length; i++) {
            if (Character.getField(transportData[i], "stage").equals(name))
                return transportData[i];
        }
        return null;
    }

    private String roadSignText(int stageV,int param){
        String param2 = null;
        // Trigger ids 52-55 select the up, down, left or right sign text of the given stage; other
        // ids give null.
        switch (param){  			//路标文本
            case 52://up
                param2 = "road_sigh_up";
                break;
            case 53:
                param2 = "road_sigh_down";
                break;
            case 54:
                param2 = "road_sigh_left";
                break;
            case 55:
                param2 = "road_sigh_right";
                break;
            default:
                break;
        }
        if (param2 == null ) return null;
        return Character.getField(getStageRowText(Integer.toString(stageV)), param2);
    }

    private String parseLink(int res,String s){
        String value = null;
        if (s.equals("")) {
            System.out.println("本地图连接link错误");
            return null;
        }
        // The link field holds four two-character stage numbers at chars 0-1, 3-4, 6-7 and 9-10
        // for exits 91, 92, 93 and 94. Any other exit yields null.
        switch (res) { // 按出口取目标关卡
            case 91:
                value = s.substring(0, 2);
                break;

            case 92:
                value = s.substring(3, 5);
                break;

            case 93:
                value = s.substring(6, 8);
                break;

            case 94:
                value = s.substring(9, 11);
                break;

            default:
                break;
        }
        return value;
    }

    private String getRoadBlockText(int res, String s) {
        String value = "";
        if (s.equals("")) {

            return "";
        }

        // The road_block field holds one flag per exit at chars 0, 2, 4 and 6. Only "1" blocks,
        // and the result is "1" or "", so callers test for the empty string.
        switch (res) { // 按出口取阻挡标志
            case 91:
                value = s.substring(0, 1);
                break;

            case 92:
                value = s.substring(2, 3);
                break;

            case 93:
                value = s.substring(4, 5);
                break;

            case 94:
                value = s.substring(6, 7);
                break;

            default:
                break;
        }
        String temp;
        // Any flag other than "1" is treated as open.
        if (value.equals("1")) {
            temp = "1";
        } else temp = "";
        return temp;
    }

    /**
     * 设置传送数据字符串的字段值
     *
     * @param name  关卡编号
     * @param param     字段名称
     * @param value 字段新值
     * @return 如果设置成功返回地图名称，失败返回 null
     */
    private String setTransportField(String name, String param, String value) {
        for (int i = 0; i < transportData.length; i++) {
            String key = Character.getField(transportData[i], "stage");
            String stageName = Character.getField(transportData[i], "name");

            if (key.equals(name)) {
                // Rewrites every matching key in place, in the first row with that stage only.
                for (int j = 0; j < transportData[i].length; j += 2) {
                    if (transportData[i][j].equals(param)) {
                        transportData[i][j + 1] = value;
                    }
                }
                return stageName;
            }
        }
        return null;
    }

    /**
     * 读取脚本条目数
     *
     * @return 脚本条目数
     */
    public int readScriptCount() {
        int tmp = 0;
        try {
            InputStream stream = getClass().getResourceAsStream("/npc/script.dat");
            DataInputStream reader = new DataInputStream(stream);
            tmp = Integer.parseInt(reader.readUTF());
            return tmp;
        } catch (Exception e) {
            System.out.println("Script_get_num error " + e);
        }
        return 0;
    }

    /**
     * 加载脚本
     */
    public void loadScripts() {
        try {
            InputStream stream = getClass().getResourceAsStream("/npc/script.dat");
            DataInputStream reader = new DataInputStream(stream);

            int count = Integer.parseInt(reader.readUTF()); 		//从stream文件读取数据

            scripts = new String[count][20];
            // scriptDone survives a reload unless startPending is set, so scripts already finished
            // stay finished; runScripts skips them.
            if ((scriptDone == null) || startPending)
                scriptDone = new int[count];
            // The queue is rebuilt on every load and holds every entry in file order, so a queue
            // position is also the entry's scriptDone index.
            this.scriptQueue.removeAllElements();

            System.out.println("------------script_data load---------------");

            // 从数据流读取条目
            Character.readStrings(reader, scripts);
            reader.close();

            // 按顺序添加全部脚本
            for (int i = 0; i < scripts.length; i++)
            {
                this.scriptQueue.addElement(scripts[i]);
            }
        } catch (Exception e) {
            System.out.println("load script data error " + e);
        }
    }

    /**
     * 检查队列中没有指定名字的脚本
     */
    public boolean noScriptNamed(String name) {
        for (int i = 0; i < this.scriptQueue.size(); i++) {
            if
                    (Character.getField((String[]) scriptQueue.elementAt(i),"name").equals(name))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * 运行符合样式的脚本
     *
     * @param style 脚本中的样式
     */
    public void runScripts(String style) {
        try
        {
            // 运行脚本
            for (int i = 0; i < this.scriptQueue.size(); i++)
            {
                // Only NumberFormatException is caught here; other exceptions from a script row
                // reach the caller.
                if (scriptDone[i] == 0)
                {
                    String[] script =
                            (String[]) scriptQueue.elementAt(i);

                    if (style.equals(Character.getField(script,"style")))
                    {
                        // 靠近触发
                        if (style.equals("near"))
                        {
                            String n = Character.getField(script,"near_who");
                            String nearXy = Character.getField(script,"near_xy");

                            // 靠近指定角色
                            Character actor;
                            // near_who is an actor id. It fires within 40 px on both axes of that
                            // actor once it is on this stage and its sprites are loaded.
                            if (!n.equals("") && (actor = findActor(Integer.parseInt(n))) != null && actor.sprites != null
                                    && Math.abs(player.x - actor.x) <= 40 && Math.abs(player.y - actor.y) <= 40) {
                                runScript(script,i);
                            }
                            if (!nearXy.equals("")) // 靠近指定坐标
                            {
                                // near_xy is "SS?XXX?YYY": a two-digit stage at chars 0-1, a
                                // three-digit x at 3-5 and y at 7-9. It fires within 40 px on both
                                // axes while the stage matches.
                                String xyStage = nearXy.substring(0, 2);  			//触发器地点
                                String xyX = nearXy.substring(3, 6);  			//触发器X轴
                                String xyY = nearXy.substring(7, 10); 			//触发器Y轴
                                int nx = Integer.parseInt(xyX);
                                int ny = Integer.parseInt(xyY);
                                if ((Integer.parseInt(xyStage) == stage)&& Math.abs(player.x - nx) <= 40 && Math.abs(player.y - ny) <= 40) {
                                    runScript(script,i);
                                }
                            }
                        }
                        // 游戏开始
                        if (style.equals("gamestart")) {
                            runScript(script,i);
                        }
                    }
                }
            }
        }
        catch (NumberFormatException e)
        {
            System.out.println("Script_check error");
            e.printStackTrace();
        }
    }

    /**
     * 处理脚本
     * @param script 脚本
     * @param i 脚本在队列中的序号
     * @return 始终为 -1
     */
    public int runScript(String[] script,int i)
    {
        // Entering mode 5 makes update keep calling back with the same scriptPosition until this
        // script ends.
        setMode(5);
        scriptPosition = i;
        if (script[0] == null)
            return -1;
        // scriptIndex moves by 2 because a script is a flat array of key/value pairs.
        if (execScriptLine(script,scriptIndex) == -1) //当前命令完成时进入下一条
        {
            scriptIndex += 2;
            System.out.println("script_index:" + scriptIndex);
        }
        // Past the last pair the script is marked done at its queue position. With next_script
        // set, scriptPosition moves to the next queued entry and mode 5 continues with it;
        // otherwise play resumes in mode 1.
        if (scriptIndex >= script.length)
        {
            scriptIndex = 0;
            scriptDone[scriptPosition] = 1;
            if (nextScript)
            {
                scriptPosition++;
                nextScript = false;
            }
            else
                setMode(1);
        }
        return -1;
    }

    /**
     * 执行一条脚本命令
     * @param script 脚本
     * @param index 命令位置
     * @return -1 表示命令完成，0 表示仍在进行
     */
    private int execScriptLine(String[] script,int index)
    {
        // 没有命令
        if (script[index] == null)
            return -1;
        String param = script[index];
        String s= script[index + 1];
        // The dialog runs with pendingState 5, so when its last line closes the game returns to
        // script mode. This command returns -1 at once, and the script does not advance while mode
        // 3 holds the dialog.
        if (param.equals("dialogContent") || param.equals("dialogContent1"))  		// 对话脚本
        {
            dialogText = s ;
            startDialog(5);
        }
        if (param.equals("nextDialog")) 			// 将下一条对话写入目标对象
        {
            // The value is "NN?text": a two-digit NPC index, then the text from char 3, which
            // becomes that NPC's quest text.
            int n = Integer.parseInt(s.substring(0, 2));
            player.questTexts[n] = s.substring(3);
        }
        if (param.equals("setplayerxy")) {
            // The value is "XXX?YYY": x from chars 0-2, y from chars 4-6, with any separator at
            // char 3.
            int x = Integer.parseInt(s.substring(0, 3));
            int y = Integer.parseInt(s.substring(4, 7));
            player.x = x;
            player.y = y;
        }
        if (param.equals("next_script"))
            nextScript = true;
        // 接受任务脚本
        if (param.equals("getMission")) {
            int n = Integer.parseInt(Character.getField(script, "near_who"));
            Character actor = npcs[n];
            actor.processDialog(s, actor.monsterId);
        }
        // The value is "XXX?YYY": three-digit camera targets at chars 0-2 and 4-6, clamped to the
        // camera range.
        if (param.equals("move_map")) {
            // moveStarted is shared by move_map, moveplayer and move_npc. It is cleared only when
            // a command finishes, so one moving command must end before the next begins.
            if (!moveStarted) {
                int tx = Integer.parseInt(s.substring(0, 3));
                int ty = Integer.parseInt(s.substring(4, 7));
                startCameraX = map.cameraX;
                startCameraY = map.cameraY;
                targetCameraX = clampCameraX(tx);
                targetCameraY = clampCameraY(ty);
                moveStarted = true;
            }
            if (moveStep < maxSteps) {
                moveStep++;
                // moveStep is already incremented here, so the camera moves only on steps 1 to 9,
                // each time by 2 * delta / 20 = delta / 10. Steps 10 to 20 hold still. Example: a
                // delta of 100 moves 10 px per step, 90 px in all.
                if (moveStep < maxSteps / 2) {  			//前半段移动摄像机
                    map.cameraX += ((((targetCameraX - startCameraX) << 1) / maxSteps));
                    map.cameraY += ((((targetCameraY - startCameraY) << 1) / maxSteps));
                }
                // Returning 0 keeps scriptIndex on this command. runScript() calls back every
                // update until the else branch runs on the 21st call and the command finishes.
                return 0;

            } else {
                // Clearing the state lets the next move_map start from wherever the camera is
                // then.
                startCameraY = 0;
                startCameraX = 0;
                targetCameraY = 0;
                targetCameraX = 0;
                moveStep = 0;
            }
        }
        if (param.equals("moveplayer") || param.equals("moveplayer1")) {
            // 玩家移动到脚本中的指定位置
            if (!moveStarted) {
                int tx = Integer.parseInt(s.substring(0, 3));
                int ty = Integer.parseInt(s.substring(4, 7));
                setActorTarget(player, tx, ty);
                moveStarted = true;
            }
            // walkScriptStep returns 0 while the actor is still walking, so the command repeats on
            // the next update.
            if (walkScriptStep(player) != -1)
                return 0;
        }
        if (param.equals("attack")) {
            int n = Integer.parseInt(s);
            Character actor = findActor(n);
            actor.setAction(4);
            // The attack action is set again on every call while the wait counts down.
            return waitAttackScript();
        }
        if (param.equals("move_npc")) {
            // The value is "NNN?XXX?YYY": a three-digit actor id resolved by findActor, then the
            // target x and y.
            int n = Integer.parseInt(s.substring(0, 3));
            Character actor = findActor(n);
            if (!moveStarted) {
                int tx = Integer.parseInt(s.substring(4, 7));
                int ty = Integer.parseInt(s.substring(8, 11));
                setActorTarget(actor, tx, ty);
                moveStarted = true;
            }

            if (walkScriptStep(actor) != -1)
                return 0;
        }
        // Every finished command ends here, and so does an unknown key, which is skipped.
        moveStarted = false;
        return -1; 			// 运行下一个脚本命令
    }

    public Character findActor(int n) {
        // Monsters are matched by id, first slot first; other ids return null.
        if (map.isIdBetween1And12(n))
            return npcs[n];
        else if (map.isIdBetween101And113(n)) {
            for (int j = 0; j < monsters.length; j++) {
                if (monsters[j] != null)
                    if (monsters[j].monsterId == n)
                        return monsters[j];
            }
        }
        return null;
    }

    /**
     * 脚本攻击命令的等待计数
     *
     * @return -1 表示等待结束，0 表示继续等待
     */
    private int waitAttackScript() {
        // maxSteps / 2 = 10. The counter reaches 0 on the 10th call, which returns -1, and stays
        // at 0 ready for the next attack command.
        if (stepCounter == 0) {
            stepCounter = maxSteps / 2;
        }
        if (stepCounter > 0) {
            stepCounter--;
            if (stepCounter <= 0) {
                stepCounter = 0;
                return -1;
            } else {
                return 0;
            }
        }
        return -1;
    }

    private int walkScriptStep(Character actor) {
        // Like moveNpc, but a blocked step just repeats on the next update. Arriving on the
        // vertical axis ends the walk with -1; reaching the x target turns vertical first.
        map.setCollisionAt(actor, true);
        switch (actor.facing) {

            case 0: 			// 上
                if ((actor.y - 4) > actor.wanderY)
                    moveY(actor.y - 4, actor);
                else {
                    actor.setAction(1);
                    return -1;
                }
                break;

            case 1: 			// 下
                if ((actor.y + 4) < actor.wanderY)
                    moveY(actor.y + 4, actor);
                else {
                    actor.setAction(1);
                    return -1;
                }
                break;

            case 2: 			// 左
                if ((actor.x - 4) > actor.wanderX) {
                    moveX(actor.x - 4, actor);
                } else
                    faceTarget(actor);
                break;

            case 3: 			// 右
                if ((actor.x + 4) < actor.wanderX)
                    moveX(actor.x + 4, actor);
                else
                    faceTarget(actor);
                break;

            default:
                break;
        }

        // 设置动画
        setNpcAnim(actor);

        // 玩家移动时更新摄像头
        map.setCollisionAt(actor, false);
        // Only the player's walk moves the camera.
        if (actor == player) {
            centerCamera();
        }
        return 0; 			// 继续移动
    }

    public void centerCamera() {
        // Aims the camera to put the player at the screen centre (120, 160). An axis whose aim
        // falls outside 0..176 or 0..96 keeps its old value.
        int nx = player.x - SCREEN_WIDTH_HALF;
        if (nx >= 0 && nx <= 176) // 摄像头偏移量在范围内
            map.cameraX = nx;
        clampCameraX(map.cameraX);
        nx = player.y - 160;
        if (nx >= 0 && nx <= 96) // 摄像头偏移量在范围内
            map.cameraY = nx;
        clampCameraY(map.cameraY);
    }

    public int clampCameraX(int x) {
        // 0..176 is 416 - 240, the same range applyStageEntry uses.
        if (x < 0)
            x = 0;
        if (x > 176)
            x = 176;
        return x;
    }

    public int clampCameraY(int y) {
        // -34..96 is the vertical range; -34 is also the top set by clearStage.
        if (y < -34)
            y = -34;
        if (y > 96)
            y = 96;
        return y;
    }
}
