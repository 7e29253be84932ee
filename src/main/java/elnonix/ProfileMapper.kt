package elnonix

object ProfileMapper {

    fun buildFlows(scenario: Scenario, steps: List<ScenarioStep>, testData: TestData): List<E2eFlow> {
        // The caller's function set is replaced by the one for the scenario's language, so any
        // functions passed in TestData are ignored here.
        val data = testData.copy(functions = FunctionSet.forLanguage(scenario.language))
        val assembler = FlowAssembler(FlowContext.from(scenario))
        // Steps the assembler returns null for are dropped, so the result may be shorter than
        // steps and empty for empty input.
        return steps.mapNotNull { step -> assembler.assemble(step.source, step.target, data)?.flow }
    }

    data class TestData(
        private val paramProfiles: List<Profile> = emptyList(),
        private val activeParamProfileId: String? = null,
        private val translations: TranslationSettings? = null,
        val dynamic: DynamicSettings? = null,
        private val functions: FunctionSet = FunctionSet.standard()
    ) : ProfileBundle {

        // With dynamic settings a failed translation is rethrown, otherwise it is ignored.
        fun loadVariables(appId: String?, language: String?): Variables {
            val paramVars = Variables()
            val result = ScriptTranslator.translate(translations, appId, language)
            val translated = if (dynamic != null) result.getOrThrow() else result.getOrNull()
            translated?.let { paramVars.values.putAll(it.values) }
            return paramVars
        }

        override fun forRequest(request: ScenarioRequest, messages: List<Message>): MessageTransformer {
            return VariableTransformer(loadVariables(request.appId, request.language))
        }

        override fun forSession(session: ScenarioSession): MessageTransformer {
            return VariableTransformer(loadVariables(session.appId, session.language))
        }

        // With dynamic settings failures are rethrown, otherwise the function-applied text is used.
        fun resolveValue(s: String, vars: Variables, format: String?): String {
            val source = functions.apply(s, format)
            // An unset or unmatched id leaves no active profile; duplicate ids resolve to the
            // first match.
            val activeProfile = activeParamProfileId?.let { id -> paramProfiles.firstOrNull { it.id == id } }
            val localizedResult = ScriptTranslator.localize(source, translations, vars.values)
            // Without dynamic settings a failed localization falls back to the function-applied
            // source, so rendering still runs on unlocalized text.
            val localized = if (dynamic != null) localizedResult.getOrThrow() else localizedResult.getOrDefault(source)
            val rendered = TemplateRenderer.renderText(localized, paramProfiles, activeProfile, translations, escape = false, variables = vars, dynamicCode = dynamic)
            // This fallback is also the function-applied source, not the localized text, so a
            // render failure drops any localization too.
            return if (dynamic != null) rendered.getOrThrow() else rendered.getOrDefault(source)
        }

        private inner class VariableTransformer(private val variables: Variables) : MessageTransformer {

            override fun transform(messages: List<Message>): List<Message> {
                return messages.map { message ->
                    message.copy(body = resolveValue(message.body, variables, message.format))
                }
            }

            /**
             * Each message gets its own Variables seeded from a snapshot, so values one message's
             * rendering adds never reach the next message or the shared set.
             */
            override fun transform(previous: List<Message>, messages: List<Message>): List<Message> {
                return messages.map { message ->
                    val messageVars = Variables()
                    messageVars.values.putAll(variables.values.snapshot())
                    message.copy(body = resolveValue(message.body, messageVars, message.format))
                }
            }
        }
    }
}
