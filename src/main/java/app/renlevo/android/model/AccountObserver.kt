package app.renlevo.android.model

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The signed-in account's key for the whole process. [AccountUtils.AccountState] reports every
 * value it stores; observers hear of each switch from one account to another.
 */
object AccountObserver {
    @Volatile
    private var current: String? = null

    private val observers = CopyOnWriteArrayList<(String, String) -> Unit>()

    fun onValueChanged(value: String?) {
        current = value
    }

    /** Tells every observer that [previous] was replaced by [next]. */
    fun onValueChanged(previous: String, next: String) {
        observers.forEach { it(previous, next) }
    }

    fun observe(listener: (String, String) -> Unit) {
        observers += listener
    }

    fun localAccountKey(): String? = current

    fun accountSource(): () -> String? = { current }

    fun currentAccountProvider(): () -> String? = { current }

    /** The current key, empty while nobody is signed in. */
    fun defaultSource(): () -> String = { current.orEmpty() }

    val keyProvider: () -> String = { current.orEmpty() }
}
