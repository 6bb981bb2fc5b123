/*
 * Robolectric tests of validate, which checks a CatalogSubmission and returns messages keyed by
 * (catalog id, item id), with a null item id for catalog-level messages. Each test method gets its
 * own instance, built from the Peers context and closed in tearDown. The tests cover missing
 * setters, malformed ids, empty catalogs, per-type item limits, odd timestamps and the debug zip
 * validate leaves in the cache directory. They also check ApplePodcastCategory name parsing.
 * Catalogs come from SubmitTest's helpers, so episode(...) is a valid item and each faulty item is
 * built by hand.
 */
package io.branch.engage.conduit.source

import android.content.Intent
import android.net.Uri
import io.branch.engage.conduit.Peers
import io.branch.engage.conduit.Peers.Companion.eventually
import io.branch.engage.conduit.source.SubmitTest.Companion.episode
import io.branch.engage.conduit.source.SubmitTest.Companion.episodeCatalog
import io.branch.engage.conduit.source.internal.ContextNeededForCreateV2
import io.branch.engage.conduit.source.internal.Message
import io.branch.engage.conduit.source.internal.convertToSerial
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ValidateTest {
    @get:Rule
    val peers = Peers()
    /**
     * peers is declared above, so its context is already set when this initializer runs.
     */
    private val instance = BranchDynamicDataInstance(peers.context, SubmitTest.KEY)

    @After
    fun tearDown() = instance.close()

    /**
     * Only the given type's entry in the submission's catalogs map is filled, and other types stay
     * absent.
     */
    private fun validate(type: CatalogType, vararg catalogs: Catalog) =
        instance.validate(CatalogSubmission().apply { this.catalogs[type] = catalogs.toList() })

    /**
     * Rank follows id order: e1 gets rank 1, and so on up to e27 with rank 27.
     */
    private fun ranked(count: Int) = (1..count).map { episode("e$it").setRank(it.toLong()) }

    @Test
    fun validateReportsTheFirstMissingSetterOfEachItemAndZipsTheResult() {
        // A CONTINUE file already written: the zip carries its header and content too.
        runBlocking {
            val written = listOf(episodeCatalog("old", episode("e0")))
            // performSend = false writes the CONTINUE file without calling a sink, and it is this
            // file's header and content the zip must then contain.
            instance.submitCatalogsInternal(CatalogType.CONTINUE.toSerial(), written.convertToSerial(ContextNeededForCreateV2(CatalogType.CONTINUE)).first, performSend = false)
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("app://x"))
        // Each faulty item sets one more setter than the one before it, and only the first missing
        // setter per item is reported: name, then intent, then icon.
        val catalog = episodeCatalog(
            "c", episode("good"),
            PodcastEpisode("noName"),
            PodcastEpisode("noIntent").setName("n"),
            PodcastEpisode("noIcon").setName("n").setOpensDirectlyTo(intent),
        )

        val messages = validate(CatalogType.CONTINUE, catalog)

        // The good item has no key at all, so valid items add nothing to the map.
        assertEquals(
            mapOf(
                ("c" to "noName") to listOf(Message.MissingRequiredField("setName")),
                ("c" to "noIntent") to listOf(Message.MissingRequiredField("setOpensDirectlyTo")),
                ("c" to "noIcon") to listOf(Message.MissingRequiredField("setIcon")),
            ),
            messages
        )
        val zip = File(peers.context.cacheDir, "conduit-debug.zip")
        // The zip may be absent or unreadable when validate returns, so runCatching turns a failed
        // open into null and the read is tried again.
        val entries = eventually {
            runCatching { ZipFile(zip).use { z -> z.entries().toList().associate { it.name to z.getInputStream(it).reader().readText() } } }
                .getOrNull()
        }
        // containsAll allows the zip to hold more entries than those listed.
        assertTrue(entries.keys.containsAll(listOf("timestamp", "validationOuput", "validationMessages",
            "CONTINUE.catalogs.header.json", "CONTINUE.catalogs.content.json", "branch/conduit/continue.catalogs")))
        val output = entries.getValue("validationOuput")
        // The output lists only items that passed: good is in it and noIcon is not.
        assertTrue("\"good\"" in output)
        assertFalse("\"noIcon\"" in output)
    }

    @Test
    fun malformedIdsEmptyCatalogsAndMissingLabels() {
        val messages = validate(
            CatalogType.CONTINUE,
            episodeCatalog(" ", episode("")),
            episodeCatalog("allBad", PodcastEpisode("x")),
            PodcastEpisodeCatalog("noLabel").addItem(episode("y")),
        )
        // A blank catalog id gives MalformedId at catalog level, and the empty item id gives its
        // own MalformedId under the key (" ", "").
        assertEquals(listOf(Message.MalformedId), messages[" " to null])
        assertEquals(listOf(Message.MalformedId), messages[" " to ""])
        // The only item in allBad has no setters at all, so the catalog has no valid item and the
        // message sits at catalog level.
        assertEquals(listOf(Message.NoValidItemsInCatalog), messages["allBad" to null])
        assertEquals(listOf(Message.MissingRequiredField("setLabel")), messages["noLabel" to null])
        // An empty submission gives an empty map, not null.
        assertEquals(emptyMap<Pair<String?, String?>, List<Message>>(), instance.validate(CatalogSubmission()))
    }

    @Test
    fun itemLimitsDependOnTheCatalogType() {
        // Twenty-seven items are passed in reverse, ranks 27 down to 1. The dropped ones are e26
        // and e27, the two highest ranks, so rank rather than input order decides what stays, and
        // CONTINUE keeps 25.
        val overHardLimit = validate(CatalogType.CONTINUE, episodeCatalog("c", *ranked(27).reversed().toTypedArray()))
        assertEquals(listOf(Message.DroppingExcessItems(listOf("e26", "e27"))), overHardLimit["c" to null])

        val nearHardLimit = validate(CatalogType.USER_LIBRARY, episodeCatalog("c", *ranked(101).toTypedArray()))
        // USER_LIBRARY's hard limit is 200, and 101 items already draw the warning, while 100
        // items on the next line draw none.
        assertEquals(listOf(Message.ApproachingHardLimitOfItems(101, 200)), nearHardLimit["c" to null])
        assertNull(validate(CatalogType.USER_LIBRARY, episodeCatalog("c", *ranked(100).toTypedArray()))["c" to null])
    }

    @Test
    fun oddReleaseTimestampsAreFlagged() {
        // Thirty 365-day years in milliseconds, with leap days ignored.
        val thirtyYearsAgo = System.currentTimeMillis() - 30L * 365 * 24 * 3600 * 1000
        val messages = validate(
            CatalogType.CONTINUE,
            episodeCatalog("c", episode("zero").setReleaseTimestamp(0), episode("old").setReleaseTimestamp(thirtyYearsAgo)),
        )
        // Zero counts as non-positive, while thirty years back is positive but still flagged as
        // strange.
        assertEquals(listOf(Message.NegativeOrZeroTimestamp("setReleaseTimestamp")), messages["c" to "zero"])
        assertEquals(listOf(Message.TimeHasStrangeValue("setReleaseTimestamp")), messages["c" to "old"])
    }

    @Test
    fun applePodcastCategoryNames() {
        // valueOfSafe maps display names, including the HTML-escaped &amp; form, to constants, and
        // gives null for an unknown name instead of throwing.
        assertEquals(ApplePodcastCategory.HEALTH_AND_FITNESS, ApplePodcastCategory.valueOfSafe("Health & Fitness"))
        assertEquals(ApplePodcastCategory.TV_AND_FILM, ApplePodcastCategory.valueOfSafe("TV &amp; Film"))
        assertEquals(ApplePodcastCategory.STAND_UP, ApplePodcastCategory.valueOfSafe("Stand-Up"))
        assertNull(ApplePodcastCategory.valueOfSafe("Knitting"))
    }
}
