// Part of the replacements of the outside HTTPS services the code calls (Amazon S3: AmazonS3.java,
// Twitter: TwitterApi.java): the HTTPS server on 127.0.0.1:443 that serves them by the Host
// header. The test JVM resolves their host names to loopback (target/test-hosts) and trusts the
// self-signed certificate made for those names (target/test-keystore.p12), both made by pom.xml.
// Backend.start() starts it and Backend.stop() stops it: one per JVM at a time.
package com.dorvira.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

class OutsideHosts {
    static final int PORT = 443;
    /** Made by pom.xml (antrun, keytool) at generate-test-resources. */
    static final String KEYSTORE = "target/test-keystore.p12";
    static final char[] PASSWORD = "dorvira-test".toCharArray();
    /** The app's settings, where its outside services' names and keys are. */
    static final String APP_CONFIG = "src/main/res/values/config.xml";

    private static OutsideHosts sRunning;

    private final SSLServerSocket mServer;
    private final ExecutorService mThreads = Executors.newCachedThreadPool();
    private final Set<Socket> mOpen = ConcurrentHashMap.newKeySet();
    /** Each outside host's replacement, by host name. */
    private final Map<String, Service> mHosts = new LinkedHashMap<String, Service>();

    interface Service {
        Response handle(Request request) throws Exception;
    }

