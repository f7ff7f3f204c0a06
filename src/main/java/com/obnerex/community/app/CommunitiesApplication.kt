package com.obnerex.community.app

import android.app.Application
import android.content.Context
import com.salesforce.androidsdk.app.SalesforceSDKManager

/**
 * The app's start: the SDK is set up first, then the presenter runs the start-up logic.
 */
class CommunitiesApplication : Application() {

    /**
     * Created before the application has a base context.
     */
    private val presenter = CommunitiesAppPresenter(this)

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // The presenter gets the base only after the application has it.
        presenter.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        // The SDK is initialised before the presenter's onCreate runs.
        SalesforceSDKManager.init(this)
        presenter.onCreate()
    }
}
