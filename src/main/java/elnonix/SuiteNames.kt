package elnonix

/**
 * Pure rules for suite names: normalisation (so `#BLACK`, ` black `, and `Black` collapse to one
 * tag), the bootstrap seed list, occurrence counts, the structural-exclude guard, the
 * missing-cases rows and suggestion ranking. All functions are deterministic and host-independent.
 */
object SuiteNames {

  /** Characters outside `[A-Z0-9_.-]`, stripped by `normalizeName` after uppercasing. */
  private val INVALID_NAME_CHARS = Regex("[^A-Z0-9_.-]")

  // ── Name normalisation ──────────────────────────────────────────────────────────────────

  /**
   * Canonicalise user-typed suite input, so `Black` and `black` are the *same* tag.
   *
   * Steps: trim → drop leading `#` → trim → uppercase → internal whitespace to `-` → strip non-`[A-Z0-9_.-]`.
   * Returns null when the result is empty.
   */
  fun normalizeName(input: String): String? {
    // Trimming on both sides of the `#` removal lets " # black" reach "BLACK". Only one leading
    // `#` is removed; a second one is stripped by the invalid-character pass.
    val upcased = input.trim().removePrefix("#").trim().uppercase()
    // Whitespace must become `-` before the invalid-character strip; otherwise "dark mode" would
    // merge into "DARKMODE" instead of "DARK-MODE".
    val hyphenated = upcased.replace(Regex("\\s+"), "-")
    // For example, "#Black box!" becomes "BLACK-BOX", and "!!!" becomes empty, so the function
    // returns null.
    val cleaned = hyphenated.replace(INVALID_NAME_CHARS, "")
    return cleaned.ifEmpty { null }
  }

  // ── Bootstrap list ──────────────────────────────────────────────────────────────────────

  /** Bootstrap seed: [derived] suites plus [active], each normalised, empty results dropped, de-duped. */
  fun bootstrapSuiteList(derived: List<String>, active: String): List<String> =
      (derived + active).mapNotNull { normalizeName(it) }.distinct()

  // ── Occurrence counts ───────────────────────────────────────────────────────────────────

  /**
   * Count occurrences across the given scenario tag lists, treating each as a *set per
   * scenario* (a tag repeated on one scenario counts once, not twice). The result is sorted by
   * count desc, then name asc.
   */
  fun countOccurrences(scenarioTags: List<List<String>>): List<TagUse> =
      scenarioTags
          .flatMap { it.distinct() }
          .groupingBy { it }
          .eachCount()
          .map { (tag, count) -> TagUse(tag, count) }
          .sortedWith(compareByDescending<TagUse> { it.count }.thenBy { it.tag })

  // ── Structural-exclude guard ───────────────────────────────────────────────────────────

  /**
   * Drops from [projectTags] every entry that is not [ProjectTag.locked], is named in [selected]
   * and is not named by any of [casesOnly]. Names are compared normalised; when nothing in
   * [selected] normalises to a name, [projectTags] is returned unchanged.
   */
  fun excludeSelected(
      projectTags: List<ProjectTag>,
      selected: Collection<String>,
      casesOnly: List<List<String>>,
  ): List<ProjectTag> {
    // Selected names are normalised, but project tag names are compared as they stand, so a tag
    // name must already be in normal form to match.
    val selectedSet = selected.mapNotNullTo(HashSet()) { normalizeName(it) }
    if (selectedSet.isEmpty()) return projectTags
    val covered = casesOnly.flatMapTo(HashSet()) { names -> names.mapNotNull { normalizeName(it) } }
    // A project tag is dropped only when all three hold: it is not locked, it is selected, and no case
    // names it.
    return projectTags.filterNot { !it.locked && it.name in selectedSet && it.name !in covered }
  }

  // ── Project tag usage ───────────────────────────────────────────────────────────────────

  /**
   * Usage rows for the Case list: every entry of [projectTags] with its count from [scenarioTags],
   * then the counted names no project tag carries (in count order), then the remaining normalised
   * names of [casesOnly] with a count of zero, sorted.
   */
  fun projectTagUses(
      projectTags: List<ProjectTag>,
      scenarioTags: List<List<String>>,
      casesOnly: List<List<String>>,
  ): List<TagUse> {
    // Names are normalised before counting, so "black" and "#BLACK" on one scenario count once.
    val counted = countOccurrences(scenarioTags.map { names -> names.mapNotNull { normalizeName(it) } })
    val countByTag = counted.associate { it.tag to it.count }
    val pinned = projectTags.mapTo(HashSet()) { it.name }
    val unpinned = counted.filter { it.tag !in pinned }
    // Names that are already pinned or counted are kept out of the zero-count tail, so no tag
    // appears twice.
    val known = pinned + unpinned.map { it.tag }
    val uncounted = casesOnly.flatMap { names -> names.mapNotNull { normalizeName(it) } }
        .distinct()
        .filter { it !in known }
        .sorted()
    // Project tags keep their given order and show 0 when they have no count.
    return projectTags.map { TagUse(it.name, countByTag[it.name] ?: 0) } + unpinned + uncounted.map { TagUse(it, 0) }
  }

  // ── Missing cases ───────────────────────────────────────────────────────────────────────

  /**
   * Appends to [projectTags] a [ProjectTag] for every normalised name in [casesOnly] that no entry
   * of [projectTags] carries, sorted by name.
   */
  fun missingCases(projectTags: List<ProjectTag>, casesOnly: List<List<String>>): List<ProjectTag> {
    // Project tag names are matched as they stand against normalised case names.
    val pinned = projectTags.mapTo(HashSet()) { it.name }
    val casesWithoutScenario = casesOnly.flatMap { names -> names.mapNotNull { normalizeName(it) } }
        .distinct()
        .filter { it !in pinned }
        .sorted()
    return projectTags + casesWithoutScenario.map { ProjectTag(it) }
  }

  // ── Suggestions ─────────────────────────────────────────────────────────────────────────

  /**
   * Rank [vocabulary] entries against the [query], excluding anything already on [excluded].
   * Entries must contain the normalised query; prefix matches come first, then the other
   * matches, both groups in vocabulary order. An empty query keeps the whole vocabulary order.
   * Returned list is capped at [maxResults] (6 by default).
   */
  fun suggestMatches(
      query: String,
      vocabulary: List<TagUse>,
      excluded: List<String>,
      maxResults: Int = 6,
  ): List<TagUse> {
    // A query that normalises to nothing gives an empty needle. Every tag contains it and starts
    // with it, so the vocabulary order is kept.
    val needle = normalizeName(query).orEmpty()
    // Excluded entries are compared as they stand, without normalisation.
    val eligible = vocabulary.filter { it.tag !in excluded && it.tag.contains(needle) }
    val ranked = eligible.filter { it.tag.startsWith(needle) } + eligible.filter { !it.tag.startsWith(needle) }
    return ranked.take(maxResults)
  }
}
