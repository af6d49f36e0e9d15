/*
 * Starts MainActivity under Robolectric, optionally after faking a finished setup and navigating
 * to a route. It then writes a PNG of the decor view under target/ and prints the current route
 * and every text in the Compose semantics trees. start() sets the order: device state first, so
 * the activity sees it when it is created, then build, idle, navigate, idle, draw and print.
 */
package eu.lorvitro

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.view.View
import android.view.ViewGroup
import eu.lorvitro.enforcement.BlockerDeviceAdminReceiver
import eu.lorvitro.service.BlockerAccessibilityService
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): the real app, as the manifest declares it (BlockerApplication,
 * MainActivity), started by Robolectric, which stands in for the Android device here. Only the
 * host's part lives here: the device state, the route, the picture and the texts.
 *
 * `mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart.state=fresh|setup-done -Dstart.route=<route>`
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {

    @Test
    fun start() {
        // Only the exact value setup-done changes the device state. Any other value only names the
        // output file.
        val state = System.getProperty("start.state", "fresh")
        // With an empty route, the default, the app stays on its start destination.
        val route = System.getProperty("start.route", "")
        if (state == "setup-done") grantSetup()

        // setup() takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        if (route.isNotEmpty()) {
            // navigate throws if the route is not a destination in the graph, which fails the
            // test.
            activity.navController!!.navigate(route)
            idle()
        }

        val decor = activity.window.decorView
        // The bitmap takes the decor's laid-out size, which follows the configured w411dp-h891dp
        // qualifiers.
        val picture = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(picture))
        // For example, setup-done with route settings gives target/start-setup-done-settings.png,
        // and fresh with no route gives target/start-fresh.png.
        val file = File("target/start-$state${if (route.isEmpty()) "" else "-$route"}.png")
        file.parentFile?.mkdirs()
        // The quality argument has no effect on lossless PNG output.
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("== ${activity.navController!!.currentDestination?.route} screen, picture: ${file.absolutePath}")
        // Each Compose root is walked from its unmerged semantics root, so texts that merging
        // would combine are printed one per line.
        roots(decor).forEach { root -> texts(root.semanticsOwner.unmergedRootSemanticsNode).forEach(::println) }
    }

    /** Device admin active, battery exemption, accessibility service on, WRITE_SECURE_SETTINGS granted. */
    private fun grantSetup() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setActiveAdmin(ComponentName(app, BlockerDeviceAdminReceiver::class.java))
        shadowOf(app.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(app.packageName, true)
        // PermissionsHelper.isAccessibilityEnabled splits this setting on ':' and compares
        // component names, so the single flattened name written here is enough.
        Settings.Secure.putString(
            app.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, BlockerAccessibilityService::class.java).flattenToString()
        )
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_SECURE_SETTINGS)
    }

    /**
     * Five 100 ms steps move the main looper's clock 500 ms in total. This runs posted tasks and
     * any delayed ones that fall due, so composition and navigation settle before drawing.
     */
    private fun idle() {
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        }
    }

    /**
     * Depth-first over the view tree. A RootForTest view is returned without looking at its
     * children.
     */
    private fun roots(view: View): List<RootForTest> = when (view) {
        is RootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Collects a node's Text values, then its EditableText if present, then recurses into its
     * children, so the output follows the semantics tree's order.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.children.flatMap { texts(it) }
}
