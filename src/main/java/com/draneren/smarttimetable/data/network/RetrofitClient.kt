package com.draneren.smarttimetable.data.network

import android.content.Context
import com.draneren.smarttimetable.BuildConfig
import com.draneren.smarttimetable.network.SecurityInterceptor
import com.draneren.smarttimetable.observability.ReliabilityNetworkInterceptor
import com.draneren.smarttimetable.util.DeviceFingerprint
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Singleton object for managing Retrofit instance and API service
 */
object RetrofitClient {

    const val DEFAULT_BASE_URL = "https://api.smarttimetable.app/"

    /** -Dsmarttimetable.baseUrl=<url> points the app at another server. */
    const val BASE_URL_PROPERTY = "smarttimetable.baseUrl"

    /** The base URL every default below uses. */
    private val configuredBaseUrl: String get() = System.getProperty(BASE_URL_PROPERTY) ?: DEFAULT_BASE_URL

    /**
     * Not synchronized, so two threads calling getApiService at once may each build a service; the
     * last assignment wins.
     */
    private var apiService: ApiService? = null

    /**
     * Get or create the API service instance
     * @param context Application or Activity context for TokenManager
     * @param baseUrl Base URL for the API
     */
    fun getApiService(context: Context, baseUrl: String = configuredBaseUrl): ApiService {
        // The first call fixes the instance; later calls return it even when they pass a different
        // context or baseUrl, so use reinitialize to switch URLs.
        return apiService ?: createApiService(context, baseUrl).also {
            apiService = it
        }
    }

    /**
     * Reinitialize API service with a new base URL
     */
    fun reinitialize(context: Context, baseUrl: String): ApiService {
        // Clearing the cache forces getApiService to build a new client, token manager and
        // interceptor chain for the new URL.
        apiService = null
        return getApiService(context, baseUrl)
    }

    /**
     * Get API service without auth interceptor
     */
    fun getPublicApiService(context: Context, baseUrl: String = configuredBaseUrl): ApiService {
        // A fresh client is built on every call and never cached, unlike the authenticated
        // service.
        val client = OkHttpClient.Builder()
            .addInterceptor(SecurityInterceptor(DeviceFingerprint.compute(context)))
            .addInterceptor(createLoggingInterceptor())
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
            .create(ApiService::class.java)
    }

    /**
     * API client for telemetry and exported-event ingestion.
     *
     * This client is isolated from normal application calls: it has no auth,
     * reliability or gzip interceptors.
     */
    fun getTelemetryApiService(context: Context, baseUrl: String = configuredBaseUrl): ApiService {
        val client = OkHttpClient.Builder()
            .addInterceptor(SecurityInterceptor(DeviceFingerprint.compute(context)))
            .addInterceptor(createLoggingInterceptor())
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Create the API service with all interceptors
     */
    private fun createApiService(context: Context, baseUrl: String): ApiService {
        val tokenManager = TokenManager(context)

        // Interceptors run in the order added, so the auth header is set before logging sees the
        // request and gzip compresses the body last.
        val client = OkHttpClient.Builder()
            .addInterceptor(SecurityInterceptor(DeviceFingerprint.compute(context)))
            .addInterceptor(AuthInterceptor(tokenManager))
            .addInterceptor(ReliabilityNetworkInterceptor())
            .addInterceptor(createLoggingInterceptor())
            .addInterceptor(GzipRequestInterceptor())
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
            .create(ApiService::class.java)
    }

    /**
     * BASIC logging in debug builds, none otherwise.
     *
     * This setting never logs request bodies. Header redaction exists only at
     * Level.HEADERS and above; if verbose interceptor logging is enabled for
     * local development, callers must explicitly redact Authorization,
     * X-Certificate-Thumbprint, and related credential headers there.
     */
    private fun createLoggingInterceptor(): HttpLoggingInterceptor {
        return HttpLoggingInterceptor().apply {
            // BASIC prints only the request line and response status, so headers and bodies stay
            // out of debug logs.
            level = if (BuildConfig.DEBUG) {
                HttpLoggingInterceptor.Level.BASIC
            } else {
                HttpLoggingInterceptor.Level.NONE
            }
        }
    }
}
