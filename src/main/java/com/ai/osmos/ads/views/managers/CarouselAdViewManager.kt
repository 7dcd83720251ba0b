package com.ai.osmos.ads.views.managers

import com.ai.osmos.core.Config

class CarouselAdViewManager(private val config: Config)
