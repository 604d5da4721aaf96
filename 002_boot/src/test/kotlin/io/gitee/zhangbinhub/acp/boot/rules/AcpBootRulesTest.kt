/*
 * Checks three rules of the boot module inside one Solon test application. An application's own
 * LogAdapter replaces the default one. Exception handlers are tried in index order, and the first
 * whose identify matches answers. A job gets default values for the schedule settings it leaves
 * unset, while a job with no settings at all is not registered. The top-level classes here are
 * picked up as components. The @SolonTest args give rateJob only fixedRate and initialDelay, and
 * give bareJob nothing.
 */
package io.gitee.zhangbinhub.acp.boot.rules

import io.gitee.zhangbinhub.acp.boot.component.AcpBootGlobalFilter
import io.gitee.zhangbinhub.acp.boot.component.BootLogAdapter
import io.gitee.zhangbinhub.acp.boot.component.ScheduledAnnotation
import io.gitee.zhangbinhub.acp.boot.exceptions.AcpWebExceptionHandler
import io.gitee.zhangbinhub.acp.boot.http.HttpStatus
import io.gitee.zhangbinhub.acp.boot.job.AcpJob
import io.gitee.zhangbinhub.acp.boot.log.LogAdapter
import io.gitee.zhangbinhub.acp.boot.tools.PackageTools
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.noear.solon.Solon
import org.noear.solon.annotation.Component
import org.noear.solon.core.handle.Context
import org.noear.solon.core.handle.ContextEmpty
import org.noear.solon.scheduling.simple.JobManager
import org.noear.solon.test.SolonTest

/**
 * Only this job's registration matters to the test, so handle is empty.
 */
@Component("rateJob")
class RateJob : AcpJob {
    override fun handle(ctx: Context?) {}
}

/**
 * No acp.schedule.bareJob settings are passed, so the test expects JobManager never to hold this
 * job.
 */
@Component("bareJob")
class BareJob : AcpJob {
    override fun handle(ctx: Context?) {}
}

/**
 * Delegates every LogAdapter member to a BootLogAdapter, so it logs like the default but has its
 * own type, which the test can recognise.
 */
@Component
class OwnLogAdapter : LogAdapter by BootLogAdapter()

/**
 * Matches any RuntimeException, which includes IllegalArgumentException, so index 2 is what makes
 * ValidationHandler win for that type.
 */
@Component(index = 2)
class RuntimeHandler : AcpWebExceptionHandler {
    override fun identify(ex: Throwable?) = ex is RuntimeException
    override fun handle(ex: Throwable?) = PackageTools.buildErrorResult(HttpStatus.CONFLICT, ex?.message)
}

/**
 * Index 1 puts this handler ahead of RuntimeHandler.
 */
@Component(index = 1)
class ValidationHandler : AcpWebExceptionHandler {
    override fun identify(ex: Throwable?) = ex is IllegalArgumentException
    override fun handle(ex: Throwable?) = PackageTools.buildErrorResult(HttpStatus.BAD_REQUEST, ex?.message)
}

@SolonTest(args = ["--acp.schedule.rateJob.fixedRate=600000", "--acp.schedule.rateJob.initialDelay=600000"])
class AcpBootRulesTest {
    @Test
    fun applicationLogAdapterTakesThePlace() {
        assertTrue(Solon.context().getBean(LogAdapter::class.java) is OwnLogAdapter)
    }

    @Test
    fun firstMatchingHandlerInIndexOrderAnswers() {
        // single() fails the test unless exactly one AcpBootGlobalFilter sits among the
        // application's filter nodes.
        val filter = Solon.app().chains().filterNodes.filterIsInstance<AcpBootGlobalFilter>().single()
        // Runs the filter on an empty context with a chain that throws ex, then reads the status
        // the filter wrote to that context.
        fun statusOf(ex: Throwable) = ContextEmpty.create().also { filter.doFilter(it) { throw ex } }.status()
        // Both handlers identify this exception, so 400 shows that the index-1 handler answered.
        assertEquals(400, statusOf(IllegalArgumentException("both match")))
        // IllegalStateException is a RuntimeException but not an IllegalArgumentException, so only
        // RuntimeHandler matches: 409, CONFLICT.
        assertEquals(409, statusOf(IllegalStateException("only the later one matches")))
    }

    @Test
    fun unsetScheduleSettingsTakeTheirDefaults() {
        val jobManager = JobManager.getInstance()
        // Both 600000 values come from the args; each other argument is what the test expects for
        // a setting left unset.
        assertEquals(
            ScheduledAnnotation("rateJob", "", "", 600000, 600000, 0, true),
            jobManager.jobGet("rateJob").scheduled
        )
        assertFalse(jobManager.jobExists("bareJob"))
    }
}
