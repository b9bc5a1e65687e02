/*
 * Drives FingerprintManager and BiometricAuthManager through status queries, prompts, cancelling,
 * enrolment, feature checks and the bridge's execute on a Robolectric device. Each test first
 * calls start, which builds a KonyMain activity, runs the manager's onCreate and sets the device's
 * keyguard and BiometricManager state. Replies reach callbacks only once the main looper is idled,
 * so tests idle before they read results. Status queries return their answer directly and need no
 * idle.
 */
package app.biometric

import android.app.KeyguardManager
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.provider.Settings
import androidx.biometric.BiometricPrompt
import com.konylabs.android.KonyMain
import com.konylabs.ffi.KonyActivityLifeCycleListener
import com.konylabs.vm.Function
import com.konylabs.vm.LuaError
import com.konylabs.vm.LuaTable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

// Each job of the plug-in, through the host's activity and handler, on Robolectric's device.
@RunWith(RobolectricTestRunner::class)
class BiometricPluginTest {
    /**
     * Holds one list of arguments per reply, in call order. JUnit builds a fresh instance for each
     * test, so it starts empty, but a second start within one test keeps the earlier entries.
     */
    private val results = mutableListOf<List<Any?>>()
    /**
     * Copies each argument array into a list, so results[i][0] is the first argument of the i-th
     * reply: a number for authenticate and cancel replies, a LuaTable for enrolment and the 5022
     * reply.
     */
    private val callback = Function { results.add(it.toList()) }

