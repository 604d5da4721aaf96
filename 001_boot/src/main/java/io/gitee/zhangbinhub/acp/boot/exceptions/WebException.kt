/*
 * An exception that carries the HTTP status for its error response, which is BAD_REQUEST unless
 * another is given. A null status passed to the two-argument constructor also falls back to
 * BAD_REQUEST.
 */
package io.gitee.zhangbinhub.acp.boot.exceptions

import io.gitee.zhangbinhub.acp.core.common.base.BaseException
import org.springframework.http.HttpStatus

class WebException : BaseException {

    var httpStatus = HttpStatus.BAD_REQUEST

    constructor(message: String?) : super(message)

    constructor(httpStatus: HttpStatus?, message: String?) : this(message) {
        this.httpStatus = httpStatus ?: HttpStatus.BAD_REQUEST
    }

    override fun toString(): String = "[$httpStatus] ${this::class.java.canonicalName}: $message"
}
