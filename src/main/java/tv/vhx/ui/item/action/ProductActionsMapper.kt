package tv.vhx.ui.item.action

/** The product actions as built; when no product offers anything, How to watch. */
internal class ProductActionsMapper(
    private val callToActions: MutableList<CallToAction>,
) : (List<CallToAction>) -> List<CallToAction> {

    override fun invoke(actions: List<CallToAction>): List<CallToAction> =
        callToActions.toList().ifEmpty { listOf(CallToAction.HowToWatch) }
}
