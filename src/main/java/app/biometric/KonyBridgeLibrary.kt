/*
 * Exposes biometric operations to the Kony JavaScript layer. execute logs the requested API name,
 * matches it against decoded names and forwards the parameters to FingerprintManager or
 * BiometricAuthManager, chosen by the shared useNewApi flag. Availability checks return a
 * one-element array, status queries return the manager's array unchanged, and authenticate, cancel
 * and enroll return null. Unknown names throw LuaError.
 */
package app.biometric

import com.konylabs.android.KonyApplication
import com.konylabs.libintf.JSLibrary
import com.konylabs.vm.LuaError

class KonyBridgeLibrary : JSLibrary() {
    /**
     * Decoded once per instance and reused as the tag for both log calls and for the LuaError
     * thrown on unknown names.
     */
    private val logTag: String = StringDecoder.decodeWithTwoKeys("",
        (PrimaryKeySource.value() xor 0x4ef71ddd).toChar(),
        (SecondaryKeySource.value() xor 0x8ddd97b8.toInt()).toChar())

    /**
     * Returns null for authenticate, cancel and enroll, since those branches never assign result.
     */
    override fun execute(api: String, params: Array<Any?>): Array<out Any?>? {
        // Logs the incoming API name at level 1 before any dispatch, so the entry appears even
        // when the name is rejected.
        KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1, logTag,
            StringDecoder.decodeWithThreeKeys("",
                (TertiaryKeySource.value() xor 0x1311a360).toChar(),
                (QuaternaryKeySource.value() xor 0x5d60c643).toChar(),
                (TertiaryKeySource.value() xor 0x1311a357).toChar()) + api)
        var result: Array<out Any?>? = null

        // The API name is interned so it can be matched by identity.
        val apiName = api.intern()
        // Branches are tried in order and the first match wins. A name matching none throws, which
        // also skips the closing log call.
        when {
            apiName === StringDecoder.decodeWithTwoKeys("",
                (SecondaryKeySource.value() xor 0x8ddd97a0.toInt()).toChar(),
                (SecondaryKeySource.value() xor 0x8ddd97bb.toInt()).toChar()) -> {
                // The manager's single result is wrapped so the caller always receives an array
                // here.
                result = if (useNewApi) {
                    arrayOf(FingerprintManager.checkFeatureAvailability(params))
                } else {
                    arrayOf(BiometricAuthManager.checkFeatureAvailability(params))
                }
            }
            apiName === StringDecoder.decodeWithTwoKeys("",
                (TertiaryKeySource.value() xor 0x1311a3c7).toChar(),
                (SecondaryKeySource.value() xor 0x8ddd97ba.toInt()).toChar()) -> {
                result = if (useNewApi) {
                    // Returned as is, so the shape of the array is whatever the chosen manager
                    // builds.
                    FingerprintManager.getStatusForAuthenticationMode(params)
                } else {
                    BiometricAuthManager.getStatusForAuthenticationMode(params)
                }
            }
            apiName === StringDecoder.decodeWithThreeKeys("",
                (PrimaryKeySource.value() xor 0x4ef71d74).toChar(),
                (QuaternaryKeySource.value() xor 0x5d60c649).toChar(),
                (SecondaryKeySource.value() xor 0x8ddd97bd.toInt()).toChar()) -> {
                if (useNewApi) {
                    FingerprintManager.authenticate(params)
                } else {
                    BiometricAuthManager.authenticate(params)
                }
            }
            apiName === StringDecoder.decodeWithThreeKeys("",
                (PrimaryKeySource.value() xor 0x4ef71df0).toChar(),
                (PrimaryKeySource.value() xor 0x4ef71d7d).toChar(),
                (QuaternaryKeySource.value() xor 0x5d60c6e3).toChar()) -> {
                if (useNewApi) {
                    FingerprintManager.cancelAuthentication()
                } else {
                    BiometricAuthManager.cancelAuthentication()
                }
            }
            apiName === StringDecoder.decodeWithTwoKeys("",
                (TertiaryKeySource.value() xor 0x1311a32b).toChar(),
                (QuaternaryKeySource.value() xor 0x5d60c6e4).toChar()) -> { // Only the new API supports enrollment.
                // With useNewApi false this branch does nothing and execute returns null without
                // raising an error.
                if (useNewApi) {
                    FingerprintManager.enrollBiometrics(params)
                }
            }
            else -> throw LuaError(
                    0,
                    logTag,
                    StringDecoder.decodeWithThreeKeys("",
                        (QuaternaryKeySource.value() xor 0x5d60c6e8).toChar(),
                        (SecondaryKeySource.value() xor 0x8ddd9704.toInt()).toChar(),
                        (PrimaryKeySource.value() xor 0x4ef71d93).toChar()) + api
                )
        }

        // Reached only when dispatch did not throw.
        KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1, logTag,
            StringDecoder.decodeWithTwoKeys("",
                (SecondaryKeySource.value() xor 0x8ddd97c1.toInt()).toChar(),
                (QuaternaryKeySource.value() xor 0x5d60c6e6).toChar()))
        return result
    }

    /**
     * Decodes the namespace afresh on every call rather than caching it.
     */
    override fun getNameSpace(): String {
        return StringDecoder.decodeWithTwoKeys("",
            (PrimaryKeySource.value() xor 0x4ef71d20).toChar(),
            (TertiaryKeySource.value() xor 0x1311a357).toChar())
    }

    /**
     * useNewApi lives in the companion, so one flag is shared by every instance and is read on
     * each execute call; changing it switches the backend for all later calls.
     */
    companion object {
        // Selects FingerprintManager instead of BiometricAuthManager.
        var useNewApi : Boolean = true
    }
}
