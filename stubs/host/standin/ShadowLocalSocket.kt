/*
 * Stand-in for android.net.LocalServerSocket and LocalSocket, which have no working native part
 * on Robolectric: Robolectric shadows (registered in robolectric.properties) that bind a
 * Unix-domain socket file named after the socket's name in the folder of java.io.tmpdir, so that
 * any Unix-socket client can play the executor. Only what Sink calls.
 */
package standin

import android.net.LocalServerSocket
import android.net.LocalSocket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import java.io.OutputStream
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path

@Implements(LocalServerSocket::class)
class ShadowLocalServerSocket {
    private lateinit var path: Path
    private lateinit var channel: ServerSocketChannel

    @Implementation
    protected fun __constructor__(name: String) {
        path = Path.of(System.getProperty("java.io.tmpdir"), name)
        Files.deleteIfExists(path)
        channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path))
    }

    @Implementation
    protected fun accept(): LocalSocket {
        val peer = channel.accept()
        return LocalSocket().also { Shadow.extract<ShadowLocalSocket>(it).channel = peer }
    }

    @Implementation
    protected fun close() {
        channel.close()
        Files.deleteIfExists(path)
    }
}

@Implements(LocalSocket::class)
class ShadowLocalSocket {
    var channel: SocketChannel? = null

    @Implementation
    protected fun getOutputStream(): OutputStream = Channels.newOutputStream(channel!!)

    @Implementation
    protected fun close() {
        channel?.close()
    }
}
