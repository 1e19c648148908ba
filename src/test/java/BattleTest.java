/*
 * Drives the battle in two ways. The first test plays a new game through the running canvas with
 * Game.press, so each key passes through the frame loop. The other tests build a BattleScreen with
 * newGame, strip it with battle() to an empty plain map, and place hand-made unit arrays. They
 * then call attack, handleKey, confirm and endTurn directly by reflection. Units are int arrays
 * read and written through the field indexes declared below, so an assertion can watch a unit
 * change in place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The battle: one new game through the running canvas, then the rules on battles of their own.
 */
public class BattleTest
{
    /** handleKey's actions, as the canvas maps the keys. */
    static final int UP = 0;
    static final int DOWN = 1;
    static final int LEFT = 2;
    static final int LEFT_SOFT = 4;
    static final int RIGHT_SOFT = 5;
    static final int SELECT = 7;

    /** A unit's fields. */
    static final int X = 2;
    static final int Y = 3;
    static final int FORCE = 4;
    static final int PHYSICAL = 7;
    static final int MORALE = 8;
    static final int EXPERIENCE = 9;
    static final int LEVEL = 10;
    static final int PROVISIONS = 11;
    /**
     * ACTED reads 0 until the unit has moved or fought this turn and 1 afterwards, as the
     * assertions below check it.
     */
    static final int ACTED = 12;

    @BeforeClass
    public static void start() throws Exception
    {
        // Runs once for the class: a fresh headless emulator is started and the canvas is left on
        // the main menu, screen 2.
        Game.startToMenu();
    }

    static int value(Object battle, String field) throws Exception
    {
        // Reading through Number lets a field of any integral type come back as an int.
        return ((Number) Game.get(battle, field)).intValue();
    }

    static Vector units(Object battle) throws Exception
    {
        // The battle's own Vector is returned, so adding or removing int arrays here changes the
        // battle directly.
        return (Vector) Game.get(battle, "units");
    }

    /** A new game's battle at the level, prepared and started in the canvas's order. */
    static Object newGame(int level) throws Exception
    {
        Object battle = Game.create("BattleScreen");
        // Called on the Class, so Game.call invokes releaseAssets as a static method before the
        // new battle is set up.
        Game.call(Game.type("BattleScreen"), "releaseAssets");
        Game.call(battle, "setLevel", level);
        Game.call(battle, "prepare");
        Game.call(battle, "begin");
        Game.call(battle, "startBattle");
        // One step lets a frame pass after startBattle, so the test takes over a running battle.
        Game.call(battle, "step");
        return battle;
    }

    /** A new game's battle cleared of units on a plain map, for the test to fill. */
    static Object battle(int level) throws Exception
    {
        Object battle = newGame(level);
        units(battle).removeAllElements();
        // Every tile becomes ground 0, the plain ground of the damage table, so terrain matters
        // only where a test writes a tile back.
        Arrays.fill((byte[]) Game.get(battle, "map"), (byte) 0);
        return battle;
    }

    /** side, type, x, y, force, command, military, physical, morale, experience, level, provisions, acted */
    static int[] unit(Object battle, int side, int type, int x, int y, int force) throws Exception
    {
        // The defaults are command, military, physical and morale 50, experience 0, level 1,
        // provisions 10, not acted; tests overwrite single fields afterwards.
        int[] unit = {side, type, x, y, force, 50, 50, 50, 50, 0, 1, 10, 0};
        units(battle).addElement(unit);
        return unit;
    }

    /** Puts the cursor on x, y and hands the actions to the battle. */
    static void keys(Object battle, int x, int y, int... actions) throws Exception
    {
        // The cursor is placed directly instead of being walked there by key presses.
        Game.set(battle, "cursorX", x);
        Game.set(battle, "cursorY", y);
        for (int action : actions)
        {
            // handleKey takes the action numbers declared above, not Game's key codes, and
            // bypasses the frame loop.
            Game.call(battle, "handleKey", action);
        }
    }

    /** Ends the player's turn and lets frames pass until the enemy's round is over. */
    static void endRound(Object battle) throws Exception
    {
        Game.call(battle, "confirm", 16);
        // The loop calls endTurn while side is 1 and command stays 0, so it stops when the round
        // hands back to the player or a battle end sets command; 500 frames bound it if neither
        // happens.
        for (int frame = 0; frame < 500 && value(battle, "side") == 1 && value(battle, "command") == 0; frame++)
        {
            Game.call(battle, "endTurn");
        }
    }

