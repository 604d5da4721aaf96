/*
 * Runs the example application and checks the resource server's jobs over HTTP, one test per job.
 * Tokens are issued in-process through Sa-Token: accessToken first opens a login session for the
 * id with device type CLIENT, then generates an access token whose extra data carries permissions
 * and roles. clientToken issues a client token, and call sends an optional Bearer token and Origin
 * header.
 */
package io.gitee.zhangbinhub.acp.example.solon

import cn.dev33.satoken.oauth2.SaOAuth2Manager
import cn.dev33.satoken.oauth2.data.model.loader.SaClientModel
import cn.dev33.satoken.oauth2.data.model.request.RequestAuthModel
import cn.dev33.satoken.oauth2.template.SaOAuth2Util
import cn.dev33.satoken.stp.StpUtil
import cn.dev33.satoken.stp.parameter.SaLoginParameter
import io.gitee.zhangbinhub.acp.boot.conf.AcpCorsConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.noear.solon.Solon
import org.noear.solon.test.HttpTester
import org.noear.solon.test.SolonTest
import java.net.ServerSocket

/**
 * 007_server's jobs through the example application, with tokens issued by Sa-Token's own API into the same Redis.
 */
@SolonTest(App::class)
class ResourceServerTest : HttpTester() {
    companion object {
        const val CLIENT = "SOLON-SERVER-test"

        @JvmStatic
        @BeforeAll
        fun freePort() {
            System.setProperty("sun.net.http.allowRestrictedHeaders", "true") // lets the JDK client send Origin
            System.setProperty("server.port", ServerSocket(0).use { it.localPort }.toString())
        }
    }

    /**
     * The login session is opened first; job1 shows that logging out makes the token fail.
     */
    private fun accessToken(loginId: Any, permissions: List<String>, roles: List<String>) = clientModel().let {
        StpUtil.createLoginSession(loginId, SaLoginParameter().setDeviceType(CLIENT))
        SaOAuth2Manager.getDataGenerate().generateAccessToken(
            RequestAuthModel().setClientId(CLIENT).setLoginId(loginId).setScopes(mutableListOf()), true
        ) { it.extraData = mutableMapOf("permissions" to permissions, "roles" to roles) }
    }

    private fun clientToken() = clientModel().let { SaOAuth2Manager.getDataGenerate().generateClientToken(CLIENT, mutableListOf()).clientToken }

    /**
     * Registers the test client again before each token is generated.
     */
    private fun clientModel() = SaOAuth2Manager.getServerConfig().addClient(SaClientModel().setClientId(CLIENT))

    private fun call(path: String, token: String? = null, origin: String? = null, method: String = "GET") = path(path).apply {
        token?.let { header("Authorization", "Bearer $it") }
        origin?.let { header("Origin", it) }
    }.exec(method)

    private fun status(path: String, token: String? = null) = call(path, token).code()

    @Test
    fun job1ValidTokenOfALoggedInLoginOrClientIsRequired() {
        val unauthorized = call("/resource/me")
        assertEquals(401, unauthorized.code())
        // The exact body for a missing token.
        assertEquals("{\"code\":401,\"error\":\"UNAUTHORIZED\",\"errorDescription\":\"token 无效\"}", unauthorized.bodyAsString())
        // A token that Sa-Token does not know is refused like a missing one.
        assertEquals(401, status("/resource/me", "unknown"))
        assertEquals(200, status("/resource/me", accessToken("SOLON-SERVER-u1", listOf(), listOf()).accessToken))
        assertEquals(200, status("/resource/me", clientToken()))
        val loggedOut = accessToken("SOLON-SERVER-u2", listOf(), listOf()).accessToken
        // Logging out that login for device type CLIENT makes its still-existing token fail.
        StpUtil.logout("SOLON-SERVER-u2", CLIENT)
        assertEquals(401, status("/resource/me", loggedOut))
    }

    @Test
    fun job2PermittedPathsAndOptionsPassWithoutToken() {
        // These paths pass without a token; whatever they answer, it must not be 401.
        listOf("/error", "/healthz", "/example/ip", "/open/anything").forEach { assertNotEquals(401, status(it), it) }
        // An OPTIONS request to a protected path passes without a token.
        assertNotEquals(401, call("/resource/me", method = "OPTIONS").code())
    }

    @Test
    fun job3SecurityHeadersOnEveryResponse() {
        // The headers must appear both on a refused protected call and on an open one.
        listOf(call("/resource/me"), call("/example/ip")).forEach {
            assertEquals("SAMEORIGIN", it.header("X-Frame-Options"))
            assertEquals("1; mode=block", it.header("X-XSS-Protection"))
            assertEquals("nosniff", it.header("X-Content-Type-Options"))
        }
    }

    @Test
    fun job4PermissionsAndRolesFromTheTokensOwnExtraData() {
        val granted = listOf("example:read")
        assertEquals("granted", call("/resource/admin", accessToken("SOLON-SERVER-u3", granted, listOf("admin")).accessToken).bodyAsString())
        // Lacking example:read gives 403, and the body names the missing permission.
        val noPermission = call("/resource/admin", accessToken("SOLON-SERVER-u4", listOf("other"), listOf("admin")).accessToken)
        assertEquals(403, noPermission.code())
        assertTrue(noPermission.bodyAsString().contains("example:read"))
        // A missing role is not a permission failure: the handler answers it as any other Sa-Token error, 401.
        assertEquals(401, status("/resource/admin", accessToken("SOLON-SERVER-u5", granted, listOf("user")).accessToken))
        // The session's login id is the String "40007": the token's Int 40007 is another login, so its claims are not used.
        assertTrue(call("/resource/admin", accessToken(40007, granted, listOf("admin")).accessToken).bodyAsString().contains("无此角色：admin"))
    }

    @Test
    fun job5CorsForListedOrAnyOrigin() {
        // The test expects this origin to be in the configured list, so it is echoed back.
        assertEquals("http://allowed.example", call("/example/ip", origin = "http://allowed.example").header("Access-Control-Allow-Origin"))
        val refused = call("/example/ip", origin = "http://other.example")
        assertNull(refused.header("Access-Control-Allow-Origin"))
        // An unlisted origin is refused with this body and no allow-origin header.
        assertEquals("Invalid CORS request", refused.bodyAsString())
        // Without an Origin header, no CORS header is sent.
        assertNull(call("/example/ip").header("Access-Control-Allow-Origin"))
        val origins = Solon.context().getBean(AcpCorsConfiguration::class.java).allowedOrigins
        // Changes the shared bean's list, so finally removes "*" again for the other tests.
        try {
            origins.add("*")
            // With "*" added, even the unlisted origin is echoed.
            assertEquals("http://other.example", call("/example/ip", origin = "http://other.example").header("Access-Control-Allow-Origin"))
        } finally {
            origins.remove("*")
        }
    }

    @Test
    fun job6RevokedTokensAreRefused() {
        val access = accessToken("SOLON-SERVER-u6", listOf(), listOf())
        // /resource/revoke revokes the caller's own tokens.
        assertEquals(200, status("/resource/revoke", access.accessToken))
        assertEquals(401, status("/resource/me", access.accessToken))
        // The refresh token of the revoked access token is gone too.
        assertNull(SaOAuth2Util.getRefreshToken(access.refreshToken))
        val client = clientToken()
        assertEquals(200, status("/resource/revoke", client))
        // A revoked client token is refused as well.
        assertEquals(401, status("/resource/me", client))
    }
}
