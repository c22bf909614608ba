/*
 * Lists the events that may ask for an app rating, each paired with the string used by callers and
 * by remote config.
 */
package mong.moptt

enum class RatingTrigger(val value: String) {
    AfterComment("afterComment"),
    AfterPost("afterPost");

    companion object {
        /**
         * Compares exactly and is case-sensitive; any string that matches no entry gives null.
         */
        fun fromValue(value: String): RatingTrigger? {
            for (trigger in values()) {
                if (trigger.value == value) {
                    return trigger
                }
            }
            return null
        }
    }
}
