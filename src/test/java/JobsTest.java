/*
 * Plays the game end to end through the harness. Each test starts a new game, presses keys, steps
 * frames and reads scene, player and canvas state. Stage 1 is the town and stage 2 the field
 * reached through its east exit. The positions passed to place are chosen next to NPCs, exits and
 * walls of the packaged maps. All tests share one running MIDlet, so each begins with newGame to
 * reset it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * 每个玩家工作一个测试：通过 Midlet 和 GameCanvas 把游戏连起来，按键驱动，读场景状态。
 */
public class JobsTest extends GameHarness {

    @Test
    public void startAndLoad() throws Exception {
        newGame(false);
        // Forcing another load must finish in one frame and reopen the menu on stage 1 with the
        // packaged data loaded.
        scene.setMode(4);
        frame();
        assertEquals(1, scene.mode);
        assertTrue(canvas.menuOpen);
        assertEquals(1, scene.stage);
        assertEquals(13, scene.map.mapWidth);
        assertNotNull(scene.npcs[1].sprites);
        assertNotNull(scene.npcs[2].sprites);
        assertNull(scene.npcs[3].sprites);
        assertEquals(3, scene.npcs[1].npcRecords.length);
        assertEquals(4, canvas.stageData.length);
        assertEquals(2, scene.transportData.length);
        assertEquals(4, canvas.itemTable.length);
        // 主菜单打开时世界暂停
        int tick = scene.tick;
        frame();
        assertEquals(tick, scene.tick);
    }

    @Test
    public void mainMenuStartsTheGamestartScript() throws Exception {
        // With the intro enabled, closing the menu enters mode 5 for the script, which then
        // reaches dialog mode 3.
        newGame(true);
        assertFalse(canvas.menuOpen);
        assertEquals(5, scene.mode);
        untilMode(3, 20);
        assertTrue(scene.dialogText.indexOf("醒了") >= 0);
        playUntilMode1(200);
        assertEquals(1, scene.mode);
        assertEquals(1, scene.scriptDone[0]);
        assertEquals(228, scene.player.y);
        assertEquals("村长的请求", scene.player.questTexts[1]);
    }

    @Test
    public void walkingMovesUntilAWall() throws Exception {
        newGame(false);
        Character p = scene.player;
        // One frame holding right moves the player 8 pixels from the start x of 180.
        walk(Canvas.RIGHT, 1);
        assertEquals(188, p.x);
        assertEquals(3, p.facing);
        walk(Canvas.UP, 20);
        // 小镇的碰撞图在 y 64..95 有一堵墙
        assertEquals(108, p.y);
        assertFalse(scene.map.canMove(p.x, p.y - 8));
        // After release, the next frame puts the player back in action 1.
        frame();
        assertEquals(1, p.action);
    }

    @Test
    public void talkingToNpcPagesThroughTheDialog() throws Exception {
        newGame(false);
        // The player stands below the NPC facing up, so one FIRE opens its single page and the
        // next closes it.
        place(300, 125, 0);
        key(Canvas.FIRE);
        assertEquals(3, scene.mode);
        assertTrue(scene.dialogText.startsWith("小李"));
        key(Canvas.FIRE);
        assertEquals(1, scene.mode);
        assertEquals("", scene.dialogText);
    }

