/*
 * Lets script code check whether biometric or device-credential authentication is possible, probe
 * biometric hardware, and start or cancel a BiometricPrompt whose result goes back to a script
 * callback. authenticate checks a positional argument array and a LuaTable of options, builds a
 * PromptInfo, stores the callback in luaCallback and posts the prompt to the main thread.
 * BiometricCallback later reports success, error or failure through notifyResult. notifyResult
 * clears the authenticating flag and sends a Message carrying status and message. The executor and
 * prompt are tied to the current activity and rebuilt in every onCreate, so they follow activity
 * recreation.
 */
package app.biometric

import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Message
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricPrompt.PromptInfo
import androidx.core.content.ContextCompat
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
 * As a Kotlin object, all fields below are set up once, on first access, from the app and activity
 * contexts current at that moment.
 */
object BiometricAuthManager : KonyActivityLifeCycleListener() {

    /**
     * Taken from the application context, unlike the executor and prompt, so onCreate never
     * rebuilds it.
     */
    private val keyguardManager: KeyguardManager =
        KonyMain.getAppContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

    /**
     * Backs both the credential-mode status and the check that decides whether device credentials
     * may replace the negative button.
     */
    private fun isDeviceSecure(): Boolean {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                keyguardManager.isDeviceSecure
            }
            else -> {
                // Used below API 23, where KeyguardManager.isDeviceSecure does not exist.
                keyguardManager.isKeyguardSecure
            }
        }
    }

    /**
     * Compared with the script's first argument after it is truncated to Int: 0 is biometric and 1
     * is device credential.
     */
    private val BIOMETRIC_MODE = 0
    private val CREDENTIAL_MODE = 1
    /**
     * Doubles because checkFeatureAvailability stores them directly in the returned LuaTable, and
     * script numbers arrive here as Double.
     */
    private val FEATURE_AVAILABLE = 1.0
    private val FEATURE_UNAVAILABLE = 2.0
    private val FEATURE_UNKNOWN = 3.0
    private val biometricManager = BiometricManager.from(KonyMain.getAppContext())
    /**
     * SUCCESS_CODE and CAN_AUTHENTICATE_CODE share the value 5000.
     */
    private val SUCCESS_CODE = 5000
    private val NOT_SECURE_CODE = 5005
    private val CAN_AUTHENTICATE_CODE = 5000
    const val LOG_TAG = "KonyFingerPrintManager"
    private const val FINGERPRINT_FEATURE = "fingerprint"
    private const val FACE_FEATURE = "face"
    private const val IRIS_FEATURE = "iris"
    /**
     * Replaced in onCreate together with biometricPrompt, so prompt callbacks run on the main
     * thread of the current activity.
     */
    private var executor = ContextCompat.getMainExecutor(KonyMain.getActContext() as Context)
    /**
     * The cast throws if the current activity is not a FragmentActivity; every prompt shares the
     * single BiometricCallback object.
     */
    private var biometricPrompt =
        BiometricPrompt(KonyMain.getActContext() as FragmentActivity, executor, BiometricCallback)
    /**
     * Applied to canAuthenticate results, to credential-mode status and to prompt error codes, but
     * not to the success or failure codes sent from BiometricCallback.
     */
    private val statusMapper: (status: Int) -> Int
    /**
     * Set after a prompt is posted; cleared by notifyResult or cancelAuthentication.
     */
    private var authenticating: Boolean = false
    /**
     * Holds the callback of the latest accepted authenticate call; BiometricCallback reads it at
     * result time.
     */
    private var luaCallback: Function? = null;

    /**
     * Registration happens on first access, so only activities created after that point trigger
     * the rebinding in onCreate.
     */
    init {
        KonyMain.addActivityLifeCycleListener(this)
        statusMapper = ErrorCodeMapper
    }

    /**
     * Rebuilds executor and prompt so later prompts attach to the new activity instead of the
     * destroyed one.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        executor = ContextCompat.getMainExecutor(KonyMain.getActContext() as Context)
        biometricPrompt =
            BiometricPrompt(KonyMain.getActContext() as FragmentActivity, executor, BiometricCallback)
    }

    fun getErrorCodeMapper(): (status: Int) -> Int {
        return statusMapper
    }

    /**
     * Returns a one-element array with the mapped status. Example: [1.0] truncates to mode 1,
     * giving 5000 when the device is secure and 5005 otherwise, before statusMapper is applied.
     */
    fun getStatusForAuthenticationMode(params: Array<Any?>?): Array<Any?> {
        if (params == null || params.isEmpty())
            throw LuaError(0, LOG_TAG, "Invalid arguments for getStatusForAuthenticationMode()")
        // Throws ClassCastException if the first element is not a Double; 1.7 truncates to 1 and
        // selects credential mode.
        val modeNumber = (params[0] as Double).toInt()
        var status: Int = CAN_AUTHENTICATE_CODE;
        when (modeNumber) {
            BIOMETRIC_MODE -> {
                // Raw BiometricManager code from the no-argument canAuthenticate, passed through
                // statusMapper below.
                status = biometricManager.canAuthenticate()
            }
            CREDENTIAL_MODE -> {
                status = if (isDeviceSecure()) SUCCESS_CODE else NOT_SECURE_CODE
            }
            else -> throw LuaError(0, LOG_TAG, "Invalid param for getStatusForAuthenticationMode()")
        }
        return arrayOf(statusMapper(status))
    }

    /**
     * Shares the object's lock with cancelAuthentication and notifyResult, so the authenticating
     * flag is read and written under one monitor.
     */
    @Synchronized
    fun authenticate(params: Array<Any?>?) {
        // Expects [mode as Double, callback as Function, options as LuaTable]; any other shape
        // throws LuaError before any state changes.
        if (params == null || params.size < 3 || params[0] !is Double || params[1] !is Function || params[2] !is LuaTable)
            throw LuaError(0, LOG_TAG, "Invalid arguments for authenticate()")
        val authMode = (params[0] as Double).toInt()
        // Only biometric mode can start a prompt; mode 1 is accepted only by
        // getStatusForAuthenticationMode.
        if (authMode != BIOMETRIC_MODE)
            throw LuaError(0, LOG_TAG, "Invalid authenticationMode")
        // While a prompt is active, no second prompt opens: the new callback gets status 5004
        // through notifyResult, which clears the flag, and the next line sets it again.
        if (authenticating) {
            notifyResult(5004, "", params[1] as Function)
            authenticating = true
            return
        }
        val promptBuilder = PromptInfo.Builder()
        val jsInput = params[2] as LuaTable
        // promptMessage is required and becomes the title; if it is missing or not a String,
        // LuaError is thrown and the builder is discarded.
        val messageRaw = jsInput.getTable("promptMessage")
        if (messageRaw is String)
            promptBuilder.setTitle(messageRaw)
        else
            throw LuaError(0, LOG_TAG, "Invalid prompt Message")
        val subTitleRaw = jsInput.getTable("subTitle")
        // Optional fields follow one pattern: LuaNil.nil becomes null, then anything that is not a
        // String is ignored without error.
        if (subTitleRaw != null) {
            val subTitle = (if (subTitleRaw == LuaNil.nil) null else subTitleRaw)
            if (subTitle is String)
                promptBuilder.setSubtitle(subTitle)
        }
        val descriptionRaw = jsInput.getTable("description")
        if (descriptionRaw != null) {
            val description = (if (descriptionRaw == LuaNil.nil) null else descriptionRaw)
            if (description is String)
                promptBuilder.setDescription(description)
        }
        // Device credentials are allowed only when the option converts to a Boolean true and the
        // device is secure; otherwise a negative button is set, which PromptInfo.Builder.build()
        // requires when credentials are not allowed.
        var deviceCredentialSet = false
        val deviceCredentialRaw = jsInput.getTable("deviceCredentialAllowed")
        if (deviceCredentialRaw != null) {
            val deviceCredentialJs = (if (deviceCredentialRaw == LuaNil.nil) null else deviceCredentialRaw)
            val deviceCredentialLua =
                deviceCredentialJs?.let { CommonUtil.getStrictBooleanValue(it) }
            if (null != deviceCredentialLua) {
                if (deviceCredentialLua is Boolean && deviceCredentialLua && isDeviceSecure()) {
                    deviceCredentialSet = true
                    promptBuilder.setDeviceCredentialAllowed(deviceCredentialLua)
                }
            }
        }
        if (!deviceCredentialSet) {
            // Label used when negativeButtonText is missing, nil or not a String.
            var negativeButtonText = "Negative Button"
            val negativeButtonTextRaw = jsInput.getTable("negativeButtonText")
            if (negativeButtonTextRaw != null) {
                val negativeButtonJs = (if (negativeButtonTextRaw == LuaNil.nil) null else negativeButtonTextRaw)
                if (negativeButtonJs is String)
                    negativeButtonText = negativeButtonJs
            }
            promptBuilder.setNegativeButtonText(negativeButtonText)
        }
        // Applied only when the conversion yields a Boolean, so an explicit false is passed to the
        // builder as well.
        val confirmationRequiredRaw = jsInput.getTable("confirmationRequired")
        if (confirmationRequiredRaw != null) {
            val confirmationRequiredJs = (if (confirmationRequiredRaw == LuaNil.nil) null else confirmationRequiredRaw)
            val confirmationRequired =
                confirmationRequiredJs?.let { CommonUtil.getStrictBooleanValue(it) }
            if (null != confirmationRequired)
                if (confirmationRequired is Boolean)
                    promptBuilder.setConfirmationRequired(confirmationRequired)
        }
        // The callback is stored only after every option is checked, so a call that throws leaves
        // the previous callback in place.
        luaCallback = params[1] as Function
        // Posting the prompt and setting the flag both happen while the lock is held.
        authenticateOnMainThread(promptBuilder.build())
        authenticating = true
    }

    /**
     * Cancels through the current prompt and clears the flag directly; luaCallback is left
     * unchanged.
     */
    @Synchronized
    fun cancelAuthentication() {
        biometricPrompt.cancelAuthentication()
        authenticating = false
    }

    /**
     * BiometricPrompt.authenticate must run on the main thread, so the call is posted there
     * instead of running on the caller's thread.
     */
    @Synchronized
    private fun authenticateOnMainThread(info: PromptInfo) {
        KonyMain.runOnMainThread {
            startPrompt(info)
        }
    }

    @Synchronized
    private fun notifyResult(status: Int, message: String?, callback: Function?) {
        // Cleared before the callback check, so every reported status ends the busy state, even
        // with a null callback.
        authenticating = false
        callback?.let {
            // Status and message are handed to the callback through the current thread's handler
            val bundle = Bundle(2)
            // Status goes under key0 and message under key1, with what set to 1 and the callback
            // object in obj.
            bundle.putSerializable("key0", status)
            bundle.putSerializable("key1", message)
            val handlerMessage = Message.obtain()
            handlerMessage.what = 1
            handlerMessage.obj = it
            handlerMessage.setData(bundle)
            KonyMain.getCurrentThreadHandler().О041EО041E041EО041E041E(handlerMessage)
        }
    }

    /**
     * Methods run on the executor captured with the prompt, and each one reports to whatever
     * luaCallback holds at that moment.
     */
    object BiometricCallback : BiometricPrompt.AuthenticationCallback() {

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            KonyApplication.getKonyLoggerInstance()
                .ь044C044C044C044Cь044Cь(0, LOG_TAG, " onAuthenticationSucceeded() ")
            // Success is sent as the raw SUCCESS_CODE, not passed through statusMapper.
            notifyResult(
                SUCCESS_CODE,
                "Authentication Success",
                luaCallback
            )
        }

        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            KonyApplication.getKonyLoggerInstance()
                .ь044C044C044C044Cь044Cь(0, LOG_TAG, " onAuthenticationError() $errorCode -- $errString")
            // BiometricPrompt error codes are mapped before delivery, and errString becomes the
            // message.
            notifyResult(
                getErrorCodeMapper().invoke(errorCode),
                errString.toString(),
                luaCallback
            )
        }

        /**
         * BiometricPrompt calls this for each rejected attempt while the prompt stays open, so
         * 5001 can reach the callback several times during one prompt.
         */
        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            notifyResult(5001, "Authentication Failed", luaCallback)
        }

    }

    /**
     * Reads biometricPrompt when the posted task runs, so it uses whichever prompt onCreate last
     * built.
     */
    private fun startPrompt(promptInfo: PromptInfo) {
        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * Maps each recognized feature name to 1.0 for available or 2.0 for unavailable, or to 3.0
     * when the OS is too old to check. Example: ["fingerprint", "foo"] on API 28 with a sensor
     * gives {fingerprint = 1.0}.
     */
    fun checkFeatureAvailability(params: Array<Any?>?): LuaTable {
        if (params == null || params.isEmpty() || params[0] !is LuaTable) {
            throw LuaError(0, LOG_TAG, "Invalid arguments for checkFeatureAvailability()")
        }
        val table = LuaTable()
        val featureArgument = params[0] as LuaTable;
        for (feature in featureArgument.list) {
            var status: Double = FEATURE_UNKNOWN;
            // Each branch resolves a class and method from encoded names and invokes it on the app context
            when (feature) {
                FACE_FEATURE -> {
                    // Face and iris are checked only above API 28; fingerprint is checked above
                    // API 22.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                        status = if (try {
                                Class.forName(StringDecoder.decodeWithThreeChars("",
                                        (CipherSeedAlpha.seed() xor 0x5d60c6da).toChar(),
                                        (CipherSeedBeta.seed() xor 0x1311a342).toChar(),
                                        (CipherSeedBeta.seed() xor 0x1311a351).toChar()))
                                    .getMethod(StringDecoder.decodeWithTwoChars("",
                                        (CipherSeedAlpha.seed() xor 0x5d60c62d).toChar(),
                                        (CipherSeedAlpha.seed() xor 0x5d60c6eb).toChar()))
                                    .invoke(KonyMain.getAppContext())
                            } catch (e: InvocationTargetException) {
                                // Rethrows the exception raised inside the invoked method instead
                                // of the reflection wrapper; a missing cause ends in
                                // NullPointerException from !!.
                                throw e.cause!!
                            }.let { (it as PackageManager).hasSystemFeature("android.hardware.biometrics.face") }) FEATURE_AVAILABLE
                        else FEATURE_UNAVAILABLE
                    }
                }
                FINGERPRINT_FEATURE -> {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        status =
                            if (try {
                                    Class.forName(StringDecoder.decodeWithThreeChars("",
                                            (CipherSeedBeta.seed() xor 0x1311a3f6).toChar(),
                                            (CipherSeedGamma.seed() xor 0x8ddd9711.toInt()).toChar(),
                                            (CipherSeedDelta.seed() xor 0x4ef71d97).toChar()))
                                        .getMethod(StringDecoder.decodeWithThreeChars("",
                                            (CipherSeedGamma.seed() xor 0x8ddd9781.toInt()).toChar(),
                                            (CipherSeedGamma.seed() xor 0x8ddd9758.toInt()).toChar(),
                                            (CipherSeedBeta.seed() xor 0x1311a352).toChar()))
                                        .invoke(KonyMain.getAppContext())
                                } catch (e: InvocationTargetException) {
                                    throw e.cause!!
                                }.let { (it as PackageManager).hasSystemFeature("android.hardware.fingerprint") }) FEATURE_AVAILABLE
                            else FEATURE_UNAVAILABLE
                    }
                }
                IRIS_FEATURE -> {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                        status = if (try {
                                Class.forName(StringDecoder.decodeWithThreeChars("",
                                        (CipherSeedAlpha.seed() xor 0x5d60c6b7).toChar(),
                                        (CipherSeedAlpha.seed() xor 0x5d60c689).toChar(),
                                        (CipherSeedGamma.seed() xor 0x8ddd97b8.toInt()).toChar()))
                                    .getMethod(StringDecoder.decodeWithTwoChars("",
                                        (CipherSeedAlpha.seed() xor 0x5d60c63e).toChar(),
                                        (CipherSeedDelta.seed() xor 0x4ef71d92).toChar()))
                                    .invoke(KonyMain.getAppContext())
                            } catch (e: InvocationTargetException) {
                                throw e.cause!!
                            }.let { (it as PackageManager).hasSystemFeature("android.hardware.biometrics.iris") }) FEATURE_AVAILABLE
                        else FEATURE_UNAVAILABLE
                    }
                }
                else -> {
                    // Unrecognized names are left out of the result instead of being stored as
                    // 3.0.
                    continue
                }
            }
            // A feature listed twice writes the same key twice, leaving one entry.
            table.setTable(feature, status);
        }
        return table
    }

}
