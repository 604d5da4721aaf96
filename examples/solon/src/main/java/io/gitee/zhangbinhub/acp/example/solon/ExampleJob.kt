/*
 * Defines a job that logs a running count on each scheduled call; AppTest reads the count to see
 * the job run, stop and resume.
 */
package io.gitee.zhangbinhub.acp.example.solon

import io.gitee.zhangbinhub.acp.boot.job.AcpJob
import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import org.noear.solon.annotation.Component
import org.noear.solon.annotation.Inject
import org.noear.solon.core.handle.Context
import java.util.concurrent.atomic.AtomicInteger

/**
 * Scheduled by its bean name: settings under acp.schedule.exampleJob.
 */
@Component("exampleJob")
class ExampleJob : AcpJob {
    @Inject
    private lateinit var logAdapter: LogAdapter

    /**
     * Atomic, because the scheduler's thread increments it while tests read it from another
     * thread.
     */
    val runs = AtomicInteger()

    override fun handle(ctx: Context?) {
        // incrementAndGet returns the new value, so the first run logs 1.
        logAdapter.info("example job run {}", runs.incrementAndGet())
    }
}
