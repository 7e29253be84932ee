package elnonix

/**
 * (De)serialises the shareable run presets to a JSON string. Only [RunPreset.shared]
 * presets are exported; the importer reads them back with the default shared flag.
 */
object RunPresetsCodec {

    fun toJson(presets: List<RunPreset>): String? {
        val shared = presets.filter { it.shared }
        // With no shared presets, null is returned instead of an empty file.
        if (shared.isEmpty()) return null
        val doc = RunPresetsFile(shared.map {
            // Zero retries and false failFast become null, so they can be left out; fromJson reads
            // them back as 0 and false.
            PresetEntry(it.name, it.split, it.devices,
                retries = it.retries.takeIf { r -> r > 0 },
                failFast = it.failFast.takeIf { ff -> ff })
        })
        return ProjectJson.encode(RunPresetsFile.serializer(), doc)
    }

    fun fromJson(json: String): List<RunPreset> =
        ProjectJson.decode(RunPresetsFile.serializer(), json).presets.map {
            // Negative retries become 0.
            RunPreset(it.name, it.split, it.devices,
                retries = (it.retries ?: 0).coerceAtLeast(0),
                failFast = it.failFast ?: false)
        }
}
