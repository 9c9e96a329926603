package tv.vhx

import android.os.Bundle
import android.view.Menu
import androidx.activity.OnBackPressedCallback
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.gms.cast.framework.CastButtonFactory
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.collection.detailsFragmentFor
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.item.ItemContext
import tv.vhx.video.player.PlayerActivity
import androidx.fragment.app.commit
import tv.vhx.controllers.access.GateAction
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.access.TvodGateFragment

/** The phone and tablet start: the details of the collection a launch link names, else of the site's first browse collection. */
class HomeActivity : AppCompatActivity(), NavigationController {

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BrandInteractor.loadSiteConfiguration()
        setContentView(R.layout.activity_home)
        // The screen on top handles Back first (e.g. to close a search); else the back stack pops.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val top = supportFragmentManager.findFragmentById(R.id.home_container) as? ModalBaseFragment
                when {
                    top?.onBackPressed() == true -> Unit
                    supportFragmentManager.backStackEntryCount > 0 -> supportFragmentManager.popBackStack()
                    else -> finish()
                }
            }
        })
        if (savedInstanceState == null) {
            showStart()
            RoadblockGateFragment.welcomeGate()?.let(::showGate)
        }
    }

    /** A launch link names a collection and may name a video in it: …/collections/{id}[/videos/{id}]. */
    private fun showStart() {
        val link = intent.data?.pathSegments.orEmpty()
        fun idAfter(name: String) = link.getOrNull(link.indexOf(name) + 1)?.takeIf { name in link }?.toLongOrNull()
        (idAfter("collections")?.let { BrandInteractor.siteApiClient.collection(it).get() }
            ?: RestClient.apiServices.browseCollections(1, 1).map { it.items.first() })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ show(detailsFragmentFor(ItemContext(it), idAfter("videos")), false) }, AnalyticsClient::logException)
            .addTo(disposables)
    }

    override fun navigateTo(navigationTarget: NavigationTarget) {
        when (navigationTarget) {
            is NavigationTarget.ItemDetails -> show(detailsFragmentFor(navigationTarget.itemContext))
            is NavigationTarget.Gate -> when (val gateAction = navigationTarget.gateAction) {
                GateAction.SignUp -> showGate(AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_UP, true))
                GateAction.Subscribe -> showGate(SubscriptionGateFragment())
                is GateAction.Purchase -> showGate(TvodGateFragment.newInstance(gateAction.itemContext, navigationTarget.screen))
            }
            NavigationTarget.SignIn -> showGate(AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_IN))
            is NavigationTarget.Player -> PlayerActivity.start(this, navigationTarget.itemContext.item.id)
        }
    }

    /** A gate covers the whole screen, app bar included, so the screen loading behind it does not replace it. */
    private fun showGate(gate: Fragment) = supportFragmentManager.commit { add(android.R.id.content, gate).addToBackStack(null) }

    /** Gives the menu's cast button the cast devices to pick from. */
    fun setUpMediaRouteButton(menu: Menu, @IdRes actionId: Int) {
        CastButtonFactory.setUpMediaRouteButton(this, menu, actionId)
    }

    /** The fragment's tag is also its back stack name, so a screen can pop itself. */
    private fun show(fragment: Fragment, addToBackStack: Boolean = true) {
        val tag = "${fragment.javaClass.simpleName}#${supportFragmentManager.backStackEntryCount}"
        supportFragmentManager.beginTransaction().replace(R.id.home_container, fragment, tag)
            .apply { if (addToBackStack) addToBackStack(tag) }.commit()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
