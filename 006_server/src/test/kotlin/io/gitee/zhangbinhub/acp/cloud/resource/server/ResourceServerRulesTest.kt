/*
 * Tests three resource-server rules directly, without starting an application. AuthPermission
 * takes permissions and roles from the extra data of the access token in the current mock request,
 * but only when the asked login id is that token's own. The environment post-processor keeps a
 * given client id and fills a missing secret with a non-blank value other than one fixed string.
 * The CORS handler function echoes any origin for a "*" list without a credentials header, and
 * answers "*" for empty method and header lists.
 */
package io.gitee.zhangbinhub.acp.cloud.resource.server

import cn.dev33.satoken.context.SaHolder
import cn.dev33.satoken.context.mock.SaRequestForMock
import cn.dev33.satoken.context.mock.SaResponseForMock
import cn.dev33.satoken.context.mock.SaStorageForMock
import cn.dev33.satoken.context.mock.SaTokenContextMockUtil
import cn.dev33.satoken.oauth2.SaOAuth2Manager
import cn.dev33.satoken.oauth2.data.model.loader.SaClientModel
import cn.dev33.satoken.oauth2.data.model.request.RequestAuthModel
import io.gitee.zhangbinhub.acp.boot.conf.AcpCorsConfiguration
import io.gitee.zhangbinhub.acp.cloud.resource.server.component.AuthPermission
import io.gitee.zhangbinhub.acp.cloud.resource.server.conf.AcpCloudResourceServerConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.boot.SpringApplication
import org.springframework.boot.web.server.autoconfigure.ServerProperties
import org.springframework.core.env.MapPropertySource
import org.springframework.core.env.StandardEnvironment

class ResourceServerRulesTest {

    @Test
    fun `permissions and roles come from the token's extra data only for the token's own login`() {
        // Registers the client that the token below is issued to; the prefixed id keeps it apart
        // from other tests' clients.
        SaOAuth2Manager.getServerConfig().addClient(SaClientModel().setClientId("SPRING-SERVER-rules"))
        // The lambda writes the permission and role lists into the token's extra data, where
        // AuthPermission reads them.
        val at = SaOAuth2Manager.getDataGenerate().generateAccessToken(
            RequestAuthModel().setClientId("SPRING-SERVER-rules").setLoginId("SPRING-SERVER-u").setScopes(mutableListOf()), false
        ) { it.extraData = mutableMapOf<String, Any>("permissions" to listOf("p1"), "roles" to listOf("r1")) }
        // The mock context lasts for the block only; putting the token in the access_token
        // parameter is how AuthPermission finds it.
        SaTokenContextMockUtil.setMockContext {
            (SaHolder.getRequest() as SaRequestForMock).parameterMap["access_token"] = at.accessToken
            assertEquals(listOf("p1"), AuthPermission().getPermissionList("SPRING-SERVER-u", null))
            assertEquals(listOf("r1"), AuthPermission().getRoleList("SPRING-SERVER-u", null))
            // A login id other than the token's own gets an empty list, not the token's claims.
            assertEquals(listOf<String>(), AuthPermission().getPermissionList("SPRING-SERVER-other", null))
        }
    }

    @Test
    fun `an unset client secret gets a random value, not a fixed one`() {
        val environment = StandardEnvironment()
        // Only the client id is given, so the post-processor must supply the secret.
        environment.propertySources.addLast(MapPropertySource("app", mapOf("acp.cloud.resource-server.client-id" to "mine")))
        AcpCloudResourceServerEnvironmentPostProcessor().postProcessEnvironment(environment, SpringApplication())
        assertEquals("mine", environment.getProperty("acp.cloud.resource-server.client-id"))
        val secret = environment.getProperty("acp.cloud.resource-server.client-secret")!!
        // Non-blank and not the fixed default string is all that is required of the generated
        // secret.
        assertTrue(secret.isNotBlank() && secret != "acp_cloud_resource_server_client_secret")
    }

    @Test
    fun `a wildcard origin is echoed without credentials and empty lists answer with a wildcard`() {
        // Credentials are allowed, yet the origin list is the wildcard.
        val cors = AcpCorsConfiguration().apply { allowedOrigins = mutableListOf("*"); allowCredentials = true }
        val request = SaRequestForMock().apply { headerMap["Origin"] = "http://any.example" }
        val response = SaResponseForMock()
        // Fresh server settings and properties; only the CORS configuration shapes the answer.
        AcpCloudResourceServerComponentAutoConfiguration(AcpCloudResourceServerConfiguration(), ServerProperties())
            .saCorsHandleFunction(cors).execute(request, response, SaStorageForMock())
        // A "*" list echoes the request's own origin rather than sending "*".
        assertEquals("http://any.example", response.headerMap["Access-Control-Allow-Origin"])
        // No credentials header, even though allowCredentials is true, because the origin list is
        // "*".
        assertNull(response.headerMap["Access-Control-Allow-Credentials"])
        // The configuration sets no methods or headers, and those empty lists answer "*".
        assertEquals("*", response.headerMap["Access-Control-Allow-Methods"])
        assertEquals("*", response.headerMap["Access-Control-Allow-Headers"])
    }
}
