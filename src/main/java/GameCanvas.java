/*
 * Holds the one game scene and layers input handling and overlay drawing on top of it. A key press
 * goes first to the left soft key bag toggle, then to the main menu, then to the bag, and only
 * otherwise becomes movement, attack, death handling or the spark skill on the scene. updateFrame
 * advances the scene only while neither menu nor bag is open, and drawScene paints the bubble, the
 * title, the bag and the menu over the world. Items are kept in two Vectors: inventory slots
 * addressed by cursor index, and equipped slots chosen by scene.equipSlot. Any change to equipped
 * must be followed by refreshEquipped so the player's bonuses match what is worn.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 游戏画布
 *
 * 持有唯一的游戏场景，处理按键，绘制加载画面、主菜单和背包，
 * 保存装备、背包、颜色和加载状态。其他类通过 Midlet.instance.canvas 访问。
 */
public class GameCanvas extends Canvas implements GameConstants {

    /** 加载画面标题（0）和加载提示（1..） */
    static String[] titles = {
            "正在加载",
            "提示:方向键移动",
            "提示:确定键攻击和对话",
            "提示:按1键释放火花技能",
            "提示:左软键打开背包"
    };

    /** 游戏场景 */
    GameScene scene;

    /** 为 true 时下一次加载开始新游戏 */
    boolean needReload = true;

    /** 加载画面上的状态文本 */
    String loadStatus = "0%";

    /** 物品图标 */
    Image[] stageData;

    /** 颜色 */
    int highlightColor = 0xC8A064;
    int shadowColor = 0x302418;
    int defaultColor = 0x202040;
    /**
     * fillColor and borderColor hold whatever setColors last stored, and drawPanel style 0 reads
     * them, so each overlay sets its colours just before drawing its panel.
     */
    int fillColor = 0x202040;
    int borderColor = 0x202040;

    /** 文本边距 */
    int margin = 4;

    /** 对话框布局（0：居中） */
    int screenType = 0;

    /** 已装备物品和背包 */
    Vector equipped = new Vector(0, 1);
    /**
     * Every slot below inventorySize is read with elementAt, so this vector is expected to hold
     * that many entries, with null meaning an empty slot.
     */
    Vector inventory = new Vector(0, 1);
    /**
     * Besides capping the bag, this also sets how far the cursor wraps and how many rows drawScene
     * lays out.
     */
    int inventorySize = 12;

    /** 背包光标 */
    int selectedSlot = 0;

    /** 物品定义表（ITEM.dat） */
    String[][] itemTable;

    /** 主菜单和背包 */
    boolean menuOpen = false;
    /**
     * Only two menu entries exist: 0 starts the game and 1 exits.
     */
    int menuIndex = 0;
    boolean bagOpen = false;

    /**
     * The scene is built once here; later new games reuse it through needReload, clearStage and
     * setMode rather than creating another.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        scene = new GameScene();
        // 首次关闭主菜单后运行 gamestart 脚本
        scene.startPending = true;
    }

    /**
     * 加载物品图标，每次运行只加载一次
     */
    void loadStage() {
        // The tests expect null when the pack is missing, which is why the bag drawing checks
        // stageData before indexing it.
        stageData = new ImageLoader().loadPngImages("/icons.pak");
    }

    /**
     * 每次加载开始时调用：松开所有按键，新游戏时重置玩家
     */
    void prepareStage() {
        // Held direction and attack flags are cleared at every load, so a key still marked as held
        // when the stage changes does not carry the player on in the new stage.
        scene.pressUp = false;
        scene.pressDown = false;
        scene.pressLeft = false;
        scene.pressRight = false;
        scene.attackPressed = false;
        // Only a new game resets the player; a stage change keeps level, coins and stats. The
        // tests expect needReload to be false again once a load has finished.
        if (needReload) {
            scene.player.reset();
        }
    }

    void setColors(int fill, int border) {
        fillColor = fill;
        borderColor = border;
    }

