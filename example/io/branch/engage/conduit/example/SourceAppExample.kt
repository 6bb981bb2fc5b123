/*
 * Runs a podcast source app end to end under Robolectric. Peers plays the host, and the app
 * initializes the library with a key and downloads the configuration. It then builds a Continue
 * catalog of two episodes, validates it, submits it and prints the resulting state. Results go to
 * stdout, and nothing is asserted.
 */
package io.branch.engage.conduit.example

import android.content.Intent
import android.net.Uri
import io.branch.engage.conduit.Peers
import io.branch.engage.conduit.Peers.Companion.SINK
import io.branch.engage.conduit.internal.ConduitConsts
import io.branch.engage.conduit.source.BranchDynamicData
import io.branch.engage.conduit.source.CatalogSubmission
import io.branch.engage.conduit.source.CatalogType
import io.branch.engage.conduit.source.Image
import io.branch.engage.conduit.source.PodcastEpisode
import io.branch.engage.conduit.source.PodcastEpisodeCatalog
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/**
 * A podcast app as a source, under Robolectric as the Android host: `mvn -B -Pexample test`.
 */
@RunWith(RobolectricTestRunner::class)
class SourceAppExample {
    @Test
    fun main() = Peers().use { host ->
        // The host's part: the config server (its URL set as conduit.config.url), the sink app,
        // and Android telling the source's provider who calls it.
        host.installSink()
        // Makes the source's own provider see the sink as its caller. The provider refuses callers
        // it cannot verify.
        shadowOf(ShadowContentResolver.getProvider(ConduitConsts.createSourceCallUri(host.context.packageName)))
            .setCallingPackage(SINK)

        // The app's part.
        val engage = BranchDynamicData.getOrInit(host.context, "key_example")
        // A forced, synchronous download, so the sink's certificate is on record before the
        // submit.
        engage.forceConfigDownload_sync()

        val submission = CatalogSubmission().setContinue(listOf(
            PodcastEpisodeCatalog("continue-listening").setLabel("Continue listening")
                .addItem(episode("ep-1").setIcon(Image.WebUrl("https://example.com/ep-1.png", 1 to 1)))
                .addItem(episode("ep-2"))
        ))
        println("validate: ${engage.validate(submission)}")

        // submit and getEngageDataState suspend, so they run inside runBlocking.
        runBlocking {
            println("submit: isSuccess=${engage.submit(submission).isSuccess}")
            println("state: ${engage.getEngageDataState(CatalogType.CONTINUE)}")
        }
    }

    private fun episode(id: String) = PodcastEpisode(id).setName("Episode $id")
        .setOpensDirectlyTo(Intent(Intent.ACTION_VIEW, Uri.parse("podcasts://episode/$id")))
}
