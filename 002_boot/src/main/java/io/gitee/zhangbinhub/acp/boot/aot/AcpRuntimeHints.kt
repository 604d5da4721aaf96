/*
 * Registers *.xml and *.properties as resource include patterns in Solon's native metadata, so
 * matching resources are bundled into a GraalVM native image; the AppContext is not used.
 */
package io.gitee.zhangbinhub.acp.boot.aot

import org.noear.solon.aot.RuntimeNativeMetadata
import org.noear.solon.aot.RuntimeNativeRegistrar
import org.noear.solon.core.AppContext

/**
 * GraalVM AOT 运行时提示注册
 */
class AcpRuntimeHints : RuntimeNativeRegistrar {
    override fun register(context: AppContext?, metadata: RuntimeNativeMetadata) {
        metadata.registerResourceInclude("*.xml")
        metadata.registerResourceInclude("*.properties")
    }
}
