/*
 * Names the HTTP response statuses used by ErrorResult. value() returns a constant's numeric code,
 * and the companion valueOf(Int) maps a code back to its constant.
 */
package io.gitee.zhangbinhub.acp.boot.http

/**
 * <p>
 * HTTP 状态码
 * </p>
 * The standard HTTP response statuses, each with its numeric code.
 */
enum class HttpStatus(private val value: Int) {
    /**
     * Constants are in ascending code order. Codes such as 305, 306 and 427 have no constant, so
     * valueOf throws for them.
     */
    CONTINUE(100),
    SWITCHING_PROTOCOLS(101),
    PROCESSING(102),
    EARLY_HINTS(103),
    OK(200),
    CREATED(201),
    ACCEPTED(202),
    NON_AUTHORITATIVE_INFORMATION(203),
    NO_CONTENT(204),
    RESET_CONTENT(205),
    PARTIAL_CONTENT(206),
    MULTI_STATUS(207),
    ALREADY_REPORTED(208),
    IM_USED(226),
    MULTIPLE_CHOICES(300),
    MOVED_PERMANENTLY(301),
    FOUND(302),
    SEE_OTHER(303),
    NOT_MODIFIED(304),
    TEMPORARY_REDIRECT(307),
    PERMANENT_REDIRECT(308),
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    PAYMENT_REQUIRED(402),
    FORBIDDEN(403),
    NOT_FOUND(404),
    METHOD_NOT_ALLOWED(405),
    NOT_ACCEPTABLE(406),
    PROXY_AUTHENTICATION_REQUIRED(407),
    REQUEST_TIMEOUT(408),
    CONFLICT(409),
    GONE(410),
    LENGTH_REQUIRED(411),
    PRECONDITION_FAILED(412),
    PAYLOAD_TOO_LARGE(413),
    URI_TOO_LONG(414),
    UNSUPPORTED_MEDIA_TYPE(415),
    REQUESTED_RANGE_NOT_SATISFIABLE(416),
    EXPECTATION_FAILED(417),
    I_AM_A_TEAPOT(418),
    MISDIRECTED_REQUEST(421),
    UNPROCESSABLE_ENTITY(422),
    LOCKED(423),
    FAILED_DEPENDENCY(424),
    TOO_EARLY(425),
    UPGRADE_REQUIRED(426),
    PRECONDITION_REQUIRED(428),
    TOO_MANY_REQUESTS(429),
    REQUEST_HEADER_FIELDS_TOO_LARGE(431),
    UNAVAILABLE_FOR_LEGAL_REASONS(451),
    INTERNAL_SERVER_ERROR(500),
    NOT_IMPLEMENTED(501),
    BAD_GATEWAY(502),
    SERVICE_UNAVAILABLE(503),
    GATEWAY_TIMEOUT(504),
    HTTP_VERSION_NOT_SUPPORTED(505),
    VARIANT_ALSO_NEGOTIATES(506),
    INSUFFICIENT_STORAGE(507),
    LOOP_DETECTED(508),
    NOT_EXTENDED(510),
    NETWORK_AUTHENTICATION_REQUIRED(511);

    /**
     * @return 状态码
     */
    fun value(): Int = value

    /**
     * valueOf(Int) sits beside the enum's own valueOf(String) and scans the 61 entries in
     * declaration order, returning the first match; for example, valueOf(404) gives NOT_FOUND.
     * Codes are unique, so the first match is the only one.
     */
    companion object {
        /**
         * @param statusCode 状态码
         * @return the status with this code; an unknown code throws IllegalArgumentException
         */
        @JvmStatic
        fun valueOf(statusCode: Int): HttpStatus =
            entries.firstOrNull { it.value == statusCode }
                ?: throw IllegalArgumentException("No matching constant for [$statusCode]")
    }
}
