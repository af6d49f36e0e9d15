/*
 * Classifies installed packages for blocking through four separate predicates: isSoftOnly,
 * isExempt, isUnlikelyTarget and isLikelyDoomscrollTarget. Each predicate first checks its
 * hard-coded package sets, and some also check the TargetApps curated set. It then resolves
 * ApplicationInfo through PackageManager and matches keyword lists against the lowercased package
 * name plus label via matchesKeywords. Some predicates also consult the manifest category. No
 * mutable state exists, so the predicates can be called in any order and their answers are
 * independent of each other. When the lookup throws NameNotFoundException, isUnlikelyTarget
 * answers true and the other three answer false.
 */
package eu.lorvitro.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Telephony
import android.telecom.TelecomManager

/**
 * Decides whether an app that is not on the curated [TargetApps] list is still a sensible block
 * target, or if it is so high-risk (navigation, banking, authentication, ...) that blocking it
 * could cause real harm.
 */
object TargetAppClassifier {

    /**
     * Packages that are always treated as unlikely targets regardless of their label or category,
     * because they provide functionality users need access to at all times (navigation, banking,
     * MFA, core communication...).
     */
    private val excludedPackages: Set<String> = setOf(
        // Banking / payments
        "com.revolut.revolut",
        "com.monzo",
        "com.starlingbank.android",
        "com.chase.sig.android",
        "com.paypal.android.p2pmobile",
        "com.venmo",
        "com.squareup.cash",
        "de.number26.android",
        "com.wise.android",
        "com.transferwise.android",

        // Taxi / ride hailing / transit
        "com.free_now.app",
        "com.ubercab",
        "me.lyft.android",
        "com.bolt.deliveryclient",
        "com.grabtaxi.passenger",
        "com.citymapper.app.release",
        "com.thetrainline",

        // Maps / navigation
        "com.google.android.apps.maps",
        "com.waze",

        // Authenticators / password managers
        "com.google.android.apps.authenticator2",
        "com.azure.authenticator",
        "com.microsoft.msauthenticator",
        "com.authy.authy",
        "org.fedorahosted.freeotpplus",
        "com.yubico.yubioath",
        "com.lastpass.lpandroid",
        "com.onepassword.android",
        "com.bitwarden.app",
        "com.dashlane",

        // Core phone, messaging, contacts
        "com.google.android.dialer",
        "com.android.dialer",
        "com.google.android.apps.messaging",
        "com.android.messaging",
        "com.samsung.android.messaging",
        "com.google.android.contacts",
        "com.android.contacts",

        // Calendar / Drive / Mail
        "com.google.android.calendar",
        "com.android.calendar",
        "com.google.android.apps.docs",
        "com.google.android.gm",
        "com.android.email",

        // Photos / Camera
        "com.google.android.apps.photos",
        "com.android.camera",
        "com.google.android.GoogleCamera",

        // Settings / launchers
        "com.android.settings",
        "com.google.android.apps.nexuslauncher",
        "com.sec.android.app.launcher",

        // Health / wellness / medical
        "com.google.android.apps.healthdata",
        "uk.nhs.covid19.production",
        "gov.uk.app",

        // Alarms / urgent notifications
        "com.ringapp",
        "com.google.android.deskclock",
        "com.android.deskclock",
        "com.android.alarmclock",
        "com.sec.android.app.clockpackage",
        "com.samsung.android.app.clockpackage",
        "com.lge.clock",
        "com.htc.android.worldclock",
        "com.motorola.blur.alarmclock",
        "com.urbandroid.sleep",
        "com.alarmclock.xtreme",
        "droom.sleepIfUCan"
    )

    /**
     * Messenger apps treated as soft-only targets. Keyword matching on package name and label
     * also catches variants that are not listed here.
     */
    private val softOnlyPackages: Set<String> = setOf(
        "com.whatsapp",
        "com.whatsapp.w4b",
        "org.telegram.messenger",
        "org.thoughtcrime.securesms"
    )

    /**
     * These fragments are matched with plain substring tests in isSoftOnly, so any package or
     * label containing one of them counts. The package org.thoughtcrime.securesms contains none of
     * these words, so its entry in softOnlyPackages covers it without needing a label lookup.
     */
    private val softOnlyKeywords: List<String> = listOf(
        "whatsapp",
        "telegram",
        "signal"
    )

