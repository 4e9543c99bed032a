/*
 * Checks the game's world rules through the GameHarness helpers: collision on the town map and on
 * a freshly loaded field map, object id folding and Y-sorted object rows, '?'-separated road-block
 * and link fields, dialog parsing and paging, mission completion per kind, and the script queue
 * after a reload. Private methods are reached with the harness's call helper, and frame() and
 * key() advance the scene as a real loop would.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * 世界规则：碰撞、对象表、出口和路障、对话解析和分页、任务检查、脚本队列。
 */
public class WorldRulesTest extends GameHarness {

    @Before
    public void setUp() throws Exception {
        // Every test changes shared scene state such as missions, dialog and scripts, so each one
        // starts from a new game.
        newGame(false);
    }

    @Test
    public void canMoveChecksTheCollisionGridAndItsBorder() {
        GameMap town = scene.map;
        // These two points differ only in y, so the result comes from the collision grid's
        // contents rather than its border.
        assertFalse(town.canMove(180, 100));
        assertTrue(town.canMove(180, 108));
        assertFalse(town.canMove(30, 100));
        GameMap field = new GameMap();
        field.loadMap(2);
        // On field map 2, the open band in this row runs from 14 to 401 inclusive, and both edges
        // are checked on each side.
        assertTrue(field.canMove(14, 100));
        assertFalse(field.canMove(13, 100));
        assertTrue(field.canMove(401, 100));
        assertFalse(field.canMove(402, 100));
        // Once the grid is cleared, even a central point is blocked, so an empty grid refuses
        // movement.
        field.clearCollision();
        assertFalse(field.canMove(200, 200));
    }

    @Test
    public void objectTypesAreNormalizedAndRowsSortedByY() throws Exception {
        GameMap map = scene.map;
        // 865 folds down to 860, while 740 and 499 come back unchanged.
        assertEquals(865 - 5, call(map, "normalizeId", 865));
        assertEquals(740, call(map, "normalizeId", 740));
        assertEquals(499, call(map, "normalizeId", 499));
        assertEquals(6, map.objectTypeCount);
        java.util.List<Integer> ids = new java.util.ArrayList<Integer>();
        for (int i = 0; i < map.objectTypeCount; i++) ids.add(map.objectIds[i]);
        assertTrue(ids.containsAll(java.util.Arrays.asList(0, 1, 2, 9, 88, 99)));
        assertNotNull(map.getObjectImage(88));
        assertEquals(map.portalSlots[3][1], 395);
        assertEquals(map.signSlots[3][0], 55);
        // One frame is needed before the object rows are sorted; column 2 holds the y value they
        // are ordered by.
        frame();
        for (int i = 1; i < map.objectCount; i++) {
            assertTrue(map.objects[i - 1][2] <= map.objects[i][2]);
        }
        GameMap field = new GameMap();
        field.loadMap(2);
        // 740 and 745 share one action object, which matches ids being folded before lookup.
        assertSame(field.getObjectAction(740), field.getObjectAction(745));
    }

    @Test
    public void roadBlocksAndLinksReadTheirFixedPositions() throws Exception {
        // The '?' fields map to ids from 91 upward; for example, 94 reads the fourth field "1". An
        // empty source gives "" rather than an error.
        assertEquals("1", call(scene, "getRoadBlockText", 94, "0?0?0?1"));
        assertEquals("", call(scene, "getRoadBlockText", 93, "0?0?0?1"));
        assertEquals("", call(scene, "getRoadBlockText", 91, "2?0?0?0"));
        assertEquals("", call(scene, "getRoadBlockText", 94, ""));
        // parseLink uses the same mapping (92 gives the second field "03"), but it returns null
        // for an id past the fields or for an empty string.
        assertEquals("02", call(scene, "parseLink", 94, "00?00?00?02"));
        assertEquals("03", call(scene, "parseLink", 92, "00?03?00?02"));
        assertNull(call(scene, "parseLink", 95, "00?00?00?02"));
        assertNull(call(scene, "parseLink", 94, ""));
    }

