/*
 * Checks that main-menu entry 0 ends the MIDlet: the cursor is walked there with RIGHT and
 * selected, and afterwards MicroEmulator must report a different current MIDlet.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void menuEntryZeroEndsTheMidlet() throws Exception
    {
        Game.startToMenu();
        Object kiel = MIDletBridge.getCurrentMIDlet();

        while (((Integer) Game.get(Game.canvas, "cursor")).intValue() != 0)
        {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.SELECT);
        Thread.sleep(500);
        assertNotSame(kiel, MIDletBridge.getCurrentMIDlet());
    }
}
