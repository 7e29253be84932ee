package elnonix

object ProfileMapper {

    fun buildFlows(project: ProjectData, refs: List<RegressionRef>, testData: TestData): List<BundleRun> {
        // The caller's function set is replaced by one over the project's flows, so any
        // functions passed in TestData are ignored here.
        val data = testData.copy(functions = FunctionResolver.create(project.flows))
        val planner = FlowPlanner(BundlePlan.fromDefinition(project))
        // Refs the planner returns null for are dropped, so the result may be shorter than
        // refs and empty for empty input.
        return refs.mapNotNull { ref -> planner.resolve(ref.kind, ref.id, data)?.plan }
    }

    data class TestData(
        private val paramProfiles: List<Profile> = emptyList(),
        private val activeParamProfileId: String? = null,
        private val translations: Translations? = null,
        val dynamic: ValueSource? = null,
        private val functions: FunctionResolver = FunctionResolver.default
    ) : StepResolver {

        // With dynamic settings a failed translation is rethrown, otherwise it is ignored.
        fun loadVariables(appId: String?, language: String?): ScopeState {
            val paramVars = ScopeState()
            val result = SetLanguageExpander.translate(translations, appId, language)
            val translated = if (dynamic != null) result.getOrThrow() else result.getOrNull()
            translated?.let { paramVars.variables.replaceValues(it.values) }
            return paramVars
        }

        override fun forScenario(scenario: ScenarioSpec, flows: List<E2eFlow>): ListTransformer {
            return VariableTransformer(loadVariables(scenario.translationApp, scenario.translationLanguage))
        }

        override fun forSlot(chain: PipelineChain): ListTransformer {
            return VariableTransformer(loadVariables(chain.translationApp, chain.translationLanguage))
        }

        // With dynamic settings failures are rethrown, otherwise the function-applied text is used.
        fun resolveValue(s: String, vars: ScopeState, format: String?): String {
            val source = functions.evaluate(s, format)
            // An unset or unmatched id leaves no active profile; duplicate ids resolve to the
            // first match.
            val activeProfile = activeParamProfileId?.let { id -> paramProfiles.firstOrNull { it.id == id } }
            val localizedResult = SetLanguageExpander.translateScript(source, translations, vars.variables)
            // Without dynamic settings a failed localization falls back to the function-applied
            // source, so rendering still runs on unlocalized text.
            val localized = if (dynamic != null) localizedResult.getOrThrow() else localizedResult.getOrDefault(source)
            val rendered = TemplateRenderer.renderText(localized, paramProfiles, activeProfile, translations, strict = false, scope = vars, valueSource = dynamic)
            // This fallback is also the function-applied source, not the localized text, so a
            // render failure drops any localization too.
            return if (dynamic != null) rendered.getOrThrow() else rendered.getOrDefault(source)
        }

        private inner class VariableTransformer(private val variables: ScopeState) : ListTransformer {

            override fun transform(messages: List<E2eFlow>): List<E2eFlow> {
                return messages.map { message ->
                    message.copy(source = resolveValue(message.source, variables, message.name))
                }
            }

            /**
             * Each message gets its own ScopeState seeded from a snapshot, so values one message's
             * rendering adds never reach the next message or the shared set.
             */
            override fun combine(previous: List<E2eFlow>, messages: List<E2eFlow>): List<E2eFlow> {
                return messages.map { message ->
                    val messageVars = ScopeState()
                    messageVars.copyFrom(variables)
                    message.copy(source = resolveValue(message.source, messageVars, message.name))
                }
            }
        }
    }
}
