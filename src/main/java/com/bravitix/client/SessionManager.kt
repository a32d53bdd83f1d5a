package com.bravitix.client

import java.util.Collections

/**
 * Global singleton to manage all game sessions (characters).
 * Up to [MAX_SESSIONS] simultaneous sessions.
 */
object SessionManager {
    const val MAX_SESSIONS = 16

    /**
     * Single calls are atomic. Index-then-get sequences must hold synchronized(sessions), as
     * getActiveSession does.
     */
    private val sessions = Collections.synchronizedList(mutableListOf<GameSession>())

    /**
     * -1 means no active session.
     */
    @Volatile
    private var activeIndex = -1

    /** Get currently active session, or null if none */
    fun getActiveSession(): GameSession? {
        return synchronized(sessions) {
            if (activeIndex >= 0 && activeIndex < sessions.size) sessions[activeIndex] else null
        }
    }

    /** Get all sessions as a list */
    fun getSessions(): List<GameSession> = sessions.toList()

    fun getActiveIndex(): Int = activeIndex

    /**
     * Auto-generate an anonymous character name from a timestamp and a counter.
     */
    @Volatile
    private var anonCounter = 0

    private fun generateAnonymousName(): String {
        // Use a timestamp + counter to avoid collisions
        return "Anonymous_${System.currentTimeMillis()}_${anonCounter++}"
    }

    /**
     * Create a new session and make it active.
     * If a session with the same charName+host+port already exists,
     * switches to it instead of creating a duplicate.
     * Returns null if max sessions reached.
     */
    fun createAndActivate(
        charName: String,
        charPassword: String,
        host: String = "mudserver.example",
        port: Int = 8500,
        mudName: String = ""
    ): GameSession? {
        // A generated name never matches an existing session, so anonymous logins always open a
        // new session.
        val finalCharName = charName.ifEmpty { generateAnonymousName() }

        // Check for existing session with same character on same server
        val existingIdx = findSessionIndex(finalCharName, host, port)
        if (existingIdx >= 0) {
            // Reuses the existing session; this call's charPassword and mudName are ignored.
            switchTo(existingIdx)
            return getActiveSession()
        }

        // At 16 sessions nothing is created and null is returned.
        if (sessions.size >= MAX_SESSIONS) {
            return null
        }
        val session = GameSession(finalCharName, charPassword, host, port, mudName)
        // sessionIndex always equals the list position; close renumbers to keep it so.
        session.sessionIndex = sessions.size
        sessions.add(session)
        activeIndex = sessions.size - 1
        session.connection.connect()
        return session
    }

    /**
     * Switch active view to the given session index.
     */
    fun switchTo(index: Int) {
        if (index !in 0..<sessions.size) return
        activeIndex = index
    }

    /**
     * Close and remove a session by index.
     * If it was the active one, auto-switches to nearest.
     * Returns true if no sessions remain.
     */
    fun close(index: Int): Boolean {
        // An out-of-range index changes nothing and only reports whether the list is empty.
        if (index !in 0..<sessions.size) return sessions.isEmpty()
        synchronized(sessions) {
            sessions[index].destroy()
            sessions.removeAt(index)

            // Update session indices
            sessions.forEachIndexed { i, s -> s.sessionIndex = i }

            when {
                // Example: with 4 sessions, active 2, closing 1 gives active 1, the same session.
                // Closing the active last session 3 moves active to 2.
                index < activeIndex -> activeIndex--
                index == activeIndex && sessions.isNotEmpty() ->
                    activeIndex = if (index < sessions.size) index else sessions.size - 1
                index == activeIndex && sessions.isEmpty() -> activeIndex = -1
            }
        }
        return sessions.isEmpty()
    }

    /** Close all sessions (app shutdown) */
    fun clear() {
        // Each session is destroyed before the list is emptied.
        sessions.forEach { it.destroy() }
        sessions.clear()
        activeIndex = -1
    }

    /** Find session index by character name + host:port. Returns -1 if not found. */
    fun findSessionIndex(charName: String, host: String = "mudserver.example", port: Int = 8500): Int {
        return sessions.indexOfFirst { it.charName == charName && it.host == host && it.port == port }
    }

    /** Get list of connected sessions (not disconnected) with their index */
    fun getConnectedSessions(): List<Pair<Int, GameSession>> {
        // Pairs are snapshotted under the lock. The indices are positions at that moment and can
        // go stale after a close.
        return synchronized(sessions) {
            sessions.mapIndexed { i, s -> i to s }
        }.filter { !it.second.connection.isDisconnected }
    }
}
