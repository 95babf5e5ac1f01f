package com.landaren.combo.account.os

import com.landaren.combo.interf.IChannelModule

/**
 * The channel side of the oversea login module.
 */
interface IOSChannelModule : IChannelModule
