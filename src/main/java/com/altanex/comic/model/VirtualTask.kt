/*
 * Generation task record; defaults: preset state label, no outputs, not failed.
 */
package com.altanex.comic.model

data class VirtualTask(val id: String, val spec: GenerationSpec, val started: Long, val state: String = "处理中", val outputs: List<Int> = emptyList(), val fail: Boolean = false)
