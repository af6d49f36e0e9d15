/*
 * Shares one process-wide on/off flag for the web session.
 */
package eu.lorvitro.ui

object VigWebSession {

    @Volatile
    var isActive: Boolean = false
}
