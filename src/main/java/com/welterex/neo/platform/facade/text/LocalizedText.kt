/*
 * Text is supplied as a function, so a string is produced each time it is called.
 */
package com.welterex.neo.platform.facade.text

typealias LocalizedText = () -> String
