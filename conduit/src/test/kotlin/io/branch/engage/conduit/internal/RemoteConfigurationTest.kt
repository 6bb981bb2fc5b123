/*
 * Checks which installed sink determineTargetSink picks from a hashed priority list. Each
 * configuration is built directly, with no package signatures, so only installation, list order
 * and the default-launcher flag matter.
 */
package io.branch.engage.conduit.internal

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import io.branch.engage.conduit.Peers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteConfigurationTest {
    @get:Rule
    val peers = Peers()

    /**
     * Package names are hashed the way the configuration stores them. Leaving
     * prioritizeDefaultLauncher null tests its default.
     */
    private fun targetSink(priority: List<String>, prioritizeDefaultLauncher: Boolean? = null) =
        RemoteConfiguration(
            peers.context,
            RawRemoteConfiguration(
                Metadata(Peers.LAST_UPDATED),
                emptyMap(),
                sourceConfig = SourceConfig(
                    prioritizeDefaultLauncher = prioritizeDefaultLauncher,
                    sinkPackagePriority = priority.map { it.toPackageHash() }
                )
            )
        ).determineTargetSink()

    @Test
    fun sinkIsTheDefaultLauncherWhenListedElseTheFirstInstalledInPriority() {
        val launcher = "com.example.launcher"
        val other = "com.example.other"
        // Nothing is installed yet, so no listed package qualifies and the result is null.
        assertNull(targetSink(listOf(launcher, other)))

        peers.installSink(launcher, 10_100)
        peers.installSink(other, 10_101)
        // The uninstalled package is skipped, and other wins because it comes before launcher in
        // the list.
        assertEquals(other, targetSink(listOf("com.example.missing", other, launcher)))

        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        @Suppress("DEPRECATION")
        shadowOf(peers.context.packageManager).addResolveInfoForIntent(home, ResolveInfo().also {
            it.activityInfo = ActivityInfo().also { a -> a.packageName = launcher; a.name = "Home" }
        })
        // Once launcher resolves the HOME intent, it wins even though it is listed second.
        assertEquals(launcher, targetSink(listOf(other, launcher)))
        // With the flag off, list order decides again.
        assertEquals(other, targetSink(listOf(other, launcher), prioritizeDefaultLauncher = false))
        // The default launcher is not chosen when it is missing from the list.
        assertEquals(other, targetSink(listOf(other)))
    }
}
