/*
 * Checks the scene's and Character's combat formulas against fixed numbers, starting each test
 * from a fresh game without the intro script. Private scene methods are reached through the
 * harness's reflective call. Monsters are built facing 3 with the 740 sprite set so the tests have
 * frame data to work with.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * 战斗规则：矩形重叠、攻击范围、伤害、未命中和满伤害、死亡、升级、怪物属性。
 */
public class CombatRulesTest extends GameHarness {

    Character player;

    @Before
    public void setUp() throws Exception {
        newGame(false);
        player = scene.player;
    }

    /**
     * The eight ints, two boxes of four, are passed one by one so call finds the eight-parameter
     * method; Method.invoke unboxes each Integer to an int.
     */
    private boolean overlap(int... r) throws Exception {
        return ((Boolean) call(scene, "rectsOverlap", r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7])).booleanValue();
    }

    private Character monster(int id, int x, int y) {
        Character m = new Character(id, x, y, 2);
        m.facing = 3;
        m.sprites = new SpriteAnimation(740, "/obj_action/740", 0);
        return m;
    }

    @Test
    public void rectsOverlapNeedsAnEdgeStrictlyInside() throws Exception {
        assertTrue(overlap(0, 0, 10, 10, 5, 5, 15, 15));
        assertTrue(overlap(0, 0, 20, 20, 5, 5, 10, 10));
        // 只接触边不算
        assertFalse(overlap(0, 0, 10, 10, 10, 0, 20, 10));
        // 宽或高为 0 的框不会重叠
        assertFalse(overlap(0, 0, 0, 10, -5, -5, 15, 15));
        // 十字形：两个框都没有边落在对方内部
        assertFalse(overlap(0, 5, 20, 10, 5, 0, 10, 20));
    }

    @Test
    public void attackRangeDependsOnFacingAndMonster() throws Exception {
        Character m = monster(101, 100, 100);
        player.y = 100;
        // Each pair is a player x and whether the monster at x 100, facing 3, should reach it. The
        // range is open at both ends: 108 is out but 109 is in, 131 is in but 132 is out, and 90,
        // behind the monster, is out.
        int[][] rightCases = { { 108, 0 }, { 109, 1 }, { 131, 1 }, { 132, 0 }, { 90, 0 } };
        for (int i = 0; i < rightCases.length; i++) {
            player.x = rightCases[i][0];
            assertEquals("x " + player.x, rightCases[i][1] == 1, call(scene, "inAttackRange", m));
        }
        // 朝左和朝上在四分之一处用 >=
        m.facing = 2;
        // The player is 8 pixels to the left of the monster, which now faces 2.
        player.x = 92;
        assertEquals(Boolean.TRUE, call(scene, "inAttackRange", m));
        m.facing = 0;
        player.x = 100;
        player.y = 92;
        assertEquals(Boolean.TRUE, call(scene, "inAttackRange", m));
        player.y = 60;
        assertEquals(Boolean.FALSE, call(scene, "inAttackRange", m));
        // 105 的距离是 48，111 是 128
        m.facing = 3;
        player.y = 100;
        // Forty pixels in front is beyond monster 101's reach but within monster 105's, and 127
        // pixels is still inside monster 111's reach of 128.
        player.x = 140;
        assertEquals(Boolean.FALSE, call(scene, "inAttackRange", m));
        assertEquals(Boolean.TRUE, call(scene, "inAttackRange", monster(105, 100, 100)));
        Character far = monster(111, 100, 100);
        player.x = 227;
        assertEquals(Boolean.TRUE, call(scene, "inAttackRange", far));
    }

    @Test
    public void damageComesFromAttackValueLessDefence() throws Exception {
        // attackValue(0) and attackValue(1) are the low and high ends of the roll. A strength
        // bonus of 6 adds 1 to the low end and 2 to the high end.
        assertEquals(3, scene.attackValue(0));
        assertEquals(7, scene.attackValue(1));
        player.strengthBonus = 6;
        assertEquals(4, scene.attackValue(0));
        assertEquals(9, scene.attackValue(1));
        Character m = monster(101, 0, 0);
        m.defence = 25;
        for (int i = 0; i < 100; i++) {
            int d = scene.damageFor(m);
            // Against defence 25, every roll lands 2 below each end, between 2 and 7.
            assertTrue(d >= 4 - 2 && d <= 9 - 2);
        }
        assertEquals(5, scene.totalDefence());
    }

    @Test
    public void playerHitsMissOrDealFullDamage() throws Exception {
        Character m = monster(101, 270, 200);
        player.x = 250;
        player.y = 200;
        player.facing = 3;
        player.pose = 11;
        player.frameIndex = 0;
        // critBonus 使第一次掷骰总是满伤害
        player.critBonus = 1000;
        // The player stands 20 pixels left of the monster, facing it, on pose 11, frame 0, so this
        // AI step resolves the player's hit.
        call(scene, "updateAi", m, 0);
        // A full hit takes exactly the high end of the attack and puts the monster in action 7.
        assertEquals(m.maxHp - scene.attackValue(1), m.hp);
        assertEquals(7, m.action);
        // 命中掷骰永远失败：记一次未命中
        player.critBonus = -1000;
        player.accuracyBonus = -1000;
        int hp = m.hp;
        call(scene, "updateAi", m, 0);
        assertEquals(hp, m.hp);
        // A miss leaves hp unchanged and records -1 among the monster's damage numbers.
        assertTrue(java.util.Arrays.toString(m.damageNumbers).indexOf("-1") >= 0);
    }

    @Test
    public void applyDamageReducesKillsOnceAndSkipsNonPositive() throws Exception {
        player.hp = 100;
        player.damageReduction = 3;
        // A damage reduction of 3 turns 10 into 7, giving hp 93. A hit of 3 is reduced to 0 and is
        // skipped entirely.
        scene.applyDamage(player, 10);
        assertEquals(93, player.hp);
        assertEquals(7, player.action);
        scene.applyDamage(player, 3);
        assertEquals(93, player.hp);

        Character m = monster(101, 300, 300);
        int level = player.level;
        // The first killing blow sets hp 0, action 8 and loot, and raises the player one level.
        // The second call must give nothing more, so nextLevelExp stays put.
        scene.applyDamage(m, 1000);
        assertEquals(0, m.hp);
        assertEquals(8, m.action);
        assertNotNull(m.loot);
        assertEquals(level + 1, player.level);
        int nextLevelExp = player.nextLevelExp;
        scene.applyDamage(m, 1000);
        assertEquals(nextLevelExp, player.nextLevelExp);
    }

    @Test
    public void levelUpNeedsTheThresholdAndGivesOneLevel() throws Exception {
        // At level 1, 49 experience is not enough to level up.
        player.experience = 49;
        call(scene, "levelUpPlayer");
        assertEquals(1, player.level);
        // Even 1000 experience gives one level only. Experience resets to 0, and the expected hp
        // of 189 is above maxHp 185 by the hpBonus of 4.
        player.experience = 1000;
        player.hpBonus = 4;
        call(scene, "levelUpPlayer");
        assertEquals(2, player.level);
        assertEquals(0, player.experience);
        assertEquals(100, player.nextLevelExp);
        assertEquals(185, player.maxHp);
        assertEquals(189, player.hp);
        assertEquals(7, player.defence);
        assertTrue(scene.levelUpFlag);
    }

    @Test
    public void monsterStatsScaleWithIdAndLevel() {
        // Monster stats depend on both id and level; id 114 starts with 0 hp. getExpValue gives 11
        // at level 110 and 0 at level 200.
        Character m = new Character(101, 0, 0, 1);
        assertEquals(66, m.hp);
        assertEquals(7, m.defence);
        assertEquals(1, m.attackMin);
        m = new Character(107, 0, 0, 4);
        assertEquals(254, m.hp);
        assertEquals(8, m.level);
        m = new Character(112, 0, 0, 2);
        assertEquals(203, m.hp);
        assertEquals(6, m.level);
        m = new Character(114, 0, 0, 2);
        assertEquals(0, m.hp);
        assertEquals(11, m.getExpValue(110, 3));
        assertEquals(0, m.getExpValue(200, 3));
    }
}