    /**
     * Starts the server with fresh replacements behind it (nothing uploaded, no tokens issued).
     * Its TLS stack is the JDK's own (SunJSSE), set up and tried while Robolectric's Conscrypt is
     * briefly out of the provider list: with Conscrypt first, SunJSSE's server side fails to
     * initialise and handshakes hang.
     */
    static synchronized void start() {
        if (sRunning != null) {
            return;
        }
        List<Provider> removed = new ArrayList<Provider>();
        List<Integer> positions = new ArrayList<Integer>();
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            if (providers[i].getName().startsWith("Conscrypt")) {
                removed.add(providers[i]);
                positions.add(i + 1);
            }
        }
        for (Provider provider : removed) {
            Security.removeProvider(provider.getName());
        }
        OutsideHosts hosts = null;
        try {
            hosts = new OutsideHosts();
            hosts.mThreads.execute(hosts::accept);
            hosts.handshake("TLSv1.2");
            hosts.handshake("TLSv1.3");
            sRunning = hosts;
        } catch (Exception e) {
            if (hosts != null) {
                hosts.close();
            }
            throw new IllegalStateException("Can't start the outside services' replacements on 127.0.0.1:" + PORT, e);
        } finally {
            for (int i = 0; i < removed.size(); i++) {
                Security.insertProviderAt(removed.get(i), positions.get(i));
            }
        }
    }

    static synchronized void stop() {
        if (sRunning != null) {
            sRunning.close();
            sRunning = null;
        }
    }

    private OutsideHosts() throws Exception {
        AmazonS3 s3 = new AmazonS3();
        mHosts.put("s3.amazonaws.com", s3);
        mHosts.put(AmazonS3.BUCKET + ".s3.amazonaws.com", s3);
        mHosts.put("api.twitter.com", new TwitterApi());
        SoundCloudApi soundCloud = new SoundCloudApi(new Store().catalogue.getJSONObject("soundcloud"));
        mHosts.put("soundcloud.com", soundCloud);
        mHosts.put("api.soundcloud.com", soundCloud);

        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keyManagers.getKeyManagers(), null, null);
        mServer = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
        mServer.setReuseAddress(true);
        mServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 50);
    }

    /**
     * One handshake and request, with only the given protocol, as a client that trusts the
     * server's own certificate.
     */
    private void handshake(String protocol) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD);
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trust.init(keys);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(null, trust.getTrustManagers(), null);
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), PORT)) {
            socket.setSoTimeout(10000);
            socket.setEnabledProtocols(new String[]{protocol});
            socket.startHandshake();
            OutputStream out = socket.getOutputStream();
            out.write("HEAD / HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            Backend.readAll(socket.getInputStream());
        }
    }

    private void close() {
        try {
            mServer.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : mOpen) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        mThreads.shutdownNow();
    }

    private void accept() {
        while (!mServer.isClosed()) {
            try {
                Socket socket = mServer.accept();
                mOpen.add(socket);
                mThreads.execute(() -> serve(socket));
            } catch (IOException e) {
                if (!mServer.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Serves the connection's requests (HTTP/1.1, kept alive) until the client ends it. */
    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(30000);
            ((SSLSocket) socket).startHandshake();
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            while (true) {
                Request request = Request.read(in, out);
                if (request == null) {
                    break;
                }
                Response response = dispatch(request);
                response.write(out, request.method.equals("HEAD"));
                // Only an explicit "Connection: close" ends the connection here, and the request
                // line's HTTP version is never read, so an HTTP/1.0 request without keep-alive is
                // kept open too, unlike HTTP/1.0 servers, which close after the response.
                if ("close".equalsIgnoreCase(request.header("Connection"))) {
                    break;
                }
            }
        } catch (IOException e) {
            // The client went away, or the server stops.
        } finally {
            mOpen.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private Response dispatch(Request request) {
        Service service = mHosts.get(request.host);
        if (service == null) {
            return Response.text(404, "No replacement serves the host " + request.host);
        }
        try {
            return service.handle(request);
        } catch (Exception e) {
            e.printStackTrace();
            return Response.text(500, String.valueOf(e));
        }
    }

    /** A string resource of the app's settings (config.xml), as the replacements' accounts know it. */
    static String appString(String name) {
        try {
            String xml = new String(Files.readAllBytes(Paths.get(APP_CONFIG)), StandardCharsets.UTF_8);
            Matcher matcher = Pattern.compile("<string name=\"" + Pattern.quote(name) + "\"[^>]*>([^<]*)</string>").matcher(xml);
            if (!matcher.find()) {
                throw new IllegalStateException("No string " + name + " in " + APP_CONFIG);
            }
            return matcher.group(1).trim();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Dates as HTTP headers give them. */
    static String httpDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    /** A request: method, host (from its Host header), path, query, headers and body. */
    static class Request {
        final String method;
        final String host;
        final String path;
        final Map<String, List<String>> query = new LinkedHashMap<String, List<String>>();
        final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        byte[] body;

        private Request(String method, String target, Map<String, String> headers) throws IOException {
            this.method = method;
            this.headers.putAll(headers);
            String host = header("Host") == null ? "" : header("Host").toLowerCase(Locale.US);
            this.host = host.contains(":") ? host.substring(0, host.indexOf(':')) : host;
            int question = target.indexOf('?');
            path = URLDecoder.decode((question < 0 ? target : target.substring(0, question)).replace("+", "%2B"), "UTF-8");
            Backend.parseForm(question < 0 ? null : target.substring(question + 1), query);
        }

        String header(String name) {
            return headers.get(name);
        }

        String queryParam(String name) {
            List<String> values = query.get(name);
            return values == null ? null : values.get(values.size() - 1);
        }

        /** The body's parameters, if it is a form. */
        Map<String, List<String>> form() throws IOException {
            Map<String, List<String>> form = new LinkedHashMap<String, List<String>>();
            String type = header("Content-Type");
            if (type != null && type.toLowerCase(Locale.US).startsWith("application/x-www-form-urlencoded")) {
                Backend.parseForm(new String(body, StandardCharsets.UTF_8), form);
            }
            return form;
        }

        /**
         * The next request on the connection, or null once it ends. A client that waits for
         * "100 Continue" before its body (the AWS SDK does) gets it.
         */
        static Request read(InputStream in, OutputStream out) throws IOException {
            String line = readLine(in);
            while (line != null && line.isEmpty()) {
                line = readLine(in);
            }
            if (line == null) {
                return null;
            }
            String[] parts = line.split(" ");
            if (parts.length != 3) {
                throw new IOException("Bad request line: " + line);
            }
            Map<String, String> headers = new LinkedHashMap<String, String>();
            for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
                int colon = header.indexOf(':');
                if (colon > 0) {
                    // A header that comes more than once keeps only its last value here, unlike
                    // HTTP, where repeated fields of a list combine into one comma-separated
                    // value.
                    headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
                }
            }
            Request request = new Request(parts[0], parts[1], headers);
            if ("100-continue".equalsIgnoreCase(request.header("Expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            // Only a Transfer-Encoding of exactly "chunked" is read as chunked here; a list such
            // as "gzip, chunked" falls through to Content-Length, and with none given the body is
            // read as empty, unlike HTTP, which treats a final chunked coding as chunked.
            if ("chunked".equalsIgnoreCase(request.header("Transfer-Encoding"))) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int size = chunkSize(readLine(in)); size > 0; size = chunkSize(readLine(in))) {
                    body.write(readFully(in, size));
                    readLine(in);
                }
                for (String trailer = readLine(in); trailer != null && !trailer.isEmpty(); trailer = readLine(in)) {
                    // Trailers are not used.
                }
                request.body = body.toByteArray();
            } else {
                String length = request.header("Content-Length");
                request.body = readFully(in, length == null ? 0 : Integer.parseInt(length));
            }
            return request;
        }

        private static int chunkSize(String line) throws IOException {
            if (line == null) {
                throw new IOException("Connection ended in a chunked body");
            }
            int semicolon = line.indexOf(';');
            return Integer.parseInt((semicolon < 0 ? line : line.substring(0, semicolon)).trim(), 16);
        }

        private static byte[] readFully(InputStream in, int length) throws IOException {
            byte[] bytes = new byte[length];
            int read = 0;
            while (read < length) {
                int n = in.read(bytes, read, length - read);
                if (n < 0) {
                    throw new IOException("Connection ended in a body");
                }
                read += n;
            }
            return bytes;
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    byte[] bytes = line.toByteArray();
                    int length = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
                    return new String(bytes, 0, length, StandardCharsets.ISO_8859_1);
                }
                line.write(c);
            }
            return line.size() == 0 ? null : line.toString("ISO-8859-1");
        }
    }

    /**
     * A response, written by hand: header names go out exactly as given (the AWS SDK reads
     * "ETag" by its case, which com.sun.net.httpserver would send as "Etag").
     */
    static class Response {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        final byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body;
            if (contentType != null) {
                headers.put("Content-Type", contentType);
            }
        }

        static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        void write(OutputStream out, boolean head) throws IOException {
            StringBuilder text = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
            text.append("Date: ").append(httpDate(new Date())).append("\r\n");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                text.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            text.append("Content-Length: ").append(body.length).append("\r\n\r\n");
            out.write(text.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!head) {
                out.write(body);
            }
            out.flush();
        }

        private static String reason(int status) {
            switch (status) {
                case 200: return "OK";
                case 201: return "Created";
                case 302: return "Found";
                case 400: return "Bad Request";
                case 401: return "Unauthorized";
                case 403: return "Forbidden";
                case 404: return "Not Found";
                case 405: return "Method Not Allowed";
                // Unlisted statuses get a generic reason phrase here, for example 422 gives
                // "Status" and both 500 and 503 give "Server Error", unlike the standard phrases;
                // HTTP/1.1 clients ignore the phrase, so only the code matters.
                default: return status >= 500 ? "Server Error" : "Status";
            }
        }
    }
}
