package tv.vhx.ui.access
import androidx.fragment.app.Fragment
open class GateFragment : Fragment()
class RoadblockGateFragment : GateFragment()
class SubscriptionGateFragment : GateFragment()
class AuthGateFragment : GateFragment() {
    enum class FirstStep { SIGN_IN, SIGN_UP }
    companion object { fun newInstance(step: FirstStep, free: Boolean) = AuthGateFragment() }
}
