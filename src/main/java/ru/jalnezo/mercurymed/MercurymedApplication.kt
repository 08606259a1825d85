/*
 * Tells the shared application base to use MainActivity as its main activity.
 */
package ru.jalnezo.mercurymed

import ru.jalnezo.simedpatientcommon.SimedApplication

open class MercurymedApplication : SimedApplication() {
    override fun getMainActivityClass(): Class<*> {
        return MainActivity::class.java
    }
}
