/*
 * The start: does LSPosed's part on Robolectric. Loads the module that java_init.list names into
 * a stand-in system_server (process system_server), hands it the class loader through
 * onSystemServerStarting and onPackageLoaded("android"), calls the focus and display hooks as
 * system_server would (an activity record of com.example.game, a screen that is on), then
 * advances Robolectric's clock in step with real time for -Dstart.seconds seconds so that the
 * ticker runs, and prints the state file.
 */
import android.os.Looper
import com.galdalix.schedbrain.Config
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Framework
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val framework = Framework()
        val cl = javaClass.classLoader!!
        framework.loadModules("system_server", true)
        framework.systemServerStarting(cl)
        framework.packageLoaded("android", cl)
        framework.call("com.android.server.wm.DisplayContent", "setFocusedApp", null, ActivityRecord("com.example.game"))
        framework.call("com.android.server.display.DisplayPowerController", "updatePowerState", DisplayPowerController())
        repeat(System.getProperty("start.seconds", "30").toInt()) {
            Thread.sleep(1000)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        println("---- ${Config.STATE}\n" + File(Config.STATE).readText())
    }
}

/** system_server's objects, with the fields that the engine reads. */
class ActivityRecord(@JvmField val packageName: String)

class DisplayPowerController {
    class PowerState(@JvmField val mScreenState: Int)
    @JvmField val mPowerState = PowerState(2)
}
