/*
 * Stand-in for the vendor's native TLS toolkit that com.soltato.ssl.SSL loads (libDSToolkitV30Jni.so),
 * which can't be had: the JNI functions of SSL, written from their callers, handing the TLS work to
 * OpenSSL over memory BIOs. The client speaks TLS 1.2 at most and moves one record per step.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <openssl/err.h>
#include <openssl/ssl.h>

/* the steps that SSLSocket.startHandshake reads from SSL.result, and this toolkit's error codes */
enum { DONE = 0, SEND = 1, SEND_RECV = 2, RECV = 3, CERT_DATE = -117, CERT_INVALID = -119,
	E_HANDSHAKE = -100, E_CERT = -101, E_SESSION = -102, E_RECORD = -103 };
/* SSL.CERT_VERIFY_NONE and SSL.CERT_VERIFY_FULLPATHONLY */
enum { VERIFY_NONE = 0, VERIFY_PATHONLY = 6 };

typedef struct {
	SSL_CTX *ctx;
	SSL *ssl;     /* the session of the last handshake */
	int verify;   /* the verify rule */
	int busy;     /* a handshake is under way */
	int cert;     /* 1: the certificate fault was just given, and the caller passes the same input again; 2: after that */
	int error;    /* the last error code */
} Toolkit;

#define T(handle) ((Toolkit *)(intptr_t)(handle))

static int fail(Toolkit *t, int code)
{
	ERR_clear_error();
	return t->error = code;
}

static void set_result(JNIEnv *env, jobject self, int value)
{
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "result", "I"), value);
}

static jbyteArray array(JNIEnv *env, const void *data, int n)
{
	jbyteArray a = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, a, 0, n, data);
	return a;
}

/* what OpenSSL wrote for the server, or NULL */
static jbyteArray out(JNIEnv *env, BIO *bio)
{
	char *data;
	long n = BIO_get_mem_data(bio, &data);
	jbyteArray a = n > 0 ? array(env, data, n) : NULL;
	(void)BIO_reset(bio);
	return a;
}

