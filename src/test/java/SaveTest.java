import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SAVE writes a slot of RecordStore "ki", and a battle loaded from it in the canvas's order comes
 * back as it was saved.
 */
public class SaveTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Game.startToMenu();
    }

    /** MENU, SAVE, then PROGRESS ONE or TWO. */
    private static void save(Object battle, int slot) throws Exception
    {
        BattleTest.keys(battle, 0, 0, BattleTest.LEFT_SOFT, BattleTest.DOWN, BattleTest.SELECT);
        BattleTest.keys(battle, 0, 0, slot == 1 ? BattleTest.DOWN : -1, BattleTest.SELECT);
        assertEquals("SAVED", Game.get(battle, "message"));
        BattleTest.keys(battle, 0, 0, BattleTest.SELECT);
    }

    private static byte[] record(int id) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("ki", true);
        byte[] record = store.getRecord(id);
        store.closeRecordStore();
        return record;
    }

    /** Loads a slot as the canvas does: level from its first record, turn from its sixth. */
    private static Object load(int slot) throws Exception
    {
        Object battle = Game.create("BattleScreen");
        byte[] last = record(slot * 6 + 6);
        Game.call(Game.type("BattleScreen"), "releaseAssets");
        Game.call(battle, "setLevel", (int) record(slot * 6 + 1)[0]);
        Game.call(battle, "prepare");
        Game.call(battle, "begin");
        Game.call(battle, "startCampaign", slot, last[last.length - 1] != 0);
        return battle;
    }

    private static void assertSameBattle(Object saved, Object loaded) throws Exception
    {
        assertTrue(Arrays.deepEquals(BattleTest.units(saved).toArray(), BattleTest.units(loaded).toArray()));
        assertTrue(Arrays.deepEquals((int[][]) Game.get(saved, "granaries"), (int[][]) Game.get(loaded, "granaries")));
        assertArrayEquals((byte[]) Game.get(saved, "map"), (byte[]) Game.get(loaded, "map"));
        assertEquals(Game.get(saved, "turn"), Game.get(loaded, "turn"));
    }

    @Test
    public void slotsAreWrittenAndLoadedBack() throws Exception
    {
        // A move, a rest and a round, then slot TWO into the empty store.
        Object battle = BattleTest.newGame(0);
        BattleTest.keys(battle, 3, 9, BattleTest.SELECT);
        BattleTest.keys(battle, 1, 5, BattleTest.SELECT, BattleTest.DOWN);
        BattleTest.endRound(battle);
        save(battle, 1);
        assertEquals(12, RecordStore.openRecordStore("ki", true).getNumRecords());
        assertEquals(-1, record(1)[0]);
        assertEquals(0, record(7)[0]);
        assertEquals(1, record(12)[record(12).length - 1]);
        assertSameBattle(battle, load(1));

        // Slot ONE is replaced by the later save.
        save(battle, 0);
        BattleTest.endRound(battle);
        save(battle, 0);
        assertEquals(12, RecordStore.openRecordStore("ki", true).getNumRecords());
        assertEquals(2, record(6)[record(6).length - 1]);
        assertSameBattle(battle, load(0));

        // A save in turn 0 loads as the level's start.
        Object prelude = BattleTest.newGame(0);
        BattleTest.keys(prelude, 3, 9, BattleTest.SELECT);
        BattleTest.keys(prelude, 3, 8, BattleTest.SELECT, BattleTest.DOWN);
        save(prelude, 0);
        assertEquals(0, record(6)[0]);
        assertSameBattle(BattleTest.newGame(0), load(0));
    }
}
