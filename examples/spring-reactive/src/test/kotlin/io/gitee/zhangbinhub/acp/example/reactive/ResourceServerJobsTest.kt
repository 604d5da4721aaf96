/*
 * Drives the resource server over HTTP on a random port. The helpers issue access tokens, with
 * permissions and the role "example" in their extra data, and client tokens for CLIENT. Each job
 * then checks 401, 403 and 200 answers, open paths, actuator Basic auth, security headers, CORS
 * and revocation. The test properties turn CORS on with one listed origin and credentials allowed,
 * which job 6 depends on.
 */
package io.gitee.zhangbinhub.acp.example.reactive

import cn.dev33.satoken.exception.SaTokenException
import cn.dev33.satoken.oauth2.SaOAuth2Manager
import cn.dev33.satoken.oauth2.data.model.AccessTokenModel
import cn.dev33.satoken.oauth2.data.model.loader.SaClientModel
import cn.dev33.satoken.oauth2.data.model.request.RequestAuthModel
import cn.dev33.satoken.oauth2.template.SaOAuth2Util
import cn.dev33.satoken.stp.StpUtil
import cn.dev33.satoken.stp.parameter.SaLoginParameter
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.http.HttpMethod
import org.springframework.test.web.reactive.server.WebTestClient

/**
 * The resource server's jobs through the example, with tokens issued by Sa-Token's OAuth2 API into the real Redis.
 */
@SpringBootTest(
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = ["acp.cors.enabled=true", "acp.cors.allowed-origins=http://listed.example", "acp.cors.allow-credentials=true"]
)
class ResourceServerJobsTest {
    @LocalServerPort
    var port = 0

    /**
     * Lazy because port is injected only after the instance is built.
     */
    private val client by lazy { WebTestClient.bindToServer().baseUrl("http://127.0.0.1:$port").build() }

    /**
     * Registers CLIENT and opens a login session for loginId with CLIENT as device type before
     * generating the token. The extra data always carries the role list ["example"], so only the
     * permissions vary between callers.
     */
    private fun accessToken(loginId: String, vararg permissions: String): AccessTokenModel {
        SaOAuth2Manager.getServerConfig().addClient(SaClientModel().setClientId(CLIENT))
        StpUtil.createLoginSession(loginId, SaLoginParameter().setDeviceType(CLIENT))
        return SaOAuth2Manager.getDataGenerate().generateAccessToken(
            RequestAuthModel().setClientId(CLIENT).setLoginId(loginId).setScopes(mutableListOf()), true
        ) { it.extraData = mutableMapOf<String, Any>("permissions" to permissions.toList(), "roles" to listOf("example")) }
    }

    /**
     * The bearer header is set only for a non-null token; the response spec is returned for
     * chaining.
     */
    private fun get(path: String, token: String? = null) =
        client.get().uri(path).headers { if (token != null) it.setBearerAuth(token) }.exchange()

    /**
     * The client token is sent as the client_token query parameter, not as a bearer header.
     */
    private fun clientToken() = SaOAuth2Manager.getDataGenerate().generateClientToken(CLIENT, mutableListOf()).clientToken

    /**
     * "SPRING-SERVER-unknown" was never issued, so it is refused just like no token.
     */
    @Test
    fun `job 1 - no or an unknown token gives 401, a valid access or client token 200`() {
        get("/resource/token").expectStatus().isUnauthorized.expectBody()
            .jsonPath("$.errorDescription").isEqualTo("token 无效")
        get("/resource/token", "SPRING-SERVER-unknown").expectStatus().isUnauthorized
        get("/resource/token", accessToken("SPRING-SERVER-user1").accessToken).expectStatus().isOk
        get("/resource/token?client_token=${clientToken()}").expectStatus().isOk
    }

    @Test
    fun `job 2 - default, configured and OAuth2 paths and OPTIONS pass without a token`() {
        // Only 401 is ruled out; /throw may answer 500 and the other paths 404. The path is the
        // assertion message, so a failure names it.
        listOf("/error", "/favicon.ico", "/swagger/x", "/v3/api-docs/x", "/doc.html", "/webjars/x", "/open/x", "/throw", "/oauth2/token")
            .forEach { path -> get(path).expectStatus().value { assertNotEquals(401, it, path) } }
        // A preflight OPTIONS request without a token gets 200.
        client.options().uri("/resource/token").exchange().expectStatus().isOk
    }

