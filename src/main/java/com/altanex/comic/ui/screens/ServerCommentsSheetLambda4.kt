/*
 * Packages every argument of the server comments sheet into one object that can be called as a
 * (Composer, Int) function. Each call passes the stored values, the composer and the integer on to
 * ServerCommentsSheetLambda.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composer
import org.json.JSONObject

/**
 * All fields are read-only and set at construction, so every invocation renders from the same
 * values. Changing any of them means building a new instance.
 */
class ServerCommentsSheetLambda4(
    val title: String,
    val items: List<JSONObject>,
    val count: Int,
    val query: String,
    val hint: String,
    val onCreator: (String) -> Unit,
    val errorMessage: String?,
    val onRetry: () -> Unit,
    val isBusy: Boolean,
    val isEmpty: Boolean,
    val isNested: Boolean,
    val selectedId: String?,
    val onDismiss: () -> Unit,
    val onOpen: () -> Unit,
    val onClose: () -> Unit,
    val onRefresh: () -> Unit,
    val onReply: (JSONObject) -> Unit,
    val onLike: (JSONObject) -> Unit,
    val onSelect: (String?) -> Unit,
    val onEdit: (JSONObject) -> Unit,
    val onDelete: (JSONObject) -> Unit,
    val showHeader: Boolean,
    val showFooter: Boolean,
    val width: Int,
    val height: Int,
    val padding: Int,
    val spacing: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Arguments are positional, so this order must match the parameter order of
     * ServerCommentsSheetLambda exactly. p1 and p2 are appended last, unchanged.
     */
    override fun invoke(p1: Composer, p2: Int): Unit =
        ServerCommentsSheetLambda(
            title,
            items,
            count,
            query,
            hint,
            onCreator,
            errorMessage,
            onRetry,
            isBusy,
            isEmpty,
            isNested,
            selectedId,
            onDismiss,
            onOpen,
            onClose,
            onRefresh,
            onReply,
            onLike,
            onSelect,
            onEdit,
            onDelete,
            showHeader,
            showFooter,
            width,
            height,
            padding,
            spacing,
            p1,
            p2,
        )
}
