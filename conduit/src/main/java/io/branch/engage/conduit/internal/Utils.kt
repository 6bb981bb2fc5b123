/*
 * Gathers helpers for private key-value storage, finding the home-screen app, identifying the
 * calling package, and framing protobuf messages on streams. Messages are written as a 4-byte
 * big-endian length followed by the encoded bytes, and the matching reader relies on fillByteArray
 * and readUpTo to gather the full prefix and payload. Intent resolution and caller lookup catch
 * every Throwable, log it and return null. isDebug is shared mutable state read by assertTrue.
 */
package io.branch.engage.conduit.internal

import android.app.Activity
import android.app.PendingIntent
import android.app.Service
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Binder
import android.os.Build

import io.branch.engage.conduit.error
import io.branch.engage.conduit.log

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.protobuf.ProtoBuf

internal object Utils {

    private const val TAG = "CND_-CommonUtils";
    /**
     * Read by assertTrue; it stays false until something sets it, so assertions are off by
     * default.
     */
    var isDebug = false
    private const val PKG_SYSTEM = "android"
    private const val PREFS_NAME = "ConduitPrefs";

    /**
     * Extra name under which an Intent can carry a PendingIntent whose creator package identifies
     * the sender.
     */
    const val KEY_PACKAGE_AUTH = "packageAuth";

    fun writeToPrefs(context: Context, key: String, value: String) {
        // Both prefs helpers use the same private file; apply() updates memory at once and writes
        // to disk asynchronously, so an immediate read sees the new value.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        val editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    fun readFromPrefs(context: Context, key: String, def: String?): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(key, def);
    }

    fun getLauncherPackage(context: Context) : String? {
        // The activity handling the home action is the current launcher; the result is null if
        // nothing resolves or an error is thrown.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        val info = resolveIntent(context, intent, null);
        return info?.activityInfo?.packageName;
    }