/* gives the first n bytes of a Java array to OpenSSL: plaintext to send, or what the server sent */
static int feed(JNIEnv *env, jbyteArray data, int n, SSL *ssl, int plain)
{
	jbyte *p = (*env)->GetByteArrayElements(env, data, NULL);
	int r = plain ? SSL_write(ssl, p, n) : BIO_write(SSL_get_rbio(ssl), p, n);
	(*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
	return r;
}

/* a handshake has ended well and none is under way */
static int established(Toolkit *t)
{
	return t->ssl && !t->busy && SSL_is_init_finished(t->ssl);
}

JNIEXPORT jlong JNICALL Java_com_soltato_ssl_SSL_Init(JNIEnv *env, jobject self, jobject context)
{
	Toolkit *t = calloc(1, sizeof *t);
	if (t && (t->ctx = SSL_CTX_new(TLS_client_method())) && SSL_CTX_set_max_proto_version(t->ctx, TLS1_2_VERSION))
		return (jlong)(intptr_t)t;
	free(t);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_soltato_ssl_SSL_release(JNIEnv *env, jobject self, jlong handle)
{
	SSL_free(T(handle)->ssl);
	SSL_CTX_free(T(handle)->ctx);
	free(T(handle));
	return 0;
}

/* the work and config paths and the key id are the vendor's own settings: only the rule counts here */
JNIEXPORT jint JNICALL Java_com_soltato_ssl_SSL_CertEnvInit(JNIEnv *env, jobject self, jlong handle,
	jbyteArray workPath, jbyteArray configPath, jbyteArray certSki, jint verifyOption)
{
	X509_VERIFY_PARAM *param = SSL_CTX_get0_param(T(handle)->ctx);
	T(handle)->verify = verifyOption;
	if (verifyOption == VERIFY_PATHONLY)
		X509_VERIFY_PARAM_set_flags(param, X509_V_FLAG_NO_CHECK_TIME);
	else
		X509_VERIFY_PARAM_clear_flags(param, X509_V_FLAG_NO_CHECK_TIME);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_soltato_ssl_SSL_AddTrustedCert(JNIEnv *env, jobject self, jlong handle, jbyteArray cert)
{
	jbyte *p = (*env)->GetByteArrayElements(env, cert, NULL);
	const unsigned char *der = (const unsigned char *)p;
	X509 *x = d2i_X509(NULL, &der, (*env)->GetArrayLength(env, cert));
	int added = x && X509_STORE_add_cert(SSL_CTX_get_cert_store(T(handle)->ctx), x);
	(*env)->ReleaseByteArrayElements(env, cert, p, JNI_ABORT);
	X509_free(x);
	return added ? 0 : fail(T(handle), E_CERT);
}

JNIEXPORT jbyteArray JNICALL Java_com_soltato_ssl_SSL_SSLHandshake(JNIEnv *env, jobject self, jlong handle,
	jbyteArray inData, jint inDataLen)
{
	Toolkit *t = T(handle);
	if (!t->busy) {
		SSL_free(t->ssl);
		t->ssl = SSL_new(t->ctx);
		SSL_set_bio(t->ssl, BIO_new(BIO_s_mem()), BIO_new(BIO_s_mem()));
		SSL_set_connect_state(t->ssl);
		t->busy = 1;
		t->cert = 0;
	} else if (t->cert == 1)
		t->cert = 2;
	else
		feed(env, inData, inDataLen, t->ssl, 0);

	int r = SSL_do_handshake(t->ssl);
	long verified = SSL_get_verify_result(t->ssl);
	if (r != 1 && SSL_get_error(t->ssl, r) != SSL_ERROR_WANT_READ) {
		t->busy = 0;
		set_result(env, self, fail(t, E_HANDSHAKE));
		return NULL;
	}
	if (!t->cert && t->verify != VERIFY_NONE && verified != X509_V_OK) {
		t->cert = 1;
		set_result(env, self, fail(t, verified == X509_V_ERR_CERT_HAS_EXPIRED
			|| verified == X509_V_ERR_CERT_NOT_YET_VALID ? CERT_DATE : CERT_INVALID));
		return NULL;
	}
	jbyteArray record = out(env, SSL_get_wbio(t->ssl));
	t->busy = r != 1 || record;
	set_result(env, self, record ? (r == 1 ? SEND : SEND_RECV) : (r == 1 ? DONE : RECV));
	return record;
}

JNIEXPORT jbyteArray JNICALL Java_com_soltato_ssl_SSL_Encrypt(JNIEnv *env, jobject self, jlong handle, jbyteArray inData)
{
	Toolkit *t = T(handle);
	if (!established(t)) {
		set_result(env, self, fail(t, E_SESSION));
		return NULL;
	}
	if (feed(env, inData, (*env)->GetArrayLength(env, inData), t->ssl, 1) <= 0) {
		set_result(env, self, fail(t, E_RECORD));
		return NULL;
	}
	set_result(env, self, SEND);
	return out(env, SSL_get_wbio(t->ssl));
}

/* one whole record in, its plaintext out */
JNIEXPORT jbyteArray JNICALL Java_com_soltato_ssl_SSL_Decrypt(JNIEnv *env, jobject self, jlong handle, jbyteArray inData)
{
	Toolkit *t = T(handle);
	unsigned char plain[SSL3_RT_MAX_PLAIN_LENGTH];
	if (!established(t)) {
		fail(t, E_SESSION);
		return NULL;
	}
	feed(env, inData, (*env)->GetArrayLength(env, inData), t->ssl, 0);
	int n = SSL_read(t->ssl, plain, sizeof plain);
	if (n <= 0) {
		fail(t, E_RECORD);
		return NULL;
	}
	return array(env, plain, n);
}

JNIEXPORT jbyteArray JNICALL Java_com_soltato_ssl_SSL_GetServerCert(JNIEnv *env, jobject self, jlong handle)
{
	X509 *x = T(handle)->ssl ? SSL_get0_peer_certificate(T(handle)->ssl) : NULL;
	unsigned char *der = NULL;
	int n = x ? i2d_X509(x, &der) : -1;
	if (n <= 0) {
		fail(T(handle), E_SESSION);
		return NULL;
	}
	jbyteArray a = array(env, der, n);
	OPENSSL_free(der);
	return a;
}

JNIEXPORT jint JNICALL Java_com_soltato_ssl_SSL_GetDSTKError(JNIEnv *env, jobject self, jlong handle)
{
	return T(handle)->error;
}
