/*
 * Checks SKILL's duel. The battle is built with BattleTest's helpers and the challenge is issued
 * through handleKey. The test then makes the duel's setup calls itself and presses SELECT until
 * the duel leaves mode 8. It checks that exactly one officer is gone, that the winner's side
 * gained morale and that a bystander is unchanged. It then checks that SKILL is refused for low
 * physical force or when no enemy is adjacent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SKILL's PK duel, run in the canvas's order: command 1, prepare, begin, startDuel, step, selects.
 */
public class DuelTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.startToMenu();
    }

    @Test
    public void theLoserLeavesAndTheBattleStaysAsItWas() throws Exception
    {
        Object battle = BattleTest.battle(0);
        int[] challenger = BattleTest.unit(battle, 0, 0, 5, 5, 200);
        int[] opponent = BattleTest.unit(battle, 1, 0, 5, 4, 200);
        int[] bystander = BattleTest.unit(battle, 0, 1, 8, 8, 200);
        BattleTest.unit(battle, 1, 1, 0, 0, 200);
        bystander[BattleTest.ACTED] = 1;
        // The copy is compared after the duel once its morale is copied over, because the
        // bystander's side may gain morale.
        int[] before = bystander.clone();

        BattleTest.keys(battle, 5, 5, BattleTest.SELECT, BattleTest.SELECT, BattleTest.LEFT);
        BattleTest.keys(battle, 5, 4, BattleTest.SELECT);
        // SELECT, SELECT, LEFT chooses SKILL, and selecting the adjacent enemy at 5, 4 sets
        // command 1.
        assertEquals(1, BattleTest.value(battle, "command"));

        Game.call(battle, "prepare");
        Game.call(battle, "begin");
        Game.call(battle, "startDuel");
        Game.call(battle, "step");
        // All four units are still on the field while the duel runs.
        assertEquals(4, BattleTest.units(battle).size());
        // The presses are bounded at 1000 so that a duel that never ends fails the test instead of
        // hanging it.
        for (int select = 0; select < 1000 && BattleTest.value(battle, "mode") == 8; select++)
        {
            Game.call(battle, "handleKey", BattleTest.SELECT);
        }

        // Exactly one officer fell; the winner's side gained morale, the rest is untouched.
        Vector units = BattleTest.units(battle);
        int[] winner = units.contains(challenger) ? challenger : opponent;
        assertEquals(3, units.size());
        assertTrue(units.contains(challenger) != units.contains(opponent));
        assertEquals(60, winner[BattleTest.MORALE]);
        assertEquals(1, challenger[BattleTest.ACTED]);
        before[BattleTest.MORALE] = bystander[BattleTest.MORALE];
        assertTrue(Arrays.equals(before, bystander));
        assertEquals(0, BattleTest.value(battle, "mode"));
    }

    @Test
    public void skillIsRefusedWhenTiredOrAlone() throws Exception
    {
        Object battle = BattleTest.battle(0);
        int[] tired = BattleTest.unit(battle, 0, 0, 5, 5, 200);
        BattleTest.unit(battle, 1, 0, 5, 4, 200);
        BattleTest.unit(battle, 0, 0, 9, 9, 200);
        // A physical force of 29 is refused.
        tired[BattleTest.PHYSICAL] = 29;

        BattleTest.keys(battle, 5, 5, BattleTest.SELECT, BattleTest.SELECT, BattleTest.LEFT);
        assertEquals("PHYSICAL FORCE TOO LOW", Game.get(battle, "message"));
        BattleTest.keys(battle, 5, 5, BattleTest.SELECT, BattleTest.RIGHT_SOFT, BattleTest.RIGHT_SOFT);
        BattleTest.keys(battle, 9, 9, BattleTest.SELECT, BattleTest.SELECT, BattleTest.LEFT);
        // The unit at 9, 9 has no enemy beside it, so the refusal names that, and command stays 0
        // with no duel started.
        assertEquals("NO ENEMY ADJACENT", Game.get(battle, "message"));
        assertEquals(0, BattleTest.value(battle, "command"));
    }
}