    // Starts the host's activity; the manager under test rebuilds its prompt last, as both
    // managers' prompts share the activity's view model and the last one built gets the callbacks.
    private fun start(manager: KonyActivityLifeCycleListener, secure: Boolean = true, status: Int? = null): KonyMain {
        // Each call builds a new activity, and the stub's onCreate makes it what
        // KonyMain.getActContext returns, so a second start replaces the current activity.
        val activity = Robolectric.buildActivity(KonyMain::class.java).setup().get()
        manager.onCreate(null)
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(secure)
        val biometrics = Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java))
        if (status == null) biometrics.setCanAuthenticate(true) else biometrics.setAuthenticatorType(status)
        return activity
    }

    /**
     * Keys are Doubles 1.0, 2.0, and so on, which is what the stub's getList walks: table(4.0,
     * 5.0) gives {1.0=4.0, 2.0=5.0}, and an Int key would not match a Double key in its HashMap.
     */
    private fun table(vararg values: Any?) = LuaTable().apply { values.forEachIndexed { i, v -> setTable(i + 1.0, v) } }

    private fun options(vararg entries: Pair<String, Any?>) = LuaTable().apply { entries.forEach { setTable(it.first, it.second) } }

    /**
     * Runs everything queued on the main looper; without it, replies and prompt changes have not
     * happened yet when the assertions run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Assumes every reply's first argument is a LuaTable; a reply without statusCode gives
     * LuaNil.nil from the stub.
     */
    private fun statusCodes() = results.map { (it[0] as LuaTable).getTable("statusCode") }

    @Test
    fun statusOfEachModeInBothApis() {
        start(FingerprintManager)
        assertEquals(5000, FingerprintManager.getStatusForAuthenticationMode(arrayOf(0.0))[0])
        assertEquals(5000, FingerprintManager.getStatusForAuthenticationMode(arrayOf(0.0, options("authenticators" to table(4.0, 5.0, 6.0))))[0])
        assertEquals(5000, FingerprintManager.getStatusForAuthenticationMode(arrayOf(1.0))[0])
        // New activity on an insecure device with nothing enrolled: mode 0 now gives 5007 and mode
        // 1 gives 5005, for both managers.
        start(FingerprintManager, secure = false, status = BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        assertEquals(5007, FingerprintManager.getStatusForAuthenticationMode(arrayOf(0.0))[0])
        assertEquals(5005, FingerprintManager.getStatusForAuthenticationMode(arrayOf(1.0))[0])
        assertEquals(5005, BiometricAuthManager.getStatusForAuthenticationMode(arrayOf(1.0))[0])
    }

    @Test
    fun olderApiTellsNoneEnrolledFromAnInsecureDevice() {
        start(BiometricAuthManager, status = BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        // On a secure device the older manager's mode 1 gives 5000, against 5005 on the insecure
        // device above; mode 0 gives 5007 in both cases.
        assertEquals(5007, BiometricAuthManager.getStatusForAuthenticationMode(arrayOf(0.0))[0])
        assertEquals(5000, BiometricAuthManager.getStatusForAuthenticationMode(arrayOf(1.0))[0])
    }

    @Test
    fun statusRejectsAnUnknownModeOrAuthenticators() {
        start(FingerprintManager)
        assertThrows(LuaError::class.java) { FingerprintManager.getStatusForAuthenticationMode(arrayOf(2.0)) }
        assertThrows(LuaError::class.java) { BiometricAuthManager.getStatusForAuthenticationMode(arrayOf(2.0)) }
        // An authenticator value outside 4.0, 5.0 and 6.0 is reported as unsupported.
        assertEquals(5015, FingerprintManager.getStatusForAuthenticationMode(arrayOf(0.0, options("authenticators" to table(7.0))))[0])
        // An empty authenticators table throws, whereas a non-empty one holding an unknown value
        // returns 5015.
        assertThrows(LuaError::class.java) {
            FingerprintManager.getStatusForAuthenticationMode(arrayOf(0.0, options("authenticators" to table())))
        }
    }

    // Shows the prompt, is asked twice more while it is up, then has the device fail once, succeed and lock out.
    private fun authenticateThroughEachOutcome(authenticate: (Array<Any?>) -> Unit) {
        val params = arrayOf<Any?>(0.0, callback, options("promptMessage" to "Confirm"))
        authenticate(params)
        idle()
        assertEquals("Confirm", ShadowBiometricPrompt.getCurrentPrompt()?.title)
        val refused = mutableListOf<Any?>()
        // These two calls come while the first prompt is up, so each gets 5004 on its own callback
        // and adds nothing to results.
        repeat(2) { authenticate(arrayOf(0.0, Function { refused.add(it[0]) }, params[2])) }
        idle()
        // After one failed attempt (5001) the session stays open, so the success still reaches the
        // first callback as 5000, with the text Authentication Success.
        ShadowBiometricPrompt.failCurrentSessionOnce()
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        // The same params start a fresh prompt whose error reply is expected as 5009, which gives
        // results the order 5001, 5000, 5009.
        authenticate(params)
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts")
        idle()
        assertEquals(listOf(5004, 5004), refused)
        assertEquals(listOf(5001, 5000, 5009), results.map { it[0] })
        assertEquals("Authentication Success", results[1][1])
    }

    @Test
    fun authenticateReportsEachOutcome() {
        start(FingerprintManager)
        // The helper leaves exactly three replies, so the reply from the success handed in below
        // is results[3].
        authenticateThroughEachOutcome(FingerprintManager::authenticate)
        // Robolectric's prompt reports a result type of 0, so a biometric result is handed in as a device would.
        FingerprintManager.AuthCallback.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult::class.java
            .getDeclaredConstructor(BiometricPrompt.CryptoObject::class.java, Int::class.java)
            .apply { isAccessible = true }.newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
        idle()
        assertEquals(5013, (results[3][2] as LuaTable).getTable("authenticationType"))
        // With no current activity, only 5022 is reported and no prompt is shown.
        KonyMain::class.java.getDeclaredField("actContext").apply { isAccessible = true }.set(null, null)
        FingerprintManager.authenticate(arrayOf(0.0, callback, options("promptMessage" to "Elsewhere")))
        idle()
        // drop(4) skips the four earlier replies, and single fails unless exactly one more came;
        // its first argument is a table holding statusCode.
        assertEquals(5022, (results.drop(4).single()[0] as LuaTable).getTable("statusCode"))
        assertNotEquals("Elsewhere", ShadowBiometricPrompt.getCurrentPrompt()?.title)
    }

    @Test
    fun olderApiReportsEachOutcome() {
        start(BiometricAuthManager)
        authenticateThroughEachOutcome(BiometricAuthManager::authenticate)
    }

    @Test
    fun authenticateNeedsAPromptMessage() {
        start(FingerprintManager)
        // A missing promptMessage throws synchronously, so this check needs no idle.
        assertThrows(LuaError::class.java) { FingerprintManager.authenticate(arrayOf(0.0, callback, options())) }
        assertThrows(LuaError::class.java) { BiometricAuthManager.authenticate(arrayOf(0.0, callback, options())) }
    }

    @Test
    fun cancelEndsTheRunningPromptInBothApis() {
        start(FingerprintManager)
        FingerprintManager.authenticate(arrayOf(0.0, callback, options("promptMessage" to "Confirm")))
        idle()
        FingerprintManager.cancelAuthentication()
        idle()
        // The second start lets BiometricAuthManager build its prompt last. results keeps the
        // first cancel's reply, which gives two 5004 entries.
        start(BiometricAuthManager)
        BiometricAuthManager.authenticate(arrayOf(0.0, callback, options("promptMessage" to "Confirm")))
        idle()
        BiometricAuthManager.cancelAuthentication()
        idle()
        assertEquals(listOf(5004, 5004), results.map { it[0] })
    }

    @Test
    fun enrolOpensTheEnrolmentScreenAndReportsItsResult() {
        val activity = start(FingerprintManager, status = BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        FingerprintManager.enrollBiometrics(arrayOf(options("authenticators" to table(5.0), "callback" to callback)))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_BIOMETRIC_ENROLL, started.intent.action)
        // receiveResult calls the activity's onActivityResult with this request code, and the stub
        // forwards it to every registered listener.
        assertEquals(7111, started.requestCode)
        assertEquals(BiometricManager.Authenticators.BIOMETRIC_WEAK,
            started.intent.getIntExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, 0))
        // Result code 1 is expected to give 5020 and 0 (RESULT_CANCELED) 5021, each reported once,
        // in this order, after idle.
        shadowOf(activity).receiveResult(started.intent, 1, null)
        shadowOf(activity).receiveResult(started.intent, 0, null)
        idle()
        assertEquals(listOf(5020, 5021), statusCodes())
    }

    @Test
    fun enrolReportsEnrolledOrNoHardware() {
        start(FingerprintManager)
        FingerprintManager.enrollBiometrics(arrayOf(options("authenticators" to table(5.0), "callback" to callback)))
        start(FingerprintManager, status = BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE)
        FingerprintManager.enrollBiometrics(arrayOf(options("authenticators" to table(5.0), "callback" to callback)))
        idle()
        assertEquals(listOf(5018, 5019), statusCodes())
        // Options without a callback throw instead of reporting a status.
        assertThrows(LuaError::class.java) {
            FingerprintManager.enrollBiometrics(arrayOf(options("authenticators" to table(5.0))))
        }
    }

    @Test
    fun featureAvailabilitySkipsUnknownNames() {
        start(FingerprintManager)
        // An unknown feature name is left out; size counts every key in the stub, so 0 means an
        // empty table.
        assertEquals(0, FingerprintManager.checkFeatureAvailability(arrayOf(table("retina"))).size())
        assertEquals(0, BiometricAuthManager.checkFeatureAvailability(arrayOf(table("retina"))).size())
        assertThrows(LuaError::class.java) { FingerprintManager.checkFeatureAvailability(arrayOf("face")) }
        assertThrows(LuaError::class.java) { BiometricAuthManager.checkFeatureAvailability(arrayOf("face")) }
    }

    @Test
    fun hostEntryRejectsAnUnknownApi() {
        start(FingerprintManager)
        assertThrows(LuaError::class.java) { KonyBridgeLibrary().execute("unknownApi", arrayOf()) }
    }
}
