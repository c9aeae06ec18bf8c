/*
 * SSL socket factory that builds sockets from the platform's default TLS context and then narrows
 * the enabled protocols of each new SSLSocket. Each of the five createSocket overloads delegates
 * with its arguments unchanged and passes the result through enableTls12. Cipher suite queries go
 * straight to the delegate.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/*
 * Socket factory that restricts created SSL sockets to TLSv1.2.
 */
public class Tls12SocketFactory extends SSLSocketFactory {

    private SSLSocketFactory delegate;

    public Tls12SocketFactory()
            throws SSLException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers, trust managers and random source select the platform defaults.
            context.init(null, null, null);
            delegate = context.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            // Only the message is kept; the original exception is not attached as the cause.
            throw new SSLException(e.getMessage());
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(final Socket s, final String host, final int port,
                               final boolean autoClose)
            throws IOException {
        return enableTls12(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(final String host, final int port)
            throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final String host, final int port,
                               final InetAddress localhost, final int localPort)
            throws IOException {
        return enableTls12(delegate.createSocket(host, port, localhost, localPort));
    }

    @Override
    public Socket createSocket(final InetAddress host, final int port)
            throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port,
                               final InetAddress localAddress, final int localPort)
            throws IOException {
        return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Intersects the socket's supported protocols with TLSv1.2, e.g. [TLSv1, TLSv1.1, TLSv1.2]
     * becomes [TLSv1.2]. If TLSv1.2 is not supported, the enabled list is set to empty. Sockets
     * that are not SSLSocket are returned unchanged.
     */
    private Socket enableTls12(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> protocols = new ArrayList<>(Arrays.asList(sslSocket.getSupportedProtocols()));
            protocols.retainAll(Collections.singletonList("TLSv1.2"));
            sslSocket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
        }

        return socket;
    }
}
