/*
 * Declares the Retrofit endpoints the app calls on its backend: sign-up and OTP login, session
 * refresh and logout, license, update and error reporting, device management and forced logout,
 * profile sync, password reset and parent PIN recovery. Most methods are suspend functions that
 * return the decoded body, so Retrofit turns a non-2xx status into an exception; pushSync returns
 * Response instead, so the caller can read the status itself. Parameters marked @Tag attach a
 * SessionLease to the OkHttp request, where AuthInterceptor reads it to choose which token to
 * send.
 */
package com.draneren.smarttimetable.data.network

import com.draneren.smarttimetable.data.network.models.ApiResponse
import com.draneren.smarttimetable.data.network.models.CurrentUserResponse
import com.draneren.smarttimetable.data.network.models.DeviceLabelUpdateRequest
import com.draneren.smarttimetable.data.network.models.DeviceLabelUpdateResponse
import com.draneren.smarttimetable.data.network.models.ErrorReportRequest
import com.draneren.smarttimetable.data.network.models.ErrorReportResponse
import com.draneren.smarttimetable.data.network.models.ForceLogoutCheckRequest
import com.draneren.smarttimetable.data.network.models.ForceLogoutCommandResponse
import com.draneren.smarttimetable.data.network.models.ForceLogoutDeviceRequest
import com.draneren.smarttimetable.data.network.models.ForceLogoutDeviceResponse
import com.draneren.smarttimetable.data.network.models.ForgotPasswordRequest
import com.draneren.smarttimetable.data.network.models.LicenseCheckRequest
import com.draneren.smarttimetable.data.network.models.LicenseCheckResponse
import com.draneren.smarttimetable.data.network.models.LoginRequest
import com.draneren.smarttimetable.data.network.models.LogoutRequest
import com.draneren.smarttimetable.data.network.models.ManagedDevicesResponse
import com.draneren.smarttimetable.data.network.models.OTPSendResponse
import com.draneren.smarttimetable.data.network.models.OTPVerifyResponse
import com.draneren.smarttimetable.data.network.models.ParentPinRecoveryChallenge
import com.draneren.smarttimetable.data.network.models.ParentPinRecoveryRequest
import com.draneren.smarttimetable.data.network.models.ParentPinRecoveryVerification
import com.draneren.smarttimetable.data.network.models.RefreshTokenRequest
import com.draneren.smarttimetable.data.network.models.RegisterRequest
import com.draneren.smarttimetable.data.network.models.ResendOTPRequest
import com.draneren.smarttimetable.data.network.models.ResetPasswordRequest
import com.draneren.smarttimetable.data.network.models.SecurityBootstrapRequest
import com.draneren.smarttimetable.data.network.models.SecurityBootstrapResponse
import com.draneren.smarttimetable.data.network.models.SyncPullResponse
import com.draneren.smarttimetable.data.network.models.SyncPushRequest
import com.draneren.smarttimetable.data.network.models.SyncPushResponse
import com.draneren.smarttimetable.data.network.models.SyncVersionResponse
import com.draneren.smarttimetable.data.network.models.UpdateCheckRequest
import com.draneren.smarttimetable.data.network.models.UpdateCheckResponse
import com.draneren.smarttimetable.data.network.models.VerifyOTPRequest

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Tag

/**
 * Paths are relative, so they resolve against the Retrofit base URL. The seven auth paths for
 * register, verify-otp, resend-otp, login, refresh, forgot-password and reset-password are listed
 * in AuthInterceptor as sessionless and are sent without a bearer token.
 */
interface ApiService {

    // Health check endpoint
    @GET("health")
    suspend fun healthCheck(): ApiResponse<Map<String, String>>

    // Authentication Endpoints
    @POST("api/auth/register")
    suspend fun registerStep1(@Body request: RegisterRequest): ApiResponse<OTPSendResponse>

    /**
     * Shares the OTPVerifyResponse shape with login and refreshSession, so one session-storing
     * path can handle all three.
     */
    @POST("api/auth/verify-otp")
    suspend fun verifyOTP(@Body request: VerifyOTPRequest): ApiResponse<OTPVerifyResponse>

