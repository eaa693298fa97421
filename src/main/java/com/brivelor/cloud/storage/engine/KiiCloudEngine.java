package com.brivelor.cloud.storage.engine;

import com.brivelor.cloud.async.task.KiiTask;
import com.brivelor.cloud.storage.callback.KiiFileProgress;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends the library's HTTP requests through one shared client and holds the signed-in user's
 * access token. Error statuses become the matching app exceptions.
 */
public final class KiiCloudEngine {

    /**
     * Created once when the class loads. Every request in the process shares this client and its
     * pool.
     */
    private static final CloseableHttpClient CLIENT = createClient();

    // One signed-in user per process; read and written from several worker threads.
    private static volatile String accessToken;

    private KiiCloudEngine() {
    }

    private static CloseableHttpClient createClient() {
        // httpclient's own SSLConnectionSocketFactory cannot be used: Android (and android-all
        // under Robolectric) ships older org.apache.http.conn.ssl classes that take precedence,
        // and its static initializer fails against them. So the default registry is replaced.
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new TlsSocketFactory())
                .build();
        // Uses the replaced registry, so https goes through TlsSocketFactory below.
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(registry);
        // The default of 2 connections per route would queue concurrent tasks to the one server.
        manager.setMaxTotal(20);
        // The per-route limit equals the total, so all 20 connections may go to a single host.
        manager.setDefaultMaxPerRoute(20);
        return HttpClients.custom().setConnectionManager(manager).build();
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static void updateAccessToken(String token) {
        accessToken = token;
    }

    /**
     * Requests made after this call carry no Authorization header.
     */
    public static void clearAccessToken() {
        accessToken = null;
    }

    /**
     * Adds "Authorization: Bearer token" when a token is held; otherwise leaves the request as it is.
     */
    public static void setAuthBearer(HttpUriRequest request) {
        // The token is read once into a local, so the null check and the header use the same value
        // even if another thread clears the token in between.
        String token = accessToken;
        if (token != null) {
            request.setHeader("Authorization", "Bearer " + token);
        }
    }

    /**
     * Executes the request and returns the response when its status is 2xx.
     */
    public static ApiResponse httpRequest(HttpUriRequest request) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException, NotFoundException,
            ConflictException, UndefinedException {
        try (CloseableHttpResponse response = CLIENT.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            // The body is read before the status check so an error body can become the exception
            // message. Reading it in full also returns the connection to the pool before any
            // throw.
            String body = readBody(response.getEntity());
            checkStatus(status, body);
            // Only the first ETag header is kept. The value is null when the response has none.
            Header eTag = response.getFirstHeader("ETag");
            return new ApiResponse(status, body, eTag == null ? null : eTag.getValue());
        }
    }

    /**
     * Executes the request and, when its status is 2xx, writes the response body to the file at
     * path, reporting download progress (status 101) to the task when it is not null.
     */
    public static void downloadFileRequest(KiiTask task, String path, HttpGet request)
            throws IOException, BadRequestException, UnauthorizedException, ForbiddenException,
            NotFoundException, ConflictException, UndefinedException {
        try (CloseableHttpResponse response = CLIENT.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // Only an error response has its body read into memory. A 2xx body is streamed to the
            // file instead.
            if (status < HttpStatus.SC_OK || status >= HttpStatus.SC_MULTIPLE_CHOICES) {
                checkStatus(status, readBody(entity));
            }
            // The file is created or truncated before the entity check, so a 2xx response with no
            // entity leaves an empty file.
            try (OutputStream out = new FileOutputStream(path)) {
                if (entity == null) {
                    return;
                }
                // An unknown length (-1) is reported as a total of 0.
                long length = entity.getContentLength();
                try (InputStream in = entity.getContent()) {
                    copy(in, out, task, 101, length < 0 ? 0 : length);
                }
            }
        }
    }

    /**
     * Copies in to out, reporting the bytes copied so far with the status to the task, when it is
     * not null, after each block.
     */
    static void copy(InputStream in, OutputStream out, KiiTask task, int status, long total)
            throws IOException {
        // Progress follows the actual reads. If every read fills the buffer, a 20000-byte body
        // reports 8192, 16384 and then 20000.
        byte[] buffer = new byte[8192];
        long current = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            current += n;
            if (task != null) {
                task.updateProgress(new KiiFileProgress(status, current, total));
            }
        }
    }

    // Reading the whole entity also releases the connection back to the pool.
    private static String readBody(HttpEntity entity) throws IOException {
        // A response without an entity gives "", never null.
        if (entity == null) {
            return "";
        }
        // UTF-8 is used only when the response does not declare a charset.
        return EntityUtils.toString(entity, StandardCharsets.UTF_8);
    }

    private static void checkStatus(int status, String body) throws BadRequestException,
            UnauthorizedException, ForbiddenException, NotFoundException, ConflictException,
            UndefinedException {
        // Any 2xx passes. Other statuses, including 1xx and 3xx, end in UndefinedException unless
        // listed below.
        if (status >= HttpStatus.SC_OK && status < HttpStatus.SC_MULTIPLE_CHOICES) {
            return;
        }
        switch (status) {
            case HttpStatus.SC_BAD_REQUEST:
                throw new BadRequestException(body);
            case HttpStatus.SC_UNAUTHORIZED:
                throw new UnauthorizedException(body);
            case HttpStatus.SC_FORBIDDEN:
                throw new ForbiddenException(body);
            case HttpStatus.SC_NOT_FOUND:
                throw new NotFoundException(body);
            case HttpStatus.SC_CONFLICT:
                throw new ConflictException(body);
            default:
                throw new UndefinedException(body);
        }
    }

    /**
     * TLS sockets from the platform's default SSL socket factory, with host name verification.
     */
    private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {

        @Override
        public Socket createSocket(HttpContext context) {
            // Returns an unconnected plain socket. TLS is layered on only after connectSocket has
            // connected it.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
                InetSocketAddress remoteAddress, InetSocketAddress localAddress,
                HttpContext context) throws IOException {
            Socket sock = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                sock.bind(localAddress);
            }
            try {
                sock.connect(remoteAddress, connectTimeout);
                return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(),
                        context);
            } catch (IOException e) {
                // The socket is closed on a failed connect or handshake, since createLayeredSocket
                // runs inside this try.
                sock.close();
                throw e;
            }
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port,
                HttpContext context) throws IOException {
            // autoClose is true, so closing the TLS socket also closes the plain socket under it.
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, target, port, true);
            SSLParameters params = ssl.getSSLParameters();
            // Makes the handshake check the certificate against the host name. Without this, only
            // the chain is checked.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
            // The handshake runs here, so certificate and host name errors surface on connect
            // rather than on the first write.
            ssl.startHandshake();
            return ssl;
        }
    }
}
