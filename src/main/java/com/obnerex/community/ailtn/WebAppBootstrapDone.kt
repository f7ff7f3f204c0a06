package com.obnerex.community.ailtn

import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.mark

/**
 * Marks the page's report that its bootstrap is done.
 */
@Suppress("FunctionName")
internal suspend fun MarkerScope<GlobalMarker>.WebAppBootstrapDone() = mark(GlobalMarker.WebAppBootstrapDone)
