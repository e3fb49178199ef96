/*
 * Builds the shared Retrofit instance on an OkHttp client with 30-second timeouts, optional
 * device-token auth and optional body logging. init must run before create, setNetworkInterceptor
 * or storeKey, because those use lateinit fields it sets. When both keys are stored,
 * setNetworkInterceptor encrypts the uuid with them and adds an interceptor that attaches an
 * Authorization header to each request not marked NoAuth. storeKey saves new keys through the
 * connector and installs the same interceptor.
 */
package tech.dorronix.beep_support.internet

import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import tech.dorronix.beep_support.BeepManager
import tech.dorronix.beep_support.util.Constants
import tech.dorronix.beep_support.util.Utils

class RetrofitServerManager {
    private lateinit var retrofit: Retrofit
    private lateinit var builder: OkHttpClient.Builder
    private lateinit var beepConnector: BeepManager.BeepConnector
    private lateinit var uuid: String

    companion object {
        @Volatile
        private var instance: RetrofitServerManager? = null

        fun getInstance(): RetrofitServerManager {
            return instance ?: synchronized(this) {
                instance
                    ?: RetrofitServerManager().also {
                        instance = it
                    }
            }
        }
    }

    fun init(beepConnector: BeepManager.BeepConnector, uuid: String) {
        this.beepConnector = beepConnector
        this.uuid = uuid
        // The builder is kept in a field so that setNetworkInterceptor can add to it later and
        // build a new client from it.
        builder = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)

        // Both keys must be stored for the auth interceptor to be added. If either is missing,
        // requests go out without an Authorization header until storeKey runs.
        val aesKey = beepConnector.secureRetrieve(Constants.AES_KEY) as? String

        if (aesKey != null) {
            val nonce = beepConnector.secureRetrieve(Constants.NONCE) as? String
            if (nonce != null) {
                // At this point retrofit is not yet initialized, so setNetworkInterceptor skips
                // its rebuild, and the build at the end of init includes the interceptor.
                setNetworkInterceptor(aesKey, nonce)
            }
        }



        // Since this is an application interceptor, it runs before network interceptors, so the
        // logged request does not show the Authorization header added later.
        if (BeepManager.getInstance().isDebug()) {
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            builder.addInterceptor(logging)
        }

        // The client is built here; a later setNetworkInterceptor call rebuilds it.
        retrofit = Retrofit.Builder()
            .client(builder.build())
            .baseUrl(System.getProperty("beep.baseUrl", "https://www.baidu.com"))
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }

    fun setNetworkInterceptor(aesKey: String, nonce: String) {
        // The token is encrypted once, when the interceptor is installed, and reused for every
        // request. Only its Base64 form is computed again on each call.
        val deviceToken =
            Utils.useCipherForMode(Cipher.ENCRYPT_MODE, aesKey, nonce, uuid.toByteArray())

        builder.addNetworkInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                // The "@" header carries per-request markers such as "NoAuth"
                val customAnnotations = request.headers.values("@")
                val requestBuilder = request.newBuilder()

                // A NoAuth request has its "@" marker header removed before it is sent and gets no
                // Authorization header. A request whose "@" values lack NoAuth keeps the header.
                if (customAnnotations.contains("NoAuth")) {
                    requestBuilder.removeHeader("@")
                } else {
                    val token = Base64.getEncoder().encodeToString(deviceToken)
                    requestBuilder.addHeader("Authorization", "Device $token")
                }
                return chain.proceed(requestBuilder.build())
            }
        })
        // Retrofit keeps the client it was built with, so changes to builder reach requests only
        // through this rebuild. newBuilder keeps the base URL and factories.
        if (::retrofit.isInitialized) retrofit = retrofit.newBuilder().client(builder.build()).build()
    }

    /**
     * This throws if init has not run, because retrofit is lateinit.
     */
    fun <T> create(service: Class<T>): T {
        return retrofit.create(service)
    }


    /**
     * Uses the same "aesKey" and "none" keys that registerDevice and init read back, then rebuilds
     * the client so that the calls after it carry the device token.
     */
    fun storeKey(aesKey: String, nonce: String) {
        beepConnector.secureStore(Constants.AES_KEY, aesKey)
        beepConnector.secureStore(Constants.NONCE, nonce)
        setNetworkInterceptor(aesKey, nonce)
    }
}
