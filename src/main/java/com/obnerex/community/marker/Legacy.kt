package com.obnerex.community.marker

/**
 * Put on a marker constant kept from an older naming scheme: its events are named "(Legacy) name".
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Legacy
