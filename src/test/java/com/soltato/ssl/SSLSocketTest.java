/*
 * Runs SSLSocket against a TLS 1.2 server in the same process, bound to the loopback address.
 * @Before loads a PKCS12 keystore and listens on a free port. serve() and answer() handle each
 * connection on its own thread. Each test builds a client with socket() and connects it with
 * handshake(). @After closes the server, which also ends the accept thread.
 */
package com.soltato.ssl;

import static org.junit.Assert.*;

import android.content.Context;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/* SSLSocket over the native stand-in of stubs/, against a TLS 1.2 server on 127.0.0.1 */
@RunWith(RobolectricTestRunner.class)
public class SSLSocketTest {
	private static final String CA = "target/certs/ca.pem", OTHER_CA = "target/certs/other-ca.pem";
	/**
	 * The default rule for every client unless a test passes another one.
	 */
	private static final int RULE = SSL.CERT_VERIFY_FULLPATHANDDATE;

	private ServerSocket server;
	private int port;

	/* the package installer's part: the app's native libraries go under its data dir */
	static Context install() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		// createDirectories accepts a directory that already exists. REPLACE_EXISTING lets every
		// test call install() again on the same data dir.
		Path lib = Files.createDirectories(Paths.get(context.getApplicationInfo().dataDir, "lib"));
		for (String name : new String[] { "libMagicCrypto.so", "libDSToolkitV30Jni.so", "libMagicNet.so" })
			Files.copy(Paths.get("target/native", name), lib.resolve(name), StandardCopyOption.REPLACE_EXISTING);
		return context;
	}

	static byte[] der(String pemFile) throws Exception {
		try (InputStream in = new FileInputStream(pemFile)) {
			// generateCertificate parses the first certificate in the PEM file, and getEncoded
			// gives its DER bytes.
			return CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded();
		}
	}

	/* for each connection: sends the greeting, then echoes what it reads until "bye" */
	private static int serve(ServerSocket server, byte[] greeting) {
		// accept() throws once the server socket is closed. The empty catch then ends this thread
		// quietly, which stopServer relies on.
		new Thread(() -> {
			try {
				while (true) {
					Socket client = server.accept();
					new Thread(() -> answer(client, greeting)).start();
				}
			} catch (IOException closed) {
			}
		}).start();
		// The socket is already bound, so the port is valid before the thread starts accepting.
		return server.getLocalPort();
	}

	private static void answer(Socket client, byte[] greeting) {
		byte[] buf = new byte[20000];
		try (client) {
			// The greeting is empty for the TLS server, so only the handshake flows first.
			client.getOutputStream().write(greeting);
			// The loop stops on end of stream, or when a single read yields exactly "bye". Leaving
			// it closes the client through try-with-resources. A "bye" merged with other bytes in
			// one read is echoed instead.
			for (int n; (n = client.getInputStream().read(buf)) > 0 && !new String(buf, 0, n).equals("bye");)
				client.getOutputStream().write(buf, 0, n);
		} catch (IOException e) {
		}
	}

	@Before
	public void startServer() throws Exception {
		startServer("target/certs/server.p12");
	}

	private void startServer(String keyStore) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			keys.load(in, "secret".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "secret".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// Null trust managers and random take the defaults. The server asks for no client
		// certificate.
		tls.init(keyManagers.getKeyManagers(), null, null);
		// Port 0 picks a free port, with a backlog of 5.
		server = tls.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
		port = serve(server, new byte[0]);
	}

	@After
	public void stopServer() throws IOException {
		server.close();
	}

	private static SSLSocket socket(String ca, int rule) throws Exception {
		SSLSocket socket = new SSLSocket(install());
		// setCertVerifyConf returns 0 on success.
		assertEquals(0, socket.setCertVerifyConf(der(ca), rule));
		socket.setReadTimeout(5000);
		return socket;
	}

	private SSLSocket handshake(SSLSocket socket) throws Exception {
		socket.open("127.0.0.1", port);
		socket.startHandshake();
		return socket;
	}

	private static void echo(SSLSocket socket, String... messages) throws Exception {
		for (String message : messages) {
			socket.writeEncrypt(message.getBytes());
			// Each message must come back whole from a single readDecrypt.
			assertEquals(message, new String(socket.readDecrypt()));
		}
	}

	private static SSL ssl(SSLSocket socket) throws Exception {
		// Reads the private field "ssl" by reflection to reach SSL methods that SSLSocket does not
		// expose.
		Field field = SSLSocket.class.getDeclaredField("ssl");
		field.setAccessible(true);
		return (SSL) field.get(socket);
	}

	private static void fails(String message, ThrowingRunnable call) {
		String thrown = assertThrows(Exception.class, call).getMessage();
		assertTrue(thrown, thrown.contains(message));
	}

	@Test
	public void handshakeAndData() throws Exception {
		SSLSocket socket = socket(CA, RULE);
		socket.setConnectTimeout(5000);
		handshake(socket);
		assertFalse(socket.isInvalidServerCert());
		echo(socket, "first", "second message", "third");

		// a server certificate longer than 8 KB comes in one handshake record
		server.close();
		startServer("target/certs/long.p12");
		assertFalse(handshake(socket(CA, RULE)).isInvalidServerCert());
	}

	@Test
	public void certificateRules() throws Exception {
		SSLSocket untrusted = handshake(socket(OTHER_CA, RULE));
		// A failed rule only sets this flag. The next line shows that data still flows.
		assertTrue(untrusted.isInvalidServerCert());
		echo(untrusted, "still carries data");
		// With CERT_VERIFY_NONE the wrong CA no longer marks the certificate invalid.
		assertFalse(handshake(socket(OTHER_CA, SSL.CERT_VERIFY_NONE)).isInvalidServerCert());

		SSLSocket added = socket(OTHER_CA, RULE);
		assertEquals(0, added.addTrustCert(der(CA)));
		assertFalse(handshake(added).isInvalidServerCert());
		// Bytes that are not a certificate give a nonzero code, and getDSTKError reports the same
		// code.
		int code = added.addTrustCert("no certificate".getBytes());
		assertNotEquals(0, code);
		assertEquals(code, ssl(added).getDSTKError());
	}

	@Test
	public void closeAndReconnect() throws Exception {
		SSLSocket socket = handshake(socket(CA, RULE));
		echo(socket, "before");
		// close drops the socket, but the same object can open and handshake again. release also
		// leaves getSocket null.
		socket.close();
		assertNull(socket.getSocket());
		echo(handshake(socket), "after");
		socket.release();
		assertNull(socket.getSocket());
	}

	@Test
	public void serverCertificate() throws Exception {
		SSLSocket socket = socket(CA, RULE);
		// getServerCert throws until a handshake has run.
		fails("Get Server Certificate is Failed", ssl(socket)::getServerCert);
		handshake(socket);
		assertArrayEquals(der("target/certs/server.pem"), ssl(socket).getServerCert());
	}

	@Test
	public void dataCallErrors() throws Exception {
		SSLSocket socket = handshake(socket(CA, RULE));
		fails("plaintext is null", () -> socket.writeEncrypt(null));
		// A 64513-byte plaintext is rejected with a size error.
		fails("Encrypt Size Error", () -> socket.writeEncrypt(new byte[64513]));
		socket.setReadTimeout(300);
		// The server sends nothing unasked, so this read waits the 300 ms and times out.
		fails("timed out", socket::readDecrypt);
		socket.writeEncrypt("bye".getBytes());
		// "bye" makes answer() close the connection, so this read fails with the message shown.
		fails("복호화에러", socket::readDecrypt);

		// Binding then closing leaves a port with nothing listening, so open is refused.
		ServerSocket closed = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		closed.close();
		fails("refused", () -> socket.open("127.0.0.1", closed.getLocalPort()));
		try (ServerSocket plain = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// The same socket opens on a plain server whose greeting bytes are not a TLS
			// handshake, so startHandshake fails.
			socket.open("127.0.0.1", serve(plain, new byte[] { 1, 2, 3, 0, 2, 'n', 'o' }));
			fails("SSL Error", socket::startHandshake);
		}
	}

	@Test
	public void debugTrace() throws Exception {
		SSLSocket socket = socket(CA, RULE);
		socket.DEBUG = true;
		handshake(socket);
		// With DEBUG on, handshake steps are logged under the tag "SSL", and ShadowLog collects
		// them.
		assertTrue(ShadowLog.getLogsForTag("SSL").stream().anyMatch(log -> log.msg.contains("HandShake Send")));
	}
}