    @Test
    fun `job 3 - the actuator base path and everything under it need HTTP Basic clientId and clientSecret`() {
        listOf("/actuator", "/actuator/health").forEach { path ->
            get(path).expectStatus().isUnauthorized
            // Wrong credentials fail the same way as none.
            client.get().uri(path).headers { it.setBasicAuth("a", "b") }.exchange().expectStatus().isUnauthorized
            // Both the base path and a path under it accept only these credentials.
            client.get().uri(path).headers { it.setBasicAuth(CLIENT_ID, CLIENT_SECRET) }.exchange().expectStatus().isOk
        }
    }

    /**
     * A valid token is needed so the request passes the filter that adds the headers.
     */
    @Test
    fun `job 4 - a response that passed the filter carries the security headers`() {
        get("/resource/token", accessToken("SPRING-SERVER-user1").accessToken).expectHeader().valueEquals("X-Frame-Options", "SAMEORIGIN")
            .expectHeader().valueEquals("X-XSS-Protection", "1; mode=block")
            .expectHeader().valueEquals("X-Content-Type-Options", "nosniff")
    }

    /**
     * user2 has the role but not example:read, and the permission is checked before the role, so
     * the 403 message names example:read.
     */
    @Test
    fun `job 5 - a permission in the token's extra data gives 200, a missing one 403 with its message`() {
        get("/resource/permission", accessToken("SPRING-SERVER-user1", "example:read").accessToken).expectStatus().isOk
        get("/resource/permission", accessToken("SPRING-SERVER-user2", "other").accessToken).expectStatus().isForbidden
            .expectBody().jsonPath("$.errorDescription").isEqualTo("无此权限：example:read")
    }

    @Test
    fun `job 6 - CORS echoes a listed origin with credentials, not an unlisted one, and ignores requests without Origin`() {
        // The same token serves all three requests, so only the Origin header differs.
        val token = accessToken("SPRING-SERVER-user1").accessToken
        client.get().uri("/resource/token").headers { it.setBearerAuth(token); it.origin = "http://listed.example" }.exchange()
            .expectHeader().valueEquals("Access-Control-Allow-Origin", "http://listed.example")
            .expectHeader().valueEquals("Access-Control-Allow-Credentials", "true")
        // For an unlisted origin, neither Access-Control header appears in the answer.
        client.get().uri("/resource/token").headers { it.setBearerAuth(token); it.origin = "http://other.example" }.exchange()
            .expectHeader().doesNotExist("Access-Control-Allow-Origin")
            .expectHeader().doesNotExist("Access-Control-Allow-Credentials")
        get("/resource/token", token).expectHeader().doesNotExist("Access-Control-Max-Age")
    }

    /**
     * The order matters: the refresh token is revoked while the access token is still valid,
     * because each revoke call itself needs a valid token.
     */
    @Test
    fun `job 7 - revoked access, client and refresh tokens are refused`() {
        val at = accessToken("SPRING-SERVER-user3")
        client.post().uri("/resource/revoke/refresh").headers { it.setBearerAuth(at.accessToken) }.exchange().expectStatus().isOk
        // A revoked refresh token makes checkRefreshToken throw.
        assertThrows<SaTokenException> { SaOAuth2Util.checkRefreshToken(at.refreshToken) }
        client.post().uri("/resource/revoke/access").headers { it.setBearerAuth(at.accessToken) }.exchange().expectStatus().isOk
        get("/resource/token", at.accessToken).expectStatus().isUnauthorized
        val ct = clientToken()
        // The client token both authorizes this call and is the token being revoked.
        client.post().uri("/resource/revoke/client?client_token=$ct").exchange().expectStatus().isOk
        get("/resource/token?client_token=$ct").expectStatus().isUnauthorized
    }

    /**
     * CLIENT is used as the OAuth2 client id and as the login device type. CLIENT_ID and
     * CLIENT_SECRET are the Basic credentials that job 3 expects the actuator to accept.
     */
    companion object {
        const val CLIENT = "SPRING-SERVER-client"
        const val CLIENT_ID = "acp_cloud_resource_server_client_id"
        const val CLIENT_SECRET = "acp_cloud_resource_server_client_secret"
    }
}
