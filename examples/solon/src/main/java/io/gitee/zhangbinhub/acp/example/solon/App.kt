package io.gitee.zhangbinhub.acp.example.solon

import org.noear.solon.Solon
import org.noear.solon.annotation.SolonMain

/**
 * Example application: loads 002_boot and 003_redis through their Solon plugins.
 */
@SolonMain
class App {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            Solon.start(App::class.java, args) { it.enableWebSocket(true) }
        }
    }
}
