/*
 * Stand-in for the APICloud engine (the host program, not to be had here): marks a jsget_ method
 * as a property that JavaScript reads.
 */
package com.uzmap.pkg.uzcore.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UzJavascriptProperty {
}
