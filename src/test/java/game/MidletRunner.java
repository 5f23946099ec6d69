package game;

import java.io.File;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts game.Gamelet in MicroEmulator's headless mode on a 128x128 device, then runs the test
 * class as loaded by the MIDlet's own class loader, so the test sees the game's classes and the
 * game finds /mj the way it does on the device.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
    public MidletRunner(Class<?> testClass) throws InitializationError {
        super(reload(testClass));
    }

    private static Class<?> reload(Class<?> testClass) throws InitializationError {
        try {
            MIDletClassLoader loader = (MIDletClassLoader) start().getClass().getClassLoader();
            // JUnit's annotations must be the runner's own, and the bridge the emulator's, so the
            // MIDlet loader leaves them to its parent.
            for (String name : new String[] { "org.junit.Test", "org.junit.runner.RunWith",
                    "org.microemu.MIDletBridge" })
                loader.disableClassPreporcessing(name);
            return Class.forName(testClass.getName(), true, loader);
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    private static synchronized MIDlet start() throws InterruptedException {
        if (MIDletBridge.getCurrentMIDlet() == null)
            Headless.main(new String[] { "--quiet", "--appclassloader", "delegating", "--appclasspath",
                    "target/classes" + File.pathSeparator + "target/test-classes",
                    "--resizableDevice", "128", "128", "game.Gamelet" });
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++)
            Thread.sleep(50);
        return MIDletBridge.getCurrentMIDlet();
    }
}
