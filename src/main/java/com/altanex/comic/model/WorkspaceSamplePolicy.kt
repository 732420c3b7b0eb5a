/*
 * Decides whether a local asset should be shown in the workspace by recognising built-in sample
 * seeds. A seed is matched only by its ID range and an exact URI pattern. Non-seed assets are
 * always visible.
 */
package com.altanex.comic.model

object WorkspaceSamplePolicy {
    /**
     * A seed is shown only when the developer flag is on and the server flag is off; every other
     * asset passes regardless of the flags.
     */
    fun visible(
        asset: LocalAsset,
        packageName: String,
        filesDirectoryUri: String,
        developerEnabled: Boolean,
        serverEnabled: Boolean,
    ): Boolean = (developerEnabled && !serverEnabled) || !isBuiltinSeed(asset, packageName, filesDirectoryUri)

    // 内置种子：无任务 ID，且 URI 指向私有目录中的样例图片或应用内资源。
    fun isBuiltinSeed(
        asset: LocalAsset,
        packageName: String,
        filesDirectoryUri: String,
    ): Boolean = asset.taskId.isBlank() && when (asset.id) {
        in 1..4 -> {
            // Trimming the slash avoids a double separator; for example, id 3 must equal
            // "<root>/lanhu_samples_vN/work_2.png" for some N from 1 to 5.
            val root = filesDirectoryUri.trimEnd('/')
            (1..5).any { version ->
                asset.uri == "$root/lanhu_samples_v$version/work_${asset.id - 1}.png"
            }
        }
        in 11..13 -> {
            val prefix = "android.resource://$packageName/"
            // The remainder must be a positive integer with no leading zero, so "123" matches but
            // "0123" or "icon" do not.
            asset.uri.startsWith(prefix) && Regex("[1-9][0-9]*").matches(asset.uri.removePrefix(prefix))
        }
        else -> false
    }
}
