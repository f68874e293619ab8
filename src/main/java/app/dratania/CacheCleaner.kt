/*
 * Empties the cache, code cache and external cache directories while keeping the directories
 * themselves. An external cache that is null is skipped.
 */
package app.dratania

import android.content.Context
import java.io.File

object CacheCleaner {
    fun clearRuntimeCaches(context: Context) {
        listOfNotNull(
            context.cacheDir,
            context.codeCacheDir,
            context.externalCacheDir
        ).forEach { dir: File ->
            deleteContentsOnly(dir)
        }
    }

    private fun deleteContentsOnly(dir: File) {
        // listFiles is null for unreadable dirs; each deletion's failure is swallowed.
        dir.listFiles()?.forEach { child ->
            runCatching {
                if (child.isDirectory) child.deleteRecursively() else child.delete()
            }
        }
    }
}