    @Test
    public void missionIsTakenCompletedAndRewarded() throws Exception {
        newGame(true);
        playUntilMode1(200);
        Character p = scene.player;
        place(145, 130, 2);
        // Talking to NPC 1 after the intro gives the mission, which is then in state 1.
        key(Canvas.FIRE);
        playUntilMode1(10);
        assertEquals("讨伐怪物", Character.getField(scene.missions[0], "name"));
        assertEquals(1, scene.missionState[0][0]);
        assertEquals("", p.questTexts[1]);

        gotoStage2();
        assertEquals(2, scene.stage);
        // Killing the three monsters moves the mission to state 2 and changes the quest text.
        for (int i = 0; i < 3; i++) scene.applyDamage(scene.monsters[i], 10000);
        assertEquals(2, scene.missionState[0][0]);
        assertEquals("村长的谢礼", p.questTexts[1]);

        place(40, 212, 2);
        // Walking left off stage 2's west edge returns to the town.
        walk(Canvas.LEFT, 3);
        closeMenu();
        assertEquals(1, scene.stage);
        int coins = p.coins;
        place(145, 130, 2);
        key(Canvas.FIRE);
        playUntilMode1(10);
        assertEquals(3, scene.missionState[0][0]);
        // Handing in the mission pays 100 coins and puts item 1000 in the first bag slot.
        assertEquals(coins + 100, p.coins);
        assertEquals(1000, ((Equipment) canvas.inventory.elementAt(0)).itemId);
        assertEquals("", p.questTexts[1]);
        // 之后只有规则允许的闲聊
        key(Canvas.FIRE);
        assertTrue(scene.dialogText.indexOf("怪物越来越多") >= 0);
        playUntilMode1(10);
    }

    @Test
    public void exitChangesStageOnceOpened() throws Exception {
        newGame(false);
        Character p = scene.player;
        place(300, 212, 3);
        // The signpost bubble appears near the exit. Walking on shows that the closed exit stops
        // the player at x 396, and the bubble does not return.
        walk(Canvas.RIGHT, 3);
        // 路标只显示一次
        assertEquals("东边:野外,有怪物出没", scene.bubbleText);
        walk(Canvas.RIGHT, 9);
        assertEquals(1, scene.stage);
        assertEquals(396, p.x);
        frames(12);
        assertNull(scene.bubbleText);
        walk(Canvas.LEFT, 5);
        assertNull(scene.bubbleText);

        // With the quest text set, talking to NPC 1 opens the exit, and walking into it loads
        // stage 2 at 65, 222.
        scene.player.questTexts[1] = "村长的请求";
        place(145, 130, 2);
        key(Canvas.FIRE);
        playUntilMode1(10);
        place(372, 212, 3);
        walk(Canvas.RIGHT, 2);
        frame();
        assertTrue(canvas.menuOpen);
        closeMenu();
        assertEquals(2, scene.stage);
        assertEquals(65, p.x);
        assertEquals(222, p.y);
        assertEquals(3, p.facing);
        assertNotNull(scene.monsters[3]);
        assertNull(scene.npcs[1].sprites);
    }

    @Test
    public void nearScriptTalksAndWalksAnNpc() throws Exception {
        newGame(false);
        place(200, 250, 1);
        // 靠近本关没有的怪物的脚本不触发
        scene.scriptQueue.addElement(new String[] { "name", "怪", "style", "near", "near_who", "101", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "" });
        // scriptDone is replaced with a fresh array so the near scripts can fire in this test.
        scene.scriptDone = new int[3];
        scene.runScripts("near");
        assertEquals(1, scene.mode);
        // The added script sits at index 2 and is removed before walking, so only the packaged
        // near script remains.
        scene.scriptQueue.removeElementAt(2);
        walk(Canvas.DOWN, 1);
        assertEquals(1, scene.mode);
        walk(Canvas.DOWN, 1);
        // The second step down reaches y 266, where the packaged near script starts and walks NPC
        // 2 to 300, 136.
        assertEquals(266, scene.player.y);
        assertEquals(5, scene.mode);
        untilMode(3, 20);
        assertTrue(scene.dialogText.indexOf("等等我") >= 0);
        playUntilMode1(100);
        assertEquals(1, scene.scriptDone[1]);
        assertEquals(300, scene.npcs[2].x);
        assertEquals(136, scene.npcs[2].y);
    }