    /**
     * Tries, in order: the intent restricted to targetPkg, the default resolution, the first
     * system or updated-system app among all matches, then the first match not owned by
     * PKG_SYSTEM. The first two steps reject PKG_SYSTEM results, since a default resolve can land
     * on the platform's chooser when no default is set.
     */
    private fun resolveIntent(ctx: Context, intent: Intent, targetPkg: String? = null) : ResolveInfo? {
        return try {
            if (!targetPkg.isNullOrBlank()) {
                val pkgIntent = Intent(intent).setPackage(targetPkg)
                val pkgResolve = ctx.packageManager.resolveActivity(pkgIntent, 0)

                if (pkgResolve != null
                    && pkgResolve.activityInfo?.packageName != PKG_SYSTEM
                ) {
                    return pkgResolve
                }
            }

            val resolve = ctx.packageManager.resolveActivity(intent, 0)
            if (resolve != null
                && resolve.activityInfo?.packageName != PKG_SYSTEM
            ) {
                return resolve
            }

            val allResolves = ctx.packageManager.queryIntentActivities(
                intent,
                PackageManager.MATCH_ALL
            )

            return allResolves.firstOrNull {
                val flags = it.activityInfo?.applicationInfo?.flags ?: 0
                (flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
            } ?: allResolves.firstOrNull {
                it.activityInfo?.packageName !=
                        PKG_SYSTEM
            }

        } catch (t: Throwable) {
            log.error(TAG, t);
            null
        }
    }

    fun getCallingPackage(
        activity: Activity? = null,
        service: Service? = null,
        provider: ContentProvider? = null,
        intent: Intent? = null
    ): String? {
        try {
            // Sources are checked as activity, service, provider, then intent; the service branch
            // returns whatever it finds, even null, without trying the later ones.
            if (activity != null && activity.callingPackage != null) {
                return activity.callingPackage;
            } else if (service != null) {
                // Uses the Binder calling uid, which is only meaningful while handling an incoming
                // binder call; a uid shared by several packages yields just the first one listed.
                val packagesForUid = service.packageManager.getPackagesForUid(
                    Binder.getCallingUid()
                );
                return packagesForUid?.firstOrNull();
            } else if (provider != null && provider.callingPackage != null) {
                return provider.callingPackage;
            } else if (intent != null && intent.hasExtra(KEY_PACKAGE_AUTH)) {
                // API 33 added the type-checked getParcelableExtra overload; older releases use
                // the untyped one.
                val pkgAuth: PendingIntent? = if (Build.VERSION.SDK_INT >= 33)
                    intent.getParcelableExtra(
                        KEY_PACKAGE_AUTH,
                        PendingIntent::class.java
                    )
                else
                    intent.getParcelableExtra(KEY_PACKAGE_AUTH);
                if (pkgAuth != null && pkgAuth.creatorPackage != null) {
                    return pkgAuth.creatorPackage;
                }
            }
        } catch (t: Throwable) {
            log.error(TAG, t) { "" };
        }
        return null;
    }

    /**
     * Big-endian: 0x01020304 becomes [1, 2, 3, 4], the same order ByteBuffer.getInt uses by
     * default in readSizedProtoBufBytes.
     */
    fun toByteArray(i: Int) : ByteArray {
        return byteArrayOf(
            (i shr 24).toByte(),
            (i shr 16).toByte(),
            (i shr 8).toByte(),
            (i).toByte()
        )
    }

    /**
     * Same big-endian layout, over 8 bytes.
     */
    fun toByteArray(l: Long) : ByteArray {
        return byteArrayOf(
            (l shr 56).toByte(),
            (l shr 48).toByte(),
            (l shr 40).toByte(),
            (l shr 32).toByte(),
            (l shr 24).toByte(),
            (l shr 16).toByte(),
            (l shr 8).toByte(),
            (l).toByte(),
        );
    }

    @OptIn(ExperimentalSerializationApi::class)
    fun <T> writeSizedProtoBufBytes(
        outStream: OutputStream,
        obj: T,
        serializer: KSerializer<T>
    ) : Long {
        val objArr = ProtoBuf.encodeToByteArray(serializer, obj)
        val sizeArr = toByteArray(objArr.size)
        outStream.write(sizeArr)
        outStream.write(objArr)
        // Returns the number of bytes written; a 10-byte message costs 14.
        return (sizeArr.size + objArr.size).toLong()
    }

    @OptIn(ExperimentalSerializationApi::class)
    fun <T> readSizedProtoBufBytes(
        inStream: InputStream,
        serializer: KSerializer<T>
    ) : T? {
        val objSizeBuff = ByteBuffer.allocate(4)

        var readCount = fillByteArray(inStream, objSizeBuff.array());

        // -1 means the stream ended before any prefix byte, which is the normal end of a run of
        // framed messages; a partial prefix is treated as corrupt.
        if (readCount == -1) {
            return null; // end-of-stream
        }
        else if (readCount != 4) {
            throw IOException(
                "Bad byte count read size: expected=${4}, found=${readCount}"
            )
        }

        objSizeBuff.position(0);
        val objSize: Int = objSizeBuff.getInt();
        // A negative length can only come from corrupt or foreign data.
        if (objSize < 0) {
            throw IOException("Bad data size: ${objSize}")
        }
        // Reading in chunks caps the up-front allocation at 8192 bytes instead of trusting the
        // declared size.
        val objBytes = readUpTo(inStream, objSize)

        readCount = objBytes.size

        if (readCount != objSize) {
            throw IOException(
                "Bad data read size: expected=${objSize}, found=${readCount}"
            )
        }

        return ProtoBuf.decodeFromByteArray(serializer, objBytes)
    }

    private fun readUpTo(inStream: InputStream, count: Int) : ByteArray {
        // For a count of 0, the buffer is empty, the loop never runs and an empty array is
        // returned.
        val chunk = ByteArray(minOf(count, 8192))
        val out = ByteArrayOutputStream(chunk.size)
        var remaining = count
        while (remaining > 0) {
            val result = inStream.read(chunk, 0, minOf(remaining, chunk.size))
            // Stops early at end of stream, so the result can be shorter than count; the caller
            // checks its length.
            if (result == -1) {
                break
            }
            out.write(chunk, 0, result)
            remaining -= result
        }
        return out.toByteArray()
    }

    /**
     * Loops because one read may return fewer bytes than requested. Returns -1 only if the stream
     * ends before any byte arrives; otherwise it returns the count read, which falls below
     * bytes.size if the stream ended partway.
     */
    fun fillByteArray(inStream: InputStream, bytes: ByteArray) : Int {
        var readCount = 0;

        while (readCount < bytes.size) {
            val result = inStream.read(bytes, readCount, bytes.size - readCount);
            if (result == -1 && readCount == 0) {
                return -1;
            } else if (result == -1) {
                break;
            } else {
                readCount += result;
            }
        }

        return readCount;
    }
}
