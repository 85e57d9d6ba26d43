/*
 * Turns a failed account call into a user-facing string resource. errorCode pulls the server's
 * error field out of the JSON body. failureResource first rewrites OPAQUE step paths to the
 * endpoint they serve, then checks the device-limit code, then tries endpoint-specific code
 * tables, and finally falls back to a mapping on the HTTP status. Each lookup stops at its first
 * match, so the order of these checks decides which message wins.
 */
package net.veldevel.android.account

import net.veldevel.android.R

import org.json.JSONObject

/**
 * A failed account call. [resource] is the message to show. [unauthorized] means the session has
 * ended (a 401 outside the sign-in steps). [unreachable] means the server could not be reached or
 * answered with a server error, so saved links stay usable. [status] is the HTTP status (0 when no
 * answer came) and [code] the server's `error` field (empty when none).
 */
class AccountFailure(
    val resource: Int,
    val unauthorized: Boolean = false,
    val unreachable: Boolean = false,
    val status: Int = 0,
    val code: String = "",
) : Exception("account failure: status=$status code=$code")

/** The error code the server put in an `{"error": "..."}` body (empty when absent or unparsable). */
fun errorCode(body: String): String =
    runCatching { JSONObject(body).optString("error") }.getOrNull().orEmpty()

/**
 * The string resource for a failed account call, resolved from the call's endpoint, the response
 * status and the error code the server put in the body.
 *
 * OPAQUE steps are mapped to the endpoint they belong to: `opaque/login/...` reads as sign-in,
 * `opaque/signup/...` as sign-up, and every other OPAQUE step as a password call.
 */
fun failureResource(path: String, status: Int, body: String): Int {
    // A path with no further slash after the prefix keeps its whole remainder as op. For example,
    // /api/v1/opaque/login/finish leaves login/finish after the prefix, so op becomes login.
    if (path.startsWith("/api/v1/opaque/")) {
        val op = path.removePrefix("/api/v1/opaque/").substringBefore('/')
        val ceremony = when (op) {
            "login" -> "/api/v1/login"
            "signup" -> "/api/v1/signup"
            else -> "/api/v1/password"
        }
        // The recursion runs only once, because the rewritten paths no longer start with the
        // OPAQUE prefix. Login and sign-up then reach the status mapping, while a password step
        // matches the password branch below.
        return failureResource(ceremony, status, body)
    }
    // The code is parsed once here. An unparsable body, or one with no error field, gives an empty
    // code that matches none of the code tables.
    val code = errorCode(body)
    // The device limit is reported the same way on every endpoint.
    if (code == "device_limit") return R.string.device_sign_in_limit
    // Only two endpoint groups have their own tables. Any other path, including the rewritten
    // login and sign-up paths, goes straight to the status mapping.
    when {
        path.startsWith("/api/v1/password") || path == "/api/v1/profile" ||
            path == "/api/v1/email" || path == "/api/v1/account/delete" ||
            path.startsWith("/api/v1/devices/current") -> {
            // Password, profile, e-mail and device calls: only known codes get their own message.
            when (code) {
                "wrong_password" -> return R.string.err_wrong_password
                "password_length" -> return R.string.sign_up_password_hint
                "password_same" -> return R.string.err_password_same
                "invalid_code" -> return R.string.err_invalid_code
                "rate_limited" -> return R.string.sign_in_rate_limited
                "unauthorized" -> return R.string.session_expired
                "invalid_email" -> return R.string.err_invalid_email
                "invalid_profile" -> return R.string.err_invalid_profile
            }
            // This branch never reaches the status mapping, so an unknown code here gives the
            // network error whatever the status was.
            return R.string.account_network_error
        }
        (path.startsWith("/api/v1/plans") || path.startsWith("/api/v1/addons") ||
            path.startsWith("/api/v1/payments") || path.startsWith("/api/v1/credits") ||
            path == "/api/v1/redeem") && status != 401 -> {
            // Credits, plans, add-ons, payments and redeem codes have their own failure code set;
            // a 401 falls through to the status mapping below.
            when (code) {
                "insufficient_sang" -> return R.string.err_insufficient_sang
                "turquoise_disabled" -> return R.string.err_turquoise_disabled
                "invalid_turquoise_amount" -> return R.string.err_invalid_choice
                "payments_unavailable" -> return R.string.err_payments_unavailable
                "payment_method_unavailable" -> return R.string.err_method_unavailable
                "payment_amount_range" -> return R.string.err_amount_range
                "too_many_pending_payments" -> return R.string.err_too_many_pending
                "payment_rejected" -> return R.string.err_payments_unavailable
                "active_paid_plan" -> return R.string.err_active_paid_plan
                "active_plan" -> return R.string.err_active_plan
                "subscription_required" -> return R.string.err_turquoise_needs_plan
                "custom_plan_disabled" -> return R.string.err_custom_disabled
                "invalid_custom_plan" -> return R.string.err_invalid_choice
                "invalid_period" -> return R.string.err_invalid_choice
                "invalid_number" -> return R.string.err_invalid_choice
                "free_assignment_only" -> return R.string.err_invalid_choice
                "gateway_key_rejected" -> return R.string.err_payments_unavailable
                "rate_limited" -> return R.string.err_code_rate_limited
                "invalid_code" -> return R.string.err_code_invalid
                "code_used" -> return R.string.err_code_used
                "code_expired" -> return R.string.err_code_expired
                "code_unavailable" -> return R.string.err_code_unavailable
                "unauthorized" -> return R.string.session_expired
            }
            // This is reached only when no code matched. A 401 never gets here, because the branch
            // condition excludes it.
            when (status) {
                404 -> return R.string.err_not_found
                502, 503 -> return R.string.err_payments_unavailable
            }
            return R.string.account_network_error
        }
    }
    return when (status) {
        400 -> when (code) {
            "invalid_username" -> R.string.sign_up_username_hint
            "password_length" -> R.string.sign_up_password_hint
            "invalid_email" -> R.string.sign_up_email_invalid
            else -> R.string.sign_up_invalid
        }
        // endsWith is what tells the login endpoint, including a rewritten OPAQUE login step,
        // apart from other 401s, which read as an expired session.
        401 -> if (path.endsWith("login")) R.string.sign_in_invalid else R.string.session_expired
        403 -> when (code) {
            "plan_expired" -> R.string.plan_expired
            "quota_exhausted" -> R.string.quota_exhausted
            else -> R.string.account_plan_required
        }
        409 -> R.string.username_unavailable
        // Likewise, a sign-up path gets its own rate-limit message and every other path gets the
        // sign-in one.
        429 -> if (path.endsWith("signup")) R.string.sign_up_rate_limited else R.string.sign_in_rate_limited
        503 -> R.string.server_unavailable
        else -> R.string.account_network_error
    }
}