    @Test
    public void combatKillsGivesExperienceDropsAndRespawns() throws Exception {
        newGame(false);
        gotoStage2();
        Character p = scene.player;
        Character m = scene.monsters[0];
        // The huge hp keeps the player alive through up to 400 frames of fighting.
        p.maxHp = p.hp = 100000;
        for (int i = 0; i < 400 && m.action != 8; i++) {
            // The player is placed 20 pixels left of the monster every frame, and FIRE is pressed
            // whenever the player is not already in action 4.
            place(m.x - 20, m.y, 3);
            if (p.action != 4) press(Canvas.FIRE);
            frame();
        }
        assertEquals(8, m.action);
        assertEquals(0, m.hp);
        assertEquals(2, p.level);
        assertNotNull(m.loot);
        for (int i = 0; i < 30 && p.action != 1; i++) frame();
        place(m.x, m.y, 1);
        // Stepping onto the dead monster picks up its loot and puts it in action 10. It respawns
        // with full hp on the 200th frame after the pickup frame.
        walk(Canvas.DOWN, 1);
        assertEquals(10, m.action);
        frames(199);
        assertEquals(10, m.action);
        frame();
        assertEquals(1, m.action);
        assertEquals(m.maxHp, m.hp);
    }

    @Test
    public void sparkSkillSpendsEnergyAndHits() throws Exception {
        newGame(false);
        // Stage 1 is not a field stage, so the skill key leaves mp and actionStep unchanged.
        key(GameCanvas.GAME_A);
        assertEquals(0, scene.player.actionStep);
        assertEquals(150, scene.player.mp);

        gotoStage2();
        Character p = scene.player;
        p.maxHp = p.hp = 100000;
        boolean hit = false;
        for (int cast = 0; cast < 10 && !hit; cast++) {
            place(200, 200, 1);
            // Four monsters are set 50 pixels sideways and 30 or 40 pixels up or down from the
            // player. Casting is retried up to 10 times, because a cast may hit nothing.
            int[][] spots = { { 150, 170 }, { 250, 170 }, { 150, 240 }, { 250, 240 } };
            for (int i = 0; i < 4; i++) {
                scene.monsters[i].x = spots[i][0];
                scene.monsters[i].y = spots[i][1];
            }
            scene.skillCooldowns[0] = 0;
            p.mp = 150;
            press(Canvas.GAME_A);
            assertEquals(130, p.mp);
            assertEquals(36, scene.skillCooldowns[0]);
            assertEquals(6, p.actionStep);
            // Frames run until the cast's action step ends, after which monster hp is compared.
            for (int i = 0; i < 40 && p.actionStep == 6; i++) frame();
            for (int i = 0; i < 4; i++) hit |= scene.monsters[i].hp < scene.monsters[i].maxHp;
        }
        assertTrue(hit);
        assertEquals(0, p.actionStep);
        // 冷却中不能释放
        assertTrue(scene.skillCooldowns[0] > 0);
        int energy = p.mp;
        press(Canvas.GAME_A);
        assertEquals(energy, p.mp);
        assertEquals(0, p.actionStep);
    }

    @Test
    public void lootGivesCoinsAndItemsUntilTheBagIsFull() throws Exception {
        newGame(false);
        gotoStage2();
        Character p = scene.player;
        Character m = scene.monsters[0];
        scene.applyDamage(m, 10000);
        // Loot with id 3025 is gold, worth 25 coins when picked up.
        m.loot = new Equipment(3025, 0, 0, 0);
        int coins = p.coins;
        place(m.x, m.y, 1);
        walk(Canvas.DOWN, 1);
        assertEquals(coins + 25, p.coins);

        for (int i = 1; i < 3; i++) {
            m = scene.monsters[i];
            scene.applyDamage(m, 10000);
            m.loot = canvas.getItemTemplate(3);
            if (i == 2) {
                // Before the last pickup, slot 0 holds item 1003 and eleven adds fill slots 1 to
                // 11; the twelfth add fails. The final loot therefore finds no room, yet the
                // monster still ends in action 10.
                for (int j = 0; j < canvas.inventorySize; j++) canvas.addItem(canvas.getItemTemplate(0));
            }
            place(m.x, m.y, 1);
            walk(Canvas.DOWN, 1);
            assertEquals(10, m.action);
        }
        assertEquals(1003, ((Equipment) canvas.inventory.elementAt(0)).itemId);
        for (int j = 1; j < canvas.inventorySize; j++) {
            assertEquals(1000, ((Equipment) canvas.inventory.elementAt(j)).itemId);
        }
    }

