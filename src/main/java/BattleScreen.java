import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The battle on an 11x11 map of 16-pixel tiles, with the status bar below it. The canvas loads it
 * on the loading screen and then, every frame, hands it the key, reads its command and lets it
 * progress with endTurn.
 */
public final class BattleScreen
{
    /** A unit is an int array of these fields, in the order that a save writes them. */
    private static final int SIDE = 0;
    private static final int TYPE = 1;
    private static final int X = 2;
    private static final int Y = 3;
    private static final int FORCE = 4;
    private static final int COMMAND = 5;
    private static final int MILITARY = 6;
    private static final int PHYSICAL = 7;
    private static final int MORALE = 8;
    private static final int EXPERIENCE = 9;
    private static final int LEVEL = 10;
    private static final int PROVISIONS = 11;
    private static final int ACTED = 12;
    private static final int FIELDS = 13;

    /** Modes: what the keys act on. */
    private static final int MAP = 0;
    private static final int RANGE = 1;
    private static final int COMBAT = 2;
    private static final int ATTACK = 3;
    private static final int SKILL = 4;
    private static final int PANEL = 5;
    private static final int MENU = 6;
    private static final int SAVE = 7;
    private static final int DUEL = 8;

    /** confirm's items, the battle menu's entries from the top. */
    private static final int END_TURN = 16;
    static final int HELP = 19;

    /** The enemy side plays one unit every ENEMY_FRAMES frames; a message stays MESSAGE_FRAMES. */
    private static final int ENEMY_FRAMES = 5;
    private static final int MESSAGE_FRAMES = 40;

    private static final String[] typeNames = {"INFANTRY", "HALBERDIER", "ARCHERS", "SPEAR CAVALRY",
            "ARCHER CAVALRY", "GIANTS"};
    private static final String[] terrainNames = {"PLAIN", "FOREST", "MOUNTAIN", "GRANARY"};
    private static final String[] menuEntries = {"END TURN", "SAVE", "MUSIC ", "HELP", "MAIN MENU"};

    /**
     * Bit j of entry i is set when type i has the advantage over type j: infantry over archers,
     * halberdier over both cavalries, archers over halberdier and both cavalries, spear cavalry
     * over infantry, archer cavalry over halberdier, giants over every type.
     */
    private static final int[] advantages = {4, 24, 26, 1, 2, 63};

    /** Player sprites for types 0..5, then the recoloured enemy ones. */
    private static Image[] sprites;

    private int level;
    private int terrain;
    private byte[] map = new byte[121];
    /** x, y and stock of each granary. */
    private int[][] granaries = new int[0][];
    private Vector units = new Vector();
    private int turn;
    /** 0 while the player moves, 1 during the enemy's round. */
    private int side;
    private int command;
    private int mode;
    private int cursorX;
    private int cursorY;
    private int[] selected;
    private int originX;
    private int originY;
    private boolean[] reach = new boolean[121];
    private int menuIndex;
    private int panelReturn;
    private String panelTitle;
    private String[] panelLines;
    private String message;
    private int messageTicks;
    /** Set when the last enemy fell: the next level follows the message. */
    private boolean victory;
    private int enemyTicks;
    private boolean duelPending;
    private int[] challenger;
    private int[] opponent;
    private int[] life = new int[2];
    private Random random = new Random();

    public void setLevel(int level)
    {
        this.level = level;
    }

    /**
     * Reads the level's terrain, map, granaries and units from /p.dat. A pending duel keeps the
     * battle as it is.
     */
    public void prepare()
    {
        if (duelPending)
        {
            return;
        }

        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(HanDynastyCanvas.loadResource(20 + level)));
            terrain = HanDynastyCanvas.readUByte(in);

            for (int i = 0; i < 121; i++)
            {
                map[i] = (byte) HanDynastyCanvas.readUByte(in);
            }

            granaries = new int[HanDynastyCanvas.readUByte(in)][];
            for (int i = 0; i < granaries.length; i++)
            {
                granaries[i] = new int[]{HanDynastyCanvas.readUByte(in), HanDynastyCanvas.readUByte(in),
                        HanDynastyCanvas.readCompactShort(in)};
            }