    /**
     * Listed messengers return true without touching PackageManager; every other package is
     * resolved so its label can be keyword-matched. For example, an installed com.whatsapp.beta is
     * not in the set, but its package name contains "whatsapp", so the result is true.
     */
    fun isSoftOnly(context: Context, packageName: String): Boolean {
        if (packageName in softOnlyPackages) return true
        val pm = context.packageManager
        val label = try {
            // The ApplicationInfoFlags overload exists only from API 33 (TIRAMISU); older releases
            // must use the int-flags overload, which is deprecated from 33 on. The same split
            // recurs in every predicate below.
            val appInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getApplicationInfo(
                    packageName,
                    PackageManager.ApplicationInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                pm.getApplicationInfo(packageName, 0)
            }
            pm.getApplicationLabel(appInfo).toString()
        } catch (_: PackageManager.NameNotFoundException) {
            // A package that PackageManager cannot resolve is reported as not soft-only, even if
            // its name contains a keyword.
            return false
        }

        return matchesKeywords(packageName, label, softOnlyKeywords)
    }

    /**
     * Packages that are always exempt, even if they are not in [excludedPackages]: core phone,
     * messaging, contacts, mail, calendar, camera, maps, ride-hailing, banking, wallets,
     * authenticators, password managers, health, clocks, settings and launchers.
     */
    private val exemptPackages: Set<String> = setOf(
        // Core phone / messaging / contacts (AOSP, OEM, Google)
        "com.google.android.dialer",
        "com.android.dialer",
        "com.samsung.android.dialer",
        "com.android.phone",
        "com.android.server.telecom",
        "com.android.incallui",
        "com.google.android.apps.googlephone",
        "com.google.android.apps.messaging",
        "com.android.messaging",
        "com.samsung.android.messaging",
        "com.android.mms",
        "com.google.android.contacts",
        "com.android.contacts",
        "com.samsung.android.app.contacts",

        // Calendar / drive / mail / photos
        "com.google.android.calendar",
        "com.android.calendar",
        "com.google.android.apps.docs",
        "com.google.android.apps.photos",
        "com.google.android.gm",
        "com.android.email",
        "com.samsung.android.email.provider",
        "com.microsoft.office.outlook",
        "ch.protonmail.android",
        "com.yahoo.mobile.client.android.mail",
        "com.fsck.k9",
        "me.bluemail.mail",
        "com.fastmail.app",

        // Camera
        "com.android.camera",
        "com.android.camera2",
        "com.google.android.GoogleCamera",
        "com.samsung.android.camera",
        "com.sec.android.app.camera",
        "org.codeaurora.snapcam",
        "com.oneplus.camera",
        "com.huawei.camera",
        "com.miui.camera",
        "com.oppo.camera",

        // Maps / navigation
        "com.google.android.apps.maps",
        "com.waze",
        "com.here.app.maps",
        "com.citymapper.app.release",
        "com.free_now.app",
        "com.ubercab",
        "me.lyft.android",
        "com.bolt.deliveryclient",
        "com.grabtaxi.passenger",
        "com.thetrainline",

        // Banking / payments / wallets
        "com.revolut.revolut",
        "com.monzo",
        "com.starlingbank.android",
        "com.chase.sig.android",
        "de.number26.android",
        "com.wise.android",
        "com.transferwise.android",
        "com.google.android.apps.walletnfcrel",
        "com.samsung.android.spay",
        "com.samsung.android.spayfw",
        "com.samsung.android.wallet",
        "com.paypal.android.p2pmobile",
        "com.venmo",
        "com.squareup.cash",

        // MFA / authenticators / password managers
        "com.google.android.apps.authenticator2",
        "com.azure.authenticator",
        "com.microsoft.msauthenticator",
        "com.authy.authy",
        "org.fedorahosted.freeotpplus",
        "com.yubico.yubioath",
        "com.lastpass.lpandroid",
        "com.onepassword.android",
        "com.bitwarden.app",
        "com.dashlane",

        // Location / safety / phone helpers
        "com.google.android.apps.safetyhub",

        // Health / wellness / medical
        "com.google.android.apps.healthdata",
        "uk.nhs.covid19.production",
        "gov.uk.app",
        "com.ringapp",

        // Alarms / clocks
        "com.google.android.deskclock",
        "com.android.deskclock",
        "com.android.alarmclock",
        "com.sec.android.app.clockpackage",
        "com.samsung.android.app.clockpackage",
        "com.lge.clock",
        "com.htc.android.worldclock",
        "com.motorola.blur.alarmclock",
        "com.urbandroid.sleep",
        "com.alarmclock.xtreme",
        "droom.sleepIfUCan",

        // System UI / launchers / settings
        "com.android.settings",
        "com.google.android.apps.nexuslauncher",
        "com.google.android.apps.launcher",
        "com.sec.android.app.launcher"
    )

