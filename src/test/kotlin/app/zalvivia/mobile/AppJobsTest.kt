/*
 * Robolectric tests of the app shell. Each one builds MainActivity, which starts the application's
 * React host. The tests then check the release level, the registered pitch module, the main
 * component with its fabric flag, and what a back press does on Android 11 and 12.
 */
package app.zalvivia.mobile

import android.os.Build
import app.zalvivia.pitch.ZalviviaPitchModule
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
  /**
   * A getter, so each use fetches the application of the test that is running now.
   */
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication

  @After
  fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)

  @Test
  fun appStartSetsStableAndRegistersThePitchModule() {
    // This is read before any activity is built, so the level must already be set when the
    // application is created.
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val module = app.reactHost.module("ZalviviaPitch")
    assertTrue(module is ZalviviaPitchModule)
    assertSame(app, module.appContext.reactContext)
    // The getter must return one host each time, or modules started on it would not be found
    // through a later access.
    assertSame(app.reactHost, app.reactHost)
  }

  @Test
  fun mainScreenRunsMainWithFabric() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    assertEquals("main", app.reactHost.mainComponentName)
    assertTrue(app.reactHost.fabricEnabled)
  }

  @Test
  fun backMovesRootTaskBackOnROrOlderAndFinishesOtherwise() {
    fun back(sdk: Int, root: Boolean): MainActivity {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
      val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      shadowOf(activity).setIsTaskRoot(root)
      activity.invokeDefaultOnBackPressed()
      return activity
    }
    back(Build.VERSION_CODES.R, root = true).let {
      assertTrue(shadowOf(it).isTaskMovedToBack)
      assertFalse(it.isFinishing)
    }
    assertTrue(back(Build.VERSION_CODES.R, root = false).isFinishing)
    back(Build.VERSION_CODES.S, root = true).let {
      assertFalse(shadowOf(it).isTaskMovedToBack)
      assertTrue(it.isFinishing)
    }
  }
}
