/*
 * Connects Android biometric and device-credential checks to script callers that pass LuaTable,
 * Function and Double arguments, and reports each outcome as a numeric status code in the 5000
 * range. Enrollment starts in enrollBiometrics, may open a system settings screen through
 * startEnrollment, and ends in onActivityResult; every step reports through sendStatus to the
 * callback held in enrollBiometricsCallback. Authentication starts in authenticate, which builds
 * the prompt options and shows the shared BiometricPrompt. It ends in AuthCallback, which reports
 * to statusCallback through notifyStatus. Platform result codes pass through statusCodeMap before
 * being reported, and the authInProgress flag turns away a second authenticate call while one is
 * still running.
 */
package app.biometric

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.provider.Settings
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.konylabs.android.KonyApplication
import com.konylabs.android.KonyMain
import com.konylabs.api.util.CommonUtil
import com.konylabs.ffi.KonyActivityLifeCycleListener
import com.konylabs.vm.Function
import com.konylabs.vm.LuaError
import com.konylabs.vm.LuaNil
import com.konylabs.vm.LuaTable
import java.lang.reflect.InvocationTargetException

/**
 * As a singleton, one instance holds the prompt, both callbacks and the busy flag for the whole
 * app. init registers it through KonyMain.addActivityLifeCycleListener so that the onCreate and
 * onActivityResult overrides below can receive activity events.
 */
object FingerprintManager : KonyActivityLifeCycleListener() {

    /**
     * Built from the application context when the object is first used, so it does not depend on
     * any one activity. isDeviceSecure reads it.
     */
    private val keyguardManager =
        KonyMain.getAppContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    /**
     * Also bound to the application context. Every canAuthenticate call in this object goes
     * through this instance.
     */
    private val biometricManager = BiometricManager.from(KonyMain.getAppContext())

    /**
     * Null until an activity exists. init, onCreate and showPrompt create it, and
     * cancelAuthentication does nothing while it is still null.
     */
    private var biometricPrompt: BiometricPrompt? = null
    /**
     * Only enrollBiometrics sets it. startEnrollment and onActivityResult report to it, so it must
     * be set before any enrollment request result comes back.
     */
    private lateinit var enrollBiometricsCallback: Function
    /**
     * Set in authenticate just before the prompt is shown, because every AuthCallback method
     * reports to it.
     */
    private lateinit var statusCallback: Function

    /**
     * Set to true once showPrompt returns without throwing, and cleared by notifyStatus and
     * cancelAuthentication. While it is true, authenticate answers 5004 instead of opening another
     * prompt.
     */
    private var authInProgress: Boolean = false

    /**
     * Script numbers arrive as Double, so the keys are 4.0, 5.0 and 6.0. authenticatorsToFlags
     * looks up each list entry here, and the entry must equal a key exactly.
     */
    private val authenticatorFlagsByMode = mapOf(
        4.0 to BIOMETRIC_STRONG,
        5.0 to BIOMETRIC_WEAK,
        6.0 to DEVICE_CREDENTIAL
    )

    /**
     * Turns BiometricPrompt.AuthenticationResult.authenticationType into the value stored under
     * authenticationType in the success table. A type outside these three keys yields null.
     */
    private val authenticationTypeMap = mapOf(
        BiometricPrompt.AUTHENTICATION_RESULT_TYPE_UNKNOWN to 5012,
        BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC to 5013,
        BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL to 5014
    )

    // maps BiometricManager / BiometricPrompt codes to the status codes reported to the callbacks
    private val statusCodeMap = mapOf(
        10 to 5002,
        13 to 5003,
        5 to 5004,
        14 to 5005,
        1 to 5006,
        11 to 5007,
        12 to 5008,
        7 to 5009,
        3 to 5010,
        9 to 5011,
        0 to 5000,
        -2 to 5015,
        -1 to 5016
    )

