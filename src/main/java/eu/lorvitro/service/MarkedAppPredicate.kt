/*
 * Adapts the service's marked-app check to a plain (String) -> Boolean function.
 */
package eu.lorvitro.service

internal class MarkedAppPredicate(
    private val service: BlockerAccessibilityService,
) : (String) -> Boolean {
    override fun invoke(packageName: String): Boolean = service.isMarkedApp(packageName)
}
