/*
 * A shortcut that parses a puzzle from JSON through ServerPuzzle.read.
 */
package com.altanex.comic.ui.screens

import org.json.JSONObject

internal fun readServerPuzzle(value: JSONObject) = ServerPuzzle.read(value)
