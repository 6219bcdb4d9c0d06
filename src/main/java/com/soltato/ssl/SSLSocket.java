/*
 * Runs an encrypted session over a plain TCP socket: the SSL object does all the cryptography and
 * this class does all the network I/O. The usual order is to construct (which loads and
 * initialises the native side), optionally call setCertVerifyConf, then open, startHandshake,
 * writeEncrypt and readDecrypt. Finally call close to drop only the socket for a reconnect, or
 * release to drop the socket and the native handle. startHandshake loops on ssl.result, sending or
 * receiving whole records as each native step asks. Each record is read as a five-byte header,
 * whose length field then decides exactly how many body bytes to read.
 */
package com.soltato.ssl;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class SSLSocket {

	// handshake 과정에 필요한 부분
	private final int HANDSHAKE_MAX_LENGTH = 5 + 65535; // record header + the largest length it can state
	/**
	 * These values are compared with ssl.result after each handshake step.
	 */
	private final int HANDSHAKE_SUCCESS = 0;
	// 핸드쉐이크과정에 있어서 서버에 송신한다
	private final int HANDSHAKE_SEND = 1;
	// 핸드쉐이크과정에 있어서 서버에 송신 후 응답을 받는다
	private final int HANDSHAKE_SEND_RECV = 2;
	// 핸드쉐이크과정에 있어서 서버로부터 수신한다
	private final int HANDSHAKE_RECV = 3;
	// 핸드쉐이크과정이 이어서 진행되어야하기때문에 다시 시작한다
	private final int HANDSHAKE_CONTINUE = 4;

	// 레코드 헤더 길이
	private final int RECORD_HEADER_LEN = 5;

	private SSL ssl = null;

	private Socket sslsoc;

	private InputStream in;

	private OutputStream out;

	private int connectTimeout = 0;

	private int readTimeout = 0;

	/**
	 * Set when the handshake reports -119 or -117 and cleared at the start of each handshake. The
	 * handshake still proceeds, so callers must check isInvalidServerCert themselves.
	 */
	private boolean bInvalidServerCert = false;

	public boolean DEBUG = false;

	/**
	 * Running byte count of handshake and application traffic for the debug log. Nothing resets
	 * it, so it spans reconnects.
	 */
	private int mTotLen = 0;


	public SSLSocket(Context context) throws Exception {
		ssl = new SSL();
		// The native libraries are loaded and the handle created here, so the constructor throws
		// if either fails.
		ssl.init(context);
	}

	public Socket getSocket() {
		return this.sslsoc;
	}
	
	/* 인증서 환경을 셋팅하고 신뢰 CA 인증서를 추가한다. */
	public int setCertVerifyConf(byte[] trustedCA, int certverify_rule) {
		// Fixed arguments are passed for the paths and key identifier. A nonzero setup status is
		// returned before the CA is added, so the caller sees whichever step failed first.
		int nRtn = ssl.certEnvInit(".".getBytes(), ".".getBytes(), "".getBytes(), certverify_rule);
		if (nRtn != 0)
			return nRtn;
		return ssl.addTrustedCert(trustedCA);
	}
	/* SSL 핸드쉐이킹에 신뢰 CA 인증서를 추가하는 메소드이다. */
	public int addTrustCert(byte[] trustedCA) {
		return ssl.addTrustedCert(trustedCA);
	}
	/* 해당 메소드는 소켓을 해제 시키는 메소드이다. release와는 다름 주로 재연결시 사용한다. */
	public void close() {
		// Each stream and the socket close in their own try, so one failure does not skip the
		// rest. Errors are swallowed, and a field stays non-null only if its close threw.
		try {
			if (in != null)
				in.close();
			in = null;
		} catch (Exception e) {
		}
		try {
			if (out != null)
				out.close();
			out = null;
		} catch (Exception e) {
		}
		try {
			if (sslsoc != null)
				sslsoc.close();
			sslsoc = null;
		} catch (Exception e) {
		}
	}

	public void release() {
		// 소켓을 해제 시킴
		close();
		try {
			if (ssl != null)
				ssl.close();
			// 객체 해제 시킴
			ssl = null;
		} catch (Exception e) {
		}
	}
	
	/* 서버 커넥트 연결 딜레이 시간 */
	public void setConnectTimeout(int timeout) {
		connectTimeout = timeout;
	}

	/* 소켓 read 딜레이 시간 */
	public void setReadTimeout(int timeout) {
		readTimeout = timeout;
	}
	
	public void open(String address, int port) throws Exception {
		//기본수행
		if (sslsoc != null)
			close();
		//소켓 커넥션 수행
		if (connectTimeout > 0) {
			SocketAddress sockAddr = new InetSocketAddress(address, port);
			sslsoc = new Socket();
			sslsoc.connect(sockAddr, connectTimeout);
		} else {
			sslsoc = new Socket(address, port);
		}
		//패킷 전송에 필요한 Input, Output 스트림 생성
		in = sslsoc.getInputStream();
		out = sslsoc.getOutputStream();
	}

	public void startHandshake() throws Exception {
		// 핸드쉐이크 버퍼 데이터 길이 정의
		int InDataLen = HANDSHAKE_MAX_LENGTH;
		// 핸드쉐이크 버퍼 데이터 정의
		byte[] InData = new byte[HANDSHAKE_MAX_LENGTH];
		// 네이티브단에서 받은 핸드쉐이크 데이터
		byte[] record = null;

		// 서버 인증서 오류 여부 초기화
		bInvalidServerCert = false;

		// 핸드쉐이크시작
		while (true) {
			// 버퍼에 핸드쉐이크에 필요한 데이터를 네이티브단에서 얻어옴
			record = ssl.handshake(InData, InDataLen);

			switch (ssl.result) {
			case HANDSHAKE_SEND:
				// 데이터를 서버에 전달
				writeHandShakeMessage(record, record.length);
				mTotLen += record.length;
				writeLog("[Total : " + mTotLen + "] HandShake Send : " + record.length);
				// 버퍼 초기화 작업임
				InData = new byte[HANDSHAKE_MAX_LENGTH];

				// After a send-only step, the next native call gets an input length of 0.
				InDataLen = 0;
				break;
			case HANDSHAKE_SEND_RECV:
				// 데이터를 서버에 전달
				writeHandShakeMessage(record, record.length);
				mTotLen += record.length;
				writeLog("[Total : " + mTotLen + "] HandShake Send : " + record.length);
				// 서버로 부터 결과값 읽기
				InData = new byte[HANDSHAKE_MAX_LENGTH];
				// Reads exactly one record, header plus body, and its length becomes the input
				// length for the next step.
				InDataLen = recvHandShakeMessage(InData);
				mTotLen += InDataLen;
				writeLog("[Total : " + mTotLen + "] HandShake Recv : " + InDataLen);
				break;
			case HANDSHAKE_RECV:
				// 서버로부터 결과값 읽기
				InData = new byte[HANDSHAKE_MAX_LENGTH];
				InDataLen = recvHandShakeMessage(InData);
				mTotLen += InDataLen;
				writeLog("[Total : " + mTotLen + "] HandShake Recv : " + InDataLen);
				break;
			case HANDSHAKE_CONTINUE:
				// 다음단계로 넘어가기 위한 처리
				if (record == null) {
					InData = new byte[HANDSHAKE_MAX_LENGTH];
					InDataLen = 0;
					continue;
				}
				if (record.length == 0) {
					InData = new byte[HANDSHAKE_MAX_LENGTH];
					InDataLen = 0;
					continue;
				}
				// 받아온 패킷정보를 복사 후 재전문
				InData = record.clone();
				InDataLen = InData.length;
				break;
			case HANDSHAKE_SUCCESS:
				return; // 핸드쉐이킹 성공
			// Both codes mark the server certificate invalid but keep looping, with InData and
			// InDataLen unchanged from the previous step.
			case -119: // 서버 인증서가 유효하지 않은 경우 표시 후 계속 진행
			case -117:
				bInvalidServerCert = true;

				break;
			default: // 예외처리
				// Any other status, including the -1 reset value, ends the handshake with an
				// exception.
				throw new Exception("SSL Error :" + ssl.result);
			}
		}
	}

	public boolean isInvalidServerCert() {
		return bInvalidServerCert;
	}

	public int read(byte[] buf, int offset) throws Exception {

		int nReadByte = 0;
		int n = 0;

		// Fills buf from offset to its end, looping because one stream read may return fewer
		// bytes. For example, a 305-byte record with offset 5 needs 300 more bytes.
		int nReadTotByte = buf.length - offset;

		if (this.readTimeout > 0) {
			// Applied on every call, so a read blocked longer than readTimeout milliseconds raises
			// an IOException, which becomes the exception below. Zero leaves the socket's current
			// setting.
			sslsoc.setSoTimeout(this.readTimeout);
		}

		while (nReadByte < nReadTotByte) {
			try {
				n = in.read(buf, offset + nReadByte, nReadTotByte - nReadByte);
			} catch (IOException e) {
				// Read Error
				e.printStackTrace();
				throw new Exception("SSL Server's stream EOF [returned " + e.getMessage() + "]");
			}

			// read is end of stream
			// server closed the connection
			if (n == -1)
				throw new Exception("SSL Server's stream EOF [returned " + n + "]");

			nReadByte += n;
		}

		return nReadByte;
	}

	// read record header + record body
	// return record header + record body
	public byte[] readRecord() throws Exception {
		byte[] Record = null;
		byte[] RecordHeader = new byte[RECORD_HEADER_LEN];

		// The header is read first so the body length is known before allocating. A length of 300
		// gives a 305-byte record array.
		read(RecordHeader, 0);

		// 복호화 패킷 길이
		int BodyLen = ssl.getRecordLength(RecordHeader);

		Record = new byte[BodyLen + RECORD_HEADER_LEN];

		System.arraycopy(RecordHeader, 0, Record, 0, RECORD_HEADER_LEN);

		read(Record, RECORD_HEADER_LEN);

		return Record;
	}

	public int recvHandShakeMessage(byte[] buf) throws Exception {
		// 데이터를 받아오는 부분
		byte[] message = readRecord();

		// 받아온 데이터를 복사
		System.arraycopy(message, 0, buf, 0, message.length);

		Trace("DATA RECV", buf, buf.length + RECORD_HEADER_LEN);

		return message.length;
	}

	public byte[] readDecrypt() throws Exception {
		byte[] inData = null;
		byte[] decryptMsg = null;

		try {
			// 서버로부터 레코드 수신
			inData = readRecord();

			mTotLen += inData.length;

			writeLog("[Total : " + mTotLen + "] Application Send : " + inData.length);

			decryptMsg = ssl.decrypt(inData);
		} catch (Exception e) {
			// Rewrapping keeps only the message text of the original exception.
			throw new Exception(e.getMessage());
		}

		if (decryptMsg != null)
			Trace("<<SSL DEBUG >> Decrypt Message", decryptMsg, decryptMsg.length);
		else
			Trace("<<SSL DEBUG >> Decrypt Message", decryptMsg, 0);

		// A null decrypt output leaves result below zero, so a failure surfaces as an exception
		// rather than a null return.
		if (ssl.result < 0)
			throw new Exception("복호화에러 : " + ssl.result);

		return decryptMsg;
	}

	// send data to server via socket
	public void write(byte[] buf, int send_size) throws Exception {
		Trace("DATA SEND", buf, send_size);
		out.write(buf, 0, send_size);
		out.flush();
	}

	public void writeHandShakeMessage(byte[] buf, int send_size) throws Exception {
		write(buf, send_size);
	}

	public void writeEncrypt(byte[] plaintext) throws Exception {
		byte[] ciphertext = null;

		if (plaintext == null)
			throw new Exception("tobe plaintext is null");

		// 64512 is 63 * 1024, the limit stated in the message, so larger plaintext must be split
		// by the caller.
		if (plaintext.length > 64512)
			throw new Exception("Encrypt Size Error : plaintext < 63KB");

		Trace("<<SSL DEBUG >> encrypt message", plaintext, plaintext.length);

		ciphertext = ssl.encrypt(plaintext);

		// encrypt resets result to -1, so only a positive value set by the native call counts as
		// success and lets the ciphertext be sent.
		if (ssl.result > 0) {
			write(ciphertext, ciphertext.length);
			mTotLen += ciphertext.length;
			writeLog("[Total : " + mTotLen + "] Application Send : " + ciphertext.length);
		} else
			throw new Exception("암호화에러 : " + ssl.result);
	}

	/**
	 * Logs only the header and the given length, never the bytes, and only when DEBUG is set.
	 */
	private void Trace(String header, byte[] BinData, int length) {

		if (DEBUG) {
			StringBuffer title = new StringBuffer();

			Log.d("SSL", "###################################################################");

			title.append(" DEBUG [" + header + "] Start " + "[input  :" + length + " bytes]");
			Log.d("SSL", "## " + title);

			Log.d("SSL", "###################################################################");

			Log.d("SSL", "  ---[ " + Thread.currentThread() + "," + header + " ] Trace  End  ---");
		}
	}

	// DEBUG 를 위한 함수
	private void writeLog(String sData) {

		if (DEBUG)
			Log.d("SSL", sData);
	}
}
