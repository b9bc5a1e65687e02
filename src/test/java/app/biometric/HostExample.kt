package app.biometric

import android.app.KeyguardManager
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import com.konylabs.android.KonyMain
import com.konylabs.vm.Function
import com.konylabs.vm.LuaTable
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadow.api.Shadow

// The start: plays the host's part under Robolectric, the Android host here
// (mvn -q test -Dtest=HostExample). Surefire's default run leaves it out.
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        // The host starts its activity, so that the plug-in's lifecycle listeners run.
        val activity = Robolectric.buildActivity(KonyMain::class.java).setup().get()
        // The device: secure, with a biometric enrolled.
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java))
            .setCanAuthenticate(true)
        // The host loads the plug-in; its API names are hidden strings, so the example calls what
        // execute routes to with useNewApi as it stands.
        KonyBridgeLibrary()
        println("useNewApi: ${KonyBridgeLibrary.useNewApi}")
        println("status of mode 0: ${FingerprintManager.getStatusForAuthenticationMode(arrayOf(0.0))[0]}")
        println("status of mode 1: ${FingerprintManager.getStatusForAuthenticationMode(arrayOf(1.0))[0]}")
        // Casting args[2] assumes the success event's third argument, a table with
        // authenticationType; an event without one would throw here.
        val callback = Function { args ->
            println("callback: ${args[0]}, ${args[1]}, authenticationType ${(args[2] as LuaTable).getTable("authenticationType")}")
        }
        val options = LuaTable()
        options.setTable("promptMessage", "Confirm it is you")
        FingerprintManager.authenticate(arrayOf(0.0, callback, options))
        // Idling shows the prompt; without it the shadow has no current session to authenticate.
        shadowOf(Looper.getMainLooper()).idle()
        // The device's part: a recognised finger.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // The callback is posted to the main looper, so it prints only once this runs.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
