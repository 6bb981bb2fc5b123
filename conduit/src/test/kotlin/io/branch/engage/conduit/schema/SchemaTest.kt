/*
 * Checks how a ModelVersion travels through Bundles and content URIs and how it prints. Also
 * checks how ContentType values parse from their "Category:Name" strings and serialize back to
 * them through the shared json instance.
 */
package io.branch.engage.conduit.schema

import android.net.Uri
import android.os.Bundle
import io.branch.engage.conduit.json
import io.branch.engage.conduit.schema.ModelVersionUtils.appendVersionParameters
import io.branch.engage.conduit.schema.ModelVersionUtils.getModelVersion
import io.branch.engage.conduit.schema.ModelVersionUtils.withModelVersion
import io.branch.engage.conduit.schema.v2.MODEL_VERSION_2
import kotlinx.serialization.builtins.ListSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SchemaTest {
    @Test
    fun modelVersionsTravelInBundlesAndUris() {
        val version = ModelVersion.ofStable(2, 7)
        assertEquals(version, Bundle().withModelVersion(version).getModelVersion())
        // A bare "version" string of 1 in a Bundle reads as unstable 1.0.
        assertEquals(ModelVersion.ofUnstable(1, 0), Bundle().apply { putString("version", "1") }.getModelVersion())
        // A Bundle with no version data gives null rather than a default.
        assertNull(Bundle().getModelVersion())

        val file = Uri.parse("content://app.branch.engage.source.provider/CONTINUE")
        assertEquals(version, ModelVersionUtils.fromUri(file.buildUpon().appendVersionParameters(version).build()))
        // A bare version query of 2 maps to MODEL_VERSION_2, whose text form 2.0+ differs from the
        // stable form 2.7.
        assertEquals(MODEL_VERSION_2, ModelVersionUtils.fromUri(file.buildUpon().appendQueryParameter("version", "2").build()))
        // A URI with no version parameters gives null.
        assertNull(ModelVersionUtils.fromUri(file))
        assertEquals("2.7", version.toString())
        assertEquals("2.0+", MODEL_VERSION_2.toString())
    }

    @Test
    fun contentTypesParseFromTheirSerializedNames() {
        // Known names resolve to singleton objects, hence assertSame.
        assertSame(ContentType.Audio.PodcastEpisode, ContentTypeUtils.fromStringSerialization("Audio:PodcastEpisode"))
        // An unknown name inside a known category becomes that category's Other, which keeps only
        // the name.
        assertEquals(ContentType.Audio.Other("Radio"), ContentTypeUtils.fromStringSerialization("Audio:Radio"))
        // A leading Unknown: is stripped, so the remainder resolves as Video:Film.
        assertSame(ContentType.Video.Film, ContentTypeUtils.fromStringSerialization("Unknown:Video:Film"))
        // An unknown category falls back to Unknown.Other, which holds the whole string.
        assertEquals(ContentType.Unknown.Other("Foo:Bar"), ContentTypeUtils.fromStringSerialization("Foo:Bar"))

        val types = ListSerializer(ContentType.serializer())
        val list = listOf(ContentType.Calendar.Task, ContentType.Text.Other("Poem"))
        // Each value serializes to the same "Category:Name" text that parsing accepts, so the list
        // round-trips.
        assertEquals("[\"Calendar:Task\",\"Text:Poem\"]", json.encodeToString(types, list))
        assertEquals(list, json.decodeFromString(types, json.encodeToString(types, list)))
    }
}
