package app.renlevo.android.model.json

/**
 * Decides whether prefer-downloads auto-advance should fire on a given trigger. The gate is armed
 * for a single hop with [activate] and disarmed by any non-timer trigger passed to [onTrigger].
 */
class AutoAdvanceGate {
    /** Which signal asked whether to proceed. */
    enum class Trigger {
        /** A timer fired. */
        TIMER,

        /** The app became active. */
        BECAME_ACTIVE,

        /** The source picker appeared. */
        PICKER_APPEARED,
    }

    private var active = false

    /** Arm at the start of a single auto-advance hop. */
    fun activate() {
        active = true
    }

    /**
     * Non-timer triggers disarm the gate; timer triggers leave it as it is.
     */
    fun onTrigger(trigger: Trigger) {
        // A timer firing mid-hop keeps the gate armed; any other trigger ends the hop.
        if (trigger != Trigger.TIMER) active = false
    }

    /**
     * Evaluate a trigger. Returns whether auto-advance may proceed.
     *
     * @param trigger What happened. See [Trigger].
     * @param blocking Whether the retry is still blocking; when it isn't, the advance always
     *   proceeds.
     * @param pickerOpen Current picker visibility.
     * @return True when the advance may proceed.
     */
    fun shouldAdvance(trigger: Trigger, blocking: Boolean, pickerOpen: Boolean): Boolean {
        // Once the retry stops blocking, arming and trigger no longer matter.
        if (!blocking) return true
        return when (trigger) {
            // While blocking, a timer never advances, even when armed.
            Trigger.TIMER -> false
            Trigger.BECAME_ACTIVE -> active
            // A picker appearance also advances when the picker is already open, armed or not.
            Trigger.PICKER_APPEARED -> active || pickerOpen
        }
    }

    /** Whether the gate is currently armed. */
    val isActive: Boolean get() = active
}
