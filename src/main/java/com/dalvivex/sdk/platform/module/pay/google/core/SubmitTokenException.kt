/*
 * Unchecked exception that carries only a message string.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

class SubmitTokenException(message: String) : RuntimeException(message)
