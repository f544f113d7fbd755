/*
 * Calls SplashViewModel directly against the stub server and checks what it leaves in MkvUtils and
 * in its state. awaitEnd pumps the main looper, because results only land there. The global
 * Retrofit domain is shared by all requests, so tearDown resets it to the first NetworkModule url
 * after tests that point it at DOWN.
 */
package com.quaranex.max.ui.splash

import android.os.Looper
import com.quaranex.max.StubServer
import com.quaranex.max.di.NetworkModule
import com.quaranex.max.ui.splash.SplashViewModel.State
import com.quaranex.max.util.MkvUtils
import kotlinx.coroutines.runBlocking
import me.jessyan.retrofiturlmanager.RetrofitUrlManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashViewModelTest {

    private val api = NetworkModule.provideApiService(NetworkModule.provideOkHttpClient())
    private val viewModel = SplashViewModel(api)

    @Before
    fun setUp() = StubServer.start()

    @After
    fun tearDown() = RetrofitUrlManager.getInstance().setGlobalDomain(NetworkModule.urls.first())

    /** Runs the main looper until the splash leaves Loading. */
    private fun awaitEnd(): State {
        // Gives up after 15 s and returns whatever state is current, so a stuck Loading fails in
        // the caller's assertion instead of hanging.
        val end = System.currentTimeMillis() + 15_000
        while (viewModel.state.value == State.Loading && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return viewModel.state.value
    }

    @Test
    fun loopUrlsPicksABaseThenStoresConfigUpgradeAnnouncementAndVip() {
        // Logs in as test for a real user, whose level is lowered to LV0 so the LV1 expected below
        // must come from the load.
        val user = runBlocking { api.login(mapOf("userName" to "test", "userPwd" to "123456")) }.data!!
        user.user.vipLevel = "LV0"
        MkvUtils.userInfo = user
        // Starting on a domain with no listener makes loopUrls move on, and the domain it ends on
        // must be one of NetworkModule.urls.
        RetrofitUrlManager.getInstance().setGlobalDomain(DOWN)

        viewModel.loopUrls()

        assertEquals(State.Complete, awaitEnd())
        assertTrue(RetrofitUrlManager.getInstance().getGlobalDomain().toString() in NetworkModule.urls)
        assertEquals(1, MkvUtils.commonConfig?.commonConfig?.livePage)
        assertEquals("1.1.0", MkvUtils.upgrade?.versionCode)
        assertTrue(MkvUtils.upgradeFlag)
        assertEquals(2, MkvUtils.announcement?.id)
        // countByInvitation went out with the stored token
        assertEquals("LV1", MkvUtils.userInfo?.user?.vipLevel)
    }

    @Test
    fun upgradeFlagFollowsTheVersionComparison() = runBlocking {
        // Cleared first, so the null check below proves that nothing was stored.
        MkvUtils.upgrade = null
        StubServer.admin("test/set", """{"upgrade": {"versionCode": "1.0.0"}}""")
        viewModel.getLatestUpgrade()
        assertFalse(MkvUtils.upgradeFlag)
        assertNull(MkvUtils.upgrade)

        // A server version of 1.0.10, unlike 1.0.0, sets the flag and stores the upgrade.
        StubServer.admin("test/set", """{"upgrade": {"versionCode": "1.0.10"}}""")
        viewModel.getLatestUpgrade()
        assertTrue(MkvUtils.upgradeFlag)
        assertEquals("1.0.10", MkvUtils.upgrade?.versionCode)
    }

    @Test
    fun nonOkAnswersClearTheStoredValues() {
        // A first good load sets upgradeFlag, so the later false shows that the failed answers
        // reset it.
        viewModel.loadingConfig()
        assertEquals(State.Complete, awaitEnd())
        assertTrue(MkvUtils.upgradeFlag)

        // The three endpoints answer as failures. The state still ends Complete while upgrade,
        // config and announcement become null.
        StubServer.admin("test/set", """{"fail": ["api/app/upgrade", "api/app/config", "api/announcement/dialog"]}""")
        viewModel.loadingConfig()
        assertEquals(State.Complete, awaitEnd())
        assertFalse(MkvUtils.upgradeFlag)
        assertNull(MkvUtils.upgrade)
        assertNull(MkvUtils.commonConfig)
        assertNull(MkvUtils.announcement)
    }

    @Test
    fun aServerThatIsDownEndsInTheErrorState() {
        // Every request goes to a port with no listener, so loading ends in State.Error.
        RetrofitUrlManager.getInstance().setGlobalDomain(DOWN)
        viewModel.loadingConfig()
        assertTrue(awaitEnd() is State.Error)
    }

    private companion object {
        /** Nothing listens on the discard port. */
        const val DOWN = "http://127.0.0.1:9/"
    }
}
