// Stands in for the Salesforce Mobile SDK's AnalyticsManager: here just a user's event store.
package com.salesforce.androidsdk.analytics.manager

import com.salesforce.androidsdk.analytics.store.EventStoreManager

class AnalyticsManager(val eventStoreManager: EventStoreManager)
