package com.ai.osmos.ads.views.managers

import com.ai.osmos.core.Config

class InterstitialAdViewManager(private val config: Config)