    @Test
    public void dialogParsesLinesAndPagesLongText() throws Exception {
        scene.clearDialog();
        // '#' splits lines and '$' splits fields. A three-field line leaves index 3 null, and
        // unused rows stay null.
        scene.parseDialog("1$左侧$甲#2$右侧$乙");
        assertEquals("左侧", scene.dialogScript[0][1]);
        assertNull(scene.dialogScript[0][3]);
        assertNull(scene.dialogScript[2][0]);
        scene.nextDialogLine(1);
        assertEquals("甲", scene.dialogText);
        scene.nextDialogLine(1);
        assertEquals("乙", scene.dialogText);

        scene.layoutHud();
        assertEquals(3, scene.countLines("<255000000>ab/cd"));
        // 颜色标记在每次绘制中都生效，第二次也一样
        Image img = Image.createImage(240, 320);
        Graphics ig = img.getGraphics();
        // The background is refilled before each draw, so only the second draw's pixels remain and
        // they show whether the color tag still applies.
        for (int k = 0; k < 2; k++) {
            ig.setColor(0);
            ig.fillRect(0, 0, 240, 320);
            scene.drawWrappedText(ig, "<000255000>HH", 0);
        }
        int[] px = new int[240 * 320];
        img.getRGB(px, 0, 240, 0, 0, 240, 320);
        boolean green = false;
        // Alpha is masked off, and the search looks for pure green, the tag 000255000.
        for (int i = 0; i < px.length; i++) green |= (px[i] & 0xffffff) == 0x00ff00;
        assertTrue(green);

        scene.clearDialog();
        StringBuffer text = new StringBuffer();
        // 用 '/' 换行，页数不随字体宽度变化
        for (int i = 0; i < 120; i++) text.append(i % 12 == 11 ? '/' : '字');
        scene.parseDialog("1$左侧$" + text);
        // The scene is expected to return to this mode once the last page is dismissed.
        scene.pendingState = 1;
        scene.nextDialogLine(1);
        scene.setMode(3);
        frame();
        int pages = scene.pageCount;
        assertTrue(pages >= 2);
        int presses = 0;
        // Each FIRE turns one page, and the last press closes the dialog. The limit of 20 makes a
        // stuck dialog fail instead of looping forever.
        while (scene.mode == 3 && presses < 20) {
            key(Canvas.FIRE);
            presses++;
        }
        assertEquals(pages, presses);
        assertEquals(1, scene.mode);
        assertEquals(1, scene.pageIndex);
    }

    private String[] mission(String kind, String value, String stage) {
        // Index 2 is the kind, 3 the target, 5 the stage and 7 the follow-up dialog, whose "03"
        // prefix writes into questTexts[3]; index 9 holds the item name.
        return new String[] { "name", "测试任务", kind, value, "stage", stage, "nextDialog", "03?完成",
                "missionitem", "", "", "", "", "", "", "", "", "", "", "" };
    }

    /**
     * In missionState[0], column 0 is the state (1 in progress, 2 done in these tests) and column
     * 2 is the progress counter.
     */
    private void check(String[] m, String kind, int state) {
        scene.missions[0] = m;
        scene.missionState[0][0] = state;
        scene.missionState[0][1] = 3;
        scene.checkMission(m, 0, kind);
    }

    @Test
    public void missionKindsCompleteOnTheirOwnRules() {
        Character p = scene.player;
        check(mission("reachlevel", "3", ""), "reachlevel", 1);
        assertEquals(1, scene.missionState[0][0]);
        p.level = 3;
        check(mission("reachlevel", "3", ""), "reachlevel", 1);
        assertEquals(2, scene.missionState[0][0]);
        assertEquals("完成", p.questTexts[3]);

        // 不在任务关卡的击杀不完成任务
        scene.missionState[0][2] = 0;
        check(mission("killmonster", "1", "5"), "killmonster", 1);
        assertEquals(1, scene.missionState[0][0]);
        check(mission("killmonster", "1", "1"), "killmonster", 1);
        assertEquals(2, scene.missionState[0][0]);
        // 只有进行中的任务计数
        scene.missionState[0][2] = 0;
        // With state 3 the kill is not counted, so the counter stays at 0.
        check(mission("killmonster", "2", ""), "killmonster", 3);
        assertEquals(0, scene.missionState[0][2]);

        String[] collect = mission("mission_item_num", "2", "");
        collect[9] = "狼牙";
        scene.missionState[0][2] = 0;
        check(collect, "mission_item_num", 1);
        // Each check may add one item. It repeats, up to 100 times, until the counter reaches the
        // target of 2.
        for (int i = 0; i < 100 && scene.missionState[0][0] == 1; i++) scene.checkMission(collect, 0, "mission_item_num");
        assertEquals(2, scene.missionState[0][0]);
        assertEquals(2, scene.missionState[0][2]);

        check(mission("kill_elite", "1", "2"), "kill_elite", 1);
        assertEquals(1, scene.missionState[0][0]);
        check(mission("kill_elite", "1", "1"), "kill_elite", 1);
        assertEquals(2, scene.missionState[0][0]);

        // 接受即完成的任务，文本交给接受时记下的 NPC
        String[] instant = mission("reachlevel", "1", "");
        instant[1] = "即完成";
        // The text goes to questTexts[5], the slot given when the mission was accepted, not to the
        // "03" slot.
        assertEquals(12, scene.addMission(instant, 5, true, 0, 5));
        assertEquals(2, scene.missionState[1][0]);
        assertEquals("完成", p.questTexts[5]);
    }

    @Test
    public void finishedScriptsKeepTheirQueuePositionAfterAReload() throws Exception {
        // The done flag is set before the reload, so the test shows loadScripts keeps it.
        scene.scriptDone[0] = 1;
        scene.loadScripts();
        assertEquals(2, scene.scriptQueue.size());
        assertEquals(1, scene.scriptDone[0]);
        place(200, 290, 1);
        scene.runScripts("gamestart");
        assertEquals(1, scene.mode);
        // Script 0 is already done, so "gamestart" leaves mode 1; the player placed at (200, 290)
        // then triggers "near", which moves to mode 5 at queue position 1.
        scene.runScripts("near");
        assertEquals(5, scene.mode);
        assertEquals(1, scene.scriptPosition);
    }
}
