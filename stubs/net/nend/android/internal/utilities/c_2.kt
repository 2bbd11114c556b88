// Stand-in for the ad SDK's API status codes: only the one the loaders read.
package net.nend.android.internal.utilities

enum class c_2(private val status: Int) {
    SUCCESS(200);

    fun a(): Int = status
}
