package com.landaren.combo.plugin.ui

/**
 * The presenter of one replaceable interface (by its id) that has no sub-interfaces; the activity
 * showing the interface drives its lifecycle.
 */
abstract class BaseInterfacePresenterWithOutSub(val interfaceId: String) : IUILifecycle
