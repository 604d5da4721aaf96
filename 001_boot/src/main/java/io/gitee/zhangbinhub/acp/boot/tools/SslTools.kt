package io.gitee.zhangbinhub.acp.boot.tools

import java.security.KeyStore
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * <p>
 * SslTools
 * </p>
 *
 */
object SslTools {

    /**
     * The JVM's default X509 trust manager (its default trust store), which trusts nothing more.
     */
    @JvmStatic
    fun getTrustManager(): X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            init(null as KeyStore?)
        }.trustManagers.filterIsInstance<X509TrustManager>().first()

}