    /** Label/name fragments that signal an app function we must not interrupt. */
    private val exemptKeywords: List<String> = listOf(
        "dialer", "phone call", "incallui", "telecom",
        "messaging", "messages", "sms", "mms", "contacts",
        "emergency", "gmail", "email", "outlook", "proton mail", "protonmail",
        "calendar", "camera", "google camera", "photos",
        "maps", "navigation", "navigator", "waze", "citymapper",
        "uber", "lyft", "taxi", "cab", "trainline", "transit", "metro", "bus ",
        "parking", "bank", "banking", "revolut", "monzo", "wallet", "google pay",
        "gpay", "samsung pay", "apple pay", "tap to pay", "nfc pay", "mobile pay",
        "authenticator", "2fa", "totp", "otp", "password manager",
        "lastpass", "onepassword", "bitwarden", "dashlane", "authy",
        "calculator",
        "weather", "file manager", "files", "health", "medical", "pharmacy",
        "doctor", "hospital", "nhs", "alarm clock", "desk clock", "deskclock",
        "world clock", "clock package", "ring always home", "doorbell", "launcher"
    )

    /** Label/name fragments of apps that are almost never intentional doomscrolling targets. */
    private val unlikelyKeywords: List<String> = listOf(
        "authenticator", "2fa", "totp", "otp", "bank", "banking", "revolut", "monzo",
        "wallet", "payment", "pay ", "taxi", "cab", "uber", "lyft", "freenow", "free now",
        "bolt", "transit", "metro", "trainline", "bus ", "parking", "insurance",
        "mortgage", "invest", "trading", "broker", "crypto wallet", "password",
        "passkey", "vpn", "scanner", "qr code", "calculator", "calendar", "clock",
        "alarm", "weather", "contacts", "dialer", "phone", "messaging", "sms",
        "email", "mail", "file manager", "files", "camera", "health", "medical",
        "pharmacy", "doctor", "hospital", "nhs", "vaccine", "covid"
    )

    /**
     * Shared by two predicates. isUnlikelyTarget uses it to rescue maps and productivity apps, and
     * isLikelyDoomscrollTarget uses it as a positive signal. Broad fragments like "edge", "feed"
     * or "play " match inside unrelated words too.
     */
    private val doomscrollKeywords: List<String> = listOf(
        "tiktok", "instagram", "facebook", "snapchat", "pinterest", "reddit",
        "twitter", "threads", "bluesky", "mastodon", "tumblr", "youtube", "netflix",
        "disney", "prime video", "hulu", "twitch", "spotify", "soundcloud", "medium",
        "news", "feed", "scroll", "reels", "shorts", "stories", "social", "dating",
        "tinder", "bumble", "hinge", "game", "play ", "browser", "chrome", "firefox",
        "edge", "opera", "brave", "safari"
    )

    /**
     * Exempt are this app itself, [exemptPackages], the default dialer and SMS apps, apps in the
     * maps category and apps whose package name or label matches [exemptKeywords].
     */
    fun isExempt(context: Context, packageName: String): Boolean {
        // Checked first, so this app never classifies itself as blockable, whatever its label
        // contains.
        if (packageName == context.applicationContext.packageName) return true
        if (packageName in exemptPackages) return true

        // The default dialer and SMS apps are read at call time, so a dialer or SMS app the user
        // picked is exempt even when it is not listed. A null default never equals the non-null
        // packageName.
        if (packageName == defaultDialerPackage(context)) return true
        if (packageName == defaultSmsPackage(context)) return true

        val pm = context.packageManager
        val appInfo = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getApplicationInfo(
                    packageName,
                    PackageManager.ApplicationInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                pm.getApplicationInfo(packageName, 0)
            }
        } catch (_: PackageManager.NameNotFoundException) {
            // Category and keyword checks need ApplicationInfo, so an unresolvable package ends
            // here as not exempt.
            return false
        }

        // An app that declares the maps category is exempt whatever its label says.
        if (appInfo.category == ApplicationInfo.CATEGORY_MAPS) return true

