/*
 * Update states for observers; only Downloading carries data, its done and total counts.
 */
package net.veldevel.android.update

sealed interface UpdateProgress {
    data object Idle : UpdateProgress
    data class Downloading(val done: Long, val total: Long) : UpdateProgress
    data object NeedsPermission : UpdateProgress
    data object Installing : UpdateProgress
    data object Failed : UpdateProgress
}
