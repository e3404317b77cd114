package app.renlevo.android.api.librarydoctor

/** The native API's URL rules: [NavidromeApi2.buildUrl] and the allowed-address check. */
typealias NavidromeUrls = NavidromeApi2
