/*
 * FailoverPlanner.evaluate returns one of these: switch to a group, all dead, or do nothing.
 */
package com.belnetix.app.data

sealed class FailoverAction {
    data class SwitchToGroup(val groupTag: String) : FailoverAction()
    object AllDead : FailoverAction()
    object None : FailoverAction()
}
