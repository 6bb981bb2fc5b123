/*
 * Lists the staging and production config endpoints as ConfigUrl values; both entries ask for
 * request parameters to be included.
 */
package io.branch.engage.conduit.source

import io.branch.engage.conduit.internal.ConfigUrl

internal enum class SourceUrl(override val url: String) : ConfigUrl {
    STAGE("https://config.example/stage/package_configs_source.json"),

    PROD("https://config.example/package_configs_source.json");

    override val includeParamsInRequest = true;
}
