// Stands in for the company message-bus library's @WDSubscribe annotation.
package com.jalnelix.android.messager_annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method WDMessager.register(Object) subscribes to the given route (called on the main thread). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WDSubscribe {
    String route();
}
