/*
 * Cuts fixed rectangles out of bundled design drawables, caches each one as a PNG in app storage
 * and returns file URIs keyed by region name. Each Region names a source drawable, which defaults
 * to the home source, and a pixel rectangle in it. prepare decodes sources only when a cached file
 * is missing or empty. It reuses one decoded bitmap per source and frees every bitmap afterwards.
 */
package com.altanex.comic.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.altanex.comic.R
import java.io.File
import java.io.FileOutputStream

object DesignAssets {
    private data class Region(
        val name: String,
        val x: Int,
        val y: Int,
        val w: Int,
        val h: Int,
        val source: Int = R.drawable.lanhu_home_source,
    )

    /**
     * Names must be unique, because prepare keys both the output files and the returned map by
     * name, so a duplicate would share one PNG and one entry. Coordinates are in unscaled source
     * pixels.
     */
    private val regions = listOf(
        Region("banner", 24, 290, 702, 296),
        Region("template_0", 24, 892, 202, 188),
        Region("template_1", 251, 892, 202, 188),
        Region("template_2", 478, 892, 202, 188),
        Region("popular_0", 24, 1252, 202, 184),
        Region("popular_1", 251, 1252, 202, 184),
        Region("popular_2", 478, 1252, 202, 184),
        Region("search_work_0", 24, 295, 340, 340, R.drawable.lanhu_search_results_source),
        Region("search_work_1", 386, 295, 340, 398, R.drawable.lanhu_search_results_source),
        Region("search_work_2", 24, 770, 340, 398, R.drawable.lanhu_search_results_source),
        Region("search_work_3", 386, 827, 340, 340, R.drawable.lanhu_search_results_source),
        Region("work_0", 24, 1668, 338, 340),
        Region("work_1", 388, 1668, 338, 430),
        Region("work_2", 24, 2144, 338, 397),
        Region("work_3", 388, 2202, 338, 340),
        Region("home_avatar_0", 40, 2065, 48, 48),
        Region("home_avatar_1", 404, 2116, 48, 48),
        Region("home_avatar_2", 40, 2595, 48, 48),
        Region("home_avatar_3", 404, 2595, 48, 48),
        Region("avatar", 295, 145, 160, 160, R.drawable.lanhu_profile_source),
        Region("login_logo", 303, 275, 144, 144, R.drawable.lanhu_login_source),
        Region("profile_background", 0, 422, 750, 440, R.drawable.lanhu_profile_background_source),
        Region("membership_avatar", 48, 218, 100, 100, R.drawable.lanhu_membership_source),
        Region("payment_wechat", 56, 1487, 70, 70, R.drawable.lanhu_membership_source),
        Region("payment_alipay", 56, 1632, 70, 70, R.drawable.lanhu_membership_source),
        Region("search_empty", 185, 565, 380, 228, R.drawable.lanhu_search_empty_source),
        Region("follow_empty", 185, 550, 380, 232, R.drawable.lanhu_follow_empty_source),
        Region("fans_empty", 185, 550, 380, 232, R.drawable.lanhu_fans_empty_source),
        Region("profile_empty", 180, 1118, 390, 280, R.drawable.lanhu_profile_empty_source),
        Region("wechat_friend", 36, 1262, 92, 92, R.drawable.lanhu_share_source),
        Region("wechat_timeline", 231, 1262, 92, 92, R.drawable.lanhu_share_source),
        Region("share_community", 36, 1262, 92, 92, R.drawable.lanhu_generated_share_source),
        Region("share_douyin", 36, 1432, 92, 92, R.drawable.lanhu_generated_share_source),
        Region("share_kuaishou", 231, 1432, 92, 92, R.drawable.lanhu_generated_share_source),
    )

    // Crops every region out of its source drawable into a cached PNG and returns file URIs by region name.
    @Synchronized
    fun prepare(context: Context): Map<String, String> {
        // Files already in this directory are reused without checking them against the current
        // regions. Because prepare is synchronized, two callers never write the same pending file
        // at once.
        val dir = File(context.filesDir, "lanhu_samples_v5").also(File::mkdirs)
        val files = regions.associate { it.name to File(dir, "${it.name}.png") }
        // When every cached file exists and is non-empty, decoding is skipped, so a warm call only
        // builds the URI map.
        if (files.values.any { !it.exists() || it.length() <= 0L }) {
            val opened = mutableMapOf<Int, Bitmap>()
            try {
                for (region in regions) {
                    val out = files.getValue(region.name)
                    if (out.exists() && out.length() != 0L) continue
                    // getOrPut decodes each source drawable at most once per call, even when
                    // several regions share it.
                    val source = opened.getOrPut(region.source) {
                        // inScaled = false keeps the bitmap at the resource's own pixel size, so
                        // screen density does not shift the region coordinates.
                        BitmapFactory.decodeResource(
                            context.resources,
                            region.source,
                            BitmapFactory.Options().apply { inScaled = false },
                        )
                    }
                    // Rejects rectangles that fall outside the source; the banner, for example,
                    // needs a source at least 24 + 702 = 726 pixels wide and 290 + 296 = 586 high.
                    // A failure throws out of prepare, and PNGs written earlier in the loop stay
                    // cached.
                    require(
                        region.x >= 0 && region.y >= 0 &&
                            region.x + region.w <= source.width &&
                            region.y + region.h <= source.height,
                    ) { "Invalid design region: ${region.name}" }
                    val crop = Bitmap.createBitmap(source, region.x, region.y, region.w, region.h)
                    try {
                        // Write to a temporary file first so a partial PNG is never taken as cached.
                        val tmp = File(dir, "${region.name}.pending")
                        FileOutputStream(tmp).use { check(crop.compress(Bitmap.CompressFormat.PNG, 100, it)) }
                        check(tmp.renameTo(out)) { "Could not save design region" }
                    } finally {
                        // The crop is recycled even when compress or rename fails, and those check
                        // failures still reach the caller.
                        crop.recycle()
                    }
                }
            } finally {
                // Every decoded source is recycled once the loop ends, whether it finished or
                // threw.
                opened.values.forEach(Bitmap::recycle)
            }
        }
        // The map always lists every region, because it is built from the expected paths rather
        // than from the writes.
        return files.mapValues { Uri.fromFile(it.value).toString() }
    }
}
