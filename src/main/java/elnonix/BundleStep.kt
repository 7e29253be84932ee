/*
 * Pairs a bundle unit with its step configuration, which defaults to DEFAULT.
 */
package elnonix

data class BundleStep(
    val unit: BundleUnit,
    val config: PipelineStepConfig = PipelineStepConfig.DEFAULT
)
