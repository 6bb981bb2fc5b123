/*
 * Sealed root type for catalogs, which CatalogBase extends.
 */
package io.branch.engage.conduit.source

sealed class Catalog
