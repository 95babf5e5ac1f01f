/*
 * Stand-in for the Play Games Services v2 achievement types
 * (com.google.android.gms.games.achievement), which are not served on Maven Central.
 */
package com.google.android.gms.games.achievement

interface Achievement {
    val achievementId: String
    val name: String
    val type: Int
    val state: Int
    val currentSteps: Int
    val totalSteps: Int

    companion object {
        const val TYPE_STANDARD = 0
        const val TYPE_INCREMENTAL = 1
        const val STATE_UNLOCKED = 0
        const val STATE_REVEALED = 1
    }
}

/** A snapshot of the player's achievements; [release] frees it, after which it is empty. */
class AchievementBuffer(achievements: List<Achievement>) : Iterable<Achievement> {

    private var items: List<Achievement>? = achievements

    override fun iterator(): Iterator<Achievement> = (items ?: emptyList()).iterator()

    fun release() {
        items = null
    }
}
