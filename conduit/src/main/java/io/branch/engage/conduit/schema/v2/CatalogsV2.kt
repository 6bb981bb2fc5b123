package io.branch.engage.conduit.schema.v2

import io.branch.engage.conduit.schema.ModelVersion

/**
 * Unstable model version 2.0 of the serialized schema.
 */
val MODEL_VERSION_2: ModelVersion = ModelVersion.ofUnstable(2, 0)
