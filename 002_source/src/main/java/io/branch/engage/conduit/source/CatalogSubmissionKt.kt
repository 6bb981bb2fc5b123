package io.branch.engage.conduit.source

// Concatenates the catalogs of both submissions for every catalog type.
internal operator fun CatalogSubmission.plus(other: CatalogSubmission): CatalogSubmission {
    val new = CatalogSubmission()
    // Every type gets an entry, empty if neither side set it; this submission's catalogs come
    // before the other's.
    CatalogType.values().forEach { type ->
        val firstList = this.catalogs[type] ?: listOf()
        val secondList = other.catalogs[type] ?: listOf()
        new.catalogs[type] = firstList + secondList
    }
    return new
}
