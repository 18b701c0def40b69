/*
 * The start: does LSPosed's part on Robolectric. Loads the module that java_init.list names into
 * a stand-in system_server (process system_server), hands it the class loader through
 * onSystemServerStarting and onPackageLoaded("android"), then advances Robolectric's clock in step
 * with real time for -Dstart.seconds seconds so that the ticker runs, and prints the state file.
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
        repeat(System.getProperty("start.seconds", "30").toInt()) {
            Thread.sleep(1000)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        println("---- ${Config.STATE}\n" + File(Config.STATE).readText())
    }
}
