package com.landaren.combo.account

import com.landaren.combo.interf.IAccountModule

/**
 * The common base of the login modules.
 */
abstract class BaseAccountModule : IAccountModule
