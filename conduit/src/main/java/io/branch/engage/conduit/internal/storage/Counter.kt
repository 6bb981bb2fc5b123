/*
 * Per-directory reference counting behind opening and closing storages. Both methods are
 * synchronized on the instance, so a directory's zeroFn runs once for each step between zero and
 * one reference, even when storages open and close on different threads.
 */
package io.branch.engage.conduit.internal.storage

import java.io.File

/**
 * Counts the open storages of each directory in this process. zeroFn runs when a directory gets
 * its first reference (to clear what the last run left) and when its last reference is released.
 */
internal class Counter {
    private val refs = mutableMapOf<File, Int>()

    @Synchronized
    fun incrementDirRef(directory: File, zeroFn: () -> Unit) {
        // Keys are absolute paths, so a relative File and an absolute File that name the same
        // directory share one count.
        val key = directory.absoluteFile
        val count = refs[key] ?: 0
        if (count == 0) zeroFn()
        refs[key] = count + 1
    }

    @Synchronized
    fun decrementDirRef(directory: File, zeroFn: () -> Unit) {
        val key = directory.absoluteFile
        // Releasing a directory that has no count is ignored, so a surplus decrement cannot run
        // zeroFn a second time.
        val count = refs[key] ?: return
        if (count <= 1) {
            refs.remove(key)
            zeroFn()
        } else {
            refs[key] = count - 1
        }
    }
}
