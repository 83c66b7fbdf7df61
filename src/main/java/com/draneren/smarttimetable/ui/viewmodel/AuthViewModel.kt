/*
 * Drives the sign-in, registration, OTP and password-reset screens by running each AuthRepository
 * call in a viewModelScope coroutine and publishing the outcome as StateFlows. Every network
 * action raises isLoading and blanks errorMessage before the call, then clears isLoading in both
 * the success and failure branches. Registration takes two calls: registerStep1 records the email,
 * OTP expiry and resend cooldown, then verifyOTP is called with the same credentials plus the code
 * and sets isLoggedIn. A collector started in init turns TokenManager session invalidations into
 * cleared login state and a one-shot UI event.
 */
package com.draneren.smarttimetable.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.draneren.smarttimetable.data.network.TokenManager
import com.draneren.smarttimetable.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for authentication screens (Login, Register, OTP, password reset)
 */
class AuthViewModel(application: Application) : AndroidViewModel(application) {

    private val authRepository = AuthRepository(application)

    // Authentication state
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _errorMessage = MutableStateFlow("")
    val errorMessage: StateFlow<String> = _errorMessage

    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn

    /**
     * One extra buffer slot lets emit finish without waiting for a slow collector. Replay is zero,
     * so an event sent while nothing is collecting is lost rather than delivered later.
     */
    private val _sessionInvalidations = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val sessionInvalidations: SharedFlow<Unit> = _sessionInvalidations.asSharedFlow()

    private val _currentEmail = MutableStateFlow("")
    val currentEmail: StateFlow<String> = _currentEmail

    // OTP timer
    private val _otpExpiry = MutableStateFlow(0)
    val otpExpiry: StateFlow<Int> = _otpExpiry

    private val _resendCooldown = MutableStateFlow(0)
    val resendCooldown: StateFlow<Int> = _resendCooldown

    /**
     * The collector writes only properties declared above this block, so starting it during
     * construction never reaches the reset-state fields declared below.
     */
    init {
        observeSessionInvalidations()
    }

    // Password reset states
    private val _passwordResetSuccess = MutableStateFlow(false)
    val passwordResetSuccess: StateFlow<Boolean> = _passwordResetSuccess

    private val _otpSentForReset = MutableStateFlow(false)
    val otpSentForReset: StateFlow<Boolean> = _otpSentForReset

    // Reset auth state whenever the token manager reports an invalidated session
    private fun observeSessionInvalidations() {
        viewModelScope.launch {
            TokenManager.sessionInvalidations.collect {
                _isLoggedIn.value = false
                _currentEmail.value = ""
                _errorMessage.value = "Session expired. Please sign in again."
                // Emitted after the flags are cleared, so a screen reacting to the event already
                // sees the logged-out state and the expiry message.
                _sessionInvalidations.emit(Unit)
            }
        }
    }

    /**
     * Register step 1 (send OTP)
     */
    fun registerStep1(email: String, username: String, password: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = ""

            val result = authRepository.registerStep1(email, username, password)

            // On failure currentEmail and the timers keep their previous values.
            result.onSuccess { response ->
                _currentEmail.value = email
                _otpExpiry.value = response.expiresIn
                _resendCooldown.value = response.resendCooldown
                _isLoading.value = false
            }.onFailure { error ->
                _errorMessage.value = error.message ?: "Registration failed"
                _isLoading.value = false
            }
        }
    }

    /**
     * Verify OTP and complete registration
     */
    fun verifyOTP(email: String, username: String, password: String, otp: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = ""
            // A StateFlow ignores assignments equal to its current value. Dropping to false first
            // means a success here is a real false-to-true change, even if an earlier attempt had
            // already set true.
            _isLoggedIn.value = false

            val result = authRepository.verifyOTP(email, username, password, otp)

            result.onSuccess {
                _isLoading.value = false
                _errorMessage.value = ""
                _isLoggedIn.value = true
            }.onFailure { error ->
                _errorMessage.value = error.message ?: "OTP verification failed"
                _isLoading.value = false
            }
        }
    }

    /**
     * Resend OTP
     */
    fun resendOTP(email: String, username: String? = null) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = ""

            // username defaults to null, so callers outside registration can omit it and the
            // repository receives null.
            val result = authRepository.resendOTP(email, username)

            result.onSuccess { response ->
                _otpExpiry.value = response.expiresIn
                _resendCooldown.value = response.resendCooldown
                _isLoading.value = false
                // The confirmation goes through the errorMessage flow, so the screen shows it in
                // the same place as errors.
                _errorMessage.value = "Code resent to $email"
            }.onFailure { error ->
                _errorMessage.value = error.message ?: "Failed to resend OTP"
                _isLoading.value = false
            }
        }
    }

    /**
     * Login
     */
    fun login(email: String, password: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = ""
            // Reset for the same reason as in verifyOTP, so a second successful login still
            // produces a new true.
            _isLoggedIn.value = false

            val result = authRepository.login(email, password)

            result.onSuccess {
                _currentEmail.value = email
                _isLoading.value = false
                _errorMessage.value = ""
                _isLoggedIn.value = true
            }.onFailure { error ->
                _errorMessage.value = error.message ?: "Login failed"
                _isLoading.value = false
            }
        }
    }

    /**
     * Request password reset OTP
     */
    fun forgotPassword(email: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = ""
            // Cleared before the request so that a repeat request turns it from false to true
            // again, which collectors see as a new change.
            _otpSentForReset.value = false

            val result = authRepository.forgotPassword(email)

            result.onSuccess {
                _currentEmail.value = email
                _isLoading.value = false
                _errorMessage.value = ""
                _otpSentForReset.value = true
            }.onFailure { error ->
                _errorMessage.value = error.message ?: "Failed to send reset code"
                _isLoading.value = false
            }
        }
    }

    /**
     * Reset password with OTP
     */
    fun resetPassword(email: String, otp: String, newPassword: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = ""
            // Like otpSentForReset above, it returns to false so a later success is observed as a
            // fresh change.
            _passwordResetSuccess.value = false

            val result = authRepository.resetPassword(email, otp, newPassword)

            result.onSuccess {
                _isLoading.value = false
                _errorMessage.value = ""
                _passwordResetSuccess.value = true
            }.onFailure { error ->
                _errorMessage.value = error.message ?: "Password reset failed"
                _isLoading.value = false
            }
        }
    }

    /**
     * Prepare the form for password reset
     */
    fun prepareForResetScreen() {
        // Synchronous and clears the same four values as clearResetState, only in a different
        // order.
        _isLoading.value = false
        _errorMessage.value = ""
        _otpSentForReset.value = false
        _passwordResetSuccess.value = false
    }

    /**
     * Clear reset state
     */
    fun clearResetState() {
        _otpSentForReset.value = false
        _passwordResetSuccess.value = false
        _errorMessage.value = ""
        _isLoading.value = false
    }

    /**
     * Logout
     */
    fun logout() {
        viewModelScope.launch {
            // Local state is cleared only after the repository's logout returns. isLoading is
            // never raised here, so the screen shows no progress during logout.
            authRepository.logout()
            _isLoggedIn.value = false
            _currentEmail.value = ""
            _errorMessage.value = ""
        }
    }
}
