/*
 * Holds the curated doomscrolling apps as package/display-name pairs, plus a set of their package
 * names. TargetAppClassifier tests membership in that set so listed apps skip its heuristics: a
 * listed app is always a likely target and never an unlikely one unless excludedPackages also
 * lists it.
 */
package eu.lorvitro.util

/** Curated list of apps commonly used for doomscrolling / endless scrolling. */
object TargetApps {
    /**
     * Display names repeat (two TikTok and two Firefox packages), so displayName is not a unique
     * key. Package names here are all distinct.
     */
    val CURATED = listOf(
        TargetAppDefinition("com.google.android.youtube", "YouTube"),
        TargetAppDefinition("com.instagram.android", "Instagram"),
        TargetAppDefinition("com.zhiliaoapp.musically", "TikTok"),
        TargetAppDefinition("com.ss.android.ugc.trill", "TikTok"),
        TargetAppDefinition("com.facebook.katana", "Facebook"),
        TargetAppDefinition("com.facebook.lite", "Facebook Lite"),
        TargetAppDefinition("com.snapchat.android", "Snapchat"),
        TargetAppDefinition("com.twitter.android", "X"),
        TargetAppDefinition("com.instagram.barcelona", "Threads"),
        TargetAppDefinition("com.reddit.frontpage", "Reddit"),
        TargetAppDefinition("com.pinterest", "Pinterest"),
        TargetAppDefinition("tv.twitch.android.app", "Twitch"),
        TargetAppDefinition("com.discord", "Discord"),
        TargetAppDefinition("com.bereal.ft", "BeReal"),
        TargetAppDefinition("com.bytedance.lemon8", "Lemon8"),
        TargetAppDefinition("app.bsky", "Bluesky"),
        TargetAppDefinition("org.joinmastodon.android", "Mastodon"),
        TargetAppDefinition("com.tumblr", "Tumblr"),
        TargetAppDefinition("com.android.chrome", "Chrome"),
        TargetAppDefinition("com.chrome.beta", "Chrome Beta"),
        TargetAppDefinition("com.chrome.dev", "Chrome Dev"),
        TargetAppDefinition("com.microsoft.emmx", "Edge"),
        TargetAppDefinition("org.mozilla.firefox", "Firefox"),
        TargetAppDefinition("org.mozilla.fenix", "Firefox"),
        TargetAppDefinition("org.mozilla.focus", "Firefox Focus"),
        TargetAppDefinition("org.mozilla.klar", "Firefox Klar"),
        TargetAppDefinition("com.sec.android.app.sbrowser", "Samsung Internet"),
        TargetAppDefinition("com.brave.browser", "Brave"),
        TargetAppDefinition("com.opera.browser", "Opera"),
        TargetAppDefinition("com.opera.mini.native", "Opera Mini"),
        TargetAppDefinition("com.duckduckgo.mobile.android", "DuckDuckGo"),
        TargetAppDefinition("com.vivaldi.browser", "Vivaldi"),
        TargetAppDefinition("com.kiwibrowser.browser", "Kiwi Browser")
    )

    /**
     * Built once when the object initialises, from the read-only CURATED list. Any duplicate
     * package names would collapse into one entry.
     */
    val packageNames: Set<String> = CURATED.map { it.packageName }.toSet()
}
