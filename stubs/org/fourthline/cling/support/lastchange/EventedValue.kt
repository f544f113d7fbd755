package org.fourthline.cling.support.lastchange

/** Stand-in for cling's EventedValue: one value a renderer's LastChange event reports. */
abstract class EventedValue<V>(val value: V)
