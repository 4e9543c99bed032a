/*
 * Holds the state of one on-screen character: position, wander target, combat stats, and an action
 * state machine that picks a sprite sequence (pose) and steps through its frames. Id 0 gets twelve
 * quest text slots, and ids 101 to 113 get level-scaled stats, with 106 to 110 and 111 to 113
 * reusing the 101 to 105 formulas at double and triple level. setAction reads frame delays from
 * sprites, so sprites must be set before any action change. drawAndAnimate then draws and advances
 * the frame, and onSequenceEnd chains or ends actions. Dialog, NPC and shop data come from a
 * resource through loadNpc as flat key/value string rows read by getField and setField.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Character implements GameConstants
{

    /**
     * Current action code. setAction maps 1, 2, 4, 7 and 8 to poses, and 10 only resets
     * respawnTimer.
     */
    int action;
    /**
     * Added to every pose base; wander sets 3 when the target is to the right, else 2.
     */
    int facing;
    /**
     * Sequence index passed to sprites, built by setAction as an action base plus facing.
     */
    int pose;
    int x;
    int y;
    int wanderX;
    int wanderY;
    int homeX;
    int homeY;
    int energy;
    int idleTicks;
    int respawnTimer;
    int monsterId;
    int frameIndex = 0;
    /**
     * Draws left before the next frame. Starting at 1 keeps frame 0 on screen for two draws,
     * because advanceFrame runs before the decrement.
     */
    int frameDelay = 1;
    SpriteAnimation sprites;
    boolean mirrored = false;
    int damageNumbers[] = null;
    /**
     * Allocated only for id 0; other characters read the player's slots through getQuestText.
     */
    String questTexts[] = null;
    boolean forceShopOpen = true;
    boolean scrollShopOpen = true;
    int level;
    int experience;
    int nextLevelExp;
    int hp;
    int maxHp;
    int mp;
    int maxMp;
    int hitRate;
    int critChance;
    int attackMax;
    int attackMin;
    int defence;
    int coins;
    int strength;
    int gold;
    /**
     * Added to the pose for actions 1, 2 and 4 unless mirrored is set.
     */
    int poseOffset;
    /**
     * Combo step of an attack; onSequenceEnd replays action 4 while it is below targetStep.
     */
    int actionStep;
    int hitCount = 0;
    int killCount = 0;
    int targetStep;
    int dialogMax;
    int hpBonus;
    int mpBonus;
    int lifeSteal;
    int damageReduction;
    int reflectDamage;
    int regenRate;
    int coinBonus;
    int expBonus;
    int critBonus;
    int accuracyBonus;
    int strengthBonus;
    int maxLevel;
    int objectType;
    int spawnY;
    int respawnTime;
    int lootId;
    int talkSpeed = 3;
    /**
     * chooseSprites reads loot.itemId, so this must be set before action 8 ends for a non-player
     * character.
     */
    Equipment loot;
    public String npcRecords[][];
    public String dialogRecords[][];
    public String shopRecords[][];
    public String dialogText = "";

    /**
     * level is used only for ids 101 and up. Ids 1 to 100 get no stats and no quest slots.
     */
    public Character(int id, int startX, int startY, int level)
    {

        pose = 1;
        monsterId = id;
        action = 1;
        facing = 1;
        x = startX;
        y = startY;
        critChance = 10;
        wanderY = 0;
        wanderX = 0;
        // Only id 0 returns here with quest slots; reset writes all twelve, so it works only on an
        // id 0 character.
        this.damageNumbers = new int[5];
        if (monsterId == 0)
        {
            this.questTexts = new String[12];
            return;
        } else if (monsterId >= 101)
        {
            // Ids above 113 reach setupMonster but match no range, so they keep the level with
            // zero stats.
            setupMonster(level);
        }
    }

    /**
     * Restores the player's starting values: level 1, 180 HP, 150 MP, 22 strength, 500 coins and
     * empty quest slots.
     */
    public void reset()
    {
        pose = 1;
        action = 1;
        facing = 1;
        for (int i = 0; i < 12; i++)
        {
            this.questTexts[i] = "";
        }
        this.x = 0;
        this.y = 0;
        poseOffset = 0;
        critChance = 10;
        level = 1;
        strength = 22;
        experience = 0;
        nextLevelExp = 50;
        hp = 180;
        maxHp = 180;
        mp = 150;
        maxMp = 150;
        this.attackMin = 0;
        this.attackMax = 0;
        hitRate = 80;
        this.defence = 5;
        gold = 0;
        coins = 500;
    }

    private void setupMonster(int level)
    {
        this.level = level;
        // Example: id 107 at level 3 uses type 102 at level 6, so hp is (70 + 23*5) * 1100 / 1000
        // = 203 after truncation, and the stored level becomes 6.
        if (monsterId >= 106 && monsterId <= 110)
        {
            int monsterType = monsterId - 5;
            int monsterLevel = this.level << 1;
            this.hp = calcHp(monsterType, monsterLevel);
            this.maxHp = this.hp;
            this.attackMax = calcAttackMax(monsterType, monsterLevel);
            this.attackMin = calcAttackMin(monsterType, monsterLevel);
            this.defence = calcDefence(monsterType, monsterLevel);
            this.level = monsterLevel;
        } else if (monsterId >= 101 && monsterId <= 105)
        {
            this.hp = calcHp(monsterId, this.level);
            this.maxHp = this.hp;
            this.attackMax = calcAttackMax(monsterId, this.level);
            this.attackMin = calcAttackMin(monsterId, this.level);
            this.defence = calcDefence(monsterId, this.level);
        } else if (monsterId >= 111 && monsterId <= 113)
        {
            // Ids 111 to 113 map to types 101 to 103 at three times the level, so id 113 at level
            // 2 is computed as type 103 at level 6.
            int monsterType = monsterId - 10;
            int monsterLevel = 3*this.level;
            this.hp = calcHp(monsterType, monsterLevel);
            this.maxHp = this.hp;
            this.attackMax = calcAttackMax(monsterType, monsterLevel);
            this.attackMin = calcAttackMin(monsterType, monsterLevel);
            this.defence = calcDefence(monsterType, monsterLevel);
            this.level = monsterLevel;
        }
        System.out.println("monster:" + monsterId + "hp:" + hp + "attack_max:" + attackMax
                + "attack_min:" + attackMin + "defence:" + defence);
    }

    public void wander(int dX, int dY)
    {
        wanderX = randomInRange(x - dX / 2, x + dX / 2);
        wanderY = randomInRange(y - dY / 2, y + dY / 2);
        // Picks a point within dX/2 and dY/2 of the home point, so homeX 100 and dX 40 give 80 to
        // 120. Facing becomes 3 when the point is right of x, else 2.
        wanderX = randomInRange(homeX - dX / 2, homeX + dX / 2);
        wanderY = randomInRange(homeY - dY / 2, homeY + dY / 2);
        if (wanderX > x)
        {
            facing = 3;
        } else
        {
            facing = 2;
        }
    }

    /**
     * For the player in action 4, frames 4 to 6 of combo step 4 push the character forward 8 per
     * draw, and frames 0 to 2 of step 5 pull it back 2. The x and y parameters are the screen
     * point and shadow the fields.
     */
    public void drawAndAnimate(Graphics g, int x, int y)
    {
        if (this.monsterId == 0x0)
        {
            if ((this.action == 0x4) && (this.actionStep == 4))
            {
                if (this.frameIndex > 3 && this.frameIndex < 7)
                {
                    getGame().scene.stepForward(this, 8);
                }
            } else if ((this.action == 0x4) && (this.actionStep == 5) && (this.frameIndex < 3))
            {
                getGame().scene.stepForward(this, -2);
            }
        }
        sprites.drawSequence(g, pose, frameIndex, x, y);
        frameIndex = advanceFrame(pose, frameIndex);
        // Decrementing after advanceFrame means a freshly loaded delay starts counting on the next
        // draw.
        if (frameDelay > 0)
        {
            frameDelay--;
        }
    }

    /**
     * Moves on only when frameDelay has run out, then loads that frame's delay. Past the last
     * frame it wraps to 0 and calls onSequenceEnd, so a 3-frame sequence at frame 2 with delay 0
     * returns 0.
     */
    public int advanceFrame(int sequence, int frame)
    {
        int i = sprites.getSequenceLength(sequence);
        if (frameDelay < 1)
        {
            if ((frame + 1) < i)
            {
                frame++;
                frameDelay = sprites.getFrameDelay(sequence, frame, 0);
            } else
            {
                frame = 0x0;
                onSequenceEnd();
            }
        }
        return frame;
    }

    public int[] getCurrentBox()
    {
        return sprites.getFrameBox(pose, frameIndex);
    }

    /**
     * Actions 4 and 7 fall back to idle 1, and action 8 switches a non-player character to an
     * effect sprite. Setting action 1 before 4 is required, because setAction ignores a request
     * for the action already running; the pair restarts action 4 with the next step's pose.
     */
    private void onSequenceEnd()
    {
        if ((this.action == 0x4) || (this.action == 0x7))
        {
            setAction(0x1);
        } else if (this.action == 0x8)
        {
            if (monsterId != 0x0)
            {
                this.chooseSprites();
            }
        }
        if (this.actionStep < this.targetStep)
        {
            this.actionStep++;
            this.setAction(0x1);
            this.setAction(0x4);
        } else
        {
            this.actionStep = 0x0;
            this.targetStep = 0x0;
        }
    }

    /**
     * Needs loot to be set. Resetting pose, frame and delay makes the effect play from its start.
     */
    private void chooseSprites()
    {
        if (this.loot.itemId > 3000)
        {
            this.sprites = this.getGame().scene.effects[0x0];
        } else
        {
            this.sprites = this.getGame().scene.effects[0x3];
        }
        this.pose = 0x0;
        this.frameIndex = 0x0;
        this.frameDelay = 0x0;
    }

    public void onEvent(int eventId)
    {
    }

    /**
     * Does nothing when nextAction equals the current action. Example: a player in action 1 with
     * actionStep 3, facing 2 and poseOffset 0 entering action 4 gets pose 20 + 2 + 0 + ((3-2) <<
     * 2) = 26.
     */
    public void setAction(int nextAction)
    {
        if (this.action != nextAction)
        {
            switch (nextAction)
            {
                case 0x1:
                    // Mirrored characters skip poseOffset and use the plain base plus facing.
                    if ((this.mirrored))
                    {
                        this.pose = 0 + this.facing;
                    } else
                    {
                        this.pose = 0 + this.facing + this.poseOffset;
                    }
                    break;
                case 0x2:
                    if ((this.mirrored))
                    {
                        this.pose = 4 + this.facing;
                    } else
                    {
                        this.pose = 4 + this.facing + this.poseOffset;
                    }
                    break;
                case 0x4:
                    if (this.monsterId == 0x0)
                    {
                        if (this.actionStep == 0x1)
                        {
                            this.pose = 8 + this.facing + this.poseOffset;
                        } else
                        {
                            this.pose = 20 + this.facing + this.poseOffset + ((this.actionStep - 2) << 2);
                        }
                    } else
                    {
                        this.pose = 8 + this.facing;
                    }
                    break;
                case 0x7:
                    pose = 12 + facing;
                    break;
                case 0x8:
                    pose = 16 + facing;
                    break;
                // 0xA only resets respawnTimer.
                case 0xA:
                    this.respawnTimer = 0x0;
                    break;
                default:
                    break;
            }
            // Codes with no case keep the old pose, but the frame and delay still restart from 0.
            this.action = nextAction;
            this.frameIndex = 0x0;
            this.frameDelay = this.sprites.getFrameDelay(this.pose, this.frameIndex, 0x0);
        }
    }

    private GameCanvas getGame()
    {
        return Midlet.instance.canvas;
    }

    // Shared by every character; a new generator per call is seeded from the clock on CLDC.
    private static Random random = new Random();

    /**
     * Returns min to max inclusive: min 80 and max 120 give a modulus of 41 and results from 80 to
     * 120.
     */
    public int randomInRange(int min, int max)
    {
        int t = Math.abs(random.nextInt()) % (max - min + 1);
        t += min;
        return t;
    }

    /**
     * The resource starts with three decimal strings giving the NPC, dialog and shop row counts,
     * then holds that many rows of 20 strings each. Any exception is caught and printed, which can
     * leave the arrays allocated but only partly filled.
     */
    public void loadNpc(int id)
    {
        try
        {
            InputStream is = this.getClass().getResourceAsStream("/npc/npc" + id + ".dat");
            DataInputStream dis = new DataInputStream(is);
            int npcNumber = Integer.parseInt(dis.readUTF());
            int isTalkNumber = Integer.parseInt(dis.readUTF());
            int isBuyNumber = Integer.parseInt(dis.readUTF());
            // Twenty strings per row hold ten key/value pairs for getField.
            npcRecords = new String[npcNumber][20];
            dialogRecords = new String[isTalkNumber][20];
            shopRecords = new String[isBuyNumber][20];
            System.out.println("----------create_data: " + id + "-----------------");
            readStrings(dis, npcRecords);
            readStrings(dis, dialogRecords);
            readStrings(dis, shopRecords);
            dis.close();
        } catch (Exception err)
        {
            System.out.println("创建id人物错误 = " + err);
        }

    }

    /**
     * Fills cells in row order, so the stream must hold exactly rows times columns UTF strings in
     * that order; an early end throws IOException.
     */
    public static void readStrings(DataInputStream dis, String[][] strings) throws IOException
    {
        for (int i = 0; i < strings.length; i++)
        {
            for (int j = 0; j < strings[i].length; j++)
            {
                strings[i][j] = dis.readUTF();
            }
        }
        System.out.println("-------load ok--------------");
    }

    /**
     * A record whose name equals the player's quest text at this character's id runs at once and
     * ends the search. Otherwise each record that ruleAllows accepts becomes a candidate, and one
     * is run at random; none run if none qualify. monsterId indexes the player's twelve slots
     * here, so it must be below 12.
     */
    public void talkToNpc()
    {

        Vector candidates = new Vector(0, 1);
        for (int i = 0; i < npcRecords.length; i++)
        {
            String npcName = getField(npcRecords[i], "name");
            if (!getQuestText(monsterId).equals("")
                    && getQuestText(monsterId).equals(npcName))
            {
                this.getGame().scene.applyScriptCommands(npcRecords[i], this);
                return;
            } else if (getGame().scene.ruleAllows(npcRecords[i], this))
            {
                candidates.addElement(npcRecords[i]);
            }
        }
        if (!candidates.isEmpty())
        {
            int choice = randomInRange(0, candidates.size() - 1);
            getGame().scene.applyScriptCommands((String[])candidates.elementAt(choice), this);
        }
    }

    public String getQuestText(int index)
    {
        return getGame().scene.player.questTexts[index];
    }

    /**
     * Handles every record with a matching name, not just the first, and always returns an empty
     * string. An empty who_finish leaves completion to npcIndex and marks it not complete now. A
     * numeric who_finish marks it complete and stores the nextDialog text from its fourth
     * character on into that slot, so "05:talk2" stores "talk2".
     */
    public String processDialog(String dialogName, int npcIndex)
    {
        String result = "";
        for (int i = 0; i < dialogRecords.length; i++)
        {
            if (dialogName.equals(getField(dialogRecords[i], "name")))
            {
                int whoFinish = npcIndex;
                boolean completeNow = false;
                String temp = getField(dialogRecords[i], "who_finish");
                if (temp.equals(""))
                {
                    whoFinish = npcIndex;
                    completeNow = false;
                } else
                {
                    whoFinish = Integer.parseInt(temp);
                    completeNow = true;
                    temp = getField(dialogRecords[i], "nextDialog");
                    if (!temp.equals(""))
                    {
                        int nextNpc = Integer.parseInt(temp.substring(0, 2));
                        String nextDialogName = temp.substring(3);
                        getGame().scene.player.questTexts[whoFinish] = nextDialogName;
                    }
                }
                // This runs after the store above, so when whoFinish equals npcIndex the stored
                // name is cleared again.
                getGame().scene.player.questTexts[npcIndex] = "";
                // A return value of 12 from addMission shows a fixed message.
                if (getGame().scene.addMission(dialogRecords[i], whoFinish, completeNow, i, this.monsterId) == 12)
                {
                    getGame().scene.showMessage("接受新任务");
                }
            }
        }
        return result;
    }

    /**
     * Keys sit at even indexes and values at the next odd index. The first matching key wins, so
     * {"name","guard",...} gives "guard" for "name". A missing key or an unfilled row with a null
     * first cell gives "".
     */
    public static String getField(String[] record, String fieldName)
    {
        String result = "";
        if (record[0] != null)
        {
            for (int i = 0; i < record.length; i += 2)
            {
                String key = record[i];
                String fieldResult = record[i + 1];
                if (key.compareTo(fieldName) == 0)
                {
                    return fieldResult;
                }
            }

            return result;
        } else
        {
            return result;
        }
    }

    /**
     * Changes the value of every pair whose key matches, in place, and returns the same array; a
     * missing key changes nothing.
     */
    public static String[] setField(String[] record, String fieldName, String fieldValue)
    {
        for (int i = 0; i < record.length; i += 2)
        {
            if (record[i].equals(fieldName))
            {
                record[i + 1] = fieldValue;
            }
        }
        return record;
    }

    /**
     * Base plus growth per level, scaled by 1100/1000 with truncation: type 101 gives 66 at level
     * 1 and (60 + 68) * 1100 / 1000 = 140 at level 5. Other ids give 0.
     */
    private int calcHp(int id, int lv)
    {
        int result = 0;
        switch (id)
        {
            case 101:
                result = (60 + 17 * (lv - 1)) * 1100 / 1000;
                break;
            case 102:
                result = (70 + 23 * (lv - 1)) * 1100 / 1000;
                break;
            case 103:
                result = (90 + 23 * (lv - 1)) * 1100 / 1000;
                break;
            case 104:
                result = (90 + 26 * (lv - 1)) * 1100 / 1000;
                break;
            case 105:
                result = (80 + 23 * (lv - 1)) * 1100 / 1000;
                break;
        }
        return result;
    }

    /**
     * temp is lv/10 + 1, so levels 1 to 9 give remainder 0 and a fixed bonus (1, 2, 2, 2 or 4). At
     * level 25 temp is 3, so type 101 ranges from 1 to 3.
     */
    private int calcRandomBonus(int id, int lv)
    {
        int result = 0;
        int temp = lv / 10 + 1;
        switch (id)
        {
            case 101:
                result = Math.abs(random.nextInt() % temp) + 1;
                break;
            case 102:
                result = Math.abs(random.nextInt() % temp) + 2;
                break;
            case 103:
                result = Math.abs(random.nextInt() % temp) + 2;
                break;
            case 104:
                result = Math.abs(random.nextInt() % temp) + 2;
                break;
            case 105:
                result = Math.abs(random.nextInt() % temp) + 4;
                break;
        }
        return result;

    }

    /**
     * Draws its own random bonus, separate from calcAttackMax. Type 105 at level 3 with bonus 4
     * gives (8 + 4) * 1400 / 1000 = 16.
     */
    private int calcAttackMin(int id, int lv)
    {
        int result = 0;


        int bonus = calcRandomBonus(id, lv);
        switch (id)
        {
            case 101:
                result = ((lv - 1) * 2 + bonus) * 1100 / 1000;
                break;
            case 102:
                result = ((lv - 1) * 3 + bonus) * 1200 / 1000;
                break;
            case 103:
                result = ((lv - 1) * 3 + bonus) * 1200 / 1000;
                break;
            case 104:
                result = ((lv - 1) * 3 + bonus) * 1100 / 1000;
                break;
            case 105:
                result = ((lv - 1) * 4 + bonus) * 1400 / 1000;
                break;
        }
        return result;
    }

    /**
     * Type 105 at level 3 with bonus 4 gives (10 + 4) * 1400 / 1000 = 19.
     */
    private int calcAttackMax(int id, int lv)
    {
        int result = 0;
        int bonus = calcRandomBonus(id, lv);
        switch (id)
        {
            case 101:
                result = ((lv - 1) * 3 + bonus) * 1100 / 1000;
                break;
            case 102:
                result = ((lv - 1) * 4 + bonus) * 1200 / 1000;
                break;
            case 103:
                result = ((lv - 1) * 4 + bonus) * 1100 / 1000;
                break;
            case 104:
                result = ((lv - 1) * 4 + bonus) * 1200 / 1000;
                break;
            case 105:
                result = ((lv - 1) * 5 + bonus) * 1400 / 1000;
                break;

        }
        return result;
    }

    /**
     * No random part; type 103 at level 2 gives (9 + 7) * 1400 / 1000 = 22.
     */
    private int calcDefence(int id, int lv)
    {
        int result = 0;
        switch (id)
        {
            case 101:
                result = (7 + 7 * (lv - 1)) * 1100 / 1000;
                break;
            case 102:
                result = (9 + 7 * (lv - 1)) * 1200 / 1000;
                break;
            case 103:
                result = (9 + 7 * (lv - 1)) * 1400 / 1000;
                break;
            case 104:
                result = (9 + 7 * (lv - 1)) * 1100 / 1000;
                break;
            case 105:
                result = (8 + 7 * (lv - 1)) * 1100 / 1000;
                break;

        }
        return result;
    }

    /**
     * Experience per defeated id at the level passed in. The 106 to 110 and 111 to 113 rows use 2
     * and 3 times lv, so id 112 at level 6 gives 5 + 18 = 23. Other ids give 0.
     */
    public int getExpValue(int id, int lv)
    {
        int count = 0;
        switch (id)
        {
            case 101:
                count = 3 + lv;
                break;
            case 102:
                count = 5 + lv;
                break;
            case 103:
                count = 4 + lv;
                break;
            case 104:
                count = 4 + lv;
                break;
            case 105:
                count = 5 + lv;
                break;
            case 106:
                count = 3 + 2 * lv;
                break;
            case 107:
                count = 5 + 2 * lv;
                break;
            case 108:
                count = 4 + 2 * lv;
                break;
            case 109:
                count = 4 + 2 * lv;
                break;
            case 110:
                count = 5 + 2 * lv;
                break;
            case 111:
                count = 3 + 3 * lv;
                break;
            case 112:
                count = 5 + 3 * lv;
                break;
            case 113:
                count = 4 + 3 * lv;
                break;
        }
        return count;
    }

    /**
     * Index of the first NPC record with the given name, or -1 when none match.
     */
    public int findNpcIndex(String name)
    {
        for (int i = 0; i < npcRecords.length; i++)
        {
            if (getField(npcRecords[i], "name").equals(name))
            {
                return i;
            }
        }
        return -1;
    }
}
