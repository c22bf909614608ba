/*
 * Exposes the RealmInstant.toDate extension as a plain method on a singleton object.
 */
package support

import io.realm.kotlin.types.RealmInstant
import java.util.Date

object RealmInstantMapper {
    fun toDate(instant: RealmInstant) = instant.toDate()
}
