/*
 * Runs one client session from start to end. An SSLSocket is built over the app context that
 * install() sets up, and it is given a trust anchor and timeouts. It then opens, handshakes and
 * reports the certificate verdict. Finally it sends one request, prints decrypted records until a
 * read throws, and releases the socket. The settings go in before open and startHandshake.
 */
package com.soltato.ssl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/*
 * The library's example, doing what an app does with SSLSocket, run under Robolectric as its Android host:
 * mvn test -Dtest=Example [-Dhost=localhost -Dport=4433 -Dca=target/certs/ca.pem -Drequest="GET / HTTP/1.0" -Ddebug=true]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		SSLSocket socket = new SSLSocket(SSLSocketTest.install());
		socket.DEBUG = Boolean.getBoolean("debug");
		socket.setCertVerifyConf(SSLSocketTest.der(System.getProperty("ca", "target/certs/ca.pem")), SSL.CERT_VERIFY_FULLPATHANDDATE);
		socket.setConnectTimeout(5000);
		socket.setReadTimeout(10000);
		socket.open(System.getProperty("host", "localhost"), Integer.getInteger("port", 4433));
		socket.startHandshake();
		// The handshake completes even when the certificate fails the rule. The verdict is only
		// reported here.
		System.out.println("Server certificate: " + (socket.isInvalidServerCert() ? "INVALID" : "valid"));

		// The request gets "\n\n" added, then every "\n" becomes "\r\n". So "GET / HTTP/1.0" is
		// sent as "GET / HTTP/1.0\r\n\r\n", which ends with the blank line that closes the
		// headers.
		socket.writeEncrypt((System.getProperty("request", "GET / HTTP/1.0") + "\n\n").replace("\n", "\r\n").getBytes());
		// Any exception ends the loop and is printed as the close reason. That includes the 10000
		// ms read timeout.
		try {
			while (true)
				System.out.print(new String(socket.readDecrypt()));
		} catch (Exception closed) {
			System.out.println("\nConnection closed: " + closed.getMessage());
		}
		socket.release();
	}
}
