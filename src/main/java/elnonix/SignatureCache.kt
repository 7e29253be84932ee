/*
 * Caches each flow's selector list in an access-ordered map that evicts the least recently used
 * entry once it grows past capacity. Every lookup and rebuild runs under one lock on that map.
 */
package elnonix

class SignatureCache(private val capacity: Int = 5000) {
    private val cache: SignatureLruMap = SignatureLruMap()
    private inner class SignatureLruMap :
        LinkedHashMap<Pair<String, Int>, UnitSelectors>(64, 0.75f, true) {
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<Pair<String, Int>, UnitSelectors>?,
        ): Boolean = size > capacity
    }

    fun signatureOf(unit: ReviewUnit): UnitSelectors = signatureOf(unit.flow)

    fun signatureOf(flow: E2eFlow): UnitSelectors = synchronized(cache) {
        // Keyed by flow id and source hash; name and squad are rechecked on a hit.
        val key = flow.id to flow.source.hashCode()
        val hit = cache[key]
        if (
            hit != null &&
            hit.descriptor.name == flow.name &&
            hit.descriptor.squadId == flow.squadId
        ) {
            hit
        } else {
            // The rebuilt signature overwrites the stale entry under the same key, so a renamed
            // flow does not leave a second entry behind.
            buildSignature(flow).also { cache[key] = it }
        }
    }

    private fun buildSignature(flow: E2eFlow): UnitSelectors {
        val parsed = FlowReportBuilder.parseFlow(flow)
        val selectors = CommandTools.tokenize(parsed.commands)
            .map { CommandTools.tokenText(it) }
            .filter { it.isNotBlank() }
        return UnitSelectors(flow, selectors)
    }
}
