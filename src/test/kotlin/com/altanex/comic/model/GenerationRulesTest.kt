/*
 * Builds capabilities JSON from two helpers, one video model wrapped under generation.videoModels
 * beside a seedance flag, and feeds it and plain numbers to GenerationPricePolicy and
 * VideoModelCapability; a rejected input shows up as a null price or an empty model list.
 */
package com.altanex.comic.model

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Price gating and the video model capability gating the create tab and the submit dialog rest on. */
@RunWith(RobolectricTestRunner::class)
class GenerationRulesTest {
    /**
     * seedance defaults to true; only the case passing false expects every model to be dropped.
     */
    private fun capabilities(model: JSONObject, seedance: Boolean = true) = JSONObject()
        .put("seedance", seedance)
        .put("generation", JSONObject().put("videoModels", JSONArray().put(model)))

    private fun videoModel() = JSONObject()
        .put("provider", "SEEDANCE").put("id", "m1").put("name", "Seedance 1.0 Pro")
        .put("qualities", JSONArray(listOf("480P", "720P"))).put("ratios", JSONArray(listOf("16:9", "9:16")))
        .put("minDuration", 5).put("maxDuration", 15)

    @Test
    fun videoPriceRejectsInputsOutsideTheRules() {
        // Each call departs from a plausible request in one input (a null first argument, a
        // duration of 61, a reference video, a count of 5, or a zero image argument) and gets null
        // instead of a price.
        assertNull(GenerationPricePolicy.video(null, 5, "720P", false, false))
        assertNull(GenerationPricePolicy.video(10, 61, "720P", false, false))
        assertNull(GenerationPricePolicy.video(10, 5, "720P", false, hasReferenceVideo = true))
        assertNull(GenerationPricePolicy.video(10, 5, "720P", false, false, count = 5))
        assertNull(GenerationPricePolicy.image(0, "x"))
    }

    @Test
    fun quoteMustMatchAPositiveShownEstimate() {
        // An estimate matches only when present and equal: 40 against 40 passes, null or 41 fails;
        // quotedInteger takes only an integral number, so 12.5 and the string "120" both give
        // null.
        assertTrue(GenerationPricePolicy.matchesConfirmedEstimate(40, 40))
        assertFalse(GenerationPricePolicy.matchesConfirmedEstimate(null, 40))
        assertFalse(GenerationPricePolicy.matchesConfirmedEstimate(40, 41))
        assertEquals(120L, GenerationPricePolicy.quotedInteger(120))
        assertNull(GenerationPricePolicy.quotedInteger(12.5))
        assertNull(GenerationPricePolicy.quotedInteger("120"))
    }

    @Test
    fun videoModelsNeedTheSeedanceFlagAndReadTheirPrivateStoreFlags() {
        assertTrue(VideoModelCapability.read(capabilities(videoModel(), seedance = false)).isEmpty())
        val plain = VideoModelCapability.read(capabilities(videoModel())).single()
        assertFalse(plain.privateReferenceStore)
        assertFalse(plain.privateVideoPreview)
        // Both private flags read as false when absent and true once put on the model.
        val private = VideoModelCapability.read(
            capabilities(videoModel().put("privateReferenceStore", true).put("privateVideoPreview", true)),
        ).single()
        assertTrue(private.privateReferenceStore)
        assertTrue(private.privateVideoPreview)
        // A model that declares only modes it can't serve is dropped.
        assertTrue(VideoModelCapability.read(capabilities(videoModel().put("modes", JSONArray(listOf("TEXT_IMAGE"))))).isEmpty())
    }
}