    /**
     * Creates the prompt at once only when an activity already exists; otherwise creation waits
     * for onCreate or showPrompt.
     */
    init {
        if (null != KonyMain.getActContext()) {
            biometricPrompt = BiometricPrompt(
                KonyMain.getActContext() as FragmentActivity,
                AuthCallback
            )
        }
        KonyMain.addActivityLifeCycleListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Rebuilds the prompt each time an activity is created, binding it to the current
        // FragmentActivity, since the BiometricPrompt constructor takes the activity it will show
        // in.
        biometricPrompt = BiometricPrompt(KonyMain.getActContext() as FragmentActivity, AuthCallback)
    }

    /**
     * Uses KeyguardManager.isDeviceSecure on API 23 and above and falls back to isKeyguardSecure
     * on older releases. A true result means a PIN, pattern or password lock is set.
     */
    private fun isDeviceSecure(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyguardManager.isDeviceSecure
        } else {
            keyguardManager.isKeyguardSecure
        }
    }

    /**
     * params[0] must be a LuaTable with non-nil authenticators and callback entries; anything else
     * throws LuaError. The result is reported asynchronously through sendStatus, either right away
     * or after a settings screen returns to onActivityResult.
     */
    fun enrollBiometrics(params: Array<Any?>?) {
        // Kept when authenticators is not a non-empty LuaTable (a string, for example), so only
        // device-credential enrollment is considered.
        var allowedAuthenticators = DEVICE_CREDENTIAL
        if (null != params && params.isNotEmpty() && params[0] is LuaTable) {
            val paramTable = params[0] as LuaTable
            if (paramTable.getTable("authenticators") === LuaNil.nil ||
                paramTable.getTable("callback") === LuaNil.nil
            ) {
                throw LuaError(
                    101,
                    "Error",
                    "Null or invalid object passed"
                )
            }
            val authenticators = paramTable.getTable("authenticators")
            if (authenticators is LuaTable && authenticators.size() > 0) {
                // For example, authenticators {4, 6} yields BIOMETRIC_STRONG or DEVICE_CREDENTIAL.
                allowedAuthenticators = authenticatorsToFlags(authenticators)
            }
            // Stored before any branch reports, since onActivityResult later reports to the same
            // field.
            enrollBiometricsCallback = paramTable.getTable("callback") as Function
            // With no activity, no settings screen can be started, so the caller is told 5022 at
            // once.
            if (null == KonyMain.getActContext()) {
                sendStatus(enrollBiometricsCallback, 5022)
            } else {
                // Infix and binds tighter than ==, so each flag test reads as (allowed and X) ==
                // X. It is true when every bit of X is set.
                val hasDevCredentialFlag = allowedAuthenticators and DEVICE_CREDENTIAL == DEVICE_CREDENTIAL
                val hasWeakFlag =
                    allowedAuthenticators and BIOMETRIC_WEAK == BIOMETRIC_WEAK
                val hasStrongFlag = allowedAuthenticators and BIOMETRIC_STRONG == BIOMETRIC_STRONG

                // From API 30, canAuthenticate accepts any combination, including
                // DEVICE_CREDENTIAL, and the same combination can be handed to the enrollment
                // screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val status: Int
                    try {
                        // If canAuthenticate throws, for example because the platform rejects the
                        // combination, the caller gets 5015 and the method stops.
                        status = biometricManager.canAuthenticate(allowedAuthenticators)
                    } catch (error: Exception) {
                        sendStatus(enrollBiometricsCallback, 5015)
                        KonyApplication.getKonyLoggerInstance()
                            .ь044C044C044C044Cь044Cь(
                                2,
                                "KonyFingerPrintManager",
                                error.message
                            )
                        return
                    }
                    when (status) {
                        BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED,
                        BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> sendStatus(
                            enrollBiometricsCallback,
                            5019
                        )
                        BiometricManager.BIOMETRIC_SUCCESS -> sendStatus(
                            enrollBiometricsCallback,
                            5018
                        )
                        // Opens the biometric enroll settings screen with the requested
                        // authenticators. The result is reported later by onActivityResult under
                        // request code 7111, not here.
                        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                            val enrollIntent = Intent(Settings.ACTION_BIOMETRIC_ENROLL)
                            enrollIntent.putExtra(
                                Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                                allowedAuthenticators
                            )
                            KonyMain.getActContext()
                                .startActivityForResult(enrollIntent, 7111)
                        }
                        else -> sendStatus(
                            enrollBiometricsCallback,
                            statusCodeMap[status] ?: status
                        )
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // On API 28 and 29, a strong-only request is reported as 5019 without any
                    // check. Every other combination goes to startEnrollment.
                    if (!hasDevCredentialFlag && !hasWeakFlag && hasStrongFlag) {
                        sendStatus(
                            enrollBiometricsCallback,
                            5019
                        )
                        return
                    }
                    startEnrollment(hasDevCredentialFlag, hasWeakFlag)
                } else {
                    // Below API 28, only the device-credential path is tried. A request without
                    // DEVICE_CREDENTIAL is reported as 5019.
                    if (hasDevCredentialFlag) {
                        startEnrollment(true, false)
                    } else {
                        sendStatus(
                            enrollBiometricsCallback,
                            5019
                        )
                    }
                }
            }
        } else {
            // Reached when params is null or empty, or its first element is not a LuaTable.
            throw LuaError(0, "KonyFingerPrintManager", "Invalid params for enrollBiometrics()")
        }
    }

    /**
     * Chooses between biometric and PIN/password enrollment below API 30. With both flags, it
     * reports 5018 if a lock is already set, and otherwise calls itself again as weak-only. With
     * only the weak flag, it checks canAuthenticate(BIOMETRIC_WEAK). Without the weak flag, it
     * handles the lock screen credential.
     */
    private fun startEnrollment(hasDevCredentialFlag: Boolean, hasWeakFlag: Boolean) {
        // Stays -1 only when the try block ends in an exception without returning.
        var status = -1
        if (hasWeakFlag) {
            try {
                status = if (hasDevCredentialFlag && hasWeakFlag) {
                    // Example: with both flags and no lock set, this becomes
                    // startEnrollment(false, true), which then checks weak biometrics alone.
                    if (!isDeviceSecure()) {
                        startEnrollment(false, true)
                        return
                    } else {
                        sendStatus(enrollBiometricsCallback, 5018)
                        return
                    }
                } else {
                    biometricManager.canAuthenticate(BIOMETRIC_WEAK)
                }
            } catch (error: Exception) {
                // With both flags, an exception falls back to the credential-only path. A
                // weak-only failure is logged and reported as 5019.
                if (hasDevCredentialFlag && hasWeakFlag) {
                    startEnrollment(true, false)
                } else {
                    KonyApplication.getKonyLoggerInstance()
                        .ь044C044C044C044Cь044Cь(
                            2,
                            "KonyFingerPrintManager",
                            error.message
                        )
                    sendStatus(
                        enrollBiometricsCallback,
                        5019
                    )
                    return
                }
            }
            when (status) {
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                    // Uses the fingerprint enroll settings action with request code 7112;
                    // onActivityResult checks the state again when it returns.
                    val enrollIntent = Intent(Settings.ACTION_FINGERPRINT_ENROLL)
                    KonyMain.getActContext()
                        .startActivityForResult(enrollIntent, 7112)
                }
                BiometricManager.BIOMETRIC_SUCCESS ->
                    sendStatus(enrollBiometricsCallback, 5018)
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
                BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED ->
                    sendStatus(
                        enrollBiometricsCallback,
                        5019
                    )
                else -> sendStatus(
                    enrollBiometricsCallback,
                    statusCodeMap[status] ?: status
                )
            }
        } else {
            // enroll pin/password code
            if (!isDeviceSecure()) {
                // Opens the system screen for setting a new lock credential with request code
                // 7113. When it returns, onActivityResult checks isDeviceSecure again.
                val enrollIntent = Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD)
                KonyMain.getActContext()
                    .startActivityForResult(enrollIntent, 7113)
            } else {
                sendStatus(enrollBiometricsCallback, 5018)
            }
        }
    }

    /**
     * Puts the code into a LuaTable under statusCode and stores that table as key0 of a Bundle. It
     * then posts a message with what set to 1 and the callback as obj to the current thread
     * handler, so the callback runs from the handler rather than inside this call. Unlike
     * notifyStatus, it leaves authInProgress unchanged.
     */
    private fun sendStatus(callback: Any?, statusCode: Int) {
        val statusTable = LuaTable()
        statusTable.setTable("statusCode", statusCode)
        val bundle = Bundle(2)
        bundle.putSerializable("key0", statusTable)
        val msg = Message.obtain()
        msg.what = 1
        msg.obj = callback
        msg.data = bundle
        KonyMain.getCurrentThreadHandler().О041EО041E041EО041E041E(msg)
    }

    /**
     * Returns a one-element array holding a status code. Mode 1 reports only whether a lock screen
     * credential is set. Mode 0 asks canAuthenticate, either for the authenticators in params[1]
     * or for BIOMETRIC_WEAK when no options table is given. Any other mode, or a first argument
     * that is not a Double, throws LuaError.
     */
    fun getStatusForAuthenticationMode(params: Array<Any?>?): Array<out Any?> {
        var status: Int

        if (null != params && params.isNotEmpty() && params[0] is Double) {
            when ((params[0] as Double).toInt()) {
                // The mode Double is truncated, so 1.7 is also treated as mode 1.
                1 -> status = if (isDeviceSecure()) {
                    5000
                } else {
                    5005
                }
                0 -> {
                    status = -1
                    // An options table without a non-empty authenticators list throws. A missing
                    // options table falls back to the weak check instead.
                    if (params.size >= 2 && params[1] is LuaTable) {
                        val options = params[1] as LuaTable
                        val authenticators = options.getTable("authenticators")
                        if (authenticators is LuaTable && authenticators.size() > 0) {
                            try {
                                val allowedAuthenticators = authenticatorsToFlags(authenticators)
                                status = biometricManager.canAuthenticate(allowedAuthenticators)
                            } catch (error: Exception) {
                                // This is already a reported code; it is not a key of
                                // statusCodeMap, so it comes back as 5015.
                                status = 5015
                                KonyApplication.getKonyLoggerInstance()
                                    .ь044C044C044C044Cь044Cь(
                                        2,
                                        "KonyFingerPrintManager",
                                        error.message
                                    )
                            }
                        } else {
                            throw LuaError(
                                0,
                                "KonyFingerPrintManager",
                                "Invalid values for authenticators"
                            )
                        }
                    } else {
                        KonyApplication.getKonyLoggerInstance()
                            .ь044C044C044C044Cь044Cь(
                                0,
                                "KonyFingerPrintManager",
                                "getStatusForAuthenticationMode() invoked with default Weak Authenticator"
                            )
                        try {
                            status = biometricManager.canAuthenticate(BIOMETRIC_WEAK)
                        } catch (error: Exception) {
                            // Chosen as a platform code so that the translation below reports it
                            // like any unsupported result.
                            status = BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED
                            KonyApplication.getKonyLoggerInstance()
                                .ь044C044C044C044Cь044Cь(
                                    2,
                                    "KonyFingerPrintManager",
                                    error.message
                                )
                        }
                    }
                }
                else -> throw LuaError(
                    0,
                    "KonyFingerPrintManager",
                    "Invalid param for getStatusForAuthenticationMode()"
                )
            }
        } else {
            throw LuaError(
                0,
                "KonyFingerPrintManager",
                "Invalid params for getStatusForAuthenticationMode()"
            )
        }
        // Mode 0 results are platform codes and get translated: 0 becomes 5000, and a code not in
        // the map, such as 15, stays 15. The mode 1 values 5000 and 5005 and the 5015 fallback are
        // not keys, so they come back unchanged.
        status = statusCodeMap[status] ?: status
        return arrayOf<Any>(status)
    }

    /**
     * ORs together the flag for each element in the table's list part. An element that is not a
     * Double, or a Double other than 4.0, 5.0 or 6.0, makes the cast or the !! throw, and that is
     * rethrown as a LuaError naming the value. Repeated entries leave the result unchanged. An
     * empty list gives 0, which callers avoid by checking size first.
     */
    private fun authenticatorsToFlags(table: LuaTable): Int {
        val iterator = table.list.iterator()
        var allowedAuthenticators = 0
        while (iterator.hasNext()) {
            val authenticator = iterator.next()
            try {
                allowedAuthenticators =
                    allowedAuthenticators or authenticatorFlagsByMode[authenticator as Double]!!
            } catch (error: Exception) {
                throw LuaError(
                    0,
                    "KonyFingerPrintManager",
                    "Invalid value for authenticators : $authenticator"
                )
            }
        }
        return allowedAuthenticators
    }

    /**
     * Synchronized on the object, so two callers cannot both pass the authInProgress check and
     * show prompts together. params[0] must be the Double 0, params[1] the callback Function and
     * params[2] the options table. The result arrives later through AuthCallback.
     */
    @Synchronized
    fun authenticate(params: Array<Any?>?) {

        if (null == params || params.size < 3) {
            throw LuaError(
                0,
                "KonyFingerPrintManager",
                "Invalid arguments for authenticate()"
            )
        }

        if (params[0] !is Double ||
            params[1] !is Function ||
            params[2] !is LuaTable
        ) {
            throw LuaError(
                0,
                "KonyFingerPrintManager",
                "Invalid arguments for authenticate()"
            )
        }

        val authenticationMode = (params[0] as Double).toInt()

        if (authenticationMode != 0) {
            throw LuaError(0, "KonyFingerPrintManager", "Invalid authenticationMode")
        }

        // Here the callback gets the table-shaped status from sendStatus, not the three-value form
        // that notifyStatus sends.
        if (null == KonyMain.getActContext()) {
            sendStatus(params[1], 5022)
            return
        }

        // A busy request is answered with 5004 and no prompt is shown. The flag is true again when
        // this branch returns.
        if (authInProgress) {
            notifyStatus(
                5004, "",
                params[1] as Function, null
            )
            authInProgress = true
            return
        }

        val promptInfoBuilder = BiometricPrompt.PromptInfo.Builder()
        val biometricOptionsTable = params[2] as LuaTable
        // promptMessage is required and becomes the prompt title. subTitle and description are
        // optional and applied only when they are strings.
        val promptMsg: Any = biometricOptionsTable.getTable("promptMessage")

        if (promptMsg !is String) {
            throw LuaError(0, "KonyFingerPrintManager", "Invalid prompt Message")
        }

        promptInfoBuilder.setTitle(promptMsg)
        val subTitle = biometricOptionsTable.getTable("subTitle")
        if (null != subTitle && subTitle != LuaNil.nil && subTitle is String
        ) {
            promptInfoBuilder.setSubtitle(subTitle)
        }
        val description = biometricOptionsTable.getTable("description")
        if (null != description && description != LuaNil.nil && description is String) {
            promptInfoBuilder.setDescription(description)
        }

        var isDeviceCredentialAllowed = false

        // Two option styles exist. Without authenticators, the older deviceCredentialAllowed
        // boolean is used, and it is honoured only when the device already has a lock set. With a
        // non-empty authenticators list, the flags go straight to setAllowedAuthenticators. Any
        // other authenticators value throws.
        val authenticators = biometricOptionsTable.getTable("authenticators")
        if (authenticators == LuaNil.nil) {
            val deviceCredentialAllowed = biometricOptionsTable.getTable("deviceCredentialAllowed")
            if (CommonUtil.getStrictBooleanValue(if (deviceCredentialAllowed == LuaNil.nil) null else deviceCredentialAllowed) == true && isDeviceSecure()) {
                isDeviceCredentialAllowed = true
                promptInfoBuilder.setDeviceCredentialAllowed(true)
            }
        } else if (authenticators is LuaTable && authenticators.size() > 0) {
            val allowedAuthenticators = authenticatorsToFlags(authenticators)
            promptInfoBuilder.setAllowedAuthenticators(allowedAuthenticators)
            // Records whether DEVICE_CREDENTIAL is among the flags, because that decides the
            // negative button below. For example, {4, 6} gives true and {4} gives false.
            isDeviceCredentialAllowed =
                allowedAuthenticators and DEVICE_CREDENTIAL != 0
        } else {
            throw LuaError(
                0,
                "KonyFingerPrintManager",
                "Invalid values for authenticators"
            )
        }

        // The androidx prompt builder rejects options with no negative button text when device
        // credential is not allowed. So a default label is used whenever the script gives no
        // string.
        if (!isDeviceCredentialAllowed) {
            var negativeText = "Negative Button"
            val negativeButtonText = biometricOptionsTable.getTable("negativeButtonText")
            if (null != negativeButtonText) {
                if (negativeButtonText != LuaNil.nil && negativeButtonText is String) {
                    negativeText = negativeButtonText
                }
            }
            promptInfoBuilder.setNegativeButtonText(negativeText)
        }

        // Applied only when CommonUtil.getStrictBooleanValue returns a Boolean; otherwise the
        // builder default stays.
        val confirmationRequired = biometricOptionsTable.getTable("confirmationRequired")
        if (null != confirmationRequired) {
            if (confirmationRequired != LuaNil.nil) {
                val result =
                    CommonUtil.getStrictBooleanValue(confirmationRequired)
                if (null != result && result is Boolean) {
                    promptInfoBuilder.setConfirmationRequired(result)
                }
            }
        }

        // Stored before showPrompt because AuthCallback reports every result to this field.
        statusCallback = params[1] as Function
        try {
            // build() can throw for an invalid option combination. That, like a failure in
            // showPrompt, is logged and reported as 5015 with the exception message, and
            // authInProgress stays false.
            showPrompt(promptInfoBuilder.build())
            authInProgress = true
        } catch (error: Exception) {
            KonyApplication.getKonyLoggerInstance()
                .ь044C044C044C044Cь044Cь(
                    2,
                    "KonyFingerPrintManager",
                    error.message
                )
            notifyStatus(
                5015,
                error.message,
                statusCallback,
                null
            )
        }
    }

    /**
     * Creates the prompt on demand when init or onCreate did not, then posts authenticate to the
     * main thread, where the prompt UI runs. Results come back through AuthCallback.
     */
    @Synchronized
    private fun showPrompt(promptInfo: BiometricPrompt.PromptInfo) {
        if (null == biometricPrompt) {
            biometricPrompt = BiometricPrompt(
                KonyMain.getActContext() as FragmentActivity,
                AuthCallback
            )
        }
        KonyMain.runOnMainThread {
            biometricPrompt?.authenticate(promptInfo)
        }
    }

    /**
     * Clears authInProgress before posting, so every reported result lets the next authenticate
     * call through. The callback receives code, message and table as key0 to key2 of the Bundle,
     * delivered through the current thread handler just as in sendStatus.
     */
    @Synchronized
    private fun notifyStatus(code: Int, message: String?, callback: Function, table: LuaTable?) {
        authInProgress = false
        val bundle = Bundle(3)
        bundle.putSerializable("key0", code)
        bundle.putSerializable("key1", message)
        bundle.putSerializable("key2", table)
        val msg = Message.obtain()
        msg.what = 1
        msg.obj = callback
        msg.data = bundle
        KonyMain.getCurrentThreadHandler().О041EО041E041EО041E041E(msg)
    }

    /**
     * Returns a LuaTable keyed by each recognised name in the list part of params[0]. The value is
     * 1.0 when the system feature exists, 2.0 when it does not, and 3.0 when the API level is too
     * low to check. Names other than face, iris and fingerprint are skipped and do not appear, and
     * a repeated name is written again with the same value.
     */
    fun checkFeatureAvailability(params: Array<Any?>?): LuaTable {
        if (null == params || params.isEmpty() || params[0] !is LuaTable) {
            throw LuaError(
                0,
                "KonyFingerPrintManager",
                "Invalid arguments for checkFeatureAvailability()"
            )
        }
        val table = LuaTable()
        val featureTable = params[0] as LuaTable
        val iterator = featureTable.list.iterator()

        while (iterator.hasNext()) {
            val feature = iterator.next()
            var canSupport = 3.0
            when (feature) {
                "face" -> if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    // Face and iris are checked only above API 28; fingerprint only above API 22.
                    val appContext = KonyMain.getAppContext()
                    // The class and method are looked up by names that StringDecoder builds from
                    // the seed-derived characters. The method is invoked on the application
                    // context and its result is used as a PackageManager.
                    val method = Class.forName(
                        StringDecoder.decryptThreeKey(
                            "",
                            (SeedAlpha.seed() xor 0x5d60c606).toChar(),
                            (SeedBeta.seed() xor 0x8ddd9759.toInt()).toChar(),
                            (SeedGamma.seed() xor 0x1311a354).toChar()
                        )
                    ).getMethod(
                        StringDecoder.decryptThreeKey(
                            "",
                            (SeedDelta.seed() xor 0x4ef71d25).toChar(),
                            (SeedBeta.seed() xor 0x8ddd97aa.toInt()).toChar(),
                            (SeedAlpha.seed() xor 0x5d60c6e6).toChar()
                        )
                    )
                    // An InvocationTargetException is unwrapped, so the caller sees the exception
                    // thrown by the invoked method itself.
                    val packageManager = try {
                        method.invoke(appContext)
                    } catch (e: InvocationTargetException) {
                        throw e.cause!!
                    }
                    canSupport =
                        if ((packageManager as PackageManager).hasSystemFeature("android.hardware.biometrics.face")) 1.0 else 2.0
                }
                "iris" -> if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    // Same lookup pattern as for face, with the names built by decryptTwoKey.
                    val appContext = KonyMain.getAppContext()
                    val method = Class.forName(
                        StringDecoder.decryptTwoKey(
                            "",
                            (SeedDelta.seed() xor 0x4ef71d42).toChar(),
                            (SeedBeta.seed() xor 0x8ddd97bb.toInt()).toChar()
                        )
                    ).getMethod(
                        StringDecoder.decryptTwoKey(
                            "",
                            (SeedBeta.seed() xor 0x8ddd973e.toInt()).toChar(),
                            (SeedDelta.seed() xor 0x4ef71d93).toChar()
                        )
                    )
                    val packageManager = try {
                        method.invoke(appContext)
                    } catch (e: InvocationTargetException) {
                        throw e.cause!!
                    }
                    canSupport =
                        if ((packageManager as PackageManager).hasSystemFeature("android.hardware.biometrics.iris")) 1.0 else 2.0
                }
                "fingerprint" -> if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    val appContext = KonyMain.getAppContext()
                    // Same reflective lookup, with its own seed-derived characters.
                    val method = Class.forName(
                        StringDecoder.decryptThreeKey(
                            "",
                            (SeedBeta.seed() xor 0x8ddd9706.toInt()).toChar(),
                            (SeedDelta.seed() xor 0x4ef71d6f).toChar(),
                            (SeedGamma.seed() xor 0x1311a353).toChar()
                        )
                    ).getMethod(
                        StringDecoder.decryptThreeKey(
                            "",
                            (SeedAlpha.seed() xor 0x5d60c62d).toChar(),
                            (SeedBeta.seed() xor 0x8ddd970b.toInt()).toChar(),
                            (SeedAlpha.seed() xor 0x5d60c6e1).toChar()
                        )
                    )
                    val packageManager = try {
                        method.invoke(appContext)
                    } catch (e: InvocationTargetException) {
                        throw e.cause!!
                    }
                    canSupport =
                        if ((packageManager as PackageManager).hasSystemFeature("android.hardware.fingerprint")) 1.0 else 2.0
                }
                else -> continue
            }
            // Reached only for recognised names, since unknown names continue before this line.
            table.setTable(feature, canSupport)
        }

        return table
    }

    /**
     * One callback object shared by every prompt instance. All three methods report to the
     * statusCallback set by the latest authenticate call and go through notifyStatus, which clears
     * authInProgress.
     */
    object AuthCallback : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            KonyApplication.getKonyLoggerInstance()
                .ь044C044C044C044Cь044Cь(
                    0,
                    "KonyFingerPrintManager",
                    " onAuthenticationSucceeded() "
                )
            // The table carries authenticationType; for example, a device credential unlock gives
            // 5014.
            val table = LuaTable()
            table.setTable(
                "authenticationType",
                authenticationTypeMap[result.authenticationType]
            )
            notifyStatus(
                5000,
                "Authentication Success",
                statusCallback,
                table
            )
        }

        /**
         * errorCode is translated through statusCodeMap, falling back to the raw code when it is
         * not mapped, and errString is passed on as the message.
         */
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(
                0,
                "KonyFingerPrintManager",
                " onAuthenticationError() $errorCode -- $errString"
            )
            val table = LuaTable()
            // authenticationType is always null for errors and rejected attempts.
            table.setTable("authenticationType", null)
            notifyStatus(
                statusCodeMap[errorCode] ?: errorCode,
                errString.toString(),
                statusCallback,
                table
            )
        }

        /**
         * Reports 5001 for a rejected attempt, with the same null authenticationType table.
         */
        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            val table = LuaTable()
            table.setTable("authenticationType", null)
            notifyStatus(
                5001,
                "Authentication Failed",
                statusCallback,
                table
            )
        }
    }

    /**
     * Does nothing without a current activity or an existing prompt. Otherwise it cancels the
     * prompt and clears the busy flag, so a new authenticate call is accepted.
     */
    @Synchronized
    fun cancelAuthentication() {
        if (null != KonyMain.getActContext() && biometricPrompt != null) {
            biometricPrompt!!.cancelAuthentication()
            authInProgress = false
        }
    }

    /**
     * Handles only the three request codes used by the enrollment launches and ignores all others.
     * On API 30 and above, the result code alone decides between 5020 and 5021, and unlisted
     * result codes report nothing. On older releases the state is checked again instead.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            7111,
            7112,
            7113 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                when (resultCode) {
                    1, 3 -> {
                        sendStatus(enrollBiometricsCallback, 5020)
                    }
                    0, 2 -> {
                        sendStatus(enrollBiometricsCallback, 5021)
                    }
                    else -> {
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // A result from the password screen is judged by whether a lock is now set. A
                // result from the fingerprint screen is judged by whether weak biometrics now
                // report BIOMETRIC_SUCCESS.
                if (requestCode == 7113) {
                    sendStatus(
                        enrollBiometricsCallback,
                        if (isDeviceSecure()) 5020 else 5021
                    )
                } else {
                    val status = try {
                        biometricManager.canAuthenticate(BIOMETRIC_WEAK)
                    } catch (err: Exception) {
                        // A failed recheck is reported as 5019 and logged, and nothing else is
                        // sent.
                        sendStatus(
                            enrollBiometricsCallback,
                            5019
                        )
                        KonyApplication.getKonyLoggerInstance()
                            .ь044C044C044C044Cь044Cь(
                                2,
                                "KonyFingerPrintManager",
                                err.message
                            )
                        return
                    }
                    sendStatus(
                        enrollBiometricsCallback,
                        if (status == BiometricManager.BIOMETRIC_SUCCESS) 5020 else 5021
                    )
                }
            } else {
                // Below API 28 only the password screen is ever launched, so the lock check
                // decides.
                sendStatus(
                    enrollBiometricsCallback,
                    if (isDeviceSecure()) 5020 else 5021
                )
            }
        }
    }
}
