/*
 * Can be passed wherever a (String) -> Unit is expected, binding listPath once at construction.
 */
package com.altanex.comic.ui.screens

// Opens a work through the filtered opener with the list path when one is given, otherwise by id alone.
internal class FilteredWorkOpener(
    private val onOpenFilteredWork: ((String, String) -> Unit)?,
    private val listPath: String,
    private val onOpenWork: (String) -> Unit
) : Function1<String, Unit> {
    override fun invoke(id: String) {
        // A null filtered opener means the list path is dropped.
        if (onOpenFilteredWork != null) {
            return onOpenFilteredWork(id, listPath)
        }
        return onOpenWork(id)
    }
}
