/*
 * Gives the shared no-op writer its SesameLite name inside the internal package.
 */
package io.branch.engage.conduit.internal

import io.branch.engage.conduit.NoOpConduitLogWriter

internal typealias NoOpSesameLiteLogWriter = NoOpConduitLogWriter
