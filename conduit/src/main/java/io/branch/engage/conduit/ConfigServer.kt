/*
 * Fetches the remote configuration with a synchronous GET, and can attach device and environment
 * details as request parameters. Values that stay fixed for the life of the object are computed
 * once at construction: key, manufacturer, model, SDK level, RAM class and SDK version. Network-,
 * SIM- and locale-dependent values are stored as lambdas instead and evaluated again on every
 * request. getConfiguration merges both sets through buildParams.
 */
package io.branch.engage.conduit

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.os.Build
import android.telephony.TelephonyManager
import io.branch.engage.conduit.internal.ConfigUrl
import io.branch.engage.conduit.internal.Net
import io.branch.engage.conduit.internal.RawRemoteConfiguration

internal class ConfigServer(
    private val context: Context,
    branchKey: String,
    private val url: ConfigUrl,
){

    private val staticUrlParams: List<Pair<String, String>>
    /**
     * Each lambda is invoked on every request, and a null result leaves that parameter out instead
     * of sending an empty value.
     */
    private val dynamicUrlParams: Map<String, () -> String?>

    companion object {
        const val FAKE_KEY = "branch_live_unspecified"
    }

    init {
        val telephonyManager = context.getSystemService(TelephonyManager::class.java)
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        val activityManager = context.getSystemService(ActivityManager::class.java)

        staticUrlParams = listOf(
            "branchKey" to branchKey,
            "brand" to Build.MANUFACTURER,
            "isLowRamDevice" to activityManager.isLowRamDevice.toString(),
            "model" to Build.MODEL,
            "os" to Build.VERSION.SDK_INT.toString(),
            "sdkVersion" to "0.2.3-source-rc.2"
        )
        dynamicUrlParams =
            mapOf(
                "carrier" to { telephonyManager.networkOperatorName ?: "UNKNOWN" },
                /**
                 * see [TelephonyManager.getNetworkOperatorName] vs. [TelephonyManager.getSimOperatorName]
                 */
                "carrierSimId" to {
                    telephonyManager.simOperatorName ?: "UNKNOWN"
                },
                /** see [TelephonyManager.getNetworkCountryIso] vs. [TelephonyManager.getSimCountryIso] */
                "simCountryCode" to {
                    // The ISO code is sent uppercased, so "us" becomes "US".
                    telephonyManager.simCountryIso.uppercase()
                },
                "locale" to {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // On N and above the first locale in the list is used, and an empty list
                        // yields UNKNOWN. The pre-N branch reads the single legacy locale instead.
                        context.resources.configuration.locales.takeIf { !it.isEmpty }?.get(0)?.displayName
                            ?: "UNKNOWN"
                    } else {
                        context.resources.configuration.locale.displayName
                    }
                },
                "isOnVpn" to { try {
                    // When there is no active network there are no capabilities to read, and that
                    // case counts as not on a VPN.
                    val vpnInfo = connectivityManager.activeNetwork?.let {
                        connectivityManager.getNetworkCapabilities(it)
                    }
                    vpnInfo?.hasTransport(TRANSPORT_VPN) ?: false
                } catch (se: RuntimeException) {
                    // a failing network lookup is reported as not on a VPN
                    false
                }.toString() }
            )
    }

    /**
     * The result keeps this order: pkgHash first, then the static parameters, then the dynamic
     * ones in map insertion order, skipping any lambda that returned null.
     */
    private fun buildParams(pkgHash: String): List<Pair<String, String>> =
        mutableListOf(
            "pkgHash" to pkgHash
        ).apply {
            addAll(staticUrlParams)
            dynamicUrlParams.forEach {
                it.value.invoke()?.let { value -> add(it.key to value) }
            }
        }

    /**
     * Parameters are built only when the URL asks for them. Otherwise null is passed and the
     * request carries only the gzip Accept-Encoding header.
     */
    fun getConfiguration(pkgHash: String): Net.Response<RawRemoteConfiguration> =
        Net.get_sync(
            url.url,
            listOf("Accept-Encoding" to "gzip"),
            if (url.includeParamsInRequest) buildParams(pkgHash) else null,
            RawRemoteConfiguration.serializer()
        )
}
