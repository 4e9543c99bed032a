/*
 * Checks item codes, descriptions, power, enhanced stats and random drops, using hand-built
 * definition rows together with the tables loaded by the running game.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * 物品规则：物品编码、描述、战力、强化属性和掉落。
 */
public class ItemRulesTest extends GameHarness {

    @Before
    public void setUp() throws Exception {
        start();
    }

    @Test
    public void codeIsFixedWidth() {
        Equipment e = new Equipment(1005, 0, 0, 0);
        e.slot1 = 3;
        // The code is a fixed width of 17 characters. An id of 10000 no longer fits its field, and
        // the code then starts with 0err.
        assertEquals("10050300000000001", e.buildCode());
        e.itemId = 10000;
        assertEquals("0err", e.buildCode().substring(0, 4));
    }

    @Test
    public void describeCodeNamesTheItemAndItsGoods() {
        Equipment e = canvas.getItemTemplate(0);
        e.slot1 = 3;
        e.slot2 = 18;
        String code = e.buildCode();
        assertEquals("木剑力量增加3吸血3", e.describeCode(code, canvas.itemTable, scene.itemTable));
        // Id 3025 has no definition row, so its description is empty.
        assertEquals("", e.describeCode(new Equipment(3025, 0, 0, 0).code, canvas.itemTable, scene.itemTable));
    }

    @Test
    public void powerAndEnhancedStats() {
        String[][] list = { { "name", "铁甲", "type", "armor", "level", "8", "attack", "12", "defance", "6" } };
        Equipment e = new Equipment(1000, 0, 0, 0);
        e.type = "armor";
        e.slot1 = 7;
        e.enhanceLevel = 2;
        // An armor at enhance level 2 with bonus code 7 rates 270. A medicine with no bonus code
        // rates 0.
        assertEquals(270, e.calculatePower(list));
        e.enhanceLevel = 3;
        // Enhance level 3 raises attack from 12 to 18 and defence from 6 to 9, half again each.
        e.applyStats(list);
        assertEquals(18, e.attack);
        assertEquals(9, e.defence);
        e.type = "midicament";
        e.slot1 = 0;
        assertEquals(0, e.calculatePower(list));
    }

    @Test
    public void dropsAreGoldOrAnItemWithinFiveLevels() {
        String[][] list = {
                { "name", "远古剑", "type", "sword", "attack", "30", "level", "20", "icon", "0" },
                { "name", "木剑", "type", "sword", "attack", "8", "level", "1", "icon", "0" },
                { "name", "力量石", "type", "power", "level", "1", "icon", "0", "x", "x" } };
        boolean gold = false, item = false;
        // Up to 200 drops are rolled until both gold and an item have been seen. Gold ids fall
        // between 3001 and 3051. The level-20 row and the power-type row never drop, so any item
        // is row 1, id 1001.
        for (int i = 0; i < 200 && !(gold && item); i++) {
            Equipment e = new Equipment(list, "1", scene.itemTable, "5", 0, 0);
            if (e.itemId > 3000) {
                gold = true;
                assertEquals(2, e.kind);
                assertTrue(e.itemId <= 3000 + 1 + 50);
            } else {
                item = true;
                assertEquals(1001, e.itemId);
                assertEquals(0, e.kind);
                assertTrue(e.slot1 >= 1 && e.slot1 <= 25);
                assertEquals(8, e.attack);
            }
        }
        assertTrue(gold && item);
    }
}
