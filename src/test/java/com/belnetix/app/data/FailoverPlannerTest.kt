/*
 * Drives FailoverPlanner.evaluate with hand-built group health snapshots and checks its actions
 * over time. The checks cover the grace period, a two-failure streak before switching, preferring
 * the pinned node's own country, the cooldown, and a single AllDead report.
 */
package com.belnetix.app.data

import com.belnetix.app.data.ConfigBuilder.SELECTOR_TAG
import com.belnetix.app.data.ConfigBuilder.URLTEST_TAG
import com.belnetix.app.data.ConfigBuilder.countryGroupTag
import com.belnetix.app.data.FailoverAction.AllDead
import com.belnetix.app.data.FailoverAction.None
import com.belnetix.app.data.FailoverAction.SwitchToGroup
import com.belnetix.app.data.FailoverPlanner.Companion.COOLDOWN_MS
import com.belnetix.app.data.FailoverPlanner.Companion.GRACE_MS
import org.junit.Assert.assertEquals
import org.junit.Test

class FailoverPlannerTest {
    private val hk = countryGroupTag("香港")
    private val jp = countryGroupTag("日本")
    private val countryOf = mapOf("香港·01" to "香港", "香港·02" to "香港", "日本·01" to "日本")
    private fun planner() = FailoverPlanner(countryOf, listOf("香港", "日本"))

    /** Groups as the service reads them from the core: a node absent from a map is untested. */
    private fun snap(selected: String, vararg alive: Pair<String, Boolean>): Map<String, GroupHealth> {
        // One alive map feeds the URL-test group and every country group, each filtered to that
        // country's nodes.
        val m = alive.toMap()
        return (listOf(GroupHealth(SELECTOR_TAG, selected, emptyMap()), GroupHealth(URLTEST_TAG, null, m)) +
            listOf("香港", "日本").map { c -> GroupHealth(countryGroupTag(c), null, m.filterKeys { countryOf[it] == c }) })
            .associateBy { it.tag }
    }

    /**
     * Evaluates the same snapshot at each listed time, passing GRACE_MS as the second argument.
     */
    private fun FailoverPlanner.run(s: Map<String, GroupHealth>, vararg at: Long) = at.map { evaluate(s, GRACE_MS, it) }

    @Test
    fun pinnedNodeWaitsForGraceAndStreakPrefersItsCountryThenCoolsDown() {
        val p = planner()
        // Untested nodes never trigger an action.
        assertEquals(listOf(None, None), p.run(snap("香港·01"), 0, 1))
        val down = snap("香港·01", "香港·01" to false, "香港·02" to true, "日本·01" to true)
        // With a second argument below GRACE_MS, a dead pinned node still yields None.
        assertEquals(None, p.evaluate(down, GRACE_MS - 1, 0))
        // The first failing evaluation yields None and the second switches, choosing the pinned
        // node's own country group.
        assertEquals(listOf(None, SwitchToGroup(hk)), p.run(down, 0, 1))
        val hkDown = snap(hk, "香港·01" to false, "香港·02" to false, "日本·01" to true)
        // No switch happens at 2, 3 or 1 + COOLDOWN_MS; the switch to the next country comes at 2
        // + COOLDOWN_MS.
        assertEquals(listOf(None, None, None, SwitchToGroup(jp)), p.run(hkDown, 2, 3, 1 + COOLDOWN_MS, 2 + COOLDOWN_MS))
    }

    @Test
    fun allDeadIsToldOnceAndLeftWhenACountryRecovers() {
        val dead = arrayOf("香港·01" to false, "日本·01" to false)
        // AllDead is returned once, on the second failing evaluation, and not again at 2.
        assertEquals(listOf(None, AllDead, None), planner().run(snap(URLTEST_TAG, *dead), 0, 1, 2))
        val p = planner()
        assertEquals(listOf(None, AllDead, None), p.run(snap(hk, *dead), 0, 1, 2))
        // When the selected group is dead and another country has a live node, the planner
        // switches to that country.
        assertEquals(listOf(SwitchToGroup(jp)), p.run(snap(hk, "香港·01" to false, "日本·01" to true), 3))
        // A URL-test selection with any live node needs no action.
        assertEquals(listOf(None, None), planner().run(snap(URLTEST_TAG, "香港·01" to false, "日本·01" to true), 0, 1))
    }
}
