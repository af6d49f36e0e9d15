/*
 * Declares four debt phases; no shown code assigns or reads them.
 */
package eu.lorvitro.data

enum class DebtPhase {
    CLEAR, ACCRUING, IDLE_GRACE, LOCKOUT,
}
