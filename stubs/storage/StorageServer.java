/*
 * Stand-in for Cloud Storage and Firebase Storage, where release APKs are downloaded from: a small
 * HTTPS file server on this machine's port 443. It serves the files below the folder named by the
 * setting storage.root at /<bucket>/<object path> and at /v0/b/<bucket>/o/<percent-encoded object
 * path>, with an ETag, Range (206) and If-Range, 416 past the end and 404 for a missing object. Its
 * certificate is the one in the keystore named by storage.keystore; a hosts file given to the JVM
 * (jdk.net.hosts.file) points the two storage host names here.
 */
package storage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StorageServer {
  private static final Pattern FIREBASE_PATH = Pattern.compile("/v0/b/([^/]+)/o/([^/]+)");
  private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
  private static HttpsServer server;

  private StorageServer() {}

  /** The folder that is served: one subfolder a bucket. */
  public static File root() {
    return new File(System.getProperty("storage.root"));
  }

  /** Starts the server once for this JVM. */
  public static synchronized void start() throws Exception {
    if (server != null) return;
    char[] password = "changeit".toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(System.getProperty("storage.keystore"))) {
      keyStore.load(input, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 16);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newCachedThreadPool(runnable -> {
      Thread thread = new Thread(runnable, "StorageServer");
      thread.setDaemon(true);
      return thread;
    }));
    server.createContext("/", StorageServer::serve);
    server.start();
  }

  private static void serve(HttpExchange exchange) throws IOException {
    try (exchange) {
      String path = exchange.getRequestURI().getRawPath();
      Matcher firebase = FIREBASE_PATH.matcher(path);
      String object = firebase.matches()
        ? firebase.group(1) + "/" + decode(firebase.group(2))
        : decode(path.substring(1));
      File file = new File(root(), object);
      if (object.contains("..") || !file.isFile()) {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      long length = file.length();
      String entityTag = "\"" + Long.toHexString(file.lastModified()) + "-" + Long.toHexString(length) + "\"";
      exchange.getResponseHeaders().set("ETag", entityTag);
      exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
      exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
      long start = 0;
      long end = length - 1;
      int status = 200;
      String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
      Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
      if (range.matches() && (ifRange == null || ifRange.equals(entityTag))) {
        start = Long.parseLong(range.group(1));
        if (!range.group(2).isEmpty()) end = Math.min(end, Long.parseLong(range.group(2)));
        if (start >= length) {
          exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
          exchange.sendResponseHeaders(416, -1);
          return;
        }
        status = 206;
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
      }
      long count = end - start + 1;
      exchange.sendResponseHeaders(status, count > 0 ? count : -1);
      try (InputStream input = new FileInputStream(file); OutputStream output = exchange.getResponseBody()) {
        input.skipNBytes(start);
        byte[] buffer = new byte[8192];
        for (long left = count; left > 0; ) {
          int read = input.read(buffer, 0, (int) Math.min(buffer.length, left));
          if (read < 0) break;
          output.write(buffer, 0, read);
          left -= read;
        }
      }
    }
  }

  private static String decode(String encoded) {
    return URLDecoder.decode(encoded.replace("+", "%2B"), StandardCharsets.UTF_8);
  }
}
