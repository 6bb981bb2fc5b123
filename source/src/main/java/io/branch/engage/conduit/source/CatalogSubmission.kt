/*
 * Collects catalogs keyed by catalog type through chained setters that return the same instance;
 * two submissions merge into a new one, leaving both unchanged.
 */
package io.branch.engage.conduit.source

class CatalogSubmission {
    /**
     * Setting a type again replaces its list and never appends to it.
     */
    internal val catalogs: MutableMap<CatalogType, List<Catalog>> = mutableMapOf()

    fun setContinue(catalogs: List<Catalog>) = apply {
        this.catalogs[CatalogType.CONTINUE] = catalogs
    }

    fun setTrending(catalogs: List<Catalog>) = apply {
        this.catalogs[CatalogType.TRENDING] = catalogs
    }

    /**
     * Queue holds one catalog, stored as a one-element list.
     */
    fun setQueue(catalog: Catalog) = apply {
        this.catalogs[CatalogType.QUEUE] = listOf(catalog)
    }

    fun setUsageHistory(catalogs: List<Catalog>) = apply {
        this.catalogs[CatalogType.USAGE_HISTORY] = catalogs
    }

    fun setSuggestions(catalogs: List<Catalog>) = apply {
        this.catalogs[CatalogType.SUGGESTION] = catalogs
    }

    fun setUserLibrary(catalogs: List<Catalog>) = apply {
        this.catalogs[CatalogType.USER_LIBRARY] = catalogs
    }

    fun setUserLibraryNew(catalogs: List<Catalog>) = apply {
        this.catalogs[CatalogType.USER_LIBRARY_NEW] = catalogs
    }
}

// Concatenates the catalogs of both submissions for every catalog type.
internal operator fun CatalogSubmission.plus(other: CatalogSubmission): CatalogSubmission {
    val new = CatalogSubmission()
    // Every type gets an entry, an empty list if neither side set it; left catalogs come before
    // right ones, so [a, b] plus [c] gives [a, b, c].
    CatalogType.values().forEach { type ->
        val firstList = this.catalogs[type] ?: listOf()
        val secondList = other.catalogs[type] ?: listOf()
        new.catalogs[type] = firstList + secondList
    }
    return new
}
