package app.renlevo.android.api

/** The name some loaders raise for a body that does not decode; the same failure as [ApiErrors.ApiException]. */
typealias SubsonicApiException = ApiErrors.ApiException
