package com.ai.osmos.ads.views.managers

import com.ai.osmos.core.Config

class PIPAdViewManager(private val config: Config)