    @POST("api/auth/resend-otp")
    suspend fun resendOTP(@Body request: ResendOTPRequest): ApiResponse<OTPSendResponse>

    @POST("api/auth/login")
    suspend fun login(@Body request: LoginRequest): ApiResponse<OTPVerifyResponse>

    /**
     * Returns the same OTPVerifyResponse shape as login, so callers can store a refreshed session
     * the same way.
     */
    @POST("api/auth/refresh")
    suspend fun refreshSession(@Body request: RefreshTokenRequest): ApiResponse<OTPVerifyResponse>

    /**
     * Returns LicenseCheckResponse directly rather than wrapped in ApiResponse, as do several
     * calls below, so callers see no wrapper fields.
     */
    @POST("api/user/license-status")
    suspend fun checkLicenseStatus(@Body request: LicenseCheckRequest): LicenseCheckResponse

    @POST("api/updates/check")
    suspend fun checkForUpdates(@Body request: UpdateCheckRequest): ApiResponse<UpdateCheckResponse>

    @POST("api/updates/report-error")
    suspend fun reportError(@Body request: ErrorReportRequest): ErrorReportResponse

    @GET("api/auth/me")
    suspend fun getCurrentUser(): CurrentUserResponse

    @PATCH("api/user/device-label")
    suspend fun updateDeviceLabel(@Body request: DeviceLabelUpdateRequest): DeviceLabelUpdateResponse

    /**
     * Since this is a GET, the requester's device id travels as a query parameter rather than in a
     * body.
     */
    @GET("api/user/devices")
    suspend fun getManagedDevices(
        @Query("requesterDeviceId") requesterDeviceId: String
    ): ManagedDevicesResponse

    @POST("api/user/devices/force-logout")
    suspend fun forceLogoutDevice(
        @Body request: ForceLogoutDeviceRequest
    ): ForceLogoutDeviceResponse

    @POST("api/user/force-logout-status")
    suspend fun checkForceLogoutCommand(
        @Body request: ForceLogoutCheckRequest
    ): ForceLogoutCommandResponse

    /**
     * When the lease is left null, no tag is attached and AuthInterceptor falls back to the
     * session that SessionBoundary captures when the request runs.
     */
    @GET("api/profiles/sync/version")
    suspend fun pullSyncVersion(@Tag lease: SessionLease? = null): SyncVersionResponse

    @GET("api/profiles/sync")
    suspend fun pullSync(@Tag lease: SessionLease? = null): SyncPullResponse

    /**
     * Returning Response means an HTTP error status reaches the caller as a value instead of an
     * HttpException, so the caller must check isSuccessful itself.
     */
    @POST("api/profiles/sync")
    suspend fun pushSync(
        @Body request: SyncPushRequest,
        @Tag lease: SessionLease? = null
    ): Response<SyncPushResponse>

    @POST("api/auth/forgot-password")
    suspend fun forgotPassword(@Body request: ForgotPasswordRequest): ApiResponse<OTPSendResponse>

    @POST("api/auth/reset-password")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): ApiResponse<Map<String, String>>

    /**
     * The lease is required here, so the token always comes from the caller's session and never
     * from one captured at send time.
     */
    @POST("api/auth/parent-pin/request")
    suspend fun requestParentPinRecovery(
        @Tag lease: SessionLease
    ): ApiResponse<ParentPinRecoveryChallenge>

    @POST("api/auth/parent-pin/verify")
    suspend fun verifyParentPinRecovery(
        @Body request: ParentPinRecoveryRequest,
        @Tag lease: SessionLease
    ): ApiResponse<ParentPinRecoveryVerification>

    @POST("api/user/security-bootstrap")
    suspend fun resolveSecurityBootstrap(
        @Body request: SecurityBootstrapRequest
    ): SecurityBootstrapResponse

    /**
     * Logout is not in the sessionless set, so it carries a bearer token, and an explicit lease
     * pins which session's token that is.
     */
    @POST("api/auth/logout")
    suspend fun logout(
        @Body request: LogoutRequest,
        @Tag lease: SessionLease? = null
    ): ApiResponse<Map<String, String>>
}
