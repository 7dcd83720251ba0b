package com.ai.osmos.ads.views.managers

import com.ai.osmos.core.Config

class BannerAdViewManager(private val config: Config)
