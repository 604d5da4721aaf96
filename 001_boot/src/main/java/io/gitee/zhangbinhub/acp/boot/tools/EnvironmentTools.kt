package io.gitee.zhangbinhub.acp.boot.tools

import org.springframework.core.env.MapPropertySource
import org.springframework.core.env.MutablePropertySources

/**
 * <p>
 * EnvironmentTools
 * </p>
 *
 */
object EnvironmentTools {

    /**
     * Puts the properties into the property source of that name: into the existing one when it is a
     * map source, else into a new source that replaces it or, when there is none, is added first
     * (highest precedence) or, with [addLast], last.
     */
    @JvmStatic
    fun addOrReplaceProperty(
        propertySources: MutablePropertySources,
        properties: Map<String, Any>,
        propertySourceName: String,
        addLast: Boolean
    ) {
        val existing = propertySources.get(propertySourceName)
        if (existing is MapPropertySource) {
            existing.source.putAll(properties)
            return
        }
        val propertySource = MapPropertySource(propertySourceName, properties.toMutableMap())
        when {
            existing != null -> propertySources.replace(propertySourceName, propertySource)
            addLast -> propertySources.addLast(propertySource)
            else -> propertySources.addFirst(propertySource)
        }
    }

}
