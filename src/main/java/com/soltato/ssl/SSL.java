/*
 * Wraps a native handle (a long) that is created by Init and passed to every native call:
 * handshake steps, record encryption and decryption, certificate setup and error queries.
 * init(Context) must run first, because it loads the native libraries and obtains a nonzero
 * handle. close releases the handle and sets it back to zero. All public methods are synchronized
 * on the instance, so this class never uses the handle from two threads at once. The public result
 * field reports the status of the last handshake, encrypt or decrypt call to the caller.
 */
package com.soltato.ssl;

import android.content.Context;

public class SSL {
	/* 인증서 검증 안함 */
	public static final int CERT_VERIFY_NONE = 0;
	/* 개인 인증서만 사용 */
	private static final int CERT_VERIFY_PRIVATECERT = 1;
	/* 저장 경로의 사용자 인증서만 사용 */
	private static final int CERT_VERIFY_USERONLYPATH = 2;
	/* 사용자 인증서만 사용 */
	private static final int CERT_VERIFY_USERONLY = 3;
	/* 전체 인증서 경로 검증 */
	private static final int CERT_VERIFY_FULLPATH = 4;
	/* 전체 인증서 경로 및 유효기간 검증 */
	public static final int CERT_VERIFY_FULLPATHANDDATE = 5;
	/* 전체 인증서 경로만 검증 */
	public static final int CERT_VERIFY_FULLPATHONLY = 6;

	/**
	 * Status of the last operation. handshake, encrypt and decrypt reset it to -1 first, and
	 * decrypt sets it to 1 on non-null output. Any other value after handshake or encrypt can only
	 * come from the native call.
	 */
	public int result = -1;
	/**
	 * Native handle. Zero means it was never created or has already been released, and
	 * getServerCert and getDSTKError check for zero before calling native code.
	 */
	private long context = 0;
	/* JNI로 처리하는 함수들 */
	private native byte[] SSLHandshake(long context, byte[] InData, int InDataLen); // native
																					// 핸드쉐이크
																					// 함수
	private native byte[] Encrypt(long context, byte[] InData); // native 데이터
																// 암호화
	private native byte[] Decrypt(long context, byte[] InData); // native 데이터
																// 복호화
	private native long Init(Context context); // native 초기화 함수
	private native int release(long context); // native 자원 해제 함수
	private native int CertEnvInit(long context, byte[] workPath, byte[] configPath, byte[] certSki, int verifyOption); // native
																													// 인증서
																													// 설정
																													// 함수
	private native int AddTrustedCert(long context, byte[] cert); // native 신뢰
																	// 인증서 추가
	private native byte[] GetServerCert(long context); // native 서버 인증서 얻기
	private native int GetDSTKError(long context); // native 오류코드 얻기
	
	/* 내부 init 함수 (외부에서 사용금지) */
	private synchronized void init() throws Exception {
		// Creates the handle without a Context and loads no libraries, so it only works once they
		// are already loaded.
		this.context = Init(null);

		if (this.context == 0)
			throw new Exception("create context error ="+this.context);
	}
	/* 실제 사용되는 Init 함수, 반드시 실행 시켜야함 */
	public synchronized void init(Context appcontext) throws Exception {
		// The libraries are loaded by absolute path from the app's data directory under lib/. This
		// happens before Init, since calling a native method before its library is loaded fails.
		String ANDROID_DATA = appcontext.getApplicationInfo().dataDir + "/lib/";
		// 라이브러리 로드
		System.load(ANDROID_DATA + "libMagicCrypto.so");
		System.load(ANDROID_DATA + "libDSToolkitV30Jni.so");
		System.load(ANDROID_DATA + "libMagicNet.so");

		this.context = Init(appcontext);

		// A zero handle means creation failed, so the message always shows 0.
		if (this.context == 0)
			throw new Exception("create context error ="+this.context);
	}
	public synchronized void close() throws Exception {
		// The zero guard stops release from running on a dead handle. Resetting to zero afterwards
		// makes close repeatable and makes later getServerCert calls throw.
		if (context != 0)
			release(context);
		context = 0;
	}
	public synchronized byte[] handshake(byte[] InData, int InDataLen) throws Exception {
		// The caller, SSLSocket.startHandshake, reads result after this call to choose its next
		// step, so any value other than -1 comes from the native side.
		this.result = -1;

		return SSLHandshake(this.context, InData, InDataLen);
	}
	public synchronized byte[] encrypt(byte[] InData) throws Exception {
		this.result = -1;

		return Encrypt(this.context, InData);
	}
	public synchronized byte[] decrypt(byte[] InData) throws Exception {
		this.result = -1;

		// Only a non-null output sets result to 1. Otherwise result keeps the -1 set above unless
		// the native call changed it.
		byte[] OutData = Decrypt(this.context, InData);
		// 출력 데이터가 null이 아닐 경우 정상 수행
		if (OutData != null)
			this.result = 1;

		return OutData;
	}
	public synchronized int getRecordLength(byte[] recordHeader) throws Exception {
		// 복호화 패킷 길이
		int recv_data_len1 = recordHeader[3] & 0x000000FF;
		int recv_data_len2 = recordHeader[4] & 0x000000FF;
		return recv_data_len1 * 256 + recv_data_len2;
	}
	public synchronized int certEnvInit(byte[] workPath, byte[] configPath, byte[] certSki, int verifyOption) {
		// Returns the native status unchanged, and SSLSocket treats 0 as success.
		return CertEnvInit(this.context, workPath, configPath, certSki, verifyOption);
	}
	public synchronized int addTrustedCert(byte[] cert) {
		return AddTrustedCert(this.context, cert);
	}
	public synchronized byte[] getServerCert() throws Exception {

		if (this.context == 0)
			throw new Exception("Context init is Failed");

		byte bRet[] = this.GetServerCert(this.context);

		// A null from native code becomes an exception, so callers never receive null.
		if (bRet == null)
			throw new Exception("Get Server Certificate is Failed");
		else
			return bRet;
	}
	public synchronized int getDSTKError() throws Exception {

		if (this.context == 0)
			throw new Exception("Context init is Failed");

		return this.GetDSTKError(this.context);
	}
}