            units.removeAllElements();
            for (int count = HanDynastyCanvas.readUByte(in); count > 0; count--)
            {
                int[] unit = new int[FIELDS];
                unit[SIDE] = HanDynastyCanvas.readUByte(in);
                unit[TYPE] = HanDynastyCanvas.readUByte(in);
                unit[X] = HanDynastyCanvas.readUByte(in);
                unit[Y] = HanDynastyCanvas.readUByte(in);
                unit[FORCE] = HanDynastyCanvas.readCompactShort(in);
                unit[COMMAND] = HanDynastyCanvas.readUByte(in);
                unit[MILITARY] = HanDynastyCanvas.readUByte(in);
                unit[PHYSICAL] = HanDynastyCanvas.readUByte(in);
                unit[PROVISIONS] = HanDynastyCanvas.readUByte(in);
                unit[MORALE] = 50;
                unit[LEVEL] = 1;
                units.addElement(unit);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Clears the command, the selection, open menus and messages, and goes back to the map.
     */
    public void begin()
    {
        command = 0;
        selected = null;
        mode = MAP;
        message = null;
        victory = false;
    }

    public void startBattle()
    {
        turn = 0;
        side = 0;
    }

    /**
     * Restores the slot's units, granaries and turn when it holds a turn; otherwise starts the
     * prepared level.
     */
    public void startCampaign(int slot, boolean hasTurn)
    {
        startBattle();
        if (!hasTurn)
        {
            return;
        }

        try
        {
            RecordStore store = RecordStore.openRecordStore("ki", true);
            int first = slot * 6 + 1;
            units.removeAllElements();

            for (int record = first + 1; record <= first + 2; record++)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(record)));
                for (int count = in.readUnsignedByte(); count > 0; count--)
                {
                    int[] unit = new int[FIELDS];
                    for (int field = 0; field < FIELDS; field++)
                    {
                        unit[field] = in.readShort();
                    }
                    units.addElement(unit);
                }
            }

            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(first + 3)));
            for (int i = 0, count = in.readUnsignedByte(); i < count; i++)
            {
                granaries[i][2] = in.readShort();
            }

            map = store.getRecord(first + 4);
            byte[] last = store.getRecord(first + 5);
            turn = last[last.length - 1];
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void startDuel()
    {
        duelPending = false;
        mode = DUEL;
        life[0] = life[1] = 100;
    }

    /**
     * Starts the round of the side to move: its units get their action back and the cursor goes
     * to the first of them. The map stays as it is while a duel is fought.
     */
    public void step()
    {
        if (mode == DUEL)
        {
            return;
        }

        int[] first = null;
        enemyTicks = 0;

        for (int i = units.size() - 1; i >= 0; i--)
        {
            int[] unit = (int[]) units.elementAt(i);
            if (unit[SIDE] == side)
            {
                unit[ACTED] = 0;
                first = unit;
            }
        }

        if (first != null)
        {
            cursorX = first[X];
            cursorY = first[Y];
        }
    }

    /**
     * Loads the six unit sprites once: the player's as they are, the enemy's with the blues of
     * a copy turned red.
     */
    public static void loadAssets()
    {
        if (sprites != null)
        {
            return;
        }

        sprites = new Image[12];
        for (int type = 0; type < 6; type++)
        {
            byte[] data = HanDynastyCanvas.loadResource(14 + type);
            byte[] copy = new byte[data.length];
            System.arraycopy(data, 0, copy, 0, data.length);
            sprites[type] = HanDynastyCanvas.createImage(data);
            sprites[6 + type] = HanDynastyCanvas.decodeImage(copy);
        }
    }

    /**
     * Drops the packed-resource cache, so that the next loadResource reads /p.dat afresh.
     */
    public static void releaseAssets()
    {
        HanDynastyCanvas.resourceData = null;
        System.gc();
    }

    public int getTerrain()
    {
        return terrain;
    }

    /**
     * @return 0 for none, 1 duel, 2 game over, 3 ending, 5 help, 6 main menu
     */
    public int getCommand()
    {
        return command;
    }

    /**
     * Carries out the battle menu's entry item: 16 END TURN, 17 SAVE, 18 MUSIC, 19 HELP,
     * 20 MAIN MENU.
     */
    public void confirm(int item)
    {
        mode = MAP;

        switch (item)
        {
            case END_TURN:
                side = 1;
                step();
                break;

            case 17:
                mode = SAVE;
                menuIndex = 0;
                break;

            case 18:
                HanDynastyCanvas.toggleMusic();
                mode = MENU;
                break;

            case HELP:
                // The canvas calls this again on its way back from help.
                command = command == 5 ? 0 : 5;
                break;

            case 20:
                command = 6;
                break;
        }
    }

    /**
     * The battle's progress each frame: messages time out and the enemy side plays.
     */
    public void endTurn()
    {
        if (message != null && --messageTicks <= 0)
        {
            closeMessage();
        }

        if (side == 1 && !victory && command == 0 && ++enemyTicks % ENEMY_FRAMES == 0)
        {
            playEnemy();
        }
    }

    /**
     * Keys: 0 up, 1 down, 2 left, 3 right, 4 left soft, 5 right soft, 6 zero, 7 select.
     *
     * @return the key action for the next frame, -1 for none
     */
    public int handleKey(int action)
    {
        if (action < 0 || side != 0 || command != 0)
        {
            return -1;
        }

        if (message != null)
        {
            if (action == 4 || action == 7)
            {
                closeMessage();
            }
            return -1;
        }

        int[] target = unitAt(cursorX, cursorY);

        switch (mode)
        {
            case MAP:
                if (action == 7 && target != null && target[SIDE] == 0 && target[ACTED] == 0)
                {
                    selected = target;
                    originX = target[X];
                    originY = target[Y];
                    findReach(target);
                    mode = RANGE;
                }
                else if (action == 6)
                {
                    openPanel("INFORMATION", target, MAP);
                }
                else if (action == 4)
                {
                    mode = MENU;
                    menuIndex = 0;
                }
                break;

            case RANGE:
                if (action == 7 && reach[cursorY * 11 + cursorX] && (target == null || target == selected))
                {
                    selected[X] = cursorX;
                    selected[Y] = cursorY;
                    mode = COMBAT;
                }
                else if (action == 5 && (selected[X] != originX || selected[Y] != originY))
                {
                    selected[X] = originX;
                    selected[Y] = originY;
                }
                else if (action == 5)
                {
                    selected = null;
                    mode = MAP;
                }
                break;

            case COMBAT:
                chooseOperation(action);
                return -1;

            case ATTACK:
                if (action == 7 && target != null && target[SIDE] == 1 && distance(selected, target) <= rangeOf(selected))
                {
                    attack(selected, target);
                    finishAction();
                }
                break;

            case SKILL:
                if (action == 7 && target != null && target[SIDE] == 1 && distance(selected, target) == 1)
                {
                    challenger = selected;
                    opponent = target;
                    duelPending = true;
                    command = 1;
                }
                break;

            case PANEL:
                if (action == 4 || action == 7)
                {
                    mode = panelReturn;
                }
                return -1;

            case MENU:
                if (action == 0 || action == 1)
                {
                    menuIndex = (menuIndex + (action == 0 ? 4 : 1)) % 5;
                }
                else if (action == 4 || action == 7)
                {
                    confirm(END_TURN + menuIndex);
                }
                else if (action == 5)
                {
                    mode = MAP;
                }
                return -1;

            case SAVE:
                if (action == 0 || action == 1)
                {
                    menuIndex ^= 1;
                }
                else if (action == 4 || action == 7)
                {
                    save(menuIndex);
                    mode = MAP;
                }
                else if (action == 5)
                {
                    mode = MENU;
                    menuIndex = 1;
                }
                return -1;

            case DUEL:
                if (action == 7)
                {
                    duelExchange();
                }
                return -1;
        }

        // Target picking, like the map and the range, cancels one step with the right soft key.
        if (action == 5 && (mode == ATTACK || mode == SKILL))
        {
            mode = COMBAT;
        }
        else if (action < 4)
        {
            cursorX = Math.max(0, Math.min(10, cursorX + (action == 2 ? -1 : action == 3 ? 1 : 0)));
            cursorY = Math.max(0, Math.min(10, cursorY + (action == 0 ? -1 : action == 1 ? 1 : 0)));
        }

        return -1;
    }

    /**
     * The combat operations menu: up ATTACK, left SKILL, right PROPERTY, down REST.
     */
    private void chooseOperation(int action)
    {
        if (action == 0)
        {
            if (selected[PHYSICAL] < 10)
            {
                showMessage("PHYSICAL FORCE TOO LOW");
            }
            else
            {
                mode = ATTACK;
            }
        }
        else if (action == 2)
        {
            if (selected[PHYSICAL] < 30)
            {
                showMessage("PHYSICAL FORCE TOO LOW");
            }
            else if (weakestEnemy(selected, 1) == null)
            {
                showMessage("NO ENEMY ADJACENT");
            }
            else
            {
                mode = SKILL;
            }
        }
        else if (action == 3)
        {
            openPanel("PROPERTY", selected, COMBAT);
        }
        else if (action == 1)
        {
            rest(selected);
            finishAction();
        }
        else if (action == 5)
        {
            // The menu closes with the unit where it went; the next cancel takes it back.
            mode = RANGE;
        }
    }

    private void finishAction()
    {
        selected[ACTED] = 1;
        selected = null;
        mode = MAP;
    }

    private static void rest(int[] unit)
    {
        unit[PHYSICAL] = Math.min(100, unit[PHYSICAL] + 30);
    }

    private int[] unitAt(int x, int y)
    {
        for (int i = 0; i < units.size(); i++)
        {
            int[] unit = (int[]) units.elementAt(i);
            if (unit[X] == x && unit[Y] == y)
            {
                return unit;
            }
        }

        return null;
    }

    private static int distance(int[] unit, int x, int y)
    {
        return Math.abs(unit[X] - x) + Math.abs(unit[Y] - y);
    }

    private static int distance(int[] a, int[] b)
    {
        return distance(a, b[X], b[Y]);
    }

    /** Archers and archer cavalry strike from two tiles away, the others from one. */
    private static int rangeOf(int[] unit)
    {
        return unit[TYPE] == 2 || unit[TYPE] == 4 ? 2 : 1;
    }

    /**
     * @return the unit of the other side with the fewest soldiers within range, or null
     */
    private int[] weakestEnemy(int[] unit, int range)
    {
        int[] weakest = null;

        for (int i = 0; i < units.size(); i++)
        {
            int[] other = (int[]) units.elementAt(i);
            if (other[SIDE] != unit[SIDE] && distance(unit, other) <= range
                    && (weakest == null || other[FORCE] < weakest[FORCE]))
            {
                weakest = other;
            }
        }

        return weakest;
    }

    private int[] nearestEnemy(int[] unit)
    {
        int[] nearest = null;

        for (int i = 0; i < units.size(); i++)
        {
            int[] other = (int[]) units.elementAt(i);
            if (other[SIDE] != unit[SIDE] && (nearest == null || distance(unit, other) < distance(unit, nearest)))
            {
                nearest = other;
            }
        }

        return nearest;
    }

    /**
     * Marks the tiles that the unit can reach: up to 3 steps (cavalry 4) over free tiles, forest
     * and mountain costing 2 (archers and giants 1), no mountain for cavalry, and none at all
     * without provisions.
     */
    private void findReach(int[] unit)
    {
        int[] cost = new int[121];
        boolean cavalry = unit[TYPE] == 3 || unit[TYPE] == 4;
        int steps = unit[PROVISIONS] == 0 ? 0 : cavalry ? 4 : 3;

        for (int i = 0; i < 121; i++)
        {
            cost[i] = 99;
        }

        cost[unit[Y] * 11 + unit[X]] = 0;

        // Every step costs at least 1, so `steps` rounds settle every reachable tile.
        for (int round = 0; round < steps; round++)
        {
            for (int tile = 0; tile < 121; tile++)
            {
                for (int direction = 0; direction < 4 && cost[tile] < steps; direction++)
                {
                    int x = tile % 11 + (direction == 0 ? -1 : direction == 1 ? 1 : 0);
                    int y = tile / 11 + (direction == 2 ? -1 : direction == 3 ? 1 : 0);
                    if (x < 0 || x > 10 || y < 0 || y > 10 || unitAt(x, y) != null)
                    {
                        continue;
                    }

                    int ground = map[y * 11 + x];
                    if (cavalry && ground == 2)
                    {
                        continue;
                    }

                    int next = cost[tile] + ((ground == 1 || ground == 2) && unit[TYPE] != 2 && unit[TYPE] != 5 ? 2 : 1);
                    if (next <= steps && next < cost[y * 11 + x])
                    {
                        cost[y * 11 + x] = next;
                    }
                }
            }
        }

        for (int i = 0; i < 121; i++)
        {
            reach[i] = cost[i] <= steps;
        }
    }

    /**
     * Power = force x (command + morale) / 200 x (9 + level) / 10, x3/2 with the type's advantage,
     * x3/2 for archers in forest or mountain, x1/2 for cavalry in mountain.
     */
    private int power(int[] unit, int[] target)
    {
        int power = unit[FORCE] * (unit[COMMAND] + unit[MORALE]) / 200 * (9 + unit[LEVEL]) / 10;
        int ground = map[unit[Y] * 11 + unit[X]];

        if ((advantages[unit[TYPE]] & 1 << target[TYPE]) != 0)
        {
            power = power * 3 / 2;
        }

        if (unit[TYPE] == 2 && (ground == 1 || ground == 2))
        {
            power = power * 3 / 2;
        }

        if ((unit[TYPE] == 3 || unit[TYPE] == 4) && ground == 2)
        {
            power = power / 2;
        }

        return power;
    }

    /**
     * One exchange: the defender loses power / 4 soldiers and, if it survives with the attacker
     * in its range, strikes back with half its own damage.
     */
    private void attack(int[] attacker, int[] defender)
    {
        attacker[PHYSICAL] -= 10;
        int killed = Math.min(defender[FORCE], power(attacker, defender) / 4);
        int lost = 0;
        defender[FORCE] -= killed;

        if (defender[FORCE] > 0 && distance(attacker, defender) <= rangeOf(defender))
        {
            lost = Math.min(attacker[FORCE], power(defender, attacker) / 4 / 2);
            attacker[FORCE] -= lost;
        }

        gainExperience(attacker, 20);

        // The side that lost more soldiers than it killed retreats in spirit.
        if (lost > killed)
        {
            attacker[MORALE] = Math.max(0, attacker[MORALE] - 5);
        }
        else if (killed > lost)
        {
            defender[MORALE] = Math.max(0, defender[MORALE] - 5);
        }

        if (defender[FORCE] == 0)
        {
            destroy(defender, attacker);
        }
        else if (attacker[FORCE] == 0)
        {
            destroy(attacker, defender);
        }
    }

    private static void gainExperience(int[] unit, int points)
    {
        unit[EXPERIENCE] += points;
        while (unit[EXPERIENCE] >= 100)
        {
            unit[EXPERIENCE] -= 100;
            unit[LEVEL]++;
        }
    }

    /**
     * Removes a unit: the destroyer gains experience, its side morale, the loser's side loses
     * morale. Then victory and defeat are checked.
     */
    private void destroy(int[] unit, int[] destroyer)
    {
        units.removeElement(unit);
        gainExperience(destroyer, 50);

        for (int i = 0; i < units.size(); i++)
        {
            int[] other = (int[]) units.elementAt(i);
            other[MORALE] = Math.max(0, Math.min(100, other[MORALE] + (other[SIDE] == unit[SIDE] ? -10 : 10)));
        }

        int[] count = new int[2];
        for (int i = 0; i < units.size(); i++)
        {
            count[((int[]) units.elementAt(i))[SIDE]]++;
        }

        if (count[0] == 0)
        {
            command = 2;
        }
        else if (count[1] == 0 && !victory)
        {
            victory = true;
            showMessage("VICTORY");
        }
    }

    private void showMessage(String text)
    {
        message = text;
        messageTicks = MESSAGE_FRAMES;
    }

    private void closeMessage()
    {
        message = null;
        if (!victory)
        {
            return;
        }

        // After the last level the ending story follows; otherwise the next level starts in place.
        if (level == 18)
        {
            command = 3;
            return;
        }

        setLevel(level + 1);
        prepare();
        begin();
        startBattle();
        step();
    }

    /**
     * Plays the next enemy unit that has not acted, or ends the round when none is left.
     */
    private void playEnemy()
    {
        int[] unit = null;

        for (int i = 0; i < units.size() && unit == null; i++)
        {
            int[] candidate = (int[]) units.elementAt(i);
            if (candidate[SIDE] == 1 && candidate[ACTED] == 0)
            {
                unit = candidate;
            }
        }

        if (unit == null)
        {
            endRound();
            return;
        }

        unit[ACTED] = 1;
        int[] target = weakestEnemy(unit, rangeOf(unit));

        // Without a target it can strike, the unit moves to the reachable tile nearest the
        // nearest player unit.
        if (target == null || unit[PHYSICAL] < 10)
        {
            int[] goal = nearestEnemy(unit);
            int place = unit[Y] * 11 + unit[X];
            findReach(unit);

            for (int tile = 0; tile < 121 && goal != null; tile++)
            {
                if (reach[tile] && unitAt(tile % 11, tile / 11) == null
                        && distance(goal, tile % 11, tile / 11) < distance(goal, place % 11, place / 11))
                {
                    place = tile;
                }
            }

            unit[X] = place % 11;
            unit[Y] = place / 11;
            target = weakestEnemy(unit, rangeOf(unit));
        }

        cursorX = unit[X];
        cursorY = unit[Y];

        if (unit[PHYSICAL] < 10)
        {
            rest(unit);
        }
        else if (target != null)
        {
            attack(unit, target);
        }
    }

    /**
     * The round's end: provisions are spent or drawn from a granary, the turn rises and the
     * player moves again.
     */
    private void endRound()
    {
        for (int i = 0; i < units.size(); i++)
        {
            int[] unit = (int[]) units.elementAt(i);
            int[] granary = null;

            for (int g = 0; g < granaries.length; g++)
            {
                if (granaries[g][0] == unit[X] && granaries[g][1] == unit[Y] && granaries[g][2] > 0)
                {
                    granary = granaries[g];
                }
            }

            // On a granary the round comes out of its stock, and the rest refills the unit.
            if (granary != null)
            {
                unit[PROVISIONS] += granary[2] - 1;
                granary[2] = 0;
            }
            else if (unit[PROVISIONS] > 0)
            {
                unit[PROVISIONS]--;
            }
        }

        turn++;
        side = 0;
        step();
    }

    /**
     * Each officer strikes in turn: a hit, with the chance of its physical force in percent, takes
     * military force / 5 and up to as much again of the other's life.
     */
    private void duelExchange()
    {
        int[][] officers = {challenger, opponent};

        for (int i = 0; i < 2; i++)
        {
            int[] officer = officers[i];
            if (random.nextInt(100) < officer[PHYSICAL])
            {
                life[1 - i] -= officer[MILITARY] / 5 + random.nextInt(officer[MILITARY] / 5 + 1);
            }

            if (life[1 - i] <= 0)
            {
                // The duel's cost and the challenger's action are paid once it is decided.
                life[1 - i] = 0;
                challenger[PHYSICAL] -= 30;
                challenger[ACTED] = 1;
                mode = MAP;
                selected = null;
                destroy(officers[1 - i], officer);
                return;
            }
        }
    }

    private void openPanel(String title, int[] unit, int returnMode)
    {
        panelTitle = title;
        panelReturn = returnMode;
        mode = PANEL;
        String ground = "TERRAIN: " + terrainNames[map[cursorY * 11 + cursorX]];

        if (unit == null)
        {
            panelLines = new String[]{ground};
            return;
        }

        panelLines = new String[]{
                returnMode == MAP ? ground : "",
                "TYPE: " + typeNames[unit[TYPE]] + (unit[SIDE] == 0 ? "" : " (ENEMY)"),
                "FORCE: " + unit[FORCE],
                "COMMAND: " + unit[COMMAND],
                "MILITARY FORCE: " + unit[MILITARY],
                "PHYSICAL FORCE: " + unit[PHYSICAL],
                "MORALE: " + unit[MORALE],
                "EXPERIENCE: " + unit[EXPERIENCE],
                "LEVEL: " + unit[LEVEL],
                "PROVISIONS: " + unit[PROVISIONS]};
    }

    /**
     * Writes the slot's six records into "ki": level, the player's units, the enemy's units,
     * granary stocks, map, turn. Slot TWO in an empty store first gets an empty slot ONE.
     */
    private void save(int slot)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("ki", true);
            if (slot == 1 && store.getNumRecords() < 6)
            {
                writeSlot(store, 0, new byte[][]{{-1}, {0}, {0}, {0}, {0}, {0}});
            }

            Vector[] sides = {new Vector(), new Vector()};
            for (int i = 0; i < units.size(); i++)
            {
                int[] unit = (int[]) units.elementAt(i);
                sides[unit[SIDE]].addElement(unit);
            }

            Vector stocks = new Vector();
            for (int i = 0; i < granaries.length; i++)
            {
                stocks.addElement(new int[]{granaries[i][2]});
            }

            writeSlot(store, slot, new byte[][]{{(byte) level}, record(sides[0]), record(sides[1]), record(stocks),
                    map, {(byte) turn}});
            store.closeRecordStore();
            showMessage("SAVED");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A count, then every value of each int array as a short.
     */
    private static byte[] record(Vector items) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(items.size());

        for (int i = 0; i < items.size(); i++)
        {
            int[] item = (int[]) items.elementAt(i);
            for (int field = 0; field < item.length; field++)
            {
                out.writeShort(item[field]);
            }
        }

        return bytes.toByteArray();
    }

    private static void writeSlot(RecordStore store, int slot, byte[][] records) throws Exception
    {
        for (int i = 0; i < 6; i++)
        {
            int id = slot * 6 + 1 + i;
            if (id <= store.getNumRecords())
            {
                store.setRecord(id, records[i], 0, records[i].length);
            }
            else
            {
                store.addRecord(records[i], 0, records[i].length);
            }
        }
    }

    public void drawBattle(Graphics g)
    {
        g.setClip(0, 0, 176, 208);

        if (mode == DUEL)
        {
            drawDuel(g);
            return;
        }

        for (int tile = 0; tile < 121; tile++)
        {
            HanDynastyCanvas.drawImageRegion(g, map[tile] * 16, 0, 16, 16, 0, tile % 11 * 16, tile / 11 * 16);
        }

        for (int i = 0; i < units.size(); i++)
        {
            int[] unit = (int[]) units.elementAt(i);
            drawUnit(g, unit, unit[X] * 16, unit[Y] * 16);
        }

        g.setClip(0, 0, 176, 208);
        g.setColor(16777215);
        for (int tile = 0; tile < 121 && mode == RANGE; tile++)
        {
            if (reach[tile])
            {
                g.drawRect(tile % 11 * 16 + 2, tile / 11 * 16 + 2, 11, 11);
            }
        }

        g.setColor(mode == ATTACK || mode == SKILL ? 16711680 : 16776960);
        g.drawRect(cursorX * 16, cursorY * 16, 15, 15);

        // The status bar: the turn, then the unit or terrain under the cursor.
        HanDynastyCanvas.fillPanel(g, 0, 176, 176, 32, true, 0);
        TextRenderer.drawStyledText(g, 0, (turn == 0 ? "PRELUDE" : "TURN " + turn) + (side == 1 ? "  ENEMY" : ""),
                8, 180, Graphics.TOP | Graphics.LEFT);
        int[] unit = unitAt(cursorX, cursorY);
        TextRenderer.drawStyledText(g, 1, unit == null ? terrainNames[map[cursorY * 11 + cursorX]]
                : typeNames[unit[TYPE]] + "  " + unit[FORCE], 8, 193, Graphics.TOP | Graphics.LEFT);

        if (mode == COMBAT)
        {
            HanDynastyCanvas.fillPanel(g, 24, 56, 128, 64, true, 0);
            TextRenderer.drawStyledText(g, 1, "ATTACK", 88, 62, Graphics.TOP | Graphics.HCENTER);
            TextRenderer.drawStyledText(g, 1, "SKILL", 32, 82, Graphics.TOP | Graphics.LEFT);
            TextRenderer.drawStyledText(g, 1, "PROPERTY", 144, 82, Graphics.TOP | Graphics.RIGHT);
            TextRenderer.drawStyledText(g, 1, "REST", 88, 102, Graphics.TOP | Graphics.HCENTER);
        }
        else if (mode == PANEL)
        {
            HanDynastyCanvas.fillPanel(g, 8, 8, 160, 160, true, 0);
            TextRenderer.drawStyledText(g, 2, panelTitle, 88, 16, Graphics.TOP | Graphics.HCENTER);
            // PROPERTY leaves the terrain line empty, and the lines close up over it.
            for (int i = 0, row = 0; i < panelLines.length; i++)
            {
                if (panelLines[i].length() > 0)
                {
                    TextRenderer.drawStyledText(g, 1, panelLines[i], 20, 32 + row++ * 12, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        else if (mode == MENU || mode == SAVE)
        {
            int entries = mode == MENU ? 5 : 2;
            HanDynastyCanvas.fillPanel(g, 32, 40, 112, entries * 14 + 24, true, 0);
            for (int i = 0; i < entries; i++)
            {
                String entry = mode == SAVE ? (i == 0 ? "PROGRESS ONE" : "PROGRESS TWO")
                        : menuEntries[i] + (i != 2 ? "" : HanDynastyCanvas.isMusicOn() ? "ON" : "OFF");
                TextRenderer.drawStyledText(g, i == menuIndex ? 2 : 1, entry, 88, 52 + i * 14,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }

        if (message != null)
        {
            HanDynastyCanvas.drawOutlinedText(g, message, 88, 80, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws the unit's sprite, an enemy's mirrored so that the sides face each other.
     */
    private static void drawUnit(Graphics g, int[] unit, int x, int y)
    {
        HanDynastyCanvas.drawImageRegionFlipped(g, sprites[unit[SIDE] * 6 + unit[TYPE]], 0, 0, 16, 16,
                HanDynastyCanvas.flipFlags(unit[SIDE] == 1, false), x, y);
    }

    private void drawDuel(Graphics g)
    {
        HanDynastyCanvas.fillPanel(g, 0, 0, 176, 208, true, 0);
        HanDynastyCanvas.drawTitleBar(g, "PK", 24);
        int[][] officers = {challenger, opponent};

        for (int i = 0; i < 2; i++)
        {
            drawUnit(g, officers[i], 36 + i * 88, 80);
            g.setClip(0, 0, 176, 208);
            TextRenderer.drawStyledText(g, 1, typeNames[officers[i][TYPE]], 44 + i * 88, 104,
                    Graphics.TOP | Graphics.HCENTER);
            TextRenderer.drawStyledText(g, 0, "LIFE " + life[i], 44 + i * 88, 118, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