        val label = pm.getApplicationLabel(appInfo).toString()
        // Short fragments such as "cab", "otp" or "sms" match anywhere in the combined string. The
        // trailing space in "bus " keeps "business" from matching.
        return matchesKeywords(packageName, label, exemptKeywords)
    }

    /**
     * Any exception, and a null TelecomManager, yields null, which then exempts nothing.
     */
    private fun defaultDialerPackage(context: Context): String? = try {
        context.getSystemService(TelecomManager::class.java)?.defaultDialerPackage
    } catch (_: Exception) {
        null
    }

    /**
     * As with the dialer, a failure here gives null and exempts no package.
     */
    private fun defaultSmsPackage(context: Context): String? = try {
        Telephony.Sms.getDefaultSmsPackage(context)
    } catch (_: Exception) {
        null
    }

    /**
     * Order decides the result. excludedPackages wins over TargetApps, and TargetApps membership
     * returns false before any lookup, so curated system apps such as com.android.chrome escape
     * the system-flag rule below. After that, a keyword hit, then the system flag, then the maps
     * or productivity category each give true.
     */
    fun isUnlikelyTarget(context: Context, packageName: String): Boolean {
        if (packageName in excludedPackages) return true
        if (packageName in TargetApps.packageNames) return false

        val pm = context.packageManager
        val appInfo = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getApplicationInfo(
                    packageName,
                    PackageManager.ApplicationInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                pm.getApplicationInfo(packageName, 0)
            }
        } catch (_: PackageManager.NameNotFoundException) {
            // The default is the opposite of the other predicates: an unresolvable package counts
            // as unlikely.
            return true
        }

        val label = pm.getApplicationLabel(appInfo).toString()
        // For example, the label "QR Code Reader" contains "qr code", so the result is true before
        // the flags are looked at.
        if (matchesKeywords(packageName, label, unlikelyKeywords)) return true

        // In Kotlin the infix and binds tighter than !=, so this tests the FLAG_SYSTEM bit. Any
        // app on the system image that reaches this point counts as unlikely; only TargetApps
        // membership, already handled above, lets it through.
        if (appInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0 &&
            packageName !in TargetApps.packageNames
        ) {
            return true
        }

        // Maps and productivity apps are unlikely unless a doomscroll keyword also matches. A
        // productivity app labelled "News Digest" hits "news" and gets false. Every other
        // category, including undefined, gives false.
        return when (appInfo.category) {
            ApplicationInfo.CATEGORY_MAPS,
            ApplicationInfo.CATEGORY_PRODUCTIVITY -> {
                !matchesKeywords(packageName, label, doomscrollKeywords)
            }
            else -> false
        }
    }

    /**
     * Curated packages are likely without a lookup. Otherwise a keyword hit, then one of five
     * categories, decides. This predicate consults neither the exempt nor the excluded lists.
     */
    fun isLikelyDoomscrollTarget(context: Context, packageName: String): Boolean {
        if (packageName in TargetApps.packageNames) return true

        val pm = context.packageManager
        val appInfo = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getApplicationInfo(
                    packageName,
                    PackageManager.ApplicationInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                pm.getApplicationInfo(packageName, 0)
            }
        } catch (_: PackageManager.NameNotFoundException) {
            // An uninstalled package that is not curated is not a likely target.
            return false
        }

        val label = pm.getApplicationLabel(appInfo).toString()
        // For example, the label "Chess Game" contains "game", so the result is true even without
        // CATEGORY_GAME.
        if (matchesKeywords(packageName, label, doomscrollKeywords)) return true

        // Only these five categories count as likely; undefined and all other categories give
        // false.
        return when (appInfo.category) {
            ApplicationInfo.CATEGORY_GAME,
            ApplicationInfo.CATEGORY_VIDEO,
            ApplicationInfo.CATEGORY_IMAGE,
            ApplicationInfo.CATEGORY_SOCIAL,
            ApplicationInfo.CATEGORY_NEWS -> true
            else -> false
        }
    }

    /** True if any keyword occurs in the lowercased package name or label. */
    private fun matchesKeywords(
        packageName: String,
        label: String,
        keywords: List<String>
    ): Boolean {
        // Only the haystack is lowercased, so keywords must be written in lowercase to ever match.
        // The space join lets "bus " match a package name's end, for example "com.city.bus
        // timetable".
        val haystack = "${packageName.lowercase()} ${label.lowercase()}"
        return keywords.any { haystack.contains(it) }
    }
}
