/*
 * Defines four kill-switch modes, ranging from blocking all traffic to off.
 */
package net.veldevel.policy

enum class KillSwitchMode { BLOCK_ALL, SENSITIVE_ONLY, DIRECT_ONLY, OFF }
