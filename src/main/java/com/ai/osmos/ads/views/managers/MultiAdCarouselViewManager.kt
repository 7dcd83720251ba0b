package com.ai.osmos.ads.views.managers

import com.ai.osmos.core.Config

class MultiAdCarouselViewManager(private val config: Config)
