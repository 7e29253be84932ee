package elnonix

import java.math.BigDecimal

/** Writes a duration in ms for people: "250 ms", "3 s", "1.5 s". */
object CostFormatter {
    /**
     * valueOf(ms, 3) divides by 1000, so 1500 gives "1.5 s" and 3000 gives "3 s" once trailing
     * zeros are stripped.
     */
    fun format(ms: Long): String =
        if (ms < 1000) "$ms ms" else "${BigDecimal.valueOf(ms, 3).stripTrailingZeros().toPlainString()} s"
}
