/*
 * Builds an explicit Intent that targets MobIdActivity from the given Context, for callers to
 * start.
 */
package com.ralvirix.android

import android.content.Context
import android.content.Intent

import com.ralvirix.android.view.MobIdActivity

object MobIdLauncher {

    fun getLauncher(context: Context): Intent {
        return Intent(context, MobIdActivity::class.java)
    }

}
