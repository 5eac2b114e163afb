/*
 * Stand-in for WebRTC's native code: Robolectric shadows of stream-webrtc-android's
 * PeerConnectionFactory, whose libjingle_peerconnection_so cannot load in this JVM (initialize
 * would throw UnsatisfiedLinkError on the app's rtc thread). Registered for every run in
 * src/test/resources/robolectric.properties (`shadows=`, with `instrumentedPackages=org.webrtc`).
 * `initialize` only records the application context, a factory is built without a native one, and
 * `createPeerConnection` answers null as the library does when the native side cannot make a
 * connection, so the app falls back to relaying over the signaling WebSocket.
 */
package stubs.webrtc

import android.content.Context
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.webrtc.ContextUtils
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory

@Implements(PeerConnectionFactory::class)
class ShadowPeerConnectionFactory {

    companion object {
        /** Set by [initialize]; like the library's loaded native library it lasts for the process. */
        @Volatile
        internal var initialized = false

        @JvmStatic
        @Implementation
        fun initialize(options: PeerConnectionFactory.InitializationOptions) {
            ContextUtils.initialize(ReflectionHelpers.getField<Context>(options, "applicationContext"))
            initialized = true
        }
    }

    /** The private constructor would check the native library; here it keeps no native factory. */
    @Implementation
    protected fun __constructor__(nativeFactory: Long) {
    }

    @Implementation
    protected fun createPeerConnection(
        rtcConfig: PeerConnection.RTCConfiguration,
        observer: PeerConnection.Observer,
    ): PeerConnection? = null

    @Implementation
    protected fun dispose() {
    }
}

@Implements(PeerConnectionFactory.Builder::class)
class ShadowPeerConnectionFactoryBuilder {

    @Implementation
    protected fun createPeerConnectionFactory(): PeerConnectionFactory {
        check(ShadowPeerConnectionFactory.initialized) {
            "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory."
        }
        return Shadow.newInstance(
            PeerConnectionFactory::class.java,
            arrayOf<Class<*>>(Long::class.javaPrimitiveType!!),
            arrayOf<Any>(0L),
        )
    }
}