    /**
     * 绘制面板：style 1 为对话框色带，其他为填充加边框
     */
    void drawPanel(Graphics g, int x, int y, int w, int h, int style) {
        // Style 1 uses the scene's own frame. Otherwise drawRect covers w+1 by h+1 pixels, so
        // passing w-1 and h-1 keeps the border on the edge of the filled area.
        if (style == 1) {
            scene.drawFrame(g, x, y, w, h);
        } else {
            g.setColor(fillColor);
            g.fillRect(x, y, w, h);
            g.setColor(borderColor);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    /**
     * 第 i 行物品定义的物品
     */
    Equipment getItemTemplate(int i) {
        // Item ids are 1000 plus the definition row, the same offset that keyPressed subtracts to
        // find the definition again; for example, row 3 gives id 1003.
        Equipment e = new Equipment(1000 + i, 0, 0, 1);
        e.type = e.getAttribute(itemTable[i], "type");
        // The icon attribute becomes an index into stageData, and a non-numeric value throws
        // NumberFormatException.
        e.iconId = Integer.parseInt(e.getAttribute(itemTable[i], "icon"));
        e.applyStats(itemTable);
        return e;
    }

    /**
     * 放入背包第一个空位，背包已满时返回 false
     */
    boolean addItem(Equipment e) {
        // Slots are scanned from 0 upward, so the lowest free slot is filled. When all slots are
        // taken, the item is placed nowhere and the caller decides what follows.
        for (int i = 0; i < inventorySize; i++) {
            if (inventory.elementAt(i) == null) {
                inventory.setElementAt(e, i);
                return true;
            }
        }
        return false;
    }

    /**
     * 新游戏：卸下所有装备，重新计算加成
     */
    void resetInventory() {
        // Slots are set to null rather than removed, so equipped keeps its size and slot numbers
        // from equipSlot stay valid.
        for (int i = 0; i < equipped.size(); i++) {
            equipped.setElementAt(null, i);
        }
        refreshEquipped();
    }

    /**
     * 根据已装备物品的附加属性（slot1..slot4，GameScene.itemTable 第 1-25 行，五个一组）重新计算加成
     */
    void refreshEquipped() {
        Character p = scene.player;
        // All five bonuses restart at zero and are summed again from every equipped item, so
        // calling this twice gives the same totals.
        p.strengthBonus = 0;
        p.hpBonus = 0;
        p.mpBonus = 0;
        p.lifeSteal = 0;
        p.damageReduction = 0;
        for (int i = 0; i < equipped.size(); i++) {
            Equipment e = (Equipment) equipped.elementAt(i);
            if (e == null) continue;
            int[] codes = { e.slot1, e.slot2, e.slot3, e.slot4 };
            for (int j = 0; j < codes.length; j++) {
                // A code of zero or less is an empty bonus slot.
                if (codes[j] <= 0) continue;
                // The bonus amount is column 1 of the scene's itemTable row for that code.
                int v = Integer.parseInt(scene.itemTable[codes[j]][1]);
                // Dividing code minus 1 by 5 sends codes 1..5 to strength, 6..10 to hp, 11..15 to
                // mp, 16..20 to life steal and 21..25 to damage reduction. For example, code 18
                // gives 17 / 5 = 3, which is life steal. Codes above 25 hit default and add
                // nothing.
                switch ((codes[j] - 1) / 5) {
                    case 0: p.strengthBonus += v; break;   // 力量增加
                    case 1: p.hpBonus += v; break;           // 血量增加
                    case 2: p.mpBonus += v; break;           // 能量增加
                    case 3: p.lifeSteal += v; break;         // 吸血
                    case 4: p.damageReduction += v; break;   // 减少伤害
                    default: break;
                }
            }
        }
        // This runs last so the clamp sees the new bonus totals.
        scene.clampPlayerStats();
    }

    /**
     * 每帧调用：主菜单或背包打开时世界暂停
     */
    void updateFrame() {
        // The tests check that scene.tick does not change while the menu or the bag is open.
        if (!menuOpen && !bagOpen) {
            scene.update();
        }
    }

    protected void paint(Graphics g) {
        scene.paint(g);
    }

    /**
     * 加载画面
     */
    void drawProgress(Graphics g, int percent) {
        // Percent is capped at 100 so the bar, 2 pixels per percent, never passes its 200-pixel
        // frame; for example, 45 fills 90 pixels. fillRect draws nothing for a width of zero or
        // less, so a negative percent leaves the bar empty.
        if (percent > 100) percent = 100;
        g.setColor(0x000000);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0xFFFFFF);
        g.drawString(titles[0], SCREEN_WIDTH_HALF, 100, Graphics.TOP | Graphics.HCENTER);
        g.drawRect(20, 150, 200, 10);
        g.fillRect(20, 150, percent * 2, 10);
        g.drawString(loadStatus, SCREEN_WIDTH_HALF, 170, Graphics.TOP | Graphics.HCENTER);
        // Entry 0 is the heading drawn above, so titleIndex is expected to pick one of the hint
        // entries after it.
        g.drawString(titles[scene.titleIndex], SCREEN_WIDTH_HALF, 220, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * 打开主菜单（每次加载完成后）
     */
    void showMainMenu() {
        menuOpen = true;
        menuIndex = 0;
    }

    /**
     * 主游戏模式下绘制在世界上方：消息、标题、背包、主菜单
     */
    void drawScene(Graphics g) {
        // The message is drawn every paint while bubbleTimer counts down by one per paint. The
        // paint after the timer reaches zero draws it once more and then clears it, so a timer of
        // n shows the message for n+1 paints.
        if (scene.message != null) {
            scene.drawBubble(g, scene.message);
            if (scene.bubbleTimer > 0) {
                scene.bubbleTimer--;
            } else {
                scene.message = null;
            }
        }
        if (scene.titleText != null) {
            scene.drawTitle(g, scene.titleText);
        }
        // The row height is the font height plus 2 pixels of spacing.
        int h = scene.fontHeight + 2;
        if (bagOpen) {
            setColors(shadowColor, highlightColor);
            drawPanel(g, 4, 4, SCREEN_WIDTH - 8, SCREEN_HEIGHT - 8, 0);
            g.setColor(0xFFFFFF);
            g.drawString("背包  金币:" + scene.player.coins, 10, 8, 0);
            for (int i = 0; i < inventorySize; i++) {
                // Row i sits one row below the header; for example, with h of 18, slot 0 is at y
                // 28 and slot 11 at y 226.
                int y = 10 + h * (i + 1);
                if (i == selectedSlot) {
                    g.setColor(highlightColor);
                    g.drawRect(8, y - 1, SCREEN_WIDTH - 17, h);
                }
                Equipment e = (Equipment) inventory.elementAt(i);
                if (e != null) {
                    // Both the array and the single image are checked, so items are still listed
                    // by name when icons failed to load.
                    if (stageData != null && stageData[e.iconId] != null) {
                        g.drawImage(stageData[e.iconId], 10, y, 0);
                    }
                    g.setColor(0xFFFFFF);
                    // The line text is rebuilt from the item's code string, looking up the name in
                    // the canvas item table and the bonus names in the scene's table.
                    g.drawString(e.describeCode(e.code, itemTable, scene.itemTable), 30, y, 0);
                }
            }
            g.setColor(0xFFFFFF);
            // The equipped line begins 4 pixels below the row that would follow the last inventory
            // slot.
            int y = 14 + h * (inventorySize + 1);
            g.drawString("装备:", 10, y, 0);
            for (int i = 0; i < equipped.size(); i++) {
                Equipment e = (Equipment) equipped.elementAt(i);
                if (e != null && stageData != null && stageData[e.iconId] != null) {
                    // Equipped icons are spaced 20 pixels apart by slot number, so an empty slot
                    // leaves a gap instead of shifting later icons left.
                    g.drawImage(stageData[e.iconId], 10 + 20 * i, y + h, 0);
                }
            }
        }
        if (menuOpen) {
            setColors(shadowColor, highlightColor);
            // The panel height fits the two entries with padding.
            drawPanel(g, 60, 120, 120, 3 * h + 8, 0);
            g.setColor(menuIndex == 0 ? highlightColor : 0xFFFFFF);
            g.drawString("开始游戏", SCREEN_WIDTH_HALF, 128, Graphics.TOP | Graphics.HCENTER);
            g.setColor(menuIndex == 1 ? highlightColor : 0xFFFFFF);
            g.drawString("退出游戏", SCREEN_WIDTH_HALF, 132 + h, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * 播放 /sound/<id>.wav，失败只记录
     */
    void playSound(int id) {
        try {
            // A missing resource makes createPlayer throw, which lands in the catch and is only
            // printed. A new Player is created on every call.
            InputStream is = getClass().getResourceAsStream("/sound/" + id + ".wav");
            Player p = Manager.createPlayer(is, SOUND_WAV_TYPE);
            p.start();
        } catch (Exception e) {
            System.out.println("play sound " + id + " error = " + e);
        }
    }

    /**
     * 绘制图片区域，区域裁剪到图片以内
     */
    void drawImageRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int dx, int dy, int anchor) {
        // Width and height are cut so the region ends at the image edge, because drawRegion throws
        // for a region outside the image. For example, sx 0 with w 11 on a 10-pixel image gives w
        // 10, and sx 10 leaves w 0, so nothing is drawn.
        if (sx + w > img.getWidth()) w = img.getWidth() - sx;
        if (sy + h > img.getHeight()) h = img.getHeight() - sy;
        if (w <= 0 || h <= 0) return;
        g.drawRegion(img, sx, sy, w, h, transform, dx, dy, anchor);
    }

    protected void keyPressed(int keyCode) {
        Character p = scene.player;
        // The soft key is compared as a raw key code before getGameAction. It returns even when
        // the bag does not toggle, so it never reaches the menu, the bag or movement.
        if (keyCode == LEFT_SOFT_KEY) {
            // 左软键在主游戏模式下打开和关闭背包
            if (scene.mode == 1 && !menuOpen) {
                bagOpen = !bagOpen;
                selectedSlot = 0;
            }
            return;
        }
        int action = getGameAction(keyCode);
        if (menuOpen) {
            // 主菜单：开始游戏关闭菜单，退出游戏结束 MIDlet
            if (action == Canvas.UP || action == Canvas.DOWN) menuIndex = 1 - menuIndex;
            if (action == Canvas.FIRE) {
                if (menuIndex == 0) menuOpen = false;
                else Midlet.instance.destroyApp(true);
            }
            return;
        }
        if (bagOpen) {
            // Adding inventorySize - 1 before the modulo moves up from slot 0 to slot 11 without a
            // negative remainder.
            if (action == Canvas.UP) selectedSlot = (selectedSlot + inventorySize - 1) % inventorySize;
            if (action == Canvas.DOWN) selectedSlot = (selectedSlot + 1) % inventorySize;
            // An empty slot under the cursor makes FIRE do nothing.
            Equipment e = (Equipment) inventory.elementAt(selectedSlot);
            if (action == Canvas.FIRE && e != null) {
                // The definition row is recovered as itemId - 1000, the inverse of
                // getItemTemplate.
                String[] def = itemTable[e.itemId - 1000];
                // A slot of 0 or more means the item is worn there. Otherwise the third value of
                // parseEquipStats, when present, is used as a heal amount. An item that is neither
                // stays in the bag unchanged.
                int slot = scene.equipSlot(def);
                String heal = scene.parseEquipStats(def)[2];
                if (slot >= 0) {
                    // 装备：原来的装备放回背包中该物品的位置
                    inventory.setElementAt(equipped.elementAt(slot), selectedSlot);
                    equipped.setElementAt(e, slot);
                    refreshEquipped();
                } else if (heal != null) {
                    // 药品：恢复生命并离开背包
                    p.hp += Integer.parseInt(heal);
                    // The clamp runs after the heal so hp is brought back within the limits the
                    // scene enforces.
                    scene.clampPlayerStats();
                    inventory.setElementAt(null, selectedSlot);
                }
            }
            return;
        }
        // Direction flags stay set until the matching release, so the scene reads the held state
        // on each update.
        switch (action) {
            case Canvas.UP: scene.pressUp = true; break;
            case Canvas.DOWN: scene.pressDown = true; break;
            case Canvas.LEFT: scene.pressLeft = true; break;
            case Canvas.RIGHT: scene.pressRight = true; break;
            case Canvas.FIRE:
                // In main mode, a non-null titleText is the death title, so FIRE rescues or
                // restarts instead of attacking.
                if (scene.mode == 1 && scene.titleText != null) {
                    // 死亡：有500金币时救援，否则开始新游戏
                    if (p.coins >= 500) {
                        p.coins -= 500;
                        p.hp = p.maxHp;
                        p.setAction(1);
                        scene.titleText = null;
                    } else {
                        // needReload makes prepareStage reset the player, startPending replays the
                        // gamestart script once the menu closes, and setMode(4) starts loading.
                        // The harness's newGame repeats these steps.
                        needReload = true;
                        scene.startPending = true;
                        scene.titleText = null;
                        scene.clearStage();
                        scene.portalState = 0;
                        scene.setMode(4);
                    }
                } else {
                    scene.attackPressed = true;
                }
                break;
            case Canvas.GAME_A:
                // 火花技能：仅在野外关卡，消耗20能量，冷却36次更新
                if (scene.mode == 1 && scene.isFieldStage() && !p.mirrored && p.actionStep == 0
                        && scene.skillCooldowns[0] == 0 && p.mp >= 20) {
                    // Every condition must hold: main mode, a field stage, not mirrored, no action
                    // step running, skill 0 cooled down, and at least 20 mp. For example, 150 mp
                    // becomes 130. Setting the cooldown to 36 and actionStep to 6 together blocks
                    // a second cast until both have cleared.
                    p.mp -= 20;
                    scene.skillCooldowns[0] = 36;
                    scene.buildSparks();
                    p.actionStep = 6;
                    p.setAction(4);
                }
                break;
            default: break;
        }
    }

    protected void keyReleased(int keyCode) {
        // Only the direction flags are cleared on release. attackPressed stays set until something
        // else clears it, such as prepareStage.
        if (keyCode == LEFT_SOFT_KEY) return;
        switch (getGameAction(keyCode)) {
            case Canvas.UP: scene.pressUp = false; break;
            case Canvas.DOWN: scene.pressDown = false; break;
            case Canvas.LEFT: scene.pressLeft = false; break;
            case Canvas.RIGHT: scene.pressRight = false; break;
            default: break;
        }
    }
}
