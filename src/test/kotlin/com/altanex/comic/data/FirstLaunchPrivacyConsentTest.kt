/*
 * Checks that FirstLaunchPrivacyConsent stores the accepted login method in shared preferences.
 * Every read uses a fresh instance, so a value can only come from storage, and a stored name that
 * is not a FirstLaunchLoginMethod reads as null.
 */
package com.altanex.comic.data

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FirstLaunchPrivacyConsentTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun acceptedMethodSurvivesANewInstanceAndUnknownNamesReadAsNone() {
        assertNull(FirstLaunchPrivacyConsent(context).acceptedMethod())
        FirstLaunchPrivacyConsent(context).accept(FirstLaunchLoginMethod.CARRIER)
        assertEquals(FirstLaunchLoginMethod.CARRIER, FirstLaunchPrivacyConsent(context).acceptedMethod())

        // Writes the unknown name under the class's own file and key, bypassing accept.
        context.getSharedPreferences(FirstLaunchPrivacyConsent.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .putString(FirstLaunchPrivacyConsent.ACCEPTED_METHOD_KEY, "FACE_ID").commit()
        assertNull(FirstLaunchPrivacyConsent(context).acceptedMethod())
    }
}
