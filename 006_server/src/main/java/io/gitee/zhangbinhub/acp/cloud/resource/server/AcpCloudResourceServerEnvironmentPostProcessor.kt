package io.gitee.zhangbinhub.acp.cloud.resource.server

import io.gitee.zhangbinhub.acp.boot.tools.EnvironmentTools
import io.gitee.zhangbinhub.acp.cloud.resource.server.constant.AcpCloudResourceServerConstant
import java.util.UUID

import org.springframework.boot.EnvironmentPostProcessor
import org.springframework.boot.SpringApplication
import org.springframework.core.env.ConfigurableEnvironment

/**
 * Makes sure the client id and secret properties always resolve. Unset, the client id falls back to a fixed
 * default and the secret to a random one of this start, so no known secret opens the actuator.
 */
class AcpCloudResourceServerEnvironmentPostProcessor : EnvironmentPostProcessor {

    private val defaultPropertiesName = "acpCloudResourceServerOverridesProperties"

    private val clientIdProperty = "acp.cloud.resource-server.client-id"

    private val clientSecretProperty = "acp.cloud.resource-server.client-secret"

    private val defaultClientId = AcpCloudResourceServerConstant.CLIENT_ID

    private val defaultClientSecret = UUID.randomUUID().toString()

    override fun postProcessEnvironment(environment: ConfigurableEnvironment, application: SpringApplication) {
        val map = HashMap<String, String>()

        // The default is used both when the property is absent and when it resolves to null.
        val clientId = if (environment.containsProperty(clientIdProperty)) {
            environment.getProperty(clientIdProperty, defaultClientId)
        } else {
            defaultClientId
        }

        val clientSecret = if (environment.containsProperty(clientSecretProperty)) {
            environment.getProperty(clientSecretProperty, defaultClientSecret)
        } else {
            defaultClientSecret
        }

        map[clientIdProperty] = clientId
        map[clientSecretProperty] = clientSecret

        // Publishes the resolved pair under its own named property source, so later lookups of
        // these keys get the same values.
        EnvironmentTools.addOrReplaceProperty(environment.propertySources, map, defaultPropertiesName, false)
    }

}
