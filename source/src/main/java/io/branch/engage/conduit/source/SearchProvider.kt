package io.branch.engage.conduit.source

import android.content.Context
import android.util.Log
import io.branch.engage.conduit.schema.v1.CatalogSerialV1
import java.io.Closeable

/**
 * Extend this class to make your content searchable by a user string query.
 *
 * Register your implementation of SearchProvider in your `strings.xml` file by replacing the value
 * of R.string.__branch_engage_search_provider_class with your fully-qualified package path to your
 * SearchProvider implementation so that it can be instantiated at runtime.
 */
public abstract class SearchProvider(context: Context) : Closeable {
    /**
     * The Application Context in which this search provider implementation is running.
     */
    protected var context: Context = context.applicationContext

    /**
     * Search through your entire library of content to see if there is a good match for a
     * human-generated language query.
     */
    public abstract fun search(queryInput: String): CatalogSerialV1?

    /**
     * Implementations should perform one-time cleanup here. For example, closeable resources such
     * as sqlite [android.database.Cursor]'s or [android.database.sqlite.SQLiteDatabase]'s.
     */
    public abstract override fun close()

    internal companion object {
        private const val TAG = "CSRC-SearchProvider";

        /**
         * Create a new instance of a [SearchProvider] from its configured fully-qualified class name.
         */
        fun newInstance(context: Context): SearchProvider? {
            // A blank value means no provider is configured, so no reflection is attempted.
            val className = context.getString(R.string.__branch_engage_search_provider_class);
            if (className.isBlank()) {
                return null;
            }
            try {
                val providerClass = Class.forName(className);
                // The configured class must declare a constructor taking a single Context.
                val constructor = providerClass.getDeclaredConstructor(Context::class.java);
                // Gets the caller's context, and the base constructor keeps only its application
                // context.
                return constructor.newInstance(context) as SearchProvider;
            } catch (t: Throwable) {
                Log.e(TAG, "ERROR: Cannot instantiate SearchProvider $className", t);
                return null;
            }
        }

        /**
         * Quickly check whether there is a configured [SearchProvider] without actually performing
         * any instantiation.
         */
        fun hasSearchProvider(context: Context): Boolean {
            val className = context.getString(R.string.__branch_engage_search_provider_class);
            if (className.isBlank()) {
                return false;
            }
            try {
                // Looks up the class and constructor the same way newInstance does, but invokes
                // nothing. True does not mean newInstance will succeed: the constructor may still
                // throw, or the cast may still fail.
                val providerClass = Class.forName(className);
                providerClass.getDeclaredConstructor(Context::class.java);
                return true;
            } catch (t: Throwable) {
                return false;
            }
        }
    }
}
