/*
 * Holds the shared model-version constant that ModelVersion.ofStable builds from the arguments 1
 * and 0.
 */
package io.branch.engage.conduit.schema.v1

import io.branch.engage.conduit.schema.ModelVersion

val MODEL_VERSION_1 = ModelVersion.ofStable(1, 0)
