package com.landaren.combo.views

/** The SDK's scroll view that is never taller than its maximum height. */
typealias MaxHeightScrollView = com.torvinor.module.ua.view.MaxHeightScrollView
