package com.ralvirix.android.view

import android.view.View
import com.ralvirix.android.MobIdLauncher
import com.ralvirix.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MobIdActivityTest {

    @Test
    fun launcherOpensStartScreen() {
        val intent = MobIdLauncher.getLauncher(RuntimeEnvironment.getApplication())
        Robolectric.buildActivity(MobIdActivity::class.java, intent).setup().use { controller ->
            val activity = controller.get()
            val shown = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
            assertTrue(shown is StartFragment)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.buttonStart).visibility)
            assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        }
    }
}
