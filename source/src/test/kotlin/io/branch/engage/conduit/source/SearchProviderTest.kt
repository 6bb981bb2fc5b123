/*
 * Tests that BranchDynamicDataInstance finds a search provider only through the class name in the
 * app context's string resource. It builds the provider with that context and closes it after the
 * check. A ContextWrapper plays an app whose resources override the library's string.
 */
package io.branch.engage.conduit.source

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import io.branch.engage.conduit.Peers
import io.branch.engage.conduit.schema.v1.CatalogSerialV1
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchProviderTest {
    @get:Rule
    val peers = Peers()

    /** An app context whose own strings.xml overrides the library's provider class name. */
    class AppContext(base: Context, private val providerClass: String) : ContextWrapper(base) {
        // Returning itself keeps the overriding resources in place when getApplicationContext is
        // called on it.
        override fun getApplicationContext() = this

        @Suppress("DEPRECATION")
        override fun getResources() = object : Resources(baseContext.assets, baseContext.resources.displayMetrics, baseContext.resources.configuration) {
            // Only the provider class string is replaced; every other id falls through to the real
            // resources.
            override fun getString(id: Int) =
                if (id == R.string.__branch_engage_search_provider_class) providerClass else super.getString(id)
        }
    }

    class AppSearchProvider(context: Context) : SearchProvider(context) {
        init {
            // Records the context it received, so the test can check which context the library
            // passed in.
            created = this.context
        }

        override fun search(queryInput: String): CatalogSerialV1? = null

        override fun close() {
            // Sets the flag that the test checks to confirm the instance was closed after being
            // built.
            closed = true
        }

        companion object {
            var created: Context? = null
            var closed = false
        }
    }

    private fun canInstantiate(context: Context) =
        BranchDynamicDataInstance(context, SubmitTest.KEY).use { it.canInstantiateSearchProvider() }

    @Test
    fun searchProviderNamedByTheAppsResources() {
        // The library's own resources name no loadable provider, so the check fails.
        assertFalse(canInstantiate(peers.context))

        val app = AppContext(peers.context, AppSearchProvider::class.java.name)
        assertTrue(canInstantiate(app))
        assertEquals(app, AppSearchProvider.created)
        assertTrue(AppSearchProvider.closed)

        // A class name that does not load makes the check false instead of throwing.
        assertFalse(canInstantiate(AppContext(peers.context, "com.example.NoSuchProvider")))
    }
}
