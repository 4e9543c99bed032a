/*
 * Represents one item, either a gold drop or a row chosen from a string table, and encodes it as a
 * zero-padded digit code. The rolling constructor calls rollItem, which draws gold or a
 * level-matched itemList row, spends a budget on up to four goodList slots, and then calls
 * buildCode and calculatePower. kind is set afterwards from that result. Table rows are flat
 * key/value arrays read through getAttribute, and describeCode turns a code back into text.
 * applyStats(String[][]) and calculatePower need itemId to equal 1000 plus a row index.
 */
import java.util.Random;
import java.util.Vector;

public class Equipment
{
    /**
     * Builds an item from a known id and grid position with empty slots, enhance level 0 and
     * serial 1, then caches its code; type and iconId stay unset, and kind copies baseKind, which
     * is still 0 on a new object.
     */
    Equipment(int id, int column, int rowIndex, int count)
    {
        slot1 = 0;
        slot2 = 0;
        slot3 = 0;
        slot4 = 0;
        kind = baseKind;
        extra1 = 0;
        extra2 = 0;
        serial = 1;
        enhanceLevel = 0;
        extra3 = 0;
        extra4 = 0;
        attack = 0;
        defence = 0;
        random = new Random();
        power = 0;
        itemId = id;
        col = column;
        row = rowIndex;
        quantity = count;
        buildCode();
    }

    Equipment(String itemList[][], String sLevel, String goodList[][], String sBudget, int column, int rowIndex)
    {
        slot1 = 0;
        slot2 = 0;
        slot3 = 0;
        slot4 = 0;
        kind = baseKind;
        extra1 = 0;
        extra2 = 0;
        serial = 1;
        enhanceLevel = 0;
        extra3 = 0;
        extra4 = 0;
        attack = 0;
        defence = 0;
        // random has to exist before rollItem runs, because rollItem draws from it.
        random = new Random();
        power = 0;
        rollItem(itemList, sLevel, goodList, sBudget);
        col = column;
        row = rowIndex;
        // kind can only be decided after the roll because it depends on itemId and type: ids above
        // 3000 are gold (2), types midicament or mission give 1, and all others give 0.
        if (itemId > 3000)
        {
            kind = 2;
        }
        else
        if (type.compareTo("midicament") == 0 || type.compareTo("mission") == 0)
        {
            kind = 1;
        }
        else
        {
            kind = 0;
        }
        baseKind = 0;
        quantity = 0;
    }

    /**
     * Packs itemId into 4 digits, each slot and enhanceLevel into 2 and serial into 3, left-padded
     * with zeros; id 1012 with slots 14 and 3, level 0 and serial 1 gives 10121403000000001. An id
     * longer than four digits becomes 0err, while an over-wide slot, level or serial is kept whole
     * and shifts the later fields.
     */
    public String buildCode()
    {
        String sItemId = Integer.toString(itemId);
        String sSlot1 = Integer.toString(slot1);
        String sSlot2 = Integer.toString(slot2);
        String sSlot3 = Integer.toString(slot3);
        String sSlot4 = Integer.toString(slot4);
        String sLevel = Integer.toString(enhanceLevel);
        String sSerial = Integer.toString(serial);
        if (sItemId.length() < 4)
        {
            int counter = 4 - sItemId.length();
            for (int i = 0; i < counter; i++)
            {
                sItemId = (new StringBuffer()).append("0").append(sItemId).toString();
            }

        }
        else
        if (sItemId.length() > 4)
        {
            sItemId = "0err";
        }
        if (sSlot1.length() < 2)
        {
            int counter = 2 - sSlot1.length();
            for (int i = 0; i < counter; i++)
            {
                sSlot1 = (new StringBuffer()).append("0").append(sSlot1).toString();
            }

        }
        if (sSlot2.length() < 2)
        {
            int counter = 2 - sSlot2.length();
            for (int i = 0; i < counter; i++)
            {
                sSlot2 = (new StringBuffer()).append("0").append(sSlot2).toString();
            }

        }
        if (sSlot3.length() < 2)
        {
            int counter = 2 - sSlot3.length();
            for (int i = 0; i < counter; i++)
            {
                sSlot3 = (new StringBuffer()).append("0").append(sSlot3).toString();
            }

        }
        if (sSlot4.length() < 2)
        {
            int counter = 2 - sSlot4.length();
            for (int i = 0; i < counter; i++)
            {
                sSlot4 = (new StringBuffer()).append("0").append(sSlot4).toString();
            }

        }
        if (sLevel.length() < 2)
        {
            int counter = 2 - sLevel.length();
            for (int i = 0; i < counter; i++)
            {
                sLevel = (new StringBuffer()).append("0").append(sLevel).toString();
            }

        }
        if (sSerial.length() < 3)
        {
            int counter = 3 - sSerial.length();
            for (int i = 0; i < counter; i++)
            {
                sSerial = (new StringBuffer()).append("0").append(sSerial).toString();
            }

        }
        code = (new StringBuffer()).append(sItemId).append(sSlot1).append(sSlot2).append(sSlot3).append(sSlot4).append(sLevel).append(sSerial).toString();
        return code;
    }

