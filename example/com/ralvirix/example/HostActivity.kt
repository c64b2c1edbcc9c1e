package com.ralvirix.example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.ralvirix.android.MobIdLauncher

/** A host app's screen: it opens the library for a result and reports the result it gets back. */
class HostActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivityForResult(MobIdLauncher.getLauncher(this), REQUEST_VERIFICATION)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_VERIFICATION) {
            println("host: verification ended with " + if (resultCode == RESULT_OK) "RESULT_OK" else "result $resultCode")
        }
    }

    companion object {
        const val REQUEST_VERIFICATION = 1
    }
}
