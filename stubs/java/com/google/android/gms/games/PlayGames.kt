/*
 * Stand-in for Play Games Services v2 (com.google.android.gms.games), which is not served on
 * Maven Central, and for the Play Games service behind it: the player is signed in when the
 * game asks (signIn), and the achievements that the calls name are kept in memory, per
 * application. Loading them from the service needs a network connection, as the real one does.
 * Incremental achievements have 100 steps.
 */
package com.google.android.gms.games

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import com.google.android.gms.games.achievement.Achievement
import com.google.android.gms.games.achievement.AchievementBuffer
import com.google.android.gms.tasks.Task
import java.util.WeakHashMap

object PlayGamesSdk {
    @JvmStatic
    fun initialize(context: Context) {
        PlayGames.player(context)
    }
}

object PlayGames {

    internal class Player {
        var signedIn = false
        val achievements = LinkedHashMap<String, StoredAchievement>()
    }

    private val players = WeakHashMap<Context, Player>()

    @Synchronized
    internal fun player(context: Context): Player = players.getOrPut(context.applicationContext) { Player() }

    @JvmStatic
    fun getGamesSignInClient(activity: Activity): GamesSignInClient = GamesSignInClient(player(activity))

    @JvmStatic
    fun getAchievementsClient(activity: Activity): AchievementsClient = AchievementsClient(activity, player(activity))
}

class AuthenticationResult(val isAuthenticated: Boolean)

class GamesSignInClient internal constructor(private val player: PlayGames.Player) {

    val isAuthenticated: Task<AuthenticationResult>
        get() = Task.forResult(AuthenticationResult(player.signedIn))

    /**
     * Sign-in succeeds at once here, without UI; in Play Games it can fail or be cancelled.
     */
    fun signIn(): Task<AuthenticationResult> {
        player.signedIn = true
        return isAuthenticated
    }
}

class AnnotatedData<T>(private val value: T?) {
    fun get(): T? = value
}

internal class StoredAchievement(
    override val achievementId: String,
    override val type: Int
) : Achievement {
    override val name: String get() = achievementId
    override var state: Int = Achievement.STATE_REVEALED
    override var currentSteps: Int = 0
    /**
     * Incremental achievements all have 100 steps, and names equal their ids here; in Play Games
     * both come from the Play Console.
     */
    override val totalSteps: Int get() = if (type == Achievement.TYPE_INCREMENTAL) 100 else 0
}

class AchievementsClient internal constructor(
    private val context: Context,
    private val player: PlayGames.Player
) {

    fun unlock(id: String) {
        if (!player.signedIn) return
        achievement(id, Achievement.TYPE_STANDARD).state = Achievement.STATE_UNLOCKED
    }

    fun increment(id: String, numSteps: Int) {
        if (!player.signedIn) return
        val achievement = achievement(id, Achievement.TYPE_INCREMENTAL)
        achievement.currentSteps = (achievement.currentSteps + numSteps).coerceAtMost(achievement.totalSteps)
        if (achievement.currentSteps == achievement.totalSteps) {
            achievement.state = Achievement.STATE_UNLOCKED
        }
    }

    @Suppress("DEPRECATION")
    fun load(forceReload: Boolean): Task<AnnotatedData<AchievementBuffer>> {
        if (!player.signedIn) {
            return Task.forException(IllegalStateException("the player is not signed in"))
        }
        val network = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        if (forceReload && network?.isConnected != true) {
            return Task.forException(java.io.IOException("network error: the Play Games service is unreachable"))
        }
        // Lists only the achievements that unlock or increment has touched; Play Games lists every
        // achievement defined for the game.
        return Task.forResult(AnnotatedData(AchievementBuffer(player.achievements.values.toList())))
    }

    private fun achievement(id: String, type: Int): StoredAchievement =
        player.achievements.getOrPut(id) { StoredAchievement(id, type) }
}
