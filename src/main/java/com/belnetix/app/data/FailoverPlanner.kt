package com.belnetix.app.data

/**
 * Country-level failover policy. Fed by group health snapshots; returns the action to take:
 *
 *  - [GRACE_MS] after each core start to avoid judging cold nodes.
 *  - [DEAD_STREAK_REQUIRED] consecutive dead reads to declare dead.
 *  - [COOLDOWN_MS] after any switch; repeated total-death stays AllDead until a country group recovers.
 */
class FailoverPlanner(
    private val nodeCountry: Map<String, String>,
    private val countryOrder: List<String>,
) {
    companion object {
        const val GRACE_MS = 15_000L
        const val COOLDOWN_MS = 60_000L
        const val DEAD_STREAK_REQUIRED = 2
    }

    private var deadStreak = 0
    private var cooldownUntilMs = 0L

    fun evaluate(groups: Map<String, GroupHealth>, coreUptimeMs: Long, nowMs: Long): FailoverAction {
        if (coreUptimeMs < GRACE_MS) return FailoverAction.None
        val sel = groups[ConfigBuilder.SELECTOR_TAG] ?: return FailoverAction.None
        val selected = sel.selected ?: return FailoverAction.None
        val isAuto = selected == ConfigBuilder.URLTEST_TAG

        val (currentCountry, currentNode, currentAlive: Boolean?) = when {
            isAuto -> Triple(
                null, null,
                groups[ConfigBuilder.URLTEST_TAG]?.let { g -> g.memberAlive.any { it.value } },
            )
            ConfigBuilder.countryOfGroupTag(selected) != null -> {
                val c = ConfigBuilder.countryOfGroupTag(selected)
                Triple(c, null, groups[selected]?.let { g -> g.memberAlive.any { it.value } })
            }
            nodeCountry.containsKey(selected) -> {
                val c = nodeCountry[selected]
                Triple(
                    c, selected,
                    groups[ConfigBuilder.URLTEST_TAG]?.memberAlive?.get(selected)
                        ?: c?.let { groups[ConfigBuilder.countryGroupTag(it)]?.memberAlive?.get(selected) },
                )
            }
            else -> return FailoverAction.None // unknown selection — not ours to judge
        }
        // Unknown reading → treat as no evidence, not as dead.
        if (currentAlive == null) return FailoverAction.None

        if (currentAlive) {
            deadStreak = 0
            isAllDead = false
            return FailoverAction.None
        }
        if (nowMs < cooldownUntilMs) {
            deadStreak = 0
            return FailoverAction.None
        }
        // Terminal state: already exhausted — stay silent until something actually recovers.
        if (isAllDead) {
            val recovered = firstAliveCountryGroup(groups) ?: return FailoverAction.None
            isAllDead = false
            cooldownUntilMs = nowMs + COOLDOWN_MS
            return FailoverAction.SwitchToGroup(recovered)
        }
        deadStreak++
        if (deadStreak < DEAD_STREAK_REQUIRED) return FailoverAction.None
        deadStreak = 0

        val target = when {
            !isAuto -> {
                // Pinned node: fall back to its own country group while any member there is alive.
                val sameCountry = if (currentNode != null) {
                    val tag = ConfigBuilder.countryGroupTag(currentCountry!!)
                    val g = groups[tag]
                    if (g != null && g.memberAlive.any { it.value }) tag else null
                } else null
                sameCountry ?: nextAliveCountryGroup(groups, currentCountry)
            }
            else -> currentCountry?.let { nextAliveCountryGroup(groups, it) }
        }
        return if (target != null) {
            cooldownUntilMs = nowMs + COOLDOWN_MS
            FailoverAction.SwitchToGroup(target)
        } else {
            isAllDead = true
            FailoverAction.AllDead
        }
    }

    /** True after every country group was found dead, until one recovers or the current line is alive again. */
    var isAllDead: Boolean = false
        private set

    private fun anyAlive(g: GroupHealth) = g.memberAlive.any { it.value }

    private fun firstAliveCountryGroup(groups: Map<String, GroupHealth>): String? =
        countryOrder.map { ConfigBuilder.countryGroupTag(it) }
            .firstOrNull { groups[it]?.let(::anyAlive) == true }

    private fun nextAliveCountryGroup(groups: Map<String, GroupHealth>, afterCountry: String?): String? {
        if (countryOrder.isEmpty()) return null
        val start = countryOrder.indexOf(afterCountry)
        for (i in 1..countryOrder.size) {
            val c = countryOrder[(start + i) % countryOrder.size]
            if (c == afterCountry) continue
            val tag = ConfigBuilder.countryGroupTag(c)
            if (groups[tag]?.let(::anyAlive) == true) return tag
        }
        return null
    }
}
