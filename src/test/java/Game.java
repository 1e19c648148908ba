import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Kiel in a headless MicroEmulator as the README's start command does. The emulator loads
 * the game through its own class loader, so the tests reach the game's classes by reflection.
 */
final class Game
{
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static Object canvas;

    /**
     * Starts the MIDlet and answers the sound prompt with NO, which opens the main menu.
     */
    static void startToMenu() throws Exception
    {
        Headless.main(new String[]{"--classpath", "target/classes", "Kiel"});
        canvas = get(MIDletBridge.getCurrentMIDlet(), "canvas");
        waitForScreen(1, 10000);
        press(RIGHT_SOFT);
        waitForScreen(2, 2000);
    }

    static int screen() throws Exception
    {
        return ((Number) get(canvas, "screenId")).intValue();
    }

    /**
     * Waits until the screen is shown and its first frame is over, so that what the frame loop
     * set up along with the screen is in place.
     */
    static void waitForScreen(int screen, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;

        while (screen() != screen || ((Long) get(canvas, "elapsedTicks")).longValue() == 0)
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("screen " + screen() + " instead of " + screen);
            }
            Thread.sleep(10);
        }
    }

    /**
     * Presses a key and holds it until the frame loop has taken it, then lets a frame pass.
     */
    static void press(int keyCode) throws Exception
    {
        call(canvas, "keyPressed", keyCode);
        for (int wait = 0; ((Integer) get(canvas, "keyAction")).intValue() != -1; wait++)
        {
            if (wait > 400)
            {
                throw new AssertionError("key " + keyCode + " not taken");
            }
            Thread.sleep(5);
        }
        call(canvas, "keyReleased", keyCode);
        Thread.sleep(60);
    }

    static Class type(String name) throws Exception
    {
        return Class.forName(name, true, canvas.getClass().getClassLoader());
    }

    static Object create(String name) throws Exception
    {
        return type(name).newInstance();
    }

    /** A field of an object, or a static one where target is a Class. */
    static Object get(Object target, String name) throws Exception
    {
        return field(target, name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception
    {
        field(target, name).set(target, value);
    }

    private static Field field(Object target, String name) throws Exception
    {
        Field field = (target instanceof Class ? (Class) target : target.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object call(Object target, String name, Object... args) throws Exception
    {
        Class type = target instanceof Class ? (Class) target : target.getClass();

        for (; type != null; type = type.getSuperclass())
        {
            for (Method method : type.getDeclaredMethods())
            {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
                {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }

        throw new NoSuchMethodException(name);
    }
}
