/*
 * Shared JSON parser that skips unknown keys, plus a replaceable global logger.
 */
package io.branch.engage.conduit

import kotlinx.serialization.json.Json

val json = Json { ignoreUnknownKeys = true }

var log: ConduitLogger = NoOpConduitLogger