    @Test
    public void bagEquipsItemsAndUsesMedicine() throws Exception {
        newGame(false);
        Character p = scene.player;
        Equipment ring = canvas.getItemTemplate(0);
        ring.slot1 = 3;   // 力量增加3
        ring.slot2 = 18;  // 吸血3
        canvas.addItem(ring);
        canvas.addItem(canvas.getItemTemplate(1));
        canvas.addItem(canvas.getItemTemplate(3));
        canvas.addItem(canvas.getItemTemplate(0));
        int attack = scene.attackValue(1);
        int defence = scene.totalDefence();

        // The raw soft key code is passed because that key has no game action.
        canvas.keyPressed(GameCanvas.LEFT_SOFT_KEY);
        assertTrue(canvas.bagOpen);
        int tick = scene.tick;
        // With the bag open, the world does not tick, and FIRE on slot 0 equips the item there.
        key(Canvas.FIRE);
        assertEquals(tick, scene.tick);
        assertSame(ring, canvas.equipped.elementAt(0));
        assertNull(canvas.inventory.elementAt(0));
        assertEquals(3, p.strengthBonus);
        assertEquals(6, p.lifeSteal);
        // The high end of the attack rises by the item's 8 plus 1 from strength 3.
        assertEquals(attack + 8 + 1, scene.attackValue(1));

        key(Canvas.DOWN);
        key(Canvas.FIRE);
        // The slot 1 item adds 6 defence.
        assertEquals(defence + 6, scene.totalDefence());

        p.hp = 10;
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        // The slot 2 medicine heals 50 hp and frees its slot.
        assertEquals(60, p.hp);
        assertNull(canvas.inventory.elementAt(2));

        // 换下的装备回到背包
        key(Canvas.DOWN);
        // Slot 3 holds another item of the same kind. Equipping it swaps the first item back into
        // slot 3, and the strength bonus drops to 0.
        key(Canvas.FIRE);
        assertSame(ring, canvas.inventory.elementAt(3));
        assertEquals(0, p.strengthBonus);
        canvas.keyPressed(GameCanvas.LEFT_SOFT_KEY);
        assertFalse(canvas.bagOpen);
    }

    @Test
    public void deathIsRescuedWithCoinsElseANewGame() throws Exception {
        newGame(false);
        Character p = scene.player;
        // A killing blow puts the player in action 8. One frame later the death title is shown,
        // and the 500 starting coins are enough for a rescue.
        scene.applyDamage(p, 10000);
        assertEquals(8, p.action);
        frame();
        assertNotNull(scene.titleText);
        assertEquals(500, p.coins);
        key(Canvas.FIRE);
        assertNull(scene.titleText);
        assertEquals(0, p.coins);
        assertEquals(p.maxHp, p.hp);
        assertEquals(1, p.action);

        gotoStage2();
        // 完成未交的任务不留到新游戏：否则和 NPC 1 说话会读空任务行
        scene.missionState[0][0] = 2;
        scene.missionState[0][1] = 1;
        scene.applyDamage(p, 10000);
        frame();
        key(Canvas.FIRE);
        assertEquals(1, scene.mode);
        assertTrue(canvas.menuOpen);
        assertEquals(1, scene.stage);
        // The new game resets position, hp and coins to their starting values, and the finished
        // load has cleared needReload.
        assertEquals(180, p.x);
        assertEquals(180, p.hp);
        assertEquals(500, p.coins);
        assertFalse(canvas.needReload);
        assertEquals(0, scene.missionState[0][0]);
        // 新游戏再次播放 gamestart 脚本
        closeMenu();
        // Closing the menu after a new game replays the gamestart script, and NPC 1 can be talked
        // to again afterwards.
        assertEquals(5, scene.mode);
        playUntilMode1(200);
        place(145, 130, 2);
        key(Canvas.FIRE);
        assertEquals(3, scene.mode);
    }
}
