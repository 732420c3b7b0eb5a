/*
 * Groups the inputs for one gallery export: the account identity, optional membership and
 * watermark, and a review-upload flag. Only this module can see it.
 */
package com.altanex.comic.ui.components

import com.altanex.comic.media.ExportAccountIdentity
import com.altanex.comic.media.ExportMembershipAccess
import com.altanex.comic.media.ExportWatermark

internal data class GalleryExportRequest(
    val identity: ExportAccountIdentity,
    val membership: ExportMembershipAccess?,
    val watermark: ExportWatermark?,
    val reviewUpload: Boolean
)
