/*
 * Holds fixed display strings and portal addresses for the UI; the help and FAQ links are built
 * from the domain host at compile time.
 */
package eu.lorvitro.ui

object VigCopy {
    const val APP_NAME = "The Vig"

    const val PASS_PHRASE = "get a pass"

    const val GET_A_PASS = "Get a Pass"

    const val VIG_AUDIT = "Vig Audit"

    const val MARKED_APPS = "Marked Apps"

    const val COLLECTION = "Collection"

    const val THE_WINDOW = "The Window"

    const val PASS = "Pass"
    const val HOLD = "Hold"
    const val TAB = "Tab"
    const val STASHED_PASS = "Stashed pass"

    const val SOFT_MARKS = "Soft Marks"

    const val DOMAIN_HOST = "portal.example"

    const val DOMAIN_SUFFIX = ".eu"

    /**
     * Every URL below derives from DOMAIN_HOST, which VigWebView also uses for its allowed hosts,
     * so changing it moves both together.
     */
    const val DOMAIN_URL = "https://$DOMAIN_HOST"

    const val HELP_URL = "$DOMAIN_URL/help"

    const val FAQ_URL = "$DOMAIN_URL/faq"
}