    @Test
    public void newGamePlaysARoundAndTheMenuWorks() throws Exception
    {
        // LEFT cycles the menu cursor, so the loop ends on entry 5, whatever entry it starts on.
        while (((Integer) Game.get(Game.canvas, "cursor")).intValue() != 5)
        {
            Game.press(Game.LEFT);
        }
        Game.press(Game.SELECT);
        Game.waitForScreen(9, 10000);
        assertNotNull(Game.get(Game.canvas, "textLines"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(5, 2000);

        Object battle = Game.get(Game.canvas, "battleScreen");
        Vector units = units(battle);
        // Index 0 is the player's infantry and index 5 the first enemy among the seven units of a
        // new game.
        int[] infantry = (int[]) units.elementAt(0);
        int[] enemy = (int[]) units.elementAt(5);
        assertEquals(7, units.size());
        assertEquals(3, value(battle, "cursorX"));

        // The sprites' blue turns into the enemy's red.
        Image[] sprites = (Image[]) Game.get(Game.type("BattleScreen"), "sprites");
        int[] pixels = new int[2];
        // getRGB copies one pixel of each sprite into pixels at offsets 0 and 1; the alpha byte is
        // masked off before comparing.
        sprites[0].getRGB(pixels, 0, 1, 0, 0, 1, 1);
        sprites[6].getRGB(pixels, 1, 1, 0, 0, 1, 1);
        assertEquals(21658, pixels[0] & 0xffffff);
        assertEquals(10092544, pixels[1] & 0xffffff);
        assertEquals(9, value(battle, "cursorY"));

        // Select, move one tile up, REST.
        Game.press(Game.SELECT);
        Game.press(Game.UP);
        Game.press(Game.SELECT);
        Game.press(Game.DOWN);
        // The infantry started at y 9, where the cursor sat, so y 8 is one tile up; REST is
        // expected to fill physical force to 100.
        assertEquals(8, infantry[Y]);
        assertEquals(100, infantry[PHYSICAL]);
        assertEquals(1, infantry[ACTED]);

        // END TURN: the enemy comes closer, provisions fall, the turn rises.
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.SELECT);
        // The enemy's round runs inside the frame loop, so the test polls side every 50 ms, up to
        // about five seconds, until the player's side is back.
        for (int wait = 0; wait < 100 && value(battle, "side") == 1; wait++)
        {
            Thread.sleep(50);
        }
        assertEquals(1, value(battle, "turn"));
        assertTrue(enemy[Y] > 0);
        assertEquals(19, infantry[PROVISIONS]);

        // MUSIC switches; HELP and back leaves the battle as it was; MAIN MENU goes to PROGRESS.
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        // isMusicOn is static on HanDynastyCanvas, and each SELECT on the MUSIC entry flips it.
        assertEquals(Boolean.TRUE, Game.call(Game.type("HanDynastyCanvas"), "isMusicOn"));
        Game.press(Game.SELECT);
        assertEquals(Boolean.FALSE, Game.call(Game.type("HanDynastyCanvas"), "isMusicOn"));
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        Game.waitForScreen(3, 2000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(5, 2000);
        // HELP is screen 3; after returning to screen 5 the short sleep lets a frame settle before
        // command, mode and the unit count are checked.
        Thread.sleep(100);
        assertEquals(0, value(battle, "command"));
        assertEquals(0, value(battle, "mode"));
        assertEquals(7, units.size());
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.UP);
        Game.press(Game.SELECT);
        Game.waitForScreen(2, 2000);
        // MAIN MENU ends on screen 2 with the cursor on entry 4, the PROGRESS entry.
        assertEquals(4, Game.get(Game.canvas, "cursor"));
    }

    @Test
    public void advantagesAndTerrainScaleTheDamage() throws Exception
    {
        // attacker type, defender type, attacker's ground, soldiers lost: the plain power of 100
        // takes 25, with one x3/2 37, with two 56, halved 12.
        int[][] cases = {{0, 0, 0, 25}, {0, 2, 0, 37}, {1, 3, 0, 37}, {1, 4, 0, 37}, {2, 1, 0, 37},
                {2, 3, 0, 37}, {2, 4, 0, 37}, {3, 0, 0, 37}, {4, 1, 0, 37}, {5, 5, 0, 37}, {4, 2, 0, 25},
                {2, 0, 1, 37}, {2, 0, 2, 37}, {2, 1, 1, 56}, {3, 1, 2, 12}, {4, 2, 2, 12}};
        Object battle = battle(0);

        for (int i = 0; i < cases.length; i++)
        {
            // Units are cleared for each case, but the map keeps the ground of the previous case,
            // so each case writes tile 5, 5, where the attacker stands.
            units(battle).removeAllElements();
            ((byte[]) Game.get(battle, "map"))[5 * 11 + 5] = (byte) cases[i][2];
            int[] attacker = unit(battle, 0, cases[i][0], 5, 5, 200);
            // A defender of 1000 survives every case, so its drop equals the soldiers lost; an
            // attacker of 200 has power 100, half its force, and plain ground gives 100 / 4 = 25.
            int[] defender = unit(battle, 1, cases[i][1], 5, 4, 1000);
            Game.call(battle, "attack", attacker, defender);
            // The message names the case, so a failing row can be found in the table.
            assertEquals("case " + i, 1000 - cases[i][3], defender[FORCE]);
        }
    }

    @Test
    public void theDefenderStrikesBackOnlyWithinItsRange() throws Exception
    {
        Object battle = battle(0);
        int[] infantry = unit(battle, 0, 0, 5, 5, 200);
        // The archers stand two tiles from the enemy and the infantry one, so only the infantry is
        // struck back and the archers keep 200.
        int[] archers = unit(battle, 0, 2, 7, 4, 200);
        int[] enemy = unit(battle, 1, 0, 5, 4, 200);

        // The enemy keeps 175 soldiers, so its power 87 strikes back 87 / 4 / 2 = 10.
        Game.call(battle, "attack", infantry, enemy);
        assertEquals(190, infantry[FORCE]);
        Game.call(battle, "attack", archers, enemy);
        assertEquals(200, archers[FORCE]);
    }

    @Test
    public void attacksNeedTenPhysicalForceAndUnitsWithoutProvisionsStay() throws Exception
    {
        Object battle = battle(0);
        int[] unit = unit(battle, 0, 0, 5, 5, 200);
        int[] enemy = unit(battle, 1, 0, 5, 4, 200);
        int[] hungry = unit(battle, 0, 0, 1, 1, 200);
        unit[PHYSICAL] = 9;
        hungry[PROVISIONS] = 0;

        keys(battle, 5, 5, SELECT, SELECT, UP);
        assertEquals("PHYSICAL FORCE TOO LOW", Game.get(battle, "message"));
        assertEquals(200, enemy[FORCE]);

        // At exactly 10 the command goes through and the message is cleared; the attack lands once
        // the enemy's tile is selected.
        unit[PHYSICAL] = 10;
        keys(battle, 5, 5, SELECT, UP);
        assertNull(Game.get(battle, "message"));
        keys(battle, 5, 4, SELECT);
        assertTrue(enemy[FORCE] < 200);
        // This attack uses up all physical force, 10 to 0, and marks the unit as acted.
        assertEquals(0, unit[PHYSICAL]);
        assertEquals(1, unit[ACTED]);

        keys(battle, 1, 1, SELECT);
        keys(battle, 1, 2, SELECT);
        assertEquals(1, value(battle, "mode"));
        // With no provisions the hungry unit stays at y 1 after its move is chosen, and the battle
        // is left in mode 1.
        assertEquals(1, hungry[Y]);
    }

    @Test
    public void experienceRaisesLevelsAndMoraleFollowsTheLosses() throws Exception
    {
        Object battle = battle(0);
        int[] veteran = unit(battle, 0, 0, 5, 5, 200);
        int[] friend = unit(battle, 0, 0, 0, 10, 200);
        int[] weak = unit(battle, 1, 0, 5, 4, 1);
        int[] other = unit(battle, 1, 0, 10, 0, 1000);
        // The recruit is on side 0 and stands next to other, so it shares the morale gain from
        // veteran's kill before its own attack.
        int[] recruit = unit(battle, 0, 0, 10, 1, 100);
        veteran[EXPERIENCE] = 90;

        // +20 for the attack passes 100, +50 for the kill; the sides' morale moves by 10.
        Game.call(battle, "attack", veteran, weak);
        assertEquals(2, veteran[LEVEL]);
        // The experience is worked as 90 + 20 = 110, which passes 100 for level 2 and leaves 10,
        // and the kill adds 50 for 60.
        assertEquals(60, veteran[EXPERIENCE]);
        assertEquals(60, veteran[MORALE]);
        assertEquals(60, friend[MORALE]);
        assertEquals(40, other[MORALE]);

        // Losing more soldiers than it killed costs the recruit 5.
        Game.call(battle, "attack", recruit, other);
        // The recruit went 50 to 60 with the kill above, then 60 - 5 = 55.
        assertEquals(55, recruit[MORALE]);
    }

    @Test
    public void roundsSpendProvisionsOrDrawThemFromAGranary() throws Exception
    {
        Object battle = battle(0);
        int[] fed = unit(battle, 0, 0, 1, 5, 200);
        int[] marching = unit(battle, 0, 0, 5, 10, 200);
        fed[PROVISIONS] = 3;
        marching[PROVISIONS] = 3;
        // The enemy is kept on the field so that the battle does not end in victory before the
        // round.
        unit(battle, 1, 0, 10, 0, 200);

        endRound(battle);
        assertEquals(1, value(battle, "turn"));
        // Standing at 1, 5, fed draws on the first granary, which reads 0 in its third field
        // afterwards; marching has no granary and spends one, 3 to 2.
        assertEquals(12, fed[PROVISIONS]);
        assertEquals(0, ((int[][]) Game.get(battle, "granaries"))[0][2]);
        assertEquals(2, marching[PROVISIONS]);
        endRound(battle);
        // The emptied granary gives nothing more, so fed spends one, 12 to 11.
        assertEquals(11, fed[PROVISIONS]);
    }

    @Test
    public void enemiesStrikeTheWeakestInRangeElseApproachAndRestWhenTired() throws Exception
    {
        Object battle = battle(0);
        int[] strong = unit(battle, 0, 0, 5, 6, 200);
        int[] weak = unit(battle, 0, 0, 5, 7, 100);
        // The enemy archers at 5, 5 reach both player units, one and two tiles away, and are
        // expected to pick weak, the one with fewer soldiers.
        unit(battle, 1, 2, 5, 5, 200);
        int[] far = unit(battle, 1, 0, 0, 0, 200);
        int[] tired = unit(battle, 1, 0, 10, 0, 200);
        tired[PHYSICAL] = 5;

        endRound(battle);
        assertEquals(200, strong[FORCE]);
        assertTrue(weak[FORCE] < 100);
        assertTrue(far[X] + far[Y] > 0);
        // The tired enemy rests instead of acting: 5 + 30 = 35.
        assertEquals(35, tired[PHYSICAL]);
    }

    @Test
    public void victoryBringsTheNextLevelOrTheEndingAndDefeatEndsTheGame() throws Exception
    {
        // Level 0 is expected to move on to level 1 with seven fresh units, and level 18 to set
        // command 3 instead.
        int[] levels = {0, 18};
        for (int i = 0; i < 2; i++)
        {
            Object battle = battle(levels[i]);
            unit(battle, 0, 0, 5, 5, 200);
            unit(battle, 1, 0, 5, 4, 1);
            keys(battle, 5, 5, SELECT, SELECT, UP);
            // The one-soldier enemy falls to the attack, and with it the enemy side's last unit.
            keys(battle, 5, 4, SELECT);
            assertEquals("VICTORY", Game.get(battle, "message"));
            keys(battle, 5, 5, SELECT);

            if (i == 0)
            {
                assertEquals(1, value(battle, "level"));
                assertEquals(1, value(battle, "terrain"));
                assertEquals(7, units(battle).size());
            }
            else
            {
                assertEquals(3, value(battle, "command"));
            }
        }

        Object battle = battle(0);
        unit(battle, 0, 0, 5, 5, 1);
        unit(battle, 1, 5, 5, 4, 200);
        endRound(battle);
        // A one-soldier unit beside an enemy of type 5 is lost in the enemy's round, and command 2
        // then marks the defeat.
        assertEquals(2, value(battle, "command"));
    }
}
