/*
 * Holds observable membership-screen state: the last published plans and capabilities, the chosen
 * tier and provider, per-key plan choices, and scroll positions. Publishing is gated by the
 * current predicate, so late results are dropped, and invalidate resets everything except the
 * selected tier.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

class ServerMembershipContent(initialTier:String,private val current:()->Boolean) {
    var snapshot by mutableStateOf<MembershipDisplaySnapshot?>(null);private set
    var selectedTier by mutableStateOf(initialTier)
    var preferredProvider by mutableStateOf("")
    val selectedPlans = mutableStateMapOf<String,String>()
    var membershipScroll by mutableStateOf(LazyListState());private set
    var membershipPlansScroll by mutableStateOf(LazyListState());private set
    var creditsScroll by mutableStateOf(LazyListState());private set
    /**
     * Capabilities are copied through a string round trip, so later edits to the caller's object
     * do not reach the snapshot.
     */
    fun publish(plans:JSONArray,capabilities:JSONObject){if(current())snapshot=MembershipDisplaySnapshot(plans.objects(),JSONObject(capabilities.toString()))}
    /**
     * New LazyListState objects start at the first item, so every list scrolls back to the top
     * after invalidation.
     */
    fun invalidate(){snapshot=null;selectedPlans.clear();preferredProvider="";membershipScroll=LazyListState();membershipPlansScroll=LazyListState();creditsScroll=LazyListState()}
}
