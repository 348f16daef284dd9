/*
 * Holds the app's fixed name, version and server addresses. The REST paths begin with a slash and
 * carry no host, while ACCOUNT_URL and REGISTER_URL already include BASE_URL.
 */
package com.dalbenor.books

object AppConfig {
    const val APP_NAME = "RVRH Books"

    /**
     * Uses a getter because BuildConfig is generated at build time, so this cannot be a const.
     */
    val APP_VERSION: String
        get() = BuildConfig.VERSION_NAME
    const val BASE_URL = "https://books.example"

    const val LOGIN_PATH = "/wp-json/rvrh-auth/v1/auth/login"
    const val GUEST_PATH = "/wp-json/rvrh-auth/v1/auth/guest"
    const val CATALOG_PATH = "/wp-json/rvrh-books/v1/catalog?per_page=100&orderby=title&order=ASC"
    const val LIBRARY_PATH = "/wp-json/rvrh-books/v1/library?per_page=100"
    const val STARTUP_MANIFEST_PATH = "/wp-json/rvrh-startup/v1/manifest"
    const val STARTUP_PACKAGE_PATH = "/wp-json/rvrh-startup/v1/package"
    const val ACCOUNT_URL = "$BASE_URL/my-account/"
    const val REGISTER_URL = "$BASE_URL/register-3/"
}