    private String rollItem(String itemList[][], String sLevel, String goodList[][], String sBudget)
    {
        candidates = new Vector(0, 1);
        int lv = Integer.parseInt(sLevel);
        int budget = Integer.parseInt(sBudget);
        // Random values 41 to 99 out of 0 to 99 take the gold branch, so about 59 rolls in 100
        // yield gold.
        if (Math.abs(random.nextInt()) % 100 > 40)
        {
            // The modulo binds before the multiply, so gold is lv plus ten times a value below lv
            // + budget; with lv 5 and budget 3 it is one of 5, 15 … 75, giving itemId 3005 to
            // 3075.
            int gold = lv + Math.abs(random.nextInt()) % (lv + budget) * 10;
            System.out.println((new StringBuffer()).append("\u91D1").append(gold).toString());
            itemId = 3000 + gold;
            return buildCode();
        }
        for (int i = 0; i < itemList.length; i++)
        {
            String levelText = getAttribute(itemList[i], "level");
            // getAttribute returns "0" for a missing key, so rows with no level are skipped along
            // with level-0 rows.
            if (levelText.equals("0"))
            {
                continue;
            }
            int itemLevel = Integer.parseInt(levelText);
            if (itemLevel < lv - 5 || itemLevel > lv + 5)
            {
                continue;
            }
            String tmpType = getAttribute(itemList[i], "type");
            if (!tmpType.equals("power") && !tmpType.equals("strengthen"))
            {
                // Each candidate is stored as a pair, the row index as a string followed by the
                // row, so pair n sits at elements 2n and 2n+1.
                candidates.addElement((new StringBuffer()).append("").append(i).toString());
                candidates.addElement(itemList[i]);
                System.out.println(getAttribute(itemList[i], "name"));
            }
        }

        System.out.println("------------------------------");
        // When no row matches, the vector is empty and this modulo by zero throws
        // ArithmeticException.
        int pick = Math.abs(random.nextInt()) % (candidates.size() / 2);
        System.out.println((new StringBuffer()).append("ran = ").append(pick).toString());
        int id = Integer.parseInt((String)candidates.elementAt(pick << 1));
        String selRow[] = (String[])candidates.elementAt((pick << 1) + 1);
        // List item ids are 1000 plus the row index, which applyStats(String[][]), calculatePower
        // and describeCode subtract back out.
        itemId = 1000 + id;
        iconId = Integer.parseInt(getAttribute(selRow, "icon"));
        type = getAttribute(selRow, "type");
        applyStats(selRow);
        if (type.equals("sword") || type.equals("armor") || type.equals("helmet") || type.equals("leg") || type.equals("shoes") || type.equals("hand"))
        {
            for (int i = 1; i < 5; i++)
            {
                int costId = 0;
                if (budget > 0)
                {
                    // costId is 5 times a group below goodList.length / 5, plus a tier from 1 to
                    // 5; with 21 rows, group 2 and tier offset 3 give 14. Its price in column 1 is
                    // deducted whether or not the slot is kept, and once budget reaches 0, costId
                    // stays 0.
                    costId = Math.abs(random.nextInt()) % (goodList.length / 5) * 5 + Math.abs(random.nextInt()) % 5 + 1;
                    budget -= Integer.parseInt(goodList[costId][1]);
                }
                // Integer division truncates toward zero, so costId 0 and empty slots both count
                // as group 0, which then blocks group 0 for later slots.
                int group = (costId - 1) / 5;
                if (i == 1)
                {
                    slot1 = costId;
                }
                // A slot is filled only when its group differs from the group of every earlier
                // slot; otherwise it stays 0 (empty).
                if (i == 2 && group != (slot1 - 1) / 5)
                {
                    slot2 = costId;
                }
                if (i == 3 && group != (slot1 - 1) / 5 && group != (slot2 - 1) / 5)
                {
                    slot3 = costId;
                }
                if (i == 4 && group != (slot1 - 1) / 5 && group != (slot2 - 1) / 5 && group != (slot3 - 1) / 5)
                {
                    slot4 = costId;
                }
            }

        }
        String result = buildCode();
        power = calculatePower(itemList);
        return result;
    }

    /**
     * Parses a code in buildCode's layout: the first four digits minus 1000 select an itemList
     * row, and the next four pairs are goodList indexes. For ids under 1000 it joins column 1 of
     * that row with column 0 of each nonzero slot's row; a gold code such as 3045 gives 2045,
     * prints GOLD and returns an empty string.
     */
    public String describeCode(String itemCode, String itemList[][], String goodList[][])
    {
        String result = "";
        int id = Integer.parseInt(itemCode.substring(0, 4)) - 1000;
        int good1 = Integer.parseInt(itemCode.substring(4, 6));
        int good2 = Integer.parseInt(itemCode.substring(6, 8));
        int good3 = Integer.parseInt(itemCode.substring(8, 10));
        int good4 = Integer.parseInt(itemCode.substring(10, 12));
        if (id < 1000)
        {
            result = (new StringBuffer()).append(result).append(itemList[id][1]).toString();
            if (good1 > 0)
            {
                result = (new StringBuffer()).append(result).append(goodList[good1][0]).toString();
            }
            if (good2 > 0)
            {
                result = (new StringBuffer()).append(result).append(goodList[good2][0]).toString();
            }
            if (good3 > 0)
            {
                result = (new StringBuffer()).append(result).append(goodList[good3][0]).toString();
            }
            if (good4 > 0)
            {
                result = (new StringBuffer()).append(result).append(goodList[good4][0]).toString();
            }
            System.out.println(result);
        }
        else
        {
            System.out.println("GOLD");
        }
        return result;
    }

    /**
     * Treats record as alternating keys and values and returns the value of the first matching
     * key, or "0" when none matches, which callers parse as the number 0.
     */
    public String getAttribute(String record[], String key)
    {
        String result = "0";
        for (int i = 0; i < record.length; i += 2)
        {
            String k = record[i];
            String v = record[i + 1];
            if (k.compareTo(key) == 0)
            {
                return v;
            }
        }

        return result;
    }

    public void applyStats(String selRow[])
    {
        int baseAttack = Integer.parseInt(getAttribute(selRow, "attack"));
        int baseDefence = Integer.parseInt(getAttribute(selRow, "defance"));
        // Each enhance level adds a sixth of the base value, using integer division; base 30 at
        // level 3 gives 30*3/6 + 30 = 45.
        attack = baseAttack * enhanceLevel / 6 + baseAttack;
        defence = baseDefence * enhanceLevel / 6 + baseDefence;
    }

    /**
     * Same as the row overload, but it finds the row from itemId, so it fits only list items.
     */
    public void applyStats(String itemList[][])
    {
        int baseAttack = Integer.parseInt(getAttribute(itemList[itemId - 1000], "attack"));
        int baseDefence = Integer.parseInt(getAttribute(itemList[itemId - 1000], "defance"));
        attack = baseAttack * enhanceLevel / 6 + baseAttack;
        defence = baseDefence * enhanceLevel / 6 + baseDefence;
    }

    /**
     * Power is the type weight times the row's level, plus 5 to 25 per filled slot by tier, all
     * times enhanceLevel + 1; a level-8 sword (15*8 = 120) with slots 14 (tier 3, +20) and 3 (tier
     * 2, +15) at enhance 0 scores 155.
     */
    public int calculatePower(String itemList[][])
    {
        int weight = 0;
        if (type.compareTo("sword") == 0)
        {
            weight = 15;
        }
        else
        if (type.compareTo("spear") == 0)
        {
            weight = 15;
        }
        else
        if (type.compareTo("power") == 0)
        {
            weight = 4;
        }
        else
        if (type.compareTo("helmet") == 0)
        {
            weight = 5;
        }
        else
        if (type.compareTo("armor") == 0)
        {
            weight = 10;
        }
        else
        if (type.compareTo("hand") == 0)
        {
            weight = 5;
        }
        else
        if (type.compareTo("leg") == 0)
        {
            weight = 10;
        }
        else
        if (type.compareTo("shoes") == 0)
        {
            weight = 5;
        }
        else
        if (type.compareTo("medicine") == 0)
        {
            weight = 5;
        }
        else
        if (type.compareTo("mp_heal") == 0)
        {
            weight = 5;
        }
        else
        if (type.compareTo("strengthen") == 0)
        {
            weight = 5;
        }
        // Types not listed keep weight at 0, leaving only the slot value.
        int num = weight * Integer.parseInt(getAttribute(itemList[itemId - 1000], "level"));
        int val = 0;
        if (slot1 != 0)
        {
            val += 5 + 5 * ((slot1 - 1) % 5);
        }
        if (slot2 != 0)
        {
            val += 5 + 5 * ((slot2 - 1) % 5);
        }
        if (slot3 != 0)
        {
            val += 5 + 5 * ((slot3 - 1) % 5);
        }
        if (slot4 != 0)
        {
            val += 5 + 5 * ((slot4 - 1) % 5);
        }
        return (num + val) * (enhanceLevel + 1);
    }

    /**
     * Holds 1000 plus an itemList row index for list items, or 3000 plus the amount for gold.
     */
    public int itemId;
    public int col;
    public int row;
    public int quantity;
    public int iconId;
    public String type;
    public int baseKind;
    /**
     * Each slot holds a goodList row index, with 0 meaning empty; (slot - 1) / 5 is its group and
     * (slot - 1) % 5 is its tier.
     */
    public int slot1;
    public int slot2;
    public int slot3;
    public int slot4;
    public int kind;
    public int extra1;
    public int extra2;
    public int serial;
    public int enhanceLevel;
    public int extra3;
    public int extra4;
    public int attack;
    public int defence;
    /**
     * Holds the last string built by buildCode; it is not refreshed when the fields change later.
     */
    public String code;
    public Random random;
    private Vector candidates;
    /**
     * Set only by rollItem's non-gold path.
     */
    int power;
}
